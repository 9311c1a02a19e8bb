package com.torvibex.mapping3d.model.resource;

import com.torvibex.tool.datakey.DataKey;

/**
 * A link from a group resource to one of its children.
 */
public final class ResourceLink {

    /** The parent (group) resource, often holding only its id. */
    public Resource resource = null;
    /** The child resource, often holding only its id. */
    public Resource child_resource = null;

    /**
     * Writes both ends as nested objects.
     *
     * @param root the key to fill
     * @return root
     */
    public DataKey toDataKey(DataKey root) {
        if (this.resource != null)        this.resource.toDataKey(root.addChild(new DataKey("resource", "")));
        if (this.child_resource != null)  this.child_resource.toDataKey(root.addChild(new DataKey("child_resource", "")));
        return root;
    }

    /**
     * Reads a link from a key written by toDataKey.
     *
     * @param root the key, or null
     * @return the link, or null for a null key
     */
    public static ResourceLink fromDataKey(DataKey root) {
        if (root == null) return null;
        ResourceLink link = new ResourceLink();
        link.resource = Resource.fromDataKey(root.getChild("resource"));
        link.child_resource = Resource.fromDataKey(root.getChild("child_resource"));
        return link;
    }
}
