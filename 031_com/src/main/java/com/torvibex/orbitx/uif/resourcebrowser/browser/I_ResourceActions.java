package com.torvibex.orbitx.uif.resourcebrowser.browser;

import com.torvibex.tool.action.ToolAction;

/**
 * The actions a user performs on the resources selected in the resource table.
 */
public interface I_ResourceActions {

    /** @return the action adding the selected resources to the workspace */
    ToolAction getAddToWorkspaceAction();

    /** @return the action removing the selected resources from the workspace */
    ToolAction getRemoveFromWorkspaceAction();

    /** @return the action adding the selected resources to the favorites */
    ToolAction getAddToFavoritesAction();

    /** @return the action removing the selected resources from the favorites */
    ToolAction getRemoveFromFavoritesAction();
}
