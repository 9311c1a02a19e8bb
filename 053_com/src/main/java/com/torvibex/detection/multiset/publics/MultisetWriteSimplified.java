package com.torvibex.detection.multiset.publics;

import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.multiset.MultisetService;
import com.torvibex.detection.multiset.MultisetServiceSimplified;

import java.io.File;
import java.util.TreeMap;

/**
 * Simplified facade with no isServer or isCandidate flags. Several helpers pass a fixed false as
 * the service's last argument, so callers of this class cannot reach the true variant.
 */
public final class MultisetWriteSimplified {

    /**
     * Write the options to a file
     * @param optionDirectory
     */
    public static void addWriteOptionsFile(File optionDirectory,TreeMap<String,Object> options){
        MultisetServiceSimplified.addWriteOptionsFile(optionDirectory,options);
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
     * @return
     */
    public static boolean addResultsToProjectDataSet(String connectionString,String detectedDirectory,DetectedProject project){
        // String and File overloads both exist. A bare null directory argument is ambiguous
        // between them and will not compile without a cast.
        return MultisetServiceSimplified.addResultsToProjectDataSet(connectionString,detectedDirectory,project);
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
     * @return
     */
    public static boolean addResultsToProjectDataSet(String connectionString,File detectedDirectory,DetectedProject project){
        return MultisetServiceSimplified.addResultsToProjectDataSet(connectionString,detectedDirectory,project);
    }

    /**
     * Add vector layers to the dataSet, as follow:
     *
     * 1) Points cloud (.LAS)
     * 2) Raster to vector rectangles.
     * 3) Centroids
     * 4) Centroids third dimension
     *
     * @return
     */
    public static boolean addVectorDataToProject(File detectedDirectory,DetectedProject project){
        // This is the same call as MultisetWriteAdvanced.addVectorDataToProject; both go to
        // MultisetService with the same arguments.
        return MultisetService.addVectorDataToProject(detectedDirectory, project);
    }


    /**
     * Get the class rasters file
     * @param detectedDirectory
     * @param name
     * @return
     */
    public static File getProjectRasterFile(File detectedDirectory,String name){
        return MultisetServiceSimplified.getProjectRasterFile(detectedDirectory,name);
    }

    /**
     * Get a vector file.
     * @param detectedDirectory
     * @param name
     * @return
     */
    public static File getProjectVectorFile(File detectedDirectory,String name){
        return MultisetServiceSimplified.getProjectVectorFile(detectedDirectory,name);
    }

    /**
     * Get a vector file.
     * @param detectedDirectory
     * @param name
     * @return
     */
    public static File getProjectVectorFile(File detectedDirectory,int detectionClass,String name){
        // detectionClass selects the per-class variant. The two-argument overload above has no
        // class index.
        return MultisetServiceSimplified.getProjectVectorFile(detectedDirectory,detectionClass,name);
    }

    /**
     * Get the file from config file where no conversion has been done
     * @param attributeDirectory
     * @return
     */
    public static String getProjectPixelsNotConvertedFile(String attributeDirectory){
        // This returns a String path, not a File, unlike most helpers in this class. false is
        // always passed as the last argument.
        return MultisetServiceSimplified.getProjectPixelsNotConvertedFile(attributeDirectory,false);
    }

    /**
     * Get the file from config file where no conversion has been done with
     * previous dimension function
     * @param attributeDirectory
     * @return
     */
    public static String getProjectPixelsNotConvertedPreviousFile(String attributeDirectory){
        // Same shape as getProjectPixelsNotConvertedFile, with the same fixed false, but it calls
        // the "previous" service method.
        return MultisetServiceSimplified.getProjectPixelsNotConvertedPreviousFile(attributeDirectory,false);
    }

    /**
     * Get the calculate directory
     * @param detectedDirectory
     * @return
     */
    public static File getProjectCalculateDirectory(String detectedDirectory){
        // The directory is a String here, while most getters take a File. The service's last
        // argument is again fixed to false.
        return MultisetServiceSimplified.getProjectCalculateDirectory(detectedDirectory,false);
    }

    /**
     * Get the reference directory
     * @param detectedDirectory
     * @return
     */
    public static File getProjectReferenceDirectory(String detectedDirectory){
        return MultisetServiceSimplified.getProjectReferenceDirectory(detectedDirectory,false);
    }

    /**
     * Get the main results file
     * @param detectedDirectory
     * @return
     */
    public static File getProjectMainResultsFile(File detectedDirectory){
        return MultisetServiceSimplified.getProjectMainResultsFile(detectedDirectory);
    }

    /**
     * Get the main point cloud file
     * @param detectedDirectory
     * @return
     */
    public static File getProjectMainPointCloudFile(File detectedDirectory){
        return MultisetServiceSimplified.getProjectMainPointCloudFile(detectedDirectory);
    }


    /**
     * Get a point cloud file
     * @param detectedDirectory
     * @return
     */
    public static File getProjectPointCloudFile(File detectedDirectory,int pointsTypeNumber){
        // pointsTypeNumber is forwarded unchanged. The main point cloud file comes from
        // getProjectMainPointCloudFile.
        return MultisetServiceSimplified.getProjectPointCloudFile(detectedDirectory,pointsTypeNumber);
    }

    /**
     * Get the original attribute file
     * @param detectedDirectory
     * @return
     */
    public static File getProjectMainAttributeFile(File detectedDirectory){
        return MultisetServiceSimplified.getProjectMainAttributeFile(detectedDirectory);
    }

    /**
     * Get the attribute file part
     * @param detectedDirectory
     * @return
     */
    public static File getProjectAttributeFile(File detectedDirectory,int typeIndex){
        return MultisetServiceSimplified.getProjectAttributeFile(detectedDirectory, typeIndex);
    }

    /**
     * Get the original selection file
     * @param detectedDirectory
     * @return
     */
    public static File getProjectMainSelectionFile(File detectedDirectory){
        return MultisetServiceSimplified.getProjectMainSelectionFile(detectedDirectory);
    }

    /**
     * Get the selection file part
     * @param detectedDirectory
     * @return
     */
    public static File getProjectSelectionFile(File detectedDirectory,int detectionType){
        return MultisetServiceSimplified.getProjectSelectionFile(detectedDirectory, detectionType);
    }

    /**
     * Get the sub file.
     * @param directory
     * @param subDir
     * @param detectionType
     * @param fileName
     */
    public static File getProjectSubFile(File directory,String subDir,int detectionType,String fileName){
        // The trailing false is fixed, as in the pixels and directory helpers above.
        return MultisetServiceSimplified.getProjectSubFile(directory,subDir,detectionType,fileName,false);
    }

}
