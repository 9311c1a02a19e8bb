/*
 * Finds context-insights detectors on disk and manages the files that go with them. A detector is
 * any direct subdirectory of a location that holds a .pb file, and it is enriched from optional
 * metadata.xml, labels.xml and orbit.ini files beside it. The class also writes labels XML and
 * display names, builds and reads a job's .oci properties file, resolves the result file for each
 * job type, and allocates numbered job directories. All methods are static and share no state.
 * Most failures are caught, logged through Message, and returned as an empty list, null or false
 * instead of being thrown.
 */
package com.torvibex.detection.insight.detector;

import com.torvibex.detection.insight.InsightDetectorManager;
import com.torvibex.detection.insight.detector.model.ContextInsightsDetector;
import com.torvibex.detection.insight.detector.model.ContextInsightsLabel;
import com.torvibex.detection.insight.detector.model.ContextInsightsMetadata;
import com.torvibex.detection.insight.publics.InsightUtil;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ContextInsightsDetectorUtils {
	
	/*
	 * Parse the given labels_xml file.
	 */
	private static ArrayList<ContextInsightsLabel> parseLabels(String labels_xml, ProgressMonitor progressmonitor)
	{
		try
		{
			// The list is created before any reading, so an unreadable document or a missing root
			// returns an empty list, never null.
			ArrayList<ContextInsightsLabel> result = new ArrayList<ContextInsightsLabel>();
			Message.print("ContextInsightsDetectorUtils", "Reading xml document '" + labels_xml + "'");
			Document document = XMLDocuments.readDocument(labels_xml);
			if (document == null) return result;
			Element root = XMLDocuments.getDocumentElement(document);
			if (root == null) return result;
			Element[] list = XMLDocuments.getChildren2(root, "Label");
			int n = list.length;
			// The progress monitor is optional, and every use of it is guarded by a null check. n
			// sets the task length, so positions run from 0 to n-1.
			if (progressmonitor != null) progressmonitor.newTask("Read labels", 0d, n);
			for (int i = 0 ; i < n ; i++)
			{
				if (progressmonitor != null) progressmonitor.positionWithMessage(i, "Read labels " + (i + 1) + "/" + n);
				// Cancelling breaks out of the loop but still falls through to the return below,
				// so the labels read so far are kept. For example, a cancel seen at i=3 returns at
				// most three labels.
				if ((progressmonitor != null) && (progressmonitor.shouldCancel())) break;
				Element label = list[i];
				// A label needs an id that parses to a non-negative integer and a Name child. A
				// label that fails either check is skipped with a warning, so one bad entry does
				// not drop the rest.
				String label_id = label.getAttribute("id");
				if (label_id == null) Message.printWarning("ContextInsightsDetectorUtils", "No label id found!");
				else
				{
					// -1 is the fallback passed in, so the id < 0 test rejects negative ids and
					// any value for which that fallback comes back.
					int id = Numbers.getInteger(label_id, -1);
					if (id < 0) Message.printWarning("ContextInsightsDetectorUtils", "Wrong label id '" + label_id + "'!");
					else
					{
						String label_name = XMLDocuments.getChildValue(label, "Name", null);
						if (label_name == null) Message.printWarning("ContextInsightsDetectorUtils", "No label name found!");
						else
						{
							ContextInsightsLabel cil = new ContextInsightsLabel(id, label_name);
							result.add(cil);
						}
					}
				}
			}
			Message.print("ContextInsightsDetectorUtils", "Number of labels = " + result.size());
			return result;
		}
		catch(Exception e)
		{
			// Any exception discards the partial list and returns a fresh empty one.
			Message.printError("ContextInsightsDetectorUtils", e, "Error while get the context insights labels.");
			return new ArrayList<ContextInsightsLabel>();
		}
	}
	
	
	
	
	
	/*
	 * Write labels to the given labels_xml file.
	 */
	public static void writeLabels(String labels_xml, ArrayList<ContextInsightsLabel> labels, ProgressMonitor progressmonitor)
	{
		try
		{
			// The whole document is built in memory before anything is written, so an exception
			// while building leaves the target file untouched.
			Document document = XMLDocuments.newDocument();
			Element root = XMLDocuments.appendElement(document, "Labels", null);
			for (int i = 0 ; i < labels.size() ; i++)
			{
				ContextInsightsLabel cil = labels.get(i);
				Element label = XMLDocuments.appendElement(root, "Label", null);
				// The id is written as a decimal string in the id attribute that parseLabels reads
				// back. For example, label 5 named Car becomes <Label
				// id="5"><Name>Car</Name></Label> under <Labels>.
				label.setAttribute("id", "" + cil.getId());
				XMLDocuments.appendElement(label, "Name", cil.getName());
			}
			XMLDocuments.writeDocument(document, labels_xml, true);
		}
		catch(Exception e)
		{
			// Failures are only logged, so the caller gets no signal that the file was not
			// written.
			Message.printError("ContextInsightsDetectorUtils", e, "Error while write labels to xml file.");
		}
	}
	
	
	
	
	
	/*
	 * Parse the given metadata_xml file.
	 */
	private static ContextInsightsMetadata parseMetadata(String metadata_xml)
	{
		try
		{
			Message.print("ContextInsightsDetectorUtils", "Reading xml document '" + metadata_xml + "'");
			Document document = XMLDocuments.readDocument(metadata_xml);
			// Unlike parseLabels, this returns null on a missing document or root.
			// collectDetectors then attaches no metadata.
			if (document == null) return null;
			Element root = XMLDocuments.getDocumentElement(document);
			if (root == null) return null;
			// TaskType and SubTaskType are required, and either one missing rejects the whole
			// file. The five values read after them are optional and stored as null when absent.
			String task_type = XMLDocuments.getChildValue(root, "TaskType", null);
			if (task_type == null)
			{
				Message.printWarning("ContextInsightsDetectorUtils", "No TaskType found!");
				return null;
			}
			String sub_task_type = XMLDocuments.getChildValue(root, "SubTaskType", null);
			if (sub_task_type == null)
			{
				Message.printWarning("ContextInsightsDetectorUtils", "No SubTaskType found!");
				return null;
			}
			Message.print("ContextInsightsDetectorUtils", "We have detector with task type = " + task_type + "/" + sub_task_type);
			ContextInsightsMetadata result = new ContextInsightsMetadata(task_type, sub_task_type);
			result.setDateTime(XMLDocuments.getChildValue(root, "DateTime", null));
			result.setVersion(XMLDocuments.getChildValue(root, "Version", null));
			result.setComments(XMLDocuments.getChildValue(root, "Comments", null));
			result.setModel(XMLDocuments.getChildValue(root, "Model", null));
			result.setModelVersion(XMLDocuments.getChildValue(root, "ModelVersion", null));
			Element features = XMLDocuments.getChildElement(root, "Features");
			if (features != null)
			{
				Element[] list = XMLDocuments.getChildren2(features, "Feature");
				for (int i = 0 ; i < list.length ; i++)
				{
					Element feature = list[i];
					// Each Feature contributes its full text content, with no trimming or parsing.
					result.addFeature(feature.getTextContent());
				}
			}
			Element parameters2d = XMLDocuments.getChildElement(root, "Parameters2D");
			if (parameters2d != null)
			{
				Element[] list = XMLDocuments.getChildren2(parameters2d, null);
				for (int i = 0 ; i < list.length ; i++)
				{
					Element parameter = list[i];
					// The tag name of each element becomes the key and its text becomes the value.
					// For example, <Width>512</Width> adds Width -> "512".
					result.addParameter2D(parameter.getTagName(), parameter.getTextContent());
				}
			}
			Element parameters3d = XMLDocuments.getChildElement(root, "Parameters3D");
			if (parameters3d != null)
			{
				Element[] list = XMLDocuments.getChildren2(parameters3d, null);
				for (int i = 0 ; i < list.length ; i++)
				{
					Element parameter = list[i];
					String key = parameter.getTagName();
					String value = null;
					// A Scales element is flattened by joining its Scale texts with semicolons.
					// For example, Scale values 0.5, 1 and 2 give "0.5;1;2". With no Scale
					// children, value stays null and null is stored.
					if (key.equals("Scales"))
					{
						Element[] scales = XMLDocuments.getChildren2(parameter, "Scale");
						for (int j = 0 ; j < scales.length ; j++)
						{
							Element e = scales[j];
							String s = e.getTextContent();
							if (value == null) value = s;
							else value += ";" + s;
						}
					}
					else value = parameter.getTextContent();
					result.addParameter3D(key, value);
				}
			}
			Element remapping = XMLDocuments.getChildElement(root, "Remapping");
			if (remapping != null)
			{
				Element[] list = XMLDocuments.getChildren2(remapping, "Entry");
				for (int i = 0 ; i < list.length ; i++)
				{
					Element entry = list[i];
					String source = XMLDocuments.getChildValue(entry, "Source", null);
					String target = XMLDocuments.getChildValue(entry, "Target", null);
					// An entry lacking Source or Target is dropped without a warning.
					if ((source != null) && (target != null)) result.addRemapping(source, target);
				}
			}
			return result;
		}
		catch(Exception e)
		{
			// Any exception yields null, the same result as a missing required field.
			Message.printError("ContextInsightsDetectorUtils", e, "Error while get context insights metadata.");
			return null;
		}
	}
	
	
	
	
	
	/*
	 * Return true if the given directory has a pb file.
	 * Return false otherwise.
	 */
	private static boolean hasPbFile(File directory)
	{
		// Only the immediate entries are examined, and subdirectories are not searched.
		File[] list = directory.listFiles();
		for (int i = 0 ; i < list.length ; i++)
		{
			File f = list[i];
			if (f.isFile())
			{
				String ext = Files.getExtension(f.getPath());
				// The extension is compared case-insensitively, so model.PB counts as well. Only
				// regular files are considered.
				if (ext.equalsIgnoreCase("pb")) return true;
			}
		}
		return false;
	}
	
	
	
	
	
	/*
	 * Collect the detectors of the specified location.
	 * Only the direct sub-directories are searched.
	 */
	private static void collectDetectors(String location, ArrayList<ContextInsightsDetector> detectors) throws Exception
	{
		// A null location leaves the list empty without throwing.
		if (location == null) return;
		File root = new File(location);
		// An exception anywhere in this scan ends it. That includes the NullPointerException
		// raised when listFiles returns null for a location that is not a readable directory.
		// readDetectors logs the exception and keeps the detectors already added.
		File[] list = root.listFiles();
		for (int i = 0 ; i < list.length ; i++)
		{
			File directory = list[i];
			if (directory.isDirectory())
			{
				// A subdirectory without a .pb file is not a detector, even if it holds
				// metadata.xml or labels.xml.
				if (hasPbFile(directory))
				{
					// The detector is created from its path alone. The three side files are
					// optional and only enrich it, so a detector is added even when all three are
					// absent or fail to parse.
					ContextInsightsDetector detector = new ContextInsightsDetector(directory.getPath());
					File metadata_xml = new File(directory, "metadata.xml");
					if (metadata_xml.exists())
					{
						ContextInsightsMetadata metadata = parseMetadata(metadata_xml.getPath());
						if (metadata != null) detector.addMetadata(metadata);
					}
					File labels_xml = new File(directory, "labels.xml");
					if (labels_xml.exists())
					{
						ArrayList<ContextInsightsLabel> labels = parseLabels(labels_xml.getPath(), null);
						// parseLabels returns an empty list on errors, and that list is still
						// attached.
						detector.addLabels(labels);
					}
					File orbit_ini = new File(directory, "orbit.ini");
					if (orbit_ini.exists())
					{
						Properties properties = Resources.getProperties(orbit_ini.getPath());
						if (properties != null)
						{
							Object object = properties.get("DisplayName");
							if (object != null)
							{
								String display_name = (String)object;
								// A blank or whitespace-only DisplayName is ignored, so
								// writeDisplayName with null (stored as "") effectively clears a
								// custom name.
								if (display_name.trim().length() > 0) detector.setDisplayName(display_name);
							}
						}
					}
					// Detectors are added in the order listFiles returns, and that order is not
					// guaranteed.
					detectors.add(detector);
				}
			}
		}
	}
	
	
	
	
	
	/*
	 * Returns all detectors of the specified location.
	 */
	public static ArrayList<ContextInsightsDetector> readDetectors(String location)
	{
		Message.print("ContextInsightsDetectorUtils", "Try to read context insights detectors from location '" + location + "'");
		ArrayList<ContextInsightsDetector> result = new ArrayList<ContextInsightsDetector>();
		// Exceptions are caught here, so callers always get a list, possibly a partial one.
		try { collectDetectors(location, result); }
		catch(Exception e) { Message.printError("ContextInsightsDetectorUtils", e, "Error while reading the context insights detectors"); }
		Message.print("ContextInsightsDetectorUtils", "Number of context insights detectors = " + result.size());
		return result;
	}
	
	
	
	
	
	/**
	 * Returns all labels of the given labels xml file.
	 */
	public static ArrayList<ContextInsightsLabel> readLabels(String location, ProgressMonitor progressMonitor)
	{
		// The monitor may be null. On any error the result is an empty list.
		return parseLabels(location, progressMonitor);
	}
	
	
	
	
	
	/*
	 * Write a new display name.
	 */
	public static boolean writeDisplayName(File directory, String display_name)
	{
		if (directory == null) return false;
		try
		{
			Message.print("ContextInsightsDetectorUtils", "Write new display name " + display_name + " to '" + directory + "'");
			
			File orbit_ini = new File(directory, "orbit.ini");
			
			Properties properties = null;
			// An existing orbit.ini is loaded first, so its other keys survive the rewrite.
			// Otherwise a new Properties holding only DisplayName is written. If getProperties
			// returns null, the setProperty call throws, and the method returns false.
			if (orbit_ini.exists())
			{
				properties = Resources.getProperties(orbit_ini.getPath());
				if (display_name == null) display_name = "";
				properties.setProperty("DisplayName", display_name);
			}
			else
			{
				properties = new Properties();
				if (display_name == null) display_name = "";
				properties.setProperty("DisplayName", display_name);
			}
			// The whole file is rewritten. True means only that no exception occurred.
			Resources.setProperties(orbit_ini.getPath(), properties, "Orbit Context Insights");
			return true;
		}
		catch(Exception e)
		{
			Message.printError("ContextInsightsDetectorUtils", e, "Error while write the display name.");
			return false;
		}
	}
	
	
	
	
	
	/**
	 * Return the result file corresponding to the given job type.
	 */
	public static File getResultFile(String job_type, File job_directory)
	{
		if ((job_type == null) || (job_directory == null)) return null;
		if (job_type.equals(InsightDetectorManager.JOB_TYPE_IMAGE_2D_OBJECT))
		{
			// The context scene file from InsightUtil is preferred when it exists. Otherwise the
			// fixed-name file in the job directory is returned even if it does not exist, so
			// callers must check exists() themselves.
			File ci_scene_file = InsightUtil.getContextSceneFile(job_directory, "objects2D");
			if (ci_scene_file.exists()) return ci_scene_file;
			else
			{
				File file = new File(job_directory, "Objects2D.xml");
				return file;
			}
		}
		else if (job_type.equals(InsightDetectorManager.JOB_TYPE_IMAGE_2D_SEGMENTATION))
		{
			File ci_scene_file = InsightUtil.getContextSceneFile(job_directory, "segmentation2D");
			if (ci_scene_file.exists()) return ci_scene_file;
			else
			{
				File file = new File(job_directory, "Segmentation2D.xml");
				return file;
			}
		}
		else if (job_type.equals(InsightDetectorManager.JOB_TYPE_POINTCLOUD_3D_SEGMENTATION))
		{
			// The same preference applies to the 3D segmentation job type: the InsightUtil file
			// first, then the fixed-name .opc file.
			File file = InsightUtil.getSegmentedPointCloudFile(job_directory);
			if (file.exists()) return file;
			else
			{
				File file2 = new File(job_directory, "Insights_SegmentedPointCloud.opc");
				return file2;
			}
		}
		// A job type matching none of the three constants yields null.
		return null;
	}
	
	
	
	
	
	/**
	 * Get the job type of the specified properties.
	 */
	public static String getJobType(Properties properties)
	{
		// This returns null when the key is absent. properties must not be null. The key matches
		// the one written by getOciProperties, as do the keys used by the four getters below.
		String job_type = properties.getProperty("job_type", null);
		return job_type;
	}
	
	
	
	
	
	/**
	 * Get the detector location of the specified properties.
	 */
	public static String getDetectorLocation(Properties properties)
	{
		String detector_location = properties.getProperty("detector_location", null);
		return detector_location;
	}
	
	
	
	
	
	/**
	 * Get the omr filename of the specified properties.
	 */
	public static String getOmrFileName(Properties properties)
	{
		String omr_filename = properties.getProperty("omr_filename", null);
		return omr_filename;
	}
	
	
	
	
	
	/**
	 * Get the opc-file filename of the specified properties.
	 */
	public static String getOpcFileName(Properties properties)
	{
		String opc_filename = properties.getProperty("opc_filename", null);
		return opc_filename;
	}
	
	
	
	
	
	/**
	 * Get the target location of the specified properties.
	 */
	public static String getTargetLocation(Properties properties)
	{
		String target_location = properties.getProperty("target_location", null);
		return target_location;
	}
	
	
	
	
	
	/**
	 * Return a Properties object corresponding to the oci properties.
	 */
	public static Properties getOciProperties(String job_type, String detector_location, String omr_filename, String opc_filename, String target_location)
	{
		Properties properties = new Properties();
		// job_type and detector_location are required. Properties.setProperty throws
		// NullPointerException for a null value. The three optional values are skipped when null,
		// so their getters later return null.
		properties.setProperty("job_type", job_type);
		properties.setProperty("detector_location", detector_location);
		if (omr_filename != null) properties.setProperty("omr_filename", omr_filename);
		if (opc_filename != null) properties.setProperty("opc_filename", opc_filename);
		if (target_location != null) properties.setProperty("target_location", target_location);
		return properties;
	}
	
	
	
	
	
	/*
	 * Return the oci file of the given job directory.
	 */
	private static File getOciFile(File job_directory)
	{
		// One fixed file name is used, so createOciFile and getDetectorNameFromOciFile always
		// address the same file in a job directory.
		return new File(job_directory, "Orbit.ContextInsights.oci");
	}
	
	
	
	
	
	/**
	 * This method create the oci file in the given job directory.
	 */
	public static boolean createOciFile(File job_directory, Properties oci_properties)
	{
		if ((job_directory == null) || (oci_properties == null)) return false;
		try
		{
			File oci_file = getOciFile(job_directory);
			String path = oci_file.getPath();
			// An existing oci file is overwritten.
			Resources.setProperties(path, oci_properties, "Orbit Context Insights");
			return true;
		}
		catch(Exception e)
		{
			Message.printError("ContextInsightsDetectorUtils", e, "Error while create oci file.");
			return false;
		}
	}
	
	
	
	
	
	/**
	 * The given "path" corresponds to an oci file.
	 * This method transform this oci file to a Properties object.
	 * Return null if an error occurred.
	 */
	public static Properties getPropertiesWithOciFile(String path)
	{
		if (path == null) return null;
		try
		{
			Properties properties = Resources.getProperties(path);
			return properties;
		}
		catch(Exception e)
		{
			Message.printError("ContextInsightsDetectorUtils", e, "Error while get properties with oci file.");
			return null;
		}
	}
	
	
	
	
	
	/**
	 * Using the directory of a job, we want to know the detector.
	 * Return null if not found.
	 */
	public static String getDetectorNameFromOciFile(File directory)
	{
		if (directory == null) return null;
		try
		{
			File oci_file = getOciFile(directory);
			// A job directory without an oci file returns null without logging.
			if (oci_file.exists() == false) return null;
			Properties properties = Resources.getProperties(oci_file.getPath());
			if (properties == null) return null;
			String detector_path = getDetectorLocation(properties);
			if ((detector_path == null) || (detector_path.trim().length() == 0)) return null;
			File detector_location = new File(detector_path);
			// Only the last path component is returned. For example, a detector_location of
			// /data/detectors/roads gives "roads".
			String detector_name = detector_location.getName();
			return detector_name;
		}
		catch(Exception e)
		{
			Message.printError("ContextInsightsDetectorUtils", e, "Error while get detector name from oci file.");
			return null;
		}
	}
	
	
	
	
	
	/**
	 * Create and return a new job directory (i.e. contextinsights_job_01).
	 * We limit to max=99 job directories.
	 * Return null when an error occurred.
	 */
	public static File createJobDirectory(File root_directory, String dialog_title)
	{
		File result = null;
		// The directory listing is taken once, and every candidate name is checked against this
		// snapshot. A null listing returns null without any dialog.
		File[] list = root_directory.listFiles();
		if (list == null) return null;
		// Names are zero-padded to two digits: 1 gives contextinsights_job_01, 9 gives _09, and 10
		// gives _10.
		String job_name = "contextinsights_job_0" + 1;
		int i = 1;
		while(true)
		{
			boolean job_directory_exists = false;
			for (int j = 0 ; j < list.length ; j++)
			{
				File f = list[j];
				// Only directories block a name. A plain file with the candidate name passes this
				// check, and mkdir below then fails for it, which shows the second error dialog.
				if (f.isDirectory())
				{
					String name = f.getName();
					if (name.equals(job_name))
					{
						job_directory_exists = true;
						break;
					}
				}
			}
			// The first free number wins, so gaps are reused. For example, with _01 and _03
			// present, _02 is chosen.
			if (job_directory_exists == false)
			{
				String path = root_directory.getPath() + "/" + job_name;
				result = new File(path);
				break;
			}
			i++;
			// i reaches 100 only after _01 through _99 are all taken, which ends the search with a
			// logged error and a dialog.
			if (i == 100)
			{
				result = null;
				break;
			}
			else if (i >= 10) job_name = "contextinsights_job_" + i;
			else job_name = "contextinsights_job_0" + i;
		}
		if (result == null)
		{
			Message.printError("ContextInsightsDetectorUtils", "Number of 'job' directory can not be larger than 100 (" + dialog_title + ").");
			MessageDialog.showErrorDialog(null, Settings.getLanguage("uif.manage.job.error.dialog.message1", "Number of 'job' directory can not be larger than 100."), dialog_title);
			return null;
		}
		// mkdir creates only the last path element and returns false if it already exists or
		// cannot be created. Both cases lead to the second error dialog and a null result.
		boolean success = result.mkdir();
		if (success == false) result = null;
		if (result == null)
		{
			Message.printError("ContextInsightsDetectorUtils", "Error while create 'job' directory (" + dialog_title + ")!");
			MessageDialog.showErrorDialog(null, Settings.getLanguage("uif.manage.job.error.dialog.message2", "Error while create 'job' directory!"), dialog_title);
			return null;
		}
		return result;
	}
}
