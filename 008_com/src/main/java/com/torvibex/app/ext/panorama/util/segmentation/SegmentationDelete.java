package com.torvibex.app.ext.panorama.util.segmentation;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.detection.detector.segmentation.SegmentationUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;

/**
 * Helpers that delete segmentation files lying beside project images. Afterwards they delete the
 * segmentation config files gathered along the way.
 */
final class SegmentationDelete {

	/**
	 * Delete segmentation files next to the image files.
	 * The image file names end with the specified file extension.
	 *
	 * @param directory The directory
	 * @param fileExtension The image file extension.
	 * @param segmentationConfigFiles The segmentation configurations files.
	 * @return Number of deleted segmentation files
	 */
	private static int deleteSegmentationFilesWithExtension(File directory, String fileExtension, ArrayList<String> segmentationConfigFiles) {
		// Errors are logged, not thrown. The count then covers only files deleted before the
		// failure.
		int numberDeletedFiles = 0;
		try {
			//List files in the specified directory using the file extension.
			String[] imageFileNames = Files.listFiles(directory, "*" + fileExtension, true);
			if (imageFileNames == null || imageFileNames.length == 0) {
				return numberDeletedFiles;
			}

			//For each image file
			for (int j = 0; j < imageFileNames.length; j++) {
				String imageFileName = imageFileNames[j];

				//Get segmentation files next to the image file
				ArrayList<File> segmentationFiles =
						SegmentationUtils.getSegmentationFilesNextImageFile(imageFileName, segmentationConfigFiles);
				// The shared config list is passed along, so config files found for every image
				// are gathered and deleted once by the caller at the end.
				Message.print("SegmentationDelete", "Number of segmentation files to delete = " + segmentationFiles.size());

				//Delete each segmentation files
				for (int k = 0; k < segmentationFiles.size(); k++) {
					File file = segmentationFiles.get(k);
					Message.print("SegmentationDelete", "Delete segmentation file : " + file.getPath());
					// The file is released from FileMonitor before deleting, so the monitor no
					// longer holds it.
					FileMonitor.releaseFile(file.getPath());
					boolean success = file.delete();
					if (success) {
						Message.print("SegmentationDelete", "Segmentation file has been deleted");
						numberDeletedFiles++;
					} else {
						// A failed delete is only warned about and is not counted.
						Message.printWarning("SegmentationDelete", "Segmentation file has not been deleted!");
					}
				}
			}
		} catch (Exception e) {
			Message.printError("SegmentationDelete", e, "Error while delete segmentation files.");
		}

		return numberDeletedFiles;
	}

	/**
	 * Delete segmentation files in all the image type directories of the project.
	 *
	 * @param project The project.
	 * @param monitor The monitor.
	 * @return Number of the deleted segmentation files.
	 */
	protected static int deleteSegmentationFiles(Project project, ProgressMonitor monitor) {

		int numberDeletedFiles = 0;
		try {
			//get existing image directories
			File projectDirectory = project.getProjectDirectory();
			ArrayList<File> imageDirs = MappingUtil.getImageTypeDirectories(projectDirectory);

			//progress
			int nt = imageDirs.size();
			Message.print("SegmentationDelete", "Number of image directories = " + nt);
			if (monitor != null) {
				monitor.newTask("Delete segmentation files", 0, nt);
			}

			String originalImageFileExtension = project.getPhotoFileExtension();
			String processedImageFileExtension = Project.getProcessedPhotoFileExtension();

			//For each image directory
			ArrayList<String> segmentationConfigFiles = new ArrayList<String>();
			for (int i = 0; i < nt; i++) {
				//Advance
				if (monitor != null) {
					// The monitor position is 0-based while the message shows i + 1. Cancelling
					// stops the loop, but config files collected so far are still deleted.
					monitor.positionWithMessage(i, "Delete segmentation files " + (i + 1) + "/" + nt);
				}
				if (monitor != null && monitor.shouldCancel()) {
					break;
				}

				//Get if they exists the original and processed directories.
				File dir = imageDirs.get(i);

				File originalDir = new File(dir, "original");
				if (originalDir.exists()) {
					// Original and processed folders use different extensions: the project photo
					// extension and the processed one.
					numberDeletedFiles += deleteSegmentationFilesWithExtension(MappingUtil.checkLinkDirectory(originalDir, false),
							originalImageFileExtension, segmentationConfigFiles);
				}
				File processedDir = new File(dir, "processed");
				if (processedDir.exists()) {
					numberDeletedFiles += deleteSegmentationFilesWithExtension(MappingUtil.checkLinkDirectory(processedDir, false),
							processedImageFileExtension, segmentationConfigFiles);
				}
			}

			//Delete segmentations config files.
			Message.print("SegmentationDelete", "Number of segmentations config files to delete = " + segmentationConfigFiles.size());
			for (int i = 0; i < segmentationConfigFiles.size(); i++) {
				String segmentationConfigFileName = segmentationConfigFiles.get(i);
				Message.print("SegmentationDelete", "Delete segmentations config file : " + segmentationConfigFileName);
				FileMonitor.releaseFile(segmentationConfigFileName);
				// Config file deletions are not part of the returned count.
				Files.deleteFile(new File(segmentationConfigFileName), false);
			}
		} catch (Exception e) {
			Message.printError("SegmentationDelete", e, "Error while delete segmentation files.");
		}
		return numberDeletedFiles;
	}

