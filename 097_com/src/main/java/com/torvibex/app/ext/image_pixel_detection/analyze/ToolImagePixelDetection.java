/*
 * Command-line tool that turns the annotations stored with a project into detected objects by
 * running a feature detector over the project's point cloud dataset. main checks the license, the
 * two required arguments and the input files, then hands the OMR file and the project template to
 * runPixelDetection. That method loads the project, reads properties and saved parameters from the
 * template, and resolves or creates the target directory. It then takes one of two detector paths
 * depending on the annotation option, fills the shared parameters map and runs the detector. Every
 * failure prints an error and returns; exceptions are caught and printed rather than rethrown.
 */
package com.torvibex.app.ext.image_pixel_detection.analyze;

import com.torvibex.app.ext.image_pixel_detection.datatype.ImagePixelDetectionDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionObject;
import com.torvibex.app.ext.panorama.util.segmentation.SegmentationManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.detector.model.ImageSegmentation;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Only static methods and no fields, so nothing is shared between runs except what passes through
 * arguments and the parameters map.
 */
public final class ToolImagePixelDetection {

    /**
     * main has already checked that both files exist and that the first has the omr extension. No
     * result is returned: success or failure shows only in the printed messages.
     */
    private static void runPixelDetection(File sourceOmrFile, File sourceProjectTemplate){
        try{
            // The OMR file's own path serves as the project directory for loading, for reading
            // annotations or segmentations, and for the default target directory.
            String projectDir = sourceOmrFile.getPath();

            ServerProject serverProject = ServerProject.loadProject(projectDir);
            if(serverProject==null){
                Message.printError("ToolImagePixelDetection", "No server project found!");
                return;
            }
            Project project = serverProject.getProject();
            if(project==null){
                Message.printError("ToolImagePixelDetection", "No project found!");
                return;
            }
            Message.print("ToolImagePixelDetection", "We have a project");
            // Only the dataset named "PointCloud" is processed; it is wrapped in a one-element
            // list because the detector takes a list of datasets.
            I_DataSet dataset = project.getDataSet("PointCloud");
            if(dataset==null){
                Message.printError("ToolImagePixelDetection", "No point cloud dataset found!");
                return;
            }
            Message.print("ToolImagePixelDetection", "We have a point cloud dataset");
            ArrayList<I_DataSet> datasets = new ArrayList<>();
            datasets.add(dataset);

            Properties properties = ManageProjectUtils.getProperties(sourceProjectTemplate);
            if(properties==null){
                Message.printError("ToolImagePixelDetection", "No properties found!");
                return;
            }
            Message.print("ToolImagePixelDetection", "We have properties : "+properties);

            // The parameters file is located from the template, not from the OMR project, so both
            // properties and parameters come from the same template.
            File parametersFile = PropertiesUtils.getParametersFile(sourceProjectTemplate);
            if(!FileSystem.exists(parametersFile.getPath())){
                Message.printError("ToolImagePixelDetection", "No parameters file found!");
                return;
            }
            Message.print("ToolImagePixelDetection", "We have parameters file : "+parametersFile.getAbsolutePath());
            // This raw map is filled further by the write helpers below and then handed to the
            // detector, so it carries both saved and derived settings.
            TreeMap parameters = PropertiesUtils.getSavedParameters(parametersFile.getPath());
            if(parameters==null){
                Message.printError("ToolImagePixelDetection", "No parameters found!");
                return;
            }
            Message.print("ToolImagePixelDetection", "We have parameters : "+parameters);

            String targetLocation = ImagePixelDetectionDataType.getPropertyTargetLocation(properties);
            Message.print("ToolImagePixelDetection", "Target location : "+targetLocation);
            String targetCRS = ImagePixelDetectionDataType.getPropertyTargetCRS(properties);
            Message.print("ToolImagePixelDetection", "Target CRS : "+targetCRS);
            // A CRS is required, while a missing target location has a fallback below; both values
            // are printed before this check.
            if(targetCRS==null){
                Message.printError("ToolImagePixelDetection", "No target CRS found!");
                return;
            }
            // A null, empty or whitespace-only location falls back to an extension directory
            // derived from the OMR file's parent folder, the project path and the extension name.
            if(targetLocation==null|| targetLocation.trim().length()==0){
                Message.print("ToolImagePixelDetection", "No target location found.");
                File targetDir = sourceOmrFile.getParentFile();
                File outFile = ManageProjectUtils.getExtensionTargetDirectory(targetDir, projectDir,
                        "image_pixel_detection");
                targetLocation = outFile.getPath();
                Message.print("ToolImagePixelDetection", "Write target location = "+targetLocation);
            }
            File targetDir = new File(targetLocation);
            // Missing parent directories are created as well; an existing directory is reused as
            // is.
            if(!FileSystem.exists(targetDir.getPath())){
                targetDir.mkdirs();
            }

            // Both branches use the same fixed method name, for looking up the detector and for
            // running it.
            String method = "automated";
            Message.print("ToolImagePixelDetection", "Feature method = "+method);

            // Empty map handed to detectObjects in either branch.
            TreeMap detectedObjects = new TreeMap<>();
            int annotation = ImagePixelDetectionDataType.getPropertyAnnotationOption(properties);
            Message.print("ToolImagePixelDetection", "Annotation option : "+annotation);

            // Only an annotation option of exactly 0 selects pixel-coordinate conversion; any
            // other value, negative ones included, takes the segmentation branch and is passed on
            // to getImageSegmentations.
            if(annotation== 0){
                String type = DetectorManager.FEATURETYPE_PIXEL_COORDINATE_CONVERT;
                Message.print("ToolImagePixelDetection", "Feature type = "+type);
                FeatureDetector fd = DetectorManager.getFeatureDetector(type, method);
                if(fd==null){
                    Message.printError("ToolImagePixelDetection", "No feature detector found '"+type+"'!");
                    return;
                }
                Message.print("ToolImagePixelDetection", "We have a feature detector");
                int source = ImagePixelDetectionDataType.getPropertySourceOption(properties);
                Message.print("ToolImagePixelDetection", "Source option : "+source);
                boolean center = ImagePixelDetectionDataType.getPropertyUseCenter(properties);
                Message.print("ToolImagePixelDetection", "Use center : "+center);
                int mismatch = ImagePixelDetectionDataType.getPropertyMismatchOption(properties);
                Message.print("ToolImagePixelDetection", "Mismatch option : "+mismatch);
                int targetOption = ImagePixelDetectionDataType.getPropertyTargetOption(properties);
                Message.print("ToolImagePixelDetection", "Target option : "+targetOption);
                // The spatial option is derived from the target option; a negative result means no
                // mapping exists and aborts before any parameters are written.
                int targetSpatialOption = ImagePixelDetectionDataType.getTargetSpatialOption(targetOption);
                Message.print("ToolImagePixelDetection", "Target Spatial Option = "+targetSpatialOption);
                if(targetSpatialOption<0){
                    Message.printError("ToolImagePixelDetection", "No target spatial option found!");
                    return;
                }

                // A null or empty array aborts the run, since there would be nothing to convert.
                PixelDetectionObject[] pixelObjects = ImagePixelDetectionDataType.getPixelDetectionObjects(
                        false,  projectDir, annotation, source, mismatch, null);
                if(pixelObjects==null||pixelObjects.length==0){
                    Message.printError("ToolImagePixelDetection", "No pixel detection objects found!");
                    return;
                }
                Message.print("ToolImagePixelDetection", "We have pixel detection objects : "+pixelObjects.length);
                // Total used only for logging, for example three objects holding 2, 0 and 5 pixel
                // objects give 7.
                int c = 0;
                for(int i=0; i<pixelObjects.length; i++){
                    c += pixelObjects[i].getNumberOfPixelObjects();
                }
                Message.print("ToolImagePixelDetection", "We have pixel objects : "+c);

                // Writing the target and annotation parameters before printing and detecting
                // ensures the detector sees the complete map; the spatial option chosen above is
                // stored here.
                AnalyzeImagePixelDetection.writeImportantParameters(parameters, targetDir, targetCRS, targetSpatialOption, null);
                AnalyzeImagePixelDetection.writeImageAnnotationParameters(parameters, pixelObjects, source, center);
                PropertiesUtils.printParameters(parameters);

                // Only the boolean result is used; a false result skips the legend step without an
                // error message.
                boolean detectedAreas = fd.detectObjects(type, method, datasets, parameters, detectedObjects, null);

                Message.print("ToolImagePixelDetection", "- Detected objects : "+detectedAreas);
                if(detectedAreas){
                    // Option 7 checks legends without a subtype and option 1 with "points"; any
                    // other spatial option skips the legend check.
                    if(targetSpatialOption== 7) {
                        DetectionUtils.checkLegendFilesAdvanced("image_pixel_detection", type, targetDir, null);
                    }else if(targetSpatialOption== 1){
                        DetectionUtils.checkLegendFilesAdvanced("image_pixel_detection", type, targetDir, "points");
                    }
                }
            }else{
                String type = DetectorManager.FEATURETYPE_SEGMENTATION_CONVERT;
                Message.print("ToolImagePixelDetection", "Feature type = "+type);
                FeatureDetector fd = DetectorManager.getFeatureDetector(type, method);
                if(fd==null){
                    Message.printError("ToolImagePixelDetection", "No feature detector found '"+type+"'!");
                    return;
                }
                Message.print("ToolImagePixelDetection", "We have a feature detector");

                // Starts empty; it goes to getImageSegmentations and then to
                // getSegmentationConfigObjects, so the config objects depend on whatever keys the
                // first call leaves in it.
                ArrayList segmentationKeys = new ArrayList<>();
                ImageSegmentation[] segmentations = ImagePixelDetectionDataType.getImageSegmentations(
                        projectDir, annotation, segmentationKeys);
                // Aborts when no segmentations are returned, mirroring the pixel-object check in
                // the other branch.
                if(segmentations==null||segmentations.length==0){
                    Message.printError("ToolImagePixelDetection", "No image segmentations found!");
                    return;
                }
                Message.print("ToolImagePixelDetection", "We have image segmentations : "+segmentations.length);
                // Summed file count, for example segmentations with 4 and 6 files give 10; used
                // only in the log.
                int c = 0;
                for(int i=0; i<segmentations.length; i++){
                    c += segmentations[i].getNumberOfFiles();
                }
                Message.print("ToolImagePixelDetection", "We have segmentation files : "+c);

                // This branch passes -1 as the spatial option instead of deriving one from the
                // target option.
                AnalyzeImagePixelDetection.writeImportantParameters(parameters, targetDir, targetCRS, -1, null);
                ArrayList configObjects = SegmentationManager.getSegmentationConfigObjects(
                        segmentationKeys);
                Message.print("ToolImagePixelDetection", "Number of segmentation config objects : "+configObjects.size());
                AnalyzeImagePixelDetection.writeImageSegmentationParameters(parameters, segmentations, configObjects);
                PropertiesUtils.printParameters(parameters);

                boolean detectedSegmentations = fd.detectObjects(type, method, datasets, parameters, detectedObjects, null);

                Message.print("ToolImagePixelDetection", "- Detected objects : "+detectedSegmentations);
                if(detectedSegmentations){
                    // Legend files are always checked without a subtype in the segmentation
                    // branch.
                    DetectionUtils.checkLegendFilesAdvanced("image_pixel_detection", type, targetDir, null);
                }
            }
        }catch (Exception e){
            // Any exception from the steps above ends the run here with a printed error, so main
            // continues to its closing message.
            Message.printError("ToolImagePixelDetection", e, "Error while start this action.");
        }
    }


