package com.torvibex.orbitx.uif.task.manager.items;

import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Date;

/**
 * Task to process an ortho image from the panoramas of a mapping resource.
 */
public final class TaskProcessPanoramaOrtho {
	private TaskSeriesManager seriesManager;
	private static final String description = Settings.getLanguage("task_manager.description10", "Process Panorama Ortho");

	public TaskProcessPanoramaOrtho(TaskSeriesManager seriesManager) {
		this.seriesManager = seriesManager;
	}

	/***
	 * Save the current ImportTask in the array
	 * 
	 * @param extension
	 *            id of the extension that runs the task
	 * @param location
	 *            the mapping resource file
	 * @param params
	 *            Object[4]; interpolator (action); CRS (WKT); pixel size; radius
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
		ImportTask task = new ImportTask(idTask, extension, TaskSeriesManager.TYPE_PROCESS_PANORAMA_ORTHO, location, dateSaved);
		// The interpolator, the CRS, the pixel size and the radius of the ortho.
		Object[] values = (Object[]) params;
		if (values != null && values.length >= 4) {
			task.setAction(toText(values[0]));
			task.setCRS(toText(values[1]));
			task.setPixelSize(toText(values[2]));
			task.setRadius(toText(values[3]));
		}
		Message.print("TaskProcessPanoramaOrtho", "Touch a task (type :" + task.getType() + ")");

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

	/**
	 * @return the text of a setting, or null for null
	 */
	private static String toText(Object value) {
		return (value == null) ? null : value.toString();
	}
}
