/*
 * Fixed seven-column, read-only table model for the rutting tab, with headers localized through
 * Settings. The INDEX_ constants give each column's position and match the order of
 * COLUMN_HEADERS.
 */
package com.torvibex.app.ext.rutting.tab;

import com.torvibex.tool.setting.Settings;

import javax.swing.table.DefaultTableModel;

public final class RuttingTableModel extends DefaultTableModel {

    private static final String PROJECT_HEADER = Settings.getLanguage("rutting.model.project", "Project");
    private static final String LABEL_HEADER = Settings.getLanguage("rutting.model.label", "Label");
    private static final String DATE_ANALYZE_HEADER = Settings.getLanguage("rutting.model.date_analyze", "Date analyze");
    private static final String TRAJECT_HEADER = Settings.getLanguage("rutting.model.traject", "Traject");
    private static final String AREAS_HEADER = Settings.getLanguage("rutting.model.areas", "Areas");
    private static final String HITS_HEADER = Settings.getLanguage("rutting.model.hits", "Hits");
    private static final String RUTTING_HEADER = Settings.getLanguage("rutting.model.rutting", "Rutting");

    /**
     * The order must match the INDEX_ constants and the positional row arrays that refreshTab adds
     * from RuttingItem.getObjects.
     */
    private static final String COLUMN_HEADERS[] = {PROJECT_HEADER, LABEL_HEADER, DATE_ANALYZE_HEADER, TRAJECT_HEADER, AREAS_HEADER, HITS_HEADER, RUTTING_HEADER};

    public static final int INDEX_PROJECT = 0;
    public static final int INDEX_LABEL = 1;
    public static final int INDEX_DATE_ANALYZE = 2;
    public static final int INDEX_TRAJECT = 3;
    public static final int INDEX_AREAS = 4;
    public static final int INDEX_HITS = 5;
    public static final int INDEX_RUTTING = 6;
	
    public RuttingTableModel() {
	// Starts with zero rows; refreshTab adds and removes every row.
	super(COLUMN_HEADERS, 0);
    }

    /**
     * No cell is editable from the table, so values change only through code.
     */
    public final boolean isCellEditable(int row, int column) {
	return false;
    }

    /**
     * Passes straight to DefaultTableModel, which stores the value and notifies listeners.
     */
    public final void setValueAt(Object object, int row, int column) {
	super.setValueAt(object, row, column);
    }
}
