package com.torvibex.orbitx.uif.viewer.handler;

import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;

/**
 * What a drag box is edited in: the box itself, its handles, and the size operations of the
 * {@link DragBoxPanel}.
 */
public interface DragBoxContext {

	/**
	 * Return the box, or null when there is none.
	 * @param destCRS The CRS to return the box in
	 * @param cursorID The handle being dragged, or null
	 */
	public SpatialBox getDisplayBox(String destCRS, String cursorID);

	/**
	 * Set the box.
	 * @param spatialBox The box
	 * @param cursorID The handle that was dragged, or null
	 * @param fromResizeFunction True once an edit is complete (the dependent results are then updated)
	 */
	public void setDisplayBox(SpatialBox spatialBox, String cursorID, boolean fromResizeFunction);

	/** Return the handles of the box drawn in a view, in a CRS. */
	public DisplayHotspotList getDisplayHandles(String destCRS);

	/** Determine whether the sizes of the box are drawn. */
	public boolean getShowBoxSizes();

	/** Set whether the sizes of the box are drawn. */
	public void setShowBoxSizes(boolean showBoxSizes);

	/** Determine whether resizing keeps the proportions of the box. */
	public boolean getKeep3DRatio();

	/** Set whether resizing keeps the proportions of the box. */
	public void setKeep3DRatio(boolean keep3DRatio);

	/** Render the viewers showing the box. */
	public void renderViewers();

	/** Return the length of the box, as shown. */
	public String getObjectLength();

	/** Return the width of the box, as shown. */
	public String getObjectWidth();

	/** Return the height of the box, as shown. */
	public String getObjectHeight();

	/**
	 * Put the box on the ground.
	 * @param selectedFilePaths The point cloud files to find the ground in, or null for the datasets shown
	 * @return The height range found, or null
	 */
	public Range dropToGround(String[] selectedFilePaths);

	/** Give the box its default size. */
	public void resetSize();

	/** Set the length of the box. */
	public void setLengthSpatialBox(double length);

	/** Set the width of the box. */
	public void setWidthSpatialBox(double width);

	/** Set the height of the box. */
	public void setHeightSpatialBox(double height);
}
