package com.torvibex.mapping3d.model.workspace;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.tool.datakey.DataKey;

/**
 * A resource shown in a workspace.
 */
public final class WorkspaceResource {

    /** The resource, often holding only its id. */
    public Resource resource = null;

    /**
     * Writes the resource as a nested object.
     *
     * @param root the key to fill
     * @return root
     */
    public DataKey toDataKey(DataKey root) {
        if (this.resource != null) this.resource.toDataKey(root.addChild(new DataKey("resource", "")));
        return root;
    }

    /**
     * Reads a workspace resource from a key written by toDataKey.
     *
     * @param root the key, or null
     * @return the workspace resource, or null for a null key
     */
    public static WorkspaceResource fromDataKey(DataKey root) {
        if (root == null) return null;
        WorkspaceResource workspaceResource = new WorkspaceResource();
        workspaceResource.resource = Resource.fromDataKey(root.getChild("resource"));
        return workspaceResource;
    }
}
