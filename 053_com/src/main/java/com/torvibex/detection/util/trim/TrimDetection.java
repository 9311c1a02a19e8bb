package com.torvibex.detection.util.trim;

import com.torvibex.detection.DetectionParameters;

import java.io.File;
import java.util.Map;

/**
 * The trimming of a detection along the trajectory: the trajectory areas the detection is
 * limited to and the vertical offset of the generated points above the ground.
 */
public final class TrimDetection {

    /** Dataset of the trajectory areas to detect in, or null for the whole trajectory */
    private final File trajectoryAreasFile;
    /** Vertical offset of the generated points above the ground */
    private final double verGroundOffset;

    /**
     * @param trajectoryAreasFile dataset of the trajectory areas, or null
     * @param verGroundOffset     vertical offset of the generated points above the ground
     */
    public TrimDetection(File trajectoryAreasFile, double verGroundOffset) {
        this.trajectoryAreasFile = trajectoryAreasFile;
        this.verGroundOffset = verGroundOffset;
    }

    /**
     * @return the vertical offset of the generated points above the ground
     */
    public double getVerGroundOffset() {
        return verGroundOffset;
    }

    /**
     * Add the trimming to the parameters of a detection: the trajectory areas path (when there
     * are areas) and the vertical ground offset, as texts.
     *
     * @param parameters detection parameters
     */
    public void getParameters(Map<String, ? super String> parameters) {
        if (trajectoryAreasFile != null)
            parameters.put(DetectionParameters.TRAJECTORY_AREAS_PATH, trajectoryAreasFile.getPath());
        parameters.put(DetectionParameters.VER_GROUND_OFFSET, "" + verGroundOffset);
    }
}
