package com.torvibex.orbitx.uif.resourcebrowser.node.custom;

import com.torvibex.orbitx.uif.resourcebrowser.node.AbstractLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.I_ResourceLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocation;

/**
 * A node whose children are set by its owner (the root of the browser holding the topics, or a
 * node of resources added by a plugin). It has no menus.
 */
public final class CustomNode extends AbstractLocationNode {

    private I_ResourceLocationNode[] children;

    /**
     * @param location the location of the node
     * @param resourceList its resources
     * @param parent the parent node (null for the root)
     * @param children the child nodes (null for none)
     */
    public CustomNode(ResourceLocation location, ResourceList resourceList, I_ResourceLocationNode parent,
            I_ResourceLocationNode[] children) {
        super(parent, location, resourceList, null, null, null);
        setChildren(children);
    }

    @Override
    public I_ResourceLocationNode[] getChildren() {
        return children.clone();
    }

    /**
     * @param children the child nodes (null for none)
     */
    public void setChildren(I_ResourceLocationNode[] children) {
        this.children = (children == null) ? new I_ResourceLocationNode[0] : children.clone();
    }
}
