/*
 * Imports a chosen photo-position file into the camera directories of an oblique project and
 * reports each camera's outcome as a Status. setProperties stores the source path under a key
 * built from a camera name. doImport then scans the project directory for subdirectories whose
 * names start with "planar" and looks up that same key for each one. For each camera that has a
 * source, the file is copied to import/import_locations.csv, opened through an Orbit client and,
 * when it is non-empty, copied into locations.ovt. Callers read the result only from the
 * StatusList, since nothing is returned.
 */
package com.torvibex.app.ext.oblique.project.local.wizard;

import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.ui.OrbitNaming;

import java.io.File;
import java.util.Properties;

import javax.swing.JLabel;

final class ImportPhotoPositions
{
	/**
	 * Success uses code 1 and failures use codes in the 100s; CANCELLED is recorded only when a
	 * progress monitor is passed in.
	 */
	public final static Code IMPORT_PHOTO_POSITIONS_OK = new Code(1, "Imported photo positions without error");
	public final static Code IMPORT_PHOTO_POSITIONS_EXCEPTION = new Code(101, "Imported photo positions with error");
	public final static Code IMPORT_PHOTO_POSITIONS_CANCELLED = new Code(105, "Cancelled");	
		
	public final static Code IMPORT_PHOTO_POSITIONS_SOURCE_NOT_FOUND = new Code(104, "Source file not found");
	public final static Code IMPORT_PHOTO_POSITIONS_EMPTY_OR_INVALID = new Code(106, "Source file is empty or not valid.");
	
	private ImportPhotoPositions()
	{
	}
		
	/**
	 * add information to properties to import the photo positions of this camera
	 * @param properties
	 * @param cameraName
	 * @param fileName
	 */
	public static void setProperties(Properties properties, String cameraName, String fileName)
	{
		// For camera "planar1" the key is "ImportPhotoPositions.planar1.FileNameSource"; doImport
		// builds the same key from directory names.
		String key = "ImportPhotoPositions."+cameraName+".FileNameSource";
		properties.setProperty(key, fileName);
	}
	
