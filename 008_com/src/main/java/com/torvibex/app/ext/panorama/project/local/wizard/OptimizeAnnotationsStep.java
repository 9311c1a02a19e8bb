/*
 * Lets the user choose whether to optimize the 2D objects and/or 2D segmentations of the open
 * project. The chosen work is either run at once on a background thread (startNow) or saved as an
 * "Optimize_Annotations" task (delegateTo), which the task manager later hands back through
 * getLabel, processTask and removeTask. Both paths call OptimizeAnnotations.startOptimize with
 * warning and error lists and a progress monitor, then pick the outcome in the same order:
 * cancelled, then errors, then success. The progress bar's monitor is shared state: the background
 * run reports into it, stopNow requests a cancel on it, and the finished/stopped/failed/clear
 * helpers set its end state and re-enable the checkboxes.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.io.File;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Wizard step that is also the task and delegate-job listener for its own saved
 * "Optimize_Annotations" tasks.
 */
public final class OptimizeAnnotationsStep implements IDelegateJobListener, ITaskListener, I_WizardStep2 {

	StandardWizard wizard;
	PanoramaViewer viewer;

	/**
	 * TaskManager of this tool
	 */
	private TaskManager taskManager;

	/**
	 * The progress bar to monitor the process
	 */
	ToolProgressBar progressBar;

	private JPanel panel;
	private JCheckBox objectsBox;
	private JCheckBox segmentationsBox;

	/**
	 * The Constructor
	 */
	public OptimizeAnnotationsStep(StandardWizard wizard, PanoramaViewer viewer) {
		this.wizard = wizard;
		this.viewer = viewer;
		panel = WizardStyle.getPanel();

		taskManager = viewer.getTaskManager();
		// Registering here is what makes the task manager call getLabel, processTask and
		// removeTask on this step for saved tasks.
		taskManager.addTaskListener(this);

		WizardStyle.stepTitle(panel, getDescription());

		WizardStyle.text(panel, Settings.getLanguage("ext_panorama.optimize.annotations.text1", "Optimize original image annotations."), 2);
		
		//checkboxes
		objectsBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.optimize.annotations.checkbox.objects", "2D Objects"));
		objectsBox.setBorder(new EmptyBorder(0,10,0,0));
		// Both kinds start selected, so an untouched step optimizes objects and segmentations.
		objectsBox.setSelected(true);
		panel.add(objectsBox, VerticalLayout.place(10, false));
		
		segmentationsBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.optimize.annotations.checkbox.segmentations", "2D Segmentations"));
		segmentationsBox.setBorder(new EmptyBorder(0,10,0,0));
		segmentationsBox.setSelected(true);
		panel.add(segmentationsBox, VerticalLayout.place(5, false));

		// progress bar create and place, (second row)
		progressBar = new ToolProgressBar();

		JLabel text2Label = OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.optimize.annotations.text2", "Optimizing image annotations can take some time."));
		// The returned panel wraps the shared progress bar and is registered with this step as its
		// delegate-job listener.
		JPanel south_p = taskManager.getDelegateJobPanel(this, progressBar, false, false, true);
		JPanel gapLayout_p = OrbitComponents.createPanel(new VerticalLayout());
		gapLayout_p.add(south_p, VerticalLayout.place(0, true));
		gapLayout_p.add(text2Label,VerticalLayout.place(2, true));
		
		panel.add(gapLayout_p, VerticalLayout.place(15, true));
	}

	@Override
	public final String getUserName() {
		return Settings.getLanguage("ext_panorama.optimize.annotations.username", "Annotations");
	}

	@Override
	public final String getDescription() {
		return Settings.getLanguage("ext_panorama.optimize.annotations.tooltip", "Optimize image annotations");
	}

	@Override
	public final JComponent getComponent() {
		return panel;
	}

	@Override
	public final JComponent getHelpComponent() {
		return null;
	}

