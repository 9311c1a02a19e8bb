/*
 * Manages point clouds attached to asset objects. Each one is stored in the asset's data-id
 * directory as a thumbnail image plus point cloud, selection, ord and olg files whose paths
 * AssetUtils derives from the image file. Point clouds come in either by copying detection
 * selection files or by exporting the current viewport and viewing selection. Both routes record
 * AssetPointCloud entries, each holding the image name, the current date and an optional Orbit
 * resource id. Deletion removes the file set and then the asset's entry. Datasets are opened and
 * closed in Orbit by absolute path, and files are closed before they are deleted. Every member is
 * static and no state is held.
 */
package com.torvibex.app.ext.asset_inventory.manager;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.detection.DetectionManager;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.ExportView;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Files;
import com.torvibex.tool.asset.AssetInventoryNames;
import com.torvibex.tool.asset.AssetPointCloud;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Manager to add and delete a point cloud and its snapshot thumbnail.
 */
public class AssetPointCloudManager {

    /**
     * An empty list skips the call entirely, so the linked point clouds file is not touched.
     */
    public static void addLinkedPointClouds(File directory,
                                      long assetObjectId, ArrayList<AssetPointCloud> pointclouds) {
        if (pointclouds.size() > 0) {
            File fileLinkedPointClouds = AssetUtils.getLinkedPointCloudsFile(directory, assetObjectId);
            AssetUtils.addLinkedPointClouds(fileLinkedPointClouds, pointclouds);
        }
    }

