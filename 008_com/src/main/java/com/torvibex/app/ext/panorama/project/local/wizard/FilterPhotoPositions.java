/*
 * Deletes photo positions from the image-type directories of the open panorama project, using one
 * of three filters chosen by radio button. The constructor builds the step panel, and
 * actionPerformed swaps option rows into it through refreshOptions. processEvent refills the
 * camera list from the project each time the step is activated. When the task manager calls
 * startNow, the field values are read on the calling thread and passed to startFiltering on a new
 * thread, which walks the image-type directories and calls MappingUtil on each matching one. The
 * outcome is posted back to the Swing thread, where finishedMonitor, cancelledMonitor or
 * failedMonitor update the progress bar, end the task-manager process and re-enable the controls.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * One instance serves as the task manager's delegate-job listener, as a wizard step, and as the
 * action listener of its own three radio buttons.
 */
public final class FilterPhotoPositions implements IDelegateJobListener, I_WizardStep2, ActionListener {
    /**
     * processEvent uses this wizard's event manager to enable Finish and Cancel when the step is
     * activated.
     */
    StandardWizard wizard;
	/**
	 * Supplies the task manager to the constructor and the project for the camera list. startNow
	 * instead reaches the project through viewer.getContext().getProjectDataType().
	 */
	PanoramaViewer viewer;
    private TaskManager taskManager;
	/**
	 * Shared by the delegate-job panel and the worker thread. Its monitor carries cancel requests
	 * to startFiltering and is reset on each activation.
	 */
	ToolProgressBar progressBar;

	// Components
	private JPanel stepPanel;
	/**
	 * Holds ItemHolder entries whose object is an image-type directory File, or null for the
	 * all-cameras entry.
	 */
	private JComboBox cameraComboBox;
	/**
	 * The three buttons share one ButtonGroup. startNow maps them to the filter codes 0, 1 and 2
	 * in this order.
	 */
	private JRadioButton sequenceRankingButton;
	private JRadioButton sequenceDistanceButton;
	private JRadioButton locationOrientationButton;

	/**
	 * Read with getInteger in startNow and passed to startFiltering whichever filter is chosen.
	 */
	private ONumericTextField skipField;
	private ONumericTextField separationDistanceField;
	/**
	 * Pan, tilt and roll are read only when the location button is selected, and are packed into
	 * one OPoint3D.
	 */
	private ONumericTextField panField;
	private ONumericTextField tiltField;
	private ONumericTextField rollField;
	
	private JLabel cameraLabel;
	private JLabel filterByLabel;
	private JLabel skipLabel;
	private JLabel separationDistanceLabel;
	private JLabel metersLabel;
	private JLabel orientationLabel;
	private JLabel panLabel;
	private JLabel tiltLabel;
	private JLabel rollLabel;
	
	/**
	 * Emptied and refilled by refreshOptions. The three row panels below are never added to
	 * stepPanel directly, only through this container.
	 */
	private JPanel optionsPanel;
	private JPanel sequencePanel;
	private JPanel distancePanel;
	private JPanel locationPanel;
	
