package com.torvibex.app.ext.automated_feature_extraction;

import com.torvibex.app.ext.automated_feature_extraction.control.ControlPanel;
import com.torvibex.app.ext.automated_feature_extraction.model.AutomatedDetector;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.license.LicenseRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Extension for the automated feature extraction
 *
 */
public final class AutomatedFeatureExtractionExtension extends AbstractExtension {

	// Application variables
	private Application application;
	
	// Extension parameters
	private String extensionName;	
	private String extensionDirectoryPath;
	private String extensionType;
	private DataKey dataKey;
	
	// Variables
	private LicenseRequest license;	
	
	// Control to show the button in the sidebar
	private ControlPanel controlPanel;
	private SideBarArea sidebarArea;
	private PluginPanel pluginPanel;	
	
	/**
	 * Getter of the extension name
	 * @return The extension name
	 */
	@Override
	public final String getExtensionName() {
		return extensionName;
	}
	
	/**
	 * Getter of the extension type
	 * @return The extension type
	 */
	@Override
	public final String getExtensionType() {
		return extensionType;
	}
	
	/**
	 * Getter of the extension directory
	 * @return The extension directory (File)
	 */
	@Override
	public final File getExtensionDirectory() {
		// Builds a new File on each call; before createExtension has stored the path it is null
		// and File throws NullPointerException.
		return new File(extensionDirectoryPath);
	}
	
	/**
	 * saveToWorkspace
	 */
	@Override
	public final void saveToWorkspace(String type, DataKey properties) {		
		// Nothing to do
	}
	
	/**
	 * loadFromWorkspace
	 */
	@Override
	public final void loadFromWorkspace(String type, DataKey properties) {
		// Nothing to do
	}
		
	/**
	 * getComponent
	 */
	@Override
	public final Object getComponent(String type) {	
		return null;
	}

	/**
	 * activateWizard
	 */
	@Override
	public final void activateWizard(String type) {	
		// Nothing to do
	}
	
	/**
	 * doAction
	 */
	@Override
	public final Object doAction(String type, Object... arguments) throws Exception {
		return null; // No action
	}
	
	/**
	 * Create the extension
	 */
	@Override
	public final void createExtension(Application application, I_Service service, String extensionName, String extensionDirectory, 
			String extensionType, int levelRequired, DataKey properties, Properties frameworkProperties) throws Exception {
		
		this.application = application;
		this.extensionName = extensionName;
		this.extensionDirectoryPath = extensionDirectory;		
		this.extensionType = extensionType;
	    this.dataKey = properties; 
	    	    
	    Message.print("AutomatedFeatureExtractionExtension", "The properties of the 'automated feature extraction' extension are : ");
	    // Properties can arrive as null; they are only printed then, and getProperties later
	    // returns that null.
	    if (properties != null) {
	    	properties.print();
	    }	    
	    
	    // Get the specific automated license
 	    license = DetectorManager.getFullAutomatedLicenseRequest("Orbit Automated Extraction");
 	    
 	    // Without this license, openExtension and closeExtension do nothing and no sidebar panel
 	    // is ever created.
 	    if (license != null) {
	    	Message.print("AutomatedFeatureExtractionExtension", "Found the license of the 'automated feature extraction' extension");
	    }
	}

	/**
	 * Open the extension 
	 */
	@Override
	public final void openExtension() throws Exception {
		if (license != null) {				
			// Create the control panel
		    controlPanel = new ControlPanel(this);
		    
			// Add a button in the sidebar to show the panel 
			Workspace workspace = getWorkspace();
			// Needs createExtension to have stored the application first, otherwise getWorkspace
			// throws.
			sidebarArea = workspace.getSidebarArea();
			pluginPanel = new PluginPanel(this, controlPanel.getComponent()).setLabel(ControlPanel.AUTOMATED_FEATURE_EXTRACTION_NAME);
			sidebarArea.addPanel(pluginPanel);
		}
	}

	/**
	 * Close the extension 
	 */
	@Override
	public final void closeExtension() throws Exception {
		if (license != null) {
			// Close the control panel
			if (controlPanel != null) {
				controlPanel.close();
			}
		}
	}

	/**
	 * Getter of the application
	 * @return The application
	 */
	public final Application getApplication() {
		return application;
	}

	/**
	 * Getter of the workspace
	 * @return The workspace
	 */
	public final Workspace getWorkspace() {
		return getApplication().getWorkspace();
	}

	/**
	 * Getter of the desktop
	 * @return The desktop
	 */
	public final UIFDesktop getDesktop() {
		return getApplication().getDesktop();
	}
	
