package com.torvibex.app.ext.volume.analyze;

import com.torvibex.app.ext.volume.control.ControlPanel;
import com.torvibex.app.ext.volume.datatype.VolumeDataType;
import com.torvibex.app.ext.volume.model.VolumeDetector;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.path3D.fence.FenceController;
import com.torvibex.tool.Colors;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Computes the cut and fill volumes of a project in a thread of its own: the volume detector gets
 * the project's dataset, the reference (ground height or 3D dataset), the fence and the colours,
 * and writes its results in the analyze directory, which the control panel then shows.
 */
public final class AnalyzeVolumeDetection implements Runnable {

    private final ControlPanel controlPanel;
    private VolumeDataType dataType;
    private TreeMap<String, Object> attributes;
    private ProgressMonitor monitor;
    private volatile Thread thread;

    /**
     * @param controlPanel the control panel told of the outcome
     */
    public AnalyzeVolumeDetection(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    /**
     * Set what the next analysis runs on.
     *
     * @param dataType the project
     * @param attributes the detector parameters (saved parameters of the project)
     * @param monitor the progress monitor
     */
    @SuppressWarnings("unchecked")
    public void setAttributes(VolumeDataType dataType, TreeMap attributes, ProgressMonitor monitor) {
        this.dataType = dataType;
        this.attributes = (attributes == null) ? new TreeMap<String, Object>() : attributes;
        this.monitor = monitor;
    }

    /**
     * Compute the volumes of a project.
     *
     * @param dataType the project
     * @param attributes the detector parameters; the project's inputs are added to them
     * @param monitor the progress monitor
     * @return true when the detector computed the volumes; false (logged) otherwise
     */
    public static boolean analyze(VolumeDataType dataType, TreeMap<String, Object> attributes, ProgressMonitor monitor) {
        try {
            Message.print("AnalyzeVolumeDetection", "-- Start analyzing --");
            /* The analyze directory must exist; its previous results are removed. */
            File analyzeDirectory = dataType.getAnalyzeDirectory();
            if (!analyzeDirectory.exists()) {
                Message.printError("AnalyzeVolumeDetection", "Directory for saving files does not exist!");
                return false;
            }
            DetectionUtils.clearAnalyzeDirectory(analyzeDirectory);
            I_DataSet dataSet = dataType.getActiveDataSet();
            if (dataSet == null) {
                Message.printError("AnalyzeVolumeDetection", "No dataset available!");
                return false;
            }
            /* The reference: a ground height, or a 3D dataset which must be set. */
            if (dataType.isGroundHeightOption()) {
                attributes.put(DetectionParameters.VOLUME_REFERENCE_FIXED_HEIGHT, dataType.getReferenceGroundHeight());
            } else if (dataType.getReference3DDataSet() != null) {
                attributes.put(DetectionParameters.VOLUME_REFERENCE_3D_DATASET_PATH, dataType.getReference3DDataSet());
            } else {
                Message.printError("AnalyzeVolumeDetection", "No reference 3D dataset set!");
                return false;
            }
            /* Where to write, the fence and the colours. */
            attributes.put(DetectionParameters.RESULTS_TARGET_DIRPATH, analyzeDirectory.getPath());
            attributes.put("detector.extension_directory", dataType.getExtensionDirectory().getPath());
            if (dataType.hasFence()) {
                attributes.put(DetectionParameters.AREAS_PATH, FenceController.getFenceFile(dataType.getFenceDirectory(), null).getPath());
            }
            attributes.put(DetectionParameters.VOLUME_COLOR_CUT, Colors.toString(dataType.getColorCut()));
            attributes.put(DetectionParameters.VOLUME_COLOR_FILL, Colors.toString(dataType.getColorFill()));
            PropertiesUtils.printParameters(attributes);

            VolumeDetector detector = dataType.getDetector();
            monitor.newIndeterminateTask("Analyzing " + detector.getLabel());
            ArrayList<I_DataSet> operands = new ArrayList<I_DataSet>();
            operands.add(dataSet);
            boolean detected = detector.getFeatureDetector().detectObjects(detector.getFeatureType(), VolumeDetector.METHOD,
                    operands, attributes, new TreeMap<String, Object>(), monitor);
            Message.print("AnalyzeVolumeDetection", "- Volumes computed : " + detected);
            return detected;
        } catch (Exception e) {
            Message.printError("AnalyzeVolumeDetection", e, "Error while analyzing");
        }
        return false;
    }

    /**
     * The analysis: datasets closed, volumes computed, outcome told, results shown.
     */
    @Override
    public void run() {
        try {
            dataType.closeDataSets();
            controlPanel.enabledComponents();
            boolean analyzed = analyze(dataType, attributes, monitor);
            if (!analyzed) {
                controlPanel.failedAnalyzing();
            } else if (monitor.shouldCancel()) {
                controlPanel.cancelledAnalyzing();
            } else if (monitor.shouldStop()) {
                controlPanel.stoppedAnalyzing();
            } else {
                controlPanel.finishedAnalyzing();
            }
        } catch (Exception e) {
            Message.printError("AnalyzeVolumeDetection", e, "Error while analyzing");
        } finally {
            /* Not busy any more: the panel shows the results of the project. */
            thread = null;
            try {
                dataType.openDataSets();
                controlPanel.refreshResults();
                controlPanel.enabledComponents();
                controlPanel.enabledMenuItems();
            } catch (Exception e) {
                Message.printError("AnalyzeVolumeDetection", e, "Error while showing the results");
            }
        }
    }

    /**
     * @return true while an analysis runs
     */
    public boolean busy() {
        return thread != null;
    }

    /**
     * Start the analysis set by {@link #setAttributes} in a thread of its own.
     */
    public void startAnalyze() {
        thread = new Thread(this, "AnalyzeVolumeDetection");
        thread.start();
    }
}
