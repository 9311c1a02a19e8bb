package com.torvibex.tool.application;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.setting.Settings;

/**
 * Names the elements of the workspace (maps, tabs, tool bars) and tells from the settings
 * which of them the application shows.
 * <p>
 * The setting "workspace.element.NAME" (and "workspace.element.NAME.ITEM" for an item of an
 * element) holds "true" or "false". The standard elements ({@link #isVisible(String)}) are
 * shown unless the settings hide them; the optional elements ({@link #isVisible2(String)},
 * {@link #isActive2(String)}) only when the settings enable them.
 * Subclasses add the element names of an application.
 */
public class ToolWorkspaceElement {

    /** Prefix of the settings. */
    private static final String PREFIX = "workspace.element.";

    /**
     * For subclasses that add element names.
     */
    protected ToolWorkspaceElement() {
        // Only static members.
    }

    /**
     * Is a standard element visible (it is unless the settings hide it)?
     *
     * @param element the element name
     * @return true if visible
     */
    public static boolean isVisible(String element) {
        return Numbers.getBoolean(Settings.get(PREFIX + element), true);
    }

    /**
     * Is an item of a standard element visible (the element and the item are, unless the settings
     * hide them)?
     *
     * @param element the element name
     * @param item    the item name
     * @return true if visible
     */
    public static boolean isVisible(String element, String item) {
        return isVisible(element) && Numbers.getBoolean(Settings.get(PREFIX + element + "." + item), true);
    }

    /**
     * Is an optional element visible (only if the settings enable it)?
     *
     * @param element the element name
     * @return true if visible
     */
    public static boolean isVisible2(String element) {
        return Numbers.getBoolean(Settings.get(PREFIX + element), false);
    }

    /**
     * Is an optional element active (only if the settings enable it with
     * "workspace.element.NAME.active")?
     *
     * @param element the element name
     * @return true if active
     */
    public static boolean isActive2(String element) {
        return Numbers.getBoolean(Settings.get(PREFIX + element + ".active"), false);
    }
}
