/*
 * Splits the images of a panorama project into planar images, as one step of a wizard. The work
 * runs either at once, on a background thread started by startNow, or later, through a task that
 * saveProcessTask saves with its parameters and that the task manager hands back to processTask.
 * Both paths follow the same order: choose a planar directory, copy the template directory into
 * it, fill in the CRS and camera parameters, delete old planar images and the planar locations
 * file, call PlanarsFromPanorama.createPlanars, then import the results with
 * ImportPhotoPositions2. The UI fields hold the parameters, and saveProcessTask writes them under
 * keys that processTask reads back, with fallbacks equal to the fields' initial values. The
 * progress bar's monitor carries cancellation requests to the running work, and the monitor
 * callbacks report the outcome, call taskManager.cancelProcess and refresh which controls are
 * enabled.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.panorama.PlanarsFromPanorama;
import com.torvibex.app.ext.publisher.util.TemplateParameters;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This step will split a panorama image into multiple planar images.
 */
public final class ProcessPlanarsFromPanoramaStep implements IDelegateJobListener, ITaskListener, I_WizardStep2 {
    /**
     * Name of the panorama base directory.
     */
    private final static String PANORAMA_BASE_NAME = "panorama";

    /**
     * File name of the locations definition parent file.
     */
    private final static String LOCATIONS_FILENAME = "locations.ovt";

    /**
     * File name of the import locations definition file.
     */
    private final static String IMPORT_LOCATIONS_FILENAME = "import_locations.csv";

    /**
     * Planar directory name.
     */
    private final static String PLANAR_DIRECTORY_NAME = "planar";

    /**
     * Planar default directory name for one time processing.
     */
    private final static String PLANAR_DEFAULT_DIRECTORY_NAME = "planar1";

    /**
     * The wizard in which is this step.
     */
    StandardWizard wizard;

    /**
     * Supplies the extension context (extension home, current project data type), the task
     * manager, and getRun, which opens a project from a saved task's resources path.
     */
    private PanoramaViewer panoramaViewer;

    /**
     * Taken from the viewer in the constructor, which registers this step as a task listener. That
     * is why getLabel, processTask and removeTask must first filter out tasks of other types.
     * isProcessing(this) decides control enabling and the wizard messages.
     */
    private TaskManager taskManager;

    /**
     * Label for the Info text.
     */
    private JLabel infoLabel;

    /**
     * Progress bar.
     */
    ToolProgressBar progressBar;

    /**
     * The step panel.
     */
    private JPanel stepPanel;

    /**
     * Read with getInteger as the number of planars passed to createPlanars. It starts at 4, the
     * same fallback processTask uses for planar_count.
     */
    private ONumericTextField planarCountField;

    /**
     * Read with getDouble as the tilt. It is written into the import locations file and passed to
     * createPlanars, and it starts at 0.0.
     */
    private ONumericTextField tiltField;

    /**
     * Field of view in the same role as the tilt. It starts at 90.0, matching the fallback for the
     * fov key.
     */
    private ONumericTextField fovField;

    /**
     * Planar image width in pixels, read with getInteger. It starts at 1000, like the height field
     * below.
     */
    private ONumericTextField widthField;

    /**
     * Planar image height in pixels. It goes to the import locations file as the camera height and
     * to createPlanars.
     */
    private ONumericTextField heightField;

    /**
     * Its state is passed as ignoreOrientations to createPlanars, and saved as ignore_orientations
     * for a delegated task.
     */
    private JCheckBox excludeOrientationsBox;

    /**
     * When selected, every run reuses the directory planar1 and deletes its old planar images.
     * When cleared, getPlanarDirectoryName picks the next unused planarN directory.
     */
    private JCheckBox replacePlanarsBox;

