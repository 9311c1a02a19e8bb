/*
 * Plugs the contour-lines tool into the host application. createExtension stores the values the
 * host passes in and asks DetectorManager for a semi-automated license. openExtension and
 * closeExtension then add or remove a sidebar panel wrapping a ControlPanel, but only when that
 * license was found. While open, the extension listens to the sidebar and tells the control panel
 * when its own panel is expanded. createExtension must run before openExtension, because the
 * license and application that openExtension reads are set there.
 */
package com.torvibex.app.ext.contour_lines2;

import com.torvibex.app.ext.contour_lines2.control.ControlPanel;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.toolx.license.LicenseRequest;

import java.io.File;
import java.util.Properties;

/**
 * Contour Lines Extension class (contour_lines2).
 *
 */
public final class ContourLinesExtension extends AbstractExtension implements SideBarAreaListener {

    private Application application;
    private String extensionName;
    private String extensionDirectory;
    private String extensionType;

    private DataKey dataKey;
    private LicenseRequest license;
    private ControlPanel controlPanel;
    private SideBarArea sidebarArea;
    private PluginPanel pluginPanel;
    
    public ContourLinesExtension() {
    	super();
    }

    @Override
    public final String getExtensionName() {
        return extensionName;
    }

    @Override
    public final String getExtensionType() {
        return extensionType;
    }

    @Override
    public final File getExtensionDirectory() {
        // A new File is built from the stored path on each call; before createExtension the path
        // is null, and the File constructor throws NullPointerException on a null string.
        return new File(extensionDirectory);
    }

    @Override
    public final void saveToWorkspace(String moduleTypeName, DataKey moduleProperties) {
    }

    @Override
    public final void loadFromWorkspace(String moduleTypeName, DataKey moduleProperties) {
    }

    @Override
    public final Object getComponent(String componentType) {
        return null;
    }

    @Override
    public final void activateWizard(String wizardType) {
    }

    @Override
    public final Object doAction(String actionType, Object... params) throws Exception {
        return null;
    }

    /**
     * Keeps the host's values for the getters and fetches the license that decides whether
     * openExtension builds any UI; service, executionMode and originalProperties are not kept.
     */
    @Override
    public final void createExtension(Application application, I_Service service, String extensionName, String extensionDirectory, String extensionType, int executionMode, DataKey properties, Properties originalProperties) throws Exception {
    	this.application = application;
        this.extensionName = extensionName;
        this.extensionDirectory = extensionDirectory;
        this.extensionType = extensionType;
        this.dataKey = properties;
        Message.print("ContourLinesExtension", "The properties of the 'contour lines' extension are : ");
        if(dataKey != null) dataKey.print();
        // A null license makes openExtension and closeExtension do nothing, so the tool never
        // appears in the sidebar.
        this.license = DetectorManager.getSemiAutomatedLicenseRequest();
        if(license != null) Message.print("ContourLinesExtension", "Found the license of the 'contour lines' extension");
    }

    @Override
    public final void openExtension() throws Exception {
    	if(license != null) {
	    	controlPanel = new ControlPanel(this);
	    	// The workspace comes from the application stored by createExtension.
	    	sidebarArea = getWorkspace().getSidebarArea();
	        pluginPanel = new PluginPanel(this, controlPanel.getComponent()).setLabel(ControlPanel.CONTOUR_LINES_NAME);
	        sidebarArea.addPanel(pluginPanel);
	        // Registering as listener lets changedVisiblePanel learn when this panel is expanded;
	        // closeExtension removes the listener again.
	        sidebarArea.addListener(this);
    	}
    }
    
    @Override
    public final void closeExtension() throws Exception {
    	if(license != null) {
	    	// controlPanel is set only by openExtension, so teardown is skipped when the extension
	    	// was never opened; the listener and panel leave the sidebar before the control panel
	    	// is closed.
	    	if (controlPanel != null) {
	    		sidebarArea.removeListener(this);
	    		sidebarArea.removePanel(pluginPanel);
	    		controlPanel.close();
	    	}
    	}
    }

    public final Application getApplication() {
        return application;
    }

    public final Workspace getWorkspace() {
        return getApplication().getWorkspace();
    }

    public final UIFDesktop getDesktop() {
        return getApplication().getDesktop();
    }

    public final DataKey getProperties() {
        return dataKey;
    }
    
    @Override
    public final void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel pluginPanel,
            boolean isCollapsed) {
    	// Only expansion matters; a collapse returns without any action.
    	if(isCollapsed == false) {
    		final PluginPanel pluginPanel0 = pluginPanel;
        	// Identity check against the panel this extension added, so changes to any other
        	// sidebar panel are ignored.
        	if(this.pluginPanel == pluginPanel0) {
        		// Called on every expansion of this panel, not only the first.
        		controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        	}
    	} else {
    		return;
        }
    }
}
