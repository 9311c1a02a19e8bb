package com.torvibex.orbitx.uif.resourcebrowser.root;

import com.torvibex.orbitx.uif.resourcebrowser.browser.Browser;
import com.torvibex.orbitx.uif.resourcebrowser.browser.I_ResourceActions;
import com.torvibex.orbitx.uif.resourcebrowser.browser.I_ResourceLocationActions;
import com.torvibex.orbitx.uif.resourcebrowser.node.AbstractLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.custom.CustomNode;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocation;
import com.torvibex.tool.setting.Settings;

import java.util.function.Supplier;

/**
 * The recently used topic: the resources opened lately.
 */
public class RecentlyUsed extends AbstractLocationNode {

    /**
     * @param browser the browser
     * @param parent the root of the browser
     * @param resourceList the recently used resources
     */
    public RecentlyUsed(Browser browser, CustomNode parent, ResourceList resourceList) {
        this(browser::getResourceActions, browser::getResourceLocationActions, parent, resourceList);
    }

    /**
     * @param resourceActions gives the actions on resources of the browser
     * @param locationActions gives the actions on locations of the browser
     * @param parent the root of the browser
     * @param resourceList the recently used resources
     */
    protected RecentlyUsed(Supplier<I_ResourceActions> resourceActions, Supplier<I_ResourceLocationActions> locationActions,
            CustomNode parent, ResourceList resourceList) {
        super(parent, new ResourceLocation("OTHER", "RecentlyUsed",
                Settings.getLanguage("resourcebrowser.topic.recently_used", "Recently Used")), resourceList,
                new int[] { COLUMN_NAME, COLUMN_FORMAT, COLUMN_LAST_MODIFIED, COLUMN_LOCATION }, resourceActions,
                locationActions);
    }
}