	/**
	 * Getter of the properties
	 * @return The properties
	 */
	public final DataKey getProperties() {
		return dataKey;
	}
	
	/**
	 * Test if this panel is seen on the sidebar
	 * @return True or False
	 */
	public final boolean isThisPanelVisibleInSidebar() {
		// - Exceptional verification, if the license is not present or no panel can be accessed
		if (controlPanel == null) {
			// controlPanel stays null when there is no license or openExtension has not run yet.
			return false;
		}
	
		return controlPanel.getComponent().isShowing();
	}
	
	/**
	 * Help method for the ControlPanel class
	 * Get the automated detectors to show in the combo box
	 */
	public static ArrayList<AutomatedDetector> getAutomatedDetectors(UIFDesktop desktop) {
		// - Get the visible automated detectors in the combo box
		String settings = "automated_feature_extraction.dropdown_list.visible";
		// Stays null when the setting is absent, which selects the fallback branch below that
		// shows only template 2D detectors.
		ArrayList<String> visibleFeatureTypes = null;
		String value;
		
		// Have we explicit order detectors?
		if ((value = Settings.get(settings, null)) != null) {
			// Entries are compared exactly with no trimming, so spaces around a ';' stop a type
			// from matching. The result order follows listDetectors, not the order in this
			// setting.
			String[] index = value.split(";");
			visibleFeatureTypes = new ArrayList<String>();
			for (int i = 0; i < index.length; i++) {
				visibleFeatureTypes.add(index[i]);
			}
		}

		// Search all the "automated" detectors and make AutomatedDetector objects
		ArrayList<AutomatedDetector> automatedDetectors = new ArrayList<AutomatedDetector>();		
		try {
			// - Get the detectors
			String[] detectorClassnames = DetectorManager.listDetectors();
			Message.print("AutomatedFeatureExtractionExtension", "Number of detectors : " + detectorClassnames.length);

			// - Analyze how they are run	
			for (int i = 0; i < detectorClassnames.length; i++) {
				String classnameDetector = detectorClassnames[i];
				Message.print("AutomatedFeatureExtractionExtension", "Classname detector : " + classnameDetector);
				FeatureDetector featureDetector = DetectorManager.isAutomatedDetector(classnameDetector);
				if (featureDetector != null) {					
					String featureType = featureDetector.getFeatureType();
					boolean show = false;
					// - First version
					if (visibleFeatureTypes != null) {			
						// Even when listed in the setting, only template 2D, pole and traffic sign
						// types can be shown; any other listed type is ignored.
						if (featureType.equals(DetectorManager.FEATURETYPE_TEMPLATE_2D) && visibleFeatureTypes.contains(featureType)) {
							show = true;
						}
						else if (featureType.equals(DetectorManager.FEATURETYPE_POLE) && visibleFeatureTypes.contains(featureType)) {
							show = true;
						}
						else if (featureType.equals(DetectorManager.FEATURETYPE_TRAFFIC_SIGN) && visibleFeatureTypes.contains(featureType)) {
							show = true;
						}
					}
					// - Hardcoded version
					else {
						// - Specific working detector for this extension
						if (featureType.equals(DetectorManager.FEATURETYPE_TEMPLATE_2D)) {
							show = true;
						}
					}

					// - Add to the list
					if (show) {
						// Each shown detector gets its own PreferenceDetector over the desktop's
						// preference manager.
						PreferenceDetector preferenceDetector = new PreferenceDetector(desktop.getPreferenceManager());
						automatedDetectors.add(new AutomatedDetector(featureDetector, preferenceDetector));
					}
				}
			}
		}
		catch(Exception e) {
			Message.printError("AutomatedFeatureExtractionExtension", e, "Error while get the list with automated detectors.");
		}

		return automatedDetectors;
	}

	/**
	 * Get a certain automated detector
	 */
	public static AutomatedDetector getAutomatedDetector(UIFDesktop desktop, String featureType) {
		// Search the automated detector
		int i;
		// Rescans all detectors on every call, so the result follows the current setting.
		ArrayList<AutomatedDetector> automatedDetectors = getAutomatedDetectors(desktop);
		AutomatedDetector detector;
		for (i = 0; i < automatedDetectors.size(); i++) {
			detector = automatedDetectors.get(i);
			if (detector.isFeatureType(featureType)) {
				return detector; // Found!
			}
		}	
		
		// Also reached when the type exists but is hidden by the visibility setting above.
		return null; // This detector is not a predefined automated detector...
	}
}
