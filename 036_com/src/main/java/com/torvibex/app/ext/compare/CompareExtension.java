package com.torvibex.app.ext.compare;

import com.torvibex.app.ext.compare.control.ControlCenter;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;

import java.util.Properties;

import javax.swing.JPanel;

/**
 * Adds a Compare panel to the sidebar and hands the compare view panel to the application when
 * that panel closes or Done is pressed.
 */
public final class CompareExtension extends AbstractExtension implements SideBarAreaListener, ToolAction.Listener {

    private Application application;
    private String extensionName;
    private String category;
    private String extensionType;
    private ToolAction action;
    private ControlCenter controlCenter;
    private PluginPanel panel;

    @Override
    public String getExtensionName() {
        return extensionName;
    }

    @Override
    public String getExtensionType() {
        return extensionType;
    }

    @Override
    public void saveToWorkspace(String folder, DataKey key) {
    }//end saveToWorkspace(String, DataKey)

    @Override
    public void loadFromWorkspace(String folder, DataKey key) {
    }//end loadFromWorkspace(String, DataKey)

    @Override
    public Object getComponent(String name) {
        return null;
    }

    @Override
    public void activateWizard(String wizardName) {

    }

    @Override
    public Object doAction(String actionName, Object... args) throws Exception {
        return null;
    }

    @Override
    public void createExtension(Application app, I_Service service, String name, String category, String type, int rank, DataKey key, Properties props) throws Exception {
        application = app;
        extensionName = name;
        this.category = category;
        extensionType = type;
        //create the menu action
        action = ToolAction.create("", "ext.compare.open", "Compare", "", this);
        // ControlCenter reads getApplication() while it is being built, so application must be
        // assigned before this line.
        controlCenter= new ControlCenter(this);
        //add the control center
        panel =new PluginPanel(this,controlCenter.getComponent()).copyFromAction(action);
        application.getWorkspace().getSidebarArea().addPanel(panel);
        // Listening lets a hidden sidebar panel trigger changePanels(false).
        application.getWorkspace().getSidebarArea().addListener(this);
    }

    /**
     * show is true from the Done button (the map comes back) and false when our sidebar panel is
     * shown (the compare view takes the map's place). Failures are logged, never thrown.
     */
    public void changePanels(boolean show) {
        try {
            Message.print("CompareExtension", "Change the panels : " + show);
            JPanel panel2 = controlCenter.getViewPanel();
            // The compare views were made at start, before the map showed an area: they open on
            // the area the map shows now.
            if (!show) {
                controlCenter.showArea(application.getViewManager().getViewport().getViewDefinition());
            }
            application.doAction("CompareExtension", show, panel2);
            if (show){
                application.getWorkspace().getSidebarArea().showPanel(null);
            }
        } catch (Exception e) {
            Message.printError("CompareExtension", e, "Error while change the panels");
        }
    }

    @Override
    public void openExtension() throws Exception {

    }

    @Override
    public void closeExtension() throws Exception {
        application.getWorkspace().getSidebarArea().removeListener(this);
        application.getWorkspace().getSidebarArea().removePanel(panel);
    }

    @Override
    public void actionPerformed(ToolAction action) {

    }

    public Application getApplication() {
        return application;
    }

    @Override
    public void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel plainPanel, boolean visible) {
        // The flag tells a resize of the shown panel; only a switch of panels matters.
        if (visible){
            return;
        }
        // Identity check: only our own panel being shown puts the compare view in place.
        if (panel==plainPanel){
              changePanels(false);
        }
    }
}
