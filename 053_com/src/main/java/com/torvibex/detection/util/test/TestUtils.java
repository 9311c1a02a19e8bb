/*
 * Supports a detection test run through a "test" folder under the inputs directory. setTestMessage
 * stores a message in a test.ini properties file there, and showPopupWithTestMessage later reads
 * it back into an HTML info dialog, falling back to a "detected" message. getTestMessageIfOk and
 * getTestMessageIfNotOk merge the values of a response map into one string. The remaining helpers
 * create or empty the folder and write a parameters file through PropertiesUtils.
 */
package com.torvibex.detection.util.test;

import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Functions and constants for test utils.
 *
 */
public class TestUtils {

        public static File getTestDirectory(File inputsDirectory) {
                return new File(inputsDirectory, "test");
        }
	
        /**
         * mkdir creates only the last level, so inputsDirectory must already exist for the folder
         * to appear.
         */
        public static void checkTestDirectory(File inputsDirectory) {
                File dir = getTestDirectory(inputsDirectory);
                if (!dir.exists()) {
                        dir.mkdir();
                }
        }

        private static File getTestIniFile(File inputsDirectory) {
        	File dir = getTestDirectory(inputsDirectory);
        	return new File(dir, "test.ini");
        }
	
	/**
	 * Save the parameters file for the specified directory.
	 */
	public static void saveParametersFile(File dir, TreeMap<String, Object> params ) {
		File file = PropertiesUtils.getParametersFile(dir);
		PropertiesUtils.createAndWritePropertiesFile(file.getPath(), params);
	}	
	
	/**
	 * Remove all files from the test directory.
	 */
	public static void deleteTestDirectory(File inputsDirectory) {
		File dir = TestUtils.getTestDirectory(inputsDirectory);
		Message.print("TestUtils", "Clear the 'test' directory");
		DetectionUtils.removeFilesInDirectory(dir);
	}
	
	/**
	 * Set the specified message to the test directory.
	 */
	public static void setTestMessage(File inputsDirectory, String message) throws Exception {
	        Message.print("TestUtils", "TEST MESSAGE : " + message);
	        // A null message is only logged and leaves any earlier test.ini untouched.
	        if (message != null) {
	                File file = getTestIniFile(inputsDirectory);
	                Properties prop = new Properties();
	                prop.setProperty("message", message);
	                Resources.setProperties(file.getPath(), prop, "Orbit Test");
	        }
	}
	
	/**
	 * Get the message from the test with the exact message!
	 */
	public static String getTestMessageIfOk(Map<String, Object> responseParameters) {
		String response = "";
		Message.print("TestUtils", "Response parameters : "+responseParameters.size());
		if (responseParameters.size() > 0) {
			ArrayList<String> list = new ArrayList<String>();
			// Values are deduplicated in the map's key order and joined with no separator, so
			// {a:"X", b:"Y", c:"X"} yields "XY" for an ordered map.
			for (String key : responseParameters.keySet()) {
				String value = responseParameters.get(key).toString();
				Message.print("TestUtils", "Test message = " + value);
				if (!list.contains(value)) {
					list.add(value);
				}
			}
			for (int i=0 ; i<list.size() ; i++) {
				response += list.get(i);
			}
		}
		// An empty map, or values that join to whitespace only, returns null instead of an empty
		// string.
		if (response.trim().length() == 0) {
			return null;
		}
		return response;
	}
	
	/**
	 * Get the message from the test that is no ok.
	 */
	public static String getTestMessageIfNotOk(Map<String, Object> responseParameters) {
		Message.print("TestUtils", "Response parameters : "+responseParameters.size());
		// Unlike getTestMessageIfOk, an empty map gives a fixed text, while values that join to
		// whitespace are returned as they are.
		if (responseParameters.size() == 0) {
			// We don't have response!
			return "No response message!";
		}
		ArrayList<String> list = new ArrayList<String>();
		for (String key : responseParameters.keySet()) {
			String value = responseParameters.get(key).toString();
			Message.print("TestUtils", "Test message = " + value);
			if (!list.contains(value)) {
				list.add(value);
			}
		}
		String response = "";
		for (int i=0 ; i<list.size() ; i++) {
			response += list.get(i);
		}
		return response;
	}

	
	/**
	 * Read the input directory with the test parameters and
	 * show a popup window with the information if exists.
	 */
	public static void showPopupWithTestMessage(File inputsDirectory) {
		try {
			File file = getTestIniFile(inputsDirectory);
			if (file.exists()) {
				Properties prop = Resources.getProperties(file.getPath());
				if (prop != null) {
					String message = prop.getProperty("message", null);
					if (message != null) {
						// The dialog shows HTML, where plain newlines would collapse, so they
						// become line breaks; the 300px paragraph width makes long text wrap.
						message = message.replace("\n", "<br/>");
                        MessageDialog.showInfoDialog(null,
							"<html><p style='width: 300px;'>"+message+"</p></html>",
							Settings.getLanguage("core_uif.detector.test.title", "Test result"));
                        // Returning here skips the default dialog below, which is shown only when
                        // there is no test.ini or it has no message.
                        return;
					}
				}
			}
			MessageDialog.showInfoDialog(null, 
							Settings.getLanguage("core_uif.detector.test.message", "Feature is detected!"),
							Settings.getLanguage("core_uif.detector.test.title", "Test result"));
		} catch (Exception e) {
        	Message.printError("TestUtils", e, "Error while show the test message.");
		}
	}

}
