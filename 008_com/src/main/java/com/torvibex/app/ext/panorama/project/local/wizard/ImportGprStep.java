package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.util.underground.UndergroundUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Wizard step for importing a GPR resource. The work is run or saved as task-manager jobs of type
 * "Import_Gpr", and this step also acts as the task listener and job delegate for those jobs.
 */
public final class ImportGprStep implements IDelegateJobListener,
        ITaskListener, I_WizardStep2, ActionListener {

     /**
     * The visualization and navigation component.
      */
    private PanoramaViewer  panoramaViewer;

    private  JPanel panel;

    private TaskManager taskManager;

    private JButton chooseButton;

    /**
     * The progress bar.
     */
    private ToolProgressBar progressBar;
    
    

    /**
     * Create the Import step for the wizard.
     *
     * @param panoramaViewer The panorama viewer.
     */
    public ImportGprStep(PanoramaViewer panoramaViewer) {

        this.panoramaViewer = panoramaViewer;
        this.taskManager = this.panoramaViewer.getTaskManager();
        // This step is registered as a task listener when it is created, so getLabel, processTask
        // and removeTask are called for every job, not only for GPR jobs.
        this.taskManager.addTaskListener(this);

        panel = WizardStyle.getPanel();
        WizardStyle.stepTitle(panel, getDescription());
        WizardStyle.text(panel,
                          Settings.getLanguage("ext_panorama.generic.import.gpr.text", "Import gpr, specify parameters."), 5);
        JPanel panMinZ = OrbitComponents.createPanel(
                                  new TableLayout(2, 10));
        JLabel label1 = OrbitComponents.createLabel(
                                  Settings.getLanguage("ext_panorama.generic.import.gpr.text1", "Import resource") + " : ");
        chooseButton = OrbitComponents.createButton(
                                  OrbitNaming.getTextChooseFile());
        chooseButton.setToolTipText(
                                  Settings.getLanguage("ext_panorama.generic.import.gpr.choose.tooltip", "Select a supported resource to import as GPR."));
        chooseButton.addActionListener(this);
        panMinZ.add(label1);
        panMinZ.add(chooseButton);
        WizardStyle.components(panel, new JComponent[] {panMinZ}, 5);
        progressBar = new ToolProgressBar();
        JLabel label2 = OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.generic.import.gpr.text2", "Importing the GPR can take quite some time."));
        JPanel panel2 = OrbitComponents.createPanel(new VerticalLayout());
        // The job panel is given this step as its delegate, so its controls lead to delegateTo,
        // startNow, cancelNow and stopNow below.
        panel2.add(this.taskManager.getDelegateJobPanel(this,
                progressBar, false, true, false),
        VerticalLayout.place(0, true));
        
         panel2.add(label2, VerticalLayout.place(15, true));
      
        panel.add(panel2, VerticalLayout.place(10, true));    
    }

    /**
     * It returns the name of the step (without numbers).
     *
     * @return the name of the step.
     */
    public final String getUserName() {
        return Settings.getLanguage("ext_panorama.generic.import.gpr.name", "Import GPR");
    }

    /**
     * It returns a description of the step.
     *
     * @return a String containing the description of the step.
     */
    public final String getDescription() {
        return Settings.getLanguage("ext_panorama.generic.import.gpr.tooltip", "Import a GPR file");
    }

    /**
     * This method returns the step component.
     * It can be a JPanel, a JTextField, a Common JComponent or whatever.
     *
     * @return the step component.
     */
    public final JComponent getComponent() {
        return panel;
    }

    /**
     * This method returns an JComponent to be placed in the Help panel of the
     * selected step.
     *
     * @return the help component to be placed at the bottom of the wizard.
     */
    public final JComponent getHelpComponent() {
        return null;
    }

    /**
     * Wether this step is enabled. That is, is selectable from the wizard.
     *
     * @return true if step is enabled, false if not.
     */
    public final boolean isEnabled() {
        return true;
    }

    /**
     * Check if the process remains incomplete.
     *
     * @return true if the step is completed, false if not yet
     */
    public final boolean isCompleted() {
        return true;
    }

    /**
     * This method is called every time the step is going to be
     * converted to the active step of the wizard.
     */
    public final void activatedStep() { }

    /**
     * Test if the wizard can proceed in the wizard.
     *
     * @return true if is possible to change to another step.
     */
    public final boolean canProceed() {
        return true;
    }

    /**
     * This method is called from external components and it is used to send
     * event to the wizard steps.
     *
     * @param command a String containing the command to process.
     * @param info a Object containing the information to process.
     *
     */
    public final void processEvent(String command, Object info) { }

   
    /**
     * Action performed method.
     * @param e The event.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == chooseButton) {
            // A null result means the file choice was abandoned, and the click has no effect.
            String fol = UndergroundUtil.getGprFile(panel);
            if (fol == null) {
                return;
            }
        }
    }

    /**
     * This method will return the descriptive labels for your delegating job.
     * When the method returns null, this particular job will be removed
     * from the list.
     *
     * @param job object which contains all the properties about the current job..
     * @return description label that will appear in the job interface.
     */
    public final String getLabel(ProcessTask job) {
        // Check if the task is the correct type and belongs to the extension
        try {

            // Returning null removes the job from the list, so jobs of other types or other
            // extensions stay hidden here.
            String extName = this.panoramaViewer.getContext()
                    .getExtensionHome().getName();
            if (!TaskSeriesManager
                    .correctTaskType(job, extName, "Import_Gpr")) {
                return null;
            }

            // Check whether the directory of the run file still exists
            String path = job.getRunFile().getPath();
            // If the run file has no parent, dir is null and dir.exists() throws. The catch below
            // then returns null, and that job is removed from the list as well.
            File f = new File(path);
            File dir = f.getParentFile();
            if (!dir.exists()) {
                // One message is returned when the run file's directory is gone, the other when it
                // still exists.
                return TaskSeriesManager.MESSAGE_12;
            } else {
                return TaskSeriesManager.MESSAGE_3;
            }

        } catch (Exception e) {
            Message.printError("ImportGprStep", e,
                    "Error while get label 'Import_Gpr'");
            return null;
        }
    }

    /**
     * This method will process a previously delegated job to
     * realize. The ProcessTask represents the job to realize
     * and it is created in the delegateTo() method.
     *
     * @param job ProcessTask containing the information of the
     * job to realize.
     *
     */
    public final void processTask(ProcessTask job) {
        // Check if the task is the correct type and belongs to the extension
        String extName = this.panoramaViewer.getContext().getExtensionHome()
                .getName();
        // Tasks of other types or other extensions are ignored.
        if (!TaskSeriesManager.correctTaskType(job, extName, "Import_Gpr")) {
            return;
        }
    }

    /**
     * This method will be invoked when the user cancels or remove the
     * data generated by a delegated job.
     *
     * @param job the ProcessTask object containing all the attributes
     * for the job and the generated data by it.
     */
    public final void removeTask(ProcessTask job) {
        // Check if the task is the correct type and belongs to the extension
        String extName = this.panoramaViewer.getContext().getExtensionHome()
                .getName();
        // Same filter as processTask, so removal of other extensions' tasks is not handled here.
        if (!TaskSeriesManager.correctTaskType(job, extName, "Import_Gpr")) {
            return;
        }
    }

    /**
     * Saves the import of the current project as a delegated job.
     *
     * @return true to indicate that the delegation process has succeeded or
     *          false otherwise.
     */
    public final boolean delegateTo() {
        Message.print("ImportGprStep", "Save Import GPR");
       
        MoMaDataType resource = this.panoramaViewer.getContext()
                .getProjectDataType();
        // With no project data type nothing is saved, and false reports the delegation as failed.
        if (resource == null) { //No attached resource
        return false;
        }
        String resourcePath = resource.getProject()
                .getProjectFile().getPath();
        //Save task
        String extName = panoramaViewer.getContext()
                .getExtensionHome().getName();
        // The task type must stay "Import_Gpr", the same string getLabel, processTask and
        // removeTask check for, or the saved job would be filtered out. The project file path is
        // stored as the job's data, with the current time.
        taskManager.saveTask(extName, "Import_Gpr", resourcePath, null, new Date());

        return true;
    }

    /**
     * Whether the processing starts now.
     *
     * @return true to start the processing and false to save it as a job
     * for later processing.
     */
    public final boolean startNow() {
        Message.print("ImportGprStep", "Start Import GPR");
        // Always true, so the job is processed immediately rather than saved for later.
        return true;
    }

    /**
     * Request cancellation of the GPR import.
     * @return The 'cancel' has been processed or not.
     */
    private boolean cancelImport() {
        try {
           
            // This only records a request on the monitor. True means the request was made, not
            // that any running work has stopped.
            progressBar.getMonitor().requestCancel();
           
            return true;
        } catch (Exception e) {
            Message.printError("ImportGprStep", e, "Error while cancelling Import GPR");
            return false;
        } 
        
    }

    /**
     * This method is called when it is needed to cancel the job.
     *
     * @return true if the cancellation was requested, false otherwise.
     */
    public final boolean cancelNow() {
        Message.print("ImportGprStep", "Cancel Import GPR");
        return cancelImport();
    }

    /**
     * This method is called when it is needed to stop the generation
     * of the job.
     *
     * @return true to indicate that the job was stopped or false if it was
     * not.
     */
    public final boolean stopNow() {
        // Always false: stopping the job is not supported by this step.
        return false;
    }

    /**
     * This method returns true if the method can delegate or start now the
     * data generation job.
     *
     * @return always true.
     */
    public final boolean canDelegateToOrStartNow() {
        // Both delegation and immediate start are always offered.
        return true;
    }
}
