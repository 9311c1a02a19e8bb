package com.torvibex.app.ext.clash_detection2.slice.publics;

import com.torvibex.app.ext.clash_detection2.datatype.ClashDetectionDataType;

/**
 * Told by the slice component of the clash detection of what happens in the slice: the mode
 * that positions the shape switched, the shape to refresh, a new position of the shape.
 */
public interface ISliceListener {

	/**
	 * The mode that positions the shape was switched on or off.
	 *
	 * @param goodViewer True when the 2D and bird viewers are active, false otherwise.
	 */
	public void activatedPositionShape(boolean goodViewer);

	/**
	 * @return The data type (project) the slice works on, null when none is open.
	 */
	public ClashDetectionDataType getDataType();

	/**
	 * Refresh the shape of the current project.
	 *
	 * @param resetSliceOnly True to reset the slice only.
	 */
	public void refreshSelectedShape(boolean resetSliceOnly);

	/**
	 * The shape was placed at a new position in a viewer.
	 *
	 * @param idCurrentViewer The id of the viewer where it was placed.
	 */
	public void setNewShapePosition(int idCurrentViewer);
}