    public FilterPhotoPositions(StandardWizard wizard, PanoramaViewer viewer) {
		this.wizard = wizard;
		this.viewer = viewer;
		String language;
		
		// Panel
		stepPanel = WizardStyle.stepPanel();
		WizardStyle.stepTitle(stepPanel, getDescription());
		WizardStyle.text(stepPanel,
			Settings.getLanguage("ext_panorama.filter.photo_positions.text1", 
				"Delete photo positions from the Orbit photo positions file."), 10);
		
		// Fetched here because the delegate-job panel requested near the end of the constructor
		// comes from this task manager.
		taskManager = this.viewer.getTaskManager();

		// Camera
		language = Settings.getLanguage("ext_panorama.filter.photo_positions.label.camera", "Camera");
		cameraLabel = OrbitComponents.createLabel(language + " : ");
		
		cameraComboBox = OrbitComponents.createComboBox();
		
		// Item Filter By
		language = Settings.getLanguage("ext_panorama.filter.photo_positions.label.filter_by", "Filter by");
		filterByLabel = OrbitComponents.createLabel(language + " : ");
		
		language = Settings.getLanguage("ext_panorama.filter.photo_positions.radiobutton.sequence_ranking", 
			"Sequence (ranking)");
		sequenceRankingButton = OrbitComponents.createRadioButton(language);
		sequenceRankingButton.setBorder(new EmptyBorder(0, 10, 0, 0));
		// Preselecting ranking makes the closing refreshOptions call show the skip row. startNow
		// then sends filter code 0 unless the user picks another button.
		sequenceRankingButton.setSelected(true);
		sequenceRankingButton.addActionListener(this);
		
		language = Settings.getLanguage("ext_panorama.filter.photo_positions.radiobutton.sequence_distance", 
			"Sequence (3D distance to previous)");
		sequenceDistanceButton = OrbitComponents.createRadioButton(language);
		sequenceDistanceButton.setBorder(new EmptyBorder(0, 10, 0, 0));
		sequenceDistanceButton.addActionListener(this);
		
		language = Settings.getLanguage("ext_panorama.filter.photo_positions.radiobutton.location_orientation", 
			"Location and orientation");
		locationOrientationButton = OrbitComponents.createRadioButton(language);
		locationOrientationButton.setBorder(new EmptyBorder(0, 10, 0, 0));
		locationOrientationButton.addActionListener(this);
		
		// The group makes the buttons exclusive, and with ranking preselected the UI cannot leave
		// all three unselected. So exactly one branch of refreshOptions and of the filter-code
		// mapping applies.
		ButtonGroup group = new ButtonGroup();
		group.add(sequenceRankingButton);
		group.add(sequenceDistanceButton);
		group.add(locationOrientationButton);

		// Option : Sequence skip
		language = Settings.getLanguage("ext_panorama.filter.photo_positions.label.skip", "Skip");
		skipLabel = OrbitComponents.createLabel(language + " : ");
		
		skipField = OrbitComponents.createNumericTextField(1.0, 3, 6);

		// Option : Separation distance
		language = Settings.getLanguage("ext_panorama.filter.photo_positions.label.separation_distance",
			"Separation distance");
		separationDistanceLabel = OrbitComponents.createLabel(language + " : ");

		metersLabel = OrbitComponents.createLabel("m");
		
		separationDistanceField = OrbitComponents.createNumericTextField(1.0, 5, 6);

		// Progress Bar
		progressBar = new ToolProgressBar();
		
		// Option : Orientation
		language = Settings.getLanguage("ext_panorama.filter.photo_positions.label.orientation", "Orientation");
		orientationLabel = OrbitComponents.createLabel(language + " : ");
		
		// Pan
		panField = OrbitComponents.createNumericTextField(20.0, 5, 3);
		
		// Tilt
		tiltField = OrbitComponents.createNumericTextField(10.0, 5, 3);
		
		// Roll
		rollField = OrbitComponents.createNumericTextField(10.0, 5, 3);

		// Labels
		language = Settings.getLanguage("ext_panorama.filter.photo_positions.label.pan", "Pan");
		panLabel = OrbitComponents.createLabel(language);

		language = Settings.getLanguage("ext_panorama.filter.photo_positions.label.tilt", "Tilt");
		tiltLabel = OrbitComponents.createLabel(language);

		language = Settings.getLanguage("ext_panorama.filter.photo_positions.label.roll", "Roll");
		rollLabel = OrbitComponents.createLabel(language);
		
		
		// "Main Panel"
		
		// Camera
		JPanel panel1 = OrbitComponents.createPanel(new HorizontalLayout());
		panel1.add(cameraLabel, HorizontalLayout.place(0));
		panel1.add(cameraComboBox, HorizontalLayout.place(0));
		stepPanel.add(panel1, VerticalLayout.place(5, true));

		// Filter by
		JPanel panel3 = OrbitComponents.createPanel(new VerticalLayout());
		panel3.add(filterByLabel, VerticalLayout.place(0));
		panel3.add(sequenceRankingButton, VerticalLayout.place(2));
		panel3.add(sequenceDistanceButton, VerticalLayout.place(0));
		panel3.add(locationOrientationButton, VerticalLayout.place(0));
		stepPanel.add(panel3, VerticalLayout.place(5, true));
		
		// "Sequence Ranking" Panel
		
		// Skip
		sequencePanel = OrbitComponents.createPanel(new HorizontalLayout());
		sequencePanel.add(skipLabel, HorizontalLayout.place(0));
		sequencePanel.add(skipField, HorizontalLayout.place(0));
		
		// "Sequence Distance" Panel
		
		// Separation distance
		distancePanel = OrbitComponents.createPanel(new HorizontalLayout());
		distancePanel.add(separationDistanceLabel, HorizontalLayout.place(0));
		distancePanel.add(separationDistanceField, HorizontalLayout.place(0));
		distancePanel.add(metersLabel, HorizontalLayout.place(2));
		
		// "Location" Panel
		
		// Orientation
		locationPanel = OrbitComponents.createPanel(new HorizontalLayout());
		
		locationPanel.add(orientationLabel, HorizontalLayout.place(0));
		
		locationPanel.add(panLabel, HorizontalLayout.place(5));
		locationPanel.add(panField, HorizontalLayout.place(2));

		locationPanel.add(tiltLabel, HorizontalLayout.place(15));
		locationPanel.add(tiltField, HorizontalLayout.place(2));

		locationPanel.add(rollLabel, HorizontalLayout.place(15));
		locationPanel.add(rollField, HorizontalLayout.place(2));
		

		// Option Panel
		
		optionsPanel = OrbitComponents.createPanel(new VerticalLayout());
		// The 20-pixel left inset places the option rows under the radio buttons.
		optionsPanel.setBorder(new EmptyBorder(0, 20, 0, 0));
		// Added empty here; refreshOptions fills it at the end of the constructor and after each
		// button click.
		stepPanel.add(optionsPanel, VerticalLayout.place(5, true));
		
		// Delegate Job
		JPanel panel5 = taskManager.getDelegateJobPanel2(this, progressBar, false, true, false);
		
		JPanel panel6 = OrbitComponents.createPanel(new VerticalLayout());
		panel6.add(panel5, VerticalLayout.place(5, true));
		stepPanel.add(panel6, VerticalLayout.place(10, true));

		// Refresh the option panel
		refreshOptions();
	}

