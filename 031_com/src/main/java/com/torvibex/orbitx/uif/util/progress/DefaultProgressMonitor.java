package com.torvibex.orbitx.uif.util.progress;

import com.torvibex.tool.progress.ProgressMonitor;

/**
 * The progress monitor behind a {@link ToolProgressBar}: the work reports to it and the bar
 * shows it.
 */
public class DefaultProgressMonitor extends ProgressMonitor {

	/**
	 * Create a monitor without task.
	 */
	public DefaultProgressMonitor() {
		super();
	}

	/**
	 * Clear the monitor for new work: no task, no texts and no cancel or stop request.
	 */
	public void resetTask() {
		resetCancel();
		resetStop();
		setTitle(null);
		setNote(null);
		setMessage(null);
		newTask(null, 0.0, 100.0);
	}
}