	@Override
	public final boolean isEnabled() {
		return true;
	}

	@Override
	public final boolean isCompleted() {
		return true;
	}

	@Override
	public final void activatedStep() {	}

	@Override
	public final boolean canProceed() {
		return true;
	}

	@Override
	public final void processEvent(String eventID, Object eventObject) {
		// On activation the wizard may finish or cancel. Resetting the monitor clears any cancel
		// request and task state left from an earlier run, so a new run does not see shouldCancel
		// as already true.
		if (eventID.equals("activatedStep")) {
			wizard.getEventManager().fireCanFinish(true);
			wizard.getEventManager().fireCanCancel(true);
			wizard.getEventManager().fireStepStatesChange();
			progressBar.getMonitor().resetCancel();
			progressBar.resetTask();
		}
	}
	
	/**
	 * Locks the selections while the task manager reports this step as processing. The background
	 * run reads the checkboxes when it starts, so changes made afterwards do not affect that run.
	 */
	private void updateCheckBoxes()
	{
		if (taskManager.isProcessing(this))
		{
			objectsBox.setEnabled(false);
			segmentationsBox.setEnabled(false);
		}
		else
		{
			objectsBox.setEnabled(true);
			segmentationsBox.setEnabled(true);
		}
	}
	
	/**
	 * Set the progress monitor to a "finished" state.
	 */
	protected final void finishedMonitor() {
		ManageProjectUtils.finishedAnalyzing(progressBar);
		// cancelProcess runs before updateCheckBoxes, so isProcessing is queried only after the
		// process has been ended; the same order is kept in the other three helpers.
		taskManager.cancelProcess(this);
		
		updateCheckBoxes();
	}

	/**
	 * Set the progress monitor to a "stopped" state.
	 */
	protected final void stoppedMonitor() {
		ManageProjectUtils.stoppedAnalyzing(progressBar);
		taskManager.cancelProcess(this);
		
		updateCheckBoxes();
	}

	/**
	 * Set the progress monitor to a "failed" state.
	 */
	protected final void failedMonitor() {
		ManageProjectUtils.failedAnalyzing(progressBar);
		taskManager.cancelProcess(this);
		
		updateCheckBoxes();
	}

	/**
	 * Clear the progress monitor from all content.
	 */
	private void clearMonitor() {
		ManageProjectUtils.clearProgressMonitor(progressBar);
		taskManager.cancelProcess(this);
		
		updateCheckBoxes();
	}
	
	protected final boolean isApplyImageObjects()
	{
		return objectsBox.isSelected();
	}
	
	protected final boolean isApplyImageSegmentations()
	{
		return segmentationsBox.isSelected();
	}

	
	/**
	 * Return the label to show in the detail-pane.
	 * @param pt The settings to create a new process
	 * @return The label
	 */
	public final String getLabel(ProcessTask pt) {
		// Returns null for tasks of another type or on any exception. Otherwise the label depends
		// only on whether the run file's parent directory exists. For example, a run file
		// /data/p/project.x gives MESSAGE_3 when /data/p exists and MESSAGE_12 when it does not. A
		// bare file name has no parent, so the exists call throws and the catch returns null.
		try {
			if (!TaskSeriesManager.correctTaskType(pt, viewer.getContext().getExtensionHome().getName(), 
					"Optimize_Annotations")) return null;

			// get Resource
			String path = pt.getRunFile().getPath();
			File resourceFile = new File(path);
			File projectFile = resourceFile.getParentFile();
			if (projectFile.exists())
				return TaskSeriesManager.MESSAGE_3;
			else
				return TaskSeriesManager.MESSAGE_12;
		}
		catch (Exception e) {
			Message.printError("OptimizeAnnotationsStep", e, "Error while get label 'Optimize_Annotations'");
			return null;
		}
	}

