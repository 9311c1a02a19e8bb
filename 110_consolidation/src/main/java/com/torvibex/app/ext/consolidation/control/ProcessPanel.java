/*
 * Swing panel where the user names a target Mapping Resource and a parent directory for
 * consolidating the current one, then either runs the consolidation on a background thread or
 * saves it as a deferred task. The constructor builds the widgets and registers this object for
 * key releases, file-button clicks and checkbox clicks. Key releases and directory choices lead to
 * refreshState, which enables or disables the inputs and the task manager's controls from the
 * current project, the adjusted-run flag and the typed name and path. The task manager calls back
 * through startNow, delegateTo and cancelNow. A started run reports on the event thread to
 * finishedMonitor, failedMonitor or cancelledMonitor, which release the task and refresh the state
 * again.
 */
package com.torvibex.app.ext.consolidation.control;

import com.torvibex.app.ext.consolidation.manager.OpenListManager;
import com.torvibex.app.ext.consolidation.process.ConsolidateRun;
import com.torvibex.app.ext.mapping.util.CreateGeoreferenceFile;
import com.torvibex.app.ext.mapping.util.GeoreferenceObject;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.FileOptionsMenuSideBar;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OMenuButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Acts as the task manager's job listener for consolidation and as the listener for its own
 * buttons, checkboxes and text fields, so all UI reactions meet in one object.
 */
public final class ProcessPanel implements IDelegateJobListener, ActionListener, KeyListener {

    /**
     * Supplies the task manager, the consolidation extension, the displayed run name, the
     * adjusted-run flag and the recent-run list used throughout the panel.
     */
    private ControlCenter controlCenter;

    private JPanel mainPanel;

    private FileOptionsMenuSideBar sideBar;

    /**
     * Text field owned by the side bar; its text is the target name that is appended to the
     * location to form the target directory.
     */
    private JTextField runNameField;

    private JMenu recentMenu;

    /** LOCATION */

    private JLabel locationLabel;

    /**
     * Parent directory of the target; refreshState keeps the start controls disabled unless this
     * path exists on disk.
     */
    private JTextField locationField;

    private JButton fileSelectionButton;

    /**
     * Never enabled for the user; refreshState selects it exactly when the directory location/name
     * already exists.
     */
    private JCheckBox replaceCheckBox;

    /**
     * Archive and remove are kept mutually exclusive by actionPerformed: checking one unchecks the
     * other.
     */
    private JCheckBox archiveCheckBox;

    private JCheckBox removeCheckBox;

    private JCheckBox moveImagesCheckBox;

    /**
     * Its monitor is handed to the worker thread and is also the object that cancellation requests
     * go through.
     */
    private ToolProgressBar progressBar;

    /**
     * Fills the recent-consolidations menu for the current project; setPanel and clearPanel
     * rebuild it.
     */
    private OpenListManager openListManager;

