package com.torvibex.app.ext.cc_insight.model;

import java.io.File;

/**
 * A row of the detectors table: a context insights detector as the preferences list it, its
 * directory, display name, folder, the task it does, the date and version of its model, and
 * whether CC Insight supports it ("true" or "false").
 */
public final class DetectorData {

    private final File directory;
    private final String displayName;
    private final String folder;
    private final String taskType;
    private final String subTaskType;
    private final String date;
    private final String version;
    private final String supported;

    /**
     * Creates a row.
     *
     * @param directory   the directory of the detector
     * @param displayName its display name
     * @param folder      the name of its directory
     * @param taskType    the task type of its model
     * @param subTaskType the sub task type of its model
     * @param date        the creation date of its model, as shown
     * @param version     the version of its model
     * @param supported   "true" when CC Insight supports the detector, "false" otherwise
     */
    public DetectorData(File directory, String displayName, String folder, String taskType, String subTaskType,
            String date, String version, String supported) {
        this.directory = directory;
        this.displayName = displayName;
        this.folder = folder;
        this.taskType = taskType;
        this.subTaskType = subTaskType;
        this.date = date;
        this.version = version;
        this.supported = supported;
    }

    /** @return the directory of the detector */
    public File getDirectory() {
        return directory;
    }

    /** @return the display name */
    public String getDisplayName() {
        return displayName;
    }

    /** @return the name of the detector's directory */
    public String getFolder() {
        return folder;
    }

    /** @return the task type */
    public String getTaskType() {
        return taskType;
    }

    /** @return the sub task type */
    public String getSubTaskType() {
        return subTaskType;
    }

    /** @return the creation date as shown */
    public String getDate() {
        return date;
    }

    /** @return the version */
    public String getVersion() {
        return version;
    }

    /** @return true when CC Insight supports the detector */
    public boolean isSupported() {
        return "true".equals(supported);
    }

    /**
     * Tells whether the row matches a search: an empty search matches every row, otherwise one
     * of the shown texts contains it, without regard to case.
     *
     * @param text the search text (may be null)
     * @return true when the row is to be shown
     */
    public boolean search(String text) {
        if (text == null || text.trim().length() == 0) {
            return true;
        }
        String wanted = text.trim().toLowerCase();
        for (String value : new String[] {displayName, folder, taskType, subTaskType, date, version}) {
            if (value != null && value.toLowerCase().contains(wanted)) {
                return true;
            }
        }
        return false;
    }
}
