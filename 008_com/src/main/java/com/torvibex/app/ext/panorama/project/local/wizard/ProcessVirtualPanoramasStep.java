/*
 * Turns a project's planar image groups into spherical panoramas, either at once on a background
 * thread (startNow) or by saving a task that the task manager later hands to processTask. The
 * constructor builds the step's panel: a JPEG options editor whose quality starts at 75, and a
 * delegate-job panel from the viewer's task manager, which this step also listens to. Both run
 * paths read panorama width, radius and planar border from the project properties with defaults
 * 2560, 15.0 and 6, then call CreateVirtualPanoramas.createPanoramas. The immediate path reports
 * its outcome through the progress bar and then releases the task, which re-enables the editor.
 * Wizard events drive the resets on activation and the dialogs shown on cancel or stop.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.virtualpanorama.CreateVirtualPanoramas;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;
import com.torvibex.toolx.image.ext.standard.JPEGWriteOptionsEditor;

import java.awt.FlowLayout;
import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Process planar image groups to panoramas
 */
public final class ProcessVirtualPanoramasStep implements IDelegateJobListener, ITaskListener, I_WizardStep2 {
   /**
    * Owning wizard; processEvent uses its event manager to allow finish and cancel when the step
    * is activated.
    */
   StandardWizard wizard;

   /**
    * Panorama Viewer
    */
   private PanoramaViewer panoramaViewer = null;
   /**
    * Task Manager
    */
   private TaskManager taskManager;
   /**
    * Text label
    */
   private JLabel label;
   /**
    * The JPEG write options editor
    */
   private JPEGWriteOptionsEditor jpegEditor;
   /**
    * Progress bar
    */
   ToolProgressBar progressBar;
   /**
    * The StepComponent for this Step
    */
   private JPanel panel;

