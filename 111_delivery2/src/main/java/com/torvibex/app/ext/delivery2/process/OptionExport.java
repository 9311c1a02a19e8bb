package com.torvibex.app.ext.delivery2.process;

import com.torvibex.app.ext.consolidation.process2.ExportToNewRun;
import com.torvibex.app.ext.delivery2.Delivery2Extension;
import com.torvibex.app.ext.delivery2.control.ControlCenter;
import com.torvibex.app.ext.delivery2.datatype.DeliveryDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbitx.interactive.path3D.areas.AreaGrid;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Class to process 'Export to Mapping Resource' option
 */
public final class OptionExport {

	/**
	 * Name of this option
	 */
    public static final String OPTION_NAME = "Export to Mapping Resource";
    

    
    /**
     * Export to Mapping Resource
     * @param controlCenter the control center
     * @param statusList the status list
     * @param progressMonitor the progress monitor of this current task
     */
    public static void exportToRun (ControlCenter controlCenter, StatusList statusList, ProgressMonitor progressMonitor) {
    	
    	// Any exception below is logged and turned into one status entry, so this method never
    	// throws to its caller.
    	try {
    	
	    	// first check
	    	boolean firstCheck = OptionCheck.firstCheck(controlCenter, statusList);
	    	// A failed check ends the export here; nothing else is added to the status list by
	    	// this method.
	    	if (!firstCheck) return;
	    	
	    	// second check
	    	boolean secondCheck = OptionCheck.secondCheck(controlCenter, statusList);
	    	// Runs only after the first check has passed.
	    	if (!secondCheck) return;
	
	    	// get structure panorama viewer
	    	Delivery2Extension delivery2Extension = controlCenter.getDeliveryExtension();
	    	IPanoramaViewer structurePanoramaViewer = delivery2Extension.getStructurePanoramaViewer(); 
	
	    	// get delivery data type
	    	DeliveryDataType deliveryDataType = controlCenter.getDeliveryDataType();
	    	
	    	// get properties
	    	Properties properties = ControlCenter.getProperties(deliveryDataType);
	    	// All three property sets are read once and shared by every grid area exported below.
	    	Properties imageProperties = ControlCenter.getImageProperties(deliveryDataType);
	    	Properties pointCloudProperties = ControlCenter.getPointCloudProperties(deliveryDataType);
	    	
	    	// get user login name
	    	String userLoginName = delivery2Extension.getApplication().getUserLoginName();
	    	
	    	// use dataset?
	    	boolean isAreaDataset = deliveryDataType.getUseDataset();
	    	Message.print("OptionExport", "Use dataset? " + isAreaDataset);
	    	
	    	// Dataset mode exports once per grid area, each into its own target directory and
	    	// clipped to that area's fence.
	    	if (isAreaDataset) {
	    		
	    		// get array of area
	        	ArrayList areas = deliveryDataType.getAreasOfInterest();
	        	Message.print("OptionExport", "Number of grid areas = " + areas.size());
	        	
	    		for (int i=0; i<areas.size(); i++) {
	    			
	    			// The list is raw, so a non-AreaGrid element throws ClassCastException; the
	    			// outer catch then stops all remaining areas.
	    			AreaGrid area_i = (AreaGrid) areas.get(i);
	    			
	        		// get target directory of Mapping Resource
	            	File targetDirectory = deliveryDataType.getTargetDirectoryByAreaDataset(area_i);
	            	Message.print("OptionExport", "New Mapping Resource directory = " + targetDirectory.getAbsolutePath());
	            	// An existing directory is only logged and adds no status, so rerunning
	            	// exports only the areas whose directories are still missing.
	            	if (targetDirectory.exists()) {
	            		Message.print("OptionExport", "Mapping Resource directory already exists!");
	            		
	            	} else {
	
	    	        	// get source type
	    	        	String sourceType = deliveryDataType.getSourceType();
	    	        	// A source type other than "Segment" or "CatalogList" exports nothing and
	    	        	// adds no status.
	    	        	if (sourceType.equals("Segment")) {
	    	        		
	    	        		// get segment run tree
	    	        		Project project = deliveryDataType.getSegmentRun();
	    	        		
	    	        		// time range
	        				double[] timeRange = ControlCenter.getTimeRange(deliveryDataType);
	    	    			
	        				// create new run with the fence area of this grid area
	        				ExportToNewRun.process(structurePanoramaViewer, 
	        						project, timeRange, 
	        						targetDirectory, ControlCenter.getFenceAreaByAreaDataset(area_i), 
	        						properties, imageProperties, pointCloudProperties, 
	        						statusList, progressMonitor, userLoginName);
	
	    	        	} else if (sourceType.equals("CatalogList")) {
	    	        		
	    	        		// get array of run declarations
	    	        		ProjectDeclaration[] runDeclarations = deliveryDataType.getRunDeclarations(delivery2Extension);
	    	        		
	    	    			// get run structure
	        				String runStructure = deliveryDataType.getRunStructure(delivery2Extension);
	    					
	    					// create new run with the fence area of this grid area
	        				ExportToNewRun.process(structurePanoramaViewer, 
	        						runDeclarations, runStructure, 
	        						targetDirectory, ControlCenter.getFenceAreaByAreaDataset(area_i), 
	        						properties, imageProperties, pointCloudProperties, 
	        						statusList, progressMonitor, userLoginName);
	    	        	}
	            	}
	    		}
	    		
	    	} else {
	
	    		// get target directory of Mapping Resource
	        	File targetDirectory = deliveryDataType.getTargetDirectory();
	        	// Unlike dataset mode, there is no existence check here, so export proceeds into
	        	// an existing directory.
	        	Message.print("OptionExport", "New Mapping Resource directory = " + targetDirectory.getAbsolutePath());
	    		
	        	// get source type
	        	String sourceType = deliveryDataType.getSourceType();
	        	if (sourceType.equals("Segment")) {
	        		
	        		// get segment run tree
	        		Project project = deliveryDataType.getSegmentRun();
	        		
	        		// time range
    				double[] timeRange = ControlCenter.getTimeRange(deliveryDataType);
	    			
	    			ExportToNewRun.process(structurePanoramaViewer, 
	    					project, timeRange, 
	    					targetDirectory, ControlCenter.getFenceArea(deliveryDataType), 
	    					properties, imageProperties, pointCloudProperties, 
	    					statusList, progressMonitor, userLoginName);
	
	        	} else if (sourceType.equals("CatalogList")) {
	        		
	        		// get array of run declarations
	        		ProjectDeclaration[] runDeclarations = deliveryDataType.getRunDeclarations(delivery2Extension);
	        		
	    			// get run structure
	        		String runStructure = deliveryDataType.getRunStructure(delivery2Extension);
	    			
	    			ExportToNewRun.process(structurePanoramaViewer, 
	    					runDeclarations, runStructure, 
	    					targetDirectory, ControlCenter.getFenceArea(deliveryDataType), 
	    					properties, imageProperties, pointCloudProperties,
	    					statusList, progressMonitor, userLoginName);
	        	}
	    	}
    	
    	} catch (Exception e) {
    		// One generic status is added whatever the cause; the detail goes only to the error
    		// log.
    		Message.printError("OptionExport", e, "Error while "+OPTION_NAME);
    		statusList.add(OptionCheck.getStatus("Error while "+OPTION_NAME));
    	}
    }  
    
    
    /**
     * Export to Mapping Resource with Data Type File
     * @param controlCenter the control center
     * @param structurePanoramaViewer structure viewer
     * @param dataTypeFile data type file
     * @param statusList the status list
     * @param userLoginName the user login name
     * @param progressMonitor the progress monitor of this current task
     */
    public static void processTask (ControlCenter controlCenter, 
    		IPanoramaViewer structurePanoramaViewer, File dataTypeFile, 
    		StatusList statusList, String userLoginName, ProgressMonitor progressMonitor) {
    	
    	// Exceptions are caught and recorded as a status entry, which the caller reads as a failed
    	// task rather than an error.
    	try {
    	
	    	// second check
    		boolean secondCheck = OptionCheck.secondCheck(controlCenter, dataTypeFile, statusList);
	    	// Only the second check runs here; the first check is done by OptionTask.processTask
	    	// before this method is called.
	    	if (!secondCheck) return;
	
	    	// get delivery extension
	    	Delivery2Extension delivery2Extension = controlCenter.getDeliveryExtension();
	    	
	    	// get properties
	    	Properties properties = ControlCenter.getProperties(dataTypeFile);
	    	// Every setting below is read from the data type file rather than the control center,
	    	// so the task does not depend on the data type currently open.
	    	Properties imageProperties = ControlCenter.getImageProperties(dataTypeFile);
	    	Properties pointCloudProperties = ControlCenter.getPointCloudProperties(dataTypeFile);
	    	
	    	// use dataset?
	    	boolean isAreaDataset = DeliveryDataType.getUseDataset(dataTypeFile);
	    	Message.print("OptionExport", "Use dataset? " + isAreaDataset);
	    	
	    	if (isAreaDataset) {
	    		
	    		// get array of area
	        	ArrayList areas = DeliveryDataType.getAreasGrid(dataTypeFile);
	        	// An empty list runs no export and adds no status, so the task is reported as
	        	// successful.
	        	Message.print("OptionExport", "Number of grid areas = " + areas.size());
	        	
	    		for (int i=0; i<areas.size(); i++) {
	    			
	    			AreaGrid area_i = (AreaGrid) areas.get(i);
	    			
	        		// get target directory of Mapping Resource
	            	File targetDirectory = DeliveryDataType.getTargetDirectoryByAreaDataset(dataTypeFile, area_i);
	            	Message.print("OptionExport", "New Mapping Resource directory = " + targetDirectory.getAbsolutePath());
	            	if (targetDirectory.exists()) {
	            		Message.print("OptionExport", "Mapping Resource directory already exists!");
	            		
	            	} else {
	
	    	        	// get source type
	    	        	String sourceType = DeliveryDataType.getSourceType(dataTypeFile);
	    	        	if (sourceType.equals("Segment")) {
	    	        		
	    	        		// get segment run tree
	    	        		Project project = delivery2Extension.getRun(DeliveryDataType.getSegmentRunFile(dataTypeFile));
	    	        		
	    	        		// The start and stop times go in index 0 and 1, e.g. start 100.0 and
	    	        		// stop 250.0 give {100.0, 250.0}.
	    	        		double startTime = DeliveryDataType.getSegmentStartTime(dataTypeFile);
	        				double stopTime = DeliveryDataType.getSegmentStopTime(dataTypeFile);
	        				double[] timeRange = new double[] {startTime, stopTime};
	    	    			
	        				// create new run with the fence area of this grid area
	        				try {
	        				ExportToNewRun.process(structurePanoramaViewer, 
	        						project, timeRange, 
	        						targetDirectory, ControlCenter.getFenceAreaByAreaDataset(area_i), 
	        						properties, imageProperties, pointCloudProperties, 
	        						statusList, progressMonitor, userLoginName);
	        				
	        				// Each area opens its own run through getRun, so it is closed after
	        				// that area's export.
	        				} finally {
	        					project.close();
	        				}
	
	    	        	} else if (sourceType.equals("CatalogList")) {
	    	        		
	    	        		// get array of run declarations
	    	        		ProjectDeclaration[] runDeclarations = DeliveryDataType.getRunDeclarations(delivery2Extension, dataTypeFile);
	    	        		// The run structure is the first declaration's project file; an empty
	    	        		// array throws here and is caught below.
	    	        		String runStructure = runDeclarations[0].getProjectFile(); 
	    					
	    					// create new run with the fence area of this grid area
	        				ExportToNewRun.process(structurePanoramaViewer, 
	        						runDeclarations, runStructure, 
	        						targetDirectory, ControlCenter.getFenceAreaByAreaDataset(area_i), 
	        						properties, imageProperties, pointCloudProperties, 
	        						statusList, progressMonitor, userLoginName);
	    	        	}
	            	}
	    		}
	    		
	    	} else {
	
	    		// get target directory of Mapping Resource
	        	File targetDirectory = DeliveryDataType.getTargetDirectory(dataTypeFile);
	        	Message.print("OptionExport", "New Mapping Resource directory = " + targetDirectory.getAbsolutePath());
	    		
	        	// get source type
	        	String sourceType = DeliveryDataType.getSourceType(dataTypeFile);
	        	if (sourceType.equals("Segment")) {
	        		
	        		// get segment run tree
	        		Project project = delivery2Extension.getRun(DeliveryDataType.getSegmentRunFile(dataTypeFile));
	        		
	        		double startTime = DeliveryDataType.getSegmentStartTime(dataTypeFile);
    				double stopTime = DeliveryDataType.getSegmentStopTime(dataTypeFile);
    				double[] timeRange = new double[] {startTime, stopTime};
	    			
	    			try {
	    			ExportToNewRun.process(structurePanoramaViewer, 
	    					project, timeRange, 
	    					targetDirectory, ControlCenter.getFenceArea(dataTypeFile), 
	    					properties, imageProperties, pointCloudProperties, 
	    					statusList, progressMonitor, userLoginName);
	    			
	    			// The run opened above is closed once the single export finishes.
	    			} finally {
	    				project.close();
	    			}
	
	        	} else if (sourceType.equals("CatalogList")) {
	        		
	        		// get array of run declarations
	        		ProjectDeclaration[] runDeclarations = DeliveryDataType.getRunDeclarations(delivery2Extension, dataTypeFile);
	        		// An empty declaration array throws here and is reported through the catch
	        		// below.
	        		String runStructure = runDeclarations[0].getProjectFile(); 
	    			
	    			ExportToNewRun.process(structurePanoramaViewer, 
	    					runDeclarations, runStructure, 
	    					targetDirectory, ControlCenter.getFenceArea(dataTypeFile), 
	    					properties, imageProperties, pointCloudProperties,
	    					statusList, progressMonitor, userLoginName);
	        	}
	    	}
	    	
    	} catch (Exception e) {
    		// The message names the option in quotes, unlike exportToRun's message.
    		Message.printError("OptionExport", e, "Error while process option '"+OPTION_NAME+"'");
    		statusList.add(OptionCheck.getStatus("Error while process option '"+OPTION_NAME+"'"));
    	}
    }
}
