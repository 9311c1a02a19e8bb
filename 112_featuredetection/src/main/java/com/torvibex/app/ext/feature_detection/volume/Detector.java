/*
 * Computes positive and negative volumes between a source surface and a reference surface, then
 * stores and exports the results. calculateVolume turns the source dataset into a grid dataset:
 * point clouds become a DEM, areas become a TIN through the two private builders, and DEM or TIN
 * sources are used as they are. It then takes the reference either as a fixed height or as a
 * second dataset, converted the same way into a separate directory. VolumeRaster is run over both
 * surfaces, with an optional fence. The figures go to the responses map, a results file, an
 * optional raster export and a DetectedProject written into the project dataset. All settings come
 * from the container's params, and the method writes the container's CRS fields as it runs.
 */
package com.torvibex.app.ext.feature_detection.volume;

import com.torvibex.app.ext.feature_detection.dem.DEMCreator;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.tin.TINCreator;
import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.multiset.publics.MultisetWriteSimplified;
import com.torvibex.detection.util.volume.VolumeUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This class manages all the Volume Detector process
 *
 */
public class Detector {

    /**
     * Module name used in Messages
     */
    private static String moduleName = VolumeDetector.MODULE;

    /**
     * Container VolumeDetector
     */
    private VolumeDetector volumeDetector;

    /**
     * Creates a detector working with the parameters of the given container.
     */
    public Detector(VolumeDetector volumeDetector) {

        // Every later step reads its settings through this container's params field, so it must
        // not be null.
        this.volumeDetector = volumeDetector;
    }

