/*
 * Runs a point cloud detection from the command line. It first requires a valid license, then the
 * two arguments 'source_properties_file' and 'source_parameters_file'. Each must name an existing
 * file, with an ini and an xml extension respectively. The properties fill a
 * PointCloudDetectionDataType built without a control panel, and the parameters map goes with that
 * data type to AnalyzePointCloudDetection.analyze. Each failed check prints an error and returns
 * at once, so later steps run only after every earlier check has passed.
 */
package com.torvibex.app.ext.point_cloud_detection.analyze;

import com.torvibex.app.ext.point_cloud_detection.control.ControlPanel;
import com.torvibex.app.ext.point_cloud_detection.datatype.PointCloudDetectionDataType;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseRequest;

import java.io.File;
import java.util.Properties;
import java.util.TreeMap;

/**
 * ToolPointCloudDetection is a tool that can be called by command line.
 * It detects objects into a point cloud.
 */
public final class ToolPointCloudDetection {

	/**
	 * Entry point of the command line tool.
	 */
	public static void main(String[] args) {
		// The outer try catches anything thrown by argument parsing, Start.init, the license
		// request or the file checks, so main reports the error instead of propagating it.
		try {
			// Arguments
			Arguments arguments = new Arguments(args);

			// Init
			Start.init(arguments);

			// Check Licence
			LicenseRequest licenseRequest = DetectorManager.getFullAutomatedLicenseRequest("Tool " + ControlPanel.POINT_CLOUD_DETECTION_NAME);
			// The license is checked before any argument is read; on failure the tool returns
			// without printing either the start or the done banner.
			if (!licenseRequest.isValid()) {
				Message.printError("ToolPointCloudDetection", "No '" + ControlPanel.POINT_CLOUD_DETECTION_NAME + "' license");
				return;
			}

			// Begin
			Message.print("ToolPointCloudDetection", "-- Start '" + ControlPanel.POINT_CLOUD_DETECTION_NAME + "' --");

			// Display Arguments
			Message.print("ToolPointCloudDetection", "Arguments = " + arguments.toString());

			// Check source properties file argument
			String source_properties_file;
			{

				// Gets argument
				source_properties_file = arguments.getValue("source_properties_file");

				// Checks argument
				if ((source_properties_file == null) || (source_properties_file.trim().length() == 0)) {

					// Message
					Message.printError("ToolPointCloudDetection", "No argument 'source_properties_file' found!");
					// A value of only spaces counts as missing, e.g. "  " trims to length 0; the
					// parameters argument below follows the same rule.
					return;
				}
			}

			// Check source parameters file argument
			String source_parameters_file;
			{

				// Gets argument
				source_parameters_file = arguments.getValue("source_parameters_file");

				// Checks argument
				if ((source_parameters_file == null) || (source_parameters_file.trim().length() == 0)) {

					// Message
					Message.printError("ToolPointCloudDetection", "No argument 'source_parameters_file' found!");
					return;
				}
			}

			// Properties and Parameters files
			File propertiesFile = new File(source_properties_file);
			// Relative paths resolve against the working directory, which is why the absolute
			// paths are logged and used for the existence and extension checks.
			File parametersFile = new File(source_parameters_file);

			// Display properties and parameters files
			Message.print("ToolPointCloudDetection", "Source properties file = " + propertiesFile.getAbsolutePath());
			Message.print("ToolPointCloudDetection", "Source parameters file = " + parametersFile.getAbsolutePath());

			// Checks properties file
			if (!FileSystem.exists(propertiesFile.getAbsolutePath())) {

				// Message
				Message.printError("ToolPointCloudDetection", "Source properties file not exists!");

				// Returns
				return;
			}

			// Checks properties file format
			if (!Files.hasExtension(propertiesFile.getAbsolutePath(), "ini")) {

				// Message
				Message.printError("ToolPointCloudDetection", "Source properties file has no ini format!");

				// Returns
				return;
			}

			// Checks parameters file
			if (!FileSystem.exists(parametersFile.getAbsolutePath())) {

				// Message
				Message.printError("ToolPointCloudDetection", "Source parameters file not exists!");

				// Returns
				return;
			}

			// Checks parameters file format
			if (!Files.hasExtension(parametersFile.getAbsolutePath(), "xml")) {

				// Message
				Message.printError("ToolPointCloudDetection", "Source parameters file has no xml format!");

				// Returns
				return;
			}

			// Execute
			try {

				// Read properties file
				Properties properties = Resources.getProperties(propertiesFile.getPath());
				// A null properties result is reported but does not end the run early, so the done
				// banner below is still printed; the same holds for null parameters.
				if (properties == null) {
					Message.printError("ToolPointCloudDetection", "No properties found!");
				} else {
					Message.print("ToolPointCloudDetection", "We have properties : " + properties);

					// Read parameters file
					TreeMap parameters = PropertiesUtils.getSavedParameters(parametersFile.getPath());
					if (parameters == null) {
						Message.printError("ToolPointCloudDetection", "No parameters found!");
					} else {
						PropertiesUtils.printParameters(parameters);

						// Open data type
						PointCloudDetectionDataType datatype = new PointCloudDetectionDataType(null);
						// The data type is created with a null control panel, so its panel-based
						// helpers return null or do nothing, and all of its settings come from the
						// properties just read.
						if (datatype.openProjectFromTool(properties)) {

							// Analyze
							boolean analyzed = AnalyzePointCloudDetection.analyze(datatype, parameters, null);
							if (analyzed) {
								Message.print("ToolPointCloudDetection", "Project has been analysed!");
							} else {
								Message.printError("ToolPointCloudDetection", "Project can't be analyzed!");
							}
						} else {
							Message.printError("ToolPointCloudDetection", "Project can't be opened!");
						}
					}
				}
			} catch (Exception ex) {
				// Errors while reading or analyzing are caught here, so the done banner still
				// prints, unlike the validation failures above, which return before it.
				Message.printError("ToolPointCloudDetection", ex, "Error while start this action.");
			}

			// End
			Message.print("ToolPointCloudDetection", "-- '" + ControlPanel.POINT_CLOUD_DETECTION_NAME + "' is done --");
		} catch (Exception ex) {
			// Reached only for exceptions thrown outside the inner try, i.e. during setup,
			// validation or banner printing.
			Message.printError("ToolPointCloudDetection", ex, "Error while start tool '" + ControlPanel.POINT_CLOUD_DETECTION_NAME + "'");
		}
	}
}
