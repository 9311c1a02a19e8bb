package com.torvibex.orbitx.uif.resourcebrowser.root;

import com.torvibex.orbitx.uif.resourcebrowser.browser.Browser;
import com.torvibex.orbitx.uif.resourcebrowser.browser.I_ResourceActions;
import com.torvibex.orbitx.uif.resourcebrowser.browser.I_ResourceLocationActions;
import com.torvibex.orbitx.uif.resourcebrowser.node.AbstractLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.I_ResourceLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.custom.CustomNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.file.DirectoryNode;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocation;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocationList;
import com.torvibex.tool.setting.Settings;

import java.util.function.Supplier;

/**
 * The local files topic: a node to type a path, then the local folders (drives, home folder...)
 * as children.
 */
public class Local extends AbstractLocationNode {

    private final ResourceLocationList locations;

    /**
     * @param browser the browser
     * @param parent the root of the browser
     * @param locations the local folders shown
     */
    public Local(Browser browser, CustomNode parent, ResourceLocationList locations) {
        this(browser::getResourceActions, browser::getResourceLocationActions, parent, locations);
    }

    /**
     * @param resourceActions gives the actions on resources of the browser
     * @param locationActions gives the actions on locations of the browser
     * @param parent the root of the browser
     * @param locations the local folders shown
     */
    protected Local(Supplier<I_ResourceActions> resourceActions, Supplier<I_ResourceLocationActions> locationActions,
            CustomNode parent, ResourceLocationList locations) {
        super(parent, new ResourceLocation("LOCAL", "", Settings.getLanguage("resourcebrowser.topic.local", "Local Files")),
                null, null, resourceActions, locationActions);
        this.locations = (locations != null) ? locations : new ResourceLocationList();
    }

    /** The manual node, then the folders. */
    @Override
    public I_ResourceLocationNode[] getChildren() {
        I_ResourceLocationNode[] children = new I_ResourceLocationNode[locations.count() + 1];
        children[0] = DirectoryNode.createManualNode(this);
        for (int i = 0; i < locations.count(); i++) {
            children[i + 1] = new DirectoryNode(this, locations.get(i), resourceActions, locationActions);
        }
        return children;
    }
}
