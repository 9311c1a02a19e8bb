/*
 * Records a "Process_Depth_Images" task for a run of a mapping resource, and describes it for
 * display. saveTask builds an ImportTask with an id from the shared TaskSeriesManager and a
 * formatted date, then scans the manager's import task list. If a matching task is found, it
 * copies the new overwrite flag onto that task, saves the list and returns null. Otherwise it
 * appends the task, saves the list and returns the new id.
 */
package com.torvibex.orbitx.uif.task.manager.items;

import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Date;

/***
 * Process Depth Images ImportTask
 */
public final class TaskProcessDepthImages {
	private TaskSeriesManager seriesManager;
	private static final String description = Settings.getLanguage("task_manager.description37", "Process Depth Images");

	public TaskProcessDepthImages(TaskSeriesManager seriesManager) {
		this.seriesManager = seriesManager;
	}

    /***
     * Save the current ImportTask in the array
     */
    public final String saveTask(String mappingResourcePath, String runName, Object params, Date date) {

		// params must be an Object[] whose first element is a Boolean; any other shape throws
		// ClassCastException.
		Boolean overwriteExistingValue = (Boolean) (((Object[]) params)[0]);

        String idTask = seriesManager.getNextId();

        /** Task date as String */
        String dateSaved = TaskSeriesManager.DATEFORMAT.format(date);

        /** Future task */
        ImportTask task = new ImportTask(idTask, mappingResourcePath, "Process_Depth_Images", runName, dateSaved);
		// The flag is stored as text, so true becomes "true" and a null Boolean becomes "null".
		task.setOverwriteExisting("" + overwriteExistingValue);
		
        Message.print("TaskProcessDepthImages", "Touch a task (type :" + task.getType() + ")");

        /** Import tasks */
        ArrayList<ImportTask> importTasks = seriesManager.getImportTasks();
        for (int iTask = 0; iTask < importTasks.size(); iTask++) {
            ImportTask taskI = importTasks.get(iTask);
            if (TaskSeriesManager.sameImportTask(task, taskI, true)) {
				// The matching task keeps its own id but takes the latest overwrite choice, which
				// the save below persists.
				taskI.setOverwriteExisting(task.getOverwriteExisting());	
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
