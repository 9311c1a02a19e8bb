package com.torvibex.app.ext.tracker;

import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;

import java.util.Properties;

/**
 * {@code ExtensionManager} class implements {@link AppExtension} interface.
 */
public final class ExtensionManager extends AbstractExtension implements AppExtension, ToolAction.Listener {

    /**
     * The ExtensionManager name.
     */
    private String extensionName;

    /**
     * The ExtensionManager type.
     */
    private String extensionType;

    /**
     * The ExtensionManager creates the extension in the workspace.
     * @param application the application.
     * @param service the service.
     * @param name the name for extension in the workspace.
     * @param productVersion the product version of the app.
     * @param productEdition the extension type.
     * @param productEditionLevel the product edition level.
     * @throws Exception if any error occurs during the creation.
     */
    public final void createExtension(Application application, I_Service service, String name, String productVersion,
            String productEdition, int productEditionLevel, DataKey dataKey, Properties properties) throws Exception {
        // Must run before openExtension, which dereferences application and would otherwise throw
        // a NullPointerException.
        this.application = application;
        this.extensionName = name;
        this.extensionType = productEdition;
    }

    /**
     * The ExtensionManager opens the extension in the workspace.
     * @throws Exception if an error occurs during the open.
     */
    public final void openExtension() throws Exception {
        application.getWorkspace().getSidebarArea().addAction(this,
                openAction);
    }

    /**
     * The ExtensionManager closes the extension in the workspace.
     * @throws Exception if an error occurs during the close.
     */
    public final void closeExtension() throws Exception {
        // Removes every sidebar action registered under this listener. The panel and window are
        // kept, so a later open reuses them.
        application.getWorkspace().getSidebarArea().removeAll(this);
    }

    /**
     * The ExtensionManager returns the ExtensionManager name in the
     * workspace.
     * @return the ExtensionManager name.
     */
    public final String getExtensionName() {
        return extensionName;
    }

    /**
     * The ExtensionManager returns the ExtensionManager type in the workspace.
     * @return the ExtensionManager type.
     */
    public final String getExtensionType() {
        return extensionType;
    }

    /**
     * The ExtensionManager restores the tracker panel state from the
     * {@link DataKey} object, if the panel exists.
     * @param path the path to load from.
     * @param dataKey the data to load from the workspace.
     */
    public final void loadFromWorkspace(String path, DataKey dataKey) {
        // Does nothing until the first open action has created the panel, so workspace state
        // loaded earlier is not applied.
        if (trackerPanel != null) {
            trackerPanel.loadFromWorkspace(path, dataKey);
        }
    }

    /**
     * The ExtensionManager saves the tracker panel state into the
     * {@link DataKey} object, if the panel exists.
     * @param path the path to save to.
     * @param dataKey the data to save into the workspace.
     */
    public final void saveToWorkspace(String path, DataKey dataKey) {
        // Likewise, nothing is saved while the panel has not been created yet.
        if (trackerPanel != null) {
            trackerPanel.saveToWorkspace(path, dataKey);
        }
    }

    public final Object getComponent(String className) {
        return null;
    }

    @Override
    public final void activateWizard(String bundle) {
    }

    @Override
    public final void actionPerformed(ToolAction action) {
        // Identity check: only this instance's own open action is handled, and any other action is
        // ignored.
        if (action == openAction) {
            // The panel and window are built on the first open and reused afterwards, so later
            // opens show the same window again.
            if (trackerPanel == null) {
                trackerPanel = new TrackerPanel(application);
                childWindow = new ChildWindow(application.getFrame(),
                        Settings.getLanguage("tracker.window.title", "Tracker"));
                childWindow.getContentPane().add(trackerPanel.getComponent());
            }
            childWindow.show();
        }
    }

    public final String getProductBuild() {
        return null;
    }

    public final String getProductCode() {
        // Fixed product code that identifies this extension.
        return "ext_tracker";
    }

    public final String getProductUpdate() {
        return null;
    }

    public final String getURL(int i) {
        return null;
    }

    public final ToolAction[] getCustomActions() {
        return null;
    }

    /** The ExtensionManager application. */
    private Application application;

    /** The window holding the tracker panel. */
    private ChildWindow childWindow;

    /** The action to open the component. */
    private ToolAction openAction = ToolActionFactory.create("", "tracker.window.open",
            "Open Tracker Extension",
            "Open the Tracker window", this);

    /** The tracker panel in workspace. */
    private TrackerPanel trackerPanel;
}
