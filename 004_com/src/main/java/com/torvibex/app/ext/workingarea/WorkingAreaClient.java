/*
 * A pluggable application extension that offers a "home" action returning the map to a configured
 * working area. createExtension must run first: it keeps the application, type and configuration
 * key, builds a FocusHandler from the comma-separated FOCUSDATASETS value, and creates the toolbar
 * button. openExtension registers that handler as an application listener, so the view is focused
 * when the frame shows, and puts the button in the center map toolbar. closeExtension unregisters
 * the listener. The button and the public zoomToWorkingArea call both run the same handler.
 */
package com.torvibex.app.ext.workingarea;

import com.torvibex.app.ext.workingarea.publics.WorkingArea;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JButton;

/**
 * Allows to focus on the working area defined for the application.
 *
 */
public final class WorkingAreaClient extends AbstractExtension implements WorkingArea, AppExtension {

    /**
     * Set in createExtension and used by every later call, so none of them may run before it.
     */
    private Application application;

    private String extensionType;

    /**
     * Configuration node that is read for the FOCUSDATASETS entry. It may be null.
     */
    private DataKey dataKey;

    /**
     * Built once from the configuration, and shared by the listener, the button and
     * zoomToWorkingArea.
     */
    private FocusHandler focusHandler;

    private JButton homeButton;

    /**
     * @see com.torvibex.app.framework.AppExtension#createExtension(com.torvibex.app.framework.Application,
     * com.torvibex.tool.network.I_Service, java.lang.String, java.lang.String, java.lang.String, int,
     * com.torvibex.tool.datakey.DataKey, java.util.Properties)
     */
    public final void createExtension(Application application, I_Service service, String extensionName, String extensionLabel,
                                String type, int priority, DataKey key, Properties parameters)
            throws Exception {

        this.application = application;
        this.extensionType = type;
        this.dataKey = key;

        // Load the language properties.
        Settings.addLanguage( parameters );

        // Create the FocusHandler
        focusHandler = new FocusHandler(getDefaultFocusDataSets());
        
        // Create the button
        homeButton = OrbitComponents.createButton( 
                Resources.getImageIcon( Settings.getLanguage( "torvibex.maptoolbar.home.icon" ))
        );
        // Refocuses on each click, using the same dataset list as at startup.
        homeButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
                focusHandler.focusDataSets(application);
			}
        });
    }

    /**
     * @see com.torvibex.app.framework.AppExtension#openExtension()
     */
    public final void openExtension() throws Exception {
        
        // Registration lets the handler receive the frame-shown event and focus automatically.
        application.addListener(focusHandler);

        // Add the home button in the center map toolbar
        application.addCenterMapToolBar( homeButton );
    }

    /**
     * @see com.torvibex.app.framework.AppExtension#closeExtension()
     */
    public final void closeExtension() throws Exception {
        // This removes only the listener. The toolbar button added in openExtension is not removed
        // here.
        application.removeListener(focusHandler);
    }

    /**
     * @see com.torvibex.app.framework.AppExtension#getExtensionName()
     */
    public final String getExtensionName() {
        // Fixed name, independent of the extensionName passed to createExtension.
        return "ext_workingarea";
    }

    /**
     * @see com.torvibex.app.framework.AppExtension#getExtensionType()
     */
    public final String getExtensionType() {
        return extensionType;
    }

    /**
     * @see com.torvibex.app.framework.AppExtension#saveToWorkspace(java.lang.String,
     * com.torvibex.tool.datakey.DataKey)
     */
    public final void saveToWorkspace(String fileName, DataKey workspaceDataKey) {
    }

    /**
     * @see com.torvibex.app.framework.AppExtension#loadFromWorkspace(java.lang.String,
     * com.torvibex.tool.datakey.DataKey)
     */
    public final void loadFromWorkspace(String fileName, DataKey workspaceDataKey) {
    }

    /**
     * @see com.torvibex.app.framework.AppExtension#getComponent(java.lang.String)
     */
    public final Object getComponent(String name) {
        // This extension exposes no named components.
        return null;
    }

    /**
     * @see com.torvibex.app.framework.AppExtension#activateWizard(java.lang.String)
     */
    public final void activateWizard(String id) {
    }

    // MODULE SPECIFIC

    /**
     * Gets the default datasets to focus on ( input = FOCUSDATASETS )
     */
    public final String[] getDefaultFocusDataSets() {
        // A missing key or FOCUSDATASETS entry
        // returns null, which FocusHandler treats as nothing to focus on.
        String dsetNames = (dataKey == null) ? null : dataKey.getChildValue("FOCUSDATASETS", null);
        // A null value here is passed on to FocusHandler, which then skips focusing.
        if( dsetNames == null ) { return null; }
        ArrayList<String> names = new ArrayList<>();
        // StringTokenizer skips empty fields, so "A,,B" gives two names, while a field of only
        // spaces trims to an empty name that is kept.
        StringTokenizer st = new StringTokenizer(dsetNames, ",");
        while( st.hasMoreTokens() ) {
            // Example: " roads , rivers" gives "roads" and "rivers" before meta mappings are
            // applied. A value of only commas yields an empty array.
            names.add( Settings.replaceMetaMappings(st.nextToken().trim()) );
        }
        return names.toArray(new String[0]);
    }

    /**
     * @see com.torvibex.app.ext.workingarea.publics.WorkingArea#zoomToWorkingArea()
     */
	@Override
	public final void zoomToWorkingArea() {
		// Same action as the home button, made reachable from other modules through the
		// WorkingArea interface.
		focusHandler.focusDataSets(application);		
	}

}