    public ProcessPanel(ControlCenter controlCenter) {
        this.controlCenter = controlCenter;

        // Widgets are created before getDelegateJobPanel below, because refreshState and the
        // callbacks touch all of them.
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));        
        //Set location panel
        locationLabel = OrbitComponents.createLabel(Settings.getLanguage("consolidation.location.label", "Location") + " : ");
        locationField = OrbitComponents.createTextField();
        OrbitLookAndFeel.setFixedSize(locationField);
        // Key releases re-run refreshState, so the start controls follow every edit of the path.
        locationField.addKeyListener(this);
        fileSelectionButton = OrbitLookAndFeel.getFileSelectionButton();
        fileSelectionButton.addActionListener(this);
        JPanel innerPanel = OrbitLookAndFeel.getFileSelectionPanel(locationField, fileSelectionButton);
        JPanel locationPanel = OrbitComponents.createPanel(new VerticalLayout());
        locationPanel.add(locationLabel, VerticalLayout.place(0));
        locationPanel.add(innerPanel, VerticalLayout.place(2));

        //Options menu
        OMenuButton optionMenu = OrbitLookAndFeel.createOptionsMenuButton();
        sideBar = new FileOptionsMenuSideBar(Settings.getLanguage("consolidation.label.target.run", "Target Mapping Resource"), optionMenu, locationPanel);
        runNameField = sideBar.getTextField();
        // Same key listener as the location field, so editing the name also re-evaluates the
        // state.
        runNameField.addKeyListener(this);

        recentMenu = new JMenu(Settings.getLanguage("consolidation.menu.item.open.recent", "Existing Consolidations (Target Run)"));
        //Create the open recent list
        openListManager = new OpenListManager(controlCenter);
        // The manager populates the menu's popup; the menu itself is only enabled when an adjusted
        // run is present.
        openListManager.addManagedPopup(recentMenu.getPopupMenu());
        optionMenu.add(recentMenu);

        // Progress
        progressBar = new ToolProgressBar();

        /** OPTION PANEL */
        replaceCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("consolidation.checkbox.replace.target.run", "Replace target Mapping Resource"));
        replaceCheckBox.addActionListener(this);
        archiveCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("consolidation.checkbox.archive.original.run", "Archive original Mapping Resource"));
        archiveCheckBox.addActionListener(this);
        removeCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("consolidation.checkbox.remove.original.run", "Remove original Mapping Resource"));
        removeCheckBox.addActionListener(this);
        moveImagesCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("consolidation.checkbox.move.images", "Move images"));
        moveImagesCheckBox.addActionListener(this);

        JPanel optionPanel = OrbitLookAndFeel.createSideBarPanel();
        optionPanel.setLayout(new VerticalLayout());
        optionPanel.add(replaceCheckBox, VerticalLayout.place(2, true));
        optionPanel.add(archiveCheckBox, VerticalLayout.place(2, true));
        optionPanel.add(removeCheckBox, VerticalLayout.place(2, true));
        optionPanel.add(moveImagesCheckBox, VerticalLayout.place(2, true));

        // Registers this panel with the task manager as the job listener, which is how startNow,
        // delegateTo and cancelNow get called later.
        JPanel delegateJobPanel = getTaskManager().getDelegateJobPanel(this, progressBar, true, true, false);

        mainPanel.add(sideBar.getComponent(), VerticalLayout.place(0, true));
        // The helper returns a wrapping panel, so the variable is reassigned before being added.
        optionPanel = ManageProjectUtils.getPanelOptions(optionPanel);
        mainPanel.add(optionPanel, VerticalLayout.place(2, true));
        JPanel processPanel = ManageProjectUtils.getPanelProcess(delegateJobPanel);
        mainPanel.add(processPanel, VerticalLayout.place(2, true));
    }

    public final JComponent getComponent() {
        return mainPanel;
    }

    public final TaskManager getTaskManager() {
        return controlCenter.getTaskManager();
    }

    /**
     * Set the all items linked at the projectFile Mapping Resource.
     * 
     * @param projectFile
     *            The project file.
     */
    public final void setProjectFile(File projectFile) {
        // The project file's parent directory is the run directory. For a project file at
        // /data/runs/R1/x, the name field gets R1 and the location gets /data/runs. A null or
        // missing file clears both fields.
        if ((projectFile != null) && (projectFile.exists())) {
            File runFile = projectFile.getParentFile();
            runNameField.setText(runFile.getName());
            locationField.setText(runFile.getParentFile().getPath());
        } else {
            runNameField.setText("");
            locationField.setText("");
        }

        // Refreshing after setting the fields lets the new name and path decide whether start is
        // allowed.
        refreshState();
    }

    /**
     * Method to check if the consolidation is active.
     * 
     * @return true if the consolidation is active.
     */
    public final boolean isConsolidate() {
        // True while the task manager holds an active process for this panel; the three monitor
        // callbacks clear it through cancelProcess.
        return getTaskManager().isProcessing(this);
    }

    /**
     * Prepare the panel for the current Mapping Resource.
     */
    public final void setPanel() {
        // Skipped during a running consolidation so the list, fields and progress display are not
        // reset underneath the job.
        if (!isConsolidate()) {
            final Project moMaRun = controlCenter.getConsolidationExtension().getMoMaRun();

            openListManager.createList(moMaRun);

            // The run is only recorded as recent when the plugin panel is visible.
            if ((moMaRun != null) && (controlCenter.getConsolidationExtension().isPluginPanelVisible())) {
                controlCenter.addRunToRecentManager(moMaRun.getProjectFileName());
            }

            // Inside this branch isConsolidate() is false, so this always passes false.
            controlCenter.enabledMenuItems(isConsolidate());

            refreshState();

            ManageProjectUtils.clearProgressMonitor(progressBar);

        }
    }

    /**
     * Clear all the fields and options of the panel.
     */
    public final void clearPanel() {
        // Unlike refreshState, this resets everything without looking at the current project or
        // adjusted-run flag.
        controlCenter.setRunName("");
        controlCenter.clearAdjustedRun();

        // Disable all component
        getTaskManager().enabledComponents(this, false);

        fileSelectionButton.setEnabled(false);
        runNameField.setEnabled(false);
        locationField.setEnabled(false);

        runNameField.setText("");
        locationField.setText("");
        ManageProjectUtils.clearProgressMonitor(progressBar);
        replaceCheckBox.setSelected(false);
        archiveCheckBox.setSelected(false);
        removeCheckBox.setSelected(false);
        moveImagesCheckBox.setSelected(false);

        // Reset the open recent manager
        openListManager.createList(null);
        recentMenu.setEnabled(false);
    }

    /**
     * Refresh the panel to current Mapping Resource.
     */
    private void refreshState() {
        // Consolidation process
        if (isConsolidate()) {
            fileSelectionButton.setEnabled(false);
            runNameField.setEnabled(false);
            locationField.setEnabled(false);
            getTaskManager().enabledComponents(this, true);
            replaceCheckBox.setEnabled(false);
            archiveCheckBox.setEnabled(false);
            removeCheckBox.setEnabled(false);
            moveImagesCheckBox.setEnabled(false);
            recentMenu.setEnabled(false);

            return;
        }
        // Waiting
        Project moMaRun = controlCenter.getConsolidationExtension().getMoMaRun();

        // The displayed run name comes from the project's declaration, or is emptied when there is
        // no project.
        if (moMaRun == null) {
            controlCenter.setRunName("");
        } else {
            ProjectDeclaration declaration = moMaRun.getDeclaration();
            controlCenter.setRunName(declaration.getName());
        }

        // No selected adjusters --> No consolidation
        if (!controlCenter.isAdjustedRun()) {
            getTaskManager().enabledComponents(this, false);

            replaceCheckBox.setEnabled(false);
            archiveCheckBox.setEnabled(false);
            removeCheckBox.setEnabled(false);
            moveImagesCheckBox.setEnabled(false);

            fileSelectionButton.setEnabled(false);
            runNameField.setEnabled(false);
            locationField.setEnabled(false);
            // Reset fields
            runNameField.setText("");
            locationField.setText("");
            recentMenu.setEnabled(false);

            // Reset checkbox
            replaceCheckBox.setSelected(false);
            archiveCheckBox.setSelected(false);
            removeCheckBox.setSelected(false);
            moveImagesCheckBox.setSelected(false);

            return;
        }

        // Replace is never chosen by hand, it follows the target location
        replaceCheckBox.setEnabled(false);
        archiveCheckBox.setEnabled(true);
        removeCheckBox.setEnabled(true);
        moveImagesCheckBox.setEnabled(true);

        fileSelectionButton.setEnabled(true);
        runNameField.setEnabled(true);
        locationField.setEnabled(true);

        String runName = runNameField.getText();
        String runPath = locationField.getText();

        // Start is allowed only when the name is non-blank, the location exists and the target is
        // not the project's own directory. With project directory /d/R1, location /d and name R1,
        // the third test matches and start stays disabled.
        if (runName.trim().length() == 0) {
            getTaskManager().enabledComponents(this, false);
        } else if (!new File(runPath).exists()) {
            // Must have a correct output path
            getTaskManager().enabledComponents(this, false);
        } else if (isProjectAtPath(moMaRun, runPath, runName)) {
            // Same Mapping Resource location
            getTaskManager().enabledComponents(this, false);
        } else {
            // In all other case, we can direct consolidate
            getTaskManager().enabledComponents(this, true);
        }

        // The recent menu is enabled whenever an adjusted run exists, even if the typed target is
        // invalid.
        recentMenu.setEnabled(true);

        // Replace is checked when the target already exists, so choosing /d and R2 while /d/R2
        // exists selects it automatically.
        replaceCheckBox.setSelected(isReplaceTargetRun(runPath, runName));
    }

    /**
     * Check if the target Mapping Resource must be replaced.
     * 
     * @param runPath
     *            The target location.
     * @param runName
     *            The target Mapping Resource name.
     * 
     * @return true if the target Mapping Resource must be replaced.
     */
    public static boolean isReplaceTargetRun(String runPath, String runName) {
        // Null or blank input gives false, so an unnamed target never counts as existing.
        if ((runPath == null) || (runName == null)) {
            return false;
        }

        if (runName.trim().length() == 0) {
            return false;
        }

        // The target directory is location + "/" + name, for example "/d" and "R2" give "/d/R2".
        String runNamePath = runPath + "/" + runName;
        File runFile = new File(runNamePath);

        return (runFile.exists());
    }

    /**
     * Check is the actual Mapping Resource is a project at a location.
     * 
     * @param project
     *            The actual Mapping Resource.
     * @param runPath
     *            The target location.
     * @param runName
     *            The target Mapping Resource name.
     * 
     * @return true if the project directory is the target location.
     */
    private static boolean isProjectAtPath(Project project, String runPath, String runName) {
        // Without a project there is no directory to collide with, so the target is accepted here.
        if (project == null) {
            return false;
        }

        final File moMaRunPath = project.getProjectDirectory();

        if ((runPath == null) || (runName == null)) {
            return false;
        }

        if (runName.trim().length() == 0) {
            return false;
        }

        String runNamePath = runPath + "/" + runName;
        File runFile = new File(runNamePath);

        // Paths are compared as strings, not canonical files, so the same directory written once
        // relative and once absolute does not match.
        return (moMaRunPath.getPath().equals(runFile.getPath()));
    }

    /**
     * Call when the consolidation is finished.
     */
    protected final void finishedMonitor() {
        // Runs on the event thread, posted there by the worker thread.
        Message.print("ProcessPanel", "Consolidation finished");

        ManageProjectUtils.finishedAnalyzing(progressBar);

        // The task is released before refreshState so isConsolidate() is already false and the
        // idle state is shown.
        getTaskManager().cancelProcess(this);

        controlCenter.enabledMenuItems(isConsolidate());
        refreshState();
    }

    /**
     * Call when the consolidation is failed.
     * 
     * @param errorMessage
     *            The error message.
     */
    protected final void failedMonitor(String errorMessage) {
        Message.print("ProcessPanel", "Consolidation failed");

        ManageProjectUtils.failedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);

        controlCenter.enabledMenuItems(isConsolidate());
        refreshState();

        // The dialog comes after the state refresh, so the panel is already unlocked when the
        // error is shown. A null message only logs.
        if (errorMessage != null) {
            MessageDialog.showErrorDialog(mainPanel, errorMessage, ControlCenter.CONSOLIDATION_DIALOG_TITLE);
        }
    }

    /**
     * Call when the consolidation is cancelled.
     */
    protected final void cancelledMonitor() {
        Message.print("ProcessPanel", "Consolidation cancelled");

        ManageProjectUtils.cancelledAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);

        controlCenter.enabledMenuItems(isConsolidate());
        refreshState();
    }

    /**
     * Call when the consolidation need to be cancelled.
     * 
     * @return True if the cancelled is successful.
     */
    private boolean requestCancel2() {
        try {
            // Only flags the monitor; the worker checks shouldCancel after ConsolidateRun.process
            // returns and then reports through cancelledMonitor. True means the request was made,
            // not that the job stopped.
            progressBar.getMonitor().requestCancel();

            return true;
        } catch (Exception e) {
            Message.printError("ProcessPanel", e, "Error while cancelling consolidate");
        }

        return false;
    }

    /**
     * Start consolidation.
     * 
     * @return True if the consolidation starts.
     */
    private boolean startConsolidation() {
        // Every precondition failure returns false before any thread is started.
        try {
            final IPanoramaViewer panoramaViewer = controlCenter.getConsolidationExtension().getPanoramaViewer();

            if (panoramaViewer == null) {
                Message.printError("ProcessPanel", "No panorama viewer");
                return false;
            }

            final Project moMaRun = controlCenter.getConsolidationExtension().getMoMaRun();

            if (moMaRun == null) {
                Message.printError("ProcessPanel", "No Mapping Resource");
                return false;
            }

            String runName = runNameField.getText();

            if ((runName == null) || (runName.trim().length() == 0)) {
                Message.printError("ProcessPanel", "No name for new Mapping Resource");
                return false;
            }

            // Search for run with the same name
            String oldRunName = panoramaViewer.checkRunAlreadyInUse(runName, true);

            if (oldRunName != null) {
                Message.printError("ProcessPanel", "This name is already in use : " + runName);
                progressBar.getMonitor().setMessage(Settings.getLanguage("consolidation.label.name.run.already.use", "This name is already in use."));

                return false;
            }

            // Final copies so the anonymous Runnable classes below can capture them.
            final Project run = moMaRun;
            final IPanoramaViewer viewer = panoramaViewer;
            final ProcessPanel ourself = this;

            if (run != null) {
                try {
                    // The project is looked up again by its file name, and that result is what the
                    // worker processes.
                    final Project realRun = controlCenter.getConsolidationExtension().getMoMaRun(run.getProjectFileName());

                    if (realRun == null) {
                        Message.printError("ProcessPanel", "Error while get Mapping Resource");
                        return false;
                    }
                    TAdjustments adjustments = null;
                    GeoreferenceObject georeference = null;

                    // A georeference file next to the project takes priority; adjustments are only
                    // looked up when none exists, so at most one of the two is set.
                    if (CreateGeoreferenceFile.hasGeoreferenceFileFromResourceFile(realRun.getProjectFile())) {
                        georeference = CreateGeoreferenceFile.readGeoreferenceFile(realRun.getProjectFile());
                    } else {
                    	adjustments = controlCenter.getConsolidationExtension().getAdjustments(realRun.getDeclaration());     		
                    }

                    controlCenter.enabledMenuItems(isConsolidate());
                    refreshState();

                    // All UI values are read here on the calling thread and passed as finals, so
                    // the worker thread never reads Swing components.
                    final DefaultProgressMonitor monitor = progressBar.getMonitor();

                    final TAdjustments runAdjustments = adjustments;
                    final GeoreferenceObject runGeoreference = georeference;                   
                    final String outputPath = locationField.getText();
                    final String namePath = runNameField.getText();
                    final String username = controlCenter.getConsolidationExtension().getApplication().getUserLoginName();
                    final boolean replaceConsolidation = replaceCheckBox.isSelected();
                    final boolean archiveConsolidation = archiveCheckBox.isSelected();
                    final boolean removeConsolidation = removeCheckBox.isSelected();
                    final boolean moveImages = moveImagesCheckBox.isSelected();

                    // The consolidation runs off the event thread; its outcome is posted back with
                    // invokeLater.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final StatusList statusList = new StatusList();
                                ConsolidateRun.process(viewer, realRun, runAdjustments, runGeoreference, namePath, outputPath, statusList, monitor, username, replaceConsolidation, archiveConsolidation, removeConsolidation, moveImages);

                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {

                                // Cancellation is checked first, so a cancelled run is reported as
                                // cancelled even if statuses were collected. Otherwise any status
                                // means failure, and only the first status's detail is shown.
                                if (monitor.shouldCancel()) {
                                    Message.print("ProcessPanel", "Cancelled the Mapping Resource consolidating");
                                    ourself.cancelledMonitor();
                                } else if (statusList.size() != 0) {
                                    Message.print("ProcessPanel", "Consolidate Mapping Resource failed");
                                    Status status = statusList.get(0);
                                    ourself.failedMonitor(status.getDetail());
                                } else {
                                    Message.print("ProcessPanel", "Successfully consolidated the Mapping Resource");
                                    ourself.finishedMonitor();
                                }
                                    }
                                });
                            } catch (Exception ex) {
                                Message.printError("ProcessPanel", ex, "Error while executing");
                                // An exception inside the worker is reported as a generic failure
                                // on the event thread.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        ourself.failedMonitor(Settings.getLanguage("consolidation.error0", "Error while consolidate a new Mapping Resource"));
                                    }
                                });
                            }
                        }
                    });
                    t.start();
                } catch (Exception ex) {
                    // Failures before the thread starts are reported directly, since this code is
                    // already running on the calling thread.
                    Message.printError("ProcessPanel", ex, "Error while executing");
                    ourself.failedMonitor(Settings.getLanguage("consolidation.error0", "Error while consolidate a new Mapping Resource"));
                    return false;
                }
            }

            // True means the worker was started, not that consolidation finished.
            return true;
        } catch (Exception e) {
            Message.printError("ProcessPanel", e, "Error while consolidate Mapping Resource");
        }

        return false;
    }

    /**
     * Save consolidation.
     * 
     * @return True if the consolidation has been saved.
     */
    private boolean saveConsolidation() {
        try {
            final IPanoramaViewer panoramaViewer = controlCenter.getConsolidationExtension().getPanoramaViewer();

            if (panoramaViewer == null) {
                Message.printError("ProcessPanel", "No panorama viewer");
                return false;
            }

            final Project moMaRun = controlCenter.getConsolidationExtension().getMoMaRun();

            if (moMaRun == null) {
                Message.printError("ProcessPanel", "No Mapping Resource");
                return false;
            }

            String runName = runNameField.getText();

            if ((runName == null) || (runName.trim().length() == 0)) {
                Message.printError("ProcessPanel", "No name for new Mapping Resource");
                return false;
            }

            // Search for run with the same name
            String oldRunName = panoramaViewer.checkRunAlreadyInUse(runName, true);

            if (oldRunName != null) {
                Message.printError("ProcessPanel", "This name is already in use : " + runName);

                return false;
            }

            // Builds a deferred task instead of running it; the same name checks as
            // startConsolidation apply first.
            String fileOfRun = moMaRun.getProjectFile().getPath();
            String extId = controlCenter.getConsolidationExtension().getExtensionDirectory().getName();

            String runNamePath = locationField.getText();
            // Same target as location + "/" + name elsewhere; location /d and name R2 give /d/R2.
            File runDirectory = new File(runNamePath, runName);
            // Consolidation
            boolean archiveIt = archiveCheckBox.isSelected();
            boolean deleteIt = removeCheckBox.isSelected();
            boolean moveImages = moveImagesCheckBox.isSelected();

                        // Parameters are the target directory path followed by archive, delete and
                        // move-images as "true"/"false" strings. The replace flag is not stored.
                        String[] parms1 = {runDirectory.getPath(), archiveIt+"", deleteIt+"", moveImages+""};

            // The task is keyed by the extension directory's name and the project file path, and
            // stamped with the current time.
            getTaskManager().saveTask(extId, "Consolidate_Run", fileOfRun, parms1, new Date());

            return true;
        } catch (Exception e) {
            Message.printError("ProcessPanel", e, "Error while save the consolidation");
        }

        return false;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == fileSelectionButton) {
            String title = Settings.getLanguage("consolidation.execute.create.run.title", "Choose new Mapping Resource directory");
            // A null result leaves the location unchanged; the state is refreshed either way.
            String outDir = FileSelection.selectWriteDirectory(title, getComponent(), null);
            if (outDir != null) {
                locationField.setText(outDir);
            }

            refreshState();
        } else if (e.getSource() == archiveCheckBox) {
            // Unchecking archive leaves remove as it is; only checking forces the other off.
            if (archiveCheckBox.isSelected()) {
                removeCheckBox.setSelected(false);
            }
        } else if (e.getSource() == removeCheckBox) {
            if (removeCheckBox.isSelected()) {
                archiveCheckBox.setSelected(false);
            }
        }
    }

    @Override
    public final void keyPressed(KeyEvent event) {
    }

    @Override
    public final void keyReleased(KeyEvent event) {
        // Re-evaluates the state after each key release in either text field.
        refreshState();
    }

    @Override
    public final void keyTyped(KeyEvent event) {
    }

    @Override
    public final boolean delegateTo() {
        // Chosen by the task manager when the job is delegated instead of started immediately;
        // saves it as a task.
        Message.print("ProcessPanel", "Save Consolidation");

        return saveConsolidation();
    }

    @Override
    public final boolean startNow() {
        Message.print("ProcessPanel", "Start Consolidation");

        // Starts the background consolidation; false leaves the job unstarted.
        return startConsolidation();
    }

    @Override
    public final boolean cancelNow() {
        Message.print("ProcessPanel", "Cancel Consolidation");

        // Cancellation is cooperative through the progress monitor.
        return requestCancel2();
    }

    @Override
    public final boolean stopNow() {
        // Stopping is not supported, so this always reports false.
        return false;
    }

    @Override
    public final boolean canDelegateToOrStartNow() {
        // Always true, so both delegating and starting are offered.
        return true;
    }
}
