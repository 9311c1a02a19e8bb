package com.torvibex.orbitx.uif.task.manager.items;

import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Date;

/**
 * Task to process mapping resource file : colorize point cloud with ortho image
 */
public final class TaskColorizePointCloudFromOrtho {
	/**
	 * The manager supplies the task ids and holds the shared list of import tasks that every
	 * saveTask call edits.
	 */
	private TaskSeriesManager seriesManager;
	private static final String description = Settings.getLanguage("task_manager.description38",
			"Colorize Point Cloud from Ortho");

	public TaskColorizePointCloudFromOrtho(TaskSeriesManager seriesManager) {
		this.seriesManager = seriesManager;
	}

	/***
	 * Save the current ImportTask in the array
	 * 
	 * @param archive
	 *            the archive as url
	 * @param pcFile
	 *            the file pointCloud in the archive
	 * @param date
	 *            the date
	 * 
	 * @return the task id or null if exists
	 */
	public final String saveTask(String archive,
			String pcFile, Date date) {
		/** Task id */
		String id = seriesManager.getNextId();
		/** Task date */
		String dateSaved = TaskSeriesManager.DATEFORMAT.format(date);
		/** Future task */
		ImportTask task = new ImportTask(id, archive, "Colorize_PointCloud_From_Ortho", pcFile, dateSaved);
		Message.print("TaskColorizePointCloudFromOrtho", "Touch a task (type :" + task.getType() + ")");

		/** Import tasks */
		ArrayList<ImportTask> importTasks = seriesManager.getImportTasks();
		// A task that sameImportTask (called with true) reports as matching an existing one is not
		// added again. The list is still saved, and null tells the caller that nothing new was
		// queued.
		for (int iTask = 0; iTask < importTasks.size(); iTask++) {
			if (TaskSeriesManager.sameImportTask(task, importTasks.get(iTask), true)) {
				TaskSeriesManager.saveTasks(importTasks);
				return null;
			}
		}

		importTasks.add(task);
		TaskSeriesManager.saveTasks(importTasks);

		// The id was requested before the duplicate check, so a call that only finds a duplicate
		// also asks for one.
		return task.getId();
	}

	/**
	 * return the description of the process
	 */
	public final String getTaskDescription(ProcessTask task) {
		return TaskSeriesManager.getTaskDescriptionRun(task, description);
	}

}
