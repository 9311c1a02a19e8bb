package com.torvibex.orbitx.uif.util.detection;

import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.tool.tablemodel.SortedTableModel;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the cells of the feature table: numbers to the right, and the object id of the row as
 * tool tip.
 */
public final class DetectedFeatureTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final SortedTableModel sortedModel;
	private final DetectedFeatureTableModel featureModel;

	/**
	 * @param sortedModel the sorted model shown by the table
	 * @param featureModel the feature model under it
	 */
	public DetectedFeatureTableCellRenderer(SortedTableModel sortedModel, DetectedFeatureTableModel featureModel) {
		this.sortedModel = sortedModel;
		this.featureModel = featureModel;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		label.setHorizontalAlignment(isNumber(value) ? SwingConstants.RIGHT : SwingConstants.LEFT);
		SpatialInformationObject object = featureModel.getDetectedObject(sortedModel.getUnsortedRowIndex(row));
		label.setToolTipText((object == null) ? null : "Id " + object.getObjectId());
		return label;
	}

	/** True for a number or a text that is one. */
	private static boolean isNumber(Object value) {
		if (value instanceof Number) {
			return true;
		}
		if (value == null) {
			return false;
		}
		try {
			Double.parseDouble(value.toString().trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
