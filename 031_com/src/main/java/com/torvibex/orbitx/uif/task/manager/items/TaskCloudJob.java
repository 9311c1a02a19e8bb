package com.torvibex.orbitx.uif.task.manager.items;

import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Date;

/**
 * Task to run a cloud job (upload of a resource).
 */
public final class TaskCloudJob {
	private TaskSeriesManager seriesManager;
	private static final String description = Settings.getLanguage("task_manager.description7", "Cloud Job");

	public TaskCloudJob(TaskSeriesManager seriesManager) {
		this.seriesManager = seriesManager;
	}

	/***
	 * Save the current ImportTask in the array
	 * 
	 * @param extension
	 *            id of the extension that runs the task
	 * @param location
	 *            the job file
	 * @param params
	 *            String[2]; resource name; action
	 * @param date
	 *            the date
	 * 
	 * @return the task id or null if exists
	 */
	public final String saveTask(String extension, String location, Object params, Date date) {
		/** Task id */
		String idTask = seriesManager.getNextId();
		/** Task date */
		String dateSaved = TaskSeriesManager.DATEFORMAT.format(date);
		/** Future task */
		ImportTask task = new ImportTask(idTask, extension, TaskSeriesManager.TYPE_CLOUD_JOB, location, dateSaved);
		// params holds the resource name and the action.
		Object[] values = (Object[]) params;
		if (values != null && values.length >= 2) {
			task.setName(toText(values[0]));
			task.setAction(toText(values[1]));
		}
		Message.print("TaskCloudJob", "Touch a task (type :" + task.getType() + ")");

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
		// Named after the resource and the action, else after the job file.
		ImportTask importTask = task.getImportTask();
		String name = importTask.getName();
		if (name == null || name.trim().length() == 0) {
			return TaskSeriesManager.getTaskDescriptionDetector(task, description);
		}
		String action = importTask.getAction();
		return description + " '" + name + "'" + ((action == null) ? "" : " (" + action + ")");
	}

	/**
	 * @return the text of a setting, or null for null
	 */
	private static String toText(Object value) {
		return (value == null) ? null : value.toString();
	}
}
