/*
 * Shows the saved tasks as table rows, one ProcessTask per ImportTask from the series manager, and
 * drives runs through the TaskManager. init rebuilds the rows on the event thread and reuses the
 * row object of a task already shown, so its progress bar and state survive. The run button hands
 * the checked rows to TaskManager.runTasks; while the background thread changes their progress, a
 * one-second Swing timer repaints the rows, and the end-of-run callback stops the timer and
 * refreshes the buttons. The panel at the bottom shows the progress bar of the running task, else
 * that of the selected row.
 */
package com.torvibex.orbitx.uif.task.manager;

import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * The task manager tab: the table of saved tasks, the buttons to run, stop and refresh them, and
 * the progress bar of the selected task.
 */
public final class TaskManagerTab implements ActionListener, ListSelectionListener {

	/** Columns of the table. */
	private static final int COLUMN_ENABLED = 0;
	private static final int COLUMN_DESCRIPTION = 1;
	private static final int COLUMN_LABEL = 2;
	private static final int COLUMN_PROGRESS = 3;
	private static final int COLUMN_DATE = 4;
	/**
	 * These indices must follow the order of the header names in TaskTableModel; the last column
	 * is served by the default branch of getValueAt.
	 */
	private static final int COLUMN_REMOVE = 5;

	private final TaskSeriesManager seriesManager;
	/** The rows of the table. */
	private final ArrayList<ProcessTask> processTasks = new ArrayList<ProcessTask>();
	private final TaskTableModel tableModel = new TaskTableModel();

	private final JPanel mainPanel;
	private final JTable table;
	private final JButton runButton;
	private final JButton stopButton;
	private final JButton refreshButton;
	private final JPanel progressPanel;
	/** Repaints the rows while tasks run (their progress is set from the run thread). */
	private final Timer refreshTimer;

