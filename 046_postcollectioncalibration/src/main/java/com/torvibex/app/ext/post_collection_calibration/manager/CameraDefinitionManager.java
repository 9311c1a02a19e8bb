/*
 * Builds one camera definition for each usable image folder of a project. It reads each folder's
 * location dataset through a client opened in the constructor, taking the CRS and the first
 * model's user name from it. It also reads the photo size from an original image. The constructor
 * does all the building, getCameraDefinitions returns the result, and closeOrbitClient must be
 * called by the owner to release the client. Lookup failures are logged and turn into null results
 * and skipped folders.
 */
package com.torvibex.app.ext.post_collection_calibration.manager;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.post_collection_calibration.model.CameraDefinition;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.message.Message;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;

public class CameraDefinitionManager {

    /**
     * This one client is shared by every dataset lookup. It is opened once in the constructor and
     * closed only by closeOrbitClient.
     */
    private I_OrbitClient orbitClient;
    private ArrayList<CameraDefinition> cameraDefinitions;

    /**
     * If opening the client fails, the error is only logged and construction continues. Lookups
     * that then fail catch their own exceptions and return null, so the affected folders are
     * skipped.
     */
    public CameraDefinitionManager(Project project) {
        // Open orbit client
        try {
            orbitClient = OrbitClientFactory.create();
            orbitClient.open();
        } catch (Exception e) {
            Message.printError("CameraDefinitionManager", e, "Error while opening orbit client");
        }

        // Create a camera definition for each photo folder
        cameraDefinitions = createCameraDefinitions(orbitClient, project);
        Message.print("CameraDefinitionManager", "- Number of camera-definitions : " + cameraDefinitions.size());
    }

    public void closeOrbitClient() {
        // Close orbit client
        try {
            // A null client, left by a failed create, throws here. That exception is caught and
            // logged like any close error.
            orbitClient.close();
        } catch (Exception e) {
            Message.printError("CameraDefinitionManager", e, "Error while closing orbit client");
        }
    }

    /**
     * Callers pass the locations.ovt file, so the dataset is opened at that file's path. A null
     * file, dataset or description gives null.
     */
    private static String getPhotoCrs(I_OrbitClient orbitClient, File photoFolder) {
        if (photoFolder == null) {
            return null;
        }

        try {
            String path = photoFolder.getPath();
            I_DataSet dataset = orbitClient.openDataSet(path);
            if (dataset == null) {
                return null;
            }

            DataSetDescription description = dataset.getDataSetDescription();
            if (description == null) {
                return null;
            }
            String crs = description.getCRS();
            orbitClient.closeDataSet(path);
            return crs;
        } catch (Exception e) {
            Message.printError("CameraDefinitionManager", e, "Error while get photo CRS");
            return null;
        }
    }

    /**
     * The finally block closes the dataset on every path once it is open, including the null
     * return when the model array is empty.
     */
    private static String getFirstModelUserName(I_OrbitClient orbitClient, File photoFolder) {
        if (photoFolder == null) {
            return null;
        }

        try {
            String path = photoFolder.getPath();
            I_DataSet dataset = orbitClient.openDataSet(path);
            if (dataset == null) {
                return null;
            }

            try {
                Model[] models = dataset.getModels();
                if (models == null || models.length == 0) {
                    return null;
                }
                Model firstModel = models[0];

                return firstModel.getDefinition().getUserName();
            } finally {
                orbitClient.closeDataSet(path);
            }
        } catch (Exception e) {
            Message.printError("CameraDefinitionManager", e, "Error while get username of the first model");
            return null;
        }
    }

    /**
     * Takes the size of the image that CalibrationManager.getImageFile picks from the folder's
     * "original" subdirectory, using the project's photo extension. It returns null when that
     * directory does not exist after checkLinkDirectory, or when no image is found.
     */
    private static Dimension getPhotoDimension(Project project, File photoFolder) {
        if  (project == null || photoFolder == null) {
            return null;
        }

        try {
            String extension = project.getPhotoFileExtension();
            File originalDirectory = new File(photoFolder, "original");
            originalDirectory = MappingUtil.checkLinkDirectory(originalDirectory, false);
            if (!originalDirectory.exists()) {
                return null;
            }

            File imageFile = CalibrationManager.getImageFile(originalDirectory, extension);
            if (imageFile == null) {
                return null;
            }

            return ImageUtil.getImageSize(imageFile.getPath());
        } catch (Exception e) {
            Message.printError("CameraDefinitionManager", e, "Error while get photo dimension");
            return null;
        }
    }

    /**
     * A folder is skipped when it is not an image directory, has no locations file, or yields no
     * CRS or no dimension. The model name may be null and does not cause a skip. For example,
     * three image folders where one lacks locations.ovt give two definitions.
     */
    private static ArrayList<CameraDefinition> createCameraDefinitions(I_OrbitClient orbitClient, Project project) {
        ArrayList<CameraDefinition> list = new ArrayList<>();
        File projectDirectory = project.getProjectDirectory();

        // Verify that the project directory exist
        if (!projectDirectory.exists()) {
            // A missing project directory gives an empty list, so the constructor logs a count of
            // 0.
            return list;
        }

        // Get all photo folders
        for (File subDirectory : projectDirectory.listFiles()) {
            // Only take image directories
            if (!MappingUtil.isImageDirectory(subDirectory)) {
                continue;
            }

            // Get location file
            File locationFile = null;
            for (File file : subDirectory.listFiles()) {
                // Matches by path suffix, so any visible file whose name ends in locations.ovt
                // qualifies. The first one in listFiles order, which is not specified, wins.
                if (file.isFile() && !file.isHidden() && file.getPath().endsWith("locations.ovt")) {
                    locationFile = file;
                    break;
                }
            }
            if (locationFile == null) {
                Message.printError("CameraDefinitionManager", "No 'locations.ovt' found in camera directory");
                continue;
            }

            // Get photo CRS
            String photoCrs = getPhotoCrs(orbitClient, locationFile);
            if (photoCrs == null) {
                Message.printError("CameraDefinitionManager", "No photo CRS available");
                continue;
            }

            // Get photo dimension
            Dimension dimension = getPhotoDimension(project, subDirectory);
            if (dimension == null) {
                Message.printError("CameraDefinitionManager", "No photo dimension available");
                continue;
            }

            // Get user name of the first model
            String model = getFirstModelUserName(orbitClient, locationFile);

            // The folder's own name is used as the definition's name.
            CameraDefinition cameraDefinition = new CameraDefinition(subDirectory.getName(),
                    subDirectory,
                    locationFile,
                    photoCrs,
                    dimension,
                    model);
            list.add(cameraDefinition);

            Message.print("CameraDefinitionManager", "Camera definition is created");
        }

        return list;
    }

    public CameraDefinition[] getCameraDefinitions() {
        // A new array is returned on each call, so changing it does not change the stored list.
        return cameraDefinitions.toArray(new CameraDefinition[0]);
    }
}
