/*
 * Zooms the viewport to the spatial extent of the dataset selected in a dataset list, through a
 * tool action that is shown on the toolbar and registered with the keyboard manager. The
 * constructor creates the action, sets its enabled state and listens to the list, and list events
 * then recompute whether anything is selected. When the action fires, actionPerformed runs
 * zoomToDataSetsExtent, which copies the dataset bounds, reprojects them into the view's CRS and
 * fits or centres the view before rendering. zoomToExtentWithBounds does the same for bounds
 * supplied by the caller, and close detaches the list listener.
 */
package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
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

public final class ZoomDataSetFunction extends AbstractFunction implements DataSetList.Listener, ViewportFunction,
        ToolAction.Listener {

	public static final String NAME = "ZoomDataSet";
	
	private ViewportFunctionGroup group;
	private I_ViewportComponent viewportComponent;
	/**
	 * May be null, in which case the action stays disabled and the zoom returns at once.
	 */
	private DataSetList dataSetList;
	
	private ToolAction action;

	/**
	 * The action must be created before updateEnabled, because updateEnabled calls
	 * action.setEnabled; group must be non-null because the keyboard registration dereferences it.
	 */
	public ZoomDataSetFunction(ViewportFunctionGroup group, I_ViewportComponent viewportComponent, DataSetList dataSetList) {
		this.group = group;
		this.viewportComponent = viewportComponent;
		this.dataSetList = dataSetList;
        // Passing this as the listener is what routes the action's triggers to actionPerformed.
        action = ToolActionFactory.create("", "function.zoomdataset", this);
        updateEnabled();
        if (this.dataSetList != null) {
            this.dataSetList.addListener(this);
        }
        this.group.getManager().getKeyboardManager().add(action);
	}

    public final ToolAction getAction() {
        return(action);
    }
	
	/**
	 * Updates the enabled flags.
	 */
	private void updateEnabled() {
		boolean	isEnabled = false;
	
		// Enablement depends only on a selection existing, not on whether the selected dataset has
		// valid bounds, so an enabled action can still end with a "no valid bounds" message.
		if (dataSetList != null && dataSetList.getSelected() != null) {
			isEnabled = true;
		}
		
        action.setEnabled(isEnabled);
	}
	
	/**
	 * Updates the enabled state when the selection changes.
	 */
	public void changedSelectedItem(DataSetList dataSetList, DataSetListItem dataSetListItem) {
        updateEnabled();
	}
	
	/**
	 * Updates the enabled state for item events of type 0.
	 */
	public void changedItem(DataSetList dataSetList, int eventType, DataSetListItem dataSetListItem) {
		if (eventType == DataSetList.ITEM_VISIBILITY_CHANGED) {
	        updateEnabled();
		}
	}
	
	public void changedRecordableItem(DataSetList dataSetList, DataSetListItem dataSetListItem) {
        // ignore
	}
	
	public void changedPrimaryItem(DataSetList dataSetList, DataSetListItem dataSetListItem) {
        // ignore
	}
	
	public void moved(DataSetList dataSetList, DataSetListItem dataSetListItem) {
        // ignore
	}
	
	public void save(DataSetList dataSetList, DataSetListItem dataSetListItem) {
        // ignore
	}

	public void showContextMenu(DataSetList dataSetList, DataSetListItem dataSetListItem, Component component, int x, int y) {
        // ignore
	}	

	/**
	 * A bulk change may have removed or replaced the selected item, so the enabled state is
	 * recomputed.
	 */
	public void changedItems(DataSetList dataSetList) {
        updateEnabled();
	}

	public ViewportFunctionGroup getGroup() {
		return(group);
	}

	public String getName() {
		return(NAME);
	}

	public String getDisplayName() {
		return(action.getLabel());
	}

	public Image getDisplayIcon() {
		return(getDisplayIcon(action));
	}

	public void addToToolBar(JToolBar toolBar) {
        toolBar.add(action.createButton());
	}

	public void addToPopup(JPopupMenu popupMenu) {
        // ignore
	}

	/**
	 * Enables or disables the function.
	 */
	public void setEnabled(boolean enabled) {
        // Sets the action directly; the next list event that calls updateEnabled replaces this
        // value with the selection-based one.
        action.setEnabled(enabled);
	}

	public void deactivate() {
        // ignore
	}

	/**
	 * Only removes the list listener; the action stays in the toolbar and the keyboard manager.
	 */
	public void close() {
        if (dataSetList != null) {
            dataSetList.removeListener(this);
        }
	}
	
    /**
     * Returns before the busy cursor is set when no bounds are given, so nothing needs to be
     * cleared.
     */
    public final void zoomToExtentWithBounds(CRSSpatialBounds crsSpatialBounds) {
        if (crsSpatialBounds == null) {
            return;
        }
        CursorManager.setBusyCursor();
        try {
            ViewDefinition viewDefinition = viewportComponent.getViewport().getViewDefinition();
            // Works on copy()'s result so the later reprojection and padding act on it rather than
            // on the bounds held by crsSpatialBounds.
            SpatialBounds bounds = crsSpatialBounds.getBounds().copy();
            if (bounds.isInvalid()) {
                Message.print("ZoomDataSetFunction", "No valid spatial bounds to zoom to");
                CursorManager.clearBusyCursor();
                return;
            }
            // transform needed?
            CoordinateTransform transform = ViewTransform.create(crsSpatialBounds.getCRS(), viewDefinition.getCRS());
            if (transform != null) {
                bounds.transform(transform, false);
            }
            // A zero width or height cannot define an area to fit, so the view is centred on the
            // bounds at its current scale; for example x 10..10 and y 5..20 centre on (10, 12.5).
            if (bounds.hasZeroSizeX() || bounds.hasZeroSizeY()) {
                double centerX = bounds.getCenterX();
                double centerY = bounds.getCenterY();
                viewDefinition.setPointSystemArea(centerX, centerY, viewDefinition.getScale(), viewDefinition.getOrientation());
            } else {
                // Pads the bounds by a fraction of 0.025 before fitting, so the data does not
                // touch the viewport edges.
                bounds.extendFraction(0.025, false);
                viewDefinition.setBoundsSystemArea(bounds);
            }
            // The modified definition is written back before render so the new area is drawn.
            viewportComponent.getViewport().setViewDefinition(viewDefinition);
            viewportComponent.render();
        } catch (Exception e) {
            // Any failure in reprojection or view updates is reported here and the busy cursor is
            // cleared.
            Message.printError("ZoomDataSetFunction", e, "Error while zooming to extent");
            CursorManager.clearBusyCursor();
        }
    }

	/**
	 * Fits the viewport to the selected dataset's extent.
	 */
	public void actionPerformed(ToolAction tool) {
		// Ignores triggers from any other action that shares this listener.
		if (tool == action) {
            zoomToDataSetsExtent();
		}
	}
	
	/**
	 * Zooms to the extent of the selected dataset list item.
	 */
	private void zoomToDataSetsExtent() {
		if (dataSetList == null) {
			return;
		}
		
    	DataSetList list = dataSetList;
		// Get the data set
		DataSetListItem dslItem = list.getSelected();
		if (dslItem == null) {
			return;
		}
		// A selected item without a dataset gives nothing to zoom to, so the method returns before
		// the busy cursor is set.
		DataSet dataSet = dslItem.getDataSet();
		if (dataSet == null) {
			return;
		}
    	// Halved before use, so the padding is 0.05 * 0.5 = 0.025, the same as in
    	// zoomToExtentWithBounds.
    	double additionalBoundsFraction = 0.05;
    	Double maximumScale = null;
		
        CursorManager.setBusyCursor();
        try {
        	ViewDefinition vd = viewportComponent.getViewport().getViewDefinition();
    		
            SpatialBounds bounds = dataSet.getBounds().copy();
            if (bounds.isInvalid()) {
        		Message.print("ZoomDataSetFunction", "Dataset '" + dataSet.getDataSetName() + "' has no valid bounds to zoom to");
                CursorManager.clearBusyCursor();
                return;
            }
            // transform needed?
            CoordinateTransform transform = ViewTransform.create(dataSet.getDataSetDescription().getCRS(), vd.getCRS());
            if (transform != null) {
                bounds.transform(transform, false);
            }
            // Same point case as in zoomToExtentWithBounds: the view keeps its scale and
            // orientation and moves only its centre.
            if (bounds.hasZeroSizeX() || bounds.hasZeroSizeY()) {
                double centerX = bounds.getCenterX();
                double centerY = bounds.getCenterY();
                double scale = vd.getScale();
                if (maximumScale != null) {
                    scale = maximumScale;
                }
                vd.setPointSystemArea(centerX, centerY, scale, vd.getOrientation());
            } else {
                if (additionalBoundsFraction > 0.0) {
                    bounds.extendFraction(additionalBoundsFraction * 0.5, false);
                }
                vd.setBoundsSystemArea(bounds);
                double scale = vd.getScale();
                if ((maximumScale != null) && (scale > maximumScale)) {
                    vd.setScale(maximumScale);
                }
            }
            viewportComponent.getViewport().setViewDefinition(vd);
            viewportComponent.render();
        } catch (Exception e) {
            Message.printError("ZoomDataSetFunction", e, "Error while zooming to extent");
            CursorManager.clearBusyCursor();
        }
	}
	
}
