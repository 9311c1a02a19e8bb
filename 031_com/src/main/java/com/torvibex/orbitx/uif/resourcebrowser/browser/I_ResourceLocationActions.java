package com.torvibex.orbitx.uif.resourcebrowser.browser;

import com.torvibex.tool.action.ToolAction;

/**
 * The actions a user performs on the node selected in the resource location tree.
 */
public interface I_ResourceLocationActions {

    /** @return the action adding the selected folder to the favorite locations */
    ToolAction getAddLocationToFavoritesAction();

    /** @return the action removing the selected folder from the favorite locations */
    ToolAction getRemoveLocationFromFavoritesAction();

    /** @return the action reading the tree and the table again */
    ToolAction getRefreshAction();
}
