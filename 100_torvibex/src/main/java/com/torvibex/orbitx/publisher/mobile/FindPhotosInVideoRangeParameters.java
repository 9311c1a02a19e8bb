package com.torvibex.orbitx.publisher.mobile;

public class FindPhotosInVideoRangeParameters {

    public boolean returnSphericals = false;
    public boolean returnPlanars = false;
    public String videoFilename;
    /**
     * Start time in the video file.
     */
    public Integer videoTimeStart;
    /**
     * End time in the video file.
     */
    public Integer videoTimeEnd;
    public String[] cameraFilter = null;

    /**
     * Copy Attributes From other FindPhotosInVideoRangeParameters
     */
    public void copyFrom(FindPhotosInVideoRangeParameters parameters) {
        // Every field is copied. The cameraFilter array is shared with the source, not cloned.
        this.videoFilename = parameters.videoFilename;
        this.videoTimeStart = parameters.videoTimeStart;
        this.videoTimeEnd = parameters.videoTimeEnd;
        this.returnSphericals = parameters.returnSphericals;
        this.returnPlanars = parameters.returnPlanars;
        this.cameraFilter = parameters.cameraFilter;
    }
}
