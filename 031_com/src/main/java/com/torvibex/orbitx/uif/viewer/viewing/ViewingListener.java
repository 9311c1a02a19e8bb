package com.torvibex.orbitx.uif.viewer.viewing;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;

/**
 * Listener of the {@link ViewingManager}: the clicks and synchronization requests made in the
 * views, each with the view component and the ground position found.
 */
public interface ViewingListener {

	/** Called on a shift click in a view. */
	public void shiftClick(Component component, CRSCoordinate coordinate, boolean leftMouseButton);

	/** Called on a single click in a view. */
	public void singleClick(Component component, CRSCoordinate coordinate, boolean leftMouseButton);

	/** Called on a double click in a view. */
	public void doubleClick(Component component, CRSCoordinate coordinate, boolean leftMouseButton);

	/** Called when the mouse wheel turns in a view. */
	public void mouseWheelEvent(Component component, MouseWheelEvent event);

	/** Called when the views are to follow a view. */
	public void synchronizeViews(Component component, CRSCoordinate coordinate, boolean leftMouseButton);

	/** Called when the other views are to show the center of a view. */
	public void synchronizeOtherViews(Component component, CRSCoordinate coordinate);

	/** Called when the other views are to focus on a position of a view. */
	public void focusOtherViewsHere(Component component, CRSCoordinate coordinate);

	/**
	 * Called when a view is to move to a position picked in another view.
	 * @return True if the listener moved the view
	 */
	public boolean moveView(Component component, CRSCoordinate coordinate);
}
