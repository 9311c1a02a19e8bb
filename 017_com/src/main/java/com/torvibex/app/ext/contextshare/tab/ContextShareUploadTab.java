/*
 * Thin wrapper that creates a ContextShareUploadResourceTab for the given upload panel and
 * forwards each call to it, exposing that tab's main panel as its component.
 */
package com.torvibex.app.ext.contextshare.tab;

import com.torvibex.app.ext.contextshare.control.ContextShareUploadPanel;
import com.torvibex.app.ext.contextshare.model.RealityDataResource;
import com.torvibex.mapping3d.model.resource.Resource;

import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Tab listing the reality data resources in the ContextShare extension.
 *
 */
public final class ContextShareUploadTab {
	
	private ContextShareUploadResourceTab resourceTab;
	
    public ContextShareUploadTab(ContextShareUploadPanel contextShareUploadPanel) {
        resourceTab = new ContextShareUploadResourceTab(contextShareUploadPanel);   
    }
    
    /**
     * Returns the main component of the {@link ContextShareUploadTab}.
     */
    public final JComponent getComponent() {
        return resourceTab.getMainComponent();
    }
    
    public final ArrayList<RealityDataResource> getRealityDataResources() {
    	return resourceTab.getRealityDataResources();
    }
    
    public final void selectRow(String id) {
        // The boolean result of selectRow is dropped here, so callers cannot tell whether the id
        // was found.
        resourceTab.selectRow(id);
    }
    
    public final void addResourceToTab(Resource resource) {
        resourceTab.addResourceToTab(resource);
    }
    
    public final void refreshTab() {
    	resourceTab.refreshTab();
    }
    
    public final void setDisplayTabLabel(boolean isConnected, String projectName) {
    	// Only the method name differs; the connection state and project name go straight to
    	// setDisplayLabel.
    	resourceTab.setDisplayLabel(isConnected, projectName);
    }
    

}