	/**
	 * import photo positions
	 * @param dataType
	 * @param properties
	 * @param statusList
	 * @param label
	 * @param monitor
	 */
	public static void doImport(ObliqueDataType dataType, Properties properties, StatusList statusList, JLabel label, ProgressMonitor monitor)
	{
		File projectDirectory = dataType.getProject().getProjectDirectory();
		// A missing project directory returns without adding any status, so the caller sees an
		// empty list and shows no message.
		if(!projectDirectory.exists())
		{
			return;
		}
		
		// File.listFiles gives no guaranteed order, so the order of cameras and of their statuses
		// is unspecified.
		for(File directory : projectDirectory.listFiles())
		{
			if(!directory.isDirectory())
			{
				continue;
			}
			
			boolean ok = false;

			String name = directory.getName();
			if(name.startsWith("planar"))
			{
				ok = true;
			}
			if(!ok)
			{
				continue;
			}
			
			String fileName = properties.getProperty("ImportPhotoPositions."+name+".FileNameSource", "");
			// A camera directory with no stored source only logs a warning and adds no status.
			if(fileName.length() == 0)
			{
				Message.printWarning("ImportPhotoPositions", "No photo position import for camera '"+name+"'");
				continue;
			}			
			
			try
			{
				label.setText(Settings.getLanguage("oblique.generic.import.photopositions.step.processing", "Processing..."));
				
				ProgressMonitor licenseMonitor = monitor;
				
				ProgressMonitor thisMonitor = monitor;
				
			    StatusList thisStatusList = statusList;
				Properties thisProperties = properties;
				
				
				ObliqueDataType thisDataType = dataType;
				
				
				String thisCameraName = name;
								
				File thisProjectDirectory = thisDataType.getProject().getProjectDirectory();
				// When the project or camera directory is missing, only an error is logged, and
				// the code below still records OK for this camera.
				if(!thisProjectDirectory.exists())
				{
					Message.printError("ImportPhotoPositions", "Project directory '"+thisProjectDirectory+"' not found");										
				}
				else
				{
					File thisCameraDirectory = new File(thisProjectDirectory, thisCameraName);
					if(!thisCameraDirectory.exists())
					{
						Message.printError("ImportPhotoPositions", "Camera directory '"+thisCameraDirectory+"' not found");
					}
					else
					{
						String fileNameSource = thisProperties.getProperty("ImportPhotoPositions."+thisCameraName+".FileNameSource", "");
						String fileNameProcess = new File(thisCameraDirectory, "/import/import_locations.csv").getPath();
						String fileNameTarget = new File(thisCameraDirectory, "/locations.ovt").getPath();
											
						Message.print("ImportPhotoPositions", "- Importing photo positions for camera '"+thisCameraName+"'");
						Message.print("ImportPhotoPositions", "Source file '"+fileNameSource+"' (exists: "+new File(fileNameSource).exists()+")");
						Message.print("ImportPhotoPositions", "Process file '"+fileNameProcess+"'");
						Message.print("ImportPhotoPositions", "Target file '"+fileNameTarget+"'");
						
						// check file
						File sourceFile = new File(fileNameSource);						
						// A missing source adds SOURCE_NOT_FOUND, but control still reaches the
						// OK/CANCELLED step below, so the camera then also gets OK.
						if(!sourceFile.exists())
						{
							Message.printWarning("ImportPhotoPositions", "Source photo location file '"+fileNameSource+"' not found");
							thisStatusList.add(new Status(ImportPhotoPositions.IMPORT_PHOTO_POSITIONS_SOURCE_NOT_FOUND, "Camera '"+thisCameraName+"'"));
						}
						else
						{										
							Message.print("ImportPhotoPositions", "Copying source file");
							
							// copy
							File targetFile = new File(fileNameProcess);
							// The client opens this copy inside the camera directory, not the
							// user's original file.
							Files.copyFile(sourceFile, targetFile, null);
							
							I_OrbitClient client = OrbitClientFactory.create();
							try
							{
							client.open();
							
							// import photo positions							
							I_DataSet sourceDataSet = client.openDataSet(fileNameProcess);														
							
							I_DataSet dataSet = null;
							// The nested finally blocks close both datasets before the client, and
							// they do so even when opening or copying throws.
							try
							{
							
							// A source with no objects adds EMPTY_OR_INVALID, and the target
							// dataset is then never opened.
							if(sourceDataSet.getObjectCount() > 0)
							{
								if(licenseMonitor != null)
								{
									licenseMonitor.newIndeterminateTask("Saving the photo positions");
								}
								
								dataSet = client.openDataSet(fileNameTarget);
								// The StatusList passed here is discarded, so any problems
								// reported by setContent do not reach the caller.
								dataSet.setContent(sourceDataSet, false, new StatusList());
							}
							else
							{
								thisStatusList.add(new Status(ImportPhotoPositions.IMPORT_PHOTO_POSITIONS_EMPTY_OR_INVALID, "Camera '"+thisCameraName+"'"));																											
							}
							
							}
							finally
							{
							if(dataSet != null)
							{
								dataSet.close();
							}
							if(sourceDataSet != null)
							{
								sourceDataSet.close();
							}										
							}
							}
							finally
							{
							client.close();
							}
							
							if(licenseMonitor != null)
							{
								licenseMonitor.finishTaskWithMessage(OrbitNaming.getDoneText());
							}
							
						}
					}
				}
				
				// thisMonitor and licenseMonitor both refer to the caller's monitor, so a null
				// monitor disables the progress tasks and the cancel checks together.
				if(thisMonitor != null)
				{
					// Cancellation is only checked after each camera and is recorded as a status.
					// The loop then stops without importing further cameras.
					if(thisMonitor.shouldCancel())
					{						
						Message.printWarning("ImportPhotoPositions", "Photo position import cancelled by user");
						statusList.add(new Status(ImportPhotoPositions.IMPORT_PHOTO_POSITIONS_CANCELLED, "Processing cancelled by user"));
						break;
					}
					else
					{
						statusList.add(new Status(ImportPhotoPositions.IMPORT_PHOTO_POSITIONS_OK, "Camera '"+name+"'"));
					}			
				}
				else
				{
					statusList.add(new Status(ImportPhotoPositions.IMPORT_PHOTO_POSITIONS_OK, "Camera '"+name+"'"));
				}				
			}
			catch (Exception exception)
			{
				Message.printError("ImportPhotoPositions", exception, "Error while importing photo positions");
				statusList.add(new Status(ImportPhotoPositions.IMPORT_PHOTO_POSITIONS_EXCEPTION, "Camera '"+name+"'"));
			}
		}						
	}
}