	/**
	 * Process the saved task settings.
	 * @param pt The settings to create a new process
	 */
	public final void processTask(ProcessTask pt) {
		// Tasks of other types are ignored without touching their progress.
		if (!TaskSeriesManager.correctTaskType(pt, viewer.getContext().getExtensionHome().getName(), "Optimize_Annotations")) return;

		try {
			//get Resource
			String path = pt.getRunFile().getPath();
			Message.print("OptimizeAnnotationsStep", "Mapping Resource location : " + path);

			// get ProgressMonitor
			ProgressMonitor monitor = pt.getProgressMonitor();

			// get project
			Project project = viewer.getRun(path);
			// A path that viewer.getRun cannot resolve ends the task as failed before anything is
			// optimized.
			if (project == null) {
				Message.print("OptimizeAnnotationsStep", "Optimizing annotations failed, no Mapping Resource found");
				pt.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				return;
			}

			StatusList analyseProjectWarnings = new StatusList();
			StatusList analyseProjectErrors = new StatusList();
			
			try {
				boolean applyImageObjects = pt.applyImageObjects();
				boolean applyImageSegmentations = pt.applyImageSegmentations();
				// When both saved flags are false, nothing is optimized and, unless cancelled, the
				// task still ends as ready.
				if (applyImageObjects || applyImageSegmentations)
					OptimizeAnnotations.startOptimize(viewer, project, analyseProjectWarnings, analyseProjectErrors, applyImageObjects, applyImageSegmentations, null, monitor);
			}
			catch (Exception e) {
				Message.printError("OptimizeAnnotationsStep", e, "Error while optimizing annotations");
				pt.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				// The project is closed on the failure path as well as after a normal run.
				project.close();
				return;
			}
			project.close();


			/// Check analyze project process

			// was stopped
			if (monitor.shouldCancel()) {
				Message.print("OptimizeAnnotationsStep", "Stopped the annotations optimizing");
				pt.setProgress(TaskSeriesManager.PROGRESS_STOPPED);
				return;
			}

			// has occurred errors
			if (analyseProjectErrors.size() != 0) {
				Message.print("OptimizeAnnotationsStep", "Optimize the annotations not successful");
				pt.setProgress(TaskSeriesManager.PROGRESS_FAILED);

				for (int i=0 ; i<analyseProjectErrors.size() ; i++) {
					Status status = analyseProjectErrors.get(i);
					String detail = status.getDetail();
					Message.print("OptimizeAnnotationsStep", "Error-detail : " + detail);
				}

				return;
			}

			// nothing unexpected is occurred
			Message.print("OptimizeAnnotationsStep", "Optimize the annotations successful");
			pt.setProgress(TaskSeriesManager.PROGRESS_READY);
			return;
		}
		catch (Exception e) {
			// Unexpected exceptions are logged and the task is marked as failed.
			Message.printError("OptimizeAnnotationsStep", e, "Error while process task 'Optimize_Annotations'");
			pt.setProgress(TaskSeriesManager.PROGRESS_FAILED);
			return;
		}
	}

	/**
	 * Remove saved task settings.
	 * @param pt The settings to remove
	 */
	@Override
	public final void removeTask(ProcessTask pt) {
		if (!TaskSeriesManager.correctTaskType(pt, viewer.getContext().getExtensionHome().getName(), "Optimize_Annotations")) return;
	}

	/**
	 * Save current settings to create a task
	 */
	@Override
	public final boolean delegateTo() {
		Message.print("OptimizeAnnotationsStep", "Save Optimize Annotations");

		// get data-type
		MoMaDataType mmdt = viewer.getContext().getProjectDataType();
		// Nothing is saved and false is returned when there is no open project or neither kind is
		// selected.
		if (mmdt == null || mmdt.getProject() == null) return false;

		boolean applyImageObjects = isApplyImageObjects();
		boolean applyImageSegmentations = isApplyImageSegmentations();
		if (!applyImageObjects && !applyImageSegmentations)
			return false;
		
		// create input-parameters for the task
		String resource = mmdt.getProject().getProjectFile().getPath();
		// The saved parameters are, in order, the objects flag and the segmentations flag.
		Object[] parameters = {applyImageObjects, applyImageSegmentations};
		
		// save this process in the taskManager
		String runExtension = viewer.getContext().getExtensionHome().getName();
		taskManager.saveTask(runExtension, "Optimize_Annotations", resource, parameters, new Date());
		
		return true;
	}

