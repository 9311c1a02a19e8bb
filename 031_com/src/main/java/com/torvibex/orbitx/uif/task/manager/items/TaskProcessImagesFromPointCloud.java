package com.torvibex.orbitx.uif.task.manager.items;

import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Date;

/**
 * Task to process images from the point cloud of a mapping resource.
 */
public final class TaskProcessImagesFromPointCloud {
	private TaskSeriesManager seriesManager;
	private static final String description = Settings.getLanguage("task_manager.description33", "Process Images from Point Cloud");

	public TaskProcessImagesFromPointCloud(TaskSeriesManager seriesManager) {
		this.seriesManager = seriesManager;
	}

	/***
	 * Save the current ImportTask in the array
	 * 
	 * @param extension
	 *            id of the extension that runs the task
	 * @param location
	 *            the mapping resource file
	 * @param date
	 *            the date
	 * 
	 * @return the task id or null if exists
	 */
	public final String saveTask(String extension, String location, Date date) {
		/** Task id */
		String idTask = seriesManager.getNextId();
		/** Task date */
		String dateSaved = TaskSeriesManager.DATEFORMAT.format(date);
		/** Future task */
		ImportTask task = new ImportTask(idTask, extension, TaskSeriesManager.TYPE_PROCESS_IMAGES_FROM_POINTCLOUD, location, dateSaved);
		Message.print("TaskProcessImagesFromPointCloud", "Touch a task (type :" + task.getType() + ")");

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