	/**
	 * Ranking shows the skip row and distance shows the separation row. Location shows the
	 * separation row followed by the orientation row, so that mode collects both a distance and an
	 * orientation.
	 */
	private void refreshOptions() {
		optionsPanel.removeAll();

		if (sequenceRankingButton.isSelected()){
			optionsPanel.add(sequencePanel, VerticalLayout.place(0));
		} else if (sequenceDistanceButton.isSelected()) {
			optionsPanel.add(distancePanel, VerticalLayout.place(0));
		} else if (locationOrientationButton.isSelected()) {
			optionsPanel.add(distancePanel, VerticalLayout.place(0));
			optionsPanel.add(locationPanel, VerticalLayout.place(4));
		}

		// Children change after the panel is already shown, so the layout must be recomputed and
		// the area repainted for the new row to appear.
		optionsPanel.revalidate();
		optionsPanel.repaint();
	}
	
	// ---------------------------------------------------------
	// ---------------------------------------------------------
	// -- I_WizardStep
	// ---------------------------------------------------------
	// ---------------------------------------------------------
	
	@Override
	public final String getUserName() {
		// The short step name. getDescription supplies the longer text used as the panel title in
		// the constructor.
		return Settings.getLanguage("ext_panorama.filter.photo_positions.name", "Filtering");
	}
	
	@Override
	public final String getDescription() {
		return Settings.getLanguage("ext_panorama.filter.photo_positions.tooltip", "Filter photo positions");
	}
	
	@Override
	public final JComponent getComponent() {
		return stepPanel;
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
		// The step reports itself as always complete and always able to proceed, so it never
		// blocks wizard navigation.
		return true;
	}
	
	@Override
	public final void activatedStep() {
	}
	
	@Override
	public final boolean canProceed() {
		return true;
	}