	/**
	 * Create the tab. The task manager is not used before the first {@link #init(String)}.
	 *
	 * @param seriesManager the saved tasks
	 */
	public TaskManagerTab(TaskSeriesManager seriesManager) {
		this.seriesManager = seriesManager;

		/* Table. */
		table = OrbitComponents.createTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(this);
		table.getColumnModel().getColumn(COLUMN_ENABLED).setMaxWidth(30);
		table.getColumnModel().getColumn(COLUMN_REMOVE).setMaxWidth(70);
		table.getColumnModel().getColumn(COLUMN_REMOVE).setCellRenderer(new RemoveRenderer());
		// The row index from rowAtPoint is used directly as an index into processTasks; removeTask
		// then refuses the running task and asks before removing.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				int column = table.columnAtPoint(e.getPoint());
				if (row >= 0 && column == COLUMN_REMOVE) {
					removeTask(processTasks.get(row));
				}
			}
		});

		/* Buttons. */
		runButton = OrbitComponents.createButton(Settings.getLanguage("task_manager.tab.button.run", "Run Selected Tasks"));
		stopButton = OrbitComponents.createButton(Settings.getLanguage("task_manager.tab.button.stop", "Stop"));
		refreshButton = OrbitComponents.createButton(Settings.getLanguage("task_manager.tab.button.refresh", "Refresh"));
		runButton.addActionListener(this);
		stopButton.addActionListener(this);
		refreshButton.addActionListener(this);
		JPanel buttonPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		buttonPanel.add(runButton);
		buttonPanel.add(stopButton);
		buttonPanel.add(refreshButton);

		/* Progress of the selected task. */
		progressPanel = OrbitComponents.createPanel(new BorderLayout());

		mainPanel = OrbitComponents.createPanel(new BorderLayout());
		mainPanel.add(buttonPanel, BorderLayout.NORTH);
		mainPanel.add(OrbitComponents.createScrollPane(table), BorderLayout.CENTER);
		mainPanel.add(progressPanel, BorderLayout.SOUTH);

		// Each tick calls actionPerformed with the timer as source; the timer only runs between a
		// started run and its end callback.
		refreshTimer = new Timer(1000, this);
		// refreshButtons accepts a null task manager, so the tab can be built before the series
		// manager has one; run and refresh then start enabled and stop disabled.
		refreshButtons();
	}

	/**
	 * @return the component of the tab
	 */
	public final JPanel getMainComponent() {
		return mainPanel;
	}

	/**
	 * Rebuild the rows from the saved tasks and select a task.
	 *
	 * @param selectedId id of the task to select (null to keep the selection)
	 */
	public final void init(final String selectedId) {
		// Callers may be on any thread; the rebuild is posted to the event thread because it
		// changes processTasks, which the table model reads there.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					init(selectedId);
				}
			});
			return;
		}
		// With a null id the current selection is kept by task id, since row positions can shift
		// in the rebuild.
		String keepId = selectedId;
		if (keepId == null) {
			ProcessTask selected = getSelectedTask();
			keepId = (selected != null) ? selected.getTaskId() : null;
		}

		/* Rows: a task already shown keeps its row (its state and progress bar). */
		HashMap<String, ProcessTask> known = new HashMap<String, ProcessTask>();
		for (ProcessTask task : processTasks) {
			known.put(task.getTaskId(), task);
		}
		ArrayList<ProcessTask> rows = new ArrayList<ProcessTask>();
		for (ImportTask importTask : seriesManager.getImportTasks()) {
			ProcessTask task = known.get(importTask.getId());
			// A cached row is reused only if its id matches and it wraps the very same ImportTask
			// object; a different object with the same id gets a fresh row.
			if (task == null || task.getImportTask() != importTask) {
				task = createProcessTask(importTask);
			}
			rows.add(task);
		}
		processTasks.clear();
		processTasks.addAll(rows);
		// A full data change makes the JTable drop its selection, which is why the selection is
		// set again below.
		tableModel.fireTableDataChanged();

		/* Selection. */
		for (int i = 0; i < processTasks.size(); i++) {
			// If no row has keepId (or keepId is null), nothing is selected.
			if (processTasks.get(i).getTaskId().equals(keepId)) {
				table.getSelectionModel().setSelectionInterval(i, i);
				table.scrollRectToVisible(table.getCellRect(i, 0, true));
				break;
			}
		}
		showProgress();
		refreshButtons();
	}

	/**
	 * Make the row of a saved task.
	 */
	private ProcessTask createProcessTask(ImportTask importTask) {
		ProcessTask task = new ProcessTask(importTask);
		String description = null;
		try {
			// A failing description is logged and the fallback is used; for a task of type
			// "series" whose file is run1.xml the fallback is "series 'run1.xml'".
			description = seriesManager.getTaskDescription(importTask.getType(), task);
		} catch (Exception e) {
			Message.printError("TaskManagerTab", e, "Error while getting the description of task " + importTask.getId());
		}
		if (description == null) {
			description = importTask.getType() + " '" + importTask.getLocationFile().getName() + "'";
		}
		task.setDescription(description);
		String label = seriesManager.getTaskManager().getLabel(task);
		// Tasks whose type no listener knows get an empty label rather than null.
		task.setLabel((label != null) ? label : "");
		task.setProgress(importTask.getResult());
		task.setDate(importTask.getDate());
		return task;
	}

	private ProcessTask getSelectedTask() {
		int row = table.getSelectedRow();
		// The bound check covers a selection that still points past the list while rows change.
		return (row >= 0 && row < processTasks.size()) ? processTasks.get(row) : null;
	}

	/**
	 * Show the progress bar of the running task, else of the selected one.
	 */
	private void showProgress() {
		// The running task wins over the selection, so during a run the bar follows the task being
		// run.
		ProcessTask task = seriesManager.getTaskManager().getRunningTask();
		if (task == null) {
			task = getSelectedTask();
		}
		progressPanel.removeAll();
		if (task != null) {
			progressPanel.add(task.getProgressBar(), BorderLayout.CENTER);
		}
		// The panel's children changed after it was shown, so it must be laid out and painted
		// again.
		progressPanel.revalidate();
		progressPanel.repaint();
	}

	private void refreshButtons() {
		boolean running = seriesManager.getTaskManager() != null && seriesManager.getTaskManager().isRunning();
		runButton.setEnabled(!running);
		stopButton.setEnabled(running);
		refreshButton.setEnabled(!running);
	}

	/**
	 * Remove a task after the user agreed.
	 */
	private void removeTask(ProcessTask task) {
		TaskManager taskManager = seriesManager.getTaskManager();
		// A click on the remove cell of the running task is ignored without a message.
		if (task == taskManager.getRunningTask()) {
			return;
		}
		String title = Settings.getLanguage("task_manager.series.task_present.title", "Task Manager");
		String message = Settings.getLanguage("task_manager.tab.remove.message", "Remove the task") + " '" + task.getDescription() + "' ?";
		// Type 1: the buttons Yes and No; 1 is Yes.
		if (MessageDialog.showQuestionDialog(mainPanel, message, title, 1) != 1) {
			return;
		}
		// The task manager tells the listeners, then drops the saved settings; init(null) rebuilds
		// the rows and keeps the selection by id.
		taskManager.removeTask(task);
		init(null);
	}

	/**
	 * Run the checked tasks.
	 */
	private void runTasks() {
		ArrayList<ProcessTask> tasks = new ArrayList<ProcessTask>();
		// Only checked rows are taken, in table order, which is the order the run uses.
		for (ProcessTask task : processTasks) {
			if (task.isEnabled()) {
				tasks.add(task);
			}
		}
		if (tasks.isEmpty()) {
			MessageDialog.showInfoDialog(mainPanel,
					Settings.getLanguage("task_manager.tab.run.none", "Check the tasks to run."),
					Settings.getLanguage("task_manager.series.task_present.title", "Task Manager"));
			return;
		}
		// runTasks returns false while another run is busy; the callback runs on the event thread
		// after the run thread ends.
		boolean started = seriesManager.getTaskManager().runTasks(tasks, new Runnable() {
			@Override
			public void run() {
				refreshTimer.stop();
				// Math.max keeps the range from going negative when there are no rows.
				tableModel.fireTableRowsUpdated(0, Math.max(0, processTasks.size() - 1));
				// The running task is null by now, so the bar of the selected row is shown again.
				showProgress();
				refreshButtons();
			}
		});
		if (started) {
			refreshTimer.start();
		}
		// runTasks sets the run thread before returning, so a started run disables run and refresh
		// and enables stop here.
		refreshButtons();
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		// Progress set from the run thread does not notify the model, so each tick repaints all
		// rows and swaps in the bar of the running task when it changed.
		if (source == refreshTimer) {
			if (!processTasks.isEmpty()) {
				tableModel.fireTableRowsUpdated(0, processTasks.size() - 1);
			}
			ProcessTask running = seriesManager.getTaskManager().getRunningTask();
			if (running != null && (progressPanel.getComponentCount() == 0
					|| progressPanel.getComponent(0) != running.getProgressBar())) {
				showProgress();
			}
		} else if (source == runButton) {
			runTasks();
		} else if (source == stopButton) {
			// Stopping cancels the running task's monitor and marks the waiting tasks as cancelled
			// when the run reaches them.
			seriesManager.getTaskManager().stopTasks();
		} else if (source == refreshButton) {
			// The task manager reloads the saved tasks only when no run is busy.
			seriesManager.getTaskManager().init();
		}
	}

	@Override
	public final void valueChanged(ListSelectionEvent event) {
		// Events while the user is still dragging the selection are skipped.
		if (!event.getValueIsAdjusting()) {
			showProgress();
		}
	}

	/**
	 * The rows: check box, description, state label, progress, date and remove button.
	 */
	private final class TaskTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		/**
		 * The first and last headers are empty: the check box and remove columns.
		 */
		private final String[] names = {
				"",
				Settings.getLanguage("task_manager.tab.column.task", "Task"),
				Settings.getLanguage("task_manager.tab.column.state", "State"),
				Settings.getLanguage("task_manager.tab.column.progress", "Progress"),
				Settings.getLanguage("task_manager.tab.column.date", "Date"),
				"" };

		@Override
		public int getRowCount() {
			return processTasks.size();
		}

		@Override
		public int getColumnCount() {
			return names.length;
		}

		@Override
		public String getColumnName(int column) {
			return names[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// A Boolean class makes the JTable draw and edit column 0 as a check box.
			return (column == COLUMN_ENABLED) ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Checking or unchecking rows is blocked while a run is busy.
			return column == COLUMN_ENABLED && !seriesManager.getTaskManager().isRunning();
		}

		@Override
		public Object getValueAt(int row, int column) {
			ProcessTask task = processTasks.get(row);
			switch (column) {
			case COLUMN_ENABLED:
				return Boolean.valueOf(task.isEnabled());
			case COLUMN_DESCRIPTION:
				return task.getDescription();
			case COLUMN_LABEL:
				return task.getLabel();
			case COLUMN_PROGRESS:
				return task.getProgress();
			case COLUMN_DATE:
				return task.getDate();
			default:
				return Settings.getLanguage("task_manager.tab.button.remove", "Remove");
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			if (column == COLUMN_ENABLED) {
				// The enabled state is stored as the string "1" or "0".
				processTasks.get(row).setEnabled(Boolean.TRUE.equals(value) ? "1" : "0");
				fireTableCellUpdated(row, column);
			}
		}
	}

	/**
	 * Draws the remove cell as a button.
	 */
	private static final class RemoveRenderer implements TableCellRenderer {
		/**
		 * One button is shared by every row; it only paints the cell, and the click is handled by
		 * the table's mouse listener.
		 */
		private final JButton button = OrbitComponents.createButton("");

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			button.setText(String.valueOf(value));
			return button;
		}
	}
}
