/*
 * Runs the slope pipeline for one SlopesDataType and reports the outcome to the Slopes
 * ControlPanel. The static analyze first checks the point cloud file, its CRS and the project
 * file. It then turns source rectangles into parallel segments (and optionally crosses) and source
 * segments into crosses or plain copies, merges those outputs in the point cloud CRS, and computes
 * slopes against the point cloud. The analyze step runs on a background thread that startAnalyze
 * starts with run, which refreshes the panel before and after and reports success, cancellation or
 * failure. setParameters must come before startAnalyze; otherwise run meets a null dataType and
 * only logs the error.
 */
package com.torvibex.app.ext.slopes.analyze;

import com.torvibex.app.ext.panorama.util.slope.CalculateSlopes;
import com.torvibex.app.ext.panorama.util.slope.CreateCrossSegments;
import com.torvibex.app.ext.panorama.util.slope.CreateParallelSegments;
import com.torvibex.app.ext.slopes.control.ControlPanel;
import com.torvibex.app.ext.slopes.datatype.SlopesDataType;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Runs the slope calculation in a separate thread.
 */
public final class AnalyzeCalculateSlopes
        implements Runnable {


    /**
     * The control panel of the Slopes extension
     */
    private ControlPanel controlPanel;
    /**
     * The data to make the analyze
     */
    private SlopesDataType dataType;
    /**
     * The progress monitor to make the analyse
     */
    private ProgressMonitor progressMonitor;
    /**
     * True while the analysis is running
     */
    private boolean analyzing;


    /**
     * Constructor.
     *
     * @param controlPanel   The control panel of the Slopes extension
     */
    public AnalyzeCalculateSlopes(
            final ControlPanel controlPanel) {
        // Kept so run can refresh the panel's controls and report the outcome of each analysis.
        this.controlPanel = controlPanel;
    }

    /**
     * Set the parameters before calculating slopes.
     *
     * @param dataType         The data to make the analyze
     * @param progressMonitor  The progress monitor to make the analyse
     */
    public final void setParameters(
            final SlopesDataType dataType,
            final ProgressMonitor progressMonitor) {
        // Both values are read by run on the worker thread, both before and after analyze, so they
        // should not change while a run is in progress.
        this.dataType = dataType;
        this.progressMonitor = progressMonitor;
    }

    /**
     * @return true if analyze runs, otherwise false
     */
    public final boolean isAnalyzing() {
        // True from the start of run until after the outcome callbacks. The first round of panel
        // refreshes therefore sees it set, and the second round sees it cleared.
        return this.analyzing;
    }

    /**
     * Returns dataType.hasCalculateSlopes() after all steps. It returns false when any precheck
     * fails or any step throws; the exception is logged, not rethrown.
     */
    public static boolean analyze(
            final SlopesDataType dataType,
            final ProgressMonitor progressMonitor) {

        try {

            //
            // ---[CHECK POINT CLOUD]-------------------------------------------------------------------------------
            //
            File pointCloudFile = dataType.getPointCloudFile();
            // Each of the three prechecks logs and returns false before the project file is saved
            // or the analyze directory is cleared.
            if (!pointCloudFile.exists()) {
                Message.printError("AnalyzeCalculateSlopes", "No point cloud file found!");
                return false;
            }
            String pcFilename = pointCloudFile.getAbsolutePath();
            Message.print("AnalyzeCalculateSlopes", "Point Cloud filename : " + pcFilename);

            String pcCRS = dataType.getPointCloudCRS();
            if (pcCRS == null) {
                Message.printError("AnalyzeCalculateSlopes", "No point cloud CRS found!");
                return false;
            }
            Message.print("AnalyzeCalculateSlopes", "Point Cloud CRS : " + pcCRS);

            File projectFile = dataType.getProjectFile();
            if (projectFile == null) {
                Message.printError("AnalyzeCalculateSlopes", "No project file found!");
                return false;
            }

            //
            // ---[INITIALIZE ANALYSIS]-----------------------------------------------------------------------------
            //
            dataType.saveProjectFile(true);
            // Emptied after the project file is saved and before any segment, merge or slope step
            // runs.
            DetectionUtils.clearAnalyzeDirectory(dataType.getAnalyzeDirectory());

            // Holds the final output of each branch, rectangles first and then segments, so it has
            // 0, 1 or 2 entries. For example, rectangles with crosses plus segments give
            // [rectangles cross target, segments cross target]. If neither source exists, the
            // merge below still runs with an empty list.
            ArrayList<String> mergeList = new ArrayList<String>();

            if (dataType.hasSourceRectangles()) {

                //
                // ---[CALCULATE PARALLEL SEGMENTS]-----------------------------------------------------------------
                //

                File sourceFile = dataType.getSourceRectangles();
                String sourceFilename = sourceFile.getAbsolutePath();
                Message.print("AnalyzeCalculateSlopes", "Rectangles source filename : " + sourceFilename);

                File targetRectanglesFile = dataType.getTargetRectangles();
                String targetFilename = targetRectanglesFile.getAbsolutePath();
                Message.print("AnalyzeCalculateSlopes", "Rectangles target filename : " + targetFilename);

                Properties options = SlopesDataType.getCreateParallelSegmentsProperties(projectFile);
                Message.print("AnalyzeCalculateSlopes", "Rectangles parallel options : " + options.toString());

                CreateParallelSegments.run(sourceFilename, targetFilename, options, progressMonitor);

                // Gives the output file the description of its input, so each derived file keeps
                // its source's metadata.
                DetectionUtils.copyDescription(sourceFilename, targetFilename);

                //
                // ---[CALCULATE CROSSES FROM RECTANGLES]------------------------------------------------------------------
                //
                if (dataType.getCreateCross()) {
                    // Chains the steps: the parallel-segments output becomes the cross input. Only
                    // the cross output goes into mergeList, and the parallel file stays on disk
                    // unmerged.
                    sourceFilename = targetFilename;
                    Message.print("AnalyzeCalculateSlopes", "Create crosses with rectangles target filename : " + sourceFilename);

                    targetRectanglesFile = dataType.getTargetRectanglesCross();
                    targetFilename = targetRectanglesFile.getAbsolutePath();
                    Message.print("AnalyzeCalculateSlopes", "Rectangles cross target filename : " + targetFilename);

                    options = SlopesDataType.getCreateCrossSegmentsProperties(projectFile);

                    Message.print("AnalyzeCalculateSlopes", "Rectangles cross options : " + options.toString());

                    CreateCrossSegments.run(sourceFilename, targetFilename, options, progressMonitor);

                    DetectionUtils.copyDescription(sourceFilename, targetFilename);

                    mergeList.add(targetFilename);
                } else {
                    mergeList.add(targetFilename);
                }
            }

            // Independent of the rectangles branch; the same getCreateCross choice decides between
            // crosses and a plain copy here.
            if (dataType.hasSourceSegments()) {

                //
                // ---[CALCULATE CROSSES FROM SEGMENTS]--------------------------------------------------------------------
                //

                if (dataType.getCreateCross()) {
                    File sourceFile = dataType.getSourceSegments();
                    String sourceFilename = sourceFile.getAbsolutePath();
                    Message.print("AnalyzeCalculateSlopes", "Segments source filename : " + sourceFilename);

                    File targetSegmentsFile = dataType.getTargetSegmentsCross();
                    String targetFilename = targetSegmentsFile.getAbsolutePath();
                    Message.print("AnalyzeCalculateSlopes", "Segments cross target filename : " + targetFilename);

                    Properties options = SlopesDataType.getCreateCrossSegmentsProperties(projectFile);
                    Message.print("AnalyzeCalculateSlopes", "Segments cross options : " + options.toString());

                    CreateCrossSegments.run(sourceFilename, targetFilename, options, progressMonitor);

                    DetectionUtils.copyDescription(sourceFilename, targetFilename);

                    mergeList.add(targetFilename);
                } else {
                    // Without crosses the segments are copied unchanged to the target path, so the
                    // merge reads a target file just as in every other branch.
                    File sourceFile = dataType.getSourceSegments();
                    String sourceFilename = sourceFile.getAbsolutePath();
                    Message.print("AnalyzeCalculateSlopes", "Segments source filename : " + sourceFilename);

                    File targetSegmentsFile = dataType.getTargetSegments();
                    String targetFilename = targetSegmentsFile.getAbsolutePath();
                    Message.print("AnalyzeCalculateSlopes", "Segments target filename : " + targetFilename);

                    Files.copyFile(sourceFile, targetSegmentsFile, null);

                    DetectionUtils.copyDescription(sourceFilename, targetFilename);

                    mergeList.add(targetFilename);
                }
            }

            //
            // ---[MERGE SEGMENTS]------------------------------------------------------------------------------------
            //

            Message.print("AnalyzeCalculateSlopes", "We have a merge list with " + mergeList.size() + " files.");
            // Merged in pcCRS, the point cloud CRS checked above, and honours the
            // keep-source-attributes option.
            File mergeFile = dataType.getMergeSlopesFile();
            String mergeFilename = mergeFile.getAbsolutePath();
            Message.print("AnalyzeCalculateSlopes", "Merge slopes filename : " + mergeFilename);
            dataType.createMergeDataSet(mergeFile, pcCRS, mergeList, dataType.getKeepSourceAttributes());

            //
            // ---[CALCULATE SLOPES]----------------------------------------------------------------------------------
            //
            if (dataType.hasMergeSlopes()) {
                // Slopes are computed from the point cloud and the merged segments into a separate
                // output file.
                File file = dataType.getCalculateSlopesFile();
                String filename = file.getAbsolutePath();
                Message.print("AnalyzeCalculateSlopes", "Calculate slopes filename : " + filename);
                Properties options = SlopesDataType.getCalculateSlopesProperties(projectFile);
                Message.print("AnalyzeCalculateSlopes", "Calculate slopes options : " + options.toString());

                CalculateSlopes.run(pcFilename, mergeFilename, filename, options, progressMonitor);

                // Reloads the merged data set and copies its description under the user name
                // "Calculated Slopes". It then writes that with the merged model definitions as
                // the slopes file's descriptor, so the slopes file carries the merged set's
                // metadata.
                MemoryDataSet dataSet = MemoryDataSet.loadFile(mergeFilename);
                DataSetDescription description = dataSet.getDataSetDescription().copy();
                description.setUserName("Calculated Slopes");
                ResourceDescriptor.writeFile(file.getAbsolutePath(), description, dataSet.getModelDefinitions());
            }

            // The result comes from dataType rather than from whether CalculateSlopes ran. When
            // hasMergeSlopes is false, the slope step is skipped and this check alone decides.
            return dataType.hasCalculateSlopes();
        } catch (Exception e) {
            Message.printError("AnalyzeCalculateSlopes", e, "Error while calculating slopes");
        }
        return false;
    }


    @Override
    public final void run() {
        try {
            Message.print("AnalyzeCalculateSlopes", "- START CALCULATING SLOPES -");
            // Set before the first refresh, so the panel disables or adjusts its controls for a
            // running analysis.
            this.analyzing = true;

            this.controlPanel.enabledComponents();
            this.controlPanel.setInputOptions();
            this.controlPanel.setInputComboBox();
            this.controlPanel.enabledMenuItems();
            // The slopes output is closed in the panel before analyze regenerates that file.
            this.controlPanel.closeDataSet(this.dataType.getCalculateSlopesFile());

            boolean success = AnalyzeCalculateSlopes.analyze(this.dataType, this.progressMonitor);
            if (success) {
                // Cancellation is only checked after a successful analyze; a cancelled run that
                // returned false is reported as failed.
                if (this.progressMonitor.shouldCancel()) {
                    this.controlPanel.cancelledAnalyzing();
                } else {
                    this.controlPanel.finishedAnalyzing();
                }
            } else {
                this.controlPanel.failedAnalyzing();
            }

            // Cleared before the second refresh, so the panel restores its idle state.
            this.analyzing = false;

            this.controlPanel.enabledComponents();
            this.controlPanel.setInputOptions();
            this.controlPanel.setInputComboBox();
            this.controlPanel.enabledMenuItems();
            // Reopened whatever the outcome, after the panel has been refreshed.
            this.controlPanel.openDataSet(this.dataType.getCalculateSlopesFile(), false);
            Message.print("AnalyzeCalculateSlopes", "- CALCULATING SLOPES IS DONE -");
        } catch (Exception e) {
            // On an exception the flag is reset, but the panel is neither refreshed nor told the
            // outcome, and the file is not reopened.
            Message.printError("AnalyzeCalculateSlopes", e, "Error while run thread");
            this.analyzing = false;
        }
    }

    /**
     * Each call starts a new thread over this same instance and its fields; startAnalyze itself
     * does not consult isAnalyzing.
     */
    public final void startAnalyze() {
        (new Thread(this)).start();
    }
}
