package com.torvibex.app.ext.delivery.process;

import com.torvibex.app.ext.consolidation.process.ExportToNewRun;
import com.torvibex.app.ext.delivery.control.ControlCenter;
import com.torvibex.app.ext.delivery.datatype.DeliveryDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Process the option 'Export to Mapping Resource'
 */
public final class OptionExport
{
	/** Name of the option */
	public final static String OPTION_NAME = "Export to Mapping Resource";

	/**
	 * Run the option "Export to Mapping Resource"
	 * @param controlCenter Control center
	 * @param statusList Status list
	 * @param monitor Monitor
	 */
	public static void exportToRun(ControlCenter controlCenter, StatusList statusList, ProgressMonitor monitor)
	{
		// The checks mirror OptionCreate, but the destination directory is checked inside each
		// branch and no template is looked up.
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
			if ((targetLocation == null) || (targetLocation.trim().length() == 0) || (!new File(targetLocation).exists()))
			{
				statusList.add(OptionTask.getStatus("No location for new Mapping Resource"));
				return;
			}
			
			// Retrieve and check the target name
			String targetName = deliveryDataType.getTargetName();
			if ((targetName == null) || (targetName.trim().length() == 0))
			{
				statusList.add(OptionTask.getStatus("No name for new Mapping Resource"));
				return;
			}
			
			// Check if the new OR should not have a name already used
			String checkName = panoramaViewer.checkRunAlreadyInUse(targetName, true);
			// A non-null result means the name is taken and null means it is free.
			if (checkName != null)
			{
				statusList.add(OptionTask.getStatus("This name is already in use : " + targetName));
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

				// Build the destination Orbit Run directory path
				File destinationRunDirectory = new File(targetLocation, targetName); 
				// In the segment branch the destination check comes after the run and time range
				// checks, so those errors are reported first.
				Message.print("OptionExport", "Directory of the new Mapping Resource is '" + destinationRunDirectory.getPath() + "'");

				// Check if the output Orbit Run directory should not have the same name as an existing one
				if (destinationRunDirectory.exists())
				{
					statusList.add(OptionTask.getStatus("The new Mapping Resource directory already exists"));
					return;
				}
				
				// The run taken from the data type is not closed here.
				ExportToNewRun.process(panoramaViewer, segmentationRun, timeRange, destinationRunDirectory, 
						ControlCenter.getProperties(deliveryDataType),
						ControlCenter.getImageProperties(deliveryDataType),
						ControlCenter.getPointCloudProperties(deliveryDataType),
						statusList, monitor, userLoginName);
			}
			
			// Consolidation project, if needed
			else if (sourceType.equals("CatalogList"))
			{
				// Build the destination Orbit Run directory path
				File destinationRunDirectory = new File(targetLocation, targetName); 
				// In the catalog branch the destination check comes before hasCatalogRuns(). An
				// existing directory is therefore reported even when no catalog runs are set,
				// while no catalog runs returns with no status entry.
				Message.print("OptionExport", "Directory of the new Mapping Resource is '" + destinationRunDirectory.getPath() + "'");

				// Check if the output Orbit Run directory should not have the same name as an existing one
				if (destinationRunDirectory.exists())
				{
					statusList.add(OptionTask.getStatus("The new Mapping Resource directory already exists"));
					return;
				}
				
				// Check if some catalog runs are used
				if (!deliveryDataType.hasCatalogRuns())
					return;

				// Retrieve and check the catalog run files
				ProjectDeclaration[] catalogRuns = deliveryDataType.getCatalogRuns();
				// Declarations are checked here, not file paths as in OptionCreate. A non-null
				// result is the message shown.
				String check = ControlCenter.checkRuns(catalogRuns);
				if (check != null)
				{
					statusList.add(OptionTask.getStatus(check));
					return;	
				}
				
				ExportToNewRun.process(panoramaViewer, catalogRuns, destinationRunDirectory, ControlCenter.getFenceArea(deliveryDataType),
						ControlCenter.getProperties(deliveryDataType),
						ControlCenter.getImageProperties(deliveryDataType),
						ControlCenter.getPointCloudProperties(deliveryDataType),
						statusList, monitor, userLoginName);
			}
		}
		catch(Exception e)
		{
			// Any exception, runtime ones included, is logged with its stack trace and reduced to
			// one generic status entry.
			Message.printError("OptionExport", e, "Error while Export to Mapping Resource");
			statusList.add(OptionTask.getStatus("Error while Export to Mapping Resource"));
		}
	}

	
	/**
	 * Process option 'Export to Mapping Resource' with a new OTR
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
		// destinationRunDirectory is used as given, with no name or existence check here.
		try
		{
			// Retrieve the source type
			String sourceType = DeliveryDataType.getSourceType(fileOTR);
			Message.print("OptionExport", "SOURCE TYPE : " + sourceType);
			
			// Compute segmentation project
			// ****************************
			if (sourceType.equals("Segment"))
			{	
				// Retrieve the segment Mapping Resource
				String segmentationRunFile = DeliveryDataType.getSegmentRunFile(fileOTR);
				// This method opens the run and owns it. It is closed after export and on each
				// failed time check below.
				Project segmentationRun = controlCenter.getDeliveryExtension().getRun(segmentationRunFile);
				if (segmentationRun == null)
				{
					Message.printError("OptionExport", "No segment Mapping Resource found");
					statusList.add(OptionTask.getStatus("No segment Mapping Resource found"));
					return;
				}
				
				// Retrieve the start time
				double startTime = DeliveryDataType.getSegmentStartTime(fileOTR);
				// A time of exactly 0 counts as missing. For example, start 0.0 with stop 3600.0
				// is refused.
				if (startTime == 0)
				{
					Message.printError("OptionExport", "Start time is '0.0'");
					statusList.add(OptionTask.getStatus("Start time is '0.0'"));
					segmentationRun.close();
					return;
				}
				Message.print("OptionExport", "Start time : " + startTime);
				
				// Retrieve the stop time
				double stopTime = DeliveryDataType.getSegmentStopTime(fileOTR);
				if (stopTime == 0)
				{
					Message.printError("OptionExport", "Stop time is '0.0'");
					statusList.add(OptionTask.getStatus("Stop time is '0.0'"));
					segmentationRun.close();
					return;
				}
				Message.print("OptionExport", "Stop time : " + stopTime);
				
				try
				{
					ExportToNewRun.process(panoramaViewer, segmentationRun, new double[]{startTime, stopTime}, destinationRunDirectory,
							ControlCenter.getProperties(fileOTR),
							ControlCenter.getImageProperties(fileOTR),
							ControlCenter.getPointCloudProperties(fileOTR),
							statusList, monitor, userLoginName);
				}
				catch(Exception e)
				{
					segmentationRun.close();
					throw e;
				}
				
				segmentationRun.close();
			}
			
			// Compute consolidation project
			// *****************************
			else if (sourceType.equals("CatalogList"))
			{
				// Retrieve the project declarations
				String[] projectDeclarationIds = DeliveryDataType.getRunFiles(fileOTR);
				// An empty id list ends the task without any status entry.
				if (projectDeclarationIds.length == 0)
					return;

				// Ids resolve in order, and the first unknown id stops the task. No project file
				// existence check is made at this step.
				ArrayList<ProjectDeclaration> projectDeclarationList = new ArrayList<>();
				for (int i=0 ; i<projectDeclarationIds.length ; i++)
				{
					String projectDeclarationId = projectDeclarationIds[i];
					
					// Retrieve the project declaration associated to a declaration id
					ProjectDeclaration projectDeclaration = controlCenter.getDeliveryExtension().findRun(projectDeclarationId);
					if (projectDeclaration != null)
					{
						projectDeclarationList.add(projectDeclaration);
					}
					else
					{
						Message.printError("OptionExport", "No catalog Mapping Resource found (" + projectDeclarationId + ")");
						statusList.add(OptionTask.getStatus("No catalog Mapping Resource found (" + projectDeclarationId + ")"));
						return;
					}
				}
				
				ProjectDeclaration[] projectDeclarations = projectDeclarationList.toArray(new ProjectDeclaration[0]);
				
				String check = ControlCenter.checkRuns(projectDeclarations);
				if (check != null)
				{
					statusList.add(OptionTask.getStatus(check));
					return;		
				}
				
				ExportToNewRun.process(panoramaViewer, projectDeclarations, destinationRunDirectory, ControlCenter.getFenceArea(fileOTR),
						ControlCenter.getProperties(fileOTR),
						ControlCenter.getImageProperties(fileOTR),
						ControlCenter.getPointCloudProperties(fileOTR),
						statusList, monitor, userLoginName);
			}
		}
		catch(Exception e)
		{
			Message.printError("OptionExport", e, "Error while process option 'Export to Mapping Resource'");
			statusList.add(OptionTask.getStatus("Error while process option 'Export to Mapping Resource'"));
		}
	}
}
