package com.torvibex.app.ext.trajectory.adjustment.manager;

import com.torvibex.app.ext.trajectory.adjustment.model.SettingsItem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.Properties;

/**
 * Manage the settings of a Trajectory-DataType.
 */
public class SettingsManager {
	
	/**
	 * The settings file.
	 */
	private File settingsFile;
	
	/**
	 * The settings item.
	 */
	private SettingsItem settingsItem;
	
	/**
	 * This class manage the settings of a Trajectory-DataType.
	 * 
	 * @param settingsFile
	 *            The settings file.
	 */
	public SettingsManager(File settingsFile) {
		this.settingsFile = settingsFile;
		// Stays null when the file is null, missing, unreadable or fails to read, so
		// getSettingsItem can return null.
		settingsItem = null;
		if (this.settingsFile == null) {
			// there is no settings file
			return;
		}
		if (!this.settingsFile.exists()) {
			// the settings file does not exist
			return;
		}
		try {
			// get the properties from the settings file.
			Properties properties = Resources.getProperties(this.settingsFile.getPath());
			if (properties == null) {
				// no properties has been read
				return;
			}
			settingsItem = new SettingsItem();
			// The type of the ommta-file
			String subType = properties.getProperty("SubType");

			if (subType != null) {
				settingsItem.setSubType(subType);
			} else {
				// Only a missing key gets the default here. An empty value is kept, unlike
				// getSubType, which also maps blank values to "Selected".
				settingsItem.setSubType("Selected");
			}
			// The start cap mode
			String startCapMode = properties.getProperty("StartCapMode");
			if (startCapMode != null) {
				settingsItem.setStartCapMode(startCapMode);
			} else {
				settingsItem.setStartCapMode("CAP_TO_ZERO");
			}

			// The end cap mode
			String endCapMode = properties.getProperty("EndCapMode");
			if (endCapMode != null) {
				settingsItem.setEndCapMode(endCapMode);
			} else {
				settingsItem.setEndCapMode("CAP_TO_ZERO");
			}
			

			// read the interpolation method
			String method = properties.getProperty("InterpolationMethod");
			if (method != null) {
				settingsItem.setInterpolationMethod(method);
			} else {
				settingsItem.setInterpolationMethod("CURVED");
			}
		} catch (Exception e) {
            Message.printError("SettingsManager",
                    e, 
                    "Error reading settings-item.");
			return;
		}
	}
	
	/**
	 * This method adjusts properties files.
	 */
	public static void setProperties(File file, String subType) {
		try {
			// Nothing is created for a missing file. Keys already present are kept and only absent
			// ones are filled, so subType is used only when the file has no SubType.
			if (file.exists() == false) {
				// the properties file does not exist
				return;
			}
			// get properties
			Properties properties = Resources.getProperties(file.getPath());
			if (properties == null) {
				// When the file cannot be read, it is rewritten with just these four keys.
				properties = new Properties();
			}
			// the type of the ommta-file
			if (properties.getProperty("SubType") == null) {
				properties.setProperty("SubType", subType);
			}
			// The start cap mode will be set to 'CAP_TO_ZERO'.
			if (properties.getProperty("StartCapMode") == null) {
				properties.setProperty("StartCapMode", "CAP_TO_ZERO");
			}
			// The end cap mode will be set to 'CAP_TO_ZERO'.
			if (properties.getProperty("EndCapMode") == null) {
				properties.setProperty("EndCapMode", "CAP_TO_ZERO");
			}
			// Set the method of interpolation by default to the 'CURVED' method 
			if (properties.getProperty("InterpolationMethod") == null) {
				properties.setProperty("InterpolationMethod", "CURVED");
			}
			Message.print("SettingsManager", "Copy properties file to target '" 
									+ file.getPath() + "'");
			Resources.setProperties(file.getPath(), 
					properties, "Orbit Mobile Mapping Trajectory Adjustment");
		} catch (Exception e) {
            Message.printError("SettingsManager",
                    e, 
                    "Error while set properties file");
			return;
		}
	}
	
	
	/**
	 * Get the settings-item.
	 * 
	 * @return The settings-item.
	 */
	public SettingsItem getSettingsItem() {
		return settingsItem;
	}
	
