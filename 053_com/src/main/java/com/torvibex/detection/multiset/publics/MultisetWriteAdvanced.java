package com.torvibex.detection.multiset.publics;

import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.DetectedSpatialAttribute;
import com.torvibex.detection.multiset.MultisetService;
import com.torvibex.detection.multiset.MultisetServiceAdvanced;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Write-side facade over MultisetServiceAdvanced. Its path helpers call the plain service methods,
 * not the ...WithoutCreateDirs ones used by MultisetReadAdvanced. A few calls go to
 * MultisetService instead.
 */
public final class MultisetWriteAdvanced {

    /**
     * These are public spatial type keys. Callers receive the string values, so editing a value
     * changes it for every user of the constant, while renaming the field changes only the source.
     */
    public static final String SPATIAL_TYPE_TOP_COORDINATE = "top_coordinate";
    public static final String SPATIAL_TYPE_MIDDLE_COORDINATE = "middle_coordinate";
    public static final String SPATIAL_TYPE_BOTTOM_COORDINATE = "bottom_coordinate";
    public static final String SPATIAL_TYPE_TOP_DIAMETER = "top_diameter";
    public static final String SPATIAL_TYPE_BOTTOM_DIAMETER = "bottom_diameter";
    public static final String SPATIAL_TYPE_ATTACHMENT = "attachment";

    /**
     * Write the options to a file
     * @param optionDirectory
     */
    public static void addWriteOptionsFile(File optionDirectory,boolean isCandidate,TreeMap<String,Object> options){
        // isCandidate is passed through unchanged. MultisetWriteSimplified has an overload without
        // this flag.
        MultisetServiceAdvanced.addWriteOptionsFile(optionDirectory,isCandidate,options);
    }


    /**
     * Set the detection datas, as follow:
     *
     * 1) Vector datas
     * 1.1) Points cloud (.LAS)
     * 1.2) Raster to vector rectangles.
     * 1.3) Centroids
     * 1.4) Centroids third dimension
     * 2) Raster datas
     * 2.1) main raster (.PNG
     * 2.2) other rasters
     *
     * @param connectionString
     * @param addFields if true, additionnal fields are added to the dataset
     * @return
     */
    public static boolean addResultsToProjectDataSet(String connectionString, File detectedDirectory, boolean addFields, DetectedProject project){
        // The service result is returned unchanged, so a false here comes from
        // MultisetServiceAdvanced.
        return MultisetServiceAdvanced.addResultsToProjectDataSet(connectionString,detectedDirectory,addFields,project);
    }



    /**
     * Add vector layers to the dataSet, as follow:
     *
     * 1) Points cloud (.LAS)
     * 2) Raster to vector rectangles.
     * 3) Centroids
     * 4) Centroids third dimension
     *
     * @param addFields not used
     * @return
     */
    public static boolean addVectorDataToProject(File detectedDirectory,boolean addFields, DetectedProject project){
        // addFields is not passed on, and the call goes to MultisetService rather than
        // MultisetServiceAdvanced. This makes it identical to
        // MultisetWriteSimplified.addVectorDataToProject.
        return MultisetService.addVectorDataToProject(detectedDirectory, project);
    }

    /**
     * Add the rectangles outlines geometries to the dataSet
     * @return
     */
    public static boolean addOutlinesToProject(String connectionString,File detectionDirectory,int classNumber,boolean adFileFields,boolean addRollAttribute,DetectedProject project){
        // adFileFields and addRollAttribute are both boolean and are passed in this order.
        // Swapping them at a call site still compiles.
        return MultisetServiceAdvanced.addOutlinesToProject(connectionString,detectionDirectory,classNumber,adFileFields,addRollAttribute,project);
    }


    /**
     * Get the class rasters file
     * @param detectedDirectory
     * @param name
     * @return
     */
    public static File getProjectRasterFile(File detectedDirectory,boolean isServer,String name){
        // This overload pair matches the read facade: a name string here, band index plus
        // extension below.
        return MultisetServiceAdvanced.getProjectRasterFile(detectedDirectory,isServer,name);
    }

    /**
     * Get the class rasters file
     * @param detectedDirectory
     * @param ext
     * @return
     */
    public static File getProjectRasterFile(File detectedDirectory,boolean isServer,int bandIndex,String ext){
        return MultisetServiceAdvanced.getProjectRasterFile(detectedDirectory,isServer,bandIndex,ext);
    }

    /**
     * Get a vector file.
     * @param detectedDirectory
     * @param vectorUniqueKey
     * @return
     */
    public static File getProjectVectorFile(File detectedDirectory,boolean isServer,String vectorUniqueKey){
        return MultisetServiceAdvanced.getProjectVectorFile(detectedDirectory,isServer,vectorUniqueKey);
    }

    /**
     * Get a vector file.
     * @param detectedDirectory
     * @param ext
     * @return
     */
    public static File getProjectVectorFile(File detectedDirectory,boolean isServer,int bandIndex,String ext){
        return MultisetServiceAdvanced.getProjectVectorFile(detectedDirectory,isServer,bandIndex,ext);
    }


