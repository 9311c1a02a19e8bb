package com.torvibex.orbitx.uif.util.detection;

import com.torvibex.detection.DetectedGroup;
import com.torvibex.tool.setting.Settings;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The detected groups of the feature type chosen in a {@link FeatureDetectionControlPanel}: id,
 * date of detection and number of features.
 */
public final class DetectedGroupTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final String[] COLUMNS = {
			Settings.getLanguage("core_uif.feature_detection.column.group", "Group"),
			Settings.getLanguage("core_uif.feature_detection.column.date", "Date"),
			Settings.getLanguage("core_uif.feature_detection.column.features", "Features") };
	private static final int[] WIDTHS = { 50, 120, 50 };

	private final FeatureDetectionControlPanel panel;

	/**
	 * @param panel the panel whose groups are shown
	 */
	public DetectedGroupTableModel(FeatureDetectionControlPanel panel) {
		this.panel = panel;
	}

	/**
	 * @param row a row
	 * @return its group, or null outside the rows
	 */
	public DetectedGroup getDetectedGroup(int row) {
		java.util.ArrayList<DetectedGroup> groups = panel.getDetectedGroups();
		return (row >= 0 && row < groups.size()) ? groups.get(row) : null;
	}

	/**
	 * @param table the table showing this model: its columns get their widths
	 */
	public void setWidthTable(JTable table) {
		for (int i = 0; i < WIDTHS.length && i < table.getColumnModel().getColumnCount(); i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(WIDTHS[i]);
		}
	}

	@Override
	public int getRowCount() {
		return panel.getDetectedGroups().size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return (column == 1) ? String.class : Integer.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		DetectedGroup group = getDetectedGroup(row);
		if (group == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Integer.valueOf(group.getGroupId());
		case 1:
			return group.getCreatedDate();
		default:
			return Integer.valueOf(group.getObjects().size());
		}
	}
}
