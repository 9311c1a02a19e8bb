package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.wizard.GenerateDataMappingResourceWizard;
import com.torvibex.app.ext.panorama.util.ortho.OrthoFromPanoramaAndCameraHeight;
import com.torvibex.app.ext.panorama.util.ortho.OrthoFromPanoramaAndPointCloud;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * {@link com.torvibex.tool.wizard2.I_WizardStep2} for the processing
 * of an ortho image from panoramas.
 *
 */
public final class ProcessPanoramaImageStep extends AbstractWizardStep implements IDelegateJobListener,
        ITaskListener, I_WizardStep2, ActionListener {
    /**
     * {@link I_Wizard} to control the main wizard panel.
     */
    I_Wizard wizard;
    /** The panorama module. */
    private PanoramaViewer viewer;
    /** Class which manages all side jobs */
    private TaskManager taskManager;
    /** {@link JTextField} containing the target CRS. */
    private JTextField crsTextField;
    /** {@link JButton} to open a {@link CRSChooser} to edit the projection */
    private JButton crsButton;
    /** {@link JComboBox} for the pixel size. */
    private JComboBox pixelSizeComboBox;
    /** {@link ONumericTextField} for the radius. */
    private ONumericTextField radiusField;
    /** Reference from camera height */
    JRadioButton cameraHeightButton;
    /** Reference from point cloud */
    private JRadioButton pointCloudButton;
    /** ProgressBar to show the progress of the analysis. */
    ToolProgressBar progressBar;

    /**
     * Creates a new step.
     *
     * @param wizard This {@link I_Wizard}.
     * @param viewer The camera viewing manager.
     */
    public ProcessPanoramaImageStep(I_Wizard wizard, PanoramaViewer viewer) {
        //Call super constructor
        this(wizard, viewer, Settings.getLanguage("ext_panorama.panorama.image.create.name", "Ortho Pano"),
                Settings.getLanguage("ext_panorama.panorama.image.create.tooltip", "Ortho from Panoramas"));
    }

    /**
     * Creates a new step.
     *
     * @param wizard      This {@link I_Wizard}.
     * @param viewer      The camera viewing manager.
     * @param name        Name for the step.
     * @param description {@link String} description for step.
     */
    public ProcessPanoramaImageStep(I_Wizard wizard, PanoramaViewer viewer, String name,
                                    String description) {
        //Call super constructor
        super(wizard, name, description);

        // The viewer is needed at once below for its task manager; the wizard is stored without a
        // check.
        if (viewer == null) {
            throw new IllegalArgumentException("ProcessPanoramaImageStep : The panorama module is 'null'");
        }

        this.wizard = wizard;
        this.viewer = viewer;

        ProcessPanoramaImageStep step = this;

        JPanel mainPanel, infoPanel, textPanel;

        // Create a panel with one text line at the top
        WizardStyle.text(mainPanel = WizardStyle.stepPanel(), Settings.getLanguage(
                "ext_panorama.panorama.image.create.text0", "Create ortho image from imported panoramas."), 10);

        // Create the panel with the radio buttons and label
        infoPanel = OrbitComponents.createPanel(new TableLayout(2));
        infoPanel.add(OrbitComponents.createLabel(
                Settings.getLanguage("ext_panorama.panorama.image.create.reference", "Ground Reference") + " : "));
        step.cameraHeightButton = OrbitComponents.createRadioButton(Settings.getLanguage(
                "ext_panorama.panorama.image.create.radiobutton.camera_height", "Camera Height"));
        step.cameraHeightButton.setIconTextGap(1);
        // Camera height is the default reference because it needs no point cloud data set. The
        // button group below keeps the two choices exclusive.
        step.cameraHeightButton.setSelected(true);


        step.pointCloudButton = OrbitComponents.createRadioButton(Settings.getLanguage(
                "ext_panorama.panorama.image.create.radiobutton.point_cloud", "Point Cloud"));
        step.pointCloudButton.setIconTextGap(1);

        // Add the two radio button into a button groups
        ButtonGroup group = new ButtonGroup();
        group.add(step.cameraHeightButton);
        group.add(step.pointCloudButton);

        // Add the button panel to the info panel
        textPanel = OrbitComponents.createPanel(new HorizontalLayout());
        textPanel.add(step.cameraHeightButton, HorizontalLayout.place(0));
        textPanel.add(step.pointCloudButton, HorizontalLayout.place(10));
        infoPanel.add(textPanel);

        // Create and add the components for the CRS selection, pixel size and radius
        infoPanel.add(OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.panorama.image.create.crs",
                "Coordinate system") + " : "));
        step.crsTextField = OrbitLookAndFeel.getCRSSelectionTextField();
        step.crsButton = OrbitLookAndFeel.getCRSSelectionButton();
        // This step is the listener itself; actionPerformed ignores every source other than
        // crsButton.
        step.crsButton.addActionListener(step);
        infoPanel.add(OrbitLookAndFeel.getCRSSelectionPanel(step.crsTextField, step.crsButton));
        infoPanel.add(OrbitComponents.createLabel(Settings.getLanguage(
                "ext_panorama.panorama.image.create.pixelsize", "Resolution in meter") + " : "));
        // These entries are parsed with Double.parseDouble in startNow and again in processTask,
        // so every entry must stay a plain decimal number.
        step.pixelSizeComboBox = OrbitComponents.createComboBox(new Object[]{
                "0.01", "0.02", "0.05", "0.10", "0.25", "0.50", "1.0", "10.0"});
        infoPanel.add(step.pixelSizeComboBox);
        infoPanel.add(OrbitComponents.createLabel(Settings.getLanguage(
                "ext_panorama.panorama.image.create.radius", "Radius in meter") + " : "));
        double defaultRadius = 8;
        step.radiusField = OrbitComponents.createNumericTextField(defaultRadius, 6, 4);

        infoPanel.add(step.radiusField);

        // Add the info panel to the panel with the appropriate layout
        textPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        textPanel.add(infoPanel);
        mainPanel.add(textPanel, VerticalLayout.place(10, true, false));

        // Create the panel with progress bar
        step.taskManager = step.viewer.getTaskManager();
        //Register in taskManager
        step.taskManager.addTaskListener(step);
        step.progressBar = new ToolProgressBar();
        mainPanel.add(step.taskManager.getDelegateJobPanel(step, step.progressBar,
                false, true, false), VerticalLayout.place(10, true, false));

        // Create a panel with one text line at the end
        WizardStyle.text(mainPanel, Settings.getLanguage(
                "ext_panorama.panorama.image.create.text1", "Processing this ortho can take some time."), 2);

        JPanel mainComponent;
        WizardStyle.component(mainComponent = super.generateBasicComponent(),
                mainPanel, VerticalLayout.place(5, true, true));
        super.setComponent(mainComponent);
    }

    /**
     * Called to enable the components depending on the
     * {@link TaskManager} is running or no.
     */
    private void updateComponentStates() {
        try {
            // While this step's job is registered as running, every input is disabled, so the
            // values used by the job cannot be changed under it.
            if (taskManager.isProcessing(this) == true) {
                cameraHeightButton.setEnabled(false);
                pointCloudButton.setEnabled(false);
                pixelSizeComboBox.setEnabled(false);
                radiusField.setEnabled(false);
                crsTextField.setEnabled(false);
                crsButton.setEnabled(false);
            } else {
                // Enable the point cloud button
                I_DataSet dataSet = viewer.getProject().getDataSet("PointCloud");
                if (dataSet != null) {
                    // Enable the button
                    pointCloudButton.setEnabled(true);
                } else {
                    pointCloudButton.setEnabled(false);
                    if (pointCloudButton.isSelected() == true) {
                        cameraHeightButton.setSelected(true);
                    }
                }
                // Enable all components
                cameraHeightButton.setEnabled(true);
                pixelSizeComboBox.setEnabled(true);
                radiusField.setEnabled(true);
                crsTextField.setEnabled(true);
                crsButton.setEnabled(true);
            }
        } catch (Exception e) {
            Message.printError("ProcessPanoramaImageStep",
                    e, "Error while enabled the components");
        }

    }

    @Override
    public final boolean canProceed() {
        // This step never blocks progress; its checks are done in delegateTo and startNow.
        return true;
    }

    @Override
    public final void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == crsButton) {
            ProcessPanoramaImageStep step = this;
            //Display a message to choose the new CRS, using the active view as UIFactory
            String wkt = step.crsTextField.getText();
            // A blank field is passed to the chooser as null rather than as empty text.
            if (wkt == null || wkt.trim().length() == 0) {
                wkt = null;
            }
            wkt = CRSChooser.editCRS(step.viewer.getDesktop(), step.viewer.getViewComponent(), wkt);
            //Set the new CRS
            step.crsTextField.setText(wkt);
        }
    }

    @Override
    public final void processEvent(final String command, Object source) {
        if (command.equals("activatedStep")) {
            // The step is only reinitialised when no job of this step is running, so the progress
            // bar of a running job is not reset. Each activation replaces the CRS text with the
            // CRS of the current view, if it has one.
            if (taskManager.isProcessing(this) == false) {
                //Enable or disable the buttons depending on the TaskManager is running or no
                ProcessPanoramaImageStep step = this;
                step.wizard.getEventManager().fireCanFinish(true);
                step.wizard.getEventManager().fireCanCancel(true);
                step.wizard.getEventManager().fireStepStatesChange();
                // Get the view definition and set it
                ViewDefinition def = null;
                if (((def = step.viewer.getViewDefinition()) != null)
                        && (def.getCRS() != null)) {
                    step.crsTextField.setText(def.getCRS());
                }
                //Reset the monitor
                step.progressBar.getMonitor().resetCancel();
                step.progressBar.resetTask();
                updateComponentStates();
            }
        }
        if (command.equals("deactivatedStep")) {
            // Nothing to do when the step is deactivated
        }
        if (command.equals("cancelledWizard") == true) {
            // Inform and optionally cancel the current delegate job
            if (taskManager.isProcessing(this) == true) {
                int retval = MessageDialog.showQuestionDialog(null, Settings.getLanguage(
                        "ext_panorama.panorama.image.create.step.dialog.cancelled",
                        "Processing ortho not finished yet. \n Are you sure you want to stop this process?"),
                        GenerateDataMappingResourceWizard.TITLE, 2);
                // Any answer other than Yes keeps the job running and discards the cancel event
                // for this step. Yes requests cancellation through the monitor.
                if (retval != 1) {
                    // Just return and discard the current wizard cancelled event
                    return;
                } else {
                    // Cancel the delegate job
                    progressBar.getMonitor().requestCancel();
                }
            }
        }
        if (command.equals("stoppedWizard") == true) {
            // Inform the delegate job runs in background
            if (taskManager.isProcessing(this) == true) {
                // Stopping the wizard does not cancel the job; the user is only told that
                // processing continues in the background.
                MessageDialog.showInfoDialog(null,
                        Settings.getLanguage(
                                "ext_panorama.panorama.image.create.step.dialog.stopped",
                                "Processing ortho not finished yet. \n Processing will continue in background."),
                        GenerateDataMappingResourceWizard.TITLE);
            }
        }
    }

    /**
     * Called after finishing from ProgressMonitor.
     */
    protected final void finishedMonitor() {
        // Set the state to finished and clear the progress bar
        ManageProjectUtils.finishedAnalyzing(progressBar);
        //Unregister from manager
        taskManager.cancelProcess(this);
        updateComponentStates();
    }

    /**
     * Called after cancelled from ProgressMonitor.
     */
    protected final void cancelledMonitor() {
        // Set the state to cancelled and clear the progress bar
        ManageProjectUtils.cancelledAnalyzing(progressBar);
        //Unregister from manager
        taskManager.cancelProcess(this);
        updateComponentStates();
    }

    /**
     * Called after failed from ProgressMonitor.
     */

    protected final void failedMonitor() {
        // Set the state to failed and clear the progress bar
        ManageProjectUtils.failedAnalyzing(progressBar);
        //Unregister from manager
        taskManager.cancelProcess(this);
        updateComponentStates();
    }

    /**
     * Called to clear the progress bar. Mainly used if not started for any reason.
     */

    private void resetProgress() {
        // Clear the progress bar
        ManageProjectUtils.clearProgressMonitor(progressBar);
        //Unregister from manager
        taskManager.cancelProcess(this);
        updateComponentStates();
    }

    /*
    **************************************************************
    * Class specific functions
    **************************************************************
    */

    /**
     * Returns the file location of the ortho.omi file from a run file
     * of a ortho processor task.
     */
    protected static File getOrthoFile(final File runFile) {
        // Build the location of the ortho directory next to the run file
        File bottomDirectory = runFile.getParentFile();
        // The ortho directory is a sibling of the given file, not a child. For example,
        // /data/p/project.x gives /data/p/panorama1_ortho/ortho.omi. startNow passes the project
        // file and getLabel passes the task run file, so both must sit in the same directory as
        // the ortho output.
        File panoramaDirectory = new File(bottomDirectory, "panorama1_ortho");
        File orthoImageFile = new File(panoramaDirectory, "ortho.omi");
        return orthoImageFile;
    }

    /*
    **************************************************************
    * SavedJob interface implementation
    **************************************************************
    */

    /**
     * Called to get the label for a specific run file.
     *
     * @param task A {@link ProcessTask}
     * @return Label to show for this run file.
     */
    public final String getLabel(ProcessTask task) {
        try {
            // Return only a label for a ortho saving task
            if (TaskSeriesManager.correctTaskType(task,
                    viewer.getContext().getExtensionHome().getName(),
                    "Process_Panorama_Ortho") == false) {
                return null;
            }
            String taskDirectory = task.getRunFile().getPath();
            File runFile = new File(taskDirectory);
            File orthoFile = getOrthoFile(runFile);
            if (orthoFile.exists() == false) {
                // The ortho file was not created
                return "No ortho created";
            }
            File panoramaDirectory = orthoFile.getParentFile();
            // If the directory cannot be listed, the exception is caught below and null is
            // returned. Only names ending exactly in lower-case ".bmp" are counted.
            File[] panoramaFiles = panoramaDirectory.listFiles();
            // Return a label with the number of panoramas
            int count = 0;
            for (int i = 0; i < panoramaFiles.length; i++) {
                File bitmapFile = panoramaFiles[i];
                if (bitmapFile.getPath().endsWith(".bmp")) {
                    // Increment the counter
                    ++count;
                }
            }
            return "Ortho exists (from " + count + " panomaras)";
        } catch (Exception e) {
            Message.printError("ProcessPanoramaImageStep",
                    e, "Error while get label 'Process_Panorama_Ortho'");
        }
        return null;
    }

    /**
     * Called to process the given {@link ProcessTask} in the back ground.
     *
     * @param task The {@link ProcessTask} with the saved informations.
     */
    public final void processTask(ProcessTask task) {
        if (TaskSeriesManager.correctTaskType(task,
                viewer.getContext().getExtensionHome().getName(),
                "Process_Panorama_Ortho") == false) {
            return;
        }
        try {
            // Get the mapping resource that must be opened
            String resourcePath = task.getRunFile().getPath();
            Message.print("ProcessPanoramaImageStep", "Mapping Resource location : " + resourcePath);
            ProgressMonitor monitor = task.getProgressMonitor();
            Project mapping = viewer.getRun(resourcePath);
            if (mapping == null) {
                Message.print("ProcessPanoramaImageStep", "Processing ortho from panoramas failed, no Mapping Resource found");
                task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                return;
            }
            // The failed flag postpones the early return until after mapping.close(), so the
            // project is closed whether or not the ortho processing threw.
            boolean failed = false;
            // Then process the images using the mapping resource and monitor
            try {
                ImportTask importTask = task.getImportTask();
                String action = importTask.getAction();
                Message.print("ProcessPanoramaImageStep", "Action is " + action);
                String wktString = importTask.getCRS();
                Message.print("ProcessPanoramaImageStep", "Target CRS is " + wktString);
                String pixelSize = importTask.getPixelSize();
                // A pixel size or radius that cannot be parsed throws NumberFormatException. The
                // inner catch then marks the task as failed.
                double pixelSizeMeter = Double.parseDouble(pixelSize);
                Message.print("ProcessPanoramaImageStep", "Target pixel size is " + pixelSizeMeter);
                String radius = importTask.getRadius();
                double radiusMeter = Double.parseDouble(radius);
                Message.print("ProcessPanoramaImageStep", "Target radius is " + radiusMeter);
                String loginName = viewer.getContext().getApplication().getUserLoginName();
                // Only "camera_height" and "point_cloud" start processing. Any other action runs
                // nothing and still reaches the ready state below, unless the monitor was
                // cancelled.
                if (action.equals("camera_height") == true) {
                    double cameraHeight = mapping.getCameraHeight();
                    Message.print("ProcessPanoramaImageStep", "Camera height is " + cameraHeight);
                    Properties properties = getOrthoProperties(true, wktString, pixelSizeMeter, radiusMeter, cameraHeight);
                    OrthoFromPanoramaAndCameraHeight.createOrtho(mapping, properties, monitor);
                    // Log the processing parameters in the project directory
                    MappingUtil.writeProcessPanoramaImageLogObject(mapping.getProjectDirectory(), loginName,
                            wktString, "" + pixelSizeMeter, "" + radiusMeter, "" + cameraHeight);
                } else if (action.equals("point_cloud") == true) {
                    Properties properties = getOrthoProperties(false, wktString, pixelSizeMeter, radiusMeter, 0);
                    OrthoFromPanoramaAndPointCloud.createOrtho(mapping, properties, monitor);
                    // Log the processing parameters in the project directory
                    MappingUtil.writeProcessPanoramaImageLogObject(mapping.getProjectDirectory(), loginName,
                            wktString, "" + pixelSizeMeter, "" + radiusMeter, "" + 0.0);
                }

            } catch (Exception e) {
                //Report the error
                Message.printError("ProcessPanoramaImageStep", e,
                        "Process the ortho from panoramas not successful");
                task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                failed = true;
            }
            // The mapping project is no longer needed
            mapping.close();
            if (failed) {
                return;
            }
            // Check the status of the monitor, if the user cancelled the task
            if (monitor.shouldCancel() == true) {
                Message.print("ProcessPanoramaImageStep", "Cancelled the ortho processing");
                task.setProgress(TaskSeriesManager.PROGRESS_CANCELLED);
                return;
            }
            Message.print("ProcessPanoramaImageStep", "Process the ortho from panoramas successful");
            task.setProgress(TaskSeriesManager.PROGRESS_READY);
        } catch (Exception e) {
            Message.printError("ProcessPanoramaImageStep", e,
                    "Error while process task 'Process_Panorama_Ortho'");
        }
    }

    /**
     * Called to remove work files of the given {@link ProcessTask}.
     *
     * @param task The {@link ProcessTask} with the saved informations.
     */
    public final void removeTask(ProcessTask task) {
        if (TaskSeriesManager.correctTaskType(task,
                viewer.getContext().getExtensionHome().getName(),
                "Process_Panorama_Ortho") == false) {
            return;
        }
        // Not need to remove anything
    }

    //--------------------------------------------
    // IDelegateJobListener methods
    //--------------------------------------------

    @Override
    public final boolean delegateTo() {
        Message.print("ProcessPanoramaImageStep", "Save Process Ortho from panoramas");
        ProcessPanoramaImageStep step = this;
        // Get the current Project type
        MoMaDataType dataType = step.viewer.getContext().getProjectDataType();
        if (dataType == null) {
            // Unlike startNow, every refusal here returns false silently, with no dialog to the
            // user: no project data type, a blank CRS, or a non-projected CRS.
            return false;
        }
        // Get the Mapping resource
        File projectFile = dataType.getProject().getProjectFile();
        String resourcePath = projectFile.getPath();
        // The ground reference chosen by the user
        String interpolator = "camera_height";
        if (step.pointCloudButton.isSelected()) {
            interpolator = "point_cloud";
        }
        // Get the target CRS
        String ctrs = step.crsTextField.getText();
        if (ctrs.trim().length() == 0) {
            // There is no target CRS
            return false;
        }
        CRS compoundCRS = CRS.getCRS(ctrs);
        boolean canWeCreateOrtho = false;
        // A CRS is accepted if it is projected, or if it is compound with a projected horizontal
        // component. For a compound CRS the horizontal check decides on its own, overriding the
        // result of isProjected. startNow applies the same rule.
        if (compoundCRS.isProjected()) {
            canWeCreateOrtho = true;
        }
        if (compoundCRS.isCompound()) {
            // Check the horizontal component
            canWeCreateOrtho = compoundCRS.getHorizontalComponent().isProjected();
        }
        if (canWeCreateOrtho == false) {
            // We cannot create this ortho here
            return false;
        }
        // Get the selected pixel size
        String ripCount = (String) step.pixelSizeComboBox.getSelectedItem();
        // Get the radius
        String radius = "" + step.radiusField.getDouble();
        // Build the attributes and store in the manager
        Object[] attributes = new Object[4];
        // The interpolator string here is what processTask later compares as the action, so
        // "camera_height" and "point_cloud" must match there. The pixel size is stored as the
        // combo text, for example "0.10". The radius goes through double-to-string, so 8 becomes
        // "8.0".
        attributes[0] = interpolator;
        attributes[1] = ctrs;
        attributes[2] = ripCount;
        attributes[3] = radius;
        String extensionHome = step.viewer.getContext().getExtensionHome().getName();
        step.taskManager.saveTask(extensionHome, "Process_Panorama_Ortho", resourcePath, attributes, new Date());
        return true;
    }

    /**
     * Creates properties to process an ortho from camera height or point cloud.
     *
     * @param higth      Boolean, true for camera height, false for point cloud.
     * @param wktString  Ortho image projection
     * @param pixelSize  Ortho image resolution in meter
     * @param radius     radius for digital surface extraction, in meter
     * @param cameraHigth Mean camera height to the ground.
     * @return The properties used to process the ortho.
     */
    protected static Properties getOrthoProperties(boolean higth, String wktString, double pixelSize, double radius,
                                                   double cameraHigth) {
        Properties properties = new Properties();
        // The two branches differ only in the CameraHeight key, and cameraHigth is ignored for the
        // point cloud reference. The values are written from doubles, so a selected "0.10" arrives
        // as "0.1".
        if (higth) {
            properties.setProperty("OrthoCRS", wktString);
            properties.setProperty("OrthoPixelSize", "" + pixelSize);
            properties.setProperty("PhotoRadius", "" + radius);
            properties.setProperty("CameraHeight", "" + cameraHigth);
        } else {
            properties.setProperty("OrthoCRS", wktString);
            properties.setProperty("OrthoPixelSize", "" + pixelSize);
            properties.setProperty("PhotoRadius", "" + radius);
        }
        Message.print("ProcessPanoramaImageStep", "Ortho properties are " + properties);
        return properties;
    }

    @Override
    public final boolean startNow() {
        Message.print("ProcessPanoramaImageStep", "Start Process Ortho from panoramas");
        ProcessPanoramaImageStep step = this;
        final MoMaDataType dataType;
        if ((dataType = step.viewer.getContext().getProjectDataType()) == null) {
            //Sth. went wrong
            step.resetProgress();
            // Returning true even though nothing was started; resetProgress has already
            // unregistered the step and restored the components.
            return true;
        }
        // Get the current project, exit if it is missing
        final Project project;
        if ((project = dataType.getProject()) == null) {
            step.resetProgress();
            return true;
        }
        // The target CRS has to be projected
        final String wktString = step.crsTextField.getText();
        // With a blank CRS the method only logs and resets the progress: no job starts.
        // It still returns true, as on every other path.
        if (wktString.trim().length() == 0) {
            // There is no target CRS
            Message.print("ProcessPanoramaImageStep", "No target CRS");
            step.resetProgress();
        } else {
            Message.print("ProcessPanoramaImageStep", "Target CRS is " + wktString);
            CRS compoundCRS = CRS.getCRS(wktString);
            boolean canWeCreateOrtho = false;
            if (compoundCRS.isProjected()) {
                canWeCreateOrtho = true;
            }
            if (compoundCRS.isCompound()) {
                // Check the horizontal component
                canWeCreateOrtho = compoundCRS.getHorizontalComponent().isProjected();
            }
            if (canWeCreateOrtho == false) {
                // We cannot create this ortho here
                Message.print("ProcessPanoramaImageStep", "Cannot create the ortho in a non-projected target CRS '" + wktString + "'");
                step.resetProgress();
                MessageDialog.showInfoDialog(null,
                        Settings.getLanguage("ext_panorama.panorama.image.create.step.dialog.message4",
                                "Process ortho only possible in a projected coordinate system."),
                        GenerateDataMappingResourceWizard.TITLE);
            } else {
                // Get the selected pixel size
                final String pixelSize = (String) step.pixelSizeComboBox.getSelectedItem();
                final double pixelSizeMeter = Double.parseDouble(pixelSize);
                Message.print("ProcessPanoramaImageStep", "Target pixel size is " + pixelSizeMeter);
                // Get the radius
                final double radius = step.radiusField.getDouble();
                final double radiusMeter = radius;
                Message.print("ProcessPanoramaImageStep", "Target radius is " + radiusMeter);
                // Update the wizard buttons
                step.wizard.getEventManager().fireCanFinish(true);
                step.wizard.getEventManager().fireCanCancel(true);
                step.wizard.getEventManager().fireStepStatesChange();
                //Set the information about manager
                updateComponentStates();
                // Process the ortho from panoramas in a separate thread
                Message.print("ProcessPanoramaImageStep", "Start processing ortho for project '" + project.getProjectFileName() + "'");
                // The login name is fetched on the calling thread and captured for the log entry
                // written by the worker.
                final String loginName = step.viewer.getContext().getApplication().getUserLoginName();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The reference is read from the radio button when the worker thread
                            // runs, not when startNow is called. updateComponentStates above
                            // disables both buttons while this step is processing, so the choice
                            // cannot change mid-run.
                            if (step.cameraHeightButton.isSelected()) {
                                double cameraHeight = project.getCameraHeight();
                                Message.print("ProcessPanoramaImageStep", "Camera height is " + cameraHeight);
                                Properties properties = getOrthoProperties(true, wktString, pixelSizeMeter, radiusMeter, cameraHeight);
                                OrthoFromPanoramaAndCameraHeight.createOrtho(project, properties, step.progressBar.getMonitor());
                                // Log the processing parameters in the project directory
                                MappingUtil.writeProcessPanoramaImageLogObject(project.getProjectDirectory(), loginName,
                                        wktString, "" + pixelSizeMeter, "" + radiusMeter, "" + cameraHeight);
                            } else {
                                Properties properties = getOrthoProperties(false, wktString, pixelSizeMeter, radiusMeter, 0);
                                OrthoFromPanoramaAndPointCloud.createOrtho(project, properties, step.progressBar.getMonitor());
                                // Log the processing parameters in the project directory
                                MappingUtil.writeProcessPanoramaImageLogObject(project.getProjectDirectory(), loginName,
                                        wktString, "" + pixelSizeMeter, "" + radiusMeter, "0.0");
                            }
                            // Give the created ortho a readable user name
                            File projectFile = project.getProjectFile();
                            // The ortho location is derived from the project file with the same
                            // layout getLabel uses for run files.
                            File orthoImageFile = getOrthoFile(projectFile);
                            if (orthoImageFile.exists()) {
                                // Open the ortho temporarily
                                I_OrbitClient client = OrbitClientFactory.create();
                                client.open();
                                I_DataSet dataSet = client.openDataSet(orthoImageFile.getPath());
                                boolean reset = false;
                                // The user name is replaced only when it is null or the literal
                                // "ortho". Any other name, for example one already set by the
                                // user, is kept. The description is written beside the image, so
                                // ortho.omi gets ortho.ord.
                                if (dataSet != null) {
                                    DataSetDescription description = dataSet.getDataSetDescription();
                                    String userName = description.getUserName();
                                    if (userName == null) {
                                        reset = true;
                                    } else if (userName.equals("ortho") == true) {
                                        reset = true;
                                    }
                                    // Set the user name
                                    if (reset == true) {
                                        // Replace the default user name
                                        description.setUserName("Ortho Panoramas");
                                        // Write the file
                                        File file = new File(Files.replaceExtension(orthoImageFile.getPath(), "ord"));
                                        Message.print("ProcessPanoramaImageStep", "Write resource description with new username");
                                        ResourceDescriptor.writeFile(file.getPath(), description, dataSet.getModelDefinitions());
                                    }
                                }
                                client.close();
                            }
                            //Reset the data type
                            dataType.resetResources();
                            // Check if the process was cancelled via the monitor
                            if (step.progressBar.getMonitor().shouldCancel()) {
                                Message.print("ProcessPanoramaImageStep", "Cancelled the ortho processing from panoramas");
                                // The wizard buttons are only updated while the wizard is still
                                // showing. After a "stoppedWizard" event the job keeps running
                                // with no visible wizard. On cancel, finishing is refused and
                                // cancelling allowed; on success the reverse applies below.
                                if (step.wizard.getComponent().isShowing()) {
                                    step.wizard.getEventManager().fireCanFinish(false);
                                    step.wizard.getEventManager().fireCanCancel(true);
                                    step.wizard.getEventManager().fireStepStatesChange();
                                }
                                // The monitor state is updated and the step is unregistered before
                                // the modal dialog is shown, so the components are enabled again
                                // even while the dialog blocks this thread.
                                step.cancelledMonitor();
                                MessageDialog.showInfoDialog(null,
                                        Settings.getLanguage("ext_panorama.panorama.image.create.step.dialog.message1",
                                                "Cancelled processing the ortho from panoramas!"),
                                        GenerateDataMappingResourceWizard.TITLE);
                                return;
                            }
                            Message.print("ProcessPanoramaImageStep", "Process the ortho from panoramas successful");
                            if (step.wizard.getComponent().isShowing()) {
                                step.wizard.getEventManager().fireCanFinish(true);
                                step.wizard.getEventManager().fireCanCancel(false);
                                step.wizard.getEventManager().fireStepStatesChange();
                            }
                            step.finishedMonitor();
                            MessageDialog.showInfoDialog(null,
                                    Settings.getLanguage("ext_panorama.panorama.image.create.step.dialog.message2",
                                            "Process the ortho successful."),
                                    GenerateDataMappingResourceWizard.TITLE);
                        } catch (Exception oEx) {
                            // Process the ortho from panoramas not successful
                            Message.printError("ProcessPanoramaImageStep", oEx,
                                    "Process the ortho from panoramas not successful");
                            step.failedMonitor();
                            MessageDialog.showErrorDialog(null,
                                    Settings.getLanguage("ext_panorama.panorama.image.create.step.dialog.message3",
                                            "Process the ortho from panoramas not successful.") + " " + oEx.getMessage(),
                                    GenerateDataMappingResourceWizard.TITLE);
                        }
                    }
                };
                // The ortho runs on a plain thread and startNow returns at once. Completion,
                // cancellation and failure are reported from that thread through the *Monitor
                // methods.
                new Thread(r).start();
            }
        }
        return true;
    }

    /**
     * Requests cancelling a processing ortho, but the cancel it could not be guaranteed.
     *
     * @return True if the cancellation of the thread is enable and the monitor was updated.
     */
    private boolean cancelProcessing() {
        try {
            // This only sets the cancel request on the monitor. The job stops only where the ortho
            // processing checks that monitor, so true means the request was recorded, not that
            // processing has ended.
            progressBar.getMonitor().requestCancel();
            // The user-cancel was dealt with, return true
            return true;
        } catch (Exception oEx) {
            Message.printError("ProcessPanoramaImageStep",
                    oEx, "Error while cancelling process ortho from panoramas");
        }
        // The user-cancel was not dealt with, return false
        return false;
    }

    @Override
    public final boolean cancelNow() {
        Message.print("ProcessPanoramaImageStep", "Cancel Process Ortho from panoramas");
        // Cancel adding the data.
        return cancelProcessing();
    }

    @Override
    public final boolean stopNow() {
        // We do not require / want the stopped event
        return false;
    }

    @Override
    public final boolean canDelegateToOrStartNow() {
        // Both delegating and starting at once are always offered; each path validates the CRS
        // itself.
        return true;
    }

}