    /**
     * Create a new ProcessPlanarsFromPanoramaStep.
     *
     * @param wizard Wizard
     * @param panoramaViewer Panorama viewer
     */
    public ProcessPlanarsFromPanoramaStep(final StandardWizard wizard, final PanoramaViewer panoramaViewer) {
        // The wizard is kept for its event manager, through which this step enables or disables
        // finish and cancel.
        this.wizard = wizard;

        this.panoramaViewer = panoramaViewer;

        // The local alias refers to the same object as this. It is used for every field assignment
        // below.
        final ProcessPlanarsFromPanoramaStep processPlanarStep = this;

        processPlanarStep.stepPanel = WizardStyle.getPanel();
        WizardStyle.stepTitle(processPlanarStep.stepPanel, getDescription());
        WizardStyle.text(processPlanarStep.stepPanel, Settings.getLanguage("ext_panorama.process.planars_from_panorama.text1", "Splits a panorama image into a series of planar images."), 2);

        // The task manager must be fetched before the delegate job panel is built further down,
        // because that call reads the taskManager field.
        processPlanarStep.taskManager = processPlanarStep.panoramaViewer.getTaskManager();
        processPlanarStep.taskManager.addTaskListener(processPlanarStep);

        processPlanarStep.progressBar = new ToolProgressBar();
        processPlanarStep.infoLabel = OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.process.planars_from_panorama.text2", "Split into multiple planar images can take some time."));
        // The initial values match the fallbacks in processTask (4, 0.0, 90.0, 1000, 1000), so a
        // saved task and an immediate run agree when a key is missing.
        processPlanarStep.planarCountField = OrbitComponents.createNumericTextField(4.0, 3, 6);
        processPlanarStep.tiltField = OrbitComponents.createNumericTextField(0.0, 6, 6);
        processPlanarStep.fovField = OrbitComponents.createNumericTextField(90.0, 6, 6);
        processPlanarStep.widthField = OrbitComponents.createNumericTextField(1000.0, 3, 6);
        processPlanarStep.heightField = OrbitComponents.createNumericTextField(1000.0, 3, 6);

        // first of all, add the parameters
        final JPanel parametersPanel = OrbitComponents.createPanel(new TableLayout(2, new Insets(0, 0, 0, 0), 5, 2));
        parametersPanel.add(OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.process.planars_from_panorama.planar_count", "Planar count") + " : "));
        parametersPanel.add(processPlanarStep.planarCountField);

        parametersPanel.add(OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.process.planars_from_panorama.tilt", "Tilt") + " : "));
        parametersPanel.add(processPlanarStep.tiltField);

        parametersPanel.add(OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.process.planars_from_panorama.fov", "FOV") + " : "));
        parametersPanel.add(processPlanarStep.fovField);

        parametersPanel.add(OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.process.planars_from_panorama.width", "Width") + " : "));
        parametersPanel.add(processPlanarStep.widthField);

        parametersPanel.add(OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.process.planars_from_panorama.height", "Height") + " : "));
        parametersPanel.add(processPlanarStep.heightField);

        final JPanel parameterPanelWrapper = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        parameterPanelWrapper.add(parametersPanel);

        // The parameter grid is centred by a zero-gap FlowLayout wrapper and placed in the step
        // panel's vertical layout.
        processPlanarStep.stepPanel.add(parameterPanelWrapper, VerticalLayout.place(2, true));

        // add the special options
        processPlanarStep.excludeOrientationsBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.process.planars_from_panorama.checkbox.exclude_orientations", "Exclude Orientations"));
        // Orientations are kept by default. Replacing is on by default, so repeated runs overwrite
        // planar1 instead of creating new directories.
        processPlanarStep.excludeOrientationsBox.setSelected(false);
        processPlanarStep.replacePlanarsBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.process.planars_from_panorama.checkbox.replace", "Replace Planars"));
        processPlanarStep.replacePlanarsBox.setSelected(true);

        final JPanel checkboxPanel = OrbitComponents.createPanel(new HorizontalLayout());
        checkboxPanel.add(processPlanarStep.excludeOrientationsBox, HorizontalLayout.place(0));
        checkboxPanel.add(processPlanarStep.replacePlanarsBox, HorizontalLayout.place(20));

        final JPanel checkboxPanelWrapper = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        checkboxPanelWrapper.add(checkboxPanel);

        processPlanarStep.stepPanel.add(checkboxPanelWrapper, VerticalLayout.place(2, true));

        // Composition
        final JPanel tmp = OrbitComponents.createPanel(new VerticalLayout());
        // The delegate job panel gets this step as its listener and the shared progressBar. That
        // progress bar's monitor is what the background thread reports to and what
        // cancelProcessing sets.
        tmp.add(taskManager.getDelegateJobPanel(processPlanarStep, processPlanarStep.progressBar, false, true, false), VerticalLayout.place(0, true));
        tmp.add(processPlanarStep.infoLabel, VerticalLayout.place(2, true));
        processPlanarStep.stepPanel.add(tmp, VerticalLayout.place(5, true));
    }

    /**
     * Get the template parent file for planar splitting.
     *
     * @param panoramaViewer Panorama viewer.
     * @return Planar template directory.
     */
    private static File getPlanarTemplateFile(final PanoramaViewer panoramaViewer) {
        // Builds <extension home>/planars_from_panorama/templates/planar. Its contents are copied
        // into each planar directory before processing.
        final File extensionHome = panoramaViewer.getContext().getExtensionHome();
        final File parentFolder = new File(extensionHome, "planars_from_panorama");
        final File templateHomeDirectory = new File(parentFolder, "templates");
        return new File(templateHomeDirectory, PLANAR_DIRECTORY_NAME);
    }

    /**
     * Look if we can split a panorama image into multiple planar images.
     *
     * @return True if we can create planar images
     */
    public static boolean canSplitPanoramaImages(final PanoramaViewer panoramaViewer) {
        final File planarTemplateParent = getPlanarTemplateFile(panoramaViewer);
        // Only checks that the template directory exists; an empty template directory still yields
        // true.
        return planarTemplateParent.exists();
    }

    @Override
    public String getUserName() {
        // Short name for this step, taken from the language settings with an English fallback.
        return Settings.getLanguage("ext_panorama.process.planars_from_panorama.name", "Planar Pano");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("ext_panorama.process.planars_from_panorama.tooltip", "Planars from Panorama");
    }

    @Override
    public JComponent getComponent() {
        return this.stepPanel;
    }

    @Override
    public JComponent getHelpComponent() {
        // This step offers no help component.
        return null;
    }

    @Override
    public boolean isEnabled() {
        // The step never blocks the wizard. Enabled, completed and canProceed all return true,
        // whether or not a job is running.
        return true;
    }

    @Override
    public boolean isCompleted() {
        return true;
    }

    @Override
    public void activatedStep() {
    }

    @Override
    public boolean canProceed() {
        return true;
    }

    /**
     * Enabled or disabled the controls.
     */
    private void updateControlsEnabled() {
        // All seven inputs are locked while the task manager reports this step as processing, so
        // parameters cannot change under a running job. startNow and the monitor callbacks call
        // this to refresh the state.
        if (this.taskManager.isProcessing(this)) {
            this.planarCountField.setEnabled(false);
            this.tiltField.setEnabled(false);
            this.fovField.setEnabled(false);
            this.widthField.setEnabled(false);
            this.heightField.setEnabled(false);
            this.excludeOrientationsBox.setEnabled(false);
            this.replacePlanarsBox.setEnabled(false);
        } else {
            this.planarCountField.setEnabled(true);
            this.tiltField.setEnabled(true);
            this.fovField.setEnabled(true);
            this.widthField.setEnabled(true);
            this.heightField.setEnabled(true);
            this.excludeOrientationsBox.setEnabled(true);
            this.replacePlanarsBox.setEnabled(true);
        }
    }

    @Override
    public void processEvent(String actionCommand, Object object) {
        // On activation the wizard state and monitor are reset only when nothing is running.
        // Without the resetCancel, a cancel requested earlier would still be pending and would
        // stop the next run at once.
        if (actionCommand.equals("activatedStep")) {
            if (!this.taskManager.isProcessing(this)) {
                this.wizard.getEventManager().fireCanFinish(true);
                this.wizard.getEventManager().fireCanCancel(true);
                this.wizard.getEventManager().fireStepStatesChange();

                // reset progress monitor
                this.progressBar.getMonitor().resetCancel();
                this.progressBar.resetTask();
            }
        } else if (actionCommand.equals("deactivatedStep")) {
            // nothing to do here
        } else if (actionCommand.equals("cancelledWizard")) {
            // Cancelling the wizard during a run shows an information dialog first, then requests
            // cancellation on the shared monitor. The background thread sees this through
            // shouldCancel once createPlanars and the import return.
            if (this.taskManager.isProcessing(this)) {
                final String dialogTitle = Settings.getLanguage("ext_panorama.process.planars_from_panorama.dialog.title", "Process");
                final String dialogMessage = Settings.getLanguage("ext_panorama.process.planars_from_panorama.dialog.message1", "Processing into multiple planar images not finished yet.\nThe process will be cancel?");

                MessageDialog.showInfoDialog(this.stepPanel, dialogMessage, dialogTitle);

                // Request Cancel
                this.progressBar.getMonitor().requestCancel();
            }
        } else if (actionCommand.equals("stoppedWizard")) {
            // Stopping the wizard only informs the user; no cancel is requested, so the background
            // thread keeps running.
            if (this.taskManager.isProcessing(this)) {
                final String dialogTitle = Settings.getLanguage("ext_panorama.process.planars_from_panorama.dialog.title", "Process");
                final String dialogMessage = Settings.getLanguage("ext_panorama.process.planars_from_panorama.dialog.message2", "Processing into multiple planar images not finished yet.\nProcessing will continue in background.");

                MessageDialog.showInfoDialog(this.stepPanel, dialogMessage, dialogTitle);
            }
        }
    }

    /**
     * The progress monitor is finished.
     */
    protected final void finishedMonitor() {
        // Called from the background thread after a successful run. It tells the task manager this
        // step's process ended and re-enables the inputs.
        ManageProjectUtils.finishedAnalyzing(this.progressBar);
        this.taskManager.cancelProcess(this);
        updateControlsEnabled();
    }

    /**
     * The progress monitor is cancelled.
     */
    protected final void cancelledMonitor() {
        // Reached when createPlanars succeeded but the monitor reports a cancel request
        // afterwards.
        ManageProjectUtils.cancelledAnalyzing(this.progressBar);
        this.taskManager.cancelProcess(this);
        updateControlsEnabled();
    }

    /**
     * The progress monitor failed.
     */
    protected final void failedMonitor() {
        // Reached when createPlanars returns false or the background thread throws.
        ManageProjectUtils.failedAnalyzing(this.progressBar);
        this.taskManager.cancelProcess(this);
        updateControlsEnabled();
    }

    /**
     * Reset the UI to default processing state.
     */
    private void resetProcessing() {
        // reset progress monitor
        ManageProjectUtils.clearProgressMonitor(this.progressBar);
        // Used by the early exits in startNow, which return before any thread is started.
        this.taskManager.cancelProcess(this);
        updateControlsEnabled();
    }

    /**
     * Get the path of the locations file (with parent) for the current panorama
     * project.
     *
     * @param project Project to process.
     * @return Location file path.
     */
    private static String getLocationsFile(final Project project) {
        // Always the panorama1 subdirectory, whatever planar directory is chosen. For a project
        // directory named /data/p the result is /data/p/panorama1/locations.ovt.
        final String panoramaDirectory = project.getProjectDirectoryName() + "/" + PANORAMA_BASE_NAME + "1";
        final String locationsFile = panoramaDirectory + "/" + LOCATIONS_FILENAME;
        return locationsFile;
    }

    /**
     * Get the file path of the import locations (CSV).
     *
     * @param panoramaPlanarDirectory The current panorama planar directory.
     * @return Import locations file.
     */
    private static String getImportLocationsFile(final String panoramaPlanarDirectory) {
        // Creates the import directory if it is missing but not the CSV file itself. For
        // /data/p/planar1 it returns /data/p/planar1/import/import_locations.csv.
        final File importFile = new File(panoramaPlanarDirectory, "import");
        if (!FileSystem.exists(importFile.getPath())) {
            importFile.mkdirs();
        }
        return new File(importFile, IMPORT_LOCATIONS_FILENAME).getPath();
    }

    /**
     * Copy the templates files to the panorama planar directory.
     *
     * @param panoramaViewer Panorama viewer.
     * @param panoramaPlanarDirectory The current panorama planar directory.
     */
    private static void copyTemplates(final PanoramaViewer panoramaViewer, final String panoramaPlanarDirectory) {
        try {
            // Copies the template directory into the planar directory. A failed copy is only
            // logged, so the caller goes on with whatever files are present.
            Files.copyDirectory(getPlanarTemplateFile(panoramaViewer), new File(panoramaPlanarDirectory), true, null, true);
        } catch (Exception exc) {
            Message.printError(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), exc, "Error while copy directory.");
        }
    }

    /**
     * Delete existing planar images.
     *
     * @param planarOriginalDirectory The current panorama planar original
     * directory.
     * @param planarExtension The extension name for planar file types.
     */
    protected static void deleteExistingPlanarImages(final String planarOriginalDirectory,
            final String planarExtension) {
        try {
            final File planarDir = new File(planarOriginalDirectory);
            // Builds a wildcard from the project's photo extension; for an extension of .jpg the
            // pattern is *.jpg. Each file is released from FileMonitor before it is deleted. An
            // exception stops the remaining deletions and is only logged.
            final String[] planarFiles = Files.listFiles(planarDir, "*" + planarExtension, false);
            for (int i = 0; i < planarFiles.length; i = i + 1) {
                final String planarFile = planarFiles[i];
                FileMonitor.releaseFile(planarFile);
                final File currentPlanar = new File(planarFile);
                Files.deleteFile(currentPlanar, false);
            }
        } catch (Exception exc) {
            Message.printError(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), exc, "Error while delete existing planar images.");
        }
    }

    /**
     * Delete the planar location file in the current panorama planar directory.
     *
     * @param panoramaPlanarDirectory The current panorama planar directory.
     */
    protected static void deletePlanarLocationFile(final String panoramaPlanarDirectory) {
        try {
            // Deletes only the locations file inside the planar directory. The panorama1 locations
            // file used as input is left alone.
            final File locationsFile = new File(panoramaPlanarDirectory, LOCATIONS_FILENAME);
            if (FileSystem.exists(locationsFile.getPath())) {
                FileMonitor.releaseFile(locationsFile.getPath());
                final File planarLocationFile = new File(locationsFile.getPath());
                Files.deleteFile(planarLocationFile, false);
            }
        } catch (Exception exc) {
            Message.printError(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), exc, "Error while delete existing planar location file.");
        }
    }

    /**
     * Process the data type directory with known template parameter (CRS).
     *
     * @param panoramaProjectFile The current panorama project file
     * @param panoramaPlanarDirectory The current panorama planar directory.
     */
    private static void processDirectoryTemplates(final String panoramaProjectFile, final String panoramaPlanarDirectory) {
        try {
            // Both callers pass the panorama locations file, read here as a PhotoProject to get
            // its CRS. Every {PARAM_CRS} placeholder in the planar directory's files is then
            // replaced with that CRS.
            final PhotoProject project = PhotoProject.readFromFile(panoramaProjectFile);
            final Properties parameters = new Properties();
            parameters.setProperty("{PARAM_CRS}", project.getCRS());
            TemplateParameters.processDirectory(new File(panoramaPlanarDirectory), parameters);
        } catch (Exception exc) {
            Message.printError(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), exc, "Error while process directory with template parameter CRS.");
        }
    }

    /**
     * Process the data type directory with known parameters.
     *
     * @param panoramaPlanarDirectory The current panorama planar directory.
     * @param tilt Tilt value.
     * @param fov FOV value.
     * @param width Image width.
     * @param height Image height.
     */
    private static void processImportLocations(final File panoramaPlanarDirectory, final double tilt, final double fov,
            final int width, final int height) {
        try {
            // If MappingFileUtil finds no import locations file, an error is logged and no
            // parameters are written; the caller carries on regardless.
            final File csvFile = MappingFileUtil.getImportLocationsOrd(panoramaPlanarDirectory);
            if (csvFile == null) {
                Message.printError(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Can't process import locations ord file with parameters!");
                return;
            }

            final Properties parameters = new Properties();
            // Placeholder names are derived from the PhotoAttributes names through
            // getTemplateParameterName. Values are written as text, for example a fov of 90.0
            // becomes "90.0" and a width of 1000 becomes "1000".
            parameters.setProperty(TemplateParameters.getTemplateParameterName(PhotoAttributes.CAMERA_DELTA_TILT.getName()), Double.toString(tilt));
            parameters.setProperty(TemplateParameters.getTemplateParameterName(PhotoAttributes.CAMERA_FOV.getName()), Double.toString(fov));
            parameters.setProperty(TemplateParameters.getTemplateParameterName(PhotoAttributes.CAMERA_WIDTH.getName()), Integer.toString(width));
            parameters.setProperty(TemplateParameters.getTemplateParameterName(PhotoAttributes.CAMERA_HEIGHT.getName()), Integer.toString(height));
            TemplateParameters.processFile(csvFile, parameters);
        } catch (Exception exc) {
            Message.printError(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), exc, "Error while process import locations ord file with parameters.");
        }
    }

    /**
     * Get the planar data type directory. If we replace planar images, the
     * directory must be every time the same, if we do not replace, we take the
     * next possible directory name.
     *
     * @param replace Should replace the planar images.
     * @param project Panorama project.
     * @return The directory name (without total path) for the current planar
     * images.
     */
    private static String getPlanarDirectoryName(final boolean replace, final Project project) {
        // With replace set, the name is always planar1. Otherwise numbering starts at 1 and
        // increases while a directory of that name exists, so with planar1 and planar2 present the
        // result is planar3. If none exists, planar1 is returned even without replace.
        if (replace) {
            return PLANAR_DEFAULT_DIRECTORY_NAME;
        } else {
            int currentNumber = 1;
            String planarDirectoryName = PLANAR_DIRECTORY_NAME + currentNumber;
            final File projectDirectory = project.getProjectDirectory();
            File currentPlanarDirectory = new File(projectDirectory, planarDirectoryName);
            while (currentPlanarDirectory.exists()) {
                currentNumber = currentNumber + 1;
                planarDirectoryName = PLANAR_DIRECTORY_NAME + currentNumber;
                currentPlanarDirectory = new File(projectDirectory, planarDirectoryName);
            }

            return planarDirectoryName;
        }
    }

    @Override
    public String getLabel(final ProcessTask task) {
        try {
            // Tasks belonging to other extensions or other processes return null here, so this
            // listener provides no label for them.
            if (!TaskSeriesManager.correctTaskType(task,
                    this.panoramaViewer.getContext().getExtensionHome().getName(),
                    "Process_Planars_From_Panorama")) {
                return null;
            }

            // Get Resources file
            final File runFile = task.getRunFile();
            // Each missing prerequisite (run file, task-id properties file, readable properties)
            // returns a readable reason instead of the ready label.
            if (runFile == null || !FileSystem.exists(runFile.getPath())) {
                return "No Mapping Resource file found";
            }

            // Get properties file
            final String taskId = task.getTaskId();
            final File propertiesFile = TaskSeriesManager.getTargetTaskIdFile(taskId, "properties.ini");
            if (propertiesFile == null) {
                return "No properties file found";
            }

            // Get the properties
            final Properties properties = Resources.getProperties(propertiesFile.getPath());
            if (properties == null) {
                return "No properties found";
            }

            // ready to process
            return TaskSeriesManager.MESSAGE_3;
        } catch (Exception exc) {
            Message.printError(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), exc, "Error while get label 'Process_Planars_From_Panorama'");
        }

        // Reached only when an exception was logged above.
        return null;
    }

