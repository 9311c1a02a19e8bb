package com.torvibex.orbitx.uif.task.manager.items;

import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Date;

/**
 * Queues an "Optimize_Run" import task for one run of a mapping resource folder. The description
 * shown is "Import & Process Mapping Resource".
 */
public final class TaskOptimizeRun {
	private TaskSeriesManager seriesManager;
	private static final String description = Settings.getLanguage("task_manager.description18", "Import & Process Mapping Resource");

	public TaskOptimizeRun(TaskSeriesManager seriesManager) {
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
	 * 
	 * @return the task id or null if exists
	 */
	public final String saveTask(String folder, String id, Date date) {
		/** Task id */
		String idTask = seriesManager.getNextId();
		/** Task date */
		String dateSaved = TaskSeriesManager.DATEFORMAT.format(date);
		/** Future task */
		ImportTask task = new ImportTask(idTask, folder, "Optimize_Run", id, dateSaved);
		Message.print("TaskOptimizeRun", "Touch a task (type :" + task.getType() + ")");

		/** Import tasks */
		ArrayList<ImportTask> importTasks = seriesManager.getImportTasks();
		// A task that sameImportTask reports as equal to an existing one is not added. The list is
		// still saved and null is returned, so callers must treat null as "already queued", not as
		// a failure.
		for (int iTask = 0; iTask < importTasks.size(); iTask++) {
			if (TaskSeriesManager.sameImportTask(task, importTasks.get(iTask), true)) {
				TaskSeriesManager.saveTasks(importTasks);
				return null;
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
		// The text comes from getTaskDescriptionRun, so it is worded like the other run-based
		// tasks.
		return TaskSeriesManager.getTaskDescriptionRun(task, description);
	}

}
