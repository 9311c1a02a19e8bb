/*
 * Builds the standard file and folder paths inside a detection results folder, and saves detection
 * results into an orbit data set. Each addResultsToProjectDataSet overload opens a client and
 * builds one model from the detected project's objects. It then saves the model, optionally
 * exports a CSV, writes a description file and closes the client. Most path helpers come in pairs:
 * one creates the missing folder with a single mkdir, the other only builds the File. Per-item
 * files sit under results_per_item/<index>/, while getProjectSubFile uses a zero-padded index
 * folder.
 */
package com.torvibex.detection.multiset;

import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.write_options.WriteOptionsUtils;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.tool.csv.CSVExport;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

public final class MultisetServiceSimplified {

    /**
     * This method get the orbit project file associated to a detection name.
     */
    public static File getProjectFile(String detectionName, File projectFolder){
        // Only builds the path from the name given by MultisetService.getProjectFileName; no
        // folder is created here, so projectFolder must already exist before anything is written
        // to the returned file.
        return new File(projectFolder, MultisetService.getProjectFileName(detectionName));
    }
    /**
     * Same result as getProjectFile, but the folder arrives as a String path and is wrapped in a
     * File first.
     */
    public static File getProjectFileWithoutCreateDirs(String detectionName, String projectFolder){
        File f = new File(projectFolder);
        // Like getProjectFile, the project file sits directly inside projectFolder.
        return new File(f, MultisetService.getProjectFileName(detectionName));
    }

    /**
     * Write the write options file into the given folder.
     */
    public static void addWriteOptionsFile(File projectFolder, TreeMap<String, Object> write_options){
        //we create the write options file.
        WriteOptionsUtils.createWriteOptionsFile(projectFolder, write_options);
    }

