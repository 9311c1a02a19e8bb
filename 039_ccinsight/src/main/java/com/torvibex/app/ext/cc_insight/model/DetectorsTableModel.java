package com.torvibex.app.ext.cc_insight.model;

import com.torvibex.tool.setting.Settings;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The table of the context insights detectors found in the detectors directory.
 */
public final class DetectorsTableModel extends AbstractTableModel {

    /** Display name column. */
    public static final int INDEX_DISPLAY_NAME = 0;
    /** Folder column. */
    public static final int INDEX_FOLDER = 1;
    /** Task type column. */
    public static final int INDEX_TASK_TYPE = 2;
    /** Sub task type column. */
    public static final int INDEX_SUB_TASK_TYPE = 3;
    /** Date column. */
    public static final int INDEX_DATE = 4;
    /** Version column. */
    public static final int INDEX_VERSION = 5;
    /** Number of columns. */
    public static final int COUNT = 6;

    /** The form dates are shown in. */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final ArrayList<DetectorData> detectors = new ArrayList<>();

    /**
     * Shows the creation date of a detector's model: an ISO date and time (with or without an
     * offset, for example "2023-04-05T14:30:00Z") as "2023-04-05 14:30"; another text as it is;
     * none as " - ".
     *
     * @param dateTime the date and time of the metadata, or null
     * @return the date as shown
     */
    public static String getDateTime(String dateTime) {
        if (dateTime == null || dateTime.trim().length() == 0) {
            return " - ";
        }
        String text = dateTime.trim();
        try {
            return OffsetDateTime.parse(text).format(SHOWN);
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(text).format(SHOWN);
            } catch (DateTimeParseException e2) {
                return text;
            }
        }
    }

    /**
     * Adds a row; the table is told by the caller.
     *
     * @param data the row
     */
    public void addDetectorData(DetectorData data) {
        detectors.add(data);
    }

    /**
     * Removes every row; the table is told by the caller.
     */
    public void clearTable() {
        detectors.clear();
    }

    /**
     * Returns a row.
     *
     * @param row the model row
     * @return the row, or null when the table is empty
     */
    public DetectorData getRecord(int row) {
        if (detectors.isEmpty()) {
            return null;
        }
        return detectors.get(row);
    }

    @Override
    public int getRowCount() {
        return detectors.size();
    }

    @Override
    public int getColumnCount() {
        return COUNT;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case INDEX_DISPLAY_NAME:
                return Settings.getLanguage("cc_insight.table.display_name", "Display Name");
            case INDEX_FOLDER:
                return Settings.getLanguage("cc_insight.table.folder", "Folder");
            case INDEX_TASK_TYPE:
                return Settings.getLanguage("cc_insight.table.task_type", "Task");
            case INDEX_SUB_TASK_TYPE:
                return Settings.getLanguage("cc_insight.table.sub_task_type", "Sub Task");
            case INDEX_DATE:
                return Settings.getLanguage("cc_insight.table.date", "Date");
            case INDEX_VERSION:
                return Settings.getLanguage("cc_insight.table.version", "Version");
            default:
                return "" + column;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        DetectorData data = detectors.get(row);
        switch (column) {
            case INDEX_DISPLAY_NAME:
                return data.getDisplayName();
            case INDEX_FOLDER:
                return data.getFolder();
            case INDEX_TASK_TYPE:
                return data.getTaskType();
            case INDEX_SUB_TASK_TYPE:
                return data.getSubTaskType();
            case INDEX_DATE:
                return data.getDate();
            case INDEX_VERSION:
                return data.getVersion();
            default:
                return "";
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    /**
     * Sets the widths of the columns: the display name takes the room left.
     *
     * @param table the table showing this model
     */
    public void setWidthTable(JTable table) {
        int[] widths = {0, 120, 90, 90, 110, 60};
        for (int column = INDEX_FOLDER; column < COUNT; column++) {
            table.getColumnModel().getColumn(column).setPreferredWidth(widths[column]);
            table.getColumnModel().getColumn(column).setMinWidth(widths[column] / 2);
        }
        table.getColumnModel().getColumn(INDEX_DISPLAY_NAME).setPreferredWidth(160);
    }
}
