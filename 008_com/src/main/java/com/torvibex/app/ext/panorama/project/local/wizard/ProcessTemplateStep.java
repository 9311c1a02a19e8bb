/*
 * Builds and runs the 'Create Template' wizard step, which copies a fixed set of directories and
 * files from the current project into a new, user-named template directory. The constructor builds
 * a panel with a name field and the task manager's job panel with its progress bar. When the
 * wizard calls startNow, the step checks the project and the name, then runs createTemplate on a
 * background thread. That thread reports back on the Swing event thread through finishedMonitor,
 * cancelledMonitor or failedMonitor. Each of these three ends the job with the task manager and
 * re-enables the name field, and processEvent reacts to wizard activation, cancel and stop while a
 * job may still be running.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.publisher.util.TemplateParameters;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.TableLayout2;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.text_import.TextImport;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Wizard Step for the Process 'Create Template'
 */
public final class ProcessTemplateStep
        implements IDelegateJobListener, I_WizardStep2 {

    /**
     * Wizard that owns this step; processEvent uses its event manager to enable the finish and
     * cancel buttons.
     */
    StandardWizard wizard;
    /**
     * Source of the task manager, the session's project, the existing template list and the target
     * template directory.
     */
    PanoramaViewer viewer;

    /**
     * Tracks whether this step's job is running; isProcessing(this) decides the name field state
     * and how wizard events are handled.
     */
    private TaskManager taskManager;
    /**
     * Shared between the UI and the background thread; its monitor carries validation messages,
     * copy progress and the cancel request.
     */
    ToolProgressBar progressBar;
    
    /**
     * Root component returned by getComponent, also used as the parent of the info dialogs.
     */
    private JPanel panel;
    /**
     * Holds the template name; it is disabled while the job runs so the name cannot change
     * mid-copy.
     */
    private JTextField nameField;

    /**
     * Create wizard step
     * @param wizard Standard wizard
     */
    public ProcessTemplateStep(StandardWizard wizard, PanoramaViewer viewer) {
        // The viewer must be assigned before the task manager is read from it further down.
        this.wizard = wizard;
        this.viewer = viewer;

        // Main panel with border
        panel = WizardStyle.stepPanel();

        // Title
        WizardStyle.stepTitle(panel, getDescription());

        // Additional text
        String text = Settings.getLanguage("ext_panorama.process.template.text1",
                "Create a new template from the imported Mapping Resource.");
        // The number is passed to WizardStyle.text together with the panel and the text.
        WizardStyle.text(panel, text, 10);

        // Initialise Task Manager to delegate job to
        taskManager = this.viewer.getTaskManager();
        
        // The progress bar
        progressBar = new ToolProgressBar();
        
        // The label and the name field form one row of the two-column table below.
        JLabel label = OrbitComponents.createLabel(
                Settings.getLanguage("ext_panorama.process.template.name", 
                "Name") + " : ");
        
        // Create filename field
        nameField = OrbitComponents.createTextField();
        
        // Two-column table with 10-pixel insets and 5-pixel gaps; the name field is placed with
        // TableLayout2.place(true, false).
        JPanel p1 = OrbitComponents.createPanel();
        p1.setLayout(new TableLayout2(2, new Insets(10, 10, 10, 10),
                5, 5));
        p1.add(label);
        p1.add(nameField, TableLayout2.place(true, false));
        
        panel.add(p1, VerticalLayout.place(0, true));
        
        // Panel with settings and progress bar etc.
        JPanel optionsPanel = taskManager.getDelegateJobPanel2(this, progressBar, false,
                true, false);
        // The job panel is wrapped in its own vertical panel and added with a gap of 10 below the
        // name row.
        JPanel p2 = OrbitComponents.createPanel(new VerticalLayout());
        p2.add(optionsPanel, VerticalLayout.place(0, true));
        
        panel.add(p2, VerticalLayout.place(10, true));
        
    }
    
    // -------------------------------------
    // Implement I_WizardStep2 (some)
    // -------------------------------------
    
    @Override
    public String getUserName() {
        // Uses the same language key as the name label, but with the default "Template" instead of
        // "Name".
        return Settings.getLanguage("ext_panorama.process.template.name",
                "Template");
    }
    
    /**
     * Also used as the step title in the constructor.
     */
    @Override
    public String getDescription() {
        String text = Settings.getLanguage("ext_panorama.process.template.tooltip",
                "Template from Mapping Resource");
        return text;
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }
    
    /**
     * This step has no help component.
     */
    @Override
    public JComponent getHelpComponent() {
        return null;
    }

    /**
     * The step is always enabled, always completed and can always proceed, so the wizard never
     * blocks on it.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isCompleted() {
        return true;
    }
    
    /**
     * Setup on activation happens in processEvent on the "activatedStep" event.
     */
    @Override
    public void activatedStep() {
        // Nothing to do
    }
    
    @Override
    public boolean canProceed() {
        return true;
    }
    
    // -------------------------------------
    // Implement I_WizardStep2 (more)
    // -------------------------------------
    
    @Override
    public boolean canDelegateToOrStartNow() {
        // This step only supports starting now; it returns false for delegating.
        return true;
    }
    
    @Override
    public boolean delegateTo() {
        return false;
    }
    
    /**
     * Returns true on every path, including failed checks, and reports problems through the
     * progress monitor message instead of a dialog. The checks run in order: a project data type,
     * a project, a non-blank name, and a name that is not already used.
     */
    @Override
    public boolean startNow() {
        
        Message.print("ProcessTemplateStep", "Start Process 'Create Template'");
        
        // Reset progress monitor
        ManageProjectUtils.clearProgressMonitor(progressBar);
        
        // Get project from session
        MoMaDataType pd = viewer.getContext().getProjectDataType();
        // Without a project there is nothing to copy, so the job state is reset and nothing else
        // happens.
        if (pd == null) {
            resetProcessState();
            return true;
        }
        Project project = pd.getProject();
        if (project == null) {
            resetProcessState();
            return true;
        }
        
        // Get user defined name
        String name = nameField.getText();
        // A name made only of spaces counts as empty; for example "  " trims to length 0 and is
        // rejected.
        if (name == null || name.trim().length() == 0) {
            resetProcessState();
            String message1 = Settings.getLanguage("ext_panorama.process.template.message1",
                    "Enter a template name");
            progressBar.getMonitor().setMessage(message1);
            return true;
        }
        
        // Test if template name exists
        boolean nameExists = false;
        // The match ignores case, so "Road" is rejected when a template directory named "road"
        // exists.
        for (File template : viewer.getProjectTemplates()) {
            if (name.equalsIgnoreCase(template.getName())) {
                nameExists = true;
                break;
            }
        }
        if (nameExists) {
            resetProcessState();
            String message2 = Settings.getLanguage("ext_panorama.process.template.message2",
                    "Template name already exists");
            progressBar.getMonitor().setMessage(message2);
            return true;
        }
        
        // Debug
        Message.print("ProcessTemplateStep", "Start creating template for project '" + 
                    project.getProjectFileName() + "'");

        // Update component enabled status
        updateNameFieldEnabled();

        // Execute background process
        new Thread(new Runnable() {
            // Runs off the Swing thread so the copy loop does not freeze the wizard; the monitor
            // is read from here while the UI may request a cancel.
            @Override
            public void run() {

                try {
                    // Create Template
                    createTemplate(viewer, project, name, progressBar.getMonitor());
                    // Reads the cancel flag after the copy so the monitor closes as cancelled when
                    // the user cancelled during copying.
                    final boolean cancelled = progressBar.getMonitor().shouldCancel();
                    
                    // invokeAndWait runs the monitor update on the event thread and blocks this
                    // thread until it is done. Its own checked exceptions fall into the catch
                    // below.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            // Close progress monitor with 'OK', or as cancelled
                            if (cancelled) {
                                cancelledMonitor();
                            } else {
                                finishedMonitor();
                            }
                        }
                    });                    
                } catch (Exception ex) {
                    // Any exception from createTemplate or from invokeAndWait is logged and closes
                    // the monitor as failed.
                    Message.printError("ProcessTemplateStep",
                            "Create Template", ex);

                    // failedMonitor touches Swing components, so it is queued on the event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            failedMonitor();
                        }
                    });
                }
            }
        }).start();
        
        // Processing started...
        return true;
    }
    
    /**
     * Cancelling goes through the "cancelledWizard" event, which requests cancellation on the
     * monitor; this method and stopNow return false.
     */
    @Override
    public boolean cancelNow() {
        return false;
    }
    
    @Override
    public boolean stopNow() {
        return false;
    }
    
    // -------------------------------------
    // Event Manager
    // -------------------------------------
    
    @Override
    public void processEvent(String event, Object object) {
        
        // Activated step -> Do customizations
        if (event.equals("activatedStep")) {

            // Update initial state
            if (!taskManager.isProcessing(this)) {
                // Enable finish button (initial state)
                wizard.getEventManager().fireCanFinish(true);
                // Enable cancel button (initial state)
                wizard.getEventManager().fireCanCancel(true);

                // Fire state change
                wizard.getEventManager().fireStepStatesChange();

                // Reset the progress bar monitor
                progressBar.getMonitor().resetCancel();

                // Reset task (initial state)
                progressBar.resetTask();
            }
        }

        // Deactivated step
        if (event.equals("deactivatedStep")) {
            // Nothing to do
        }

        // Canceled wizard
        if (event.equals("cancelledWizard")) {

            // Cancel dialog when running job
            if (taskManager.isProcessing(this)) {
                // Dialog texts
                String title = Settings.getLanguage("ext_panorama.process.template.dialog.title",
                        "Process");
                // Shown only while this step's job runs. After the dialog, requestCancel sets the
                // flag that the copy loop in createTemplate checks before each entry.
                String message1 = Settings.getLanguage("ext_panorama.process.template.dialog.message1",
                        "Creating template not finished yet.\nThe process will be cancel?");

                // Inform the user
                MessageDialog.showInfoDialog(panel, message1, title);

                // Set cancel progress bar
                progressBar.getMonitor().requestCancel();
            }

        }

        // Stopped wizard
        if (event.equals("stoppedWizard")) {

            // Stop in the background when running job
            if (taskManager.isProcessing(this)) {
                // Dialog texts
                String title = Settings.getLanguage("ext_panorama.process.template.dialog.title",
                        "Process");
                // On stop the job is not cancelled; the dialog only tells the user that the
                // background thread keeps copying.
                String message2 = Settings.getLanguage("ext_panorama.process.template.dialog.message2",
                        "Creating template not finished yet.\nProcessing will continue in background.");

                // Inform the user
                MessageDialog.showInfoDialog(panel, message2, title);
            }
        }
    } 

    /**
     * Progress bar 'finished' event.
     */
    protected void finishedMonitor() {
        
        // Clear progress bar
        ManageProjectUtils.finishedAnalyzing(progressBar);
        
        // Cancel job
        taskManager.cancelProcess(this);
        
        // Update component enabled status
        updateNameFieldEnabled();
    }
    
    /**
     * Progress bar 'cancelled' event.
     */
    protected void cancelledMonitor() {
        
        // Reset progress bar
        ManageProjectUtils.cancelledAnalyzing(progressBar);
        
        // Cancel job
        taskManager.cancelProcess(this);
        
        // Update component enabled status
        updateNameFieldEnabled();
    }
    
    /**
     * Progress bar 'failed' event.
     */
    protected void failedMonitor() {
        
        // Reset progress bar
        ManageProjectUtils.failedAnalyzing(progressBar);
        
        // Cancel job
        taskManager.cancelProcess(this);
    
        // Update component enabled status
        updateNameFieldEnabled();
    }
    
    /**
     * Update name field enabled status.
     */
    private void updateNameFieldEnabled() {
        // Update component enabled status
        if (taskManager.isProcessing(this)) {
            // Enabled state mirrors the task manager: disabled while this step's job is
            // processing, enabled otherwise.
            nameField.setEnabled(false);
        } else {
            nameField.setEnabled(true);
        }
    }
    
    /**
     * Reset state if not job executed.
     */
    private void resetProcessState() {
        // Reset task process
        ManageProjectUtils.clearProgressMonitor(progressBar);
        
        // Cancel task process
        taskManager.cancelProcess(this);
        
        // Update component enabled status
        updateNameFieldEnabled();
    }

    /**
     * Copy the template relevant directories and files of a project
     * into a new template directory.
     */
    protected static void createTemplate(PanoramaViewer viewer, Project project, String name,
            ProgressMonitor monitor) throws Exception {
        // The template directory is created with mkdir, which makes a single level, so its parent
        // must already exist.
        File projectDirectory = project.getProjectDirectory();
        File templateDirectory = viewer.getProjectTemplate(name);
        if (!templateDirectory.exists()) {
            templateDirectory.mkdir();
        }

        // Relative paths of the directories and files to copy
        ArrayList<String> paths = new ArrayList<>();
        // Each directory comes before the files inside it. When a file's source exists, its source
        // directory exists too and has already been created in the template by the time the file
        // is copied.
        paths.add("annotations");
        paths.add("annotations/" + Files.replaceExtension("annotations.ovf", "olg"));
        paths.add("annotations/" + Files.replaceExtension("annotations.ovf", "osl"));
        paths.add("annotations/" + Files.replaceExtension("annotations.ovf", "ord"));
        paths.add("dtm");
        paths.add("dtm/" + Files.replaceExtension("dtm.dem", "olg"));
        paths.add("dtm/" + Files.replaceExtension("dtm.dem", "ord"));
        paths.add("envelope");
        paths.add("envelope/" + Files.replaceExtension("envelope.ovf", "olg"));
        paths.add("envelope/" + Files.replaceExtension("envelope.ovf", "ord"));
        paths.add("metadata");
        paths.add("ortho");
        paths.add("ortho/" + Files.replaceExtension("ortho.omi", "olg"));
        // i runs from 1 to 10, adding planar1 to planar10 with 10 entries each, so 100 entries in
        // all; the panorama loop below adds 100 more.
        for (int i = 1; i < 11; i++) {
            String dir = "planar" + i;
            paths.add(dir);
            paths.add(dir + "/locations.olg");
            paths.add(dir + "/" + Files.replaceExtension("locations.olg", "osl"));
            paths.add(dir + "/locations.ord");
            paths.add(dir + "/import");
            paths.add(dir + "/import/import_locations.csv.import.ini");
            paths.add(dir + "/import/import_locations.csv.model.ovf");
            paths.add(dir + "/import/import_locations.ord");
            paths.add(dir + "/original");
            paths.add(dir + "/processed");
        }
        for (int i = 1; i < 11; i++) {
            String dir = "panorama" + i;
            paths.add(dir);
            paths.add(dir + "/locations.olg");
            paths.add(dir + "/" + Files.replaceExtension("locations.olg", "osl"));
            paths.add(dir + "/locations.ord");
            paths.add(dir + "/import");
            paths.add(dir + "/import/import_locations.csv.import.ini");
            paths.add(dir + "/import/import_locations.csv.model.ovf");
            paths.add(dir + "/import/import_locations.ord");
            paths.add(dir + "/original");
            paths.add(dir + "/processed");
        }
        paths.add("pointcloud");
        paths.add("pointcloud/import");
        paths.add("pointcloud/import/import.ini");
        paths.add(TextImport.getTextImportFileName("pointcloud/import"));
        paths.add("pointcloud/" + Files.replaceExtension("point_cloud.opc", "olg"));
        paths.add("pointcloud/" + Files.replaceExtension("point_cloud.opc", "ord"));
        paths.add("pointcloud/" + Files.replaceExtension("point_cloud.opc", ".write.options.ini"));
        paths.add("pointcloud_ortho");
        paths.add("pointcloud_ortho/point_cloud_fixed.omi");
        paths.add("pointcloud_ortho/point_cloud_height.omi");
        paths.add("pointcloud_ortho/point_cloud_intensity.omi");
        paths.add("pointcloud_ortho/point_cloud_rgb.omi");
        paths.add("trajectory_simplified");
        paths.add("trajectory_simplified/" + Files.replaceExtension("trajectory_simplified.ovt", "olg"));
        paths.add("trajectory_simplified/" + Files.replaceExtension("trajectory_simplified.ovt", "ord"));
        paths.add("trajectory");
        paths.add("trajectory/import");
        paths.add("trajectory/import/import_trajectory.csv.import.ini");
        paths.add("trajectory/import/import_trajectory.csv.model.ovf");
        paths.add("trajectory/import/import_trajectory.ord");
        paths.add("trajectory/" + Files.replaceExtension("trajectory.ovf", "olg"));
        paths.add("trajectory/" + Files.replaceExtension("trajectory.ovf", "ord"));
        // The old and new mapping resource names come from the project directory, and each is
        // added both as it is and with ".moma" appended.
        paths.add(MoMaNames.getOldOmrFile(projectDirectory).getName());
        paths.add(MoMaNames.getNewOmrFile(projectDirectory).getName());
        paths.add(MoMaNames.getOldOmrFile(projectDirectory).getName() + ".moma");
        paths.add(MoMaNames.getNewOmrFile(projectDirectory).getName() + ".moma");
        // The list ends with 240 entries: 13 before the planar loop, 200 from the two loops, 7
        // point cloud, 5 point cloud ortho, 3 simplified trajectory, 7 trajectory, 4 mapping
        // resource and this ini.
        paths.add("panorama.ini");

        // Copy existing directories and files
        int size = paths.size();
        // The task range equals the number of entries, so position(i) moves from 0 up to size-1 as
        // the loop advances.
        monitor.newTask("Copy files...", 0.0, size);
        // Cancellation is checked before each entry. A cancel stops the copy after the current
        // entry and leaves the entries copied so far in place.
        for (int i = 0; i < size && !monitor.shouldCancel(); i++) {
            monitor.position(i);
            String path = paths.get(i);
            File source = new File(projectDirectory, path);
            // Entries missing from the project are skipped. Existing directories are recreated
            // empty, and their contents are copied only when they are listed themselves.
            if (source.exists()) {
                File target = new File(templateDirectory, path);
                Message.print("ProcessTemplateStep", "Create target file '" + target.getPath() + "'");
                if (source.isDirectory()) {
                    target.mkdir();
                } else {
                    // The source file is released before it is read.
                    FileSystem.releaseFile(source.getPath());
                    Files.copyFile(source, target, null);
                }
            }
        }

        // After a cancel the copied mapping resource keeps its template parameters, because the
        // removal below is skipped.
        if (monitor.shouldCancel()) {
            return;
        }

        // Remove template parameters from the copied mapping resource
        TemplateParameters.removeTemplateParameters(MoMaNames.getOmrFileInDirectory(templateDirectory));
    }

}