	/**
	 * Chooses by taskManager.isProcessing(this), not by the selected filter, so controls in rows
	 * that are currently hidden are toggled too.
	 */
	private void updateEnabledState() {
		if (taskManager.isProcessing(this)) {
			cameraComboBox.setEnabled(false);
			sequenceRankingButton.setEnabled(false);
			sequenceDistanceButton.setEnabled(false);
			locationOrientationButton.setEnabled(false);
			skipField.setEnabled(false);
			separationDistanceField.setEnabled(false);

			cameraLabel.setEnabled(false);
			filterByLabel.setEnabled(false);
			skipLabel.setEnabled(false);
			separationDistanceLabel.setEnabled(false);
			metersLabel.setEnabled(false);
			orientationLabel.setEnabled(false);
			panField.setEnabled(false);
			tiltField.setEnabled(false);
			rollField.setEnabled(false);
			panLabel.setEnabled(false);
			tiltLabel.setEnabled(false);
			rollLabel.setEnabled(false);
		} else {
			cameraComboBox.setEnabled(true);
			sequenceRankingButton.setEnabled(true);
			sequenceDistanceButton.setEnabled(true);
			locationOrientationButton.setEnabled(true);
			skipField.setEnabled(true);
			separationDistanceField.setEnabled(true);

			cameraLabel.setEnabled(true);
			filterByLabel.setEnabled(true);
			skipLabel.setEnabled(true);
			separationDistanceLabel.setEnabled(true);
			metersLabel.setEnabled(true);
			orientationLabel.setEnabled(true);
			panField.setEnabled(true);
			tiltField.setEnabled(true);
			rollField.setEnabled(true);
			panLabel.setEnabled(true);
			tiltLabel.setEnabled(true);
			rollLabel.setEnabled(true);
		}
	}
	
	@Override
	public final void processEvent(String eventID, Object eventObject) {
		// Activation rebuilds the camera list, but only when no filtering run of this listener is
		// active, so a running job keeps the selection it started with.
		if (eventID.equals("activatedStep")) {
			if (!taskManager.isProcessing(this)) {

				// ComboBox
				JComboBox comboBox = cameraComboBox;

				Project project = viewer.getProject();
				
				DefaultComboBoxModel model = new DefaultComboBoxModel();
				
				// Without a project the model stays empty and getSelectedItem returns null.
				// startNow treats that like the all-cameras entry.
				if (project != null) {

					// Item All Cameras
					String language = Settings.getLanguage("ext_panorama.filter.photo_positions.combobox.all", "All cameras");
					// DefaultComboBoxModel selects the first element added, so all cameras is the
					// default after each activation.
					model.addElement(new ItemHolder(null, language));

					// One entry per image-type directory, labelled with the directory name.
					// startFiltering matches directories by that name.
					ArrayList imageTypeDirectories = MappingUtil.getImageTypeDirectories(project.getProjectDirectory());

					for (int i = 0; i < imageTypeDirectories.size(); i++) {
						File imageTypeDirectory = (File) imageTypeDirectories.get(i);
						String label = imageTypeDirectory.getName();
						ItemHolder item = new ItemHolder(imageTypeDirectory, label);
						model.addElement(item);
					}
				}

				// Replacing the model drops any selection made during an earlier activation.
				comboBox.setModel(model);

				// Event for the master wizard
				wizard.getEventManager().fireCanFinish(true);
				wizard.getEventManager().fireCanCancel(true);
				wizard.getEventManager().fireStepStatesChange();
				
				// Clears a cancel left over from an earlier run. Otherwise startFiltering would
				// see shouldCancel() true at its first check and return before touching any
				// directory.
				progressBar.getMonitor().resetCancel();
				progressBar.resetTask();
			}
		} else if (eventID.equals("deactivatedStep")) {
		} else if (eventID.equals("cancelledWizard")) {
			// The wizard has been cancelled by the user. If the filtering is still running, the user is informed
			// and the running process is asked to cancel.
			if (taskManager.isProcessing(this)) {
				String title = Settings.getLanguage("ext_panorama.filter.photo_positions.dialog.title", "Process");
				String message = Settings.getLanguage("ext_panorama.filter.photo_positions.dialog.message1", 
					"Filtering photo positions not finished yet.\n" +
						"The process will be cancel?");
				// Show the message
				MessageDialog.showInfoDialog(stepPanel, message, title);
				// Advert the running thread that the user wishes to cancel.
				progressBar.getMonitor().requestCancel();
			}
		} else if (eventID.equals("stoppedWizard")) {
			// Unlike the cancelled case, no cancel is requested here, so the worker keeps running
			// and still posts its outcome when done.
			if (taskManager.isProcessing(this)) {
				String title = Settings.getLanguage("ext_panorama.filter.photo_positions.dialog.title", "Process");
				String message = Settings.getLanguage("ext_panorama.filter.photo_positions.dialog.message2",
					"Filtering photo positions not finished yet.\n" +
						"Processing will continue in background.");
				MessageDialog.showInfoDialog(stepPanel, message, title);
			}
		}
	}
	
