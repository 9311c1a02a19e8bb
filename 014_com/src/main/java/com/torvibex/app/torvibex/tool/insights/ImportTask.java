/*
 * Runs an import on the panel's worker thread. It first closes any data sets for the target files,
 * then converts each source through ContextInsightsSidePanel.doImport with the panel's monitor,
 * then adds the targets to the data set list as the panel's check box directs. An exception skips
 * the adding step, logs the error and shows a dialog. The finally block always clears
 * panel.workerThread and queues the progress wrap-up and updateEnabled on the Swing event thread.
 */
package com.torvibex.app.torvibex.tool.insights;

import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Runs the import in a worker thread.
 *
 */
class ImportTask implements Runnable {

  /** Target files */
  private File[] targetFiles;

  /** Source files */
  private File[] sourceFiles;

  /**Object type (POINT, LINE,...) */
  private int spatialType;

  /** Save as UTM projection */
  private boolean utmProjection;

  /**
   * Back-reference used for the desktop, the monitor, the add-result check box and the busy flag.
   */
  final ContextInsightsSidePanel panel;

  ImportTask(ContextInsightsSidePanel panel, File[] targetFiles, File[] sourceFiles, int spatialType, boolean utmProjection) {

      this.panel = panel;
      this.targetFiles = targetFiles;
      this.sourceFiles = sourceFiles;
      this.spatialType = spatialType;
      this.utmProjection = utmProjection;
  }

  /** Code that will be executed by the thread . */
  @Override
  public void run() {

      try {

          // Targets open as data sets are closed before conversion writes over them.
          ManageProjectUtils.closeTargetResultInDataSetList(panel.desktop, targetFiles);
          ContextInsightsSidePanel.doImport(sourceFiles, spatialType, targetFiles, utmProjection, panel.progressBar.getMonitor());
          // Reached only when every file converted, so a failed batch is not added to the list.
          ManageProjectUtils.addTargetResultToDataSetList(panel.desktop, panel.addResultCheckBox, targetFiles, false);

      }
      catch(Exception e) {

          Message.printError("ContextInsightsSidePanel", e, "Error imporing xml file(s).");

          String title = Settings.getLanguage("torvibex_tools.context_insights.dialog.error.title", "Context Insights");
          MessageDialog.showErrorDialog(null,
                  Settings.getLanguage("torvibex_tools.context_insights.dialog.error.import.message",
                          "Error while importing xml file(s)."), title);

        return;
      }
      finally {

          // Clearing the flag before the queued update lets updateEnabled unlock the panel.
          panel.workerThread = null;

          SwingUtilities.invokeLater(new Runnable() {

              @Override
              public void run() {

                  // finishTaskWithMessage(null) ends the task. A pending cancel then shows
                  // "Canceled..." and is reset for the next run.
                  panel.progressBar.getMonitor().finishTaskWithMessage(null);

                  if(panel.progressBar.getMonitor().shouldCancel()) {

                      panel.progressBar.getMonitor().setMessage("Canceled...");
                  }

                  panel.progressBar.getMonitor().resetCancel();

                  panel.updateEnabled(false);
              }
          });
      }
    }
}