    /**
     * Get a file under snapshot directory.
     * @param detectedDirectory
     * @param bandIndex
     * @return
     */
    public static File getProjectSnapshotFile(File detectedDirectory,boolean isServer,int bandIndex){
        // bandIndex is the only key for snapshot files. There is no string-key overload.
        return MultisetServiceAdvanced.getProjectSnapshotFile(detectedDirectory,isServer,bandIndex);
    }

    /**
     * Get the main point cloud file
     * @param detectedDirectory
     * @return
     */
    public static File getProjectMainPointCloudFile(File detectedDirectory,boolean isServer){
        return MultisetServiceAdvanced.getProjectMainPointCloudFile(detectedDirectory,isServer);
    }


    /**
     * Get the original attribute file
     * @param detectedDirectory
     * @return
     */
    public static File getProjectMainAttributeFile(File detectedDirectory,boolean isServer){
        return MultisetServiceAdvanced.getProjectMainAttributeFile(detectedDirectory,isServer);
    }

    /**
     * Get the original selection file
     * @param detectedDirectory
     * @return
     */
    public static File getProjectMainSelectionFile(File detectedDirectory,boolean isServer){
        return MultisetServiceAdvanced.getProjectMainSelectionFile(detectedDirectory,isServer);
    }

    /**
     * Get the type selection file
     * @param detectedDirectory
     * @return
     */
    public static File getProjectTypeSelectionFile(File detectedDirectory,boolean isServer,String mainFileName){
        // This is keyed by the mainFileName string, unlike getProjectSelectionFile, which takes an
        // int detectionType.
        return MultisetServiceAdvanced.getProjectTypeSelectionFile(detectedDirectory,isServer,mainFileName);
    }

    /**
     * Get the attribute file part
     * @param detectedDirectory
     * @return
     */
    public static File getProjectAttributeFile(File detectedDirectory,boolean isServer,int typeIndex){
        // The int is named typeIndex here and detectionType in the selection, cluster and outline
        // helpers. In every case it is forwarded unchanged.
        return MultisetServiceAdvanced.getProjectAttributeFile(detectedDirectory,isServer,typeIndex);
    }

    /**
     * Get the selection file part
     * @param detectedDirectory
     * @return
     */
    public static File getProjectSelectionFile(File detectedDirectory,boolean isServer,int detectionType){
        return MultisetServiceAdvanced.getProjectSelectionFile(detectedDirectory,isServer,detectionType);
    }

    /**
     * Get a point cloud file.
     * @param detectedDirectory
     * @param pointCloudKey
     * @return
     */
    public static File getProjectPointCloudFile(File detectedDirectory,boolean isServer,String pointCloudKey){
        return MultisetServiceAdvanced.getProjectPointCloudFile(detectedDirectory,isServer,pointCloudKey);
    }

    /**
     * Get a point cloud file with the file size.
     * @param detectedDirectory
     * @param numberOfPoints
     * @return
     */
    public static File getProjectPointCloudFile(File detectedDirectory,boolean isServer,int numberOfPoints){
        // The overload is chosen by the int numberOfPoints. A String argument resolves to the
        // pointCloudKey overload above, so a numeric key passed as text never reaches this one.
        return MultisetServiceAdvanced.getProjectPointCloudFile(detectedDirectory,isServer,numberOfPoints);
    }

    /**
     * Get the cluster points file.
     * @param detectedDirectory
     * @return
     */
    public static File getProjectClusterPointsFile(File detectedDirectory,boolean isServer,int detectionType){
        return MultisetServiceAdvanced.getProjectClusterPointsFile(detectedDirectory,isServer,detectionType);
    }

    /**
     * Get the 2D outline cluster file.
     * @param detectedDirectory
     * @return
     */
    public static File getProjectOutline2DFile(File detectedDirectory,boolean isServer,int detectionType){
        return MultisetServiceAdvanced.getProjectOutline2DFile(detectedDirectory,isServer,detectionType);
    }

    /**
     * Get the 3D outline cluster file.
     * @param detectedDirectory
     * @return
     */
    public static File getProjectOutline3DFile(File detectedDirectory,boolean isServer,int detectionType){
        return MultisetServiceAdvanced.getProjectOutline3DFile(detectedDirectory,isServer,detectionType);
    }

    /**
     * Get the main statistics file.
     * @param directory
     * @param isCandidate
     * @return
     */
    public static File getProjectMainStatisticsFile(File directory,boolean isCandidate){
        // As in the read facade, the second argument is isCandidate, not isServer.
        return MultisetServiceAdvanced.getProjectMainStatisticsFile(directory,isCandidate);
    }

    /**
     * Add spatial objects to the project
     * @param connectionString
     * @param detectedDirectory
     * @param addFields
     * @param zoneNumber
     * @param attributes
     * @return
     */
    public static boolean addSpatialAttributesToProject(String connectionString,File detectedDirectory,boolean addFields,int zoneNumber,ArrayList<DetectedSpatialAttribute> attributes){
        // zoneNumber and the attributes list are forwarded as given. This method does not copy the
        // list.
        return MultisetServiceAdvanced.addSpatialAttributesToProject(connectionString,detectedDirectory,addFields, zoneNumber, attributes);
    }

}
