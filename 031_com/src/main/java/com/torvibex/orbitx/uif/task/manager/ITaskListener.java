package com.torvibex.orbitx.uif.task.manager;

/**
 * Listener of the task manager: it labels, runs and cleans up the saved tasks of its own type.
 * Each method is called for every task, so an implementation first checks the task type (see
 * {@link TaskSeriesManager#correctTaskType(ProcessTask, String, String)}) and ignores the others.
 */
public interface ITaskListener {

	/**
	 * Give the state label of a task (for example "Planned" or "12 / 40").
	 *
	 * @param task the task
	 * @return the label, or null if the task is not of the listener's type
	 */
	String getLabel(ProcessTask task);

	/**
	 * Run a task. The call blocks until the task is done; the listener reports through the
	 * task's progress monitor and sets the task's progress text (ready, failed, stopped...).
	 *
	 * @param task the task
	 */
	void processTask(ProcessTask task);

	/**
	 * A task is removed from the task manager.
	 *
	 * @param task the task
	 */
	void removeTask(ProcessTask task);
}