	/**
	 * Start optimizing the annotations of the current selected project
	 */
	@Override
	public final boolean startNow() {
		// Returns true in every branch, even when there is no project or a version-1 project and
		// only the monitor is cleared.
		Message.print("OptimizeAnnotationsStep", "Start Optimize Annotations");

		// get data-type
		MoMaDataType mmdt = viewer.getContext().getProjectDataType();

		// project container is null
		if (mmdt == null) {
			clearMonitor();
		}
		else {
			Project project = mmdt.getProject();

			// project is null
			if (project == null) {
				clearMonitor();
			}
			else {
				// run new thread for optimizing the image annotations
				Message.print("OptimizeAnnotationsStep", "Start the optimizing image annotations for project '" + project.getProjectFileName() + "'");

				// version-1 project (not supported)
				if (project.isVersion1()) {
					Message.print("OptimizeAnnotationsStep", "No version-2 or version-3 project");
					String title = Settings.getLanguage("ext_panorama.optimize.annotations.dialog.title", "Process");
					String text = Settings.getLanguage("ext_panorama.optimize.annotations.dialog.message1", "We need a version-2 or version-3 project");
					MessageDialog.showInfoDialog(panel, text, title);
					clearMonitor();
				}
				else
				{
					updateCheckBoxes();
					
					final JPanel container = this.panel;
					new Thread(new Runnable() {
						@Override
						public void run() {
							StatusList warnings = new StatusList();
							StatusList errors = new StatusList();
							try {
								// The checkbox states are read here, on the worker thread, when
								// the thread starts.
								OptimizeAnnotations.startOptimize(viewer, project, warnings, errors, isApplyImageObjects(), isApplyImageSegmentations(), null, progressBar.getMonitor());
							}
							catch (Exception e) {
								Message.printError("OptimizeAnnotationsStep", e, "Error while optimizing annotations");
								failedMonitor();
								return;
							}

							// Same precedence as processTask: a cancel request gives stopped, any
							// error gives failed, otherwise finished. Each branch also ends the
							// process in the task manager and re-enables the checkboxes.
							if (progressBar.getMonitor().shouldCancel())
								stoppedMonitor();
							else if (errors.size() != 0)
								failedMonitor();
							else
								finishedMonitor();
						}
					}).start();
				}
			}
		}

		return true; 
	}

	/**
	 * Stop the process (by stop-button now)
	 * @return boolean - true, successfully stopped the current process
	 */
	private boolean requestCancel2() {
		// Only raises the cancel flag on the shared monitor. The background run then ends as
		// stopped when startNow's thread sees shouldCancel. Returns false only if requestCancel
		// throws.
		try {
			progressBar.getMonitor().requestCancel();
			return true;
		}
		catch (Exception e) {
			Message.printError("OptimizeAnnotationsStep", e, "Error while stopping optimize image annotations");
		}
		return false;
	}

	/**
	 * Cancel the current Process (by cancel-button is pressed)
	 */
	@Override
	public final boolean cancelNow() {
		// nothing is to do here
		return false;
	}

	/**
	 * Stop the current Process
	 */
	@Override
	public final boolean stopNow() {
		Message.print("OptimizeAnnotationsStep", "Stop Optimize Annotations");
		return requestCancel2();
	}

	/**
	 * Can the current process be delegate or started
	 */
	@Override
	public final boolean canDelegateToOrStartNow() {
		return true;
	}

}
