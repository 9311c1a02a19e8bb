package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.awt.Component;
import java.awt.Image;
import java.util.ArrayList;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * ZoomDataSetFunction will zoom to the extent of the current selected
 * dataset from the dataset list
 */
public final class ZoomDataSetFunction3D extends AbstractFunction implements DataSetList.Listener,
        ViewportFunction, ToolAction.Listener {

    /** Name of the function */
    public static final String NAME = "ZoomDataSet3D";
    /** Group */
    private ViewportFunctionGroup group;
    /** Viewer component */
    private Viewer viewer;
    /** DataSetList component */
    private DataSetList dataSetList;
    /** Associated action */
    private ToolAction action;

    /**
     * Construct the functions with given parameters
     *
     * @param group Activation group
     * @param viewer Viewer component
     * @param dataSetList DataSetList component
     */
    public ZoomDataSetFunction3D(ViewportFunctionGroup group, Viewer viewer,
                                 DataSetList dataSetList) {
        super();
        this.group = group;
        this.viewer = viewer;
        this.dataSetList = dataSetList;
        // The action must exist before updateEnabled runs, because that method sets the action's
        // enabled state.
        action = ToolActionFactory.create("", "function.zoomdataset", this);
        updateEnabled();
        // A null list is accepted. The action then stays disabled and no selection events arrive.
        if (this.dataSetList != null) {
            this.dataSetList.addListener(this);
        }
    }

    /**
     * Get the action
     *
     * @return Action
     */
    public ToolAction getAction() {
        return action;
    }

    /**
     * Update enabled state of action
     */
    private void updateEnabled() {
        // Enabled only while the list exists and has a selected item. An item whose dataset is
        // null still enables the action, and actionPerformed then does nothing.
        boolean enabled = dataSetList != null && dataSetList.getSelected() != null;
        action.setEnabled(enabled);
    }

    /**
     * Get the group
     *
     * @return Owning group
     */
    @Override
    public ViewportFunctionGroup getGroup() {
        return group;
    }

    /**
     * Get the name of the function
     *
     * @return name of the function
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Get the display name to use
     *
     * @return display name
     */
    @Override
    public String getDisplayName() {
        return action.getLabel();
    }

    /**
     * Get the display icon to use
     *
     * @return display icon (if any)
     */
    @Override
    public Image getDisplayIcon() {
        return getDisplayIcon(action);
    }

    /**
     * Add appropriate items to tool bar if this function is available
     *
     * @param bar ToolBar
     */
    @Override
    public void addToToolBar(JToolBar bar) {
        bar.add(action.createButton());
    }

    /**
     * Add appropriate items to popup if this function is available
     *
     * @param menu PopupMenu
     */
    @Override
    public void addToPopup(JPopupMenu menu) {
    }

    /**
     * Enable or disable function
     *
     * @param enable Whether to enable function or not
     */
    @Override
    public void setEnabled(boolean enable) {
        // Callers can override the state, but the next selection or list change recomputes it from
        // the selection.
        action.setEnabled(enable);
    }

    /**
     * Deactivate the function from the view
     */
    @Override
    public void deactivate() {
    }

    /**
     * Close the function and clean up
     */
    @Override
    public void close() {
        if (dataSetList != null) {
            dataSetList.removeListener(this);
        }
    }

    /**
     * @param bounds the bounds to zoom to
     */
    public void zoomToExtentWithBounds(CRSSpatialBounds bounds) {

        // Null bounds mean there is nothing to zoom to, for example when actionPerformed finds a
        // dataset without a CRS.
        if (bounds == null) {
            return;
        }

        try {
            SpatialBounds sb = bounds.getBounds();
            String ds_crs = bounds.getCRS();

            // The busy cursor is cleared on both the normal path and the exception path. Any early
            // return added inside this block must clear it too.
            CursorManager.setBusyCursor();

            ViewDefinition vd = viewer.getViewComponent().getViewport()
                    .getViewDefinition();
            String vp_crs = vd.getCRS();
            // Without a viewport CRS, the bounds are passed on in the dataset CRS, untransformed.
            if (vp_crs == null) {
                ArrayList<CRSSpatialBounds> lst = new ArrayList<CRSSpatialBounds>();
                lst.add(new CRSSpatialBounds(ds_crs, sb));
                NavigationActions.doTop(viewer, lst);
            } else {
                // The bounds are transformed in place, so callers must pass bounds they own. If no
                // transform is returned, the coordinates go on unchanged but labelled with the
                // viewport CRS.
                CoordinateTransform ct = ViewTransform.create(ds_crs, vp_crs);
                if (ct != null) {
                    sb.transform(ct, false);
                }
                ArrayList<CRSSpatialBounds> lst = new ArrayList<CRSSpatialBounds>();
                lst.add(new CRSSpatialBounds(vp_crs, sb));
                NavigationActions.doTop(viewer, lst);
            }

            CursorManager.clearBusyCursor();
        } catch (Exception e) {
            Message.printError("ZoomDataSetFunction3D", e,
                    "Error while zooming to extent");
            CursorManager.clearBusyCursor();
        }
    }

    /**
     * Action has been performed
     *
     * @param action Action
     */
    @Override
    public void actionPerformed(ToolAction action) {

        // Only this function's own action triggers a zoom.
        if (action == this.action) {

            DataSetListItem item = null;
            DataSet dataSet = null;

            if (dataSetList != null) {
                item = dataSetList.getSelected();
                if (item != null) {
                    dataSet = item.getDataSet();
                    if (dataSet != null) {
                        try {
                            Viewer v = viewer;
                            DataSet ds = dataSet;
                            if (ds == null) {
                                return;
                            }

                            CRSSpatialBounds bounds;

                            SpatialBounds sb = ds.getBounds();
                            // Valid stored bounds take priority. Missing or invalid bounds fall
                            // back to placeholder bounds computed from the view layer list.
                            if (sb != null && !sb.isInvalid()) {
                                // Copied because zoomToExtentWithBounds transforms the bounds in
                                // place and would otherwise alter the dataset's own bounds.
                                sb = sb.copy();
                                String crs = ds.getDataSetDescription().getCRS();
                                // A dataset without a CRS yields null bounds, so no zoom happens.
                                if (crs == null) {
                                    bounds = null;
                                } else {
                                    bounds = new CRSSpatialBounds(crs, sb);
                                }
                            } else {
                                bounds = GLUtils.getPlaceholderBounds(ds, v.getViewLayerList());
                            }

                            zoomToExtentWithBounds(bounds);

                        } catch (Exception e) {
                            Message.printError("ZoomDataSetFunction3D",
                                    e,
                                    "Error while zooming to extent of dataset");
                        }

                    }
                }
            }
        }
    }

    /* DataSetList Listener */

    /**
     * Recordable item in the DataSet list has been changed
     *
     * @param list DataSetList
     * @param item Recordable item
     */
    @Override
    public void changedRecordableItem(DataSetList list, DataSetListItem item) {
    }

    /**
     * Primary item in the DataSet list has been changed
     *
     * @param list DataSetList
     * @param item Primary item
     */
    @Override
    public void changedPrimaryItem(DataSetList list, DataSetListItem item) {
    }

    /**
     * Selected item in the DataSet list has been changed
     *
     * @param list DataSetList
     * @param item Selected item
     */
    @Override
    public void changedSelectedItem(DataSetList list, DataSetListItem item) {
        updateEnabled();
    }

    /**
     * A DataSet in the DataSet list has been changed
     *
     * @param list DataSetList
     * @param row Row position
     * @param item DataSet item
     */
    @Override
    public void changedItem(DataSetList list, int row, DataSetListItem item) {
        // Only a change to row 0 re-evaluates the enabled state. Changes to other rows are ignored
        // here.
        if (row == DataSetList.ITEM_VISIBILITY_CHANGED) {
            updateEnabled();
        }
    }

    /**
     * A DataSet in the DataSet list has been moved
     *
     * @param list DataSetList
     * @param item DataSet item
     */
    @Override
    public void moved(DataSetList list, DataSetListItem item) {
    }

    /**
     * DataSet item has been modified and should be saved
     *
     * @param list DataSetList
     * @param item DataSet item to be saved
     */
    @Override
    public void save(DataSetList list, DataSetListItem item) {
    }

    /**
     * Show context menu
     *
     * @param list DataSetList
     * @param item Selected item (possibly null if no item under mouse)
     * @param component Component showing the context menu
     * @param x X-coord
     * @param y Y-coord
     */
    @Override
    public void showContextMenu(DataSetList list, DataSetListItem item, Component component, int x,
                                int y) {
    }

    /**
     * List of DataSet items has been changed
     *
     * @param list Changed DataSet list
     */
    @Override
    public void changedItems(DataSetList list) {
        // Adding or removing items can change the selection, so the enabled state is recomputed.
        updateEnabled();
    }
}
