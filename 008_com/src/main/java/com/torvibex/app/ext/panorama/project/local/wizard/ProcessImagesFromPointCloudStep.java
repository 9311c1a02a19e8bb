package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.publisher.util.TemplateParameters;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.e57.ExportVirtualImages;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Wizard step that turns the images embedded in a chosen E57 file into panorama images for the
 * open project. startNow runs the export at once on a worker thread. delegateTo instead saves a
 * task whose properties.ini holds the E57 path, and processTask runs it later. Both paths write
 * into the same "panorama1" folder of the project.
 */
public final class ProcessImagesFromPointCloudStep implements IDelegateJobListener, ITaskListener, I_WizardStep2, 
ActionListener {
	
	// Tag for log messages
	private static final String TAG = "ProcessImagesFromPointCloudStep";

	// Task type of this process
	private static final String PROCESS_IMAGES_FROM_POINTCLOUD = "Process_Images_From_PointCloud";

	// Task property key of the E57 path
	private static final String E57_PROPERTY = "e57";

	// Locale tags
	private static final String DIALOG_INFO_TITLE = "ext_panorama.process.images_from_pointcloud.dialog.title";
	private static final String DIALOG_INFO_MESSAGE_1 = "ext_panorama.process.images_from_pointcloud.dialog.message1";
	private static final String DIALOG_INFO_MESSAGE_2 = "ext_panorama.process.images_from_pointcloud.dialog.message2";
	private static final String DIALOG_INFO_MESSAGE_3 = "ext_panorama.process.images_from_pointcloud.dialog.message3";
	private static final String BUTTON_SELECT = "ext_panorama.process.images_from_pointcloud.button";
	private static final String SELECT_TITLE = "ext_panorama.process.images_from_pointcloud.select.title";
	private static final String TEXT_1 = "ext_panorama.process.images_from_pointcloud.text1";
	private static final String TEXT_2 = "ext_panorama.process.images_from_pointcloud.text2";
	private static final String NAME = "ext_panorama.process.images_from_pointcloud.name";
	private static final String TOOLTIP = "ext_panorama.process.images_from_pointcloud.tooltip";

	// Version-2 folder tag
	private static final String V2_F_IMAGES_FROM_POINTCLOUD = "images_from_pointcloud";
    
	// Version-2 folder tag
	private static final String V2_F_TEMPLATES = "templates";
    
	// Version-2 folder tag
	private static final String V2_F_PANORAMA = "panorama";
    
	// New panorama tag
	private static final String PANORAMA = "panorama";
    
	// Original image folder tag
	private static final String ORIGINAL = "original";
    
	// New import folder tag
	private static final String IMPORT = "import";

	// New import csv filename tag
	private static final String IMPORT_LOCATIONS_CSV_FILENAME = "import_locations.csv";
    
	// Existing task-id file tag
	private static final String PROPERTIES_INI_FILE = "properties.ini";
    
	// Existing locations file tag
	private static final String LOCATIONS_OVT_FILE = "locations.ovt";

	// Panorma viewer
	private PanoramaViewer viewer;
	
	// Wizard component
	private JPanel panel;
	
	// Button components
	private JButton selectButton;
	
	// Task manager component
	private TaskManager taskManager;
	
	// E57 path
	private String e57Path;
	
	// Label component
	private JLabel exportLabel;
	
	// This a progress bar
	ToolProgressBar progressBar;
	
	// This is a wizard
	StandardWizard wizard;

	// This is the process steps : constructor
	public ProcessImagesFromPointCloudStep(StandardWizard wizard, PanoramaViewer viewer) {
		this.wizard = wizard;
		this.viewer = viewer;
		this.panel = WizardStyle.getPanel();
		WizardStyle.stepTitle(this.panel, getDescription());
		WizardStyle.text(this.panel, Settings.getLanguage(TEXT_1, "Export embedded images in E57 file to original panorama images."), 2);
		// Get task manager
		taskManager = viewer.getTaskManager();
		// Registering makes this step receive every task event. getLabel, processTask and
		// removeTask therefore first filter on the task type and the extension name.
		taskManager.addTaskListener(this);
		// Progress bar
		progressBar = new ToolProgressBar();
		// Button selection
		selectButton = OrbitComponents.createButton(Settings.getLanguage(BUTTON_SELECT, "Select E57 file"));
		selectButton.addActionListener(this);
		// Label
		exportLabel = OrbitComponents.createLabel(Settings.getLanguage(TEXT_2, "Export to panorama images can take some time."));
		// Panel for button
		JPanel innerPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		innerPanel.add(selectButton);
		this.panel.add(innerPanel, VerticalLayout.place(5, true));
		// Panel for progress bar and label
		JPanel progressPanel = OrbitComponents.createPanel(new VerticalLayout());
		progressPanel.add(taskManager.getDelegateJobPanel(this, progressBar, false, 
				true, false), VerticalLayout.place(0, true));
		progressPanel.add(exportLabel, VerticalLayout.place(2, true));
		this.panel.add(progressPanel, VerticalLayout.place(10, true));
	}
	
	/**
	 * Get panorama template folder
	 * @param viewer
	 * @return
	 */
	private static File getPanoramaTemplateFolder(PanoramaViewer viewer) {
		// The result is <extension home>/images_from_pointcloud/templates/panorama, which is the
		// source copied into each new panorama folder.
		File locateFolder = viewer.getContext().getExtensionHome();
		File imagesPointCloudFolder = new File(locateFolder, V2_F_IMAGES_FROM_POINTCLOUD);
		File templatesFolder = new File(imagesPointCloudFolder, V2_F_TEMPLATES);
		return new File(templatesFolder, V2_F_PANORAMA);
	}
	
	/**
	 * Is exporting embedded images to panorama images possible
	 * @param viewer
	 * @return
	 */
	public static boolean canExportEmbeddedImages(PanoramaViewer viewer) {
		File panoramaTemplateFolder = getPanoramaTemplateFolder(viewer);
		// The export is only offered when the template folder is present, because every run starts
		// by copying it.
		return panoramaTemplateFolder.exists();
	}

	/**
	 * Get user name
	 */
	@Override
	public String getUserName() {
		return Settings.getLanguage(NAME, "Pano PC");
	}

	/**
	 * Get description
	 */
	@Override
	public String getDescription() {
		return  Settings.getLanguage(TOOLTIP, "Panoramas from Point Cloud");
	}

	/**
	 * Get step component
	 */
	@Override
	public JComponent getComponent() {
		return this.panel;
	}

	/**
	 * Get help component
	 */
	@Override
	public JComponent getHelpComponent() {
		return null;
	}

	/**
	 * Is enabled
	 */
	@Override
	public boolean isEnabled() {
		return true;
	}

	/**
	 * Is completed
	 */
	@Override
	public boolean isCompleted() {
		return true;
	}

	/**
	 * Step activated (handled in processEvent)
	 */
	@Override
	public void activatedStep() {
	}

	/**
	 * Can proceed ?
	 */
	@Override
	public boolean canProceed() {
		return true;
	}

	/**
	 * Enable select panorama images button on task status
	 */
	private void refreshSelectButton() {
		// While a job of this step is running or queued, no new file can be picked. Once idle, the
		// start and delegate controls are enabled only when an E57 path has been chosen.
		if (taskManager.isProcessing(this)) {
			// There is a task processing or waiting to process
			selectButton.setEnabled(false);
		} else {
			selectButton.setEnabled(true);
			taskManager.enabledComponents(this, e57Path != null);
		}
	}
	
	/**
	 * Process event
	 */
	@Override
	public void processEvent(final String id, final Object argument) {
		// Activate Process 'Images from Point Cloud'
		if (id.equals("activatedStep")) {
			// Skip when a 'Process Images from Point Cloud Step' is processing
			if (!taskManager.isProcessing(this)) {
				// Each activation clears the previous selection, so the controls stay disabled
				// until a file is picked again. This is skipped while a job is running so its
				// state is kept.
				e57Path = null;
				(wizard.getEventManager()).fireCanFinish(true);
				(wizard.getEventManager()).fireCanCancel(true);
				(wizard.getEventManager()).fireStepStatesChange();
				progressBar.getMonitor().resetCancel();
				progressBar.resetTask();
				// Enables/disables on the status
				refreshSelectButton();
			}
		}

		// Cancelled wizard and a 'Process Images from Point Cloud Step' is processing => Cancel
		if (id.equals("cancelledWizard")) {
			// Only when a 'Process Images from Point Cloud Step' is processing
			if (taskManager.isProcessing(this)) {
				String title = Settings.getLanguage(DIALOG_INFO_TITLE, "Process");
				String message = Settings.getLanguage( DIALOG_INFO_MESSAGE_1, "Processing point cloud to images not finished yet.\nThe process will be cancel?");
				MessageDialog.showInfoDialog(panel, message, title);
				// This only raises the cancel flag. The worker thread checks shouldCancel after
				// export and import return and then reports the run as cancelled.
				progressBar.getMonitor().requestCancel();
			}
		}
		
		// Stopped wizard and a 'Process Images from Point Cloud Step' is processing => Delegate
		if (id.equals("stoppedWizard")) {
			// Only when a 'Process Images from Point Cloud Step' is processing
			if (taskManager.isProcessing(this)) {
				String title = Settings.getLanguage(DIALOG_INFO_TITLE, "Process");
				String message = Settings.getLanguage( DIALOG_INFO_MESSAGE_2, "Processing point cloud to images not finished yet.\nProcessing will continue in background.");
				// Stopping the wizard does not cancel the job; it keeps running and only the user
				// is told.
				MessageDialog.showInfoDialog(panel, message, title);
			}
		}
	}

	/**
	 * Finished monitor
	 */
	protected void finishedMonitor() {
		// cancelProcess(this) must come before refreshSelectButton. Otherwise isProcessing would
		// still report the job and the button would stay disabled.
		ManageProjectUtils.finishedAnalyzing(progressBar);
		taskManager.cancelProcess(this);
		refreshSelectButton();
	}

	/**
	 * Cancelled monitor
	 */
	protected void cancelledMonitor() {
		ManageProjectUtils.cancelledAnalyzing(progressBar);
		taskManager.cancelProcess(this);
		refreshSelectButton();
	}
	
	/**
	 * Failed monitor
	 */
	protected void failedMonitor() {
		ManageProjectUtils.failedAnalyzing(progressBar);
		taskManager.cancelProcess(this);
		refreshSelectButton();
	}

	/**
	 * Reset progress state
	 */
	private void resetProgressState() {
		ManageProjectUtils.clearProgressMonitor(progressBar);
		taskManager.cancelProcess(this);
		refreshSelectButton();	}

	/**
	 * Get import locations path, create the import folder if needed
	 * @param propertiesDirectoryName
	 * @return
	 */
	private static String getImportLocationsPath(String propertiesDirectoryName) {
		// The resulting path is <template dir>/import/import_locations.csv. The folder is created
		// here because the export writes the CSV into it.
		File importFolder = new File(propertiesDirectoryName, IMPORT);
		if (!FileSystem.exists(importFolder.getPath())) {
			importFolder.mkdirs();
		}
		File importLocationsFile = new File(importFolder, IMPORT_LOCATIONS_CSV_FILENAME);
		return importLocationsFile.getPath();
	}
	
	/**
	 * Copy panorama templates
	 * @param viewer
	 * @param targetPath
	 */
	private static void copyPanoramaTemplates(PanoramaViewer viewer, String targetPath) {
		try {
			File panoramaTemplateFolder = getPanoramaTemplateFolder(viewer);
			File targetFolder = new File(targetPath);
			// A failed copy is only logged. The caller goes on with CRS substitution and export.
			Files.copyDirectory(panoramaTemplateFolder, targetFolder,  true, null, true);
		} catch (Exception e) {
			Message.printError(TAG, e, "Error while copy directory.");
		}	
	}
	
	/**
	 * Delete panorama images
	 * @param targetPath
	 * @param panoramaExtension
	 */
	protected static void deleteExistingPanoramaImages(String targetPath, String panoramaExtension) {
		try {
			File originalFolder = new File(targetPath);
			String [] filenames = Files.listFiles(originalFolder, "*" + panoramaExtension, false);
			for (int i = 0; i < filenames.length; i++) {
				String panoramaImageFilename = filenames[i];
				// The file is released from the file monitor before deletion, so a handle the
				// monitor holds does not block the delete. Each failure aborts the remaining
				// deletions but is only logged.
				FileMonitor.releaseFile(panoramaImageFilename);
				Files.deleteFile(new File(panoramaImageFilename), false);
			}	
		} catch (Exception e) {
			Message.printError(TAG, e, "Error while delete existing panorama images.");
		}
	}
	
	/**
	 * Delete panorama location file if there is one.
	 */
	protected static void deletePanoramaLocationFile(String locationsDirectory) {
		try {
			// Only locations.ovt directly inside the panorama folder is removed, so the import
			// builds a fresh one.
			File locationsFile = new File(locationsDirectory, LOCATIONS_OVT_FILE);
			if (FileSystem.exists(locationsFile.getPath())) {
				FileMonitor.releaseFile(locationsFile.getPath());
				Files.deleteFile(new File(locationsFile.getPath()), false);
			}
		} catch (Exception e) {
			Message.printError(TAG, e, "Error while delete existing panorama location file.");
		}
	}
	
	/**
	 * Process directory with {@code {PARAM_CRS}}
	 * @param e57Path
	 * @param localTemplateDirectory
	 */
	protected static void processDirectoryWithTemplateParameterCRS(String e57Path, String localTemplateDirectory) {
		try {
			// The CRS comes from the resource stored next to the E57 file. When there is none, the
			// copied templates keep the literal {PARAM_CRS} text and the run still continues.
			String crsSridName = DataSetCRS.getResourceCRS(e57Path);
			if (crsSridName == null) {
				Message.printWarning(TAG, "No CRS found in ord file next E57 file.");
				return;
			}
			Properties properties = new Properties();
			// The key includes the braces because it is the literal placeholder text replaced
			// inside the template files.
			properties.setProperty("{PARAM_CRS}", crsSridName);
			File localTemplateDir = new File(localTemplateDirectory);
			TemplateParameters.processDirectory(localTemplateDir, properties);		
		} catch (Exception e) {
			Message.printError(TAG, e, "Error while process directory with template parameter CRS.");
		}
	}
	
	// ----------------------
	// Launch process task
	// ----------------------
	/**
	 * Get label (runnable state)
	 */
	@Override
	public String getLabel(ProcessTask event) {
		try {
			String extensionName = viewer.getContext().getExtensionHome().getName();
			// Returning null tells the task manager that this listener does not label the event.
			// Only tasks of this type get a label or one of the error texts below.
			if (!TaskSeriesManager.correctTaskType(event, extensionName, PROCESS_IMAGES_FROM_POINTCLOUD)) {
				return null;
			}
			File mappingResourceFile = event.getRunFile();
			if (mappingResourceFile == null || !FileSystem.exists(mappingResourceFile.getPath()) ) {
				return "No Mapping Resource file found";
			}
			String taskId = event.getTaskId();
			File targetTaskIdFile = TaskSeriesManager.getTargetTaskIdFile(taskId, PROPERTIES_INI_FILE);
			if (targetTaskIdFile == null) {
				return "No properties file found";
			}
			Properties properties = Resources.getProperties(targetTaskIdFile.getPath());
			if (properties == null) {
				return "No properties found";
			}
			return TaskSeriesManager.MESSAGE_3;
		} catch (Exception e) {
			Message.printError(TAG, e, "Error while get label '" + PROCESS_IMAGES_FROM_POINTCLOUD + "'");
		}
		return null;
	}
	
	/**
	 * Process task
	 */
	@Override
	public void processTask(ProcessTask event) {
		String extensionName = viewer.getContext().getExtensionHome().getName();
		if (!TaskSeriesManager.correctTaskType(event, extensionName, PROCESS_IMAGES_FROM_POINTCLOUD)) {
			return;
		}
		try {
			// Get the Mapping Resource, need it first
			String mappingResourceLocation = event.getRunFile().getPath();
			Message.print(TAG, "Mapping Resource location : " + mappingResourceLocation);

			ProgressMonitor progressMonitor = event.getProgressMonitor();
			
			// Get setting file and project
			Project project = viewer.getRun(mappingResourceLocation);
			if (project != null) {
				boolean failed = false;
				// Get task-Id file
				try {
					ImportTask importTask = event.getImportTask();
					String taskId = importTask.getId();
					File targetTaskIdFile = TaskSeriesManager.getTargetTaskIdFile(taskId, PROPERTIES_INI_FILE);
					if (targetTaskIdFile != null) {
						// get properties with the path of the e57-file
						Properties properties = Resources.getProperties(targetTaskIdFile.getPath());
						String e57Path = properties.getProperty(E57_PROPERTY, null);
						Message.print(TAG, "E57 file : " + e57Path);
						// The stored path must be non-blank and still exist on disk. The file can
						// have been moved since the task was saved.
						if (e57Path != null && e57Path.trim().length() != 0 && FileSystem.exists(e57Path)) {
							// Panorama name
							String newPanoramaImportName = PANORAMA + "1";
							// Locate folders
							String localTemplateDirectory = project.getProjectDirectoryName() + "/" + newPanoramaImportName;
							// Copy panorama templates
							copyPanoramaTemplates(viewer, localTemplateDirectory);
							// Process new panorama template directory
							processDirectoryWithTemplateParameterCRS(e57Path, localTemplateDirectory);
							String importLocationsPath = getImportLocationsPath(localTemplateDirectory);
							Message.print(TAG, "CSV locations file : " + importLocationsPath);
							// Locate the 'original' folder
							String panoramaOriginalDirectory = localTemplateDirectory + "/" + ORIGINAL;
							Message.print(TAG, "Panorama original directory : " + panoramaOriginalDirectory);
							// Get image extension
							String panoramaExtension = project.getPhotoFileExtension();
							Message.print(TAG, "Image extension : " + panoramaExtension);
							Message.print(TAG, "Target task-id file is " + targetTaskIdFile.getAbsolutePath());
							// Remove existing panorama images
							deleteExistingPanoramaImages(panoramaOriginalDirectory, panoramaExtension);
							// Remove location file if it already exits
							deletePanoramaLocationFile(localTemplateDirectory);
							// Do export e57 file to panorama images
							ExportVirtualImages.createImagesRowColumn(e57Path, importLocationsPath, panoramaOriginalDirectory, panoramaExtension, progressMonitor);
							// Import the positions of the new images
							ImportPhotoPositions2.importPhotos(newPanoramaImportName, project, new Properties(), new StatusList(), progressMonitor);
						} else {
							Message.print(TAG, "Processing images from point cloud failed, no e57 file found");
							event.setProgress(TaskSeriesManager.PROGRESS_FAILED);
							failed = true;
						}
					} else {
						Message.print(TAG, "Processing images from point cloud failed, no target task-id file found");
						event.setProgress(TaskSeriesManager.PROGRESS_FAILED);
						failed = true;
					}
				} catch(Exception e) {
					Message.printError(TAG, e, "Process images from point cloud not successful");
					event.setProgress(TaskSeriesManager.PROGRESS_FAILED);
					failed = true;
				}
				// Close project
				project.close();
				// Has the current progress monitor been cancelled?
				if (failed) {
					Message.print(TAG, "Process images from point cloud not successful");
				} else if (progressMonitor.shouldCancel()) {
					Message.print(TAG, "Cancelled images from point cloud processing");
					event.setProgress(TaskSeriesManager.PROGRESS_CANCELLED);
				} else {
					Message.print(TAG, "Process images from point cloud successful");
					event.setProgress(TaskSeriesManager.PROGRESS_READY);
				}
			} else {
				Message.print(TAG, "Processing images from point cloud failed, no Mapping Resource found");
				event.setProgress(TaskSeriesManager.PROGRESS_FAILED);
			}
		} catch (Exception e) {
			Message.printError(TAG, e, "Error while process task '" + PROCESS_IMAGES_FROM_POINTCLOUD + "'");
		}
	}

	/**
	 * Remove process task
	 */
	@Override
	public void removeTask(ProcessTask event) {
		String extensionName = viewer.getContext().getExtensionHome().getName();
		if (!TaskSeriesManager.correctTaskType(event, extensionName, PROCESS_IMAGES_FROM_POINTCLOUD)) {
			return;
		}
	}
	
	/**
	 * Save process task
	 * @return
	 */
	private boolean saveProcessTask() {
		try {
			MoMaDataType momaDataType = viewer.getContext().getProjectDataType();
			if (momaDataType == null) {
				return false;
			}
        	String projectFilename = momaDataType.getProject().getProjectFile().getPath();
        	String extensionName = viewer.getContext().getExtensionHome().getName();
			String taskId = taskManager.saveTask(extensionName, PROCESS_IMAGES_FROM_POINTCLOUD, projectFilename, null, new Date());
			// A non-null id means the task was created. Its properties.ini then gets the E57 path
			// under key "e57", which processTask reads back.
			if ( taskId != null) {
				File targetTaskIdFile = TaskSeriesManager.getTargetTaskIdFile(taskId, PROPERTIES_INI_FILE);
				if (targetTaskIdFile == null) {
					throw new RuntimeException("ProcessImagesFromPointCloudStep : Unable to get target task-id file!");
				}
				Properties properties = new Properties();
				// Properties is a Hashtable and rejects a null value with a NullPointerException.
				// That lands in the catch and returns false. The delegate control is enabled only
				// once a path is chosen.
				properties.put(E57_PROPERTY, e57Path);
				String comment = "Process Images from Point Cloud";
				Resources.setProperties(targetTaskIdFile.getPath(), properties, comment);
				// Reloads the task list so the newly saved task is picked up.
				taskManager.init();
			}
			return taskId != null;
		} catch (Exception e) {
			Message.printError(TAG, e, "Error while save task " + PROCESS_IMAGES_FROM_POINTCLOUD + "'");
		}
		return false;	
	}
	
	/**
	 * Delegate task
	 */
	@Override
	public boolean delegateTo() {
		Message.print(TAG, "Save Process 'Images from Point Cloud'");
		return saveProcessTask();
	}
	
	/**
	 * Start task now
	 */
	@Override
	public boolean startNow() {
		Message.print(TAG, "Start Process 'Images from Point Cloud'");
		// Get project
		MoMaDataType momaDataType = viewer.getContext().getProjectDataType();
		if (momaDataType == null) {
			resetProgressState();
		} else {
			Project project = momaDataType.getProject();
			if (project == null) {
				resetProgressState();
			} else {
				Message.print(TAG, "Start processing images from point cloud for project '" + project.getProjectFileName() + "'");
				// Version-1 projects are refused because the panorama folder layout used here
				// exists only from version 2 on.
				if (project.isVersion1()) {
					// Only on version-2 or version-3
					Message.print(TAG, "No version-2 or version-3 project");
					String title = Settings.getLanguage(DIALOG_INFO_TITLE, "Process");
					String message = Settings.getLanguage( DIALOG_INFO_MESSAGE_3, "We need a version-2 or version-3 project");
					MessageDialog.showInfoDialog(panel, message, title);
					resetProgressState();
				} else {
					// Refresh the select button
					refreshSelectButton();
					// Process
					// --------
					// Get e57 path
					String e57Path = this.e57Path;
					Message.print(TAG, "E57 file : " + e57Path);
					// Panorama name
					String newPanoramaImportName = PANORAMA + "1";
					// Locate folders
					String localTemplateDirectory = project.getProjectDirectoryName() + "/" + newPanoramaImportName;
					// Copy panorama templates
					copyPanoramaTemplates(viewer, localTemplateDirectory);
					// Process new panorama template directory
					processDirectoryWithTemplateParameterCRS(e57Path, localTemplateDirectory);
					String importLocationsPath = getImportLocationsPath(localTemplateDirectory);
					Message.print(TAG, "CSV locations file : " + importLocationsPath);
					// Locate the 'original' folder
					String panoramaOriginalDirectory = localTemplateDirectory + "/" + ORIGINAL;
					Message.print(TAG, "Panorama original directory : " + panoramaOriginalDirectory);
					// Get image extension
					String panoramaExtension = project.getPhotoFileExtension();
					Message.print(TAG, "Image extension : " + panoramaExtension);
					// Do the process
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							ProgressMonitor progressMonitor = progressBar.getMonitor();
							try {
								// Remove existing panorama images
								deleteExistingPanoramaImages(panoramaOriginalDirectory, panoramaExtension);
								// Remove location file if it already exits
								deletePanoramaLocationFile(localTemplateDirectory);
								// Do export e57 file to panorama images
								ExportVirtualImages.createImagesRowColumn(e57Path, importLocationsPath, panoramaOriginalDirectory, panoramaExtension, progressMonitor);
								// Import the positions of the new images
								ImportPhotoPositions2.importPhotos(newPanoramaImportName, project, new Properties(), new StatusList(), progressMonitor);
								// Has the current progress monitor been cancelled?
								if (progressMonitor.shouldCancel()) {
									Message.print(TAG, "Cancelled images from point cloud processing");
									cancelledMonitor();
								} else {
									Message.print(TAG, "Process images from point cloud successful");
									finishedMonitor();
								}
							} catch (Exception e) {
								Message.printError(TAG, e, "Process images from point cloud not successful");
								failedMonitor();
							}
						}					
					});
					thread.start();
				}
			}
		}
		// This always returns true, including when no project is open or the project is version 1.
		// In those cases only the progress state is reset.
		return true;
	}

	/**
	 * Cancel process task
	 * @return
	 */
	private boolean cancelProcessing() {
		try {
			// Cancel the process
			progressBar.getMonitor().requestCancel();
			return true;	
		} catch (Exception e) {
			Message.printError(TAG, e, "Error while cancelling process images from point cloud");
		}
		return false;
	}

	/**
	 * Cancel now the process task 
	 */
	@Override
	public boolean cancelNow() {
		Message.print(TAG, "Cancel Process 'Images from Point Cloud'");
		return cancelProcessing();
	}

	/**
	 * Can also stop now ( working in background).
	 */
	@Override
	public boolean stopNow() {
		// A job started with startNow cannot be handed over to the background task manager.
		return false;
	}

	/**
	 * Can do something
	 */
	@Override
	public boolean canDelegateToOrStartNow() {
		return true;
	}

	/**
	 * Select the E57 file
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == selectButton) {
			// Select e57 file path
			String path = FileSelection.selectReadFile(Settings.getLanguage(SELECT_TITLE, "Select E57 file"), null, null, new String[] { "e57" }, new String[] { "ASTM E57 format" });
			// The path is cleared first, so cancelling the dialog or picking another file drops an
			// earlier selection.
			e57Path = null;
			// The extension is matched in any letter case, so a name ending in ".E57" is accepted.
			if (path != null && path.toLowerCase().endsWith(".e57")) {
				e57Path = path;
			}
			refreshSelectButton();
		}
	}
}
