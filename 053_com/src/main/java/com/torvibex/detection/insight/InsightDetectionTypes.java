package com.torvibex.detection.insight;

import com.torvibex.detection.insight.detector.model.ContextInsightsMetadata;

/**
 * The task types of the context insights detectors (the "TaskType" of their metadata) and the
 * insight job type each one serves.
 */
public final class InsightDetectionTypes {

    /** Job types, each followed by the task type of the detectors that serve it */
    private static final String[][] JOB_TASK_TYPES = {
            {InsightDetectorManager.JOB_TYPE_IMAGE_2D_OBJECT, "Objects2D"},
            {InsightDetectorManager.JOB_TYPE_IMAGE_2D_SEGMENTATION, "Segmentation2D"},
            {InsightDetectorManager.JOB_TYPE_POINTCLOUD_3D_SEGMENTATION, "Segmentation3D"},
            {InsightDetectorManager.JOB_TYPE_ORTHOPHOTO_SEGMENTED, "SegmentationOrthophoto"},
            {InsightDetectorManager.JOB_TYPE_ORTHOPHOTO_DSM_SEGMENTED, "SegmentationOrthophotoDSM"},
            {InsightDetectorManager.JOB_TYPE_LINES_3D, "Lines3D"},
            {InsightDetectorManager.JOB_TYPE_OBJECTS_3D, "Objects3D"}};

    private InsightDetectionTypes() {
    }

    /**
     * Get the job type a task type serves (the task type is compared ignoring case).
     *
     * @param taskType task type
     * @return job type, or null for an unknown task type
     */
    public static String getJobType(String taskType) {
        if (taskType == null)
            return null;
        for (String[] jobTaskType : JOB_TASK_TYPES) {
            if (jobTaskType[1].equalsIgnoreCase(taskType.trim()))
                return jobTaskType[0];
        }
        return null;
    }

    /**
     * Checks if a detector with the given metadata can run a job type.
     *
     * @param jobType  job type
     * @param metadata metadata of the detector, or null
     * @return true if the detector's task type serves the job type
     */
    public static boolean canBeUsed(String jobType, ContextInsightsMetadata metadata) {
        if (jobType == null || metadata == null)
            return false;
        return jobType.equals(getJobType(metadata.getTaskType()));
    }
}
