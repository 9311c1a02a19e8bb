/*
 * Holds the rows of the projects tab as a table model with nine column headers. Each header comes
 * from the language settings, with an English default. Every cell refuses edits. The header order
 * matches the cell order of ClearanceCheckerItem, and the cell renderer reads column 0 as the
 * project name.
 */
package com.torvibex.app.ext.clearance_checker.tab;

import com.torvibex.tool.setting.Settings;

import javax.swing.table.DefaultTableModel;

/**
 * The table of the clearance checker projects: nine read-only text columns.
 */
public final class ClearanceCheckerTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    /** Creates the empty table with its columns. */
    public ClearanceCheckerTableModel() {
        // The trailing 0 is the initial row count, so the table starts empty.
        super(new Object[] {
                Settings.getLanguage("clearance_checker.tab.project", "Project"),
                Settings.getLanguage("clearance_checker.tab.label", "Label"),
                Settings.getLanguage("clearance_checker.tab.date", "Date analyze"),
                Settings.getLanguage("clearance_checker.tab.areas", "Areas"),
                Settings.getLanguage("clearance_checker.tab.paths", "Paths"),
                Settings.getLanguage("clearance_checker.tab.group_by", "Group by"),
                Settings.getLanguage("clearance_checker.tab.ground_reference", "Ground reference"),
                Settings.getLanguage("clearance_checker.tab.trajectory", "Trajectory"),
                Settings.getLanguage("clearance_checker.tab.hits", "Results")}, 0);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Returning false for every row and column keeps the table read-only, even for rows added
        // through the inherited DefaultTableModel methods.
        return false;
    }
}
