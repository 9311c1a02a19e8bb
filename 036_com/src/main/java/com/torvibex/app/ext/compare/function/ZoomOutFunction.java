package com.torvibex.app.ext.compare.function;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewWorkSet;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.util.MouseDragBox;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**  
 * Function for zooming out of a viewport.
 */
public final class ZoomOutFunction 
extends AbstractFunction
implements ViewportListener, ViewportFunction, ToolAction.Listener,
MouseListener, MouseMotionListener {
	
	/** Function name */
	public static final String NAME = "ZoomOut";
	
	/** Group this function belongs to */
	private ViewFunctionGroup group;

	/** Cursor used */
	private Cursor cursor;

	/** Viewport the function is attached to */
	private I_ViewportComponent[] components;

	/** When zooming out, the result scale must not be less than this scale */
	private double minimumScale;

	/** Drag box used to draw rectangle while dragging */
	private MouseDragBox[] dragBoxes;

	/** Action to activate this function */
	private ToolAction activateAction;

	/** Popup action */
	private ToolAction popupAction;

	/** Menu item for popup action */
	private JMenuItem popupItem;


	/**
	 * New function for zooming out of a component
	 * @param theGroup Group this function belongs to
	 * @param components Components to apply the function to
	 * @param cursor Cursor (null for default)
	 * @param outColor Color for drawing zoom box (default is blue darker)
	 */
	public ZoomOutFunction(ViewFunctionGroup theGroup, I_ViewportComponent[] components, Cursor cursor, Color outColor) {
		// Fills the fields the helpers below read: createDragBoxes needs group and components, and
		// updateEnabled needs components[0].
		super();

		group = theGroup;

		this.components = components;

		// Cursor
		this.cursor = cursor;
		// A null cursor argument selects the factory cursor for this function.
		if (this.cursor == null) {
			this.cursor = CursorFactory.create("function.zoomout.cursor");
		}

		// Out color
		if (outColor == null) {
			outColor = Color.blue.darker();
		}

		// Action to activate this function
		activateAction = ToolActionFactory.create("", "function.zoomout.activate", this);
		// Starts disabled; updateEnabled below turns it on only once the view definition has a
		// system area.
		activateAction.setEnabled(false);
		
		// Action to show popup menu
		popupAction = ToolActionFactory.create("", "function.zoomout.popup", this);		
		
		// Create drag boxes
		createDragBoxes(outColor);
		
		// Update enabled state
		updateEnabled();

		// Add listener to all components
		for (int i = 0; i < components.length; i++) {
			// Mouse listeners are added to every component and removed again in close().
			this.components[i].getComponent().addMouseListener(this);
			this.components[i].getComponent().addMouseMotionListener(this);
			this.components[i].getViewport().addListener(this);
		}
	}

	/**
	 * Set 'enabled' status depending on system area
	 */
	private void updateEnabled() {

		// Enable action if ViewDefinition has system area
		ViewDefinition viewDefinition = components[0].getViewport().getViewDefinition();
		// Only the first component's view definition decides the enabled state, so the components
		// array must not be empty.
		boolean hasSystemArea = viewDefinition.hasSystemArea();
		activateAction.setEnabled(hasSystemArea);
		popupAction.setEnabled(hasSystemArea);
	}

	/**
	 * Create drag boxes.
	 * @param outColor Color of zoom out box
	 */
	private void createDragBoxes(Color outColor) {
		// One drag box per component, indexed like components, so an event's component index
		// selects its box.
		dragBoxes = new MouseDragBox[components.length];
		for (int i = 0; i < components.length; i++) {
			dragBoxes[i] = new MouseDragBox(components[i], outColor);
		}
	}

	/**
	 * Get action to start zoom
	 * @return Zoom action
	 */
	public final ToolAction getAction() {
		return this.activateAction;
	}

	/**
	 * Get current value for minimum scale
	 * @return Minimum scale
	 */
	public final double getMinimumScale() {
		return minimumScale;
	}

	/**
	 * Set minimum scale of viewport when zooming out
	 * @param minimumScale Minimum scale
	 */
	public final void setMinimumScale(double minimumScale) {
		this.minimumScale = minimumScale;
	}

	/**
	 * 
	 * @see com.torvibex.orbitx.uif.viewport.ViewportFunction#getGroup()
	 */
	public final ViewportFunctionGroup getGroup() {
		return group;
	}

	public final String getName() {
		return NAME;
	}

	/**
	 * 
	 * @see com.torvibex.orbitx.uif.viewport.ViewportFunction#getDisplayName()
	 */
	public final String getDisplayName() {
		return getName();
	}

	/**
	 * 
	 * @see com.torvibex.orbitx.uif.viewport.ViewportFunction#getDisplayIcon()
	 */
	public final Image getDisplayIcon() {
		return null;
	}

	/** @see com.torvibex.orbitx.uif.viewport.ViewportFunction#addToToolBar(javax.swing.JToolBar) */
	public final void addToToolBar(JToolBar toolBar) {
		toolBar.add(activateAction.createButton());		
	}

	/** @see com.torvibex.orbitx.uif.viewport.ViewportFunction#addToPopup(javax.swing.JPopupMenu) */
	public final void addToPopup(JPopupMenu popupMenu) {
		// The popup item is created once and re-added on later calls, so every popup shows the
		// same item with the same action.
		if (popupItem == null) {
			popupItem = popupAction.addTo(popupMenu);
		} else {
			popupMenu.add(popupItem);
		}
	}

	/**
	 * Set enabled status for activate and popup action
	 * @param toEnable Enable action
	 */
	public final void setEnabled(boolean toEnable) {
		activateAction.setEnabled(toEnable);
		popupAction.setEnabled(toEnable);
	}

	/** @see com.torvibex.orbitx.uif.viewport.ViewportFunction#getActiveCursor() */
	public final Cursor getActiveCursor() {
		return cursor;
	}

	/** @see com.torvibex.orbitx.uif.viewport.ViewportFunction#setActiveCursor(java.awt.Cursor) */
	public final void setActiveCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	/** @see com.torvibex.orbitx.uif.viewport.ViewportFunction#deactivate() */
	public final void deactivate() {
		/* Implement optionally when needed */
	}

	/** @see com.torvibex.orbitx.uif.viewport.ViewportFunction#close() */
	public final void close() {		

		// Remove listener from components
		for (int i = 0; i < components.length; i++) {
			components[i].getComponent().removeMouseListener(this);
			components[i].getComponent().removeMouseMotionListener(this);
			components[i].getViewport().removeListener(this);
		}		
	}

	/**
	 * @see com.torvibex.tool.action.ToolAction.Listener
	 *      #actionPerformed(com.torvibex.tool.action.ToolAction)  
	 */
	public final void actionPerformed(ToolAction action) {
		if (action == activateAction) {
			// Activation goes through the group, which decides which function receives mouse
			// input.
			group.setActiveFunction(this);
		}
	}

	/**
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public final void mousePressed(MouseEvent event) {

		// Drag rectangle to zoom out
		int iComponent = -1;
		for (int i = 0; i < components.length; i++) {
			if (event.getSource().equals(components[i])) {
				iComponent = i;
			}
		}
		// Events are ignored unless this is the group's active function and the left button was
		// used.
		if (!group.isActiveFunction(this)) {
			return;

			// Abort if not left mouse button
		} else if (event.getButton() != MouseEvent.BUTTON1) {
			return;
		}
		dragBoxes[iComponent].mousePressed(event);
	}

	/**
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public final void mouseReleased(MouseEvent event) {

		// Stop drawing rectangle, and zoom out if large enough
		int iComponent = -1;
		I_ViewportComponent component = null;
		for (int i = 0; i < components.length; i++) {
			if (event.getSource().equals(components[i])) {
				iComponent = i;
				component = components[i];
			}
		}
		if (!group.isActiveFunction(this)) {
			return;

			// Abort if not left mouse button
		} else if (event.getButton() != MouseEvent.BUTTON1) {
			return;
		}
		// Get rectangle to zoom out of
		int[] rectangle = null;
		// A null rectangle means the drag box produced no rectangle, so nothing is zoomed.
		if ((rectangle = this.dragBoxes[iComponent].mouseReleased(event)) == null) {
			return;
		}

		// Calculate new origin system coordinates
		int x1 = rectangle[0];
		int y1 = rectangle[1];
		int x2 = rectangle[2];
		int y2 = rectangle[3];

		// If rectangle sufficiently large, use for zooming
		if (Math.abs(x2 - x1) > 3 && Math.abs(y2 - y1) > 3) {

			// Process zoom
			final AffineTransform toViewportTransform = component.getComponentToViewportTransform();
			// Corners go from component pixels to viewport pixels first, then through the work
			// set's render-to-system transform; that order is needed because the second transform
			// expects viewport coordinates.
			final AffineTransform toSystemTransform = component.getViewport().getViewDefinition()
					.getWorkSet().getRenderToSystemTransform();
			final Point2D p1 = toSystemTransform.transform(
					toViewportTransform.transform(new Point2D.Double(x1, y1), new Point2D.Double()),  
					new Point2D.Double());
			final Point2D p2 = toSystemTransform.transform(
					toViewportTransform.transform(new Point2D.Double(x2, y2), new Point2D.Double()),  
					new Point2D.Double());
			// zoomOut works in system coordinates, so it gets the converted corners.
			zoomOut(component, p1, p2);
		}
	}

	/**
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public final void mouseClicked(MouseEvent event) {		

		// Left click --> singleclick zoom out
		I_ViewportComponent component = null;
		for (int i = 0; i < components.length; i++) {
			if (event.getSource().equals(components[i])) {
				component = components[i];
			}
		}
		if (!group.isActiveFunction(this)) {
			return;

			// Abort if not left mouse button
		} else if (event.getButton() != MouseEvent.BUTTON1) {
			return;
		}
		// Get clicked point, zoom out
		Point2D.Double pControl = new Point2D.Double(event.getX(), event.getY());
		Point2D pViewport = component.getComponentToViewportTransform()
		.transform(pControl, null);
		// Viewport coordinates are rounded to whole pixels for zoomToPoint.
		int x = (int) Math.round(pViewport.getX());
		int y = (int) Math.round(pViewport.getY());
		try {
			ViewDefinition viewDefinition = component.getViewport().getViewDefinition();
			if (viewDefinition.hasSystemArea()) {
				CursorManager.setBusyCursor();
				// Recenters on the clicked point with factor 0.5; the pan code in
				// ZoomSmartFunction uses 1.0 for the same call.
				viewDefinition.zoomToPoint(x, y, 0.5);
				// A minimum scale of 0 or below turns the clamp off; otherwise the result is
				// raised to at least minimumScale.
				if (minimumScale > 0.0 && viewDefinition.getScale() < minimumScale) {
					viewDefinition.setScale(minimumScale);
				}
				component.getViewport().setViewDefinition(viewDefinition);
				// Immediate update
				component.render();
			}

		} catch (Exception e) { 
			Message.printError("ZoomOutFunction", e, "Error while zooming out of the view (" + x + "," + y + ")");
			// The busy cursor is cleared here only when an exception is caught.
			CursorManager.clearBusyCursor();
		}
	}

	/**
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public final void mouseEntered(MouseEvent event) {
		/* Optional */
	}

	/**
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public final void mouseExited(MouseEvent event) {
		/* Optional */
	}

	/**
	 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	public final void mouseMoved(MouseEvent event) {
		/* Optional */
	}

	/**
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	public final void mouseDragged(MouseEvent event) {
		// Control the dragging of the draw rectangle
		int iComponent = -1;
		for (int i = 0; i < components.length; i++) {
			if (event.getSource().equals(components[i])) {
				iComponent = i;
			}
		}
		if (!group.isActiveFunction(this)) {
			return;
		}
		dragBoxes[iComponent].mouseDragged(event);
	}

	/**
	 * Zoom out of viewport to empty.
	 * @param component Component to use
	 */
	public final void fullZoomOut(I_ViewportComponent component) {
		CursorManager.setBusyCursor();
		try {
			// Clear system area
			ViewDefinition viewDefinition = component.getViewport().getViewDefinition();
			// Clears the system area; updateEnabled reads hasSystemArea again after the next
			// render.
			viewDefinition.clearSystemArea();
			component.getViewport().setViewDefinition(viewDefinition);
			// Immediate update
			component.render();
		} catch (Exception e) { 
			Message.printError("ZoomOutFunction", e, "Error while processing full zoom out");
			CursorManager.clearBusyCursor();
		}
	}

	/** @see com.torvibex.orbit.system.client.ViewportListener#viewportPreRender(com.torvibex.orbit.system.client.I_Viewport) */
	public final void viewportPreRender(I_Viewport viewport) {
		/* Optional: Implement when needed */		
	}

	/** @see com.torvibex.orbit.system.client.ViewportListener#viewportPostRender(com.torvibex.orbit.system.client.I_Viewport) */
	public final void viewportPostRender(I_Viewport viewport) {
		// Re-evaluates the action state after every render, since a render may follow a change to
		// the system area.
		updateEnabled();
	}

	/**
	 * Zoom outside from the the p1-p2 rectangle.
	 * @param component Component
	 * @param p1 First corner
	 * @param p2 Opposite corner
	 */
	private void zoomOut(I_ViewportComponent component, Point2D p1, Point2D p2) {	

		// Define new origin system coordinates
		try {
			ViewDefinition viewDefinition = component.getViewport().getViewDefinition();
			if (viewDefinition.hasSystemArea()) {

				ViewWorkSet workSet = viewDefinition.getWorkSet();
				// With no work set there are no system bounds to scale from, so nothing happens.
				if (workSet != null) {
					CursorManager.setBusyCursor();

					// Full extent of the work set's system bounds along each axis.
					double sxss = workSet.getMaxSystemBoundX() - workSet.getMinSystemBoundX();
					double syss = workSet.getMaxSystemBoundY() - workSet.getMinSystemBoundY();

					// Set the rectangle as system area to get its center
					viewDefinition.setBoxSystemArea(p1.getX(), p1.getY(), p2.getX(), p2.getY(), 0);

					// Enlarge the area around the new origin by the ratio of extent to rectangle size
					double xc = viewDefinition.getOriginX();
					double yc = viewDefinition.getOriginY();
					double xrs = p2.getX() - p1.getX();
					double yrs = p2.getY() - p1.getY();

					double sxd;
					double syd;

					// New extent = full extent squared / rectangle size, so a smaller rectangle
					// zooms out further. Example: extent 1000 and rectangle 250 give 4000;
					// rectangle 500 gives 2000. xrs and yrs keep their sign, so a right-to-left
					// drag gives a negative sxd and swapped corners.
					sxd = sxss * sxss / xrs;
					syd = syss * syss / yrs;

					viewDefinition.setBoxSystemArea(
							xc - 0.5 * sxd, yc - 0.5 * syd,
							xc + 0.5 * sxd, yc + 0.5 * syd, 0);

					// Same minimum-scale clamp as the single-click zoom.
					if (minimumScale > 0.0 && viewDefinition.getScale() < minimumScale) {
						viewDefinition.setScale(minimumScale);
					}
					component.getViewport().setViewDefinition(viewDefinition);
					// Immediate update
					component.render();
				}
			}

		} catch (Exception e) { 
			Message.printError("ZoomOutFunction", e, "Error while zooming out of viewport");
			CursorManager.clearBusyCursor();
		}
	}
}