    /**
     * Does the volume calculation with some aditional parameters
     *
     * @param sourceDataset the input data set
     * @param parameters additional parameter
     * @param responses receives the positive and negative volumes, may be null
     *
     * @throws Exception
     */
    protected void calculateVolume(I_DataSet sourceDataset,
                                   Map<String, Object> parameters,
                                   Map<String, Object> responses) throws Exception {

        /*
         * Parameters
         */
        String targetDirectory = volumeDetector.params._targetDir;
        // May be null; it is then filled from the CRS of the source dataset in the matching branch
        // below.
        String targetCRS = volumeDetector.params._targetCRS;
        double dHeightThreshold = volumeDetector.params._threshold;
        double dPixelSize = volumeDetector.params._pixelSize;
        String reference3DatasetPath = volumeDetector.params._reference3DatasetPath;
        boolean createVolumeRaster = volumeDetector.params._getVolumeRaster;
        Color colorCut = volumeDetector.params._colorCut;
        Color colorFill = volumeDetector.params._colorFill;
        String fenceDatasetName = volumeDetector.params._areaPath;

        SpatialArea fenceArea = null;
        String fenceCRS = null;
        try {
            // The fence is the first area of the dataset at _areaPath. Any exception, such as a
            // null path or an empty area list making get(0) throw, leaves the fence null, and the
            // volume is then taken without a fence.
            fenceArea = FileUtils.getAreas(VolumeDetector.MODULE, fenceDatasetName).get(0);
            fenceCRS = DataSetCRS.getResourceCRS(fenceDatasetName);
        } catch (Exception e) {
        }

        /*
         * Parse source dataset
         */
        String sourcePath = sourceDataset.getDataSetName();
        I_DataSet gridDataset = null;


        /*
         * Check and create directories
         */
        File userHomeDirectoryFile = new File(targetDirectory);
        // Creates the target directory together with any missing parent directories.
        if (!userHomeDirectoryFile.exists()) {
            userHomeDirectoryFile.mkdirs();
        }

        // DEMs or TINs built from the source are written under this directory.
        File projectCalculateDirectory = MultisetWriteSimplified.getProjectCalculateDirectory(targetDirectory);

        /*
         * Get source DEM... from point cloud, grid or areas dataset
         */
        if (VolumeDataType.isPointCloudDataSet(sourceDataset)) { // Point Cloud

            Message.print(moduleName, "Creating DEM from point cloud: " + sourcePath);

            // Sets POINTCLOUD_CRS, which the next lines read, so this call must come first.
            volumeDetector.setPointCloudAndLocalCRS(sourcePath);

            if (targetCRS == null) {
                targetCRS = volumeDetector.POINTCLOUD_CRS;
            }

            // Returns null when no DEM file results, which leads to the early return below.
            gridDataset = createDemFromPointCloud(sourcePath, volumeDetector.POINTCLOUD_CRS, fenceArea,
                    fenceCRS, targetCRS, projectCalculateDirectory);


        } else if (VolumeDataType.isDEMDataSet(sourceDataset)) { // Grid / DEM

            Message.print(moduleName, "Source dataset type DEM received: " + sourcePath);

            // A DEM source is used directly, so gridDataset has the source's name and is not
            // closed at the end.
            volumeDetector.DETECTOR_CRS = DataSetCRS.getResourceCRS(sourcePath);

            if (targetCRS == null) {
                targetCRS = volumeDetector.DETECTOR_CRS;
            }
            gridDataset = sourceDataset;


        } else if (VolumeDataType.isTINDataSet(sourceDataset)) { // TIN

            Message.print(moduleName, "Source dataset type TIN received: " + sourcePath);

            volumeDetector.DETECTOR_CRS = DataSetCRS.getResourceCRS(sourcePath);

            if (targetCRS == null) {
                targetCRS = volumeDetector.DETECTOR_CRS;
            }
            gridDataset = sourceDataset;

        } else if (VolumeDataType.isAreaDataSet(sourceDataset)) { // Area (creating TIN)

            Message.print(moduleName, "Source dataset type SpatialArea received: " + sourcePath);

            volumeDetector.DETECTOR_CRS = DataSetCRS.getResourceCRS(sourcePath);

            if (targetCRS == null) {
                targetCRS = volumeDetector.DETECTOR_CRS;
            }
            // The TIN is built in targetCRS as area_tin.ovf under the calculate directory.
            gridDataset = createTinFromAreas(sourcePath, projectCalculateDirectory, targetCRS);

        }

        // Also reached when the source matches none of the four dataset types.
        if (gridDataset == null) {
            Message.print(moduleName, "No source DEM could be obtained from: " + sourcePath);
            return;
        }


        /*
         * Reference height... from point cloud, grid or fixed height
         */
        File projectReferenceDirectory = MultisetWriteSimplified.getProjectReferenceDirectory(targetDirectory);

        I_DataSet reference3Dataset = null;
        boolean referenceIsArea = false;
        // Stays 0 when a reference dataset is given; VolumeRaster receives both the height and the
        // dataset.
        double referenceFixedHeight2 = 0;


        // A null reference path selects the fixed-height reference.
        if (reference3DatasetPath == null) { // Fixed Height

            Message.print(moduleName, "Ground height reference - Fixed height");
            referenceFixedHeight2 = volumeDetector.params._referenceFixedHeight;
            Message.print(moduleName, "Fixed heigth: " + referenceFixedHeight2);

        } else {

            // openDataSet returns null on any failure; the CRS is looked up from the path before
            // that check.
            reference3Dataset = openDataSet(reference3DatasetPath);
            String reference3DatasetCRS = DataSetCRS.getResourceCRS(reference3DatasetPath);

            if (reference3Dataset == null) {
                Message.print(moduleName, "No reference dataset received.");
                // The grid is closed only when it was built here, which is detected by its name
                // differing from the source's name.
                if (!Strings.equals(gridDataset.getDataSetName(), sourceDataset.getDataSetName())) {
                    gridDataset.close();
                }
                return;
            }

            if (VolumeDataType.isPointCloudDataSet(reference3Dataset)) { // Point Cloud

                Message.print(moduleName, "Ground height reference - Point Cloud");

                Message.print(moduleName, "Creating DEM from reference point cloud: " + reference3DatasetPath);

                // The opened point cloud is only used to detect its type. A DEM built from it
                // replaces it and is written to the reference directory, so it does not overwrite
                // the source's point_cloud_dem.omi in the calculate directory.
                reference3Dataset.close();

                reference3Dataset = createDemFromPointCloud(reference3Dataset.getDataSetName(),
                        reference3DatasetCRS, fenceArea, fenceCRS, targetCRS, projectReferenceDirectory);

            } else if (VolumeDataType.isDEMDataSet(reference3Dataset)) { // Grid / DEM

                // DEM and TIN references are used as opened. A reference of any other type is also
                // kept unchanged.
                Message.print(moduleName, "Ground height reference - DEM");
                Message.print(moduleName, "Loading reference DEM: " + reference3DatasetPath);

            } else if (VolumeDataType.isTINDataSet(reference3Dataset)) { // TIN

                Message.print(moduleName, "Ground height reference - TIN");
                Message.print(moduleName, "Loading reference TIN: " + reference3DatasetPath);

            } else if (VolumeDataType.isAreaDataSet(reference3Dataset)) { // Area

                Message.print(moduleName, "Ground height reference - Area");
                Message.print(moduleName, "Creating TIN from reference area: " + reference3DatasetPath);

                reference3Dataset.close();
                // Marks that the result outline can later be taken from this reference area.
                referenceIsArea = true;

                // Same file name as the source TIN, area_tin.ovf, but in the reference directory.
                reference3Dataset =
                        createTinFromAreas(reference3DatasetPath, projectReferenceDirectory, targetCRS);
            }

        }



        /*
         * Do the calculation
         */

        Message.print(moduleName, "Creating volume raster..." );

        // Both holders start at 0 and are handed to the VolumeRaster constructor. The values
        // printed and stored afterwards are what they hold once it returns.
        MDouble mdPositiveVolume = new MDouble(0);
        MDouble mdNegativeVolume = new MDouble(0);

        SPath fencePath = null;

        // The fence is moved from its own CRS into the grid's CRS, so the path lines up with the
        // grid cells.
        if (fenceArea != null) {
            SpatialArea fenceAreaTransformed = fenceArea.transformCRS(fenceCRS, gridDataset
                    .getDataSetDescription().getCRS());

            fencePath = fenceAreaTransformed.getPath();
        }

        // dPixelSize is the user's pixel size here, separate from the fixed 0.5 used when building
        // DEMs.
        VolumeRaster volume = new VolumeRaster(gridDataset, referenceFixedHeight2, reference3Dataset,
                dHeightThreshold, fencePath, dPixelSize, mdPositiveVolume, mdNegativeVolume);

        VolumeObject volumeResult;

        Message.print(moduleName, "Result - Positive Volume: " + mdPositiveVolume);
        Message.print(moduleName, "Result - Negative Volume: " + mdNegativeVolume);

        /*
         * Creating result
         */
        if (fenceArea == null) {
            // Without a fence, the result outline is taken in this order: the first source area
            // when the source is an area dataset, else the first reference area, else the grid's
            // bounding rectangle. A failed lookup in either of the first two cases leaves the
            // outline null.
            if (!VolumeDataType.isTINDataSet(sourceDataset)
                    && VolumeDataType.isAreaDataSet(sourceDataset)) {
                try {
                    fenceArea = FileUtils.getAreas(moduleName, sourcePath).get(0);
                    fenceCRS = DataSetCRS.getResourceCRS(sourcePath);
                } catch (Exception e) {
                }
            } else if (referenceIsArea) {
                try {
                    fenceArea = FileUtils.getAreas(moduleName, reference3DatasetPath).get(0);
                    fenceCRS = DataSetCRS.getResourceCRS(reference3DatasetPath);
                } catch (Exception e) {
                }
            } else {
                SpatialBounds spatialBounds = gridDataset.getBounds();

                // Corners in the order (minX,minY), (maxX,minY), (maxX,maxY), (minX,maxY), all at
                // minimum Z. For example, bounds x 0..10 and y 0..5 give (0,0), (10,0), (10,5),
                // (0,5).
                SPart areaPart = SPart.fromCoordinates(new Coordinate[]{
                            new Coord3dDouble(spatialBounds.getMinX(), spatialBounds.getMinY(), spatialBounds.getMinZ()),
                            new Coord3dDouble(spatialBounds.getMaxX(), spatialBounds.getMinY(), spatialBounds.getMinZ()),
                            new Coord3dDouble(spatialBounds.getMaxX(), spatialBounds.getMaxY(), spatialBounds.getMinZ()),
                            new Coord3dDouble(spatialBounds.getMinX(), spatialBounds.getMaxY(), spatialBounds.getMinZ())
                        }, true);

                SPath areaPath = SPath.fromPart(areaPart);
                fenceArea = new SpatialArea(areaPath);
                // This outline is in the grid's CRS, which may differ from targetCRS.
                fenceCRS = gridDataset.getDataSetDescription().getCRS();
            }
        }
        // The constructor takes the negative volume before the positive one.
        volumeResult = new VolumeObject(fenceArea, fenceCRS, mdNegativeVolume.doubleValue(),
                mdPositiveVolume.doubleValue());

        /*
         * Store responses
         */
        if (responses != null) {
            // The mutable holders themselves are stored, not copies of their double values.
            responses.put(Params.RESPONSE_POSITIVE_VOLUME, mdPositiveVolume);
            responses.put(Params.RESPONSE_NEGATIVE_VOLUME, mdNegativeVolume);
        }


        /*
         * Write results
         */

        File userHomeDirectory = new File(targetDirectory);
        // The results file lies inside the project structure under the target directory.
        File resultsFile = new File(MultisetWriteSimplified.
                getProjectMainResultsFile(userHomeDirectory).getAbsolutePath());

        VolumeUtils.createResultsFile(resultsFile, mdPositiveVolume, mdNegativeVolume);

        /*
         * Close temp files
         */
        if (!Strings.equals(gridDataset.getDataSetName(), sourceDataset.getDataSetName())) {
            gridDataset.close();
        }

        // Null for a fixed-height reference, or when building the reference DEM or TIN produced no
        // file.
        if (reference3Dataset != null) {
            reference3Dataset.close();
        }

        /*
         * Export raster
         */
        if (createVolumeRaster) {

            // The TIN and image exports are written next to volume.omi in the same directory.
            File fileLocalRaster = MultisetWriteSimplified.
                    getProjectRasterFile(userHomeDirectory, "volume.omi");

            String outputTinPath = fileLocalRaster.getParent() + "//volume_tin.ovf";
            String outputImgPath = fileLocalRaster.getParent() + "//volume_img.tif";


            volume.export(colorCut, colorFill, fileLocalRaster.getAbsolutePath(), outputImgPath, outputTinPath);
        }


        // exporting result in data set

        File targetDirectoryFile = userHomeDirectory;

        // Directory where the project loads its extensions.
        String userExtensionsDirectory = volumeDetector.params._extensionDir;
        String CRS = targetCRS;

        
        ModelDefinition ssrTypeModel = VolumeObject.getModelDefinition();

        //create an empty detectedProject
        DetectedProject detectedProject = new DetectedProject(ssrTypeModel, CRS);
        //Set the directory where are loaded the extensions
        detectedProject.setExtensionDirectory(userExtensionsDirectory);

        // A single result object is written, so its ID is fixed at 1.
        volumeResult.setID(1);
        //Add the different Objects to the detectedProject
        detectedProject.addObject(volumeResult.getSpatialInformationObject(ssrTypeModel, CRS));

        // Adds the project's objects to the project dataset under the volume feature type.
        MultisetWriteSimplified.addResultsToProjectDataSet(VolumeDetector.FEATURE_TYPE, targetDirectoryFile, detectedProject);
    }