    /**
     * Add an init results to the project data set.
     *
     * @param detectionName  Name of the detection.
     * @param projectPath    Path of the project to add the results.
     * @param detectedProject  Results to add.
     * @return True if the results are added to the vector data set. only object informations.
     */
    public static boolean addResultsToProjectDataSet(String detectionName, String projectPath, DetectedProject detectedProject){
        // Any null argument returns false at once, before a client is created, so there is nothing
        // to close on this path.
        if (detectionName==null || projectPath==null || detectedProject==null){
            return false;
        }else {
            I_OrbitClient client = null;
            try {
                // The client must be opened before openDataSet is called. On success it is closed
                // just before returning true; on any exception the catch block closes it through
                // closeQuietly.
                client = OrbitClientFactory.create();
                client.open();
                I_DataSet dataSet = client.openDataSet(projectPath);
                // One model is built from the project's model definition, and every detected
                // object is added to it in list order; an empty object list still yields a saved,
                // empty model.
                Model model = Model.create(detectedProject.getModelDefinition());
                ArrayList<SpatialInformationObject> items = detectedProject.getObjects();
                for(int i=0; i<items.size(); i++){
                    model.addNewObject(items.get(i), false);
                }
                // setModels is given an array holding only this model. The save comes before the
                // CSV export and the description, and both of those read from the same dataSet.
                dataSet.setModels(new Model[]{model});
                dataSet.save();

                //we create the csv output file if necessary
                if (detectedProject.getCreateCsvOutput()){
                    // The CSV path is derived from projectPath through Files.replaceExtension, so
                    // it lands beside the project file in the same folder.
                    String csvFile = Files.replaceExtension(projectPath, "csv");
                    CSVExport.exportObjects(dataSet, csvFile, null);
                }

                //we create the description file for labelling the data set.
                String detectionType = DetectorManager.findFeaturesName(detectionName);
                // A non-null extension directory sends the description through DetectionUtils;
                // otherwise a DataSetDescription is written next to the project file through
                // ResourceDescriptor.
                String vectorFolder = detectedProject.getExtensionDirectory();
                if (vectorFolder !=null){
                    // This overload passes true as the first flag and the bare features name as
                    // the label, whereas the File overload passes false and a "Project "-prefixed
                    // label.
                    DetectionUtils.saveDescriptionFile(true, vectorFolder, projectPath, detectedProject.getCRS(), detectionName, detectionType, dataSet.getModelDefinitions());
                }else{
                    // Fallback description: the data type is the detection name and the user name
                    // is the features name found by DetectorManager.
                    DataSetDescription dataSetDescription = new DataSetDescription(projectPath);
                    dataSetDescription.setCRS(detectedProject.getCRS());
                    dataSetDescription.setDataType(detectionName);
                    dataSetDescription.setUserName(detectionType);
                    //we write the description file.
                    ResourceDescriptor.writeFile(projectPath, dataSetDescription, dataSet.getModelDefinitions());
                }
                // true is returned only after the save, the optional CSV and the description have
                // all completed without throwing.
                client.close();
                return true;
            } catch (Exception e) {
                // Errors are logged and swallowed rather than rethrown, so callers only see the
                // false returned below.
                Message.printError("MultisetServiceSimplified", e, "Error while add results to project dataset.");
                closeQuietly(client);
            }
        }
        // Reached only after an exception, because the null check and the success path both return
        // earlier.
        return false;
    }
    /**
     * Same flow as the String overload, except the data set path is resolved from detectionName
     * inside detectionFolder, and the folder must already exist.
     */
    public static boolean addResultsToProjectDataSet(String detectionName, File detectionFolder, DetectedProject detectedProject){
        if (detectionName==null || detectionFolder==null || detectedProject==null){
            return false;
        }else {
            I_OrbitClient client = null;
            try {
                //The folder exists.
                if (!detectionFolder.exists()){
                    // The folder check runs before the client is created, so returning here leaves
                    // nothing open.
                    return false;
                }

                //we get the data set.
                client = OrbitClientFactory.create();
                client.open();
                // The project file lies directly inside detectionFolder, and its path string is
                // reused for the data set, the CSV and the description.
                File OrbitFile = getProjectFile(detectionName, detectionFolder);
                String OrbitPath = OrbitFile.getPath();
                I_DataSet dataSet = client.openDataSet(OrbitPath);
                Model model = Model.create(detectedProject.getModelDefinition());
                ArrayList<SpatialInformationObject> items = detectedProject.getObjects();
                for(int i=0; i<items.size(); i++){
                    model.addNewObject(items.get(i), false);
                }
                dataSet.setModels(new Model[]{model});
                dataSet.save();

                //we create the csv output file if necessary
                if (detectedProject.getCreateCsvOutput()){
                    String csvFile = Files.replaceExtension(OrbitPath, "csv");
                    CSVExport.exportObjects(dataSet, csvFile, null);
                }

                //we create the description file for labelling the data set.
                String detectionType = DetectorManager.findFeaturesName(detectionName);
                // For example, a features name of "Trees" gives the label "Project Trees", which
                // is used in both description branches.
                String userName = "Project " + detectionType;
                String vectorFolder = detectedProject.getExtensionDirectory();
                if (vectorFolder !=null){
                    // The first argument is false here, unlike the true passed by the String
                    // overload.
                    DetectionUtils.saveDescriptionFile(false, vectorFolder, OrbitPath, detectedProject.getCRS(), detectionName, userName, dataSet.getModelDefinitions());
                }else{
                    DataSetDescription dataSetDescription = new DataSetDescription(OrbitPath);
                    dataSetDescription.setCRS(detectedProject.getCRS());
                    dataSetDescription.setDataType(detectionName);
                    dataSetDescription.setUserName(userName);
                    //we write the description file.
                    ResourceDescriptor.writeFile(OrbitPath, dataSetDescription, dataSet.getModelDefinitions());
                }

                // Closing happens only on the success path; failures close the client in the catch
                // block instead.
                client.close();
                return true;
            } catch (Exception e) {
                Message.printError("MultisetServiceSimplified", e, "Error while add results to project dataset.");
                closeQuietly(client);
            }
        }
        return false;
    }

