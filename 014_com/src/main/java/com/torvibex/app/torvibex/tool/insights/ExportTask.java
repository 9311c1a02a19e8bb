/*
 * Runs one export on the panel's worker thread through ContextInsightsSidePanel.doExport, using
 * the panel's progress monitor. A failure is logged and shown in an error dialog. In every case
 * the finally block clears panel.workerThread and queues, on the Swing event thread, the steps
 * that finish the progress task, report a cancel and restore the panel's enabled states.
 */
package com.torvibex.app.torvibex.tool.insights;

import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import javax.swing.SwingUtilities;

/**
 * Runs the export in a worker thread.
 *
 */
class ExportTask implements Runnable {

  /** Original source file */
  private String originalFile;

  /** Source file */
  private String vectorFile;

  /** Target file */
  private String targetFile;

  /**
   * Back-reference used for the progress monitor, the busy flag and updateEnabled.
   */
  final ContextInsightsSidePanel panel;

  ExportTask(ContextInsightsSidePanel panel, String originalFile, String vectorFile, String targetFile) {

      this.panel = panel;
      this.originalFile = originalFile;
      this.vectorFile = vectorFile;
      this.targetFile = targetFile;
  }

  /**
   * This code will be executed by the thread.
   */
  @Override
  public void run() {

      try {

          // A null originalFile selects the two-file export inside doExport.
          ContextInsightsSidePanel.doExport(originalFile, vectorFile, targetFile, panel.progressBar.getMonitor());

      }
      catch(Exception e) {

          Message.printError("ContextInsightsSidePanel", e, "Error exporing original xml file.");

          String title = Settings.getLanguage("torvibex_tools.context_insights.dialog.error.title", "Context Insights");
          MessageDialog.showErrorDialog(null,
                  Settings.getLanguage("torvibex_tools.context_insights.dialog.error.export.message",
                          "Error while exporting original xml file."), title);

        return;
      }
      finally {

          // Clearing the busy flag before the queued updateEnabled lets that call see the panel as
          // idle.
          panel.workerThread = null;

          SwingUtilities.invokeLater(new Runnable() {

              @Override
              public void run() {

                  // The monitor and component updates run on the event thread through invokeLater.
                  panel.progressBar.getMonitor().finishTaskWithMessage(null);

                  if(panel.progressBar.getMonitor().shouldCancel()) {

                      panel.progressBar.getMonitor().setMessage("Canceled...");
                  }

                  // The cancel request is cleared so the next run does not start out cancelled.
                  panel.progressBar.getMonitor().resetCancel();

                  panel.updateEnabled(false);
              }
          });
      }
    }
}
