package com.torvibex.mapping3d.model.workspace;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain data holder for a workspace: a viewer configuration and the resources it shows.
 */
public final class Workspace {

    public Long id = null;
    /** The viewer configuration (JSON text). */
    public String configuration = null;
    public ArrayList<WorkspaceResource> workspaceResources = null;

    @Override
    public String toString() {
        return "Workspace[id=" + this.id + "]";
    }

    /**
     * Writes the non-null fields as children of root.
     *
     * @param root the key to fill
     * @return root
     */
    public DataKey toDataKey(DataKey root) {
        if (this.id != null)             root.addChild(new DataKey("id", this.id.toString()));
        if (this.configuration != null)  root.addChild(new DataKey("configuration", this.configuration));
        List<DataKey> resourceKeys = null;
        if (this.workspaceResources != null) {
            resourceKeys = new ArrayList<DataKey>();
            for (WorkspaceResource workspaceResource : this.workspaceResources) {
                resourceKeys.add(workspaceResource.toDataKey(root.addChild(new DataKey("workspace_resource", ""))));
            }
        }
        JSON.setArrayListValue(root, "workspace_resource", resourceKeys);
        return root;
    }

    /**
     * Reads a workspace from a key written by toDataKey.
     *
     * @param root the key, or null
     * @return the workspace, or null for a null key
     */
    public static Workspace fromDataKey(DataKey root) {
        if (root == null) return null;
        Workspace workspace = new Workspace();
        workspace.id = Numbers.parseLong(root.getChildValue("id", null));
        workspace.configuration = root.getChildValue("configuration", null);
        DataKey[] resourceKeys = JSON.getArrayValueLegacy(root, "workspace_resource");
        if (resourceKeys != null) {
            workspace.workspaceResources = new ArrayList<WorkspaceResource>();
            for (DataKey resourceKey : resourceKeys) workspace.workspaceResources.add(WorkspaceResource.fromDataKey(resourceKey));
        }
        return workspace;
    }
}