	// ---------------------------------------------------------
	// ---------------------------------------------------------
	// -- Process monitoring
	// ---------------------------------------------------------
	// ---------------------------------------------------------
	
	protected final void finishedMonitor() {
		// cancelProcess runs before updateEnabledState because the latter reads
		// taskManager.isProcessing(this) to decide between disabling and enabling.
		ManageProjectUtils.finishedAnalyzing(progressBar);
		taskManager.cancelProcess(this);

		updateEnabledState();
	}
	
	protected final void cancelledMonitor() {
		ManageProjectUtils.cancelledAnalyzing(progressBar);
		taskManager.cancelProcess(this);

		updateEnabledState();
	}
	
	protected final void failedMonitor() {
		ManageProjectUtils.failedAnalyzing(progressBar);
		taskManager.cancelProcess(this);

		updateEnabledState();
	}
	
	/**
	 * startNow uses this when no project is available. It clears the progress monitor instead of
	 * marking a finished, cancelled or failed outcome.
	 */
	private void resetAfterCancel() {
		ManageProjectUtils.clearProgressMonitor(progressBar);
		taskManager.cancelProcess(this);

		updateEnabledState();
	}
	
	/**
	* Start the filtering photo positions process for the given camera and image type.
	* @param cameraDirectory Camera directory, can be null for all cameras and image types
	*/
	protected static void startFiltering(PanoramaViewer viewer, Project project,
		File cameraDirectory, int filterBy, int skip, double separationDistance, 
		OPoint3D orientation, ProgressMonitor monitor) {
		// Static and fed only with arguments read earlier, so the worker thread reads no Swing
		// component while filtering.
		File projectDirectory = project.getProjectDirectory();
		Message.print("FilterPhotoPositions", "Project directory : " + projectDirectory.getAbsolutePath());

		// Each camera directory
		ArrayList imageTypeDirectories = MappingUtil.getImageTypeDirectories(projectDirectory);
		Message.print("FilterPhotoPositions", "Number of image directories : " + imageTypeDirectories.size());
		
		// An empty directory list leaves the project unchanged. A cancel stops before the next
		// directory; the directories already filtered stay filtered.
		for (int i = 0; i < imageTypeDirectories.size(); i++) {
			// Checked before each directory, so a cancel takes effect only between directories,
			// never inside a MappingUtil call.
			if (monitor.shouldCancel()) {
				return;
			}
			File imageTypeDirectory = (File) imageTypeDirectories.get(i);

			// A null camera filters every directory. Otherwise only names are compared: selecting
			// the entry labelled cam2 filters only the directory named cam2, and every other
			// directory is logged as skipped.
			if ((cameraDirectory == null) || (cameraDirectory.getName().equals(imageTypeDirectory.getName()))) {
				MappingUtil.deletePhotoPositionsInDataSetByFiltering(imageTypeDirectory, 
					filterBy, skip, separationDistance, orientation);
			} else {
				Message.print("FilterPhotoPositions", "Skip image directory : " + imageTypeDirectory.getName());
			}
		}
	}
	
	@Override
	public final boolean delegateTo() {
		// Returning false from delegateTo and true from canDelegateToOrStartNow leaves startNow as
		// the way this job runs.
		return false;
	}
	