   /**
    * Create the panel
    */
   public ProcessVirtualPanoramasStep(StandardWizard wizard, PanoramaViewer pv) {
      this.wizard = wizard;
      this.panoramaViewer = pv;

      // component of step
      panel = WizardStyle.getPanel();

      // step title
      WizardStyle.stepTitle(panel, getDescription());

      // step text
      WizardStyle.text(panel, Settings.getLanguage("ext_panorama.process.virtual.text1",
              "Process planar image group to one spherical picture."), 2);

      // create a JPEG write options editor
      jpegEditor = new JPEGWriteOptionsEditor(true);
      // init properties with default value
      Properties properties = new Properties();
      // The editor starts at the same 75 that getJPEGQuality passes to Numbers.getInteger.
      properties.setProperty("quality", "75");
      jpegEditor.setProperties(properties);
      // create component representing the properties of the editor
      JComponent editorComponent = jpegEditor.getComponent();
      // The editor sits in two nested centred FlowLayout panels: the inner one with 2-pixel gaps,
      // the outer one with none.
      JPanel editorPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
      editorPanel.add(editorComponent);

      // wrapper around editorPanel
      JPanel jpegOptionsPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
      jpegOptionsPanel.add(editorPanel);
      // VerticalLayout.place(5, true) separates the JPEG options from the step text above.
      panel.add(jpegOptionsPanel, VerticalLayout.place(5, true));

      // init
      taskManager = panoramaViewer.getTaskManager();

      // task listener
      taskManager.addTaskListener(this);

      // progress bar
      progressBar = new ToolProgressBar();
      label = OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.process.virtual.text2",
              "Processing the planar image groups can take some time."));

      // progress bar panel
      JPanel withBorderPanel = OrbitComponents.createPanel(new VerticalLayout());
      // delegate job
      JComponent delegateJobComp = taskManager.getDelegateJobPanel(this, progressBar, false, true, false);
      // The delegate-job panel is built with this step as its job listener and with the shared
      // progressBar, whose monitor the worker thread reads and cancelNow signals.
      withBorderPanel.add(delegateJobComp, VerticalLayout.place(0, true));
      withBorderPanel.add(label, VerticalLayout.place(2, true));
      panel.add(withBorderPanel, VerticalLayout.place(10, true));
   }

   @Override
   public String getUserName() {
      return Settings.getLanguage("ext_panorama.process.virtual.name", "Pano Planar");
   }

   @Override
   public String getDescription() {
      return Settings.getLanguage("ext_panorama.process.virtual.tooltip", "Panorama from Planars");
   }

   @Override
   public JComponent getComponent() {
      return panel;
   }

   @Override
   public JComponent getHelpComponent() {
      return null;
   }

   @Override
   public boolean isEnabled() {
      return true;
   }

   @Override
   public boolean isCompleted() {
      return true;
   }

   /**
    * Intentionally empty; activation work is done in processEvent on the "activatedStep" event.
    */
   @Override
   public void activatedStep() {

   }

   @Override
   public boolean canProceed() {
      // Returning true here and from isEnabled and isCompleted means the step never holds the
      // wizard back.
      return true;
   }

   /**
    * Updates the enabled state of all components
    */
   private void updateEnabledState() {
      // The editor is disabled while the task manager reports this step as processing, so the
      // quality cannot be changed during a run.
      boolean isProcessing = taskManager.isProcessing(this);
      if(isProcessing)
         jpegEditor.enabledComponents(false);
      else
         jpegEditor.enabledComponents(true);
   }

   /**
    * Events are matched by string, so an unknown event type does nothing.
    */
   @Override
   public void processEvent(String eventType, Object eventObject) {
      // step is activated
      if (eventType.equals("activatedStep") &&
              (!taskManager.isProcessing(this))) {

         // The reset only happens when no job of this step is running, so reopening the step does
         // not wipe the progress of a job still in progress.
         wizard.getEventManager().fireCanFinish(true);
         wizard.getEventManager().fireCanCancel(true);
         wizard.getEventManager().fireStepStatesChange();
         // Clearing an earlier cancel request prevents a new run from stopping at once.
         progressBar.getMonitor().resetCancel();
         progressBar.resetTask();
      }

      // step is deactivated
      if (eventType.equals("deactivatedStep")) {

      }

      // cancel the wizard
      if (eventType.equals("cancelledWizard")) {
         // On cancel, the user is informed first and only then is a cancel requested on the shared
         // monitor; the worker sees it through pm.shouldCancel() after createPanoramas returns.
         if (taskManager.isProcessing(this)) {
            String title = Settings.getLanguage("ext_panorama.process.virtual.dialog.title", "Process");
            String message = Settings.getLanguage("ext_panorama.process.virtual.dialog.message1",
                    "Processing all planar groups not finished yet.\nThe process will be cancel?");
            MessageDialog.showInfoDialog(panel, message, title);
            progressBar.getMonitor().requestCancel();
         }
      }


      // stop the wizard
      if (eventType.equals("stoppedWizard")) {
         // On stop, no cancel is requested; the dialog only tells the user that the running job
         // keeps going in the background.
         if (taskManager.isProcessing(this)) {
            String title = Settings.getLanguage("ext_panorama.process.virtual.dialog.title", "Process");
            String message = Settings.getLanguage("ext_panorama.process.virtual.dialog.message2",
                    "Processing all planar groups not finished yet.\nProcessing will continue in background.");
            MessageDialog.showInfoDialog(panel, message, title);
         }
      }
   }

   /**
    * The three monitor methods differ only in which ManageProjectUtils call marks the progress
    * bar; each then calls taskManager.cancelProcess(this) and refreshes the editor's enabled
    * state.
    */
   protected final void finishedMonitor() {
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
    * Used for the early exits of startNow and again after every monitor call on the worker thread,
    * so cancelProcess can run twice for one job.
    */
   private void clearAndRelease() {
      ManageProjectUtils.clearProgressMonitor(progressBar);
      taskManager.cancelProcess(this);
      updateEnabledState();
   }

   /**
    * Reads the editor's "quality" property as text; for example "90" gives 90, and a missing
    * property gets the fallback 75.
    */
   protected static int getJPEGQuality(JPEGWriteOptionsEditor jpegEditor) {
      // get the JPEG properties
      Properties properties = jpegEditor.getProperties();
      // get the JPEG quality
      String wS = properties.getProperty("quality");
      int quality = Numbers.getInteger(wS, 75);

      return quality;
   }

   @Override
   public String getLabel(ProcessTask processTask) {
      // The label applies only to tasks of type "Process_Panorama_Planargroups" for this
      // extension; for other task types null is returned so that another listener can supply the
      // label.
      try {
         String processType = "Process_Panorama_Planargroups";

         String modulType = panoramaViewer.getContext().getExtensionHome().getName();
         if (!TaskSeriesManager.correctTaskType(processTask, modulType, processType))
            return null;

         // get project filename
         String projectFilename = processTask.getRunFile().getPath();
         File file = new File(projectFilename);
         // Image groups are looked for as direct children of the folder that holds the project
         // file.
         File projectPath = file.getParentFile();

         File[] files = projectPath.listFiles();
         // If no image group has a "processed" folder, the label stays "0 processed images".
         String info = "0";
         for (int i = 0; i < files.length; i++) {
            File currentFile = files[i];
            boolean isDirectory = MappingUtil.isImageGroupDirectory(currentFile);
            if (isDirectory) {
               File processedPath = new File(currentFile, "processed");
               boolean dirExists = processedPath.exists();
               if (dirExists) {
                  File[] fileList = processedPath.listFiles();
                  long amount = 0;
                  for (int j = 0; j < fileList.length; j++) {
                     File curFile = fileList[j];
                     String path = curFile.getPath();
                     // Only files ending in the project's processed-photo extension are counted;
                     // other files in "processed" are ignored.
                     if (path.endsWith(Project.getProcessedPhotoFileExtension()))
                        amount++;
                  }
                  info = "" + amount;
               }
            }
         }

         info += " processed images";

         return info;
      } catch (Exception e) {
         // Any exception, including one from a folder that cannot be listed, is logged and leads
         // to the null return below.
         Message.printError("ProcessVirtualPanoramasStep", e,
                 "Error while get label 'Process_Panorama_Planargroups'");
      }
      return null;
   }

   @Override
   public void processTask(ProcessTask processTask) {
      // Runs a task saved earlier by delegateTo, on whatever thread the task manager calls it
      // from, using the task's own progress monitor and JPEG quality rather than the editor's.
      String processType = "Process_Panorama_Planargroups";

      String modulType = panoramaViewer.getContext().getExtensionHome().getName();
      if (!TaskSeriesManager.correctTaskType(processTask, modulType, processType))
         return;

      try {
         // get project filename
         String projectFilename = processTask.getRunFile().getPath();
         Message.print("ProcessVirtualPanoramasStep", "Mapping Resource location : " + projectFilename);
         ProgressMonitor pm = processTask.getProgressMonitor();

         // The project is loaded by file path, so the task works even when that project is not the
         // one open in the viewer.
         Project project = panoramaViewer.getRun(projectFilename);
         // no project found
         if (project == null) {
            Message.print("ProcessVirtualPanoramasStep", "Processing panorama planargroups failed, no Mapping Resource found");
            processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
            return;
         }

         StatusList statusList = new StatusList();
         boolean success = false;
         try {
            Properties properties = project.getProjectProperties();
            // get properties
            int panoramaWidth = Numbers.getInteger(properties.getProperty("panorama.planargroups.panorama_width"), 2560);
            Message.print("ProcessVirtualPanoramasStep", "Panorama width : "+panoramaWidth);

            double panoramaRadius = Numbers.getDouble(properties.getProperty("panorama.planargroups.panorama_radius"), 15.0);
            Message.print("ProcessVirtualPanoramasStep", "Panorama radius : "+panoramaRadius);

            int planarBorder = Numbers.getInteger(properties.getProperty("panorama.planargroups.planar_border"), 6);
            Message.print("ProcessVirtualPanoramasStep", "Planar border : "+planarBorder);

            int jpegQuality = processTask.getJpegQuality();
            Message.print("ProcessVirtualPanoramasStep", "Jpeg Quality : "+jpegQuality);

            // The arguments are the same as on the startNow path, including the -256 background
            // value.
            success = CreateVirtualPanoramas.createPanoramas(project, panoramaWidth, panoramaRadius, planarBorder,
                                                   -256, jpegQuality,
                                                   pm);
         } catch (Exception e) {
            Message.printError("ProcessVirtualPanoramasStep", e, "Process the panorama planargroups not successful");
            processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
            // keep the failed state
            project.close();
            return;
         }
         project.close();

         // Cancellation is checked first, so a cancelled run is reported as CANCELLED even if
         // createPanoramas returned true.
         if (pm.shouldCancel()) {
            Message.print("ProcessVirtualPanoramasStep", "Cancelled the panorama planargroups processing");
            processTask.setProgress(TaskSeriesManager.PROGRESS_CANCELLED);
         } else if (!success || statusList.size() != 0) {
            Message.print("ProcessVirtualPanoramasStep", "Process the panorama planargroups not successful");
            processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
            for (int i = 0; i < statusList.size(); i++) {
               Status status = statusList.get(i);
               String detail = status.getDetail();
               Message.print("ProcessVirtualPanoramasStep", "Error-detail : "+detail);
            }
         } else {
            Message.print("ProcessVirtualPanoramasStep", "Process the panorama planargroups successful");
            // PROGRESS_READY is set only when createPanoramas succeeded without a cancel request.
            processTask.setProgress(TaskSeriesManager.PROGRESS_READY);
         }

      } catch (Exception ioe) {
         // This outer catch only logs the error and leaves the task's progress unchanged.
         Message.printError("ProcessVirtualPanoramasStep", ioe,
                 "Error while process task 'Process_Panorama_Planargroups'");
      }
   }

   @Override
   public void removeTask(ProcessTask processTask) {
      String processType = "Process_Panorama_Planargroups";

      String modulType = panoramaViewer.getContext().getExtensionHome().getName();
      if (!TaskSeriesManager.correctTaskType(processTask, modulType, processType))
         return;

   }

   @Override
   public boolean delegateTo() {
      Message.print("ProcessVirtualPanoramasStep", "Save Process Panorama Planargroups");

      MoMaDataType dataType = panoramaViewer.getContext().getProjectDataType();
      if (dataType == null)
         return false;
      String projectFilename = dataType.getProject().getProjectFile().getPath();

      Integer jpegQuality = new Integer(getJPEGQuality(jpegEditor));
      // The JPEG quality is the only saved parameter (for example {75}); processTask reads it back
      // through getJpegQuality.
      Object[] param1 = new Object[]{jpegQuality};

      // add process to 'progress' processes
      String modulType = panoramaViewer.getContext().getExtensionHome().getName();
      // The task is keyed by extension name, process type and project file, the same values
      // processTask and getLabel check with correctTaskType.
      taskManager.saveTask(modulType, "Process_Panorama_Planargroups", projectFilename, param1, new Date());
      return true;
   }

   @Override
   public boolean startNow() {
      Message.print("ProcessVirtualPanoramasStep", "Start Process Panorama Planargroups");

      // get project datatype
      MoMaDataType dataType = panoramaViewer.getContext().getProjectDataType();
      if (dataType == null) {
         clearAndRelease();
         return true;
      }

      // get project
      Project project = dataType.getProject();
      if (project == null) {
         clearAndRelease();
         return true;
      }
      Message.print("ProcessVirtualPanoramasStep", "Start the processing of planar groups for project '"+
                               project.getProjectFileName()+"'");

      // not version-2 or version-3 project
      boolean version1 = project.isVersion1();
      // Version-1 projects are rejected with a dialog before any work starts.
      if (version1) {
         Message.print("ProcessVirtualPanoramasStep", "No version-2 or version-3 project");
         String title = Settings.getLanguage("ext_panorama.process.virtual.dialog.title", "Process");
         String message = Settings.getLanguage("ext_panorama.process.virtual.dialog.message3",
                 "We need a version-2 or version-3 project");
         MessageDialog.showInfoDialog(panel, message, title);
         clearAndRelease();
         return true;
      }

      // Refreshes the editor's enabled state from the task manager before the worker starts.
      updateEnabledState();

      // parent component
      final JPanel parentComponent = panel;

      Properties properties = project.getProjectProperties();
      // get properties
      int panoramaWidth = Numbers.getInteger(properties.getProperty("panorama.planargroups.panorama_width"), 2560);
      Message.print("ProcessVirtualPanoramasStep", "Panorama width : "+panoramaWidth);

      double panoramaRadius = Numbers.getDouble(properties.getProperty("panorama.planargroups.panorama_radius"), 15.0);
      Message.print("ProcessVirtualPanoramasStep", "Panorama radius : "+panoramaRadius);

      int planarBorder = Numbers.getInteger(properties.getProperty("panorama.planargroups.planar_border"), 6);
      Message.print("ProcessVirtualPanoramasStep", "Planar border : "+planarBorder);

      int jpegQuality = getJPEGQuality(jpegEditor);
      Message.print("ProcessVirtualPanoramasStep", "Jpeg quality : "+jpegQuality);

      // actual process
      final double rf = panoramaRadius;
      final int pbf = planarBorder;
      final int pwf = panoramaWidth;
      final int jpeg_quality = jpegQuality;
      final Project projectFinal = project;

      // start a new transform
      Thread thread = new Thread(new Runnable() {
         public void run() {
            try {
               // The reset is repeated on the worker thread so that an earlier cancel or a
               // finished task state does not affect this run.
               progressBar.getMonitor().resetCancel();
               progressBar.resetTask();

               // The same background value that processTask passes.
               int backgroundColor = -256;

               // progress bar properties
               final String taskName = "Process Planarpanoramas";

               // progress bar
               final ProgressMonitor pm = progressBar.getMonitor();
               // A determinate bar lets createPanoramas report progress through pm.
               pm.setIndeterminate(false);
               pm.setTitle(taskName);
               pm.setNote("Process..");


               Message.print("ProcessVirtualPanoramasStep", "Action started...");
               // start
               boolean success = CreateVirtualPanoramas.createPanoramas(projectFinal, pwf, rf, pbf, backgroundColor, jpeg_quality, pm);
               Message.print("ProcessVirtualPanoramasStep", "Action closed");


               pm.setNote("Close..");
               // As in processTask, a cancel takes priority over the success flag; each branch
               // marks the bar and then releases the task.
               if (pm.shouldCancel()) {
                  cancelledMonitor();
                  clearAndRelease();
               } else if (success) {
                  finishedMonitor();
                  clearAndRelease();
               } else {
                  failedMonitor();
                  clearAndRelease();
               }

            } catch (Exception e) {
               // An exception from createPanoramas or from the monitor setup is reported as a
               // failure and still releases the task.
               Message.printError("ProcessVirtualPanoramasStep", e, "Error while start processing task");
               // cancel the task if an exception has occured
               failedMonitor();
               clearAndRelease();
            }
         }
      });

      // The thread is not joined, so startNow returns while the processing is still running.
      thread.start();

      return true;
   }

   /**
    * Request a cancelling of all processed images
    */
   private boolean requestCancel3() {
      // Only sets a cancel request on the shared monitor; returns false only if getting or
      // signalling the monitor throws.
      try {
         ProgressMonitor progressMonitor = progressBar.getMonitor();

         progressMonitor.requestCancel();
         return true;
      } catch (Exception e2) {
         Message.printError("ProcessVirtualPanoramasStep", e2, "Error while cancelling process panorama planargroups");
         return false;
      }
   }

   @Override
   public boolean cancelNow() {
      Message.print("ProcessVirtualPanoramasStep", "Cancel Process Panorama Planargroups");
      // Cancelling uses the same monitor as the worker thread and the wizard's cancel event.
      boolean result = requestCancel3();
      return result;
   }

   @Override
   public boolean stopNow() {
      // Stopping is not supported; a stopped wizard leaves the job running, as the "stoppedWizard"
      // dialog says.
      return false;
   }

   @Override
   public boolean canDelegateToOrStartNow() {
      return true;
   }
}