    @Override
    public void processTask(final ProcessTask task) {
        // Ignores tasks that are not this extension's planar process, because the task manager
        // notifies every listener.
        if (!TaskSeriesManager.correctTaskType(task, this.panoramaViewer.getContext().getExtensionHome().getName(), "Process_Planars_From_Panorama")) {
            return;
        }

        try {
            // get project
            final String resourcesPath = task.getRunFile().getPath();
            Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Mapping Resource location : " + resourcesPath);
            final ProgressMonitor pm = task.getProgressMonitor();
            // Opens the project named by the task's run file. The inner block always closes it
            // afterwards, whether the work succeeded, failed or threw.
            final Project project = this.panoramaViewer.getRun(resourcesPath);
            if (project == null) {
                Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Processing planars from panorama failed, no Mapping Resource found");
                task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                return;
            } else {
                boolean processFailed = false;
                try {
                    final ImportTask importTask = task.getImportTask();
                    // get the properties from target
                    final String taskId = importTask.getId();
                    // The parameters are looked up under the import task's id, in the
                    // properties.ini that saveProcessTask wrote for the saved task.
                    final File propertiesFile = TaskSeriesManager.getTargetTaskIdFile(taskId, "properties.ini");
                    if (propertiesFile == null) {
                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Processing planars from panorama failed, no target task-id file found");
                        task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                        processFailed = true;
                    } else {
                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Target task-id file is " + propertiesFile.getAbsolutePath());
                        // The same panorama1 locations file as an immediate run.
                        final String panoramaLocationsFile = getLocationsFile(project);
                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Panorama locations file : " + panoramaLocationsFile);
                        // Read the properties
                        final Properties properties = Resources.getProperties(propertiesFile.getPath());
                        // String concatenation turns a missing key into the text "null". The
                        // second argument is the fallback handed to Numbers, and it matches the
                        // step's UI defaults.
                        final boolean ignoreOrientations = Numbers.getBoolean("" + properties.get("ignore_orientations"), false);
                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Ignore orientations? " + ignoreOrientations);
                        final boolean replacePlanars = Numbers.getBoolean("" + properties.get("replace_planars"), true);
                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Replace planars : " + replacePlanars);
                        // Follows the same directory rule as startNow: planar1 when replacing,
                        // otherwise the next unused planarN under the project directory.
                        final String planarDirectoryName = getPlanarDirectoryName(replacePlanars, project);
                        final String panoramaPlanarDirectory = project.getProjectDirectoryName() + "/" + planarDirectoryName;
                        // Copy templates
                        copyTemplates(this.panoramaViewer, panoramaPlanarDirectory);
                        // Process templates with known parameter
                        processDirectoryTemplates(panoramaLocationsFile, panoramaPlanarDirectory);
                        // Planar csv export
                        final String panoramaCsvFile = getImportLocationsFile(panoramaPlanarDirectory);
                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "CSV locations file : " + panoramaCsvFile);
                        // Create planar
                        final String planarOriginalDirectory = panoramaPlanarDirectory + "/original";
                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Planar original directory : " + planarOriginalDirectory);
                        final String planarExtension = project.getPhotoFileExtension();
                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Planar extension : " + planarExtension);
                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Target task-id file is " + propertiesFile.getAbsolutePath());
                        // Reads planar_count, tilt, fov, width and height with fallbacks 4, 0.0,
                        // 90.0, 1000 and 1000. These are the initial values of the step's fields.
                        final int planarCount = Numbers.getInteger("" + properties.get("planar_count"), 4);
                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Planar count : " + planarCount);
                        final double tilt = Numbers.getDouble("" + properties.get("tilt"), 0.0);
                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Tilt : " + tilt);
                        final double fov = Numbers.getDouble("" + properties.get("fov"), 90.0);
                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "FOV : " + fov);
                        final int width = Numbers.getInteger("" + properties.get("width"), 1000);
                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Width : " + width);
                        final int height = Numbers.getInteger("" + properties.get("height"), 1000);
                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Height : " + height);
                        final String pan = "";
                        // Read from the heading key, which saveProcessTask always writes as
                        // "true".
                        final boolean heading = Numbers.getBoolean("" + properties.get("heading"), true);
                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Relative pan? " + heading);

                        // Process parameters
                        processImportLocations(new File(panoramaPlanarDirectory), tilt, fov, width, height);

                        // Delete existing planar
                        deleteExistingPlanarImages(planarOriginalDirectory, planarExtension);

                        // Delete planar location file.
                        deletePlanarLocationFile(panoramaPlanarDirectory);

                        // Process planar images
                        final boolean createPlanars = PlanarsFromPanorama.createPlanars(panoramaLocationsFile, panoramaCsvFile, planarOriginalDirectory, planarExtension, planarCount, tilt, fov, width, height, pan, heading, ignoreOrientations, pm);

                        // A false result counts as failure only when no cancel was requested. A
                        // cancelled run goes on to the import branch and is then reported as
                        // cancelled by the check below.
                        if (!createPlanars && !pm.shouldCancel()) {
                            Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Process planars from panorama not successful");
                            task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                            processFailed = true;
                        } else {
                            // Import photos
                            final StatusList statusList = new StatusList();
                            // Imports the photos of the planar directory into the project. The
                            // collected statuses are not examined on this path.
                            ImportPhotoPositions2.importPhotos(planarDirectoryName, project, new Properties(), statusList, pm);
                        }
                    }
                } catch (Exception exc) {
                    Message.printError(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), exc, "Process planars from panorama not successful");
                    task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                    processFailed = true;
                }
                // Closing happens before the failure return, so the project is released in both
                // outcomes of the inner block.
                project.close();
                if (processFailed) {
                    return;
                }
            }

            // Cancelled by User?
            if (pm.shouldCancel()) {
                Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Cancelled planars from panorama processing");
                task.setProgress(TaskSeriesManager.PROGRESS_CANCELLED);
                return;
            }

            Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Process planars from panorama successful");
            task.setProgress(TaskSeriesManager.PROGRESS_READY);
        } catch (Exception exc) {
            Message.printError(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), exc, "Error while process task 'Process_Planars_From_Panorama'");
            // Any exception outside the inner block, including a missing run file, marks the task
            // failed.
            task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
        }
    }

    @Override
    public void removeTask(final ProcessTask task) {
        // Nothing is cleaned up when a planar task is removed; the method only filters by task
        // type.
        if (!TaskSeriesManager.correctTaskType(task, this.panoramaViewer.getContext().getExtensionHome().getName(), "Process_Planars_From_Panorama")) {
            return;
        }
    }

    /**
     * Save the process task, it is a standard process.
     *
     * @return True if the save processing is done.
     */
    private boolean saveProcessTask() {
        try {
            // Without a current project nothing is saved and false is returned.
            final MoMaDataType projectDataType = this.panoramaViewer.getContext().getProjectDataType();
            if (projectDataType == null) {
                return false;
            }

            // save task
            final String resourcesPath = projectDataType.getProject().getProjectFile().getPath();
            final String homeId = this.panoramaViewer.getContext().getExtensionHome().getName();

            // The saved task points at the current project's file and is created under this
            // extension's home name with the process type that processTask filters on.
            final String targetId = this.taskManager.saveTask(homeId, "Process_Planars_From_Panorama", resourcesPath, null, new Date());

            // A null id ends the save early with true, leaving no properties file to write.
            if (targetId == null) {
                return true;
            }

            // save parameters
            final File propertiesFile = TaskSeriesManager.getTargetTaskIdFile(targetId, "properties.ini");
            if (propertiesFile == null) {
                // Thrown inside the try, so it is logged below and the method returns false.
                throw new RuntimeException("ProcessPlanarsFromPanoramaStep : Unable to get target task-id file!");
            }

            final Properties properties = new Properties();
            // These keys must match the names processTask reads. heading is fixed to "true"
            // because this step offers no control for it.
            properties.put("planar_count", "" + this.planarCountField.getInteger());
            properties.put("tilt", "" + this.tiltField.getDouble());
            properties.put("fov", "" + this.fovField.getDouble());
            properties.put("width", "" + this.widthField.getInteger());
            properties.put("height", "" + this.heightField.getInteger());
            properties.put("heading", "true");
            properties.put("ignore_orientations", "" + this.excludeOrientationsBox.isSelected());
            properties.put("replace_planars", "" + this.replacePlanarsBox.isSelected());
            Resources.setProperties(propertiesFile.getPath(), properties, "Process Planars from Panorama");

            // Called only after the task and its properties file have both been written.
            this.taskManager.init();

            return true;
        } catch (Exception exc) {
            Message.printError(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), exc, "Error while save task Process_Planars_From_Panorama'");
        }

        return false;
    }

    /**
     * Save the processing as a task, so that it can be run later.
     *
     * @return True if the save processing is done.
     */
    @Override
    public boolean delegateTo() {
        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Save Process 'Planars from Panorama'");
        // Saving a task does not start any processing here; the work runs later through
        // processTask.
        return saveProcessTask();
    }

    @Override
    public boolean startNow() {
        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Start Process 'Planars from Panorama'");

        // The alias is captured by the anonymous Runnable below, which needs the step for its
        // fields and monitor callbacks.
        final ProcessPlanarsFromPanoramaStep processPlanarsFromPanoramaStep = this;

        // Get current project
        final MoMaDataType projectDataType = processPlanarsFromPanoramaStep.panoramaViewer.getContext().getProjectDataType();
        // Each early exit resets the processing state and still returns true, so no thread is
        // started and the controls are re-enabled.
        if (projectDataType == null) {
            processPlanarsFromPanoramaStep.resetProcessing();
            return true;
        }

        final Project project = projectDataType.getProject();
        if (project == null) {
            processPlanarsFromPanoramaStep.resetProcessing();
            return true;
        }

        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Start processing planars from panorama for project '" + project.getProjectFileName() + "'");
        // We need a version 2 or 3 project
        if (project.isVersion1()) {
            Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "No version-2 or version-3 project");
            final String dialogTitle = Settings.getLanguage("ext_panorama.process.planars_from_panorama.dialog.title", "Process");
            final String dialogMessage = Settings.getLanguage("ext_panorama.process.planars_from_panorama.dialog.message3", "We need a version-2 or version-3 project");
            MessageDialog.showInfoDialog(processPlanarsFromPanoramaStep.stepPanel, dialogMessage, dialogTitle);
            processPlanarsFromPanoramaStep.resetProcessing();
            return true;
        }

        // Enabled or disabled the controls
        updateControlsEnabled();

        // Main panel
        final JPanel mainPanel = processPlanarsFromPanoramaStep.stepPanel;

        // Inputs are read from the UI on the calling thread before the thread starts. Later edits
        // to the fields therefore do not affect the running job.
        final String panoramaLocationsFile = getLocationsFile(project);
        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Panorama locations file : " + panoramaLocationsFile);
        final boolean ignoreOrientations = processPlanarsFromPanoramaStep.excludeOrientationsBox.isSelected();
        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Ignore orientations? " + ignoreOrientations);
        final boolean replacePlanars = processPlanarsFromPanoramaStep.replacePlanarsBox.isSelected();
        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Replace planars? " + replacePlanars);
        final String planarDirectoryName = getPlanarDirectoryName(replacePlanars, project);
        final String panoramaPlanarDirectory = project.getProjectDirectoryName() + "/" + planarDirectoryName;
        // Copy templates
        copyTemplates(processPlanarsFromPanoramaStep.panoramaViewer, panoramaPlanarDirectory);
        // Process templates with known parameter
        processDirectoryTemplates(panoramaLocationsFile, panoramaPlanarDirectory);
        // Planar csv export
        final String panoramaCsvFile = getImportLocationsFile(panoramaPlanarDirectory);
        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "CSV locations file : " + panoramaCsvFile);
        // Create planar
        final String planarOriginalDirectory = panoramaPlanarDirectory + "/original";
        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Planar original directory : " + planarOriginalDirectory);
        final String planarExtension = project.getPhotoFileExtension();
        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Planar extension : " + planarExtension);
        final int planarCount = processPlanarsFromPanoramaStep.planarCountField.getInteger();
        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Planar count : " + planarCount);
        final double tilt = processPlanarsFromPanoramaStep.tiltField.getDouble();
        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Tilt : " + tilt);
        final double fov = processPlanarsFromPanoramaStep.fovField.getDouble();
        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "FOV : " + fov);
        final int width = processPlanarsFromPanoramaStep.widthField.getInteger();
        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Width : " + width);
        final int height = processPlanarsFromPanoramaStep.heightField.getInteger();
        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Height : " + height);
        final String pan = "";
        // Fixed to true, matching the heading value saveProcessTask stores for delegated runs.
        final boolean heading = true;
        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Relative pan? " + heading);
        // Process parameters
        processImportLocations(new File(panoramaPlanarDirectory), tilt, fov, width, height);

        // Worker thread that owns the slow part of the job. It ends by calling exactly one of
        // finishedMonitor, cancelledMonitor or failedMonitor.
        final Thread ppThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Delete existing planar
                    deleteExistingPlanarImages(planarOriginalDirectory, planarExtension);

                    // Delete planar location file.
                    deletePlanarLocationFile(panoramaPlanarDirectory);

                    // Reset the project to update the resources
                    projectDataType.resetResources();

                    // First, create planar images
                    final boolean createPlanars = PlanarsFromPanorama.createPlanars(panoramaLocationsFile, panoramaCsvFile, planarOriginalDirectory, planarExtension, planarCount, tilt, fov, width, height, pan, true, ignoreOrientations, processPlanarsFromPanoramaStep.progressBar.getMonitor());

                    // Import the new planars
                    if (createPlanars) {
                        final StatusList statusList = new StatusList();
                        ImportPhotoPositions2.importPhotos(planarDirectoryName, project, new Properties(), statusList, processPlanarsFromPanoramaStep.progressBar.getMonitor());
                        // An empty status list counts as success. Either way the result is only
                        // logged and does not change the reported outcome.
                        if (statusList.size() == 0) {
                            Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Import photos successful");
                        } else {
                            Message.printError(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Import photos not successful");
                        }
                        // Reset the project to update the resources
                        projectDataType.resetResources();
                    }

                    // Not successful
                    if (!createPlanars) {
                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Process planars from panorama not successful");
                        processPlanarsFromPanoramaStep.failedMonitor();
                    } // Cancelled
                    else if (processPlanarsFromPanoramaStep.progressBar.getMonitor().shouldCancel()) {
                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Cancelled planars from panorama processing");
                        processPlanarsFromPanoramaStep.cancelledMonitor();
                    } else {
                        // Disable cancelling
                        processPlanarsFromPanoramaStep.wizard.getEventManager().fireCanCancel(false);
                        processPlanarsFromPanoramaStep.wizard.getEventManager().fireStepStatesChange();

                        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Process planars from panorama successful");
                        final String dialogTitle = Settings.getLanguage("ext_panorama.process.planars_from_panorama.dialog.title", "Process");
                        final String dialogMessage = Settings.getLanguage("ext_panorama.process.planars_from_panorama.dialog.message4", "Process planars from panorama successful");
                        MessageDialog.showInfoDialog(mainPanel, dialogMessage, dialogTitle);
                        processPlanarsFromPanoramaStep.finishedMonitor();
                    }
                } catch (Exception exc) {
                    Message.printError(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), exc, "Process planars from panorama not successful");
                    String dialogTitle = Settings.getLanguage("ext_panorama.process.planars_from_panorama.dialog.title", "Process");
                    String dialogMessage = Settings.getLanguage("ext_panorama.process.planars_from_panorama.dialog.message5", "Process planars from panorama not successful");
                    // The exception's message is appended to the localized error text so the user
                    // sees the cause.
                    MessageDialog.showErrorDialog(mainPanel, dialogMessage + " " + exc.getMessage(), dialogTitle);
                    processPlanarsFromPanoramaStep.failedMonitor();
                }
            }
        });
        ppThread.start();

        // Returns as soon as the thread is started, before any planar is created.
        return true;
    }

    /**
     * Cancel the process now.
     *
     * @return True if the process can cancel now, false otherwise.
     */
    private boolean cancelProcessing() {
        try {
            // Just say, that the current process must be cancelled
            this.progressBar.getMonitor().requestCancel();
        } catch (Exception exc) {
            Message.printError(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), exc, "Error while cancelling process planars from panorama");
            return false;
        }

        return true;
    }

    @Override
    public boolean cancelNow() {
        Message.print(ProcessPlanarsFromPanoramaStep.class.getSimpleName(), "Cancel Process 'Planars from Panorama'");

        // cancel processing
        return cancelProcessing();
    }

    @Override
    public boolean stopNow() {
        // Stopping is never accepted; a run can only be cancelled.
        return false;
    }

    @Override
    public boolean canDelegateToOrStartNow() {
        // Both delegating and starting at once are always offered.
        return true;
    }
}
