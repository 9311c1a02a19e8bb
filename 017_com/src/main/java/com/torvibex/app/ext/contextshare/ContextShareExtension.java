/*
 * Connects the ContextShare upload panel to the host application as an extension. createExtension
 * stores the application and identifiers and builds the panel around this extension. openExtension
 * then initializes the panel and adds its sidebar panel to the workspace, and doAction hands every
 * action to the sidebar area's check for that same panel. Open, doAction and getWorkspace all
 * depend on createExtension having run first, because the panel and application are set only
 * there. Close, workspace save and load, and wizard activation do nothing, and component lookup
 * returns null.
 */
package com.torvibex.app.ext.contextshare;

import com.torvibex.app.ext.contextshare.control.ContextShareUploadPanel;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.network.I_Service;

import java.util.Properties;

public final class ContextShareExtension extends AbstractExtension {

    /** Application */
    private Application application;

    /** Extension name */
    private String extensionName;

    /** Extension label */
    private String extensionLabel;

    /** Extension type */
    private String extensionType;
    
    /** Data key */
    private DataKey dataKey;
    
    /** ContextShare upload panel */
    private ContextShareUploadPanel uploadPanel;

    /**
     *  Create
     */
    @Override
    public void createExtension(
        Application application,
        I_Service serviceToolManager,
        String extensionName,
        String extensionLabel,
        String extensionType,
        int extensionPriority,
        DataKey dataKey,
        Properties properties) throws Exception {
        this.application = application;
        this.extensionName = extensionName;
        this.extensionLabel = extensionLabel;
        this.extensionType = extensionType;
        this.dataKey = dataKey;
        // The panel is given this extension and is built here, but it is initialized only later,
        // in openExtension.
        this.uploadPanel = new ContextShareUploadPanel(this);
    }

    /**
     * Open
     */
    @Override
    public void openExtension() throws Exception {
        // Initialization runs before the sidebar panel is added, so the panel is ready by the time
        // the workspace shows it.
        uploadPanel.init();
        getWorkspace().getSidebarArea().addPanel(uploadPanel.getPluginPanelSidebar());
    }

    /**
     * Close
     */
    @Override
    public void closeExtension() throws Exception {
    }

    /**
     *  Get Name
     */
    @Override
    public String getExtensionName() {
        return extensionName;
    }

    /**
     *  Get Type
     */
    @Override
    public String getExtensionType() {
        return extensionType;
    }

    /**
     *  Save To Workspace
     */
    @Override
    public void saveToWorkspace(String uid,DataKey datakey){

    }

    /**
     *  Load From Workspace
     */
    @Override
    public void loadFromWorkspace(String uid,DataKey datakey){

    }

    /**
     *  Get Component
     */
    @Override
    public Object getComponent(String id) {
        return null;
    }

    /**
     * Activate Wizard
     */
    @Override
    public void activateWizard(String wizardId_) {
    }

    /**
     * Action
     */
    @Override
    public Object doAction(String actionName, Object... inputs) throws Exception {
        // Every action name is passed on with the workspace and this panel's sidebar panel,
        // whatever the action. The inputs are not used, and the check's result is returned
        // unchanged.
        return DefaultSideBarArea.checkAction(actionName,getWorkspace(), uploadPanel.getPluginPanelSidebar());
    }

    /**
     * Get Application
     */
    public Application getApplication(){
        return application;
    }

    /**
     * Get Workspace
     */
    public Workspace getWorkspace(){
        // Works only after createExtension has stored the application; before that, getApplication
        // returns null and this call throws NullPointerException.
        return getApplication().getWorkspace();
    }

}