	@Override
	public final boolean startNow() {
		Message.print("FilterPhotoPositions", "Start Process 'Filter Photo Positions'");
		
		// Initialize the delegate job.
		ManageProjectUtils.clearProgressMonitor(progressBar);
		
		// Stops everything if no project is available
		MoMaDataType mappingDataType = viewer.getContext().getProjectDataType();
		// When the context holds no project data, resetAfterCancel ends the process and re-enables
		// the controls before returning.
		if (mappingDataType == null) {
			resetAfterCancel();
			return true;
		}
		
		Project project = mappingDataType.getProject();
		if (project == null) {
			resetAfterCancel();
			return true;
		}

		Object selectedObject;
		selectedObject = cameraComboBox.getSelectedItem();
		
		// Null when the combo box is empty. The all-cameras entry also yields null, because its
		// ItemHolder wraps a null object.
		File cameraDirectory = selectedObject == null ? null : (File) ((ItemHolder)selectedObject).getObject();
		Message.print("FilterPhotoPositions", "Camera directory : " + cameraDirectory);

		// Defaults to 0 for ranking. For example, with the distance button selected the code
		// becomes 1 and the skip value is still sent.
		int filterBy = 0;

		if (sequenceDistanceButton.isSelected()) {
			filterBy = 1;
		} else if (locationOrientationButton.isSelected()) {
			filterBy = 2;
		}
		Message.print("FilterPhotoPositions", "Filter by = " + filterBy);
		// filterBy is reassigned above, so it is not effectively final and cannot be captured by
		// the anonymous Runnable. This copy can. filterOrientation below exists for the same
		// reason.
		int filterType = filterBy;

		// All field values are read here on the calling thread, before the worker starts, so later
		// edits do not affect a running filter.
		int skip = skipField.getInteger();
		Message.print("FilterPhotoPositions", "Sequence skip = " + skip);

		double separation = separationDistanceField.getDouble();
		Message.print("FilterPhotoPositions", "Sequence separation distance = " + separation);

		OPoint3D orientation = null;

		if (locationOrientationButton.isSelected()) {
			double pan = panField.getDouble();
			double tilt = tiltField.getDouble();
			double roll = rollField.getDouble();

			// Stays null for both sequence filters, so startFiltering receives an orientation only
			// in location mode.
			orientation = new OPoint3D(pan, tilt, roll, false);
		}
		Message.print("FilterPhotoPositions", "Orientation = " + orientation);
		OPoint3D filterOrientation = orientation;
		
		Message.print("FilterPhotoPositions", "Start filtering photo positions for project '" + 
			project.getProjectFileName() + "'");

		// Refreshes the enabled state of the controls from the task manager's processing flag for
		// this listener.
		updateEnabledState();

		// Panel handed to the filtering thread.
		JPanel panel = stepPanel;
		
		// Filtering runs on a new thread, so startNow returns at once. finishedMonitor (or
		// cancelledMonitor after a cancel) and removal of the progress monitor come after
		// startFiltering returns, in that order.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Only RuntimeException is caught. On failure the error is logged, failedMonitor
				// is posted, and the return skips the finished or cancelled posting below.
				try {
					startFiltering(viewer, project, cameraDirectory, filterType, skip,
						separation, filterOrientation, progressBar.getMonitor());
				} catch (RuntimeException e) {
					Message.print("FilterPhotoPositions", "Filtering failed : " + e);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							failedMonitor();
						}
					});
					return;
				}
				// Read once startFiltering returns. If cancel is requested while the third of five
				// directories is filtered, that directory completes, the loop returns at the
				// fourth, and this flag sends the run to cancelledMonitor.
				final boolean cancelled = progressBar.getMonitor().shouldCancel();

				// The monitor methods update the progress bar and controls, so they are posted to
				// the Swing event thread instead of running on the worker.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Mark the delegate job as finished, or as cancelled.
						if (cancelled) {
							cancelledMonitor();
						} else {
							finishedMonitor();
						}

						// Removes the progress monitor
						ManageProjectUtils.clearProgressMonitor(progressBar);
					}
				});
			}
		});

		thread.start();

		return true;
	}
	
	@Override
	public final boolean cancelNow() {
		// cancelNow and stopNow both return false. A running filter is stopped through the
		// progress monitor's cancel request sent from processEvent.
		return false;
	}
	
	@Override
	public final boolean stopNow() {
		return false;
	}
	
	@Override
	public final boolean canDelegateToOrStartNow() {
		return true;
	}
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		// All three buttons lead to the same refresh; events from other sources are ignored.
		if (event.getSource()==sequenceRankingButton) {
			refreshOptions();
		}else if (event.getSource()==sequenceDistanceButton) {
			refreshOptions();
		}else if (event.getSource()==locationOrientationButton) {
			refreshOptions();
		}
	}
    
}
