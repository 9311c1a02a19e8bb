package com.torvibex.orbitx.uif.task.manager.items;

import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Task to process mapping resource file : the original data is archived, the
 * import data is kept
 *
 */
public final class TaskConsolidateRun {
	private TaskSeriesManager seriesManager;
	private static final String description = Settings.getLanguage("task_manager.description4", "Consolidate original Mapping Resource");

	public TaskConsolidateRun(TaskSeriesManager seriesManager) {
		this.seriesManager = seriesManager;
	}

	/***
	 * Save the current ImportTask in the array
	 * 
	 * @param folder
	 *            the url of the file
	 * @param id
	 *            task id
	 * @param date
	 *            the date
	 * @param params
	 *            String [4]; new location; archive original run; remove
	 *            original data; move images
	 * 
	 * @return the task id or null if exists
	 */
	public final String saveTask(String folder, String id, Object params, Date date) {
		// params must be a String[] with at least four entries in this order: new location,
		// archive original run, remove original run, move images. Anything else makes the cast or
		// the index throw.
		String newLocation = ((String[]) params)[0];
		String archiveOriginalRun = ((String[]) params)[1];
		String removeOriginalRun = ((String[]) params)[2];
		String moveImages = ((String[]) params)[3];
		/** Task id */
		String idTask = seriesManager.getNextId();
		/** Task date */
		String dateSaved = TaskSeriesManager.DATEFORMAT.format(date);
		/** Future task */
		ImportTask task = new ImportTask(idTask, folder, "Consolidate_Run", id, dateSaved);
		task.setNewLocation(newLocation);
		task.setArchiveOriginalRun(archiveOriginalRun);
		task.setRemoveOriginalRun(removeOriginalRun);
		task.setMoveImages(moveImages);		
		Message.print("TaskConsolidateRun", "Touch a task (type :" + task.getType() + ")");

		/** Import tasks */
		ArrayList<ImportTask> importTasks = seriesManager.getImportTasks();
		for (int iTask = 0; iTask < importTasks.size(); iTask++) {
			ImportTask taskI = importTasks.get(iTask);
			// A match from sameImportTask counts as a duplicate only when both tasks have a
			// non-null new location and the two are equal. If either is null, the loop moves on
			// and the new task gets added. So the same run consolidated to two different
			// destinations gives two queued tasks.
			if (TaskSeriesManager.sameImportTask(task, taskI, true)) {
				
				String locationtask = taskI.getNewLocation();
				if (locationtask == null) {
					continue;
				}
				String locationCurrentTask = task.getNewLocation();
				if (locationCurrentTask == null) {
					continue;
				}
				
				if (locationtask.equals(locationCurrentTask)) {
					// The list is saved even when nothing changed, and null tells the caller the
					// task already exists.
					TaskSeriesManager.saveTasks(importTasks);
					return null;
				}
			}
		}

		importTasks.add(task);
		TaskSeriesManager.saveTasks(importTasks);

		return task.getId();
	}

	/**
	 * return the description of the process
	 */
	public final String getTaskDescription(ProcessTask task) {
		// The name shown for the origin is the folder holding the run file. The new location must
		// be non-null, because new File(null) throws. Example: run file /data/runA/run.xml and new
		// location /archive/runB give "Consolidate original Mapping Resource 'runA' to 'runB'"
		// with the default text.
		File runOriginFile = task.getRunFile().getParentFile();
		ImportTask importTask = task.getImportTask();
		File runDestFile = new File(importTask.getNewLocation());
		return description + " '" + runOriginFile.getName() + "' to '" + runDestFile.getName() + "'";
	}
}
