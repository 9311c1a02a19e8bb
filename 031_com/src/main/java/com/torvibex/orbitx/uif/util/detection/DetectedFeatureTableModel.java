package com.torvibex.orbitx.uif.util.detection;

import com.torvibex.detection.DetectedGroup;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * The features of the group selected in a {@link FeatureDetectionControlPanel}: the object id,
 * then one column per detector attribute.
 */
public final class DetectedFeatureTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final FeatureDetectionControlPanel panel;
	/** The detector attributes shown (none when null). */
	private String[] attributeNames = null;

	/**
	 * @param panel the panel whose selected group is shown
	 */
	public DetectedFeatureTableModel(FeatureDetectionControlPanel panel) {
		this.panel = panel;
	}

	/**
	 * @param attributeNames the detector attributes shown as columns (null for none)
	 */
	public void setAttributeNames(String[] attributeNames) {
		this.attributeNames = attributeNames;
	}

	private ArrayList<SpatialInformationObject> getObjects() {
		DetectedGroup group = panel.getSelectedDetectedGroup();
		return (group == null) ? new ArrayList<SpatialInformationObject>() : group.getObjects();
	}

	/**
	 * @param row a row
	 * @return its feature, or null outside the rows
	 */
	public SpatialInformationObject getDetectedObject(int row) {
		ArrayList<SpatialInformationObject> objects = getObjects();
		return (row >= 0 && row < objects.size()) ? objects.get(row) : null;
	}

	@Override
	public int getRowCount() {
		return getObjects().size();
	}

	@Override
	public int getColumnCount() {
		return 1 + ((attributeNames == null) ? 0 : attributeNames.length);
	}

	@Override
	public String getColumnName(int column) {
		if (column == 0) {
			return Settings.getLanguage("core_uif.feature_detection.column.id", "Id");
		}
		return DetectionAttributes.getUsername(attributeNames[column - 1]);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return (column == 0) ? Long.class : String.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		SpatialInformationObject object = getDetectedObject(row);
		if (object == null) {
			return null;
		}
		if (column == 0) {
			return Long.valueOf(object.getObjectId());
		}
		DetectedGroup group = panel.getSelectedDetectedGroup();
		return DetectionAttributes.getDetectorAttributeValue(group.getModelDefinition(), object,
				attributeNames[column - 1]);
	}
}
