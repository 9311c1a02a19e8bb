/*
 * Zooms the viewport to the combined spatial extent of every dataset in a dataset list, through a
 * tool action on the toolbar and in the keyboard manager. The constructor creates the action,
 * enables it when the list has at least one item and subscribes to list events, which recompute
 * that state. A trigger of the action, or a call to zoomDataSets, runs zoomToDataSetsExtent. That
 * method reprojects each dataset's bounds into the view's CRS, merges them and fits the view to
 * the result before rendering. close removes the list listener.
 */
package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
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

public final class ZoomDataSetsFunction extends AbstractFunction implements DataSetList.Listener,
      ViewportFunction, ToolAction.Listener {

	public static final String NAME = "ZoomDataSets";
	
	private ViewportFunctionGroup group;
	private I_ViewportComponent viewportComponent;
	/**
	 * May be null, which keeps the action disabled and makes the zoom return at once.
	 */
	private DataSetList dataSetList;
	
	private ToolAction action;

	/**
	 * The action is created before updateEnabled because that method calls action.setEnabled;
	 * group must be non-null for the keyboard registration.
	 */
	public ZoomDataSetsFunction(ViewportFunctionGroup group, I_ViewportComponent viewportComponent, DataSetList dataSetList) {
		this.group = group;
		this.viewportComponent = viewportComponent;
		this.dataSetList = dataSetList;
        action = ToolActionFactory.create("", "function.zoomdatasets", this);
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
	 * Enables or disables the function.
	 */
	private void updateEnabled() {
		boolean	isEnabled = false;
	
		// Only the item count matters, so the action can be enabled even when no item has usable
		// bounds; the zoom then ends without changing the view.
		if (dataSetList != null && dataSetList.size() > 0) {
			isEnabled = true;
		}
		
        action.setEnabled(isEnabled);
	}
	
	/**
	 * Updates the enabled state when the selection changes.
	 */
	public void changedSelectedItem(DataSetList dataSetList, DataSetListItem dataSetListItem) {
        // Selection does not affect the count, but the check is cheap and keeps the state current.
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
	 * A bulk change can add or remove items, which changes whether the list is empty.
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
        // Overrides the count-based state until the next list event calls updateEnabled.
        action.setEnabled(enabled);
	}

	public void deactivate() {
        // ignore
	}

	public void close() {
        if (dataSetList != null) {
            dataSetList.removeListener(this);
        }
	}

	/**
	 * Fits the viewport to the datasets extent.
	 */
	public void actionPerformed(ToolAction tool) {
		// Ignores triggers from other actions.
		if (tool == action) {
			zoomToDataSetsExtent();
		}
	}
	
	/**
	 * Zooms to the combined extents of the dataset list items.
	 */
	private void zoomToDataSetsExtent() {
		if (dataSetList == null) {
			return;
		}
		
        CursorManager.setBusyCursor();
        try {
            ViewDefinition viewDefinition = viewportComponent.getViewport().getViewDefinition();
            // Accumulates the union of all usable item bounds, and items with invalid bounds add
            // nothing.
            SpatialBounds bounds = new SpatialBounds();
            for (int i = 0; i < dataSetList.size(); i++) {
            	DataSetItem dataSetItem = dataSetList.get(i);
            	// A null item or dataset is skipped, so the other items still give the extent.
            	if (dataSetItem == null) {
        			continue;
        		}
            	DataSet dataSet = dataSetItem.getDataSet();
            	if (dataSet == null) {
        			continue;
            	}
                // Each copy is reprojected from its own dataset's CRS so that all bounds are
                // merged in the view's CRS.
                SpatialBounds oneBounds = dataSet.getBounds().copy();
                if (!oneBounds.isInvalid()) {
                    // transform needed?
                    CoordinateTransform transform = ViewTransform.create(dataSet.getDataSetDescription().getCRS(), viewDefinition.getCRS());
                    if (transform != null) {
                        oneBounds.transform(transform, false);
                    }
                    bounds.add(oneBounds);
                }
            }
            
            // When no item gave valid bounds, the method returns silently without the message the
            // single-dataset zoom prints.
            if (bounds.isInvalid()) {
                CursorManager.clearBusyCursor();
                return;
            }
            
            // Fits the merged bounds exactly, with no padding and no special case for a zero-size
            // extent.
            viewDefinition.setBoundsSystemArea(bounds);
            viewportComponent.getViewport().setViewDefinition(viewDefinition);
            viewportComponent.render();
        } catch (Exception e) {
            // Errors from any dataset stop the whole zoom, and the busy cursor is cleared here.
            Message.printError("ZoomDataSetsFunction", e, "Error while zooming to extent");
            CursorManager.clearBusyCursor();
        }
	}
	
    /**
     * Public entry for callers outside the action; unlike actionPerformed, it runs regardless of
     * the action's enabled state.
     */
    public final void zoomDataSets() {
    	zoomToDataSetsExtent();
    }

}
