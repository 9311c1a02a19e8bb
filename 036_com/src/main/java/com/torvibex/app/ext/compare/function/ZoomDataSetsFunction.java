package com.torvibex.app.ext.compare.function;

import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.AbstractDataSetListListener;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.awt.Component;
import java.awt.Image;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * This function will zoom the view to show the extent of all included data
 * sets.
 */
public final class ZoomDataSetsFunction extends AbstractFunction implements ViewportFunction, ToolAction.Listener {
	/** Function name */
	public static final String NAME = "ZoomDataSets";
	/** Parent function group */
	private ViewFunctionGroup viewFunctionGroup;
	/** Viewport components (never assigned) */
	private I_ViewportComponent[] viewportComponents;
	/** Data sets that will be rendered */
	private DataSetList dataSets;
	/** Tool action */
	private ToolAction action;

	/**
	 * Creates a new ZoomDataSetsFunction.
	 * 
	 * @param viewFunctionGroup Parent function group
	 * @param dataSets Data sets that will be rendered
	 */
	public ZoomDataSetsFunction(ViewFunctionGroup viewFunctionGroup, DataSetList dataSets) {
		this.viewFunctionGroup = viewFunctionGroup;
		this.dataSets = dataSets;

		// The action must exist before updateEnabled() runs, because that method sets its enabled
		// state.
		this.action = ToolActionFactory.create("", "function.zoomdatasets", this);

		updateEnabled();

		// Set a listener to the data set list
		final ZoomDataSetsFunction function = this;
		if (this.dataSets != null) {
			this.dataSets.addListener(new AbstractDataSetListListener() {
				@Override
				public void changedItem(DataSetList dataSets, int mode, DataSetListItem item) {
					// Mode 0 is a visibility change
					if (mode == 0) {
						function.changedVisibility(dataSets, item);
					}
				}

				@Override
				public void changedItems(DataSetList dataSets) {
					function.changedItems(dataSets);
				}
			});
		}
	}

	/**
	 * Gets the action that performs the zoom.
	 * 
	 * @return Action that performs the zoom
	 */
	public ToolAction getAction() {
		return this.action;
	}

	/**
	 * Updates the enabled mode of the zoom option.
	 */
	private void updateEnabled() {
		// Enabled only if at least one data set is visible
		boolean enabled = (this.dataSets != null) && (this.dataSets.getVisibleDataSetCount() > 0);
		this.action.setEnabled(enabled);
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
	public void addToToolBar(JToolBar toolBar) {
		toolBar.add(this.action.createButton());
	}

	@Override
	public void addToPopup(JPopupMenu popup) {
		// No popup
	}

	@Override
	public void setEnabled(boolean mode) {
		this.action.setEnabled(mode);
	}

	public void deactivate() {
		// Not used
	}

	public void close() {
		// Not used
	}

	// ************************************
	// Listener
	// ************************************

	/**
	 * Function was called.
	 */
	public void actionPerformed(ToolAction action) {
		// This listener only reacts to its own action, and does nothing when constructed without a
		// data set list.
		if ((action != this.action) || (this.dataSets == null)) {
			return;
		}

		CursorManager.setBusyCursor();

		try {
			Coord2dDouble[] box = null;

			// Every item in the list adds to the extent, visible or not; only the enabled state
			// depends on the visible count.
			for (int i = 0; i < this.dataSets.size(); i++) {
				DataSetItem dataSetItem = this.dataSets.get(i);
				if (dataSetItem == null) {
					continue;
				}
				I_DataSet dataSet = dataSetItem.getDataSet();
				if (dataSet == null) {
					continue;
				}

				Coord2dDouble[] bounds = dataSet.getBounds().getMinMax2D();
				if (bounds == null) {
					continue;
				}

				// The box starts as null and grows by each data set's bounds, so after the loop it
				// holds the combined two-corner extent, or null if no data set reported bounds.
				box = CoordinateUtils.uniteBounds2D(box, bounds);
			}

			// If no data set gave bounds, the view is left unchanged.
			if (box == null) {
				CursorManager.clearBusyCursor();
				return;
			}

			// Get the selected viewport
			I_ViewportComponent viewportComponent = this.viewFunctionGroup.getCurrentViewportComponent();
			if (viewportComponent != null) {
				// Get the current view definition
				ViewDefinition viewDef = viewportComponent.getViewport().getViewDefinition();
				// Set the new zoom
				viewDef.setBoxSystemArea(box[0].getX(), box[0].getY(), box[1].getX(), box[1].getY(),
						viewDef.getOrientation());
				// Apply it to the viewport
				viewportComponent.getViewport().setViewDefinition(viewDef);
				viewportComponent.render();
			}
			CursorManager.clearBusyCursor();
		} catch (Exception e) {
			Message.printError("ZoomDataSetsFunction", e, "Error while zooming to extent");
			CursorManager.clearBusyCursor();
		}
	}

	// ************************************
	// DataSetListListener
	// ************************************

	/**
	 * Check to see if the visually rendered data set count has changed.
	 * 
	 * @param dataSets
	 * @param item
	 */
	public void changedVisibility(DataSetList dataSets, DataSetListItem item) {
		updateEnabled();
	}

	/**
	 * Not used.
	 * 
	 * @param dataSets
	 * @param item
	 */
	public void changedSelectability(DataSetList dataSets, DataSetItem item) {
		// Not used
	}

	/**
	 * Not used.
	 * 
	 * @param dataSets
	 * @param item
	 */
	public void changedSelection(DataSetList dataSets, DataSetItem item) {
		// Not used
	}

	/**
	 * Not used.
	 * 
	 * @param dataSets
	 * @param item
	 */
	public void changedLegend(DataSetList dataSets, DataSetItem item) {
		// Not used
	}

	/**
	 * Not used.
	 * 
	 * @param dataSets
	 * @param item
	 * @param component
	 * @param x
	 * @param y
	 */
	public void showContextMenu(DataSetList dataSets, DataSetItem item, Component component, int x, int y) {
		// Not used
	}

	/**
	 * Not used.
	 * 
	 * @param dataSets
	 * @param item
	 */
	public void moved(DataSetList dataSets, DataSetItem item) {
		// Not used
	}

	/**
	 * Not used.
	 * 
	 * @param dataSets
	 * @param item
	 */
	public void save(DataSetList dataSets, DataSetItem item) {
		// Not used
	}

	/**
	 * Check to see if the rendered data set count has changed.
	 * 
	 * @param dataSets
	 */
	public void changedItems(DataSetList dataSets) {
		// Adding or removing items can change the visible count, so the enabled state is
		// recomputed.
		updateEnabled();
	}

	@Override
	public String getDisplayName() {
		return null;
	}

	@Override
	public Image getDisplayIcon() {
		return null;
	}
}
