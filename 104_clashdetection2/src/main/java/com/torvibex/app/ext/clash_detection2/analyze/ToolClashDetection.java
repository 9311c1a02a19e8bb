package com.torvibex.app.ext.clash_detection2.analyze;

import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.interactive.path3D.shapes.ShapeController;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 *
 * Tool to detect clashes.
 *
 */
public final class ToolClashDetection {

    /**
     * Command-line entry point. Arguments source_opc_file and source_project_template are
     * required, and target_directory is optional. Every failure is logged and main returns
     * normally; no exit code is set.
     */
    public static void main(final String[] args) {        
        try {
            // Start the tool and load the command parameters
            final Arguments arguments = new Arguments(args);
            // Start drivers
            Start.init(arguments);
            // Verify the access of the license for the tool
            final LicenseRequest licenseRequest = DetectorManager.getFullAutomatedLicenseRequest("Tool Orbit Clash Detection");
            // The license is checked before any argument is read or any file is touched. Without a
            // valid license nothing is created on disk.
            if (licenseRequest.isValid() == false) {
                Message.printError("ToolClashDetection", "No 'Orbit Clash Detection' license");
                return;
            }
            // Start clash detection tool is start
            Message.print("ToolClashDetection", "-- Start 'Clash Detection' --");
            Message.print("ToolClashDetection", "Arguments = " + arguments.toString());
                        
            // Retrieve the source Orbit Point Cloud file
            String sourceOpcPath = arguments.getValue("source_opc_file");
            if ((sourceOpcPath == null) || (sourceOpcPath.trim().length() == 0)) {
                Message.printError("ToolClashDetection", "No argument 'source_opc_file' found!");
                return;
            }            
            
            // Retrieve the source Orbit Point Cloud project template directory
            String sourceTemplatePath = arguments.getValue("source_project_template");
            if ((sourceTemplatePath == null) || (sourceTemplatePath.trim().length() == 0)) {
                Message.printError("ToolClashDetection", "No argument 'source_project_template' found!");
                return;
            } 

            // Retrieve the target directory
            String targetDirectoryPath = arguments.getValue("target_directory");
            // A missing target_directory is not an error. The default is a directory next to the
            // source .opc file, named by ManageProjectUtils from that file and "clash_detection".
            // For a bare file name the parent is null, and new File(null, name) resolves the name
            // against the working directory.
            if ((targetDirectoryPath == null) || (targetDirectoryPath.trim().length() == 0)) {
                Message.print("ToolClashDetection", "No argument 'target_directory' found!");
                // Get the default value of the extension project name
                final String projectName = ManageProjectUtils.getExtensionDirectoryName(new File(sourceOpcPath), "clash_detection");
                // Get the default directory
                final File targetDirectory = new File(new File(sourceOpcPath).getParentFile(), projectName);
                targetDirectoryPath = targetDirectory.getPath();
                Message.print("ToolClashDetection", "Point cloud target directory = " + targetDirectoryPath);
            }
            
            // Get the source orbit point cloud file
            final File sourceOCPFile = new File(sourceOpcPath);
            // Verify the path of the point cloud location
            Message.print("ToolClashDetection", "Source opc file = " + sourceOCPFile.getAbsolutePath());
            // Get the source project template directory
            final File sourceProjectTemplate = new File(sourceTemplatePath);            
            Message.print("ToolClashDetection", "Source project template = " + sourceProjectTemplate.getAbsolutePath());
            // Get the target directory
            final File targetDirectory = new File(targetDirectoryPath);
            Message.print("ToolClashDetection", "Target directory = " + targetDirectory.getAbsolutePath());
            
            // Verify if the source file is existing
            if (FileSystem.exists(sourceOCPFile.getAbsolutePath()) == false) {
                Message.printError("ToolClashDetection", "Source opc file not exists!");
                return;
            }
            // Verify if the source extension is correct
            if (Files.hasExtension(sourceOCPFile.getAbsolutePath(), "opc") == false) {
                Message.printError("ToolClashDetection", "Source file has no OPC format!");
                return;
            }
            
            // Verify if the source project template exists
            if (FileSystem.exists(sourceProjectTemplate.getAbsolutePath()) == false) {
                Message.printError("ToolClashDetection", "Source project template not exists!");
                return;
            }
            
            // Check if the target directory can be created
            if (FileSystem.exists(targetDirectory.getAbsolutePath())) {
                // The existing target directory is used
            } else {
                // An existing target directory is reused as it is. Otherwise mkdirs also creates
                // missing parent directories.
                final boolean createTargetDirectory = targetDirectory.mkdirs();
                if (createTargetDirectory == false) {
                    Message.printError("ToolClashDetection", "Target directory can't be created!");
                    return;
                }
            }          

            // Labelled block: each "break detection" skips the remaining steps but still reaches
            // the final "done" message. A missing detector breaks out without an error message.
            detection:
            try {
                // Get the feature type of the file
                final String featureType = DetectorManager.FEATURETYPE_CLASH_DETECTION;
                Message.print("ToolClashDetection", "Feature type = " + featureType);
                final String featureMethod = "automated";
                Message.print("ToolClashDetection", "Feature method = " + featureMethod);

                // Load the clash detection feature detector
                final FeatureDetector featureDetector = DetectorManager.getFeatureDetector(featureType, featureMethod);
                if (featureDetector == null) {
                    // --> No clash detection feature detector for the specified feature type
                    break detection;
                }
                Message.print("ToolClashDetection", "We have a feature detector");

                // Get a new project directory
                final File newProjectDirectory = ManageProjectUtils.getNewProjectDirectory(targetDirectory);
                if (newProjectDirectory == null) {
                    Message.printError("ToolClashDetection", "No project directory has been created!");
                    break detection;
                }
                Message.print("ToolClashDetection", "We have a project directory : " + newProjectDirectory.getAbsolutePath());
                // Verify if the project directory already exists
                if (FileSystem.exists(newProjectDirectory.getAbsolutePath())) {
                    Message.printError("ToolClashDetection", "Project directory already exists!");
                    break detection;
                }
                // Create the new project directory
                boolean projectMade = newProjectDirectory.mkdir();
                if (projectMade == false) {
                    Message.printError("ToolClashDetection", "Project directory can't be created!");
                    break detection;
                }

                // Copy the source point cloud template inside the destination directory
                Files.copyDirectory(sourceProjectTemplate, newProjectDirectory, true, null);

                // Verify if the analyze directory has been copied
                final File analyzeDirectory = ManageProjectUtils.getAnalyzeDirectory(newProjectDirectory);
                if (FileSystem.exists(analyzeDirectory.getAbsolutePath()) == false) {
                    Message.printError("ToolClashDetection", "Analyze directory not exists!");
                    break detection;
                }
                Message.print("ToolClashDetection", "We have analyze directory : " + analyzeDirectory.getAbsolutePath());
                
                // Get the traject directory
                final File trajectDirectory = PathController.getTrajectDirectory(newProjectDirectory);
                // Verify if the trajectory file exists
                final File trajectoryFile = PathController.getPathFile(trajectDirectory);
                if (FileSystem.exists(trajectoryFile.getAbsolutePath()) == false) {
                    Message.printError("ToolClashDetection", "Traject file not exists!");
                    break detection;
                }
                Message.print("ToolClashDetection", "We have traject file : " + trajectoryFile.getAbsolutePath());
                
                // Get the shapes directory
                final File shapeDirectory = ShapeController.getShapeDirectory(newProjectDirectory);
                // Verify if the shape file exists
                final File trajectoryShape = ShapeController.getShapeFile(shapeDirectory);
                if (FileSystem.exists(trajectoryShape.getAbsolutePath()) == false) {
                    Message.printError("ToolClashDetection", "Shape file not exists!");
                    break detection;
                }
                Message.print("ToolClashDetection", "We have shape file : " + trajectoryShape.getAbsolutePath());

                // Get the parameters directory
                final File propertiesDirectory = PropertiesUtils.getParametersDirectory(newProjectDirectory);
                // Verify if the parameters file exists inside the parameters directory
                final File propertiesFile = PropertiesUtils.getParametersFile(propertiesDirectory);
                if (FileSystem.exists(propertiesFile.getAbsolutePath()) == false) {
                    Message.printError("ToolClashDetection", "Parameters file not exists!");
                    break detection;
                }
                Message.print("ToolClashDetection", "We have parameters file : " + propertiesFile.getAbsolutePath());                
                
                // Get the saved parameters
                final TreeMap<String, Object> allFeatureParameters = PropertiesUtils.getSavedParameters(propertiesFile.getPath());

                // Open the client for managing data sets
                final I_OrbitClient orbitClient = OrbitClientFactory.create();
                orbitClient.open();
                try {
                // Open the client to have access to the OPC file
                final I_DataSet opcFile = orbitClient.openDataSet(sourceOCPFile.getPath());
                try {
                // Fill the data set
                final ArrayList<I_DataSet> selectedOrbitPointCloudFiles = new ArrayList<>();
                selectedOrbitPointCloudFiles.add(opcFile);

                // Set the path to the directory storing the detected features
                allFeatureParameters.put("detectedFeatures.results_target_dirpath", analyzeDirectory.getPath());
                // Set the trajectory file location
                allFeatureParameters.put("detector.trajectory_path", trajectoryFile.getPath());
                // Set the shape file location
                allFeatureParameters.put("detector.shape_path", trajectoryShape.getPath());
                //Write all parameters of the feature detector
                PropertiesUtils.printParameters(allFeatureParameters);
                // Launch feature detection
                final boolean detectedFeatures = featureDetector.detectObjects(featureType, featureMethod, selectedOrbitPointCloudFiles, allFeatureParameters, new TreeMap<>(), null);
                Message.print("ToolClashDetection", "- Detected objects : " + detectedFeatures);

                // The legend is checked only when the detector reports detected objects.
                if (detectedFeatures) {
                    // Check the legend and update it if necessary when the feature detection has finished
                    DetectionUtils.checkLegendFilesAdvanced("clash_detection", featureType, analyzeDirectory, null);
                }
                } finally {
                // Close the point cloud file
                orbitClient.closeDataSet(sourceOCPFile.getPath());
                }
                } finally {
                orbitClient.close();
                }
            } catch (Exception ex2) {
                // Errors during detection are logged here, so the final "done" message is still
                // printed.
                Message.printError("ToolClashDetection", ex2, "Error while start this action.");
            }
            Message.print("ToolClashDetection", "-- 'Clash Detection' is done --");
        } catch (Exception ex) {
            // This catches failures from argument parsing, driver start and the license request,
            // which all happen outside the detection block.
            Message.printError("ToolClashDetection", ex, "Error while start tool 'Clash Detection'");
        }
    }
}
