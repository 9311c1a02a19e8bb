/*
 * Provides a wizard step that lets the user pick point cloud files and either imports them at once
 * on a background thread or saves them as a task for later. The constructor reads a stored source
 * CRS from pointcloud/import/import.ini under the project directory and shows it in the prompt,
 * then builds a panel whose progress bar the task manager shows with this step as job listener.
 * startNow hands the files and the bar's monitor to ImportPointCloud, then turns the returned code
 * into a dialog and one of the finished, cancelled or failed handlers, each of which also ends the
 * process in the task manager. cancelNow only requests cancellation on that same monitor.
 */
package com.torvibex.app.ext.oblique.project.local.wizard;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Reports itself enabled, completed and able to proceed no matter whether an import has run, so
 * the outcome is shown only through the progress bar and the dialogs.
 */
public final class ImportPointCloudStep implements IDelegateJobListener,I_WizardStep2 {
    
    /** The declared wizard ("link"). */
    private SetupWizard wizard;
    
    /** The viewer this extension is linked to. */
    private ObliqueViewerManager viewerManager;
    
    /** The task manager.*/
    private TaskManager taskManager;
    
    /** The main panel that contain step component */
    private JPanel panel;
    
    /** The label for progress*/
    private JLabel progressLabel;
    
    /** The label for info*/
    private JLabel infoLabel;
    
    /** The label for info*/
    private JLabel doneLabel;
    
    /** The progress bar.*/
    private ToolProgressBar progressBar;
    
    /** the component*/
    private JPanel component;

    /** The source CRS*/
    private String sourceCRS;
    
