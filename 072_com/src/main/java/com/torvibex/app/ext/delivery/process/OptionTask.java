/*
 * Validates and runs delivery options that create or export a Mapping Resource, reading settings
 * from a ControlCenter and from a delivery file. saveTask checks the panorama viewer, data type,
 * target location and target name, then records a "Delivery" task with the task manager.
 * processTask reads the delivery file named by an import task, builds the target directory, and
 * hands work to OptionExport or OptionCreate by option type. Problems in saveTask are returned as
 * statuses, while processTask reports them through the task's progress state and the log.
 */
package com.torvibex.app.ext.delivery.process;

import com.torvibex.app.ext.delivery.control.ControlCenter;
import com.torvibex.app.ext.delivery.datatype.DeliveryDataType;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.Date;

/**
 * Class contening static method to process the various types of tasks 
 * associated with the selected option.
 */
public final class OptionTask {
	
	/**
	 * Method to get a status with only a free message
	 * @param detail
	 */
	public static Status getStatus(String detail) {
		// Wraps a free-text detail in a Status with a fixed code, so validation steps can add
		// readable messages to a StatusList without defining a code for each.
		return new Status(new Code(0, ""), detail);
	}

	/**
	 * Save a task for the option
	 * @param controlCenter
	 * @param statuses
	 */
	public static void saveTask(ControlCenter controlCenter, StatusList statuses) {
		// Checks run in a fixed order and the first failure adds exactly one status and stops; a
		// successful save adds nothing, so an empty list means success.
		try {
			IPanoramaViewer panoramaViewer = controlCenter.getDeliveryExtension().getPanoramaViewer();
			if(panoramaViewer==null) {
				statuses.add(getStatus("No panorama viewer"));
				return;
			}
			DeliveryDataType dataType = controlCenter.getDeliveryDataType();
			if(dataType==null) {
				statuses.add(getStatus("No data type"));
				return;
			}
			// check if the location is not empty and exists
			String location = dataType.getTargetLocation();
			// A blank or whitespace-only location is rejected before the File check, and the
			// directory must already exist on disk.
			if(location==null || location.trim().length()==0 || !new File(location).exists()) {
				statuses.add(getStatus("No location for new Mapping Resource"));
				return;
			}
			// check if the name is not empty
			String targetName = dataType.getTargetName();
			if(targetName==null || targetName.trim().length()==0) {
				statuses.add(getStatus("No name for new Mapping Resource"));
				return;
			}
			// check if a Mapping resource with the target name already exists
			String message1 = panoramaViewer.checkRunAlreadyInUse(targetName, true);
			if(message1!=null) {
				statuses.add(getStatus("This name is already in use : "+targetName));
				return;
			}
			// The task is saved under the extension directory's name, with the data type's recent
			// file name and the current time.
			String shortName = controlCenter.getDeliveryExtension().getExtensionDirectory().getName();
			String fileName = dataType.getRecentFileName();
			controlCenter.getTaskManager().saveTask(shortName, "Delivery", fileName, null, new Date());
		} catch (Exception e) {
			Message.printError("OptionTask", e, "Error while save option");
			statuses.add(getStatus("Error while save option"));
		}
	}
	
