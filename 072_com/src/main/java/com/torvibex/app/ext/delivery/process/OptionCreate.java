package com.torvibex.app.ext.delivery.process;

import com.torvibex.app.ext.consolidation.process.CreateNewOrbitRun;
import com.torvibex.app.ext.delivery.control.ControlCenter;
import com.torvibex.app.ext.delivery.datatype.DeliveryDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Process the option 'Create Orbit Mapping Resource'
 */
public final class OptionCreate
{
	/** Name of the option */
	public final static String OPTION_NAME = "Create Orbit Mapping Resource";
	
	/**
	 * Run the option "Create Orbit Mapping Resource"
	 * @param controlCenter Control center
	 * @param statusList Status list
	 * @param monitor Monitor
	 */
	public static void createOrbitRun(ControlCenter controlCenter, StatusList statusList, ProgressMonitor monitor)  
	{
		// Each check that fails adds one entry to statusList and ends the run. The checks run in
		// order, so only the first failure is reported.
		try	
		{
			// Retrieve the panorama viewer
			IPanoramaViewer panoramaViewer = controlCenter.getDeliveryExtension().getPanoramaViewer();
			if (panoramaViewer == null)
			{
				statusList.add(OptionTask.getStatus("No panorama viewer"));
				return;	
			}
			
			// Retrieve the data type data
			DeliveryDataType deliveryDataType = controlCenter.getDeliveryDataType();
			if (deliveryDataType == null)
			{
				statusList.add(OptionTask.getStatus("No data type"));
				return;	
			}

			// Retrieve and check the target location (directory)
			String targetLocation = deliveryDataType.getTargetLocation();
			// A location that is blank, whitespace-only or absent on disk is rejected before any
			// name check.
			if ((targetLocation == null) || (targetLocation.trim().length() == 0) || (!new File(targetLocation).exists()))
			{
				statusList.add(OptionTask.getStatus("No location for new Mapping Resource"));
				return;
			}
			
			// Retrieve and check the target name
			String targetName = deliveryDataType.getTargetName();
			// A name of only spaces is rejected. The untrimmed name is what builds the destination
			// path.
			if ((targetName == null) || (targetName.trim().length() == 0))
			{
				statusList.add(OptionTask.getStatus("No name for new Mapping Resource"));
				return;
			}
			
			// Check if the new OR should not have a name already used
			String checkName = panoramaViewer.checkRunAlreadyInUse(targetName, true);
			// A non-null result means the name is taken and null means it is free. The returned
			// text itself is not shown to the user.
			if (checkName != null)
			{
				statusList.add(OptionTask.getStatus("This name is already in use : " + targetName));
				return;
			}
			
			// Build the target directory path
			File destinationRunDirectory = new File(targetLocation, targetName); 
			Message.print("OptionCreate", "Directory of the new Mapping Resource is '" + destinationRunDirectory.getPath() + "'");

			// This check runs before the template lookup and the source type branch, so an
			// existing directory stops both branches and nothing is ever written into it.
			if (destinationRunDirectory.exists())
			{
				statusList.add(OptionTask.getStatus("The new Mapping Resource directory already exists"));
				return;
			}
			
			// The template is resolved before branching on source type, so a missing template
			// fails the run even for a source type that neither branch handles.
			File templateDirectory = ControlCenter.getTemplateDirectory(panoramaViewer, deliveryDataType.getTemplateName());
			if (templateDirectory == null)
			{
				statusList.add(OptionTask.getStatus("No template directory found"));
				return;
			}

			// Retrieve the Application login user
			String userLoginName = controlCenter.getDeliveryExtension().getApplication().getUserLoginName();

			// Retrieve the source type
			String sourceType = deliveryDataType.getSourceType();
			
			// Compute segment project, if needed
			if (sourceType.equals("Segment"))
			{
				// Retrieve the data type segment data
				Project segmentationRun = deliveryDataType.getSegmentRun();
				if (segmentationRun == null)
				{
					statusList.add(OptionTask.getStatus("No segment Mapping Resource"));
					return;	
				}

				// Retrieve the time range
				double[] timeRange = ControlCenter.getTimeRange(deliveryDataType); 
				if (timeRange == null)
				{
					statusList.add(OptionTask.getStatus("No time range"));
					return;	
				}
				
				// The segment branch passes the destination directory itself. The run taken from
				// the data type is not closed here.
				CreateNewOrbitRun.process(panoramaViewer, segmentationRun, timeRange,
						destinationRunDirectory, templateDirectory.getPath(),
						deliveryDataType.getTemplateCrs(), deliveryDataType.getTemplateCrs2(), deliveryDataType.getTemplateCameraHeight(), deliveryDataType.getTemplateTimestampOffset(),
						ControlCenter.getProperties(deliveryDataType),
						ControlCenter.getImageProperties(deliveryDataType),
						ControlCenter.getPointCloudProperties(deliveryDataType),
						statusList, monitor, userLoginName);
			}
			
			// Consolidation project, if needed
			else if (sourceType.equals("CatalogList"))
			{
				// Check if some catalog Mapping Resources are used
				if (!deliveryDataType.hasCatalogRuns())
					return;

				// Retrieve and check the catalog run files
				ProjectDeclaration[] catalogRuns = deliveryDataType.getCatalogRuns();
				// This is reached only when hasCatalogRuns() is true. Otherwise the branch has
				// already returned without adding any status entry. The file paths keep the order
				// of the declarations.
				String[] catalogRunFiles = new String[catalogRuns.length];
				for (int i=0 ; i<catalogRuns.length ; i++)
				{
					catalogRunFiles[i] = catalogRuns[i].getProjectFile();
				}
				// A non-null result is a message shown as given. Null means every file passed.
				String check = ControlCenter.checkRuns(catalogRunFiles);
				if (check != null)
				{
					statusList.add(OptionTask.getStatus(check));
					return;	
				}
				
				// Unlike the segment branch, this passes a file path built from the destination
				// directory by MoMaNames, plus the fence area.
				CreateNewOrbitRun.process(panoramaViewer, catalogRunFiles, MoMaNames.getNewOmrFile(destinationRunDirectory).getPath(),
						templateDirectory.getPath(),
						deliveryDataType.getTemplateCrs(), deliveryDataType.getTemplateCrs2(), deliveryDataType.getTemplateCameraHeight(), deliveryDataType.getTemplateTimestampOffset(),
						ControlCenter.getFenceArea(deliveryDataType), 
						ControlCenter.getProperties(deliveryDataType),
						ControlCenter.getImageProperties(deliveryDataType),
						ControlCenter.getPointCloudProperties(deliveryDataType),
						statusList, monitor, userLoginName);
			}
		}
		catch(Exception e)
		{
			// Any exception from the steps above, runtime ones included, is logged with its stack
			// trace and reduced to one generic status entry.
			Message.printError("OptionCreate", e, "Error while Create Orbit Mapping Resource");
			statusList.add(OptionTask.getStatus("Error while Create Orbit Mapping Resource"));
		}
	}

