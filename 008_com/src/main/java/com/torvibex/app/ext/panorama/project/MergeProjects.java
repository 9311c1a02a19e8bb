/*
 * Merges several source projects into one target project, with every path taken relative to the
 * parent directory of the given project file. mergeProjects first checks its inputs and copies a
 * template directory into the target. Then, for each camera folder found in the template, it
 * merges that camera's locations.ovt datasets and copies or moves its original images. It then
 * builds a simplified trajectory from photo positions and finally merges the point clouds into one
 * OPC file. The Overwrite option decides whether existing outputs are rebuilt, and ImageMode
 * decides whether images are copied or moved. A ProgressMonitor, if given, is polled for
 * cancellation between steps.
 */
package com.torvibex.app.ext.panorama.project;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.orbit.core.dataset.StreamDataSet;
import com.torvibex.orbit.core.dataset.WrapperStreamDataSet;
import com.torvibex.orbit.core.dataset.transform.MergedStreamDataSet;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public final class MergeProjects
{
	/**
	 * Keys read from the merge Properties; their values are compared ignoring case, so
	 * "overwriteyes" also enables overwriting.
	 */
	public static final String KEY_OVERWRITE = "Overwrite";
	public static final String KEY_IMAGE_MODE = "ImageMode";
	/**
	 * Any value other than OverwriteYes, including a missing key, keeps existing outputs.
	 */
	public static final String OVERWRITE_NO = "OverwriteNo";
	public static final String OVERWRITE_YES = "OverwriteYes";
	/**
	 * Any ImageMode other than Move, including none, copies images.
	 */
	public static final String IMAGE_MODE_COPY = "Copy";
	public static final String IMAGE_MODE_MOVE = "Move";

	private MergeProjects()
	{}

	/**
	 * Keeps the names of template entries that MappingUtil.isImageDirectory accepts; a missing
	 * template gives an empty list, so no camera step runs.
	 */
	private static ArrayList<String> listCameraNames(File inTemplateDirectory)
	{
		ArrayList<String> cameraNames = new ArrayList<String>();
		if (!inTemplateDirectory.exists())
		{
			return cameraNames;
		}
		for (File cameraDirectory : inTemplateDirectory.listFiles())
		{
			if (MappingUtil.isImageDirectory(cameraDirectory))
			{
				cameraNames.add(cameraDirectory.getName());
			}
		}
		return cameraNames;
	}

	/**
	 * Builds the target's <camera>/locations.ovt by feeding the sources' files of the same name
	 * into one MergedStreamDataSet. It runs only when the target file is absent or overwrite is
	 * set. Sources without the file are skipped, e.g. finding 2 of 3 logs "Merging 2/3".
	 */
	private static void mergeLocations(String inCameraName, String[] inSourceProjects, String inProject, boolean inOverwrite, ProgressMonitor inProgress) throws Exception
	{
		File projectDirectory = new File(inProject).getParentFile();
		File desLocationFile;
		if ((! (desLocationFile = new File(projectDirectory, inCameraName + "/locations.ovt")).exists()) || inOverwrite)
		{
			ArrayList<File> srcLocationFiles = new ArrayList<File>();
			for (String sourceProject : inSourceProjects)
			{
				File sourceProjectDirectory = new File(sourceProject).getParentFile();
				File sourceLocationFile;
				if ((sourceLocationFile = new File(sourceProjectDirectory, inCameraName + "/locations.ovt")).exists())
				{
					srcLocationFiles.add(sourceLocationFile);
				}
			}
			Message.print("MergeProjects", "Merging " + srcLocationFiles.size() + "/" + inSourceProjects.length + " location files for camera '" + inCameraName + "'");
			// With no source files nothing is written, so any existing target file stays
			// untouched.
			if (srcLocationFiles.size() == 0)
			{
				return;
			}
			if ((inProgress != null) && inProgress.shouldCancel())
			{
				return;
			}
			if (inProgress != null)
			{
				inProgress.setMessage("Merge locations");
			}
			StreamDataSet[] srcDataSets = new StreamDataSet[srcLocationFiles.size()];
			for (int id = 0; id < srcDataSets.length; id ++)
			{
				srcDataSets[id] = OrbitClientFactory.openDataSet(srcLocationFiles.get(id).getPath());
			}
			// Sources are passed in the order of inSourceProjects.
			MergedStreamDataSet dataSet = new MergedStreamDataSet(srcDataSets);
			StatusList errors;
			// The write counts as successful only when the returned StatusList is empty; failures
			// are logged, not thrown.
			if ((errors = OrbitClientFactory.writeDataSet(desLocationFile.getPath(), new WrapperStreamDataSet(dataSet))).size() == 0)
			{
				Message.print("MergeProjects", "Creating location dataset is successfully");
			}
			else
			{
				Message.print("MergeProjects", "Error while creating location dataset");
			}
			dataSet.close();
		}
	}

	/**
	 * Brings the .jpg, .omi and .xml files from each source's <camera>/original into the target's,
	 * creating the target folder first. A file already in the target is never replaced, so on a
	 * name clash the first source in the array wins.
	 */
	private static void copyImages(String inCameraName, String[] inSourceProjects, String inProject, Properties inProps, ProgressMonitor inProgress) throws Exception
	{
		boolean move = inProps.getProperty(KEY_IMAGE_MODE, IMAGE_MODE_COPY).equalsIgnoreCase(IMAGE_MODE_MOVE);
		File projectDirectory = new File(inProject).getParentFile();
		File desImageDirectory;
		if (! (desImageDirectory = new File(projectDirectory, inCameraName + "/original")).exists())
		{
			desImageDirectory.mkdirs();
		}
		if ((inProgress != null) && inProgress.shouldCancel())
		{
			return;
		}
		// One 1 MiB buffer is reused for every copy in this call.
		byte[] buffer = new byte[1024 * 1024];
		for (String sourceProject : inSourceProjects)
		{
			File sourceProjectDirectory = new File(sourceProject).getParentFile();
			File sourceImageDirectory;
			if ((sourceImageDirectory = new File(sourceProjectDirectory, inCameraName + "/original")).exists())
			{
				File[] sourceImageFiles;
				if ((sourceImageFiles = sourceImageDirectory.listFiles()) != null)
				{
					if (inProgress != null)
					{
						// The task range is this source's entry count, so progress restarts for
						// each source project.
						inProgress.newTask("Copy images", 0, sourceImageFiles.length);
					}
					for (int id = 0; id < sourceImageFiles.length; id ++)
					{
						File sourceImageFile = sourceImageFiles[id];
						if ((inProgress != null) && inProgress.shouldCancel())
						{
							return;
						}
						if (inProgress != null)
						{
							inProgress.positionWithMessage(id, "Copy " + (id + 1) + "/" + sourceImageFiles.length + " images");
						}
						String imageFileName = sourceImageFile.getName();
						boolean isImageFile = false;
						// Suffix tests are case-sensitive, so "IMG.JPG" is not taken.
						if (imageFileName.endsWith(".jpg"))
						{
							isImageFile = true;
						}
						if (imageFileName.endsWith(".omi"))
						{
							isImageFile = true;
						}
						if (imageFileName.endsWith(".xml"))
						{
							isImageFile = true;
						}
						if (isImageFile)
						{
							File desImageFile = new File(desImageDirectory, imageFileName);
							if (! desImageFile.exists())
							{
								// In move mode a rename is tried first; if it fails, e.g. across
								// file systems, the file is copied and the source removed below.
								if (move)
								{
									boolean success;
									if ((success = sourceImageFile.renameTo(desImageFile)))
									{
										continue;
									}
								}
								// A failed copy is retried once; a second failure is logged and
								// the loop goes on with the next file.
								try
								{
									Files.copyFile(sourceImageFile, desImageFile, buffer);
								}
								catch (IOException ioE)
								{
									Message.print("MergeProjects", "Retrying copy of '" + sourceImageFile.getPath() + "'");
									try
									{
										Files.copyFile(sourceImageFile, desImageFile, buffer);
									}
									catch (IOException ioE2)
									{
										Message.printError("MergeProjects", ioE2, "Error while copying image '" + sourceImageFile.getPath() + "'");
									}
								}
								// The source is deleted only when both lengths match.
								if (move && (desImageFile.length() == sourceImageFile.length()))
								{
									sourceImageFile.delete();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Writes pointcloud/point_cloud.opc in the target when it is absent or overwrite is set. Each
	 * source contributes its own point_cloud.opc, or, lacking that, every .opc file in its
	 * pointcloud/processed folder.
	 */
	private static void mergePointClouds(String[] inSourceProjects, String inProject, Properties inProps, boolean inOverwrite, ProgressMonitor inProgress) throws Exception
	{
		File projectDirectory = new File(inProject).getParentFile();
		File pointCloudFile;
		if ((! (pointCloudFile = new File(projectDirectory, "pointcloud/point_cloud.opc")).exists()) || inOverwrite)
		{
			if ((inProgress != null) && inProgress.shouldCancel())
			{
				return;
			}
			if (inProgress != null)
			{
				inProgress.setMessage("Merge point clouds");
			}
			ArrayList<String> sourcePaths = new ArrayList<String>();
			for (String sourceProject : inSourceProjects)
			{
				File sourceProjectDirectory = new File(sourceProject).getParentFile();
				File sourcePointCloudFile;
				if ((sourcePointCloudFile = new File(sourceProjectDirectory, "pointcloud/point_cloud.opc")).exists())
				{
					sourcePaths.add(sourcePointCloudFile.getPath());
				}
				else
				{
					File processPointCloudDir;
					if ((processPointCloudDir = new File(sourceProjectDirectory, "pointcloud/processed")).exists())
					{
						for (String processPointCloudFileName : processPointCloudDir.list())
						{
							if (processPointCloudFileName.endsWith(".opc"))
							{
								sourcePaths.add(new File(processPointCloudDir, processPointCloudFileName).getPath());
							}
						}
					}
				}
			}
			Message.print("MergeProjects", "Merging "  + sourcePaths.size() + "/" + inSourceProjects.length + " pointclouds");
			// The CRS is looked up for the target path, not for any source.
			String crs = DataSetCRS.getResourceCRS(pointCloudFile.getPath());
			PointCloudProvider pointClouds = StandardProvider.create(sourcePaths.toArray(new String[0]), ReadRequest.getGeometryAndAttributes());
			Code error;
			// writeFile returns null on success; otherwise the returned Code's description is
			// logged and nothing is thrown.
			if ((error = OPCFile.writeFile(pointCloudFile.getPath(), crs, pointClouds, inProps, inProgress)) == null)
			{
				Message.print("MergeProjects", "Creating OPC is successfully");
			}
			else
			{
				Message.print("MergeProjects", "Error while creating OPC '" + error.getDescription() + "'");
			}
			pointClouds.close();
		}
	}

	/**
	 * Uses a fresh StatusList, so validation problems reach the caller only through the log.
	 */
	public static void mergeProjects(String[] inSourceProjects, String inProject, String inTemplateDirectory, Properties inProps) throws Exception
	{
		mergeProjects(inSourceProjects, inProject, inTemplateDirectory, inProps, new StatusList(), null);
	}

	public static void mergeProjects(String[] inSourceProjects, String inProject, String inTemplateDirectory, Properties inProps, ProgressMonitor inProgress) throws Exception
	{
		mergeProjects(inSourceProjects, inProject, inTemplateDirectory, inProps, new StatusList(), inProgress);
	}

	/**
	 * Validation stops at the first problem and records a Status coded 0 for no sources, 1 for a
	 * missing source path, or 2 for no options; in those cases nothing is copied.
	 */
	public static void mergeProjects(String[] inSourceProjects, String inProject, String inTemplateDirectory, Properties inProps, StatusList inStatus, ProgressMonitor inProgress) throws Exception
	{
		if (inSourceProjects.length == 0)
		{
			Message.printWarning("MergeProjects", "No source projects to merge");
			inStatus.add(new Status(new Code(0, "No source projects to merge"), null));
			return;
		}
		for (String sourceProject : inSourceProjects)
		{
			if (! new File(sourceProject).exists())
			{
				Message.printWarning("MergeProjects", "Source project '" + sourceProject + "' not found");
				inStatus.add(new Status(new Code(1, "Source project '" + sourceProject + "' not found"), null));
				return;
			}
		}
		if (inProps == null)
		{
			Message.printWarning("MergeProjects", "No merge options available");
			inStatus.add(new Status(new Code(2, "No merge options available"), null));
			return;
		}
		boolean overwrite = inProps.getProperty(KEY_OVERWRITE, OVERWRITE_NO).equalsIgnoreCase(OVERWRITE_YES);
		Message.print("MergeProjects", "Copying template");
		if (inProgress != null)
		{
			inProgress.setMessage("Copying template");
		}
		File projectDirectory = new File(inProject).getParentFile();
		// The template is copied with a 64 KiB buffer before cameras are listed, and the overwrite
		// flag is passed on to the copy.
		Files.copyDirectory(new File(inTemplateDirectory), projectDirectory, true, new byte[1024 * 64], overwrite);
		// Cameras come from the template, not from the sources, so a camera folder that exists
		// only in a source is not merged.
		ArrayList<String> cameraNames = listCameraNames(new File(inTemplateDirectory));
		for (String cameraName : cameraNames)
		{
			Message.print("MergeProjects", "Merging locations of camera '" + cameraName + "'");
			mergeLocations(cameraName, inSourceProjects, inProject, overwrite, inProgress);
			Message.print("MergeProjects", "Copying images of camera '" + cameraName + "'");
			copyImages(cameraName, inSourceProjects, inProject, inProps, inProgress);
			// A cancel seen after a camera ends the whole merge, skipping the trajectory and point
			// cloud steps.
			if ((inProgress != null) && inProgress.shouldCancel())
			{
				return;
			}
		}
		Message.print("MergeProjects", "Creating simplified trajectory");
		File trajectoryFile;
		// This step loads the target project itself, so it runs after the locations and images
		// have been merged into it.
		if (((! (trajectoryFile = new File(projectDirectory, Project.getSimplifiedTrajectoryFileName())).exists()) || overwrite)
				&& ((inProgress == null) || ! inProgress.shouldCancel()))
		{
			if (inProgress != null)
			{
				inProgress.setMessage("Create simplified trajectory");
			}
			ServerProject serverProject = ServerProject.loadProject(inProject);
			SimplifiedTrajectory.createFromPhotoPositions(serverProject.getProject(), inProgress);
			serverProject.getProject().close();
		}
		Message.print("MergeProjects", "Merging pointcloud");
		// mergePointClouds checks for cancellation itself before doing any work.
		mergePointClouds(inSourceProjects, inProject, inProps, overwrite, inProgress);
		Message.print("MergeProjects", "Merged Mapping Resources");
	}
}