	/**
	 * Set a settings-item and save it to the settings file.
	 * 
	 * @param settingsItem
	 *            The settings-item to be set.
	 */
	public void addSettingsItem(SettingsItem settingsItem) {
		Message.print("SettingsManager", "Add settings-item");
		// The item is stored as given and written out at once.
		this.settingsItem = settingsItem;
		// store the item in the settings file.
		saveSettingsItem();
	}
	
	/**
	 * This saves the settings-item to file.
	 */
	public void saveSettingsItem() {
		if (settingsFile == null) {
			// there is no settings file
			return;
		}
		// Without a file or an item nothing is written.
		if (settingsItem == null) {
			// there is no settings-item set 
			return;
		}
		try {
			// Built from scratch with only the four keys; null fields are left out rather than
			// written with defaults.
			Properties properties = new Properties();
			// The type of the ommta-file,
			String subType = settingsItem.getSubType();
			if (subType != null) {
				properties.setProperty("SubType", subType);
			}
			// the start Cap Mode
			String startCapMode = settingsItem.getStartCapMode();
			if (startCapMode != null) {
				properties.setProperty("StartCapMode", startCapMode);
			}
			// The end Cap Mode
			String endCapMode = settingsItem.getEndCapMode();
			if (endCapMode != null) {
				properties.setProperty("EndCapMode", endCapMode);
			}
			// the method of interpolation
			String method = settingsItem.getInterpolationMethod();
			if (method != null) {
				properties.setProperty("InterpolationMethod", method);
			}
			// store the properties in the settings file.
			Resources.setProperties(settingsFile.getPath(), 
					properties, "Orbit Mobile Mapping Trajectory Adjustment");
		} catch (Exception e) {
            Message.printError("SettingsManager",
                    e, 
                    "Error saving settings-item");
		}
	}
	
	
	/**
	 * Reading the 'SubType' of an ommta-file.
	 * 
	 * @param fileOmmta
	 *            The ommta-file.
	 * 
	 * @return The type of the ommta-file or 'Selected' if no 'SubType' is
	 *         specified.
	 */
	public static String getSubType(File fileOmmta) throws Exception {
		// get the properties of the ommta-fille
		Properties properties = Resources.getProperties(fileOmmta.getPath());
		if (properties == null) {
			return "Selected";
		}
		String subType = properties.getProperty("SubType");
		// A blank value counts as absent.
		if (subType == null || subType.trim().length() == 0) {
			// set the default value
			subType = "Selected";
		}
		return subType;
	}
	
	/**
	 * Get the start cap mode and end cap mode.
	 * 
	 * @return Array with size 2.
	 */
	public static String[] getCapModes(File file) throws Exception {
		// get the properties of the ommta-fille
		Properties properties = Resources.getProperties(file.getPath());
		if (properties == null) {
			// Index 0 is the start cap mode and index 1 the end cap mode, the same order as below.
			String[] capModes = new String[] {"CAP_TO_ZERO", 
    				                          "CAP_TO_ZERO"};
			return capModes;
		}
		// start cap mode
		String startCapMode = properties.getProperty("StartCapMode");
		if (startCapMode == null || startCapMode.trim().length() == 0) {
			// set the default value
			startCapMode = "CAP_TO_ZERO";
		}
		// end cap mode
		String endCapMode = properties.getProperty("EndCapMode");
		if (endCapMode == null || endCapMode.trim().length() == 0) {
			// set the default value
			endCapMode = "CAP_TO_ZERO";
		}
		
		String[] capModes = new String[] {startCapMode, 
				                          endCapMode};
		return capModes;
	}
	
	/**
	 * Get the method of interpolation.
	 */
	public static String getInterpolationMethod(File file) throws Exception {
		// get the properties of the ommta-fille
		Properties properties = Resources.getProperties(file.getPath());
		if (properties == null) {
			return "CURVED";
		}
		// the interpolation method
		String method = properties.getProperty("InterpolationMethod");
		// Blank counts as absent, the same default rule as the constructor's missing-key case.
		if (method == null || method.trim().length() == 0) {
			// set the default value
			method = "CURVED";
		}
		return method;
	}

}