	/**
	 * Process option 'Create Orbit Mapping Resource' with a new OTR
	 * @param controlCenter Control center
	 * @param panoramaViewer Panorama viewer
	 * @param fileOTR OTR file
	 * @param destinationRunDirectory OR destination directory
	 * @param statusList Status list
	 * @param userLoginName Login name of the Application
	 * @param monitor Monitor
	 */
	public static void processTask(ControlCenter controlCenter, IPanoramaViewer panoramaViewer, File fileOTR, File destinationRunDirectory, StatusList statusList, String userLoginName, ProgressMonitor monitor)
	{
		// The task reads everything from fileOTR. destinationRunDirectory is used as given, with
		// no name or existence check here. Each failure is written both to the log and to
		// statusList.
		try
		{
			// Retrieve the source type
			String sourceType = DeliveryDataType.getSourceType(fileOTR);
			Message.print("OptionCreate", "SOURCE TYPE : " + sourceType);
			
			// Compute segmentation project
			// ****************************
			if (sourceType.equals("Segment"))
			{
				// Retrieve the segment Mapping Resource
				String segmentationRunFile = DeliveryDataType.getSegmentRunFile(fileOTR);
				// This method opens the run, so it also owns it. It is closed after processing and
				// on each failed time check below.
				Project segmentationRun = controlCenter.getDeliveryExtension().getRun(segmentationRunFile);
				if (segmentationRun == null)
				{
					Message.printError("OptionCreate", "No segment Mapping Resource found");
					statusList.add(OptionTask.getStatus("No segment Mapping Resource found"));
					return;
				}

				// Retrieve the selected template
				File templateDirectory = ControlCenter.getTemplateDirectory(panoramaViewer, DeliveryDataType.getTemplateName(fileOTR));
				if (templateDirectory == null)
				{
					Message.printError("OptionCreate", "No template directory found");
					statusList.add(OptionTask.getStatus("No template directory found"));
					segmentationRun.close();
					return;
				}

				// Retrieve the start time
				double startTime = DeliveryDataType.getSegmentStartTime(fileOTR);
				// A time of exactly 0 counts as missing, not as a bound. For example, start 0.0
				// with stop 3600.0 is refused here.
				if (startTime == 0)
				{
					Message.printError("OptionCreate", "Start time is '0.0'");
					statusList.add(OptionTask.getStatus("Start time is '0.0'"));
					segmentationRun.close();
					return;
				}
				Message.print("OptionCreate", "Start time : " + startTime);

				// Retrieve the stop time
				double stopTime = DeliveryDataType.getSegmentStopTime(fileOTR);
				if (stopTime == 0)
				{
					Message.printError("OptionCreate", "Stop time is '0.0'");
					statusList.add(OptionTask.getStatus("Stop time is '0.0'"));
					segmentationRun.close();
					return;
				}
				Message.print("OptionCreate", "Stop time : " + stopTime);

				// Start and stop form the two-element range that createOrbitRun takes from
				// ControlCenter.getTimeRange.
				try
				{
				CreateNewOrbitRun.process(panoramaViewer, segmentationRun, new double[]{startTime, stopTime}, destinationRunDirectory,
						templateDirectory.getPath(),
						DeliveryDataType.getTemplateCrs(fileOTR), DeliveryDataType.getTemplateCrs2(fileOTR),
						DeliveryDataType.getTemplateCameraHeight(fileOTR),
						DeliveryDataType.getTemplateTimestampOffset(fileOTR),
						ControlCenter.getProperties(fileOTR),
						ControlCenter.getImageProperties(fileOTR),
						ControlCenter.getPointCloudProperties(fileOTR),
						statusList, monitor, userLoginName);
				
				}
				finally
				{
					segmentationRun.close();
				}
			}
			
			// Compute consolidation project
			// *****************************
			else if (sourceType.equals("CatalogList"))
			{
				// Retrieve the selected template
				File templateDirectory = ControlCenter.getTemplateDirectory(panoramaViewer, DeliveryDataType.getTemplateName(fileOTR));
				if (templateDirectory == null)
				{
					Message.printError("OptionCreate", "No template directory found");
					statusList.add(OptionTask.getStatus("No template directory found"));
					return;
				}
			
				// Retrieve the project declarations
				String[] projectDeclarationIds = DeliveryDataType.getRunFiles(fileOTR);
				// An empty id list ends the task without any status entry.
				if (projectDeclarationIds.length == 0)
					return;
				
				// Retrieve and check the catalog project files
				ArrayList<String> projectDeclarationFileList = new ArrayList<>();
				// Ids resolve in order. The first unknown id or missing project file ends the
				// whole task, so a partial file list is never processed.
				for (int i=0 ; i<projectDeclarationIds.length ; i++)
				{
					String projectId = projectDeclarationIds[i];
					
					// Retrieve the project file associated to a declaration id
					ProjectDeclaration projectDeclaration = controlCenter.getDeliveryExtension().findRun(projectId);
					if (projectDeclaration != null)
					{
						// Retrieve the source Mapping Resource of this catalog Mapping Resource
						String projectDeclarationFile = projectDeclaration.getProjectFile();
						
						// Check if the OR exists (file).
						File file = new File(projectDeclarationFile);
						if (!file.exists())
						{
							Message.printError("OptionCreate", "Source Mapping Resource '" + projectDeclarationFile + "' not found");
							statusList.add(OptionTask.getStatus("Source Mapping Resource '" + projectDeclarationFile + "' not found"));
							return;
						}
						projectDeclarationFileList.add(projectDeclarationFile);
					}
					else
					{
						Message.printError("OptionCreate", "No catalog Mapping Resource found (" + projectId + ")");
						statusList.add(OptionTask.getStatus("No catalog Mapping Resource found (" + projectId + ")"));
						return;
					}
				}
				
				// The file order matches the id order in the task file.
				String[] projectFiles = projectDeclarationFileList.toArray(new String[0]);
				
				String check = ControlCenter.checkRuns(projectFiles);
				if (check != null)
				{
					statusList.add(OptionTask.getStatus(check));
					return;		
				}

				CreateNewOrbitRun.process(panoramaViewer, projectFiles, MoMaNames.getNewOmrFile(destinationRunDirectory).getPath(),
						templateDirectory.getPath(),
						DeliveryDataType.getTemplateCrs(fileOTR), DeliveryDataType.getTemplateCrs2(fileOTR), DeliveryDataType.getTemplateCameraHeight(fileOTR), DeliveryDataType.getTemplateTimestampOffset(fileOTR),
						ControlCenter.getFenceArea(fileOTR),
						ControlCenter.getProperties(fileOTR),
						ControlCenter.getImageProperties(fileOTR),
						ControlCenter.getPointCloudProperties(fileOTR),
						statusList, monitor, userLoginName);
			}
		}
		catch(Exception e)
		{
			Message.printError("OptionCreate", e, "Error while process option 'Create Orbit Mapping Resource'");
			statusList.add(OptionTask.getStatus("Error while process option 'Create Orbit Mapping Resource'"));
		}
	}
}