	/**
	 * Delete segmentation files in the specified directory and its sub-directories.
	 * The segmentation file names end with the segmentation suffixes found in each directory.
	 *
	 * @param directory   The directory
	 * @param segmentationConfigFiles  The segmentation configurations files.
	 * @return Number of deleted segmentation files
	 */
	private static int deleteSegmentationFilesWithSuffixes(File directory, ArrayList<String> segmentationConfigFiles) {
		// Unlike the extension-based pass, this matches file names against the suffixes found in
		// each directory. It scans the directory and each listed subdirectory.
		int numberDeletedFiles = 0;
		try {
			//Get directories to check
			ArrayList<File> directories = new ArrayList<File>();
			directories.add(directory);
			String[] subDirs = Files.listDirectories(directory, true);
			if (subDirs != null) {
				for (int i = 0; i < subDirs.length; i++) {
					directories.add(new File(subDirs[i]));
				}
			}
			Message.print("SegmentationDelete", "Number of directories to check = " + directories.size());

			for (int i = 0; i < directories.size(); i++) {

				//Get suffixes of the segmentations files in the specified directory
				directory = directories.get(i);
				ArrayList<String> segmentationSuffixes = SegmentationUtils.getSegmentationSuffixes(directory, false, segmentationConfigFiles);
				Message.print("SegmentationDelete", "Number of segmentation suffixes to delete = " + segmentationSuffixes.size());
				// A directory without segmentation suffixes is not listed at all.
				if (segmentationSuffixes.size() == 0) {
					continue;
				}

				//List files in the specified directory
				String[] fileNames = Files.listFiles(directory, null /*fileFilter*/, false);

				//For each file to check
				for (int j = 0; j < fileNames.length; j++) {
					String fileName = fileNames[j];

					//check if the file name ends with a segmentation suffix
					boolean delete = false;
					for (int k = 0; k < segmentationSuffixes.size(); k++) {
						String suffix = segmentationSuffixes.get(k);
						// One matching suffix is enough to delete the file.
						if (fileName.endsWith(suffix)) {
							delete = true;
							break;
						}
					}

					//Delete the file
					if (delete) {
						File file = new File(fileName);
						Message.print("SegmentationDelete", "Delete segmentation file : " + file.getPath());
						FileMonitor.releaseFile(file.getPath());
						boolean success = file.delete();
						if (success) {
							Message.print("SegmentationDelete", "Segmentation file has been deleted");
							numberDeletedFiles++;
						} else {
							Message.printWarning("SegmentationDelete", "Segmentation file has not been deleted!");
						}
					}
				}
			}
		} catch (Exception e) {
			Message.printError("SegmentationDelete", e, "Error while delete segmentation files.");
		}
		return numberDeletedFiles;
	}

	/**
	 * Delete segmentation files in the processed directories of all the project image types.
	 *
	 * @param project The project.
	 * @param monitor The monitor.
	 * @return Number of the deleted segmentation files.
	 */
	protected static int deleteSegmentationFilesInProcessedDirectory(Project project, ProgressMonitor monitor) {

		// Only "processed" folders are scanned, and they are matched by suffix rather than by
		// image extension.
		int numberDeletedFiles = 0;
		try {
			//get existing image directories
			File projectDirectory = project.getProjectDirectory();
			ArrayList<File> imageDirs = MappingUtil.getImageTypeDirectories(projectDirectory);

			//progress
			int nt = imageDirs.size();
			Message.print("SegmentationDelete", "Number of image directories = " + nt);
			if (monitor != null) {
				monitor.newTask("Delete segmentation files", 0, nt);
			}

			//For each image directory
			ArrayList<String> segmentationConfigFiles = new ArrayList<String>();
			for (int i = 0; i < nt; i++) {
				//Advance
				if (monitor != null) {
					monitor.positionWithMessage(i, "Delete segmentation files " + (i + 1) + "/" + nt);
				}
				if (monitor != null && monitor.shouldCancel()) {
					break;
				}

				//Get processed directory.
				File dir = imageDirs.get(i);

				File processedDir = new File(dir, "processed");
				if (processedDir.exists()) {
					numberDeletedFiles += deleteSegmentationFilesWithSuffixes(MappingUtil.checkLinkDirectory(processedDir, false),
							segmentationConfigFiles);
				}
			}

			//Delete segmentations config files.
			Message.print("SegmentationDelete", "Number of segmentations config files to delete = " + segmentationConfigFiles.size());
			for (int i = 0; i < segmentationConfigFiles.size(); i++) {
				String segmentationConfigFileName = segmentationConfigFiles.get(i);
				Message.print("SegmentationDelete", "Delete segmentations config file : " + segmentationConfigFileName);
				FileMonitor.releaseFile(segmentationConfigFileName);
				Files.deleteFile(new File(segmentationConfigFileName), false);
			}
		} catch (Exception e) {
			Message.printError("SegmentationDelete", e, "Error while delete segmentation files in processed directory.");
		}
		return numberDeletedFiles;
	}
}
