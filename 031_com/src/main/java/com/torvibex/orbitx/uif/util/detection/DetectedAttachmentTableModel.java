package com.torvibex.orbitx.uif.util.detection;

import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.setting.Settings;

import javax.swing.table.AbstractTableModel;

/**
 * The attachments of the group selected in a {@link FeatureDetectionControlPanel}: id and
 * position (in the CRS of the detections).
 */
public final class DetectedAttachmentTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final String[] COLUMNS = {
			Settings.getLanguage("core_uif.feature_detection.column.attachment", "Attachment"), "X", "Y", "Z" };

	private AttachmentObject[] attachmentObjects = new AttachmentObject[0];

	/**
	 * @param panel the panel showing the attachments (it sets them with
	 *            {@link #setAttachmentObjects(AttachmentObject[])})
	 */
	public DetectedAttachmentTableModel(FeatureDetectionControlPanel panel) {
		super();
	}

	/**
	 * @param attachmentObjects the attachments shown (null for none)
	 */
	public void setAttachmentObjects(AttachmentObject[] attachmentObjects) {
		this.attachmentObjects = (attachmentObjects == null) ? new AttachmentObject[0] : attachmentObjects;
	}

	/**
	 * @param row a row
	 * @return its attachment, or null outside the rows
	 */
	public AttachmentObject getAttachmentObject(int row) {
		return (row >= 0 && row < attachmentObjects.length) ? attachmentObjects[row] : null;
	}

	@Override
	public int getRowCount() {
		return attachmentObjects.length;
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
	public Object getValueAt(int row, int column) {
		AttachmentObject attachment = getAttachmentObject(row);
		if (attachment == null) {
			return null;
		}
		if (column == 0) {
			return attachment.getId();
		}
		Coordinate coordinate = attachment.getCoordinate(DetectionAttributes.DETECTION_CRS);
		if (coordinate == null) {
			return "";
		}
		double value = (column == 1) ? coordinate.getX() : (column == 2) ? coordinate.getY() : coordinate.getZ();
		return Numbers.doubleToString(value, 3);
	}
}