    /**
     * Main function to start the tool 'Image Annotations to Objects'.
     * Run the tool with the help of the parameters that are defined in the arguments.
     *
     * Necessary parameters:
     * 1) source_omr_file : Source OMR file that contains the project to be processed.
     * 2) source_project_template : Source project template that contains the properties.
     *
     * @param args Arguments that mention the necessary parameters.
     */
    public static void main(String[] args) {
        // Start.init runs first so the following license check and messages work with the parsed
        // arguments.
        try{
            Arguments arguments = new Arguments(args);
            Start.init(arguments);

            // A run without a valid license stops before any argument is read.
            LicenseRequest licenseRequest = DetectorManager.getFullAutomatedLicenseRequest("Tool Orbit Image Pixel Detection");
            if(!licenseRequest.isValid()){
                Message.printError("ToolImagePixelDetection", "No 'Orbit Image Pixel Detection' license");
                return;
            }

            Message.print("ToolImagePixelDetection", "-- Start 'Image Annotations to Objects' --");
            Message.print("ToolImagePixelDetection", "Arguments = "+arguments.toString());

            // A missing or whitespace-only value for either required argument stops the tool
            // before any file is touched.
            String sourceFile = arguments.getValue("source_omr_file");
            if(sourceFile==null|| sourceFile.trim().length()==0){
                Message.printError("ToolImagePixelDetection", "No argument 'source_omr_file' found!");
                return;
            }
            String sourceTemplate = arguments.getValue("source_project_template");
            if(sourceTemplate==null|| sourceTemplate.trim().length()==0){
                Message.printError("ToolImagePixelDetection", "No argument 'source_project_template' found!");
                return;
            }
            File sourceOmrFile = new File(sourceFile);
            Message.print("ToolImagePixelDetection", "Source omr file = "+sourceOmrFile.getAbsolutePath());
            File sourceProjectTemplate = new File(sourceTemplate);
            Message.print("ToolImagePixelDetection", "Source project template = "+sourceProjectTemplate.getAbsolutePath());

            // Existence and extension are checked on the absolute path; the template is only
            // checked for existence, not for format.
            if(!FileSystem.exists(sourceOmrFile.getAbsolutePath())){
                Message.printError("ToolImagePixelDetection", "Source omr file not exists!");
                return;
            }
            // Only files with the omr extension are accepted as source projects.
            if(!Files.hasExtension(sourceOmrFile.getAbsolutePath(), "omr")){
                Message.printError("ToolImagePixelDetection", "Source file has no OMR format!");
                return;
            }
            if(!FileSystem.exists(sourceProjectTemplate.getAbsolutePath())){
                Message.printError("ToolImagePixelDetection", "Source project template not exists!");
                return;
            }

            // Errors inside this call are printed there and not reported back, so the completion
            // message below is printed after early returns too.
            runPixelDetection(sourceOmrFile, sourceProjectTemplate);


            Message.print("ToolImagePixelDetection", "-- 'Image Annotations to Objects' is done --");

        }catch (Exception e){
            // Catches failures during argument parsing, initialization or the license request as
            // well.
            Message.printError("ToolImagePixelDetection", e, "Error while start tool 'Image Annotations to Objects'");
        }
    }

}
