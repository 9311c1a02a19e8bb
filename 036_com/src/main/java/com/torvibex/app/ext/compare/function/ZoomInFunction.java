package com.torvibex.app.ext.compare.function;

import com.torvibex.orbit.core.render.ViewDefinition;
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
 * A ZoomInFunction is a function that allows the user to define a zoom in box by dragging
 * the mouse, or by performing a single mouse click.
 */
public final class ZoomInFunction extends AbstractFunction implements ViewportListener, ViewportFunction,
		ToolAction.Listener, MouseListener, MouseMotionListener {
	/** Function name */
	public static final String NAME = "ZoomIn";
	/** Function group */
	private ViewFunctionGroup viewFunctionGroup;
	/** List of open viewport components */
	private I_ViewportComponent[] viewportComponents;
	/** Active cursor */
	private Cursor activeCursor;
	/** Maximum zoom scale level */
	private double maximumScale;

	/** Action to activate the function. */
	private ToolAction activateAction;
	/** Action to activate the function on the popup menu */
	private ToolAction popupAction;
	/** Popup menu */
	private JMenuItem popupItem;
	/** Drag Box object used in the viewport. */
	private MouseDragBox[] dragBoxes;

	/**
	 * Create a new ZoomInFunction.
	 * 
	 * @param viewFunctionGroup Function group this function belongs to
	 * @param viewportComponents List of open viewport components
	 * @param activeCursor Active cursor to use. Can be null to use the default cursor.
	 * @param dragBoxColor Color of the drag rectangle.
	 */
	public ZoomInFunction(ViewFunctionGroup viewFunctionGroup, I_ViewportComponent[] viewportComponents,
			Cursor activeCursor, Color dragBoxColor) {
		this.viewFunctionGroup = viewFunctionGroup;
		this.viewportComponents = viewportComponents;

		this.activeCursor = activeCursor;
		if (this.activeCursor == null) {
			this.activeCursor = CursorFactory.create("function.zoomin.cursor");
		}
		if (dragBoxColor == null) {
			dragBoxColor = Color.blue.darker();
		}

		this.activateAction = ToolActionFactory.create("", "function.zoomin.activate", this);
		// Kept disabled until updateEnabled() checks for a valid view.
		this.activateAction.setEnabled(false);

		this.popupAction = ToolActionFactory.create("", "function.zoomin.popup", this);
		// One drag box per viewport component, at the same index as the component array.
		createDragBoxes(dragBoxColor);

		// This overrides the disabled state set above, and must run after both actions exist.
		updateEnabled();

		// Add listeners to all viewport components
		for (int i = 0; i < this.viewportComponents.length; i++) {
			this.viewportComponents[i].getComponent().addMouseListener(this);
			this.viewportComponents[i].getComponent().addMouseMotionListener(this);
			this.viewportComponents[i].getViewport().addListener(this);
		}
	}

	/**
	 * Updates the enabled mode of the zoom in option.
	 */
	private void updateEnabled() {
		// Enabled only if the first viewport has a valid view
		boolean enabled = this.viewportComponents[0].getViewport().getViewDefinition().hasSystemArea();
		this.activateAction.setEnabled(enabled);
		this.popupAction.setEnabled(enabled);
	}

	/**
	 * Creates the drag boxes using the specified color.
	 * 
	 * @param color Drag box color
	 */
	private void createDragBoxes(Color color) {
		this.dragBoxes = new MouseDragBox[this.viewportComponents.length];
		for (int i = 0; i < this.viewportComponents.length; i++) {
			this.dragBoxes[i] = new MouseDragBox(this.viewportComponents[i], color);
		}
	}

	/**
	 * Gets the action that activates the function.
	 * 
	 * @return Activation action
	 */
	public ToolAction getAction() {
		return this.activateAction;
	}

	/**
	 * Gets the maximum scale that this zoom in function will use. A value of zero
	 * or less means no maximum scale.
	 * 
	 * @return Maximum zoom scale
	 */
	public double getMaximumScale() {
		return this.maximumScale;
	}

	/**
	 * Sets the maximum scale that this zoom in function will use. Use a value of
	 * zero or less to indicate no maximum scale.
	 * 
	 * @param maximumScale Maximum zoom scale
	 */
	public void setMaximumScale(double maximumScale) {
		this.maximumScale = maximumScale;
	}

	// ************************************
	// I_Function
	// ************************************

	public ViewportFunctionGroup getGroup() {
		return this.viewFunctionGroup;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDisplayName() {
		return getName();
	}

	@Override
	public Image getDisplayIcon() {
		return null;
	}

	@Override
	public void addToToolBar(JToolBar toolBar) {
		toolBar.add(this.activateAction.createButton());
	}

	@Override
	public void addToPopup(JPopupMenu popup) {
		if (this.popupItem == null) {
			// The menu item is created on the first popup and the same item is added to later
			// popups.
			this.popupItem = this.popupAction.addTo(popup);
		} else {
			popup.add(this.popupItem);
		}
	}

	@Override
	public void setEnabled(boolean mode) {
		this.activateAction.setEnabled(mode);
		this.popupAction.setEnabled(mode);
	}

	public Cursor getActiveCursor() {
		return this.activeCursor;
	}

	public void setActiveCursor(Cursor cursor) {
		this.activeCursor = cursor;
	}

	public void deactivate() {
		// Not used
	}

	public void close() {
		for (int i = 0; i < this.viewportComponents.length; i++) {
			this.viewportComponents[i].getComponent().removeMouseListener(this);
			this.viewportComponents[i].getComponent().removeMouseMotionListener(this);
			this.viewportComponents[i].getViewport().removeListener(this);
		}
	}

	// ************************************
	// Listener
	// ************************************

	/**
	 * Function was called.
	 */
	public void actionPerformed(ToolAction action) {
		if (action == this.activateAction) {
			// Activation only selects this function in its group; zooming happens through the
			// mouse handlers.
			this.viewFunctionGroup.setActiveFunction(this);
		}
	}

	// ************************************
	// MouseListener
	// ************************************

	/**
	 * The mouse event starts a drag box.
	 * 
	 * @param event Mouse event
	 */
	public void mousePressed(MouseEvent event) {
		// Make sure this is the active function
		int index = -1;
		// The index of the component that sent the event selects the matching drag box; if
		// components repeat, the last match wins.
		for (int i = 0; i < this.viewportComponents.length; i++) {
			if (event.getSource().equals(this.viewportComponents[i].getComponent())) {
				index = i;
			}
		}
		// Events arrive even while another function is active, so they are dropped unless this one
		// is active.
		if (!this.viewFunctionGroup.isActiveFunction(this)) {
			return;
		}

		// Only the primary button starts a drag box.
		if (event.getButton() != MouseEvent.BUTTON1) {
			return;
		}

		this.dragBoxes[index].mousePressed(event);
	}

	/**
	 * Call the click or drag operation as indicated by the mouse event.
	 * 
	 * @param event Mouse event
	 */
	public void mouseReleased(MouseEvent event) {
		// Make sure this is the active function
		int index = -1;
		I_ViewportComponent vc = null;
		for (int i = 0; i < this.viewportComponents.length; i++) {
			if (event.getSource().equals(this.viewportComponents[i].getComponent())) {
				index = i;
				vc = this.viewportComponents[i];
			}
		}
		if (!this.viewFunctionGroup.isActiveFunction(this)) {
			return;
		}

		if (event.getButton() != MouseEvent.BUTTON1) {
			return;
		}

		// Check to see if a drag box was (or is being) drawn
		int[] v = this.dragBoxes[index].mouseReleased(event);
		if (v == null) {
			// No box was drawn
			return;
		}

		int x1 = v[0];
		int y1 = v[1];
		int x2 = v[2];
		int y2 = v[3];

		// Do the operation depending if the click was a drag or just a click
		if ((Math.abs(x2 - x1) <= 3) || (Math.abs(y2 - y1) <= 3)) {
			// Small box, so we just do a click
			return;
		}

		AffineTransform componentToViewport = vc.getComponentToViewportTransform();
		AffineTransform renderToSystem = vc.getViewport().getViewDefinition().getWorkSet()
				.getRenderToSystemTransform();
		Point2D point1 = new Point2D.Double(x1, y1);
		// Each corner goes from component pixels to viewport pixels, then to system coordinates,
		// the same space that setBoxSystemArea expects.
		componentToViewport.transform(point1, point1);
		renderToSystem.transform(point1, point1);
		Point2D point2 = new Point2D.Double(x2, y2);
		componentToViewport.transform(point2, point2);
		renderToSystem.transform(point2, point2);

		try {
			// Get the current view definition
			ViewDefinition viewDef = vc.getViewport().getViewDefinition();
			if (viewDef.hasSystemArea()) {
				// Ignore if we don't have a valid view setup
				CursorManager.setBusyCursor();
				// Set the new zoom
				viewDef.setBoxSystemArea(point1.getX(), point1.getY(), point2.getX(), point2.getY(),
						viewDef.getOrientation());
				// Verify maximum scale
				if ((this.maximumScale > 0.0) && (viewDef.getScale() > this.maximumScale)) {
					viewDef.setScale(this.maximumScale);
				}
				// Apply it to the viewport
				vc.getViewport().setViewDefinition(viewDef);
				vc.render();
			}
		} catch (Exception e) {
			Message.printError("ZoomInFunction", e, "Error while zooming into viewport");
			CursorManager.clearBusyCursor();
		}
	}

	/**
	 * A simple click zooms the view into one level.
	 * 
	 * @param event Mouse event
	 */
	public void mouseClicked(MouseEvent event) {
		// Make sure this is the active function
		I_ViewportComponent vc = null;
		for (int i = 0; i < this.viewportComponents.length; i++) {
			if (event.getSource().equals(this.viewportComponents[i].getComponent())) {
				vc = this.viewportComponents[i];
			}
		}
		if (!this.viewFunctionGroup.isActiveFunction(this)) {
			return;
		}

		if (event.getButton() != MouseEvent.BUTTON1) {
			return;
		}

		// Get the mouse coordinates
		Point2D.Double point = new Point2D.Double(event.getX(), event.getY());
		// Transform to the visible component coordinates
		AffineTransform componentToViewport = vc.getComponentToViewportTransform();
		// The click point goes to viewport pixels only and is rounded to ints, since zoomToPoint
		// takes integer view coordinates.
		componentToViewport.transform(point, point);
		// NOTE: This assumes that zooming into a level is just a 2x scale zoom
		// operation. If that ever changes, this needs to change as well.
		int x = (int) Math.round(point.getX());
		int y = (int) Math.round(point.getY());

		try {
			// Get the current view definition
			ViewDefinition viewDef = vc.getViewport().getViewDefinition();
			if (viewDef.hasSystemArea()) {
				// Ignore if we don't have a valid view setup
				CursorManager.setBusyCursor();
				// Zoom in to the point
				viewDef.zoomToPoint(x, y, 2.0);
				// Verify maximum scale
				if ((this.maximumScale > 0.0) && (viewDef.getScale() > this.maximumScale)) {
					viewDef.setScale(this.maximumScale);
				}
				// Apply the new view definition
				vc.getViewport().setViewDefinition(viewDef);
				vc.render();
			}
		} catch (Exception e) {
			Message.printError("ZoomInFunction", e, "Error while zooming into the view (" + x + "," + y + ")");
			CursorManager.clearBusyCursor();
		}
	}

	public void mouseEntered(MouseEvent event) {
		// Not used
	}

	public void mouseExited(MouseEvent event) {
		// Not used
	}

	// ************************************
	// MouseMotionListener
	// ************************************

	public void mouseMoved(MouseEvent event) {
		// Not used
	}

	/**
	 * Render the drag box at the position of the mouse.
	 */
	public void mouseDragged(MouseEvent event) {
		// Make sure this is the active function
		int index = -1;
		for (int i = 0; i < this.viewportComponents.length; i++) {
			if (event.getSource().equals(this.viewportComponents[i].getComponent())) {
				index = i;
			}
		}
		if (!this.viewFunctionGroup.isActiveFunction(this)) {
			return;
		}

		this.dragBoxes[index].mouseDragged(event);
	}

	// ************************************
	// ViewportListener
	// ************************************

	public void viewportPreRender(I_Viewport viewPort) {
		// Not used
	}

	public void viewportPostRender(I_Viewport viewPort) {
		// Each render may create or remove a valid view, so the enabled state is refreshed
		// afterwards.
		updateEnabled();
	}
}