    /**
     * Creates a DEM from a point cloud, optionally restricted to a fence area,
     * and opens it as a dataset.
     *
     * @return the opened DEM dataset, or null if it could not be created
     */
    private I_DataSet createDemFromPointCloud(String sOPCPath, String dataSetCRS, SpatialArea fenceArea,
            String fenceAreaCRS, String targetCRS, File targetDirectory) {
        
        // _getSelection keeps the .ops selection file. _getPointCloud also writes an .opc file
        // containing the selected points.
        boolean getSelection = volumeDetector.params._getSelection;
        boolean getPointCloud = volumeDetector.params._getPointCloud;

        String userExtensionsDirectory = volumeDetector.params._extensionDir;

        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
        }

        if (getSelection || getPointCloud) {

            String localOPS = targetDirectory.getAbsolutePath()
                    + "//point_cloud_selection.ops";

            // Built from the fence area, its CRS and the point cloud's CRS; the fence area may be
            // null here.
            FenceFormula ff = new FenceFormula(fenceArea, fenceAreaCRS, dataSetCRS);
            try {

                // A failure is printed and processing continues, so the DEM is still attempted.
                OPCReader.createSelectionFile(sOPCPath, localOPS, ff.getFormulaAttribute(), ff, volumeDetector.getProgressMonitor());

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (getPointCloud) {
                String localOPC = targetDirectory.getAbsolutePath() + "//point_cloud_selection.opc";
                try {
                    FileUtils.createOPCfromOPS(sOPCPath, localOPS, localOPC, userExtensionsDirectory, volumeDetector.getProgressMonitor());
                } catch (Exception ex) {
                }
            }
            // When only the .opc was wanted, the intermediate .ops file is removed.
            if (!getSelection) {
                FileUtils.deleteFile(localOPS);
            }

        }


        /*
         * 2nd create DEM from OPC
         */

        String localDEM = targetDirectory.getAbsolutePath() + "//point_cloud_dem.omi";

        DEMCreator demc = new DEMCreator();
        Map<String, Object> demcParams = new HashMap<String, Object>();

        // The DEM is built from the original point cloud path, not from the selection files. The
        // fence reaches it through the AREA parameter instead.
        demcParams.put(com.torvibex.app.ext.feature_detection.dem.Params.SOURCE_FILENAME, sOPCPath);
        demcParams.put(com.torvibex.app.ext.feature_detection.dem.Params.TARGET_FILE_NAME, localDEM);
        demcParams.put(com.torvibex.app.ext.feature_detection.dem.Params.TARGET_CRS, targetCRS);
        // The DEM resolution is fixed at 0.5 and does not depend on params._pixelSize.
        demcParams.put(com.torvibex.app.ext.feature_detection.dem.Params.PIXEL_SIZE, 0.5d);

        demcParams.put(com.torvibex.app.ext.feature_detection.dem.Params.REMOVE_NON_HORIZONTAL, Boolean.FALSE);
        demcParams.put(com.torvibex.app.ext.feature_detection.dem.Params.REMOVE_CAR_ROOFS, Boolean.FALSE);
        // Gaps are filled and no points are removed, so the whole surface stays in the DEM.
        demcParams.put(com.torvibex.app.ext.feature_detection.dem.Params.FILL_GAPS, Boolean.TRUE);


        if (fenceArea != null) {
            CRSSpatialObject ssoArea = new CRSSpatialObject(fenceAreaCRS, fenceArea);
            demcParams.put(com.torvibex.app.ext.feature_detection.dem.Params.AREA, ssoArea);
        }

        // Removing any earlier DEM makes the existence check below show only this run's output.
        new File(localDEM).delete();

        try {
            // Exceptions are swallowed; success is judged only by whether the DEM file exists
            // afterwards.
            demc.doAction(demcParams, null, volumeDetector.getProgressMonitor());
        } catch (Exception ex) {
        }

        File fileDEM = new File(localDEM);

        // Open DEM as Grid Dataset

        if (fileDEM.exists()) {

            return openDataSet(localDEM);

        } else {
            return null;
        }
    }

    /**
     * Opens a new client on each call and asks it for the named dataset. Any exception is printed
     * and gives null, which callers treat as "no dataset".
     */
    private static I_DataSet openDataSet(String datasetName) {

        I_DataSet dataset = null;

        try {
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            dataset = client.openDataSet(datasetName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return dataset;
    }

    private I_DataSet createTinFromAreas(String areaDatasetpath, File targetDirectory, String targetCRS) {

        // The TIN goes into the target directory itself.
        String tinDatasetPath = new File(targetDirectory, "area_tin.ovf").getAbsolutePath();

        // Removing any earlier TIN makes the existence check below show only this run's output.
        new File(tinDatasetPath).delete();

        try {
            // Only the single given area dataset is used. A failure is printed, and the missing
            // file then leads to a null return.
            TINCreator.createFromAreas(new String[]{areaDatasetpath}, tinDatasetPath, targetCRS, volumeDetector.getProgressMonitor());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        File fileTinDataset = new File(tinDatasetPath);

        if (fileTinDataset.exists()) {
            return openDataSet(tinDatasetPath);
        } else {

            return null;
        }

    }

}
