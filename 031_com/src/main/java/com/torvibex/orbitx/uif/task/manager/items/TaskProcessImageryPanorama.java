package com.torvibex.orbitx.uif.task.manager.items;

import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Date;

/**
 * Task to process the panorama images of a mapping resource (blurring, segmentation, mask, quality, resolution).
 */
public final class TaskProcessImageryPanorama {
	private TaskSeriesManager seriesManager;
	private static final String description = Settings.getLanguage("task_manager.description2", "Process Imagery");

	public TaskProcessImageryPanorama(TaskSeriesManager seriesManager) {
		this.seriesManager = seriesManager;
	}

	/***
	 * Save the current ImportTask in the array
	 * 
	 * @param extension
	 *            id of the extension that runs the task
	 * @param type
	 *            the task type "Process_Imagery_Panorama"
	 * @param location
	 *            the mapping resource file
	 * @param params
	 *            Object[9]; image directory name (value); imagery; apply blurring; apply segmentations;
	 *            apply mask; JPEG quality; resolution (width_height); segmentation color;
	 *            segmentation transparency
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
		// The settings in the order of the step that saves them. Flags are kept as text.
		Object[] values = (Object[]) params;
		if (values != null && values.length >= 9) {
			task.setValue(toText(values[0]));
			task.setImagery("" + values[1]);
			task.setApplyBlurring("" + values[2]);
			task.setApplyImageSegmentations("" + values[3]);
			task.setApplyMask(toText(values[4]));
			task.setJpegQuality(toText(values[5]));
			task.setResolution(toText(values[6]));
			task.setColor(toText(values[7]));
			task.setTransparency(toText(values[8]));
		}
		Message.print("TaskProcessImageryPanorama", "Touch a task (type :" + task.getType() + ")");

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
		return TaskSeriesManager.getTaskDescriptionRunAndImageDir(task, description);
	}

	/**
	 * @return the text of a setting, or null for null
	 */
	private static String toText(Object value) {
		return (value == null) ? null : value.toString();
	}
}
