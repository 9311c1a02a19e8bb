package com.torvibex.app.ext.image_coverage.analyze;

import com.torvibex.app.ext.image_coverage.datatype.ImageCoverageDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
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
 * This tool to automated create image coverages.
 * 
 * The following arguments are expected :
 * <ul>
 * <li>source_omr_file : the source file with OMR format</li>
 * <li>source_project_template : the source project template file</li> 
 * </ul>
 * 
 * The following main tasks are performed by this tool :
 * <ul>
 * <li> Read the source omr file, the source project template, the parameters, all properties, 
 * 		the target location and the target CRS</li>
 * <li> Create an automated feature detector associated to the image coverage</li>
 * <li> Detect the image coverage for the point cloud data set of the project and write 
 * 		the results in the target directory</li>
 * </ul>
 */

public final class ToolImageCoverage {	
	
	/**
	 * Default constructor for objects of type ToolImageCoverage.
	 */
	public ToolImageCoverage() {}
	
	/**
	 * Executes the 'image coverage' tool.
	 * 
	 * @param args - the arguments for the image coverage analysis
	 */
	public static void main(String[] args) {
		
		// Every failure is logged and main returns without throwing, so callers cannot tell
		// success from failure by an exception.
		try {
			Arguments arguments = new Arguments(args);
			
			// Initialize start
			Start.init(arguments);
			
			// Get the license to detect automated features
			LicenseRequest licenseRequest = DetectorManager.getFullAutomatedLicenseRequest("Tool Orbit Image Coverage");
			
			// Test the license
			if (!licenseRequest.isValid()) {
				
				// The license is checked before any argument is read, so an unlicensed run stops
				// without validating its arguments.
				Message.printError("ToolImageCoverage", "No 'Orbit Image Coverage' license");
				return;
			}
			
			Message.print("ToolImageCoverage", "-- Start 'Orbit Image Coverage' --");
			
			Message.print("ToolImageCoverage", "Arguments = " + arguments.toString());
			
			String source_omr_file = arguments.getValue("source_omr_file");	    	
	    	
			// Blank or whitespace-only values count as missing, the same as an absent argument.
			if (source_omr_file == null || source_omr_file.trim().length() == 0) {
				
				Message.printError("ToolImageCoverage", "No argument 'source_omr_file' found!");
				return;
			}
			
			String source_project_template = arguments.getValue("source_project_template");
			
			if (source_project_template == null || source_project_template.trim().length() == 0) {
				
				Message.printError("ToolImageCoverage", "No argument 'source_project_template' found!");
				return;
			}
			
			File source = new File(source_omr_file);
			
			Message.print("ToolImageCoverage", "Source omr file = " + source.getAbsolutePath());
			
			File templateFile = new File(source_project_template);
			
			Message.print("ToolImageCoverage", "Source project template = " + templateFile.getAbsolutePath());
			
			// Test if the source exists
			if (!FileSystem.exists(source.getAbsolutePath())) {
				
				Message.printError("ToolImageCoverage", "Source omr file not exists!");	    		  
				return;
			}	    	
	    	
			// Test if the source file has OMR format
			if (!Files.hasExtension(source.getAbsolutePath(), "omr")) {
				
				// The extension is tested only after existence, so a missing file is reported as
				// not existing first.
				Message.printError("ToolImageCoverage", "Source file has no OMR format!");	    		  
				return;
			}
			
			// Test if the template file exists
			if (!FileSystem.exists(templateFile.getAbsolutePath())) {

				Message.printError("ToolImageCoverage", "Source project template not exists!");	    		  
				return;
			}			
	    	
			// Execute the tool
			executeTool(templateFile, source);
			
			Message.print("ToolImageCoverage", "-- 'Orbit Image Coverage' is done --");
			
		} catch (Exception e) {
			Message.printError("ToolImageCoverage", e, "Error while start tool 'Orbit Image Coverage'");
		}
	}
	
