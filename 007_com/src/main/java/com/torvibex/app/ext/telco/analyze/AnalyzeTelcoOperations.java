/*
 * Runs the telco analysis, which turns each telco line of a data type into a highlight volume and
 * stores the result. It can run directly through the static analyze method or on a background
 * thread. The thread path needs setParameters to be called first. run then sets the analyzing flag
 * and asks the control panel to refresh its components, input options, combo boxes and menu items.
 * It runs analyze, reports the outcome as cancelled, finished or failed, clears the flag and
 * refreshes the panel again.
 */
package com.torvibex.app.ext.telco.analyze;

import com.torvibex.app.ext.telco.control.ControlPanel;
import com.torvibex.app.ext.telco.datatype.TelcoDataType;
import com.torvibex.app.ext.telco.manager.TelcoManager;
import com.torvibex.app.ext.telco.model.TelcoLine;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbitx.pointcloud.rendergl.HighlightVolume;
import com.torvibex.tool.Colors;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;

public final class AnalyzeTelcoOperations implements Runnable {

  /**
   * The control panel.
   */
  private ControlPanel controlPanel;

  /**
   * Telco data type of this analyze
   */
  private TelcoDataType telcoDataType;

  /**
   * Progress monitor
   */
  private ProgressMonitor progressMonitor;

  /**
   * Indicates if it is analyzing.
   */
  private boolean analyzing;

  /**
   * Constructor
   * @param controlPanel Control panel
   */
  public AnalyzeTelcoOperations(ControlPanel controlPanel) {
    this.controlPanel = controlPanel;
  }

  /**
   * Sets parameters.
   * @param telcoDataType Telco data type of this analyze
   * @param progressMonitor Progress monitor
   */
  public final void setParameters(TelcoDataType telcoDataType,
                            ProgressMonitor progressMonitor) {
    // Both values must be set before startAnalyze, because run passes them straight to analyze and
    // then reads the monitor's cancel request.
    this.telcoDataType = telcoDataType;
    this.progressMonitor = progressMonitor;
  }

  /**
   * Indicates if it is analyzing.
   * @return is analyzing
   */
  public final boolean isAnalyzing() {
    return analyzing;
  }

  /**
   * Analyzing
   * @param controlPanel Control panel
   * @param telcoDataType Telco data type with the values of this analysis
   * @param progressMonitor progress monitor
   * @return is done
   */
  public static boolean analyze(ControlPanel controlPanel,
                                TelcoDataType telcoDataType,
                                ProgressMonitor progressMonitor) {
    try {

      // When the data type takes its input from drawing, nothing is computed or saved, yet the
      // method still returns true, so run reports it as finished or cancelled.
      if (!telcoDataType.isInputDraw()) {
        telcoDataType.saveProjectFile(true);

        TelcoManager telcoManager = controlPanel.getTelcoManager();
        ArrayList<TelcoLine> telcoLines = telcoDataType.getTelcoLines();
        ArrayList<HighlightVolume> highlightVolumes;
        highlightVolumes = new ArrayList<>();
        for (int i = 0; i < telcoLines.size(); i++) {
          TelcoLine telcoLine = telcoLines.get(i);
          CRSCoordinate point1 = telcoLine.getPoint1();
          CRSCoordinate point2 = telcoLine.getPoint2();
          // Radius and colour are read from the manager on each pass, so every volume in one run
          // gets the same values. A colour string that cannot be parsed falls back to
          // TelcoManager.COLOR.
          double radius = telcoManager.getRadius();
          String color = telcoManager.getColor();
          // Volume numbers are 1-based by list position, so the third line becomes volume 3. The
          // label is always empty here.
          highlightVolumes.add(TelcoManager.createHighlightVolume(i + 1,
                  point1, point2, Colors.parseColor(color, TelcoManager.COLOR),
              radius, ""));
        }
        telcoDataType.saveHighlightVolumes(highlightVolumes);
        telcoDataType.setHighlightVolumes();

      }


      return true;
    } catch (Exception ex) {
      // Any exception from saving the project file, building the volumes or storing them is logged
      // and turned into false, which run reports through failedAnalyzing.
      Message.printError(AnalyzeTelcoOperations.class.getSimpleName(),
          ex, "Error while calculating telco operations");
      return false;
    }
  }

  @Override
  public final void run() {
    try {
      Message.print(AnalyzeTelcoOperations.class.getSimpleName(),
          "- START CALCULATING TELCO OPERATIONS -");

      // The flag is set before the four panel refresh calls, so those calls see isAnalyzing as
      // true. The same calls run again after the flag is cleared.
      analyzing = true;
      controlPanel.enabledComponents();
      controlPanel.setInputOptions();
      controlPanel.setInputComboBoxes();
      controlPanel.enabledMenuItems();
      boolean resultAnalyze = AnalyzeTelcoOperations.analyze(controlPanel,
          telcoDataType, progressMonitor);
      if (resultAnalyze) {
        // Cancellation is only checked after analyze has returned true. A cancel request during a
        // successful run is reported as cancelled rather than finished, and a failed run is
        // reported as failed whatever the monitor says.
        if (progressMonitor.shouldCancel()) {
          controlPanel.cancelledAnalyzing();
        } else {
          controlPanel.finishedAnalyzing();
        }
      } else {
        controlPanel.failedAnalyzing();
      }
      analyzing = false;
      controlPanel.enabledComponents();
      controlPanel.setInputOptions();
      controlPanel.setInputComboBoxes();
      controlPanel.enabledMenuItems();
      Message.print(AnalyzeTelcoOperations.class.getSimpleName(),
          "- CALCULATING TELCO OPERATIONS IS DONE -");
    } catch (Exception ex) {
      Message.printError(AnalyzeTelcoOperations.class.getSimpleName(),
          ex, "Error while run thread");
      // If anything above throws, the flag is still cleared here, but the panel refresh calls
      // after the analysis are not made.
      analyzing = false;
    }
  }

  /**
   * Start the analysis in an independent Thread.
   */
  public final void startAnalyze() {
    // Each call starts a new thread that runs this same instance, so the fields and the analyzing
    // flag are shared with any thread already running.
    Thread thread = new Thread(this);
    thread.start();
  }

}
