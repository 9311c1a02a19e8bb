package com.torvibex.orbitx.uif.task.manager;

/**
 * Owner of a delegate-job panel (see {@link TaskManager#getDelegateJobPanel}): the panel's
 * buttons start the job now, add it to the task manager, cancel it or stop it.
 */
public interface IDelegateJobListener {

	/**
	 * Save the job as a task of the task manager.
	 *
	 * @return true if the task was saved
	 */
	boolean delegateTo();

	/**
	 * Start the job now. The task manager counts the job as processing from this call until
	 * {@link TaskManager#cancelProcess(IDelegateJobListener)}.
	 *
	 * @return true if the job was started
	 */
	boolean startNow();

	/**
	 * Ask the running job to be cancelled.
	 *
	 * @return true if the request was made
	 */
	boolean cancelNow();

	/**
	 * Ask the running job to stop, keeping what is done.
	 *
	 * @return true if the request was made
	 */
	boolean stopNow();

	/**
	 * @return true if the job can be started or delegated now
	 */
	boolean canDelegateToOrStartNow();
}
