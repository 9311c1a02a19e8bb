package com.torvibex.orbitx.uif.resourcebrowser.root;

import com.torvibex.orbitx.uif.resourcebrowser.browser.Browser;
import com.torvibex.orbitx.uif.resourcebrowser.browser.I_ResourceActions;
import com.torvibex.orbitx.uif.resourcebrowser.browser.I_ResourceLocationActions;
import com.torvibex.orbitx.uif.resourcebrowser.node.AbstractLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.custom.CustomNode;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocation;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.setting.Settings;

import java.util.function.Supplier;

/**
 * The workspace topic: the resources the user works with.
 */
public class Workspace extends AbstractLocationNode {

    /**
     * @param browser the browser
     * @param parent the root of the browser
     * @param resourceList the workspace resources
     */
    public Workspace(Browser browser, CustomNode parent, ResourceList resourceList) {
        this(browser::getResourceActions, browser::getResourceLocationActions, parent, resourceList);
    }

    /**
     * @param resourceActions gives the actions on resources of the browser
     * @param locationActions gives the actions on locations of the browser
     * @param parent the root of the browser
     * @param resourceList the workspace resources
     */
    protected Workspace(Supplier<I_ResourceActions> resourceActions, Supplier<I_ResourceLocationActions> locationActions,
            CustomNode parent, ResourceList resourceList) {
        super(parent, new ResourceLocation("OTHER", "Workspace",
                Settings.getLanguage("resourcebrowser.topic.workspace", "Workspace")), resourceList,
                new int[] { COLUMN_NAME, COLUMN_FORMAT, COLUMN_LOCATION }, resourceActions, locationActions);
    }

    /** Resources can be removed from the workspace or added to the favorites. */
    @Override
    protected ToolAction[] getTableActions(I_ResourceActions actions) {
        return new ToolAction[] { actions.getRemoveFromWorkspaceAction(), actions.getAddToFavoritesAction() };
    }
}
