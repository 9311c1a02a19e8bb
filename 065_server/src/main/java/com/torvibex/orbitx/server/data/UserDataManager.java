/*
 * Exposes a fixed set of EOSDataSet objects to one logged-in user through the DataSetGroup
 * interface, using the server context and the user's login to decide per dataset whether it may be
 * edited. Name lookups go through find, and listDataSets and findDataSet wrap each dataset in a
 * UserDataSet whose editable flag comes from isEditable. Rendering sends each layer on its own to
 * a new RenderManager, so a layer that fails is logged and skipped. Opening or closing datasets,
 * or closing the group, always throws. close clears all three fields, so it has to be the last
 * call made on an instance.
 */
package com.torvibex.orbitx.server.data;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;
import com.torvibex.orbitx.server.OrbitServerContext;
import com.torvibex.orbitx.server.config.DataSetPermission;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.workspace.model.Workspace;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The user data manager is used to make accessible to the user all the
 * datasets requested.
 */
public final class UserDataManager implements DataSetGroup {

    /**
     * OrbitServerContext
     */
    private OrbitServerContext context;

    /**
     * User login
     */
    private Login login;

    /**
     * Dataset(s) concerned
     */
    private EOSDataSet[] dataSets;

    /**
     * Constructor
     *
     * @param context  : OrbitServerContext
     * @param login    : Login
     * @param dataSets : EOSDataSet[]
     */
    UserDataManager(OrbitServerContext context, Login login,
                    EOSDataSet[] dataSets) {
        // The array is stored as given and getDataSets hands out that same array, so changes the
        // caller makes to it later are seen here.
        this.context = context;
        this.login = login;
        this.dataSets = dataSets;
    }

    /**
     * Close the data manager, and free the associated resources.
     */
    public final void close() {
        // After this, any method that reads the context, login or dataset array throws a
        // NullPointerException.
        context = null;
        login = null;
        dataSets = null;
    }

    /**
     * Return the list of the datasets managed in this data manager.
     */
    public final EOSDataSet[] getDataSets() {
        return dataSets;
    }

    /**
     * Return all the locations available in this data manager.
     */
    public final DataSetLocation[] getLocations() {
        // Duplicates are judged with DataSetLocation.same rather than equals, and the first
        // dataset with a location decides which object is kept. For example, three datasets where
        // two share a location give two entries, in dataset order.
        ArrayList<DataSetLocation> locations = new ArrayList<>();
        for (EOSDataSet ds : getDataSets()) {
            DataSetLocation loc = ds.getLocation();
            boolean gotIt = false;
            for (DataSetLocation sl : locations) {
                if (sl.same(loc)) {
                    gotIt = true;
                    break;
                }
            }
            if (!gotIt) {
                locations.add(loc);
            }
        }
        return locations.toArray(new DataSetLocation[0]);
    }

    /**
     * Search the specified dataset in this data manager.
     * 
     * @param name Dataset name
     * @param timestamp Update access to the dataset
     */
    public final EOSDataSet find(String name, boolean timestamp) {
        // Linear search on exact, case-sensitive names, where the first match wins. A null name
        // matches nothing, because equals(null) is false, so the warning is logged and null is
        // returned.
        EOSDataSet[] sets = getDataSets();
        for (EOSDataSet set : sets) {
            if (set.getDataSetName().equals(name)) {
                if (timestamp) {
                    // The access time is refreshed only when asked to and only when a match is
                    // found, not for a miss.
                    set.updateAccessTime();
                }
                return set;
            }
        }
        // A miss is logged with the number of datasets searched and returns null. findDataSet
        // passes that null on, and getDataSet turns it into an exception.
        Message.printWarning("UserDataManager",
                "Dataset '" + name + "' not found in " + sets.length
                        + " datasets");
        return null;
    }

    /**
     * Search the specified dataset in this data manager.
     * 
     * @param name Dataset name
     */
    public final EOSDataSet find(String name) {
        // Plain lookups count as an access and refresh the timestamp.
        return find(name, true);
    }

    /**
     * Check if the dataset is editable.
     *
     * @param set : EOSDataSet
     */
    private boolean isEditable(EOSDataSet set) {
        // Editable needs three things together: the server-wide switch, a permission entry that
        // matches this dataset for the login's groups, user name and workspace, and that entry's
        // own editable flag. For example, if the server switch is off, nothing is editable
        // whatever the entry says.
        boolean editable = context.areDataSetsEditable();
        String groups[] = login.getUserGroupNames();
        String user = login.getUserName();
        Workspace workspace = login.getWorkspace();
        DataSetPermission perm = set.getPermissionList().find(
                set.getDataSetName(), groups, user, workspace);
        // A null entry means no rule matched this user, and that counts as read-only.
        return (perm != null) && editable && perm.isEditable();
    }

