package com.torvibex.tool.action;

import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Makes {@link ToolAction}s. An action has an identifier under which the language settings may
 * give its label ("id.name"), tool tip ("id.tooltip"), icon image ("id.icon") and keystroke
 * ("id.mnemonic"); the values given in the code are the defaults. An empty identifier uses the
 * given values only.
 */
public final class ToolActionFactory {

    private ToolActionFactory() {
        // Class should not be instantiated
    }

    /**
     * Create an action described by the language settings only; its label defaults to the identifier <br>
     * @param command Command of the action
     * @param id Identifier of the action in the language settings
     * @param listener Listener carrying out the action (may be null)
     * @return Action
     */
    public static ToolAction create(String command, String id, ToolAction.Listener listener) {
        return create(command, id, id, null, (String) null, listener);
    }

    /**
     * Create an action <br>
     * @param command Command of the action
     * @param id Identifier of the action in the language settings
     * @param label Default label
     * @param toolTip Default tool tip (may be null)
     * @param listener Listener carrying out the action (may be null)
     * @return Action
     */
    public static ToolAction create(String command, String id, String label, String toolTip, ToolAction.Listener listener) {
        return create(command, id, label, toolTip, (String) null, listener);
    }

    /**
     * Create an action <br>
     * @param command Command of the action
     * @param id Identifier of the action in the language settings
     * @param label Default label
     * @param toolTip Default tool tip (may be null)
     * @param iconName Default icon image name (may be null or empty)
     * @param listener Listener carrying out the action (may be null)
     * @return Action
     */
    public static ToolAction create(String command, String id, String label, String toolTip, String iconName, ToolAction.Listener listener) {
        return create(command, id, label, toolTip, loadIcon(language(id, ".icon", iconName)), listener);
    }

    /**
     * Create an action with a given icon <br>
     * @param command Command of the action
     * @param id Identifier of the action in the language settings
     * @param label Default label
     * @param toolTip Default tool tip (may be null)
     * @param icon Icon (may be null)
     * @param listener Listener carrying out the action (may be null)
     * @return Action
     */
    public static ToolAction create(String command, String id, String label, String toolTip, Icon icon, ToolAction.Listener listener) {
        return new ToolAction(command, language(id, ".name", label), language(id, ".tooltip", toolTip), icon,
                language(id, ".mnemonic", null), listener);
    }

    /**
     * Load an icon image <br>
     * @param name Name of the image (may be null or empty)
     * @return Icon, or null if there is no such image
     */
    public static ImageIcon loadIcon(String name) {
        return Resources.getImageIcon(name);
    }

    /**
     * Return the language setting of an action property, or the default when the action has no
     * identifier or the setting does not exist.
     */
    private static String language(String id, String suffix, String defaultValue) {
        if (id == null || id.length() == 0) {
            return defaultValue;
        }
        return Settings.getLanguage(id + suffix, defaultValue);
    }
}