	/**
	 * Executes this tool.
	 * 
	 * @param templateFile - the source project template file
	 * @param source - the source file with OMR format
	 */
	private static void executeTool(File templateFile, File source) {
		
		try {
			// The OMR file path serves both as the analyzed project location and as the file
			// loaded into the server project.
			String analyzeProjectFileName = source.getPath();
			
			Message.print("ToolImageCoverage", "Project filename = " + analyzeProjectFileName);
			
			// The type is fixed to image coverage and the method to "automated", the same method
			// string AnalyzeImageCoverage uses.
			String featureType = DetectorManager.FEATURETYPE_IMAGE_COVERAGE;
			
			Message.print("ToolImageCoverage", "Feature type = " + featureType);
			
			String method = "automated";
			
			Message.print("ToolImageCoverage", "Feature method = " + method);
			
			// Get the feature detector
			FeatureDetector featureDetector = DetectorManager.getFeatureDetector(featureType, method);

			// When no detector exists for this type and method, the tool returns without printing
			// an error.
			if (featureDetector == null) return;
			
			Message.print("ToolImageCoverage", "We have a feature detector");
			
			// Get the parameters file
			File parametersFile = PropertiesUtils.getParametersFile(templateFile);
			
			// Test if the parameters file exists
			if (!FileSystem.exists(parametersFile.getPath())) {
				
				Message.printError("ToolImageCoverage", "No parameters file found!");	    		  
				return;
			}				   	    		
			
			Message.print("ToolImageCoverage", "We have parameters file : " + parametersFile.getAbsolutePath());
			
			// Get the parameters
			TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(parametersFile.getPath());
			
			if (parameters == null) {
				
				Message.printError("ToolImageCoverage", "No parameters found!");
				return;
			}
			
			Message.print("ToolImageCoverage", "We have parameters : " + parameters);
			
			// Get the properties
			Properties properties = ManageProjectUtils.getProperties(templateFile);
			
			if (properties == null) {
				Message.printError("ToolImageCoverage", "No properties found!");
				return;
			}
			
			Message.print("ToolImageCoverage", "We have properties : " + properties);
			
			// Get the target location
	    	String targetLocation = ImageCoverageDataType.getPropertyTargetLocation(properties);
	    	
			Message.print("ToolImageCoverage", "Target location : " + targetLocation);
			
			// Get the target CRS
			String targetCRS = ImageCoverageDataType.getPropertyTargetCRS(properties);
			
			Message.print("ToolImageCoverage", "Target CRS : " + targetCRS);
			
			// Test if the target CRS exists
            if (targetCRS == null) {
                Message.printError("ToolImageCoverage", "No target CRS found!");
                return;
            }
            
            // A target CRS is mandatory, but a target location is not. When none is given, a
            // default directory is derived from the source's parent folder, the project file name
            // and "image_coverage".
            File targetDirectory = null;
			
		    // Test if a write target location is given in the properties
		    if (targetLocation == null || targetLocation.trim().length() == 0) {
		    	
		    	Message.print("ToolImageCoverage", "No target location found!");
		        
		        // Create the Write target location path
		    	targetDirectory = ManageProjectUtils.getExtensionTargetDirectory(source.getParentFile(), 
		    																     analyzeProjectFileName, 
		    																     "image_coverage");
		    	
		    	// Only this path is kept; targetDirectory is rebuilt from targetLocation further
		    	// down.
		    	targetLocation = targetDirectory.getPath();
		    	
				Message.print("ToolImageCoverage", "Write target location = " + targetLocation);
		    } 
            
            // Get the filename of the areas of interest (to apply)
			File areasOfInterestFile = ImageCoverageDataType.getAreasOfInterestFile(templateFile);
			
			String areasOfInterestFilename = null;
			
			// The filename stays null unless the file exists, and then "detector.areas_path" is
			// not written.
			if (areasOfInterestFile.exists()) areasOfInterestFilename = areasOfInterestFile.getPath();
			
			Message.print("ToolImageCoverage", "Areas of interest? " + areasOfInterestFilename);
			
		    ServerProject serverProject = ServerProject.loadProject(analyzeProjectFileName);
		    
		    if (serverProject == null) {
		    	
		    	Message.printError("ToolImageCoverage", "No server project found.");
		    	return;
		    }
		    
		    Project project = serverProject.getProject();
		    
		    if (project == null) {
		    	
		    	Message.printError("ToolImageCoverage", "No project found.");
		    	return;
		    }
		    
		    Message.print("ToolImageCoverage", "We have a project");
			
			// The point cloud is looked up under the fixed data set name "PointCloud".
			I_DataSet pointCloudDataSet = project.getDataSet("PointCloud");				
			
			if (pointCloudDataSet == null) {					
				
				Message.printError("ToolImageCoverage", "No point cloud dataset found.");					
				return;
			}
			
			// The target directory is created with mkdirs, so missing parent folders are made as
			// well. Unlike AnalyzeImageCoverage, existing contents are not cleared.
			Message.print("ToolImageCoverage", "We have a point cloud dataset");	
			
			// Create, if necessary, the target directory
        	if (!FileSystem.exists((targetDirectory = new File(targetLocation)).getPath()))
        		targetDirectory.mkdirs();						
		    
			ArrayList<I_DataSet> dataSets = new ArrayList<>();
			
			// The extension directory is passed as null, so "detector.extension_directory" is not
			// written to the parameters.
			dataSets.add(pointCloudDataSet);							
			
			// Write all important parameters
			AnalyzeImageCoverage.writeImportantParameters(parameters, analyzeProjectFileName, 
									 					  targetDirectory, targetCRS, 
									 					  areasOfInterestFilename, null);
			
			// Print all parameters
			PropertiesUtils.printParameters(parameters);
			
			// Detect the objects and get the results
			boolean detectedObjects = featureDetector.detectObjects(featureType, method, dataSets, 
						parameters,	new TreeMap<String, Object>(), null);
			
			// The detector got a fresh results map that is not kept and a null progress monitor;
			// only the boolean outcome is reported.
			Message.print("ToolImageCoverage", "- Detected objects : " + detectedObjects);
		
		} catch (Exception e) {
			Message.printError("ToolImageCoverage", e, "Error while start this action.");
		}
	}
}
