package com.torvibex.app.ext.compare.function;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.Zoom;
import com.torvibex.orbitx.uif.viewport.standard.ZoomHistory;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.awt.Image;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * This function will keep track of the history of the last zooms, allowing simple
 * navigation along the zoom history.
 */
public final class ZoomHistoryFunction extends AbstractFunction implements ViewportListener, ViewportFunction,
		ToolAction.Listener {
	/** Function name */
	public static final String NAME = "ZoomHistory";
	/** Parent function group */
	private ViewFunctionGroup viewFunctionGroup;
	/** Action to go to previous zoom */
	private ToolAction previousAction;
	/** Action to go to next zoom */
	private ToolAction nextAction;
	/** True if we are handling previous and next */
	private boolean navigating;
	/** Zoom history */
	private ZoomHistory zoomHistory;
	/** Zoom recorded for the current view. */
	private Zoom currentZoom;
	/** True if active */
	private boolean enabled = true;
	/** Observed viewport */
	private I_Viewport viewport;

	/**
	 * Creates a new ZoomHistoryFunction.
	 * 
	 * @param viewFunctionGroup Parent function group
	 * @param viewport Viewport that will be observed
	 */
	public ZoomHistoryFunction(ViewFunctionGroup viewFunctionGroup, I_Viewport viewport) {
		this.viewFunctionGroup = viewFunctionGroup;
		this.zoomHistory = new ZoomHistory();

		this.previousAction = ToolActionFactory.create("", "function.zoomhistory.previous", this);
		this.nextAction = ToolActionFactory.create("", "function.zoomhistory.next", this);
		// The actions must exist before this call; it reflects the newly created history.
		adjustButtons();

		// Listen to viewport events
		this.viewport = viewport;
		viewport.addListener(this);
	}

	/**
	 * Gets the action to go to previous zoom.
	 * 
	 * @return Action to go to previous zoom.
	 */
	public ToolAction getPreviousAction() {
		return this.previousAction;
	}

	/**
	 * Gets the action to go to next zoom.
	 * 
	 * @return Action to go to next zoom.
	 */
	public ToolAction getNextAction() {
		return this.nextAction;
	}

	/**
	 * Adjusts the buttons to reflect the current state of the zoom history.
	 */
	protected void adjustButtons() {
		// If buttons are disabled or the history is empty
		this.previousAction.setEnabled(this.enabled && this.zoomHistory.hasPrevious());
		this.nextAction.setEnabled(this.enabled && this.zoomHistory.hasNext());
	}

	/**
	 * Apply the specified zoom to the map, without changing the history.
	 * 
	 * @param zoom Zoom to set
	 */
	private void applyZoom(Zoom zoom) {
		CursorManager.setBusyCursor();
		try {
			// Get the selected viewport
			I_ViewportComponent viewportComponent = this.viewFunctionGroup.getCurrentViewportComponent();
			if (viewportComponent != null) {
				// Get the current view definition
				ViewDefinition viewDef = viewportComponent.getViewport().getViewDefinition();
				// Set the new zoom
				viewDef.setPointSystemArea(zoom.getX(), zoom.getY(), zoom.getScale(), 0.0);
				// Apply it to the viewport
				viewportComponent.getViewport().setViewDefinition(viewDef);
				viewportComponent.render();
			}
		} catch (Exception e) {
			Message.printError("ZoomHistoryFunction", e, "Error while setting zoom " + zoom);
			CursorManager.clearBusyCursor();
		}
	}

	public ViewportFunctionGroup getGroup() {
		return this.viewFunctionGroup;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void addToToolBar(JToolBar toolBar) {
		toolBar.add(this.previousAction.createButton());
		toolBar.add(this.nextAction.createButton());
	}

	@Override
	public void addToPopup(JPopupMenu popup) {
		// No popup
	}

	@Override
	public void setEnabled(boolean mode) {
		// Disabling overrides the history state; enabling again restores it through
		// adjustButtons().
		this.enabled = mode;
		adjustButtons();
	}

	public void deactivate() {
		// Not used
	}

	public void close() {
		this.viewport.removeListener(this);
	}

	/**
	 * Go to the previous zoom.
	 */
	public void previousZoom() {
		if (this.zoomHistory.hasPrevious()) {
			// Set before applyZoom so the pre-render that the render triggers does not push the
			// current view into the history as a new step.
			this.navigating = true;
			// The current zoom is handed to the history here instead of being added by
			// viewportPreRender, which the flag suppresses.
			applyZoom(this.zoomHistory.getPrevious(this.currentZoom));
			adjustButtons();
		}
	}

	/**
	 * Go to the next zoom.
	 */
	public void nextZoom() {
		if (this.zoomHistory.hasNext()) {
			this.navigating = true;
			applyZoom(this.zoomHistory.getNext(this.currentZoom));
			adjustButtons();
		}
	}

	/**
	 * Clear the zoom history.
	 */
	public void clearZooms() {
		this.zoomHistory.clear();
		// Dropping the current zoom keeps the view shown at clear time from becoming the first
		// history entry on the next render.
		this.currentZoom = null;
		adjustButtons();
	}

	// ************************************
	// Listener
	// ************************************

	/**
	 * Called when a tool bar button is pressed.
	 */
	public void actionPerformed(ToolAction action) {
		if (action == this.previousAction) {
			previousZoom();
		} else if (action == this.nextAction) {
			nextZoom();
		}
	}

	// ************************************
	// ViewportListener
	// ************************************

	/**
	 * Called just before an operation begins. If the operation is not previous or next
	 * (navigation), then the current view needs to be saved in the history.
	 * 
	 * @param viewPort Viewport that starts the operation
	 */
	public void viewportPreRender(I_Viewport viewPort) {
		if (!this.navigating) {
			// This is not a navigation operation
			if (this.currentZoom != null) {
				// We have a valid zoom state
				this.zoomHistory.add(this.currentZoom);
				// Cleared so the same view is not added twice if another render happens before a
				// post-render records a new one.
				this.currentZoom = null;
				adjustButtons();
			}
		}
		// The flag only covers one render, so it is cleared after every pre-render whatever its
		// value.
		this.navigating = false;
	}

	/**
	 * Called after an operation completes. The current view is recorded so it can be
	 * added to the history before the next operation.
	 * 
	 * @param viewPort Viewport that finished the operation
	 */
	public void viewportPostRender(I_Viewport viewPort) {
		ViewDefinition viewDef = viewPort.getViewDefinition();
		// A view without a system area leaves the last recorded zoom in place.
		if (!viewDef.hasSystemArea()) {
			// No valid view
			return;
		}
		// The zoom is recorded after each render and only added to the history when the next
		// non-navigation render starts.
		this.currentZoom = new Zoom(viewDef.getScale(), viewDef.getOriginX(), viewDef.getOriginY());
	}

	public String getDisplayName() {
		return null;
	}

	public Image getDisplayIcon() {
		return null;
	}
}
