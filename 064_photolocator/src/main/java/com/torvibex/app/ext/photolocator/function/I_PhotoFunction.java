package com.torvibex.app.ext.photolocator.function;

import com.torvibex.tool.action.ToolAction;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * A function on the photos of a photo locator, offered in the popup of the photo list and in a
 * toolbar.
 */
public interface I_PhotoFunction {

    /**
     * @return The name of the function (unique in its group).
     */
    public String getName();

    /**
     * @return The action that runs the function.
     */
    public ToolAction getAction();

    /**
     * Enables the action as the selection and the map allow.
     */
    public void updateEnabled();

    /**
     * Adds a button for the function.
     *
     * @param toolbar The toolbar.
     * @param small   True for an icon-only button.
     */
    public void addToToolbar(JToolBar toolbar, boolean small);

    /**
     * Adds an item for the function.
     *
     * @param menu The popup menu.
     */
    public void addToPopup(JPopupMenu menu);
}
