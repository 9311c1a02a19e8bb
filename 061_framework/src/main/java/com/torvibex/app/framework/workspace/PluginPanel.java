package com.torvibex.app.framework.workspace;

import com.torvibex.app.framework.AppExtension;
import com.torvibex.tool.action.ToolAction;

import javax.swing.Icon;

/**
 * This class contains enough information to be able to create a tab panel
 * or a button.
 * 
 */

public class PluginPanel {
    /**
     * A null extension makes this a system panel. DefaultTabArea then keeps it ahead of extension
     * tabs and orders it by intern name.
     */
    private AppExtension extension;
    /**
     * The tab area only accepts a Component and casts it to JComponent when inserting.
     */
    private Object component;
    private boolean betaVersion;

    // Data used in a button
    private String label;
    private String shortLabel;
    private Icon icon;
    private String toolTipText;
    private String internName;


    /**
     * This object is used to specify the kind of object added to the 
     * application by either a plugin or an application action.
     *
     * @param component The plugin object.
     * @param extension Extension that created this panel.
     */
    public PluginPanel(AppExtension extension, Object component) {
        this.extension = extension;
        this.component = component;
        this.betaVersion = false;
    }

    /**
     * Get the extension that created this panel.
     * 
     * @return Extension
     */
    public AppExtension getExtension() {
        return extension;
    }

    /**
     * For a panel created with a null extension, this throws NullPointerException.
     */
    public String getExtensionType() {
        return this.extension.getExtensionType();
    }

    /**
     * Get the panel.
     * 
     * @return The component.
     */
    public Object getComponent() {
        return component;
    }

    /**
     * Initializes the panel with a <code>ToolAction</code> object. This action
     * will be used to display the plugin in a button/menu item.
     *
     * @param action The action to display.
     * @return Return this object.
     */
    public PluginPanel copyFromAction(ToolAction action) {
        // Only the label, icon and tooltip are copied. The short label, intern name and beta flag
        // keep their values.
        this.label = action.getLabel();
        this.icon = action.getIcon();
        this.toolTipText = action.getToolTip();
        return this;
    }


    /**
     * Get the label of the associated button.
     * @return The label
     */
    public String getLabel() {
        return label;
    }

    /**
     * The setters return this for chaining. setInternName and setBetaVersion do not.
     */
    public PluginPanel setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getShortLabel() {
        return shortLabel;
    }

    public PluginPanel setShortLabel(String shortLabel) {
        this.shortLabel = shortLabel;
        return this;
    }

    public Icon getIcon() {
        return icon;
    }

    public PluginPanel setIcon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public String getToolTipText() {
        return toolTipText;
    }

    public PluginPanel setToolTipText(String toolTipText) {
        this.toolTipText = toolTipText;
        return this;
    }

    /**
     * Get the intern name of the plugin.
     *
     * @return The intern name or null if it is not defined.
     */
    public String getInternName() {
        // The tab area compares this value with equals, both against the tab order setting and
        // against the INTERN_ constants.
        return internName;
    }


    /**
     * Set the intern name of the plugin.
     *
     * @param internName The internal name.
     */
    public void setInternName(String internName) {
        this.internName = internName;
    }

    /**
     * Get if this panel component is a beta version.
     * @return True if it is, false otherwise
     */
    public boolean isBetaVersion() {
        return betaVersion;
    }

    /**
     * Set if this panel is a beta version.
     * @param beta True if it is, false otherwise.
     */
    public void setBetaVersion(boolean beta) {
        this.betaVersion = beta;
    }
}
