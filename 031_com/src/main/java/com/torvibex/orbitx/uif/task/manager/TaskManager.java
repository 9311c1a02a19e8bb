package com.torvibex.orbitx.uif.task.manager;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Manager of the background tasks of the application.
 * <p>
 * Extensions save tasks ({@link #saveTask}) that the user runs later from the task manager tab;
 * the {@link ITaskListener}s run the tasks of their type. Extensions also get a delegate-job
 * panel ({@link #getDelegateJobPanel}) whose buttons start a job now, save it as a task, cancel
 * or stop it, with the job's progress bar.
 */
public final class TaskManager {

	/** The saved tasks and the tab. */
	private final TaskSeriesManager seriesManager;
	/** The listeners that run the tasks. */
	private final List<ITaskListener> taskListeners = new CopyOnWriteArrayList<ITaskListener>();
	/** The delegate-job panels by owner. */
	private final Map<IDelegateJobListener, DelegateJob> jobs = new IdentityHashMap<IDelegateJobListener, DelegateJob>();
	/** The thread running the tasks (null when idle). */
	private volatile Thread runThread = null;
	/** The task being run (null when idle). */
	private volatile ProcessTask runningTask = null;
	/** True when the run of the tasks was asked to stop. */
	private volatile boolean stopRequested = false;

	/**
	 * Create the task manager and read the saved tasks.
	 */
	public TaskManager() {
		seriesManager = new TaskSeriesManager(this);
		seriesManager.loadTasks();
	}

	/**
	 * @return the component of the task manager tab
	 */
	public final JPanel getMainComponent() {
		return seriesManager.getMainComponent();
	}

	/**
	 * Read the saved tasks again and refresh the tab.
	 */
	public final void init() {
		// The tasks are read from disk only when no run is busy, so running tasks keep their state.
		if (!isRunning()) {
			seriesManager.loadTasks();
		}
		seriesManager.init(null);
	}

	/**
	 * Save a task and select it in the tab.
	 *
	 * @param id the id of the extension that runs the task
	 * @param type the task type (see the TYPE_ constants of {@link TaskSeriesManager})
	 * @param location the location of the task's data (project or run file)
	 * @param settings the type's settings (see the task items)
	 * @param date the date of the task
	 * @return the new task id, or null if the task was not saved (already present)
	 */
	public final String saveTask(String id, String type, String location, Object settings, Date date) {
		return seriesManager.saveTask(id, type, location, settings, date);
	}

	// Task listeners.

	/**
	 * @param listener listener that labels and runs the tasks of its type
	 */
	public final void addTaskListener(ITaskListener listener) {
		if (listener != null && !taskListeners.contains(listener)) {
			taskListeners.add(listener);
		}
	}

	/**
	 * @param listener the listener to remove
	 */
	public final void removeTaskListener(ITaskListener listener) {
		taskListeners.remove(listener);
	}

	/**
	 * Give the label of a task from the first listener that knows its type.
	 *
	 * @param task the task
	 * @return the label, or null if no listener knows the type
	 */
	final String getLabel(ProcessTask task) {
		for (ITaskListener listener : taskListeners) {
			try {
				String label = listener.getLabel(task);
				if (label != null) {
					return label;
				}
			} catch (Exception e) {
				Message.printError("TaskManager", e, "Error while getting the label of task " + task.getTaskId());
			}
		}
		return null;
	}

	/**
	 * Tell the listeners that a task is removed, then remove it from the saved tasks.
	 *
	 * @param task the task
	 */
	final void removeTask(ProcessTask task) {
		for (ITaskListener listener : taskListeners) {
			try {
				listener.removeTask(task);
			} catch (Exception e) {
				Message.printError("TaskManager", e, "Error while removing task " + task.getTaskId());
			}
		}
		seriesManager.removeImportSettings(task.getImportTask());
	}

	// Running the tasks.

	/**
	 * @return true while tasks are being run
	 */
	final boolean isRunning() {
		return runThread != null;
	}

	/**
	 * @return the task being run, or null
	 */
	final ProcessTask getRunningTask() {
		return runningTask;
	}

	/**
	 * Run tasks one after the other in a background thread. Nothing happens when a run is busy.
	 *
	 * @param tasks the tasks
	 * @param done called (on the event thread) when the run ends
	 * @return true if the run was started
	 */
	final synchronized boolean runTasks(final List<ProcessTask> tasks, final Runnable done) {
		if (runThread != null) {
			return false;
		}
		stopRequested = false;
		for (ProcessTask task : tasks) {
			task.setProgress(TaskSeriesManager.PROGRESS_WAITING);
		}
		final ArrayList<ProcessTask> queue = new ArrayList<ProcessTask>(tasks);
		runThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (ProcessTask task : queue) {
						if (stopRequested) {
							task.setProgress(TaskSeriesManager.PROGRESS_CANCELLED);
							continue;
						}
						runTask(task);
					}
				} finally {
					runningTask = null;
					runThread = null;
					SwingUtilities.invokeLater(done);
				}
			}
		}, "TaskManager");
		runThread.start();
		return true;
	}

	/**
	 * Ask the run to stop: the running task is cancelled and the waiting ones are skipped.
	 */
	final void stopTasks() {
		stopRequested = true;
		ProcessTask task = runningTask;
		if (task != null) {
			task.getProgressMonitor().requestCancel();
		}
	}

	/**
	 * Run one task through the listeners (on the calling thread).
	 */
	private void runTask(ProcessTask task) {
		runningTask = task;
		Message.print("TaskManager", "Run task " + task.getTaskId() + " (type : " + task.getTaskType() + ")");

		/* Start with a clean monitor. */
		task.getProgressMonitor().resetCancel();
		task.getProgressMonitor().resetStop();
		task.setStartPosition();
		task.setProgress(TaskSeriesManager.PROGRESS_IMPORTING);

		for (ITaskListener listener : taskListeners) {
			try {
				listener.processTask(task);
			} catch (Exception e) {
				Message.printError("TaskManager", e, "Error while running task " + task.getTaskId());
				task.setProgress(TaskSeriesManager.PROGRESS_ERROR);
			}
		}

		/* Outcome. */
		String progress = task.getProgress();
		if (TaskSeriesManager.PROGRESS_IMPORTING.equals(progress)) {
			if (task.getProgressMonitor().shouldCancel()) {
				task.setProgress(TaskSeriesManager.PROGRESS_CANCELLED);
			} else {
				// No listener handles this type (its extension is not loaded).
				Message.print("TaskManager", "No extension runs tasks of type " + task.getTaskType());
				task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
			}
		} else if (TaskSeriesManager.PROGRESS_READY.equals(progress)) {
			Date date = new Date();
			seriesManager.saveDateImport(task.getImportTask(), date);
			task.getImportTask().setResult(TaskSeriesManager.PROGRESS_DONE);
			task.setDate(TaskSeriesManager.DATEFORMAT.format(date));
			task.setProgress(TaskSeriesManager.PROGRESS_DONE);
		}
		String label = getLabel(task);
		if (label != null) {
			task.setLabel(label);
		}
	}

	// Delegate-job panels.

	/**
	 * Create the panel of a job with the buttons start now and add to the task manager.
	 *
	 * @param listener the job
	 * @param progressBar the progress bar of the job
	 * @param sideBar true for a side-bar panel, false for a plain panel (wizard step)
	 * @param hasCancel true to show the cancel button
	 * @param hasStop true to show the stop button
	 * @return the panel
	 */
	public final JPanel getDelegateJobPanel(IDelegateJobListener listener, ToolProgressBar progressBar,
			boolean sideBar, boolean hasCancel, boolean hasStop) {
		return createJobPanel(listener, progressBar, sideBar, true, null, null, null, hasCancel, hasStop);
	}

	/**
	 * Create the panel of a job with a panel of options above the buttons.
	 *
	 * @param listener the job
	 * @param progressBar the progress bar of the job
	 * @param sideBar true for a side-bar panel, false for a plain panel
	 * @param topPanel panel shown above the buttons (may be null)
	 * @param hasCancel true to show the cancel button
	 * @param hasStop true to show the stop button
	 * @return the panel
	 */
	public final JPanel getDelegateJobPanel(IDelegateJobListener listener, ToolProgressBar progressBar,
			boolean sideBar, JPanel topPanel, boolean hasCancel, boolean hasStop) {
		return createJobPanel(listener, progressBar, sideBar, true, topPanel, null, null, hasCancel, hasStop);
	}

	/**
	 * Create the panel of a job with a panel above the buttons and one below the progress bar.
	 *
	 * @param listener the job
	 * @param progressBar the progress bar of the job
	 * @param sideBar true for a side-bar panel, false for a plain panel
	 * @param topPanel panel shown above the buttons (may be null)
	 * @param bottomPanel panel shown below the progress bar (may be null)
	 * @param hasCancel true to show the cancel button
	 * @param hasStop true to show the stop button
	 * @return the panel
	 */
	public final JPanel getDelegateJobPanel(IDelegateJobListener listener, ToolProgressBar progressBar,
			boolean sideBar, JPanel topPanel, JPanel bottomPanel, boolean hasCancel, boolean hasStop) {
		return createJobPanel(listener, progressBar, sideBar, true, topPanel, bottomPanel, null, hasCancel, hasStop);
	}

	/**
	 * Create the panel of a job with its own text for the cancel button (for example "Pause").
	 *
	 * @param listener the job
	 * @param progressBar the progress bar of the job
	 * @param sideBar true for a side-bar panel, false for a plain panel
	 * @param topPanel panel shown above the buttons (may be null)
	 * @param bottomPanel panel shown below the progress bar (may be null)
	 * @param cancelText the text of the cancel button (null for "Cancel")
	 * @param hasCancel true to show the cancel button
	 * @param hasStop true to show the stop button
	 * @return the panel
	 */
	public final JPanel getDelegateJobPanel(IDelegateJobListener listener, ToolProgressBar progressBar,
			boolean sideBar, JPanel topPanel, JPanel bottomPanel, String cancelText, boolean hasCancel,
			boolean hasStop) {
		return createJobPanel(listener, progressBar, sideBar, true, topPanel, bottomPanel, cancelText, hasCancel,
				hasStop);
	}

	/**
	 * Create the panel of a job that can only start now (no task manager button).
	 *
	 * @param listener the job
	 * @param progressBar the progress bar of the job
	 * @param sideBar true for a side-bar panel, false for a plain panel
	 * @param hasCancel true to show the cancel button
	 * @param hasStop true to show the stop button
	 * @return the panel
	 */
	public final JPanel getDelegateJobPanel2(IDelegateJobListener listener, ToolProgressBar progressBar,
			boolean sideBar, boolean hasCancel, boolean hasStop) {
		return createJobPanel(listener, progressBar, sideBar, false, null, null, null, hasCancel, hasStop);
	}

	/**
	 * @param listener the job
	 * @return true from the start of the job (start button) until {@link #cancelProcess}
	 */
	public final boolean isProcessing(IDelegateJobListener listener) {
		DelegateJob job = getJob(listener);
		return job != null && job.processing;
	}

	/**
	 * Enable the start and task manager buttons of a job (they stay disabled while it runs).
	 *
	 * @param listener the job
	 * @param enabled true if the job can be started
	 */
	public final void enabledComponents(IDelegateJobListener listener, boolean enabled) {
		DelegateJob job = getJob(listener);
		if (job != null) {
			job.enabled = enabled;
			job.refresh();
		}
	}

	/**
	 * The job ended (finished, failed, cancelled or stopped): it no longer counts as processing.
	 *
	 * @param listener the job
	 */
	public final void cancelProcess(IDelegateJobListener listener) {
		DelegateJob job = getJob(listener);
		if (job != null) {
			job.processing = false;
			job.refresh();
		}
	}

	private DelegateJob getJob(IDelegateJobListener listener) {
		synchronized (jobs) {
			return jobs.get(listener);
		}
	}

	/**
	 * Build the panel of a job and register it.
	 */
	private JPanel createJobPanel(IDelegateJobListener listener, ToolProgressBar progressBar, boolean sideBar,
			boolean hasDelegate, JPanel topPanel, JPanel bottomPanel, String cancelText, boolean hasCancel,
			boolean hasStop) {
		DelegateJob job = new DelegateJob(listener, progressBar);

		/* Buttons. */
		JPanel buttonPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
		job.startButton = OrbitComponents.createButton(Settings.getLanguage("task_manager.delegate.button.start", "Start Now"));
		job.startButton.addActionListener(job);
		buttonPanel.add(job.startButton);
		if (hasDelegate) {
			job.delegateButton = OrbitComponents.createButton(Settings.getLanguage("task_manager.delegate.button.delegate", "Add to Task Manager"));
			job.delegateButton.addActionListener(job);
			buttonPanel.add(job.delegateButton);
		}
		if (hasCancel) {
			String text = (cancelText != null) ? cancelText : Settings.getLanguage("task_manager.delegate.button.cancel", "Cancel");
			job.cancelButton = OrbitComponents.createButton(text);
			job.cancelButton.addActionListener(job);
			buttonPanel.add(job.cancelButton);
		}
		if (hasStop) {
			job.stopButton = OrbitComponents.createButton(Settings.getLanguage("task_manager.delegate.button.stop", "Stop"));
			job.stopButton.addActionListener(job);
			buttonPanel.add(job.stopButton);
		}

		/* Composition. */
		JPanel panel = sideBar ? OrbitLookAndFeel.createSideBarPanel(new VerticalLayout())
				: OrbitComponents.createPanel(new VerticalLayout());
		if (topPanel != null) {
			panel.add(topPanel, VerticalLayout.place(0, true));
		}
		panel.add(buttonPanel, VerticalLayout.place(2, true));
		panel.add(progressBar.getComponent(), VerticalLayout.place(2, true));
		if (bottomPanel != null) {
			panel.add(bottomPanel, VerticalLayout.place(2, true));
		}

		job.refresh();
		synchronized (jobs) {
			jobs.put(listener, job);
		}
		return panel;
	}

	/**
	 * The buttons and state of one job.
	 */
	private final class DelegateJob implements ActionListener {
		private final IDelegateJobListener listener;
		private final ToolProgressBar progressBar;
		private JButton startButton;
		private JButton delegateButton;
		private JButton cancelButton;
		private JButton stopButton;
		private volatile boolean processing = false;
		private volatile boolean enabled = true;

		DelegateJob(IDelegateJobListener listener, ToolProgressBar progressBar) {
			this.listener = listener;
			this.progressBar = progressBar;
		}

		/** Update the buttons (on the event thread). */
		void refresh() {
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
				return;
			}
			boolean canStart = enabled && !processing;
			startButton.setEnabled(canStart);
			if (delegateButton != null) {
				delegateButton.setEnabled(canStart);
			}
			if (cancelButton != null) {
				cancelButton.setEnabled(processing);
			}
			if (stopButton != null) {
				stopButton.setEnabled(processing);
			}
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			Object source = event.getSource();
			try {
				if (source == startButton) {
					start();
				} else if (source == delegateButton) {
					delegate();
				} else if (source == cancelButton) {
					listener.cancelNow();
				} else if (source == stopButton) {
					listener.stopNow();
				}
			} catch (Exception e) {
				Message.printError("TaskManager", e, "Error in the job panel");
				processing = false;
				refresh();
			}
		}

		/** Start the job now. */
		private void start() {
			if (processing || !listener.canDelegateToOrStartNow()) {
				return;
			}
			/* The job counts as processing before it starts, so its own checks see it. */
			progressBar.getMonitor().resetCancel();
			progressBar.getMonitor().resetStop();
			processing = true;
			refresh();
			if (!listener.startNow()) {
				processing = false;
				refresh();
			}
		}

		/** Save the job as a task of the task manager. */
		private void delegate() {
			if (!listener.canDelegateToOrStartNow()) {
				return;
			}
			if (listener.delegateTo()) {
				MessageDialog.showInfoDialog(startButton,
						Settings.getLanguage("task_manager.delegate.message.added", "The task is in the Task Manager."),
						Settings.getLanguage("task_manager.series.task_present.title", "Task Manager"));
			}
		}
	}
}