    /**
     * client is null when the failure happened before OrbitClientFactory.create returned.
     * Exceptions from close are ignored so that the error already logged stays the reported one.
     */
    private static void closeQuietly(I_OrbitClient client){
        if (client == null) return;
        try {
            client.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Get the directory where we have the results by item.
     */
    private static File getResultsPerItemDirectory(File detectionFolder){
        // mkdir creates only one level. If detectionFolder itself is missing, it fails without
        // throwing and the returned folder still does not exist.
        File index_folder = new File(detectionFolder, "results_per_item");
        if (!index_folder.exists()){
            index_folder.mkdir();
        }
        return index_folder;
    }
    /**
     * Path only; nothing is created, so this is usable for read-only lookups.
     */
    private static File getResultsPerItemDirectoryWithoutCreateDirs(File detectionFolder){
        return new File(detectionFolder, "results_per_item");
    }

    /**
     * Get the folder of one item.
     */
    private static File getItemDirectory(File projectFolder, int index){
        // The index is used unpadded, so item 7 becomes folder "7", unlike getProjectSubFile,
        // which would name it "007".
        File itemFolder = new File(projectFolder, index+"");
        if (!itemFolder.exists()){
            itemFolder.mkdir();
        }
        return itemFolder;
    }
    /**
     * Same naming as getItemDirectory, without touching the disk.
     */
    private static File getItemDirectoryWithoutCreateDirs(File projectFolder, int index){
        return new File(projectFolder, index+"");
    }

    /**
     * Get the file of the raster results.
     * @param rasterName The name of the file to save.
     */
    public static File getProjectRasterFile(File detectionFolder, String rasterName){
        // Raster results share one "raster" folder, created on demand with a single-level mkdir;
        // rasterName is appended as given.
        File raster_folder = new File(detectionFolder, "raster");
        if (!raster_folder.exists()){
            raster_folder.mkdir();
        }
        return new File(raster_folder, rasterName);
    }
    /**
     * Builds the same raster path without creating the folder.
     */
    public static File getProjectRasterFileWithoutCreateDirs(File detectionFolder, String rasterName){
        File raster_folder = new File(detectionFolder, "raster");
        return new File(raster_folder, rasterName);
    }

    /**
     * Get the file in the vector folder of the detection results.
     */
    public static File getProjectVectorFile(File detectionFolder, String vectorName){
        // Vector results share one "vector" folder, created on demand.
        File vector_folder = new File(detectionFolder, "vector");
        if (!vector_folder.exists()){
            vector_folder.mkdir();
        }
        return new File(vector_folder, vectorName);
    }
    /**
     * Builds the same vector path without creating the folder.
     */
    public static File getProjectVectorFileWithoutCreateDirs(File detectionFolder, String vectorName){
        File vector_folder = new File(detectionFolder, "vector");
        return new File(vector_folder, vectorName);
    }

    /**
     * Get the vector file of the results grouped by item.
     * @param index             The detection index.
     */
    public static File getProjectVectorFile(File detectionFolder, int index, String vectorName){
        // Two folder levels are created in order, results_per_item first and then the index
        // folder. For example, index 3 and "a.shp" give detectionFolder/results_per_item/3/a.shp.
        File index_folder = getResultsPerItemDirectory(detectionFolder);
        File item_folder = getItemDirectory(index_folder, index);
        return new File(item_folder, vectorName);
    }
    /**
     * Builds the same per-item path, with neither folder level created.
     */
    public static File getProjectVectorFileWithoutCreateDirs(File detectionFolder, int index, String vectorName){
        File index_folder = getResultsPerItemDirectoryWithoutCreateDirs(detectionFolder);
        File item_folder = getItemDirectoryWithoutCreateDirs(index_folder, index);
        return new File(item_folder, vectorName);
    }

    /**
     * Get the principal point cloud file .opc.
     */
    public static File getProjectMainPointCloudFile(File detectionFolder){
        // The main .opc, .ops and .opa files all share the "pointclouds" folder, and each getter
        // creates it if needed.
        File pointClouds_folder = new File(detectionFolder, "pointclouds");
        if (!pointClouds_folder.exists()){
            pointClouds_folder.mkdir();
        }
        return new File(pointClouds_folder, "pointcloud.opc");
    }
    /**
     * Builds the .opc path without creating the folder.
     */
    public static File getProjectMainPointCloudFileWithoutCreateDirs(File detectionFolder){
        File pointClouds_folder = new File(detectionFolder, "pointclouds");
        return new File(pointClouds_folder, "pointcloud.opc");
    }

    /**
     * Get the principal point cloud selection file .ops.
     */
    public static File getProjectMainSelectionFile(File detectionFolder){
        // Same folder as the main point cloud; only the file name differs.
        File pointClouds_folder = new File(detectionFolder, "pointclouds");
        if (!pointClouds_folder.exists()){
            pointClouds_folder.mkdir();
        }
        return new File(pointClouds_folder, "pointcloud.ops");
    }
    /**
     * Builds the .ops path without creating the folder.
     */
    public static File getProjectMainSelectionFileWithoutCreateDirs(File detectionFolder){
        File pointClouds_folder = new File(detectionFolder, "pointclouds");
        return new File(pointClouds_folder, "pointcloud.ops");
    }

    /**
     * Get the principal point cloud attribute file .opa.
     */
    public static File getProjectMainAttributeFile(File detectionFolder){
        // Same folder again, this time for the attribute file.
        File pointClouds_folder = new File(detectionFolder, "pointclouds");
        if (!pointClouds_folder.exists()){
            pointClouds_folder.mkdir();
        }
        return new File(pointClouds_folder, "pointcloud.opa");
    }
    /**
     * Builds the .opa path without creating the folder.
     */
    public static File getProjectMainAttributeFileWithoutCreateDirs(File detectionFolder){
        File pointClouds_folder = new File(detectionFolder, "pointclouds");
        return new File(pointClouds_folder, "pointcloud.opa");
    }

    /**
     * Get the selection point cloud file 'pointcloud.ops' by detection index.
     */
    public static File getProjectSelectionFile(File detectionFolder, int index){
        // Per-item selection file, placed beside the per-item .opc and .opa files in the same
        // index folder.
        File index_folder = getResultsPerItemDirectory(detectionFolder);
        File item_folder = getItemDirectory(index_folder, index);
        return new File(item_folder, "pointcloud.ops");
    }
    /**
     * Builds the per-item .ops path without creating folders.
     */
    public static File getProjectSelectionFileWithoutCreateDirs(File detectionFolder, int index){
        File index_folder = getResultsPerItemDirectoryWithoutCreateDirs(detectionFolder);
        File item_folder = getItemDirectoryWithoutCreateDirs(index_folder, index);
        return new File(item_folder, "pointcloud.ops");
    }

    /**
     * Get the attribute point cloud file 'pointcloud.opa' by detection index.
     */
    public static File getProjectAttributeFile(File detectionFolder, int index){
        // Per-item attribute file, found under results_per_item/<index>/.
        File index_folder = getResultsPerItemDirectory(detectionFolder);
        File item_folder = getItemDirectory(index_folder, index);
        return new File(item_folder, "pointcloud.opa");
    }
    /**
     * Builds the per-item .opa path without creating folders.
     */
    public static File getProjectAttributeFileWithoutCreateDirs(File detectionFolder, int index){
        File index_folder = getResultsPerItemDirectoryWithoutCreateDirs(detectionFolder);
        File item_folder = getItemDirectoryWithoutCreateDirs(index_folder, index);
        return new File(item_folder, "pointcloud.opa");
    }

    /**
     * Get the point cloud file 'pointcloud.opc' by detection index.
     */
    public static File getProjectPointCloudFile(File detectionFolder, int index){
        // Per-item point cloud file, in the same index folder as the matching .ops and .opa files.
        File index_folder = getResultsPerItemDirectory(detectionFolder);
        File item_folder = getItemDirectory(index_folder, index);
        return new File(item_folder, "pointcloud.opc");
    }
    /**
     * Builds the per-item .opc path without creating folders.
     */
    public static File getProjectPointCloudFileWithoutCreateDirs(File detectionFolder, int index){
        File index_folder = getResultsPerItemDirectoryWithoutCreateDirs(detectionFolder);
        File item_folder = getItemDirectoryWithoutCreateDirs(index_folder, index);
        return new File(item_folder, "pointcloud.opc");
    }

    /**
     * Get the path of the file listing the pixels not converted.
     */
    public static String getProjectPixelsNotConvertedFile(String detectionFolder, boolean skipCreateDirs){
        // Unlike most helpers here, this one takes the folder as a String, returns a String path,
        // and uses the flag to decide whether "not_detected" is created.
        File not_detected_folder = new File(detectionFolder, "not_detected");
        if (!skipCreateDirs && !not_detected_folder.exists()){
            not_detected_folder.mkdir();
        }
        return new File(not_detected_folder, "pixels_not_converted.txt").getPath();
    }
    /**
     * Same "not_detected" folder as the current file, with a separate file name for the earlier
     * list.
     */
    public static String getProjectPixelsNotConvertedPreviousFile(String detectionFolder, boolean skipCreateDirs){
        File not_detected_folder = new File(detectionFolder, "not_detected");
        if (!skipCreateDirs && !not_detected_folder.exists()){
            not_detected_folder.mkdir();
        }
        return new File(not_detected_folder, "pixels_not_converted_previous.txt").getPath();
    }

    /**
     * Get the calculate directory.
     */
    public static File getProjectCalculateDirectory(String detectionFolder, boolean skipCreateDirs){
        // When skipCreateDirs is false, a missing "calculate" folder is created with a
        // single-level mkdir.
        File measure_folder = new File(detectionFolder, "calculate");
        if (!skipCreateDirs && !measure_folder.exists()){
            measure_folder.mkdir();
        }
        return measure_folder;
    }

    /**
     * Get the directory of the reference directory.
     */
    public static File getProjectReferenceDirectory(String detectionFolder, boolean skipCreateDirs){
        // When skipCreateDirs is false, a missing "reference" folder is created the same way.
        File reference_folder = new File(detectionFolder, "reference");
        if (!skipCreateDirs && !reference_folder.exists()){
            reference_folder.mkdir();
        }
        return reference_folder;
    }

    /**
     * Get the file of the detection results.
     */
    public static File getProjectMainResultsFile(File detectionFolder){
        // No folder is created; results.txt sits directly in detectionFolder, so that folder must
        // exist before writing.
        return new File(detectionFolder, "results.txt");
    }

    /**
     * Return the file name with path inside of a folder returned by name (calculate, tables...).
     */
    public static File getProjectSubFile(File detectionFolder, String folderName, int detectionIndex, String fileName, boolean skipCreateDirs){
        //return the folder.
        File folder = new File(detectionFolder, folderName);
        // The named folder is created first, because the index folder below is made with mkdir,
        // which needs its parent to exist.
        if (!skipCreateDirs && !folder.exists()){
            folder.mkdir();
        }
        //return the folder of the given detection.
        String folderDetectionName;
        // The index is zero-padded to three digits: 5 gives "005", 42 gives "042", and 123 stays
        // "123". Values of 1000 or more keep all their digits.
        if (detectionIndex<10) folderDetectionName = "00"+detectionIndex;
        else if (detectionIndex<100) folderDetectionName = "0"+detectionIndex;
        else folderDetectionName = detectionIndex+"";
        // The index folder is created only when skipCreateDirs is false; the returned file itself
        // is never created.
        File detectionFolderi = new File(folder, folderDetectionName);
        if (!skipCreateDirs && !detectionFolderi.exists()){
            detectionFolderi.mkdir();
        }
        //return the file path.
        return new File(detectionFolderi, fileName);
    }

}