    /* (non-Javadoc)
     * @see com.torvibex.orbit.core.dataset.DataSetGroup#getLocation()
     */
    @Override
    public final DataSetLocation getLocation() {
        // A user group spans datasets that may sit in different places, so no single location is
        // given; getLocations lists the distinct ones.
        return null;
    }

    /* (non-Javadoc)
     * @see com.torvibex.orbit.core.dataset.DataSetGroup#listDataSets()
     */
    @Override
    public final DataSet[] listDataSets() throws Exception {
        // The output order follows getDataSets. Each wrapper gets permissions where only the
        // middle flag (editable, from isEditable) varies, and the other two are always false.
        EOSDataSet[] sets = getDataSets();
        DataSet[] dss = new DataSet[sets.length];
        for (int i = 0; i < dss.length; i++) {
            EOSDataSet set = sets[i];
            DataSetPermissions perm = new DataSetPermissions(false,
                    isEditable(set), false);
            dss[i] = new UserDataSet(set, perm);
        }
        return dss;
    }

    /* (non-Javadoc)
     * @see com.torvibex.orbit.core.dataset.DataSetGroup#findDataSet(java.lang.String)
     */
    @Override
    public final DataSet findDataSet(String name) throws Exception {
        // Lookups through the DataSetGroup interface use find(name), so they also refresh the
        // access time.
        EOSDataSet set = find(name);
        if (set == null) {
            return null;
        }
        DataSetPermissions perm = new DataSetPermissions(false, isEditable(set),
                false);
        return new UserDataSet(set, perm);
    }

    /* (non-Javadoc)
     * @see com.torvibex.orbit.core.dataset.DataSetGroup#getDataSet(java.lang.String)
     */
    @Override
    public final DataSet getDataSet(String name) throws Exception {
        // The strict form of findDataSet: a missing dataset becomes an exception instead of null.
        DataSet set = findDataSet(name);
        if (set == null) {
            throw new RuntimeException("UserDataManager : " + "Dataset '"
                    + name + "' not found");
        }
        return set;
    }

    /**
     * The server hands out only the datasets it was built with, so opening by name always fails.
     */
    public final DataSet openDataSet(String name) throws Exception {
        throw new RuntimeException("UserDataManager : "
                + "The orbit server does not allow opening datasets");
    }

    public final DataSet openDataSetWithPermissions(String name,
                                              DataSetPermissions perms) throws Exception {
        throw new RuntimeException("UserDataManager : "
                + "The orbit server does not allow opening datasets");
    }

    /* (non-Javadoc)
     * @see com.torvibex.orbit.core.dataset.DataSetGroup#closeDataSet(java.lang.String)
     */
    @Override
    public final void closeDataSet(String name) throws Exception {
        throw new RuntimeException("UserDataManager : "
                + "The orbit server does not allow closing datasets");
    }

    /* (non-Javadoc)
     * @see com.torvibex.orbit.core.dataset.DataSetGroup#runOperation(com.torvibex.orbit.system.dataset.operation.DataSetOperation)
     */
    @Override
    public final DataSetOperationResult runOperation(DataSetOperation op)
            throws Exception {
        // Every dataset the operation names must exist before it runs. The first missing name
        // aborts with an exception that names it and the operation class. Each check goes through
        // findDataSet, so it also refreshes that dataset's access time.
        String[] names = op.getDataSetNames();
        if ((names != null) && (names.length != 0)) {
            for (int i = 0; i < names.length; i++) {
                if (findDataSet(names[i]) == null) {
                    throw new RuntimeException("UserDataManager : "
                            + "Dataset '" + names[i] + "' not found "
                            + "for running operation '"
                            + op.getClass().getName() + "'");
                }
            }
            // The operation gets this group itself, so it reaches datasets through the same
            // permission-wrapped lookups.
            return op.runOperation(this);
        }
        // A null or empty name list is rejected rather than running the operation against no
        // datasets.
        throw new RuntimeException("UserDataManager : "
                + "Missing dataset specification for operation '"
                + op.getClass().getName() + "'");
    }

