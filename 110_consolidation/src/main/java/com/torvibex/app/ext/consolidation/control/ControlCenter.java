package com.torvibex.app.ext.consolidation.control;

import com.torvibex.app.ext.consolidation.ConsolidationExtension;
import com.torvibex.app.ext.consolidation.consolidation.ConsolidationCheck;
import com.torvibex.app.ext.consolidation.process.ConsolidateRun;
import com.torvibex.app.ext.mapping.util.CreateGeoreferenceFile;
import com.torvibex.app.ext.mapping.util.GeoreferenceObject;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudStyle;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.orbitx.pointcloud.util.TransformationTool;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.FileOptionsMenuSideBar;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.JScrollMenu;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.RecentItemsManager;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OMenuButton;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Control Center of the Consolidation extension.
 */
public final class ControlCenter implements
		ITaskListener,
		RecentItemsManager.Listener,
		ActionListener {

	public static final String CONSOLIDATION_DIALOG_TITLE = Settings.getLanguage(
			"consolidation.dialog.title",
			"Consolidation");

	public static final String CONSOLIDATION_LABEL = Settings.getLanguage(
			"consolidation.label",
			"Consol.");

	public static final String CONSOLIDATION_NAME = Settings.getLanguage(
			"consolidation.name",
			"Consolidation");

	private ConsolidationExtension consolidationExtension;
	// Main panel of the Consolidation extension
	private JPanel panel;
	// Side bar with the title and the options menu
	private FileOptionsMenuSideBar sideBar;
	// Text field of the side bar showing the run name
	private JTextField runNameField;
	// Open menu item
	private JMenuItem openMenuItem;
	// Open recent scroll menu
	private JScrollMenu recentMenu;
	// Clear menu item
	private JMenuItem clearMenuItem;
	// Manager of the recent Mapping Resources
	private RecentItemsManager recentItemsManager;
	private JTextArea infoArea;
	private JButton showButton;
	private JButton clearButton;
	private JButton processButton;
	private JPanel buttonPanel;
	// Task manager to use in the consolidation
	private TaskManager taskManager;
	private ProcessPanel processPanel;
	/**
	 * Null whenever no overlay is shown in the 3D view.
	 */
	private Georeference3DOverlay georeferenceOverlay;
	/**
	 * Null when no Mapping Resource was checked or the last check failed; isAdjustedRun reads it.
	 */
	private ConsolidationCheck consolidationCheck;

	/**
	 * Create an instance of this class.
	 * @param consolidationExtension The Consolidation extension.
	 */
	public ControlCenter(ConsolidationExtension consolidationExtension) {
		this.consolidationExtension = consolidationExtension;

		// Create the main panel containing the side bar and the process panel
		this.panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));

		// Create text area containing text information
		this.infoArea = OrbitComponents.createTextArea(false);
		this.infoArea.setFont(this.infoArea.getFont().deriveFont(10.0f));

		// Create a button to show the georeference file
		this.showButton = OrbitComponents.createButton(Settings.getLanguage(
				"consolidation.button.geo.show",
				"Show"));
		this.showButton.addActionListener(this);

		// Create a button to clear the georeference file
		this.clearButton = OrbitComponents.createButton(
				Settings.getLanguage("consolidation.button.geo.clear",
				"Clear"));
		this.clearButton.addActionListener(this);

		// Create a button to process a consolidation of the run with a georeference file
		this.processButton = OrbitComponents.createButton(Settings.getLanguage(
				"consolidation.button.geo.process",
				"Process"));
		this.processButton.addActionListener(this);

		// Create panel where buttons will be defined
		this.buttonPanel = OrbitComponents.createPanel(new FlowLayout(
				FlowLayout.CENTER,
				5,5));

		// Create panel where information and buttons will be drawn
		JPanel northPanel = OrbitComponents.createPanel(new HorizontalLayout());
		northPanel.add(this.infoArea, HorizontalLayout.place(0, true, true));
		JPanel innerPanel = OrbitComponents.createPanel(new VerticalLayout());
		innerPanel.add(northPanel, VerticalLayout.place(0, true, true));
		innerPanel.add(this.buttonPanel, VerticalLayout.place(0, true, true));

		// Creation of the main menu with titles and menu items
		// About side bar
		OMenuButton optionsMenuButton = OrbitLookAndFeel.createOptionsMenuButton();
		this.sideBar = new FileOptionsMenuSideBar(Settings.getLanguage(
				"consolidation.label.source.run",
				"Source Mapping Resource"),
				optionsMenuButton,
				innerPanel);
		// About text field
		this.runNameField = this.sideBar.getTextFieldNotEditable();
		// About open menu item
		this.openMenuItem = new JMenuItem(Settings.getLanguage(
				"consolidation.menu.item.run.open",
				"Open Mapping Resource"));
		this.openMenuItem.addActionListener(this);
		optionsMenuButton.add(this.openMenuItem);
		// About scroll menu and recent menu item
		this.recentItemsManager = RecentItemsManager.createDirectoryManager(
				"ext_consolidation_source",
				10);
		this.recentMenu = new JScrollMenu(Settings.getLanguage(
				"consolidation.menu.item.run.open.recent",
				"Open Recent"));
		optionsMenuButton.add(this.recentMenu);
		// Selections from this popup come back through recentItemSelected.
		this.recentItemsManager.addManagedPopup(recentMenu.getPopupMenu());
		this.recentItemsManager.addListener(this);
		// About clear menu item
		this.clearMenuItem = new JMenuItem(Settings.getLanguage(
				"consolidation.menu.item.clear",
				"Clear"));
		this.clearMenuItem.addActionListener(this);
		optionsMenuButton.add(this.clearMenuItem);

		// Get task manager in the Consolidation extension
		this.taskManager = this.consolidationExtension.getTaskManager();

		// Listen to the tasks of the task manager
		this.taskManager.addTaskListener(this);

		// Initialize the process panel
		this.processPanel = new ProcessPanel(this);

		// Add to the main panel the main menu just created and the process panel
		this.panel.add(this.sideBar.getComponent(), VerticalLayout.place(0, true));
		this.panel.add(this.processPanel.getComponent(), VerticalLayout.place(5, true));
	}

	/**
	 * Get the main panel of the {@code ControlCenter} class.
	 * @return The main panel.
	 */
	public final JComponent getComponent() {
		return this.panel;
	}

	/**
	 * Get the task manager to use in the consolidating of the Mapping Resource.
	 * @return The task manager.
	 */
	public final TaskManager getTaskManager() {
		return this.taskManager;
	}

	/**
	 * Get the Consolidation extension.
	 * @return The consolidation extension.
	 */
	public final ConsolidationExtension getConsolidationExtension() {
		return this.consolidationExtension;
	}

	/**
	 * Get the 3D viewer (3D view).
	 * @return The viewer component.
	 */
	public final ViewerComponent getViewerComponent3D() {
		return this.consolidationExtension.getDesktop().getViewerComponent3D();
	}

	/**
	 * Get the 2D viewer panel (2D view).
	 * @return The 2D viewer panel.
	 */
	public final I_ViewportComponent getViewportComponent2D() {
		return this.consolidationExtension.getDesktop().getViewportComponent2D();
	}

	/**
	 * Pass the Mapping Resource file to the process panel.
	 * @param projectFile Mapping Resource file.
	 */
	public final void setProjectFile(File projectFile) {
		this.processPanel.setProjectFile(projectFile);
	}

	/**
	 * Refresh the information and buttons of the Mapping Resource and the process panel.
	 * @see ProcessPanel#setPanel()
	 */
	public final void setPanel() {
		// Remove all components of the button panel
		this.buttonPanel.removeAll();
		
		// Clear the 3D overlay
		this.removeGeoreferenceOverlay();		
		
		// Check the Mapping Resource only when not consolidating
		if( !this.processPanel.isConsolidate() ) {
			// Get and check the message if there is a status result
			String message = this.consolidationExtension.checkMoMaRun();

			// A non-null message means the Mapping Resource cannot be checked; dropping the check
			// makes isAdjustedRun return false until the next successful refresh.
			if( message != null ) {
				this.consolidationCheck = null;
				this.infoArea.setText(message);
			}
			else {
				// Get the mapping resource
				Project moMaRun = this.consolidationExtension.getMoMaRun();

				// Reached only when checkMoMaRun returned null, which this code takes to mean
				// getMoMaRun is non-null.
				this.consolidationCheck = new ConsolidationCheck(
						this.consolidationExtension.getTrajectoryExtension(),
						moMaRun.getDeclaration());

				// Nothing to be consolidated
				if( this.consolidationCheck.nothingToBeConsolidated() ) {
					this.infoArea.setText( Settings.getLanguage(
							"consolidation.label.nok",
							"Nothing to be consolidated") );
				}
				else {
					// If a georeference file is found and the debug setting is on,
					// the buttons used to show, clear or process the georeference file
					// are added in the button panel
					if( this.consolidationCheck.hasGeoreferenceFile() ) {
						// The Show, Clear and Process buttons are added only when the debug
						// setting parses as true; an unset setting falls back to "false".
						if( Numbers.getBoolean(
								Settings.get(Settings.DEBUG_MAARTEN, "false"),
								false) ) {

							// Add "Show" button
							this.buttonPanel.add(this.showButton);
							// Add "Clear" button
							this.buttonPanel.add(this.clearButton);
							// add "Process" button
							this.buttonPanel.add(this.processButton);
						}
					}

					// Set the check information message
					this.infoArea.setText(this.consolidationCheck.getMessage());
				}
			}
		}

		// Revalidate and repaint the button panel to seen what we have added to it
		this.buttonPanel.revalidate();
		// The button panel is emptied on every call and refilled only in the debug case, so while
		// consolidating it stays empty and the info text and check keep their previous values.
		// Revalidate and repaint are needed because its children changed after layout.
		this.buttonPanel.repaint();
		
		// Set the process panel of the Mapping Resource
		this.processPanel.setPanel();
	}

	/**
	 * Method to know if there is a run that can be consolidated.
	 * @return True or false.
	 */
	public final boolean isAdjustedRun() {
		// False both before any check and after a check that found the run unusable, so callers
		// need not test for null.
		return (this.consolidationCheck != null &&
		        this.consolidationCheck.canBeConsolidated());
	}

	/**
	 * Method to clear the run and consolidation check data.
	 */
	public final void clearAdjustedRun() {
		// Resets the state isAdjustedRun reads, so it returns false until setPanel builds a new
		// check.
		this.consolidationCheck = null;
		this.infoArea.setText("");
	}

	/**
	 * Change the name of the opened run in the text field of the side bar.
	 * @param runName New Mapping Resource name.
	 */
	public final void setRunName(String runName){
		this.runNameField.setText(runName);
	}

	/**
	 * Adds a Mapping Resource file to the recent items manager.
	 * @param runLocation Mapping Resource location.
	 */
	public final void addRunToRecentManager(String runLocation) {
		this.recentItemsManager.touchItem(runLocation);
	}
	
	/**
	 * Removes a Mapping Resource file from the recent items manager.
	 * @param runLocation Mapping Resource location.
	 */
	public final void removeRunFromRecentManager(String runLocation) {
		this.recentItemsManager.removeItem(runLocation);
	}

	/**
	 * Enable or disable the open, open recent and clear menu items.<p>
	 *     All three are disabled when {@code openingRun} is true or when there is no
	 *     panorama viewer. Otherwise the open and clear menu items are enabled and
	 *     the open recent menu is enabled only if there are recent items.
	 * </p>
	 * @param openingRun True to disable the menu items.
	 */
	public final void enabledMenuItems(boolean openingRun) {
		if( openingRun ) {
			this.openMenuItem.setEnabled(false);
			this.recentMenu.setEnabled(false);
			this.clearMenuItem.setEnabled(false);
		}
		// No panorama viewer
		else if( this.consolidationExtension.getPanoramaViewer() == null ) {
			this.openMenuItem.setEnabled(false);
			this.recentMenu.setEnabled(false);
			this.clearMenuItem.setEnabled(false);
		}
		// Open and clear menu items activated
		else {
			this.openMenuItem.setEnabled(true);

			// The recent menu is enabled only when there is at least one recent item.
			if( this.recentItemsManager.getRecentItems().length == 0 ) {
				this.recentMenu.setEnabled(false);
			}
			else {
				this.recentMenu.setEnabled(true);
			}

			this.clearMenuItem.setEnabled(true);
		}
	}

	/**
	 * Remove the georeference overlay in the 3D view.
	 * @see #setPanel()
	 * @see #actionPerformed(ActionEvent)
	 * @see Georeference3DOverlay#removeThisOverlay()
	 */
	private void removeGeoreferenceOverlay() {
		// Does nothing when no overlay is shown, so it can be called on every refresh and before
		// every Show.
		if( this.georeferenceOverlay != null ) {
			this.georeferenceOverlay.removeThisOverlay();
			this.georeferenceOverlay = null;
		}
	}

	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
		// Open menu item pressed
		if( actionEvent.getSource() == this.openMenuItem ) {
			// Both branches open the wizard, but the panel is refreshed only when a run was
			// already loaded. enabledMenuItems enables the open item only while a panorama viewer
			// exists.
			Project moMaRun = this.consolidationExtension.getMoMaRun();
			// A Mapping Resource is already loaded
			if( moMaRun != null ) {
				// Open a Mapping Resource in a wizard
				this.consolidationExtension.getPanoramaViewer().openRunWizard();
				// Refresh the process panel of the Mapping Resource
				this.setPanel();
			}
			else {
				// Open a Mapping Resource in a wizard
				this.consolidationExtension.getPanoramaViewer().openRunWizard();
			}
		}
		// Clear menu item pressed
		else if( actionEvent.getSource() == this.clearMenuItem ) {
			// Clear the process panel
			this.processPanel.clearPanel();
		}
		// "Show" button to show the georeference overlay in the 3D view
		else if( actionEvent.getSource() == this.showButton ) {
			// Clear the georeference overlay
			this.removeGeoreferenceOverlay();

			// Get the mapping resource
			Project moMaRun = this.consolidationExtension.getMoMaRun();
			// The old overlay is always removed first, so at most one is shown; if no georeference
			// file can be read the field stays null and nothing is drawn.
			if( moMaRun != null ) {
				GeoreferenceObject georeferenceObject = null;

				// Get the georeference file from the project file
				File projectFile = moMaRun.getProjectFile();
				if( CreateGeoreferenceFile.hasGeoreferenceFileFromResourceFile(projectFile) ) {
					georeferenceObject = CreateGeoreferenceFile.readGeoreferenceFile(projectFile);
				}

				// Georeference file found
				if( georeferenceObject != null ) {
					// Show georeference overlay
					this.georeferenceOverlay = new Georeference3DOverlay(
							this.getViewportComponent2D(),
							this.getViewerComponent3D(),
							georeferenceObject);
				}
			}
		}
		// "Clear" button to remove the georeference overlay from the 3D view
		else if( actionEvent.getSource() == this.clearButton ) {
			// Remove the georeference overlay
			this.removeGeoreferenceOverlay();
		}
		// "Process" button to process a consolidation of the run with a georeference file
		else if( actionEvent.getSource() == this.processButton ) {
			// Get the mapping resource
			Project moMaRun = this.consolidationExtension.getMoMaRun();

			try {
				// Every failure of the transform or the style writing is caught and only logged,
				// and a cancelled file selection returns null and does nothing.
				if( moMaRun != null ) {
					File projectFile = moMaRun.getProjectFile();

					// Is there a georeference file
					if ( CreateGeoreferenceFile.hasGeoreferenceFileFromResourceFile(projectFile) ) {
						// Read the georeference file
						GeoreferenceObject georeferenceObject = CreateGeoreferenceFile.readGeoreferenceFile(projectFile);

						// Get the selected OPC file
						String outputFilePath = FileSelection.selectWriteFile(
								"Transform OPC",
								null,
								null,
								new String[]{"opc"},
								new String[]{"Orbit Point Cloud"});

						if( outputFilePath != null ) {
							Message.print(ControlCenter.class.getSimpleName(),
									"START PROCESSING");
							// Get first the point cloud file path
							String inputFilePath = moMaRun.getPointCloudFile();
							// Get the source CRS
							String sourceEPSGCode = CreateGeoreferenceFile.getSourceCRS(inputFilePath);
							// Create the georeferenced point cloud file using the coordinate
							// transform from the georeference info
							TransformationTool.transform(
									inputFilePath,
									outputFilePath,
									CreateGeoreferenceFile.getCoordinateTransform(
											georeferenceObject,
											sourceEPSGCode),
									new Properties(),
									null);
							// Write the style files of the new point cloud
							PointCloudStyle.writeOrdAndOlg(inputFilePath,
									outputFilePath,
									sourceEPSGCode,
									"Point Cloud",
									null,
									true,
									true);

							Message.print(ControlCenter.class.getSimpleName(),
									"END PROCESSING");
						}
					}
				}
			}
			catch (Exception e) {
				Message.printError(ControlCenter.class.getSimpleName(),
						e,
						"Error while processing point cloud.");
			}
		}
	}

	@Override
	public final void recentItemSelected(RecentItemsManager source,
	                                     String item) {
		// Only events from this extension's own recent items manager are handled.
		if( source == this.recentItemsManager ) {
			try {
				if( this.consolidationExtension.getPanoramaViewer() != null ) {
					// Open the selected Mapping Resource file in the workspace
					Project moMaRun = this.consolidationExtension.getPanoramaViewer().openProject(item);
					// A recent item that no longer opens is dropped from the list before the
					// dialog is shown; if openProject throws instead, the item stays in the list.
					if( moMaRun == null ) {
						Message.print(ControlCenter.class.getSimpleName(),
								"Can't open this recent source Mapping Resource");

						// Remove this Mapping Resource from the recent manager
						this.removeRunFromRecentManager(item);

						// Set message to be displayed in the information dialog
						String message = Settings.getLanguage(
								"consolidation.recent.dialog.message",
								"Can't open this recent Mapping Resource!");

						MessageDialog.showInfoDialog(this.getComponent(),
								message,
								CONSOLIDATION_DIALOG_TITLE);
					}
				}
			}
			catch (Exception e) {
				Message.printError(ControlCenter.class.getSimpleName(),
						e,
						"Error while open recent Mapping Resource");
			}
		}
	}

	/**
	 * Changes in the recent list need no action here.
	 */
	@Override
	public final void recentItemsChanged(RecentItemsManager source) {
	}

	@Override
	public final String getLabel(ProcessTask task) {
		String status = null;

		try {
			String type = task.getTaskType();

			if (!type.equals("Consolidate_Run")) {
				return status;
			}

			// The label follows the import task: none gives null, no new location gives MESSAGE_7,
			// an existing target file gives MESSAGE_8 and a target not yet on disk gives
			// MESSAGE_3.
			ImportTask importTask = task.getImportTask();
			if (importTask == null) {
				status = null;
			}
			else {
				String name = importTask.getNewLocation();
				if( name == null ) {
					status = TaskSeriesManager.MESSAGE_7;
				}
				else {
					File file = new File(name);
					if( file.exists()) {
						status = TaskSeriesManager.MESSAGE_8;
					}
					else {
						status = TaskSeriesManager.MESSAGE_3;
					}
				}
			}
		}
		catch(Exception e) {
			// On an exception the label keeps whatever was assigned before the failure, which is
			// null unless the last step was reached.
			Message.printError(ControlCenter.class.getSimpleName(),
					e,
					"Error while get label 'Consolidate_Run'");
		}

		return status;
	}

	@Override
	public final void processTask(ProcessTask task) {
		String type = task.getTaskType();

		// This listener sits on the shared task manager, so tasks of every other type are returned
		// from untouched.
		if (!type.equals("Consolidate_Run")) {
			return;
		}

		Message.print(ControlCenter.class.getSimpleName(),
				"Process Task : " + type);

		ImportTask importTask = task.getImportTask();

		if (importTask == null) {
			return;
		}
		try {
			String origin = task.getRunFile().getPath();
			Message.print(ControlCenter.class.getSimpleName(),
					"Mapping Resource location : " + origin);
			String goRun = importTask.getArchiveOriginalRun();
			// Each option string from the import task is read with false as the fallback, so a
			// missing value means the original is not archived, not removed and its images are not
			// moved.
			boolean move = Numbers.getBoolean(goRun, false);
			Message.print(ControlCenter.class.getSimpleName(),
					"Archive original Mapping Resource : " + move);
			String removeRun = importTask.getRemoveOriginalRun();
			boolean delete = Numbers.getBoolean(removeRun, false);
			Message.print(ControlCenter.class.getSimpleName(),
					"Remove original Mapping Resource : " + delete);
			String images = importTask.getMoveImages();
			boolean moveImages = Numbers.getBoolean(images, false);
			Message.print(ControlCenter.class.getSimpleName(),
					"Move images : " + moveImages);

			ProgressMonitor progress = task.getProgressMonitor();

			// Get the Mapping Resource to consolidate
			Project moMaRun = this.consolidationExtension.getMoMaRun(origin);
			// When no project matches this path the task fails before a status list exists, and
			// nothing was opened, so nothing needs closing.
			if( moMaRun == null ) {
				Message.print(ControlCenter.class.getSimpleName(),
						"Consolidate Mapping Resource failed, no Mapping Resource found");
				task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				return;
			}

			StatusList statusList = new StatusList();
			boolean consolidateFailed = false;

			// Consolidate the Mapping Resource
			try {
				// Location of the consolidated Mapping Resource
				File newRunFile = new File(importTask.getNewLocation());
				Message.print(ControlCenter.class.getSimpleName(),
						"New Mapping Resource location : " + newRunFile.getPath());

				TAdjustments adjustments = null;
				GeoreferenceObject georeferenceObject = null;

				// A georeference file on the source takes precedence, and adjustments are fetched
				// only when there is none, so ConsolidateRun.process gets at most one of
				// adjustments and georeferenceObject as non-null.
				File oldRunFile = moMaRun.getProjectFile();
				if( CreateGeoreferenceFile.hasGeoreferenceFileFromResourceFile(oldRunFile) ) {
					georeferenceObject = CreateGeoreferenceFile.readGeoreferenceFile(oldRunFile);
				}
				else {
					// Get the adjustment parameters of the original Mapping Resource
					adjustments = this.consolidationExtension.getAdjustments(moMaRun.getDeclaration());
				}

				// Get the user login name
				String userLogin = this.consolidationExtension.getApplication().getUserLoginName();
				// True if the target Mapping Resource is to be replaced
				boolean test = ProcessPanel.isReplaceTargetRun(
						newRunFile.getParent(),
						newRunFile.getName());
				// Consolidate the source Mapping Resource
				ConsolidateRun.process(
						this.consolidationExtension.getPanoramaViewer(),
						moMaRun,
						adjustments,
						georeferenceObject,
						newRunFile.getName(),
						newRunFile.getParent(),
						statusList,
						progress,
						userLogin,
						test,
						move,
						delete,
						moveImages);
			}
			catch (Exception e) {
				Message.printError(ControlCenter.class.getSimpleName(),
						e,
						"Error while consolidate Mapping Resource");
				// This catch marks the task failed but does not return, so the source Mapping
				// Resource is still closed below and the cancel and status checks still run
				// afterwards.
				task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				consolidateFailed = true;
			}

			// Close the source Mapping Resource
			moMaRun.close();

			// Was cancelled
			if( progress.shouldCancel()) {
				// Cancellation is checked only after the source is closed, and it wins over any
				// collected statuses, so a cancelled task is reported as cancelled even when
				// statuses were recorded.
				Message.print(ControlCenter.class.getSimpleName(),
						"Cancelled the Mapping Resource consolidating");
				task.setProgress(TaskSeriesManager.PROGRESS_CANCELLED);
				return;
			}

			// Every entry in the status list counts as an error: a single status fails the whole
			// task, and each detail is logged after the progress is set.
			int errorCount = statusList.size();
			if( errorCount != 0 ) {
				Message.print(ControlCenter.class.getSimpleName(),
						"Consolidate Mapping Resource failed");
				task.setProgress(TaskSeriesManager.PROGRESS_FAILED);

				for (int i = 0; i < errorCount; i++) {
					Status status = statusList.get(i);
					Message.print(ControlCenter.class.getSimpleName(),
							"Detail : " + status.getDetail());
				}
			}
			else if( !consolidateFailed ) {
				Message.print(ControlCenter.class.getSimpleName(),
						"Successfully consolidated the Mapping Resource");
				task.setProgress(TaskSeriesManager.PROGRESS_READY);
			}
		}
		catch (Exception e) {
			Message.printError(ControlCenter.class.getSimpleName(),
					e,
					"Error while process task 'Consolidate_Run'");
		}
	}

	@Override
	public final void removeTask(ProcessTask task) {
		String type = task.getTaskType();

		// Tasks of this type need no cleanup on removal.
		if (!type.equals("Consolidate_Run")) {
			return;
		}
	}

}
