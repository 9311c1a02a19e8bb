package com.torvibex.app.ext.compare.function;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.util.MouseDragMove;
import com.torvibex.orbitx.uif.util.MouseSmartZoom;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**  
 * Function for smart zoom and pan with the mouse.
 */
public final class ZoomSmartFunction 
extends AbstractFunction
implements ViewportListener, ViewportFunction, ToolAction.Listener,
MouseListener, MouseMotionListener, MouseWheelListener {

	/** Name */
	public static final String NAME = "ZoomSmart";

	/** Group this function belongs to */
	private ViewFunctionGroup group;

	/** Cursor used */
	private Cursor cursor;

	/** Viewport the function is attached to */
	private I_ViewportComponent[] components;

	/** Action to activate this function */
	private ToolAction activateAction;

	/** Mouse tool for zooming */
	private MouseSmartZoom[] zoomTools;

	/** Mouse tool for dragging */
	private MouseDragMove[] dragMoves;

	/** True if currently dragging/panning the view */
	private boolean dragging;

	/** Count mouse wheel moves to block overmuch rotations */
	private int wheelCount;

	/**
	 * New function for smart zoom of a viewport.
	 * @param group Group this function beongs to
	 * @param components Viewports and MouseEvent sources
	 * @param cursor Cursor (null for default)
	 */
	public ZoomSmartFunction(ViewFunctionGroup group, I_ViewportComponent[] components, Cursor cursor) {
		super();

		this.group = group;
		this.components = components;

		// Cursor
		this.cursor = cursor;
		if (this.cursor == null) {
			this.cursor = CursorFactory.create("function.zoomsmart.cursor");
		}

		// Action to activate this function
		activateAction = ToolActionFactory.create("", "function.zoomsmart.activate", this);
		activateAction.setEnabled(false);

		// Create mouse tools
		createMouseTools();

		// Update enabled state
		updateEnabled();

		// Listen to view definition
		this.components[0].getViewport().addListener(this);

		// Add listener to all components
		for (int i = 0; i < components.length; i++) {
			components[i].getComponent().addMouseListener(this);
			components[i].getComponent().addMouseMotionListener(this);
			components[i].getComponent().addMouseWheelListener(this);
		}
	}

	/**
	 * Create mouse tools used for zoom and pan.
	 */
	private void createMouseTools() {
		// One zoom tool and one drag tool per component, indexed like components.
		zoomTools = new MouseSmartZoom[components.length];
		for (int i = 0; i < components.length; i++) {
			zoomTools[i] = new MouseSmartZoom(components[i]);
		}
		dragMoves = new MouseDragMove[components.length];
		for (int i = 0; i < components.length; i++) {
			dragMoves[i] = new MouseDragMove(components[i]);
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
	 * Set 'enabled' status depending on system area
	 */
	private void updateEnabled() {

		// Enable action if ViewDefinition has system area
		ViewDefinition viewDefinition = components[0].getViewport().getViewDefinition();
		boolean hasSystemArea = viewDefinition.hasSystemArea();
		activateAction.setEnabled(hasSystemArea);
	}

	/**
	 * Get current zoom factor.
	 * @return Factor
	 */
	public final double getZoomFactor() {
		// Reports the first tool's speed; setZoomFactor gives every tool the same speed, so any
		// index would match.
		return zoomTools[0].getSpeed();
	}

	/**
	 * Set zoom factor.
	 * @param factor Factor
	 */
	public final void setZoomFactor(double factor) {
		for (int i = 0; i < zoomTools.length; i++) {
			zoomTools[i].setSpeed(factor);
		}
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
		return null;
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
		/* None */		
	}

	/**
	 * Set enabled status for activate action
	 * @param toEnable Enable action
	 */
	public final void setEnabled(boolean toEnable) {
		activateAction.setEnabled(toEnable);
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

		// Stop listening to view definition
		components[0].getViewport().removeListener(this);

		// Remove listener from components
		for (int i = 0; i < components.length; i++) {
			components[i].getComponent().removeMouseListener(this);
			components[i].getComponent().removeMouseMotionListener(this);
			components[i].getComponent().removeMouseWheelListener(this);
		}		
	}

	/**
	 * @see com.torvibex.tool.action.ToolAction.Listener
	 *      #actionPerformed(com.torvibex.tool.action.ToolAction)  
	 */
	public final void actionPerformed(ToolAction action) {
		if (action == activateAction) {
			group.setActiveFunction(this);
		}
	}

	/**
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public final void mousePressed(MouseEvent event) {

		// Abort if function not active
		if (!group.isActiveFunction(this)) {
			return;

			// Abort if not left mouse button pressed
		} else if (event.getButton() != MouseEvent.BUTTON1) {
			return;
		}
		
		// Pan if Ctrl or Shift pressed
		dragging = event.isControlDown() || event.isShiftDown();
		if (dragging) {
			
			// Fetch source and provide to dragging mouse tools		
			for (int i = 0; i < components.length; i++) {
				// The source is compared with the Swing component returned by getComponent().
				if (event.getSource().equals(components[i].getComponent())) {
					dragMoves[i].mousePressed(event);
				}
			}
			
		// Zoom if Ctrl or Shift not pressed
		} else {
			
			// Fetch source and provide to smartzoom mouse tools		
			for (int i = 0; i < components.length; i++) {
				if (event.getSource().equals(components[i].getComponent())) {
					zoomTools[i].mousePressed(event);
				}
			}			
		}
	}

	/**
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public final void mouseReleased(MouseEvent event) {

		// Abort if function not active
		if (!group.isActiveFunction(this)) {
			return;

			// Abort if not left mouse button
		} else if (event.getButton() != MouseEvent.BUTTON1) {
			return;
		}

		// Stop drag if drag active
		if (dragging) {
			
			// Stop drag, fetch component and drag offset
			I_ViewportComponent component = null;		
			int[] xyOffset = null;
			for (int i = 0; i < components.length; i++) {
				if (event.getSource().equals(components[i].getComponent())) {
					component = components[i];
					// A null offset means the drag tool reported no movement, so the viewport is
					// not panned.
					xyOffset = dragMoves[i].mouseReleased(event);
				}				
			}
			
			// If offset available --> use, then pan viewport
			if (xyOffset != null) {
				final int x = xyOffset[0];
				final int y = xyOffset[1];
				// A zero offset skips the pan and leaves the viewport unchanged.
				if (x != 0 || y != 0) {
					try {
						final ViewDefinition viewDefinition = component.getViewport().getViewDefinition();
						if (viewDefinition.hasSystemArea()) {
							CursorManager.setBusyCursor();
							// View center in pixels; integer division, so a width of 801 gives
							// 400.
							final int rxv = viewDefinition.getViewWidth() / 2;
							final int ryv = viewDefinition.getViewHeight() / 2;
							Message.printDebug("ZoomSmartFunction", "Center : " + rxv + "/" + ryv);
							// Pan by the drag offset
							viewDefinition.zoomToPoint(rxv - x, ryv - y, 1.0);
							component.getViewport().setViewDefinition(viewDefinition);
							// Immediate update
							component.render();
						}					
					} catch (Exception e) { 
						Message.printError("ZoomSmartFunction", e, "Error while moving viewport (" + x + "," + y + ")");
						CursorManager.clearBusyCursor();
					}
				}
			}
			
		// Stop zoom (SmartZoom function)
		} else {
			
			// Abort if no system area defined
			final ViewDefinition viewDefinition = components[0].getViewport().getViewDefinition();
			// The system-area check reads the first component's view definition, while the zoom is
			// applied to the source component's.
			if (viewDefinition.hasSystemArea()) {
				CursorManager.setBusyCursor();

				// Fetch component
				I_ViewportComponent component = null;		
				MouseSmartZoom zoomTool = null;
				for (int i = 0; i < components.length; i++) {
					if (event.getSource().equals(components[i].getComponent())) {
						component = components[i];		
						zoomTool = zoomTools[i];
					}
				}

				// Stop smart zoom
				try {
					// Get zoom factor			
					final double z = zoomTool.mouseReleased(event, new Point());

					// Smart zooming: zoom to center of viewport, not to mouse cursor
					final ViewDefinition vd = component.getViewport().getViewDefinition();
					// Zooms about the view center, not the cursor; integer halves, then mapped
					// through the component transform when there is one.
					final Point2D.Double o = new Point2D.Double(vd.getViewWidth() / 2, vd.getViewHeight() / 2);
					final AffineTransform ct = component.getComponentToViewportTransform();
					if (ct != null) {
						ct.transform(o, o);
					}
					
					// Smart zoom
					vd.zoomToPoint((int) o.x, (int) o.y, z);

					component.getViewport().setViewDefinition(vd);
					// Immediate update
					component.render();
				} catch (Exception e) { 
					Message.printError("ZoomSmartFunction", e, "Error during smartzoom of the viewport");
					CursorManager.clearBusyCursor();
				}
			}
		}
	}

	/**
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public final void mouseClicked(MouseEvent event) {

		// Abort if function not active
		if (!group.isActiveFunction(this)) {
			return;

			// Abort if not left mouse button
		} else if (event.getButton() != MouseEvent.BUTTON1) {
			return;
		}

		// Fetch component
		I_ViewportComponent component = null;
		for (int i = 0; i < components.length; i++) {
			if (components[i].equals(event.getSource())) {
				component = components[i];
			}
		}

		// Get clicked point, then pan 
		Point2D.Double pControl = new Point2D.Double(event.getX(), event.getY());
		Point2D pViewport = component.getComponentToViewportTransform()
			.transform(pControl, null);
		int x = (int) Math.round(pViewport.getX());
		int y = (int) Math.round(pViewport.getY());
		try {
			Message.print("ZoomSmartFunction", "Panning to : " + x + "/" + y);
			final ViewDefinition viewDefinition = component.getViewport().getViewDefinition();
			if (viewDefinition.hasSystemArea()) {
				CursorManager.setBusyCursor();
				// Factor 1.0 recenters on the clicked point without changing the scale.
				viewDefinition.zoomToPoint(x, y, 1.0);
				component.getViewport().setViewDefinition(viewDefinition);
				// Immediate update
				component.render();
			}
		} catch (Exception e) { 
			Message.printError("ZoomSmartFunction", e, "Error while panning viewport (" + x + "," + y + ")");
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
	 * @see java.awt.event.MouseWheelListener#mouseWheelMoved(java.awt.event.MouseWheelEvent) 
	 */
	public final void mouseWheelMoved(MouseWheelEvent event) {

		// Get the component
		I_ViewportComponent component = null;
		// Wheel events are handled whether or not this function is active in the group.
		for (int i = 0; i < components.length; i++) {
			if (components[i].equals(event.getSource())) {
				component = components[i];
			}
		}
		wheelCount++;
		if (wheelCount < 0) {
			return;
		}
		
		// Get zoom factor
		final double factor;
		// Negative rotation (wheel away from the user) multiplies the scale by 1/1.2 (about
		// 0.833); any other value, zero included, multiplies it by 1.2. Example: scale 12000
		// becomes 10000 or 14400. The size of the rotation is ignored; each event is one step.
		if (event.getWheelRotation() < 0) {
			// Scroll up
			factor = 1.0 / 1.2;
		} else {
			// Scroll down
			factor = 1.2;
		}
		
		// Apply smart zoom
		try {
			// The busy cursor is set before the system-area check; the finally block clears it on
			// every path, after rendering.
			CursorManager.setBusyCursor();			
			// Get system definition
			final ViewDefinition viewDefinition = component.getViewport().getViewDefinition();
			if (viewDefinition.hasSystemArea()) {
				// Zoom by factor
				viewDefinition.setScale(factor * viewDefinition.getScale());
				// Copy back to viewport
				component.getViewport().setViewDefinition(viewDefinition);
				// Immediate update
				component.render();
			}
		} catch (Exception e) { 
			Message.printError("ZoomSmartFunction", e, "Error during smartzoom of the viewport");
			CursorManager.clearBusyCursor();
		} finally {
			CursorManager.clearBusyCursor();
		}
		// Resets the counter after each handled event.
		wheelCount = 0;
		
	} 

	/**
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	public final void mouseDragged(MouseEvent event) {
		// Forward dragging to the pan or zoom tool
		if (!group.isActiveFunction(this)) {
			return;
		}
		int iComponent = -1;
		for (int i = 0; i < components.length; i++) {
			if (components[i].equals(event.getSource())) {
				iComponent = i;
			}
		}
		// The pan flag from the last press picks which tool receives the drag.
		if (dragging) {
			dragMoves[iComponent].mouseDragged(event);
		} else {
			zoomTools[iComponent].mouseDragged(event);
		}
	}

	/** @see com.torvibex.orbit.system.client.ViewportListener#viewportPreRender(com.torvibex.orbit.system.client.I_Viewport) */
	public final void viewportPreRender(I_Viewport viewport) {
		/* Optional: Implement when needed */ 
	}

	/** @see com.torvibex.orbit.system.client.ViewportListener#viewportPostRender(com.torvibex.orbit.system.client.I_Viewport) */
	public final void viewportPostRender(I_Viewport viewport) {
		/* Update enabled state here */
		updateEnabled();
	}
}