    /**
     * Creates a new step.
     * @param wizard the related wizard where this wizard is declared
     * @param vm the viewer manager
     */
    public ImportPointCloudStep(SetupWizard wizard, ObliqueViewerManager vm) {
        this.wizard = wizard;
        this.viewerManager = vm;
        
        // Set the source CRS as default CRS
        try {
            // Any exception while finding the project or reading the settings file is logged and
            // leaves sourceCRS null, so the step is still built with the plain prompt.
            ObliqueDataType dataType = this.viewerManager.getContext().getProjectDataType();
            if(dataType!=null){
                // ImportPointCloud reads SourceCRS from import/import.ini under the directory it
                // is given, and startNow gives it projectDirectory/pointcloud, so this is the
                // value the importer will use.
                File pc = new File(dataType.getProject().getProjectDirectory(),
                    "pointcloud");
                if (pc.exists()) {
                    File imp = new File(pc, "import");
                    if (imp.exists()) {
                        // Get the crs when CRS import property was read.
                        File f = new File(imp, "import.ini");
                        if (f.exists()) {
                            Properties properties = Resources.getProperties(f.getPath());
                            if (properties != null) {                                
                                // A missing key leaves sourceCRS null; a present but blank value
                                // is kept and shown, while the importer falls back to the target
                                // CRS when the value is blank.
                                sourceCRS =  properties.getProperty("SourceCRS", null);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Message.printError("ImportPointCloudStep", e, "Error while set the source CRS.");
        }

        // The main component
        component = WizardStyle.getPanel();

        WizardStyle.stepTitle(component, getDescription());

        String selectFilesMssg = Settings.getLanguage("oblique.generic.importpointcloud.text", "Select the point cloud file(s)");
        // Example with the default texts: SourceCRS=EPSG:4326 gives 'Select the point cloud
        // file(s) (crs EPSG:4326) : ', and no stored value gives 'Select the point cloud file(s) :
        // '.
        if(sourceCRS == null)
            selectFilesMssg += " : ";
        else
            selectFilesMssg += " (crs "+ sourceCRS+ ") : ";
        WizardStyle.text(component, selectFilesMssg,
                10);
        
        // The command's progress bar
        progressBar = new ToolProgressBar();

        // Display the progress bar...
        taskManager = viewerManager.getTaskManager();
        
        progressLabel= OrbitComponents.createLabel(Settings.getLanguage("oblique.generic.importpointcloud.step.progress", "Progress")+" : ");
        infoLabel= OrbitComponents.createLabel(Settings.getLanguage("oblique.generic.importpointcloud.text2", "Importing the point cloud can take quite some time."));
        doneLabel= OrbitComponents.createLabel(Settings.getLanguage("oblique.generic.importpointcloud.text3", "Proceed to the next step when done."));
        
        panel= OrbitComponents.createPanel(new VerticalLayout());
        panel.add(progressLabel, VerticalLayout.place(0,true));
        // The task manager gets this step as listener together with the progress bar, whose
        // monitor startNow later passes to the importer, so the panel and the import report to the
        // same bar.
        panel.add(taskManager.getDelegateJobPanel(this, progressBar, false, true, false),VerticalLayout.place(5, true));

        panel.add(infoLabel, VerticalLayout.place(15,true));
        panel.add(doneLabel, VerticalLayout.place(0,true));
        component.add(panel, VerticalLayout.place(15,true));
        
    }
    
    public final String getUserName() {
        return Settings.getLanguage("oblique.generic.importpointcloud.name", "Point Cloud");
    }

    public final String getDescription() {
        return Settings.getLanguage("oblique.generic.importpointcloud.tooltip", "Import the point cloud file");
    }

    public final JComponent getComponent() {
        return component;
    }

    public final JComponent getHelpComponent() {
        return null;
    }

    public final boolean isEnabled() {
        return true;
    }

    public final boolean isCompleted() {
        return true;
    }

    public final void activatedStep() {
    }

    public final boolean canProceed() {
        return true;
    }

    /**
     * Both named events, and any other event string, are accepted and ignored.
     */
    public final void processEvent(String event, Object o) {
        if (event.equals("activatedStep")) {
        } else if (event.equals("deactivatedStep")) {
        }
    }
    
    
    /**
     * Called whenever the monitor ends with success.
     * Leave the progressBar and reset all its elements.
     */
    protected final void finishedMonitor() {
        // Each of the three monitor handlers first sets the bar's end state and only then ends
        // this step's process in the task manager.
        ManageProjectUtils.finishedAnalyzing(progressBar);
        taskManager.cancelProcess(this);
    }
    
    /**
     * Called whenever the monitor has been cancelled.
     * Leave the progressBar and cancel the process.
     */
    protected final void cancelledMonitor() {
        ManageProjectUtils.cancelledAnalyzing(progressBar);
        taskManager.cancelProcess(this);
    }
    
    /**
     * Called whenever the monitor ends failing.
     * Leave the progressBar and cancel the process.
     */
    protected final void failedMonitor() {
        ManageProjectUtils.failedAnalyzing(progressBar);
        taskManager.cancelProcess(this);
    }
    
    /**
     * Clear the progress monitor and cancel the process.
     */
    private void resetProgress() {
        // Used when the file selection is abandoned, so the bar is cleared instead of being marked
        // failed or cancelled.
        ManageProjectUtils.clearProgressMonitor(progressBar);
        taskManager.cancelProcess(this);
    }
    
    /**
     * Select the point cloud source files to import.
     * @return the selected files, or null if none or one is missing
     */
    private String[] selectFiles() {
        // Select the source files
        String[] files = FileSelection.selectReadFiles(null, 
                component, null, null, null);
        // A null from the chooser means the user selected nothing.
        if (files == null) {
            return null;
        }
        for (String file : files) {
            Message.print("ImportPointCloudStep", 
                    "Selected file '" + file + "' (" + new File(file).length() + " bytes)");
            // A missing file is logged with length 0, since File.length returns 0 for it, and then
            // rejects the whole selection, so no partial import can start.
            if (!(new File(file).exists())) {
                Message.printError("ImportPointCloudStep", 
                        "File '" + file + "' not found");
                return null;
            }
        }
        return files;
    }
    
    public final boolean delegateTo() {
        Message.print("ImportPointCloudStep", "Save Import Point Cloud");
        String[] files = selectFiles();
        // Check files
        if (files == null) {
            // The progress is reset and false is returned, so nothing is delegated for an
            // abandoned selection.
            resetProgress();
            return false;
        } else {
            // Get dataType
            ObliqueDataType dataType = viewerManager.getContext().getProjectDataType();
            // Save as task
            if(dataType!=null){
                // The task records the extension home's folder name, the project file path and the
                // chosen files; no import runs here. Without a project data type nothing is saved
                // and false is returned, but unlike an empty selection the progress is not reset.
                String path = dataType.getProject().getProjectFile().getPath();
                String extension = viewerManager.getContext().getExtensionHome().getName();
                taskManager.saveTask(extension, "Import_PointCloud", path, files, new Date());
                return true;
            }else{
                return false;
            }
        }
    }

    public final boolean startNow() {
        Message.print("ImportPointCloudStep", "Start Import Point Cloud");
        // Select the source files
        String[] files = selectFiles();
        // Check files
        if (files == null) {
            // Reset the progress and cancel the process
            resetProgress();
            // Unlike delegateTo, an abandoned selection here still returns true after the reset.
            return true;
        } else {
            //get dataType
            final ObliqueDataType dataType = viewerManager.getContext().getProjectDataType();
            // The directory comes from the context's project file rather than from dataType, so
            // the import can run even when dataType is null; only the resource reset is then
            // skipped.
            String projectDirectory = viewerManager.getContext().getProject().getProjectFile().getParent();
            // Create the importer
            String pointCloudDirectory = projectDirectory + "/pointcloud";
            // The importer writes point_cloud.opc into projectDirectory/pointcloud and reports
            // through the bar's monitor, the same monitor cancelImport asks to cancel.
            final ImportPointCloud importer = new ImportPointCloud(files, 
                pointCloudDirectory, progressBar.getMonitor());
            final JPanel tPanel = component;
            // The import runs on a new plain thread, so this method returns at once; the dialogs
            // and monitor handlers below are called from that thread.
            new Thread(new Runnable() {


                public void run() {
                    Code code = null;
                    try {
                        // Import pointcloud files
                        code = importer.processFiles();
                        // Reset the data type resources
                        if (dataType != null) {
                            // Resources are reset for any returned code, before the code is
                            // checked, but not when processFiles throws.
                            dataType.resetResources();
                        }
                        // Check results
                        if (code == null) {
                            Message.print("ImportPointCloudStep",
                                    "Successfully imported point cloud");
                            //Display the successfully message
                            String sCmd = Settings.getLanguage(
                                    "oblique.generic.importpointcloud.step.dialog.message.successfully",
                                    "Successfully imported the point cloud");
                            String sTitle = Settings.getLanguage(
                                    "oblique.generic.importpointcloud.step.dialog.title",
                                    "Import");
                            MessageDialog.showInfoDialog(tPanel, sCmd, sTitle);
                            finishedMonitor();
                        } else {
                            // Codes are compared by identity, so only the exact constants held by
                            // OPCFile select the CRS and cancel branches; codes the importer
                            // builds itself, such as Code(1, ...), fall to the generic failure
                            // branch.
                            if (code == OPCFile.CRS_IS_NOT_GEOGRAPHIC) {
                                Message.print("ImportPointCloudStep",
                                        "Importing point cloud failed : " + code);
                                //Display the invalid CRS message
                                String sCmd = Settings.getLanguage(
                                        "oblique.generic.importpointcloud.step.dialog.message.invalid.crs",
                                        "The data does not match the chosen CRS");
                                String sTitle = Settings.getLanguage(
                                        "oblique.generic.importpointcloud.step.dialog.title",
                                        "Import");
                                MessageDialog.showInfoDialog(tPanel, sCmd, sTitle);
                                failedMonitor();
                            } else if (code == OPCFile.CANCELLED_BY_USER) {
                                Message.print("ImportPointCloudStep",
                                        "Cancelled the point cloud import");
                                //Display the canceled message
                                String sCmd = Settings.getLanguage(
                                        "oblique.generic.importpointcloud.step.dialog.message.cancel",
                                        "Cancelled the point cloud import");
                                String sTitle = Settings.getLanguage(
                                        "oblique.generic.importpointcloud.step.dialog.title",
                                        "Import");
                                MessageDialog.showInfoDialog(tPanel, sCmd, sTitle);
                                cancelledMonitor();
                            } else {
                                Message.print("ImportPointCloudStep",
                                        "Importing point cloud failed : " + code);
                                //Display the failed message
                                String sCmd = Settings.getLanguage(
                                        "oblique.generic.importpointcloud.step.dialog.message.not.successfully",
                                        "Importing point cloud is not successfully");
                                String sTitle = Settings.getLanguage(
                                        "oblique.generic.importpointcloud.step.dialog.title",
                                        "Import");
                                // The generic failure appends the code's description, for example
                                // "Target CRS is 'null'" when point_cloud.ord has no DataSetCRS
                                // operation.
                                sCmd = sCmd + "\n" + code.getDescription();
                                MessageDialog.showInfoDialog(tPanel, sCmd, sTitle);
                                failedMonitor();
                            }
                        }
                    } catch (Exception e) {
                        Message.printError("ImportPointCloudStep", e,
                                "Error while importing point cloud");
                        //Display the error message
                        String sCmd = Settings.getLanguage(
                                "oblique.generic.importpointcloud.step.dialog.message.error",
                                "Error while importing the point cloud");
                        sCmd += " : " + e.getMessage();
                        String sTitle = Settings.getLanguage(
                                "oblique.generic.importpointcloud.step.dialog.title",
                                "Import");
                        // Exceptions thrown by processFiles before its write step, such as while
                        // opening providers or reading the CRS settings, land here; errors inside
                        // the write step are returned as code 2 instead.
                        MessageDialog.showErrorDialog(tPanel, sCmd, sTitle);
                        failedMonitor();
                    }
                }
            }).start();
            // True only means the thread was started; the import may still be running.
            return true;
        }
    }
    
  /**
     * @return true if the process is correctly cancelled
     */
    private boolean cancelImport() {
        try {
            // Request the monitor to cancel
            ProgressMonitor monitor = progressBar.getMonitor();
            // Only a request is made and the thread ends on its own; if processFiles then returns
            // OPCFile.CANCELLED_BY_USER, the cancel dialog and cancelledMonitor follow.
            monitor.requestCancel();
            return true;
        } catch (Exception e) {
            Message.printError("ImportPointCloudStep", e, 
                    "Error while cancelling import point cloud");
            return false;
        }
    }

    
    
     public final boolean cancelNow() {
        Message.print("ImportPointCloudStep", "Cancel Import Point Cloud");
        return cancelImport();
    }

    public final boolean stopNow() {
        // Stopping is not supported, so cancelNow is the only way to end a running import early.
        return false;
    }

    public final boolean canDelegateToOrStartNow() {
        return true;
    }
}