	/**
	 * Process the task associated with the option (Export or OrbitRun)
	 * @param controlCenter
	 * @param task
	 */
	public static void processTask(ControlCenter controlCenter, ProcessTask task) {
		// Each early exit sets PROGRESS_FAILED and logs why, because this method returns nothing
		// to its caller.
		try {
			IPanoramaViewer panoramaViewer = controlCenter.getDeliveryExtension().getPanoramaViewer();
			if(panoramaViewer==null) {
				Message.printError("OptionTask", "No panorama viewer available");
				task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				return;
			}
			String sourceLocation = task.getImportTask().getLocation();
			if(sourceLocation==null || sourceLocation.trim().length()==0) {
				Message.printError("OptionTask", "Location is empty");
				task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				return;
			}
			File delvFile = new File(sourceLocation);
			if(!delvFile.exists()) {
				Message.printError("OptionTask", "Location delivery file not exists");
				task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				return;
			}
			Message.print("OptionTask", "Location delivery file : "+delvFile.getPath());
			// The delivery file supplies the target name and location; a null value here would
			// throw on trim and end in PROGRESS_ERROR below.
			String targetName = DeliveryDataType.getTargetName(delvFile);
			if(targetName.trim().length()==0) {
				Message.printError("OptionTask", "Target name is empty");
				task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				return;				
			}
			Message.print("OptionTask", "Target name : "+targetName);
			String targetLocation = DeliveryDataType.getTargetLocation(delvFile);
			if(targetLocation.trim().length()==0) {
				Message.printError("OptionTask", "Target location is empty");
				task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				return;				
			}
			Message.print("OptionTask", "Target location : "+targetLocation);
			// The new resource lives in a child of the target location, e.g. location "/data" and
			// name "runA" give "/data/runA", which must not exist yet so no existing directory is
			// reused.
			File targetDir = new File(targetLocation, targetName);
			Message.print("OptionTask", "Directory of the new Mapping Resource is '"+targetDir.getPath()+"'");
			if(targetDir.exists()) {
				Message.printError("OptionTask", "The new Mapping Resource directory already exists!");
				task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				return;
			}
			// OptionExport or OptionCreate appends to this fresh list and reports progress and
			// cancellation through the task's monitor.
			StatusList statuses = new StatusList();
			ProgressMonitor pm = task.getProgressMonitor();	
			String userLoginName = controlCenter.getDeliveryExtension().getApplication().getUserLoginName();
			String optionType = DeliveryDataType.getOptionType(delvFile);
			Message.print("OptionTask", "OPTION TYPE : "+optionType);
			// Only "Export" and "OrbitRun" are handled; any other type logs the type and returns
			// without changing the task's progress.
			if(optionType.equals("Export")) {
				OptionExport.processTask(controlCenter, panoramaViewer, delvFile, targetDir, statuses, userLoginName, pm);
				// Cancellation is tested before errors, so a cancelled run reports
				// PROGRESS_CANCELLED even if statuses were also added.
				if(pm.shouldCancel()) {
					Message.print("OptionTask", "Cancelled 'Export to Mapping Resource'");
					task.setProgress(TaskSeriesManager.PROGRESS_CANCELLED); 
					return;
				} else if(statuses.size()!=0) {
					Message.print("OptionTask", "Export to Mapping Resource failed");
					task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
					Status error;
					for(int i=0; i<statuses.size(); i++) {
						error = statuses.get(i);
						Message.print("OptionTask", "Detail ERROR : "+error.getDetail());
					}
					return;
				} else {
					Message.print("OptionTask", "Successfully 'Export to Mapping Resource'");
					task.setProgress(TaskSeriesManager.PROGRESS_READY);
					// The delivery file is marked as done only after a run with no cancellation
					// and no errors.
					DeliveryDataType.setProcessDone(delvFile);
				}
			} else if(optionType.equals("OrbitRun")) {
				OptionCreate.processTask(controlCenter, panoramaViewer, delvFile, targetDir, statuses, userLoginName, pm);
				if(pm.shouldCancel()) {
					Message.print("OptionTask", "Cancelled 'Create Orbit Mapping Resource'");
					task.setProgress(TaskSeriesManager.PROGRESS_CANCELLED); 
					return;
				} else if(statuses.size()!=0) {
					Message.print("OptionTask", "Create Orbit Mapping Resource failed");
					task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
					Status error;
					for(int i=0; i<statuses.size(); i++) {
						error = statuses.get(i);
						Message.print("OptionTask", "Detail ERROR : "+error.getDetail());
					}
					return;
				} else {
					Message.print("OptionTask", "Successfully 'Create Orbit Mapping Resource'");
					task.setProgress(TaskSeriesManager.PROGRESS_READY);
					DeliveryDataType.setProcessDone(delvFile);
				}
			}
		} catch (Exception e) {
			// Unexpected exceptions set PROGRESS_ERROR, kept apart from the PROGRESS_FAILED used
			// for validation or processing failures.
			Message.printError("OptionTask", e, "Error while process task '"+task.getTaskType()+"'");
			task.setProgress(TaskSeriesManager.PROGRESS_ERROR);
		}
	}

}
