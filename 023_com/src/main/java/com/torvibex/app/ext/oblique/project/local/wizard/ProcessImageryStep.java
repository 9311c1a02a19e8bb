/*
 * Lets the user process the open oblique project's original images, either right away on a
 * background thread or later as a saved task in the viewer manager's task manager. The same object
 * is also the task listener that later runs and labels those saved tasks. The constructor builds
 * the step panel and registers this object with the task manager. startNow runs
 * ProcessImagery.processAll against the progress bar's monitor, then ends through finishedMonitor,
 * cancelledMonitor or failedMonitor, each of which calls cancelProcess(this) on the task manager.
 * processEvent reacts to the wizard's activation, cancel and finish events, and a running job's
 * state decides what the user is shown.
 */
package com.torvibex.app.ext.oblique.project.local.wizard;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.app.ext.oblique.service.ServerProject;
import com.torvibex.app.ext.oblique.service.ServerProjectManager;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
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
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Wizard step to process all of the images.
 *
 */
public final class ProcessImageryStep implements IDelegateJobListener,
        ITaskListener, I_WizardStep2 {
    /**
     * The root wizard
     */
    SetupWizard wizard;
    /**
     * The main panel
     */
    private JPanel panel;
    /**
     * Label that tells the user processing can take some time.
     */
    private JLabel label;
    /**
     * The related viewer manager
     */
    private ObliqueViewerManager viewerManager;
    /**
     * Task manager for process imagery task
     */
    private TaskManager taskManager;
    /**
     * Tool progress bar
     */
    ToolProgressBar progressBar;
    /**
     * The subtype of the oblique project
     */
    String projectType;
    /**
     * List of status loaded when processing imagery task
     */
    StatusList statusList;

    /**
     * Create a new wizard step for processing the imagery of the project.
     *
     * @param wizard The root wizard
     * @param viewerManager The viewer
     * @param projectType Subtype of the oblique project.
     */
    public ProcessImageryStep(SetupWizard wizard,
                              ObliqueViewerManager viewerManager, String projectType) {
        // A null subtype is rejected here because projectType is passed unchanged to
        // ProcessImagery.processAll by both startNow and processTask.
        if (projectType == null) {
            throw new RuntimeException(
                    "ProcessImageryStep : Suptype of the oblique project can not be 'null'");
        }
        this.wizard = wizard;
        this.viewerManager = viewerManager;
        this.projectType = projectType;
        // The heading uses getDescription, so the step title and its tooltip share one localized
        // text.
        panel = WizardStyle.getPanel();
        WizardStyle.stepTitle(panel, getDescription());
        WizardStyle
                .text(panel,
                        Settings.getLanguage("oblique.generic.process.imagery.text1",
                                "Process all images for faster viewing performances."),
                        2);
        WizardStyle
        .text(panel,
                Settings.getLanguage("oblique.generic.process.imagery.text2",
                        "Processing images is optional, advised when using high resolution images or for webpublishing."),5);
        WizardStyle
                .text(panel,
                        Settings.getLanguage("oblique.generic.process.imagery.text3",
                                "All original images of the currently opened project will be processed."),
                        5);



        // Once registered, this object gets getLabel, processTask and removeTask calls from the
        // task manager; each of those checks the extension and task type itself and ignores
        // anything else.
        taskManager = this.viewerManager.getTaskManager();
        taskManager.addTaskListener(this);

        // The progress bar must exist before getDelegateJobPanel is called below. Its monitor is
        // shared by the startNow thread, cancelNow and the cancelledWizard handler, so one cancel
        // flag serves all three.
        progressBar = new ToolProgressBar();
        label = OrbitComponents
                .createLabel(Settings
                        .getLanguage("oblique.generic.process.imagery.text4",
                                "Processing the images can take some time."));

        final JPanel jobPanel = OrbitComponents
                .createPanel(new VerticalLayout());
        // The delegate job panel gets this object as its listener, together with the shared
        // progress bar.
        jobPanel.add(taskManager.getDelegateJobPanel(this, progressBar, false,
                true, false),VerticalLayout.place(0, true));
        jobPanel.add(label,VerticalLayout.place(10, true));
        panel.add(jobPanel,VerticalLayout.place(10, true));



    }

    // ----------------------------------------------------------------
    // I_WizardStep IMPLEMENTATION

    @Override
    public String getUserName() {
        return Settings.getLanguage("oblique.generic.process.imagery.name",
                "Process");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("oblique.generic.process.imagery.tooltip",
                "Imagery");
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }

    @Override
    public JComponent getHelpComponent() {
        // The step has no help component of its own, so the wizard gets null here.
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * The step is always completed and can always proceed, so processing stays optional and never
     * blocks finishing the wizard.
     */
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

    @Override
    public void processEvent(String name, Object source) {
        // The reset runs only when no job is running for this listener. Returning to the step
        // during a run keeps that run's progress display and cancel state.
        if (name.equals("activatedStep")) {
            if (!taskManager.isProcessing(this)) {
            	
            
            wizard.getEventManager().fireCanFinish(true);
            wizard.getEventManager().fireCanCancel(true);
            wizard.getEventManager().fireStepStatesChange();
            // Clearing the cancel flag is needed because a cancel requested in an earlier run
            // would otherwise still be set, and the next run would report itself cancelled at
            // once.
            progressBar.getMonitor().resetCancel();
            progressBar.resetTask();
            }
        } 
        else if (name.equals("deactivatedStep"))
        {
        	
        	
        	
        }
        else if (name.equals("cancelledWizard"))
        {
        	// Any answer other than Yes leaves the handler before requestCancel and before
        	// setWizardOpen(false). A Yes answer flags the monitor. The job only stops when
        	// processAll checks it.
        	if (taskManager.isProcessing(this)) {
            	String title= Settings.getLanguage("oblique.generic.process.imagery.step.dialog.title", "Process");
            	String message= Settings.getLanguage("oblique.generic.process.imagery.question.dialog.message","Processing all images not finished yet.\nAre you sure you want to stop this process?");
            	int resp=MessageDialog.showQuestionDialog(panel, message, title, JOptionPane.CANCEL_OPTION);
            	if(resp!=1)
            		return;
            	
            	progressBar.getMonitor().requestCancel();
            	
        	}
        	
        	
            // This line is also reached when nothing is processing, so the extension is marked as
            // having no open wizard whether or not a job was flagged to stop.
            viewerManager.getExtension().setWizardOpen(false);
        } else if (name.equals("stoppedWizard")) {
            // Finishing the wizard does not touch the monitor, so a running job keeps going and
            // the user is only told so.
            if (taskManager.isProcessing(this)) {

            	String title= Settings.getLanguage("oblique.generic.process.imagery.step.dialog.title", "Process");
            	String message= Settings.getLanguage("oblique.generic.process.imagery.step.dialog.message4","Processing all images not finished yet.\nProcessing will continue in background.");
            	MessageDialog.showInfoDialog(panel, message, title);
        	}
            viewerManager.getExtension().setWizardOpen(false);
        }
    }

    // ------------------------------------------------------
    // Start and Stop the progress bar

    /**
     * Job is finished
     */
    protected void finishedMonitor() {
        // Every outcome handler resets the progress bar through ManageProjectUtils first and then
        // calls cancelProcess(this) on the same task manager that processEvent queries with
        // isProcessing(this).
        ManageProjectUtils.finishedAnalyzing(progressBar);

        taskManager.cancelProcess(this);
    }

    /**
     * Job is cancelled
     */
    protected void cancelledMonitor() {
        ManageProjectUtils.cancelledAnalyzing(progressBar);

        taskManager.cancelProcess(this);
    }

    /**
     * Job is failed
     */
    protected void failedMonitor() {
        ManageProjectUtils.failedAnalyzing(progressBar);

        taskManager.cancelProcess(this);
    }


    /**
     * startNow uses this when there is no open project or data type, so the monitor is reset
     * without any thread being started.
     */
    private void clearMonitor() {
        ManageProjectUtils.clearProgressMonitor(progressBar);

        taskManager.cancelProcess(this);
    }

    // ----------------------------------------------------
    // ITaskListener IMPLEMENTATION

    /**
     * Get the label that are displayed in the task manager for this task.
     */
    @Override
    public String getLabel(ProcessTask task) {
        // Returns null for tasks of another extension or type. Any exception is logged and also
        // yields null.
        try {
            String extensionID = viewerManager.getContext().getExtensionHome().getName();

            String extension = task.getExtension();
            if (!extension.equals(extensionID)) {
                return null;
            }
            // Check type of task
            String taskType = task.getTaskType();
            if (!taskType.equals("Process_Imagery_Oblique")) {
                return null;
            }
            // Get the project file
            String projectFile = task.getProjectFile().getPath();
            // ".jpg" stays the extension when the project file's properties cannot be read or have
            // no photo.file.extension entry.
            String projectExtension = ".jpg";
            Properties properties = Resources.getProperties(projectFile);
            if (properties != null) {
                projectExtension = properties.getProperty(
                        "photo.file.extension", ".jpg");
            }
            // Get the contents of the folder
            File file = new File(projectFile);
            final File parent = file.getParentFile();
            // File.listFiles returns null when the parent is not a readable directory. Iterating
            // that null throws, which the catch below turns into a null label.
            final File[] files = parent.listFiles();
            long nbOriginal = 0;
            long nbProcessed = 0;
            for (int i = 0; i < files.length; i++) {
                File sub = files[i];
                // Check that the sub file is a planar folder
                if (!sub.isDirectory()) {
                    continue;
                }
                String subName=sub.getName();
                // Only subfolders whose names begin with "planar" are counted; other folders next
                // to the project file are skipped.
                if (!subName.startsWith("planar")) {
                    continue;
                }
                // MappingUtil resolves the "original" subfolder. When it does not exist, the
                // folder adds nothing to the original count.
                File subOriginal = MappingUtil.checkLinkDirectory(sub, "original", false);
                if (subOriginal.exists()) {
                    File[] originalContent = subOriginal.listFiles();
                    long nb = 0;
                    for (int j = 0; j < originalContent.length; j++) {
                        File originalFile = originalContent[j];
                        String originalPath = originalFile.getPath();
                        // Matching is a case-sensitive suffix test on the path, so with ".jpg" a
                        // file ending in ".JPG" is not counted.
                        if (originalPath.endsWith(projectExtension)) {
                            nb += 1;
                        }
                    }
                    nbOriginal += nb;
                }

                // Processed images are counted against Project.getProcessedPhotoFileExtension
                // rather than the project's photo extension.
                File subProcessed = MappingUtil.checkLinkDirectory(sub, "processed", false);
                if (subProcessed.exists()) {
                    File[] processedContent = subProcessed.listFiles();
                    long nb = 0;
                    for (int j = 0; j < processedContent.length; j++) {
                        File processedFile = processedContent[j];
                        String processedPath = processedFile.getPath();
                        if (processedPath
                                .endsWith(Project.getProcessedPhotoFileExtension())) {
                            nb += 1;
                        }
                    }
                    nbProcessed += nb;
                }
            }
            // Two planar folders holding 10 and 5 originals, with 4 processed files in the first,
            // give "4 / 15".
            return nbProcessed + " / " + nbOriginal;
        } catch (Exception e) {
            Message.printError("ProcessImageryStep", e,
                    "Error while get label 'Process_Imagery_Oblique'");
            return null;
        }
    }

    /**
     * Process the task, process the imagery of the project.
     */
    @Override
    public void processTask(ProcessTask task) {
        // The same extension and task-type filter as getLabel, so only saved
        // "Process_Imagery_Oblique" tasks of this extension run here.
        String extensionID = viewerManager.getContext().getExtensionHome().getName();
        String extension = task.getExtension();
        if (!extension.equals(extensionID)) {
            return;
        }
        // Check type of task
        String taskType = task.getTaskType();
        if (!taskType.equals("Process_Imagery_Oblique")) {
            return;
        }
        Message.print("ProcessImageryStep", "Process Task : " + taskType);
        try {
            // Get the project for the file
            String projectFilePath = task.getProjectFile().getPath();
            Message.print("ProcessImageryStep", "Project location : " + projectFilePath);
            // Get the porgress monitor
            ProgressMonitor pm = task.getProgressMonitor();
            // Get the project
            Project project = null;
            // Is the project folder opened in Oblique
            final ProjectDeclaration database = viewerManager
                    .findProject(projectFilePath);
            if (database != null) {
                final String projectName = database.getName();
                // Get the wizard extension name
                String extensionName = viewerManager.getExtension()
                        .getExtensionName();
                // Create a manager for loading projects from services
                final File projectsFolder = new File(Settings
                        .replaceMetaMappings("<SYSTEMPATH>/services/ext_"
                                + extensionName + "/projects"));
                final ServerProjectManager projectsManager = new ServerProjectManager(
                        null, projectsFolder);
                // Get the project
                final ServerProject serviceProject = projectsManager
                        .loadProject(projectName);
                if (serviceProject != null) {
                    project = serviceProject.getProject();
                }
            }
            if (project == null) {
                Message.print("ProcessImageryStep",
                        "Processing imagery failed, no project found");
                // The task is failed when the path is not declared or the service project cannot
                // be loaded; nothing is processed.
                task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                return;
            }
            // --------------------------------------------------------------
            // Start the processing of images
            final StatusList status = new StatusList();
            try {
                String userName = viewerManager.getContext().getApplication()
                        .getUserLoginName();
                // Launch the process
                ProcessImagery.processAll(project, projectType, status, userName, pm);
            } catch (Exception e1) {
                Message.printError("ProcessImageryStep", e1,
                        "Error while processing images");
                task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                // The project is closed on the failure path as well as after success, so the
                // loaded instance is released either way.
                project.close();
                return;
            }
            // Close the project
            project.close();
            // Check that the user has not cancelled the task
            if (pm.shouldCancel()) {
                Message.print("ProcessImageryStep", "Cancelled the images processing");
                task.setProgress(TaskSeriesManager.PROGRESS_CANCELLED);
                return;

            }
            // --------------------------------------------------------------
            // Check for reported errors
            // Codes above 100 mark problems; processed photos report codes 1 to 3.
            boolean failed = false;
            for (Status s : status.list()) {
                // The |= keeps the flag once set. Codes 2 and 105 give failed true, while codes 1
                // and 3 alone leave it false.
                failed |= s.getCode().getIdentifier() > 100;
            }
            if (failed) {
                Message.print("ProcessImageryStep", "Images processing failed");
                task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                // Every status detail is logged once the run has failed, including statuses whose
                // codes are not above 100.
                for (int i = 0; i < status.size(); i++) {
                    Status s = status.get(i);
                    Message.print("ProcessImageryStep", "Detail : " + s.getDetail());
                }
                return;
            }
            Message.print("ProcessImageryStep", "Successfully processed the images");
            task.setProgress(TaskSeriesManager.PROGRESS_READY);
        } catch (Exception e) {
            Message.printError("ProcessImageryStep", e,
                    "Error while process task 'Process_Imagery_Oblique'");
            task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
        }
    }

    /**
     * Remove the task.
     */
    @Override
    public void removeTask(ProcessTask task) {
        String extensionID = viewerManager.getContext().getExtensionHome().getName();
        String extension = task.getExtension();
        if (!extension.equals(extensionID)) {
            return;
        }
        // Check type of task
        String taskType = task.getTaskType();
        if (!taskType.equals("Process_Imagery_Oblique")) {
            return;
        }
    }

    // ----------------------------------------------
    // IDelegateJobListener IMPLEMENTATION

    @Override
    public boolean delegateTo() {
        // Delegating saves a task for later instead of processing now. It returns false when no
        // project data type is open, and nothing is saved then.
        Message.print("ProcessImageryStep", "Save Process Imagery");
        // Get the project data type
        ObliqueDataType data = viewerManager.getContext().getProjectDataType();
        if (data == null) {
            return false;
        }
        String projectFile = data.getProject().getProjectFile().getPath();
        // Save
        String extensionID = viewerManager.getContext().getExtensionHome().getName();
        // The saved extension id and type string are the same values processTask and getLabel
        // filter on, which is how a saved task reaches this listener again.
        taskManager.saveTask(extensionID, "Process_Imagery_Oblique",
                projectFile, new boolean[]{true}, new Date());
        return true;
    }

    @Override
    public boolean startNow() {
        // Returns true even when there is no project. In that case only the monitor is cleared.
        Message.print("ProcessImageryStep", "Start Process Imagery");
        // Get the project data type
        ObliqueDataType data = viewerManager.getContext().getProjectDataType();
        if (data == null) {
            clearMonitor();
        } else {
            Project project = data.getProject();
            if (project == null) {
                clearMonitor();
            } else {
                Message.print("ProcessImageryStep", "Start the processing of images for project '" + project.getProjectFileName() + "'");
                final String userName = viewerManager.getContext().getApplication()
                        .getUserLoginName();
                final JPanel pnl = panel;
                // Processing runs on a new thread, so the caller returns at once. The outcome
                // handlers and dialogs are then called from that thread.
                new Thread(new Runnable() {
                    private Project project;
                    private String userName;
                    private JPanel panel;

                    @Override
                    public void run() {
                        try {
                            // The statusList field is replaced for each run, so it holds only the
                            // statuses of the latest run started here.
                            statusList = new StatusList();
                            ProcessImagery.processAll(project, projectType, statusList, userName, progressBar.getMonitor());
                            // Check that the user has not requested the
                            // cancel of the task
                            if (progressBar.getMonitor().shouldCancel()) {
                                Message.print("ProcessImageryStep", "Cancelled the images processing");
                                cancelledMonitor();
                                return;
                            }
                            // Codes above 100 mark problems; processed photos report codes 1 to 3.
                            boolean failed = false;
                            for (Status s : statusList.list()) {
                                failed |= s.getCode().getIdentifier() > 100;
                            }
                            if (failed) {
                                Message.print("ProcessImageryStep", "Images processing failed");
                                String title = Settings.getLanguage("oblique.generic.process.imagery.step.dialog.title", "Process");
                                String msg1 = Settings.getLanguage("oblique.generic.process.imagery.step.dialog.message3", "Error while processing the images");
                                // The error dialog is parented to the Runnable's own panel field,
                                // which init set to the step panel.
                                MessageDialog.showErrorDialog(panel, msg1, title);
                                failedMonitor();
                                return;
                            }
                            // Only a successful run turns off the wizard's cancel action and
                            // refreshes the step states before the success dialog.
                            wizard.getEventManager().fireCanCancel(false);
                            wizard.getEventManager().fireStepStatesChange();
                            Message.print("ProcessImageryStep", "Successfully processed the images");
                            String title = Settings.getLanguage("oblique.generic.process.imagery.step.dialog.title", "Process");
                            String msg1 = Settings.getLanguage("oblique.generic.process.imagery.step.dialog.message2", "Successfully processed the images");
                            MessageDialog.showInfoDialog(panel, msg1, title);
                            finishedMonitor();
                        } catch (Exception e1) {
                            Message.printError("ProcessImageryStep", e1,
                                    "Error while processing images");
                            String title = Settings.getLanguage("oblique.generic.process.imagery.step.dialog.title", "Process");
                            String msg1 = Settings.getLanguage("oblique.generic.process.imagery.step.dialog.message3", "Error while processing the images");
                            MessageDialog.showErrorDialog(panel, msg1 + " " + e1.getMessage(), title);
                            failedMonitor();
                            return;
                        }
                    }

                    // init copies the values into the Runnable's own fields and returns it, so
                    // creating, setting up and starting the thread fit in one expression. These
                    // private fields shadow the step's fields of the same names.
                    private Runnable init(Project project, String userName, JPanel panel) {
                        this.project = project;
                        this.userName = userName;
                        this.panel = panel;
                        return this;
                    }
                }.init(project, userName, pnl)).start();
            }
        }
        return true;
    }

    /**
     * Try to cancel the current monitor
     */
    private boolean requestMonitorCancel() {
        try {
            // requestCancel only sets a flag on the shared monitor; the running processAll and the
            // later shouldCancel check are what end the job.
            progressBar.getMonitor().requestCancel();
        } catch (Exception e) {
            Message.printError("ProcessImageryStep", e,
                    "Error while cancelling process imagery");
            // An exception while flagging is logged and reported as false to the caller.
            return false;
        }
        return true;
    }

    @Override
    public boolean cancelNow() {
        Message.print("ProcessImageryStep", "Cancel Process Imagery");
        // The result says whether the cancel flag could be set, not whether processing has
        // stopped.
        return requestMonitorCancel();
    }

    @Override
    public boolean stopNow() {
        // Stopping is never accepted; a running job can only be flagged for cancel.
        return false;
    }

    @Override
    public boolean canDelegateToOrStartNow() {
        return true;
    }

}
