package com.torvibex.orbitx.uif.task.manager.items;

import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Date;

/**
 * Task to optimize the annotations of a mapping resource with image objects and segmentations.
 */
public final class TaskOptimizeAnnotations {
	private TaskSeriesManager seriesManager;
	private static final String description = Settings.getLanguage("task_manager.description35", "Optimize Annotations");

	public TaskOptimizeAnnotations(TaskSeriesManager seriesManager) {
		this.seriesManager = seriesManager;
	}

	/***
	 * Save the current ImportTask in the array
	 * 
	 * @param extension
	 *            id of the extension that runs the task
	 * @param type
	 *            the task type "Optimize_Annotations"
	 * @param location
	 *            the mapping resource file
	 * @param params
	 *            Object[2]; apply image objects; apply image segmentations (Boolean)
	 * @param date
	 *            the date
	 * 
	 * @return the task id or null if exists
	 */
	public final String saveTask(String extension, String type, String location, Object params, Date date) {
		/** Task id */
		String idTask = seriesManager.getNextId();
		/** Task date */
		String dateSaved = TaskSeriesManager.DATEFORMAT.format(date);
		/** Future task */
		ImportTask task = new ImportTask(idTask, extension, type, location, dateSaved);
		// The two flags, kept as text "true" or "false".
		Object[] values = (Object[]) params;
		if (values != null && values.length >= 2) {
			task.setApplyImageObjects("" + values[0]);
			task.setApplyImageSegmentations("" + values[1]);
		}
		Message.print("TaskOptimizeAnnotations", "Touch a task (type :" + task.getType() + ")");

		/** Import tasks */
		ArrayList<ImportTask> importTasks = seriesManager.getImportTasks();
		// A task already present is not added again; null tells the caller nothing was queued.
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
		return TaskSeriesManager.getTaskDescriptionRun(task, description);
	}
}