    /**
     * Imports point clouds from detection selection files keyed by resource id, and can first wipe
     * the asset's existing point cloud files. It returns false when there are no selection files,
     * when there is no data-id directory, or when any exception is thrown. It returns true
     * otherwise, even if every entry was skipped and nothing was recorded.
     */
    public static boolean addSourceSelectionFiles(AssetInventoryClient client,
                                                  File directory, long assetObjectId,
                                                  boolean deleteExisting, LinkedHashMap<String, String> selectionFiles) {
        try {
            Message.print("AssetPointCloudManager", "Add source selection files for asset object id '"+
                    assetObjectId+ "' (reload="+deleteExisting+")");

            // Delete all existing point cloud files
            if (deleteExisting) {
                File dataIdDirectory = AssetUtils.getDataIdDirectoryAndCreateDirs(directory, assetObjectId);
                if(dataIdDirectory != null) {
                    File fileLinkedPointClouds = AssetUtils.getLinkedPointCloudsFile(directory, assetObjectId);

                    // Deletion matches files on the bare object id string, so id 42 gives "42".
                    // AssetUtils.hasPointCloudPrefix decides what counts as a match.
                    String labelPrefix = "" + assetObjectId;

                    File[] files = dataIdDirectory.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        // The linked point clouds file itself is never deleted here;
                        // deleteAllLinkedPointClouds clears it after the loop instead.
                        if (!file.getName().equals(fileLinkedPointClouds.getName())) {
                            if (AssetUtils.hasPointCloudPrefix(labelPrefix, file)) {
                                if(AssetUtils.isPointCloudFile(file)) {
                                    // Point cloud files are closed in Orbit, and image thumbnails
                                    // are evicted from the inspector cache, before deletion. This
                                    // stops either from still referring to a removed file.
                                    closePointCloud(client.getOrbitClient(), file);
                                }

                                if(AssetUtils.isImageFile(file)) {
                                    client.getInspectorTab().clearPointCloudThumbnailCache(file);
                                }

                                // A failed delete is only logged and does not stop the loop.
                                boolean delete = FileSystem.deleteFile(file.getPath());
                                Message.print("AssetPointCloudManager", "Delete linked pointcloud " + file.getPath() + "'? " + delete);
                            }
                        }
                    }


                    AssetUtils.deleteAllLinkedPointClouds(fileLinkedPointClouds);
                } else {
                    Message.printWarning("AssetPointCloudManager", "No correct data-id directory found for asset object id : " + assetObjectId);
                }
            }

            // The wipe above runs even when there is nothing to add. A reload with an empty map
            // therefore leaves the asset with no point clouds and returns false.
            if (selectionFiles == null || selectionFiles.size() == 0) {
                Message.print("AssetPointCloudManager", "No source selection files");
                return false;
            }

            // The directory is looked up again because the deletion branch may not have run.
            File dataIdDirectory = AssetUtils.getDataIdDirectoryAndCreateDirs(directory, assetObjectId);
            if(dataIdDirectory == null) {
                Message.printWarning("AssetPointCloudManager", "No correct data-id directory found for asset object id : " + assetObjectId);
                return false;
            }

            ArrayList<AssetPointCloud> pointclouds = new ArrayList<AssetPointCloud>();

            String labelPrefix = AssetInventoryNames.getPointCloudPrefixName(""+assetObjectId);

            Iterator<String> it = selectionFiles.keySet().iterator();
            while (it.hasNext()) {
                String resourceId = it.next();

                // With a null default this acts like get, so a key mapped to null is skipped
                // below.
                String selectionFile = selectionFiles.getOrDefault(resourceId, null);
                if (selectionFile == null || !FileSystem.exists(selectionFile)) {
                    Message.printWarning("AssetPointCloudManager", "No source selection file '" +selectionFile+"'");
                    continue;
                }
                // Each entry needs both the selection file and the image selection file from
                // DetectionManager. Missing either one skips that entry only, not the whole batch.
                String selectionImageFile = DetectionManager.getImageSelectionFile(selectionFile);
                if (selectionImageFile == null || !FileSystem.exists(selectionImageFile)) {
                    Message.printWarning("AssetPointCloudManager", "No source image selection file '" +selectionFile+"'");
                    continue;
                }

                Message.print("AssetPointCloudManager", "Add source selection file '" +selectionFile+"' to asset object");

                // Copy image to thumbnail image
                File newFileThumbnailImage = AssetUtils.getNextImageFile(dataIdDirectory, labelPrefix);
                File srcFileImage = new File(selectionImageFile);
                Files.copyFile(srcFileImage, newFileThumbnailImage, null);

                // Copy view to point cloud selection
                File newFilePointCloudSelection = AssetUtils.getPointCloudSelectionFile(newFileThumbnailImage);
                File srcFilePointCloudSelection = new File(selectionFile);
                Files.copyFile(srcFilePointCloudSelection, newFilePointCloudSelection, null);

                // The point cloud is optional. An entry with only an image and a selection file is
                // still recorded.
                String pointCloudFile = DetectionManager.getPointCloudFile(selectionFile);
                if (pointCloudFile != null && FileSystem.exists(pointCloudFile)) {
                    // Copy point cloud
                    File newFilePointCloud = AssetUtils.getPointCloudFile(newFileThumbnailImage);
                    File srcFilePointCloud = new File(pointCloudFile);
                    Files.copyFile(srcFilePointCloud, newFilePointCloud, null);

                    // Copy point cloud (ord file)
                    File checkFile = new File(Files.replaceExtension(pointCloudFile, "ord"));
                    if (checkFile.exists()) {
                        File newFileCheck = new File(Files.replaceExtension(newFilePointCloud.getPath(), "ord"));
                        File srcFileCheck = new File(checkFile.getPath());
                        Files.copyFile(srcFileCheck, newFileCheck, null);
                    }
                    // Copy point cloud (olg file)
                    checkFile = new File(Files.replaceExtension(pointCloudFile, "olg"));
                    if (checkFile.exists()) {
                        File newFileCheck = new File(Files.replaceExtension(newFilePointCloud.getPath(), "olg"));
                        File srcFileCheck = new File(checkFile.getPath());
                        Files.copyFile(srcFileCheck, newFileCheck, null);
                    }
                }

                // A null resource id key leaves the Orbit id null in the recorded entry.
                String orbitId = null;
                if (resourceId != null) {
                    orbitId = AssetUtils.getOrbitResourceId(directory, resourceId);
                }

                pointclouds.add(new AssetPointCloud(newFileThumbnailImage.getName(),
                        AssetControls.getDateNow(), orbitId));
            }

            // All entries of the batch are written in one call, after every copy has finished.
            AssetPointCloudManager.addLinkedPointClouds(directory, assetObjectId, pointclouds);

            return true;
        } catch (Exception ex) {
            Message.printError("AssetPointCloudManager", ex, "Error while add linked pointcloud");
            return false;
        }
    }

    /**
     * Add a pointcloud
     *
     * @param client        the client
     * @param selectedLinkedObject The selected linked object
     * @return A boolean to indicate if the pointcloud is added
     */
    public static boolean addLinkedPointCloud(AssetInventoryClient client, AssetObject selectedLinkedObject) {
        // Captures the current viewport as a new point cloud for the asset in three steps: the
        // image, then the point cloud export, then a copy of the viewing selection. An entry is
        // recorded only when the point cloud export succeeds.
        try {
            Message.print("AssetPointCloudManager", "Add linked pointcloud for asset object '"+
                    selectedLinkedObject.getLabel()+"'");

            File dataIdDirectory = selectedLinkedObject.getDataIdDirectoryAndCreateDirs();
            if(dataIdDirectory == null) {
                Message.printWarning("AssetPointCloudManager", "No correct data-id directory found for asset object");
                return false;
            }
            Message.print("AssetPointCloudManager", "Directory to save linked pointcloud : " + dataIdDirectory.getPath());

            String labelPrefix = AssetInventoryNames.getPointCloudPrefixName(""+selectedLinkedObject.getObjectId());

            File newFileView = AssetUtils.getNextImageFile(dataIdDirectory, labelPrefix);

            I_ViewportComponent view = client.getDesktop().getViewportComponent();

            //Export image view only
            String result = ExportView.export(newFileView.getPath(), false, view, null, null, false);
            Message.print("AssetPointCloudManager", "View exported? "+result);

            // A null export result stops the method before any point cloud export is attempted.
            if(result == null) {
                return false;
            }

            // Export the associated point cloud of the image view
            File newFilePointCloud = AssetUtils.getPointCloudFile(newFileView);
            // The point cloud path is derived from the new image file, so both belong to one set.
            boolean exported = client.getDesktop().getViewingManager().exportToLocation(newFilePointCloud.getPath());
            Message.print("AssetPointCloudManager", "Point Cloud exported? "+exported);
            if (exported) {
                File newFilePointCloudSelection = AssetUtils.getPointCloudSelectionFile(newFileView);
                // The returned source selection path is used to look up the Orbit resource id; a
                // null path leaves the id unset.
                String srcPointCloudSelectionFile = client.getDesktop().getViewingManager().copySelection(newFilePointCloudSelection.getPath());

                String orbitId = null;
                if (srcPointCloudSelectionFile != null) {
                    orbitId = selectedLinkedObject.getOrbitResourceId(srcPointCloudSelectionFile);
                }

                ArrayList<AssetPointCloud> pointclouds = new ArrayList<AssetPointCloud>();
                pointclouds.add(new AssetPointCloud(newFileView.getName(), AssetControls.getDateNow(), orbitId));
                selectedLinkedObject.addLinkedPointClouds(pointclouds);
            }

            // Returns true only when the point cloud was exported and its entry added. If the
            // image was written but the export failed, the result is false and the image stays on
            // disk with no entry.
            return exported;
        } catch(Exception ex) {
            Message.printError("AssetPointCloudManager", ex, "Error while add linked pointcloud");
            return false;
        }
    }

    /**
     * Delete pointcloud files
     *
     * @param imageFile The image file associated to this point cloud
     *
     * @return A boolean to indicate if the pointcloud has been deleted
     */
    private static boolean deletePointCloudFiles(File imageFile) {
        // Removes the point cloud, its ord and olg companions, the selection file and finally the
        // image, each only if it exists. The results of deleteFile are ignored, so true means only
        // that no exception was thrown.
        try {
            File filePointCloud = AssetUtils.getPointCloudFile(imageFile);
            if (filePointCloud.exists()) {
                FileSystem.deleteFile(filePointCloud.getPath());
            }

            File fileCheck = new File(Files.replaceExtension(filePointCloud.getPath(), "ord"));
            if (fileCheck.exists()) {
                FileSystem.deleteFile(fileCheck.getPath());
            }

            fileCheck = new File(Files.replaceExtension(filePointCloud.getPath(), "olg"));
            if (fileCheck.exists()) {
                FileSystem.deleteFile(fileCheck.getPath());
            }

            File fileInfo = AssetUtils.getPointCloudSelectionFile(imageFile);
            if (fileInfo.exists()) {
                FileSystem.deleteFile(fileInfo.getPath());
            }

            if (imageFile.exists()) {
                FileSystem.deleteFile(imageFile.getPath());
            }
        } catch(Exception ex) {
            Message.printError("AssetPointCloudManager", ex, "Error while deleting point cloud files.");
            return false;
        }

        return true;
    }

    /**
     * Delete a pointcloud
     *
     * @param client        the client
     * @param selectedObject The selected  object
     * @param imageFileName   The file name of the image thumbnail
     * @return A boolean to indicate if the pointcloud is deleted
     */
    public static boolean deleteLinkedPointCloud(AssetInventoryClient client, AssetObject selectedObject, String imageFileName) {
        // Finds the image with the given name among the asset's image files. It closes that
        // image's point cloud in the inspector, evicts its thumbnail, deletes its file set, and
        // only then removes the entry from the asset. It returns false when no image matches or
        // when deletion threw.
        Message.print("AssetPointCloudManager", "Delete linked pointcloud '" + imageFileName + "' for asset object '" +
                selectedObject.getLabel()+"'");

        File dataIdDirectory = selectedObject.getDataIdDirectoryAndCreateDirs();
        if(dataIdDirectory == null) {
            Message.printWarning("AssetPointCloudManager", "No correct data-id directory found for asset object");
            return false;
        }
        ArrayList<String> filesToDelete = new ArrayList<>();

        File[] files = dataIdDirectory.listFiles();
        // The break after the first match means the list holds at most one name.
        for (File file : files) {
            if (AssetUtils.isImageFile(file)) {
                if (file.getName().equals(imageFileName)) {
                    // Closing comes before deletion so that no open dataset still points at the
                    // files being removed.
                    client.getInspectorTab().closePointCloudFile(selectedObject, imageFileName);

                    client.getInspectorTab().clearPointCloudThumbnailCache(file);

                    boolean delete = deletePointCloudFiles(file);
                    if (delete) {
                        filesToDelete.add(file.getName());
                    }

                    break;
                }
            }
        }
        Message.print("AssetPointCloudManager", "Delete linked pointclouds : " + filesToDelete.size());

        if (filesToDelete.size() > 0) {
            // The entry is removed only after the files were deleted without an exception.
            selectedObject.deleteLinkedPointClouds(filesToDelete);
            return true;
        }

        return false;
    }


    /**
     * Closes the dataset only when Orbit has one open at the file's absolute path. A null file is
     * skipped, and any exception is logged and swallowed, so callers never see a failure.
     */
    private static void closePointCloudDataSet(I_OrbitClient orbitClient, File filePointCloud) {
        try {
            if(filePointCloud != null) {
                I_DataSet dataSet = orbitClient.findDataSet(filePointCloud.getAbsolutePath());
                if (dataSet != null) {
                    orbitClient.closeDataSet(filePointCloud.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            Message.printError("AssetPointCloudManager", e, "Error while closing the point cloud dataset.");
        }
    }

    /**
     * Closes, one by one, every point cloud file the asset object reports.
     */
    public static void closePointCloudFiles(I_OrbitClient orbitClient, AssetObject selectedObject) {
        File[] filePointClouds = selectedObject.getPointCloudFiles();
        for (int i=0; i<filePointClouds.length; i++){
            File file = filePointClouds[i];
            closePointCloudDataSet(orbitClient, file);
        }
    }

    /**
     * The file is looked up by label on the asset object. A null result is skipped inside
     * closePointCloudDataSet.
     */
    public static void closePointCloudFile(I_OrbitClient orbitClient, AssetObject selectedObject, String pointCloudLabel) {
        File filePointCloud = selectedObject.getPointCloudFile(pointCloudLabel);
        closePointCloudDataSet(orbitClient, filePointCloud);
    }

    /**
     * True when Orbit has a dataset open under the file's absolute path.
     */
    public static boolean isPointCloudOpenInOrbit(I_OrbitClient orbitClient, File filePointCloud) {
        I_DataSet dataSet = orbitClient.findDataSet(filePointCloud.getAbsolutePath());
        if (dataSet != null) {
            return true;
        }
        return false;
    }

    /**
     * Opens the dataset only if it is not already open, then makes its item visible in the dataset
     * list. An already open dataset is left as it is, including its visibility.
     */
    public static void openPointCloud(I_OrbitClient orbitClient, DataSetList dataSetList, File file) {
        try{
            if(file != null) {
                I_DataSet dataSet = orbitClient.findDataSet(file.getAbsolutePath());
                if (dataSet == null) {
                    dataSet = orbitClient.openDataSet(file.getAbsolutePath());
                    if(dataSet != null) {
                        DataSetItem item = dataSetList.find(dataSet);
                        if(item != null) {
                            item.setVisible(true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Message.printError("AssetPointCloudManager", e, "Error while opening the point cloud in Orbit.");
        }
    }

    /**
     * Used by addSourceSelectionFiles to close point cloud files before they are deleted.
     */
    public static void closePointCloud(I_OrbitClient orbitClient, File filePointCloud) {
        closePointCloudDataSet(orbitClient, filePointCloud);
    }

    /**
     * Closes each point cloud file that AssetUtils lists for the given file and point cloud type.
     */
    public static void closeOpenedPointCloudDataSets(I_OrbitClient orbitClient, File file, int pointcloudType) {
        File[] filePointClouds = AssetUtils.getPointCloudFiles(file, pointcloudType);
        for (int i=0; i<filePointClouds.length; i++){
            closePointCloudDataSet(orbitClient, filePointClouds[i]);
        }
    }


}
