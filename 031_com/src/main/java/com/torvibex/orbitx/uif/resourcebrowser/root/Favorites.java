package com.torvibex.orbitx.uif.resourcebrowser.root;

import com.torvibex.orbitx.uif.resourcebrowser.browser.Browser;
import com.torvibex.orbitx.uif.resourcebrowser.browser.I_ResourceActions;
import com.torvibex.orbitx.uif.resourcebrowser.browser.I_ResourceLocationActions;
import com.torvibex.orbitx.uif.resourcebrowser.node.AbstractLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.I_ResourceLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.custom.CustomNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.file.DirectoryNode;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocation;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocationList;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.setting.Settings;

import java.util.function.Supplier;

/**
 * The favorites topic: the favorite resources, and the favorite folders as children.
 */
public class Favorites extends AbstractLocationNode {

    private final ResourceLocationList locations;

    /**
     * @param browser the browser
     * @param parent the root of the browser
     * @param resourceList the favorite resources
     * @param locations the favorite folders
     */
    public Favorites(Browser browser, CustomNode parent, ResourceList resourceList, ResourceLocationList locations) {
        this(browser::getResourceActions, browser::getResourceLocationActions, parent, resourceList, locations);
    }

    /**
     * @param resourceActions gives the actions on resources of the browser
     * @param locationActions gives the actions on locations of the browser
     * @param parent the root of the browser
     * @param resourceList the favorite resources
     * @param locations the favorite folders
     */
    protected Favorites(Supplier<I_ResourceActions> resourceActions, Supplier<I_ResourceLocationActions> locationActions,
            CustomNode parent, ResourceList resourceList, ResourceLocationList locations) {
        super(parent, new ResourceLocation("OTHER", "Favorites",
                Settings.getLanguage("resourcebrowser.topic.favorites", "Favorites")), resourceList,
                new int[] { COLUMN_NAME, COLUMN_FORMAT, COLUMN_LOCATION }, resourceActions, locationActions);
        this.locations = (locations != null) ? locations : new ResourceLocationList();
    }

    /**
     * @return the favorite folders
     */
    public ResourceLocationList getLocations() {
        return locations;
    }

    /** The favorite folders. */
    @Override
    public I_ResourceLocationNode[] getChildren() {
        I_ResourceLocationNode[] children = new I_ResourceLocationNode[locations.count()];
        for (int i = 0; i < children.length; i++) {
            children[i] = new DirectoryNode(this, locations.get(i), resourceActions, locationActions);
        }
        return children;
    }

    /** Favorite resources can be added to the workspace or removed from the favorites. */
    @Override
    protected ToolAction[] getTableActions(I_ResourceActions actions) {
        return new ToolAction[] { actions.getAddToWorkspaceAction(), actions.getRemoveFromFavoritesAction() };
    }
}
