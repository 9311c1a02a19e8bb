/*
 * Saves the current delivery options as a task with the task manager, and later runs such a saved
 * task by reading its option file and handing it to the export or create processing. saveTask
 * checks the options, then saves under the extension directory's name and the recent file name.
 * processTask checks the task, builds its own status list, reads the option type from the task's
 * file and calls OptionExport.processTask or OptionCreate.processTask. The result is then turned
 * into a task progress state, and only a successful run marks the file as done.
 */
package com.torvibex.app.ext.delivery2.process;

import com.torvibex.app.ext.delivery2.Delivery2Extension;
import com.torvibex.app.ext.delivery2.control.ControlCenter;
import com.torvibex.app.ext.delivery2.datatype.DeliveryDataType;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.Date;

/**
 * Class to execute task of option
 */
public final class OptionTask {

	
	/**
	 * Save a task
	 * @param controlCenter the control center
	 * @param statusList the status list
	 */
    public static void saveTask(ControlCenter controlCenter, StatusList statusList) {
    	
    	try {
    		
    		// check
    		boolean firstCheck = OptionCheck.firstCheck(controlCenter, statusList);
    		// A failed check returns without saving anything.
    		if (!firstCheck) return;
        	
        	DeliveryDataType deliveryDataType = controlCenter.getDeliveryDataType();
        	
        	// get extension name
        	Delivery2Extension delivery2Extension = controlCenter.getDeliveryExtension();
        	// The last path segment of the extension directory is the application name the task is
        	// stored under.
        	String applicationName = delivery2Extension.getExtensionDirectory().getName();
        	
        	// get task file name
        	String taskFileName = deliveryDataType.getRecentFileName();
    		
    		// save through the task manager
    		controlCenter.getTaskManager().saveTask(applicationName, 
    				"Delivery", 
    				taskFileName, 
    				null, 
    				new Date());
    		
    	} catch (Exception e) {
    		// Failures are both logged and added as a status, so the caller sees them in
    		// statusList.
    		Message.printError("OptionTask", e, "Error while save option");
    		statusList.add(OptionCheck.getStatus("Error while save option"));
    	}
    }

        
    /**
     * Execute task of an option
     * @param controlCenter the control center
     * @param task the process task related to this current process
     */
    public static void processTask(ControlCenter controlCenter, ProcessTask task) {

    	try {

    		// first check
    		boolean firstCheck = OptionCheck.firstCheck(controlCenter, task);
    		// Returning here leaves the task's progress unchanged.
    		if (!firstCheck) return;

    		// get structure panorama viewer
	    	Delivery2Extension delivery2Extension = controlCenter.getDeliveryExtension();
	    	IPanoramaViewer structurePanoramaViewer = delivery2Extension.getStructurePanoramaViewer(); 
    		
    		// get data type file
    		File dataTypeFile = new File(task.getImportTask().getLocation());
    		
    		// A new, empty list collects errors for this run only; an empty list after processing
    		// is what counts as success below.
    		StatusList statusList = new StatusList();
    		
    		// get progress monitor
    		ProgressMonitor progressMonitor = task.getProgressMonitor();
    		
        	// get user login name
        	String userLoginName = delivery2Extension.getApplication().getUserLoginName();
    		
    		// get type of option ("Export" or "OrbitRun")
    		String optionType = DeliveryDataType.getOptionType(dataTypeFile);
    		Message.print("OptionTask", "OPTION TYPE : " + optionType);
    		
    		// An option type other than "Export" or "OrbitRun" matches neither branch and leaves
    		// the progress unset; a null type throws here and ends in the catch below.
    		if (optionType.equals("Export")) {
    		
    			// process task
    			OptionExport.processTask(controlCenter, structurePanoramaViewer, dataTypeFile, 
    					statusList, userLoginName, progressMonitor);
    			
    			// Cancellation is tested before errors, so a cancelled run is reported as
    			// cancelled even if statuses were added.
    			if (progressMonitor.shouldCancel()) {
	        		Message.print("OptionTask", "Cancelled 'Export to Mapping Resource'");
	        		task.setProgress(TaskSeriesManager.PROGRESS_CANCELLED);
	        		
    			} else if (statusList.size()!=0) {
		        		Message.print("OptionTask", "Export to Mapping Resource failed");
		        		task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
		        		
		        		// Every collected status detail is logged, while the task itself only
		        		// records the failed state.
		        		for (int i=0; i<statusList.size(); i++) {
		        			Status status = statusList.get(i);
		        			Message.print("OptionTask", "Detail ERROR : " + status.getDetail());
		        		}
		        		
		        	} else {
		        		// Only this success path calls setProcessDone, so failed or cancelled
		        		// option files are not marked done.
		        		Message.print("OptionTask", "Successfully 'Export to Mapping Resource'");
		        		task.setProgress(TaskSeriesManager.PROGRESS_READY);
		        		
		        		// set to process done
		        		DeliveryDataType.setProcessDone(dataTypeFile);
		        	}
    		}    	
	              
    		else if (optionType.equals("OrbitRun")) {
    			
    			// process task
    			OptionCreate.processTask(controlCenter, structurePanoramaViewer, dataTypeFile, 
    					statusList, userLoginName, progressMonitor);
    			
    			// Same order as the export branch: cancel first, then errors, then success.
    			if (progressMonitor.shouldCancel()) {
	        		Message.print("OptionTask", "Cancelled 'Create Orbit Mapping Resource'");
	        		task.setProgress(TaskSeriesManager.PROGRESS_CANCELLED);
	        		
		    	} else if (statusList.size()!=0) {
		    		Message.print("OptionTask", "Create Orbit Mapping Resource failed");
		    		task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
		    		
		    		for (int i=0; i<statusList.size(); i++) {
		    			Status status = statusList.get(i);
		    			Message.print("OptionTask", "Detail ERROR : " + status.getDetail());
		    		}
		    		
		    	} else {
		    		Message.print("OptionTask", "Successfully 'Create Orbit Mapping Resource'");
		    		task.setProgress(TaskSeriesManager.PROGRESS_READY);
		    		
		    		// set to process done
		    		DeliveryDataType.setProcessDone(dataTypeFile);
		    	}   			
    		}

    	} catch (Exception e) {
    		// OptionExport.processTask catches its own exceptions into statusList, so for exports
    		// this catch sees failures from the checks, setup, reading the option type or marking
    		// the file done.
    		Message.printError("OptionTask", e, "Error while process task '"+task.getTaskType()+"'");
    		task.setProgress(TaskSeriesManager.PROGRESS_ERROR);
    	}
    }
}