    /* (non-Javadoc)
     * @see com.torvibex.orbit.core.dataset.DataSetGroup#render(java.lang.String, com.torvibex.orbit.core.render.ViewDefinition, com.torvibex.orbit.core.render.layer.LayerList, com.torvibex.orbit.core.render.graphics.ViewGraphics)
     */
    @Override
    public final void render(String projection, ViewDefinition view,
                       LayerList layerList, ViewGraphics graphics) throws Exception {
        // Layers are walked from the last index down to 0. With three layers, they are drawn into
        // the shared graphics in the order 2, 1, 0, so the layer at index 0 is drawn last.
        for (int i = layerList.size() - 1; i >= 0; i--) {
            Layer layer = layerList.get(i);
            try {
                // A one-layer list and a new RenderManager for each layer means an exception is
                // caught and logged for that layer alone, and the loop goes on with the rest. The
                // monitor comes from the server's own RenderManager class, which shares its simple
                // name and is therefore written out in full.
                LayerList ll = new LayerList();
                ll.add(layer);
                RenderManager renderManager = RenderManager
                        .createForView(view);
                renderManager
                        .setMonitor(com.torvibex.orbitx.server.render.RenderManager.getRenderMonitor());
                renderManager.render(this, ll, graphics);
            } catch (Exception ex) {
                Message.printError("UserDataManager", ex,
                        "Error while rendering layer");
            }
        }
    }

    /* (non-Javadoc)
     * @see com.torvibex.orbit.core.dataset.DataSetGroup#renderDisplayBuffer(java.lang.String, com.torvibex.orbit.core.render.RenderManager, com.torvibex.orbit.core.render.ViewDefinition, com.torvibex.orbit.core.render.layer.LayerList, com.torvibex.orbit.core.render.display.DisplayBuffer, java.util.TreeMap)
     */
    @Override
    public final void renderDisplayBuffer(String projection,
                                    RenderManager renderManager, ViewDefinition view,
                                    LayerList layerList, DisplayBuffer buffer, TreeMap<String, Object> attribs)
            throws Exception {
        // Uses the same per-layer, last-to-first scheme as render, with buffer and attribs shared
        // by every layer pass.
        for (int i = layerList.size() - 1; i >= 0; i--) {
            Layer layer = layerList.get(i);
            try {
                LayerList ll = new LayerList();
                ll.add(layer);
                RenderManager rm = RenderManager
                        .createForView(view);
                rm
                        .setMonitor(com.torvibex.orbitx.server.render.RenderManager.getRenderMonitor());
                rm.renderDisplayBuffer(this, ll, buffer, attribs);
            } catch (Exception ex) {
                Message.printError("UserDataManager", ex,
                        "Error while rendering layer");
            }
        }
    }

    /* (non-Javadoc)
     * @see com.torvibex.orbit.core.dataset.DataSetGroup#listAllDescriptions()
     */
    @Override
    public final DataSetDescription[] listAllDescriptions() throws Exception {
        // The i-th description belongs to the i-th dataset, in the same order as getDataSets.
        DataSetDescription[] descs = new DataSetDescription[dataSets.length];
        for (int i = 0; i < descs.length; i++) {
            descs[i] = dataSets[i].getDataSetDescription();
        }
        return descs;
    }

    public final DataSetPermissions[] listAllPermissions() throws Exception {
        // These are the datasets' own stored permissions, not the login-based ones that
        // listDataSets builds through isEditable, so the two can differ.
        DataSetPermissions[] perms = new DataSetPermissions[dataSets.length];
        for (int i = 0; i < perms.length; i++) {
            perms[i] = dataSets[i].getDataSetPermissions();
        }
        return perms;
    }

    public final void closeGroup() throws Exception {
        // The group's resources are released through close instead, so the interface's close
        // request is refused.
        throw new RuntimeException("UserDataManager : "
                + "The orbit server dataset group cannot be closed");
    }

    public final void adjustViewDefinition(ViewDefinition view, LayerList layerList)
            throws Exception {
        // A view that already has a system area is left unchanged.
        if (view.hasSystemArea()) {
            return;
        }
        // The box becomes the union of the bounds of every dataset the layer list refers to. For
        // example, X ranges 0 to 10 and 5 to 20 give 0 to 20, and the orientation is kept. If no
        // dataset is referred to, the bounds stay invalid and the view is not changed.
        SpatialBounds bounds = new SpatialBounds();
        for (EOSDataSet set : getDataSets()) {
            if (layerList.checkDataSet(set.getDataSetName())) {
                bounds.add(set.getBounds());
            }
        }
        if (bounds.isValid()) {
            view.setBoxSystemArea(bounds.getMinX(), bounds.getMinY(),
                    bounds.getMaxX(), bounds.getMaxY(), view
                            .getOrientation());
        }
    }

}
