/*
 * Clears previously processed annotation files, then rewrites the image-object and segmentation
 * files of every photo in a project's "Panorama" and "Planar" datasets. The rewrite is skipped for
 * version 1 projects. For each dataset, optimizePhotos builds one task per photo and hands the
 * whole list to TaskManager. Each task finds the photo's single original image, checks that
 * annotation files exist for the enabled kinds, and writes the optimized files next to the target
 * image name or into outputDirectory. Results go to statusList, and failures go to
 * errorStatusList. Shared counters stop the remaining tasks after an out-of-memory error or a full
 * disk, and the project's annotations file is refreshed last.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.annotation.AnnotationManager;
import com.torvibex.app.ext.panorama.util.detection.ImagePixelUtils;
import com.torvibex.app.ext.panorama.util.detection.PixelsManager;
import com.torvibex.app.ext.panorama.util.segmentation.SegmentationManager;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageBuffer;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.counter.LongCounter;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.task.ParameterTask;
import com.torvibex.tool.task.ParameterTaskRunner;
import com.torvibex.tool.task.TaskManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This class allows checking and optimizing the image annotation files
 * (image objects and segmentations) of the panorama and planar photos of a
 * project.
 */
public final class OptimizeAnnotations {

	/** Optimized all status code. */
	private static final Code optimizedAllCode = new Code(1,
			"Optimized all image annotations");
	/** Cancelled code. */
	private static final Code cancelledCode = new Code(2, "Cancelled");
	/** Out of memory code. */
	static final Code outOfMemoryCode = new Code(3, "Out of memory error");
	/** No free disk space code. */
	static final Code noFreeDiskSpaceCode = new Code(4,
			"Not enough free disk space");
	/** Check with exception code. */
	private static final Code checkExceptionCode = new Code(5,
			"Checked photo with exception");
	/** Check with error code. */
	static final Code checkErrorCode = new Code(6, "Checked photo with error");
	/** Original image not found code. */
	private static final Code originalNotFoundCode = new Code(7,
			"Original image not found");
	/** Multiple files per image code. */
	private static final Code multipleFilesCode = new Code(8,
			"Multiple files per image");
	/** Optimized without error code. */
	private static final Code optimizedWithoutErrorCode = new Code(9,
			"Optimized image annotations without error");
	/** Nothing to optimize code. */
	private static final Code nothingToOptimizeCode = new Code(10,
			"Nothing to optimize");

	/**
	 * Default private constructor.
	 */
	private OptimizeAnnotations() {
	}

	/**
	 * Optimizes the image annotations of all photos of the project.
	 * 
	 * @param viewer
	 *            Viewer
	 * @param project
	 *            The project to optimize
	 * @param statusList
	 * 		List of statuses of the check operation
	 * @param errorStatusList
	 * 		List of statuses of the check operation when an error occurred
	 * @param progressMonitor
	 *            Progress monitor, may be null
	 * @throws Exception
	 */
	protected static void startOptimize(PanoramaViewer viewer, Project project,
			StatusList statusList, StatusList errorStatusList,
			boolean applyObjects, boolean applySegmentations,
			File outputDirectory, ProgressMonitor progressMonitor)
			throws Exception {
		Message.print("OptimizeAnnotations", "Start optimizing project '"
				+ project.getName() + "'");
		Message.print("OptimizeAnnotations", "Apply Image Objects? "
				+ applyObjects);
		Message.print("OptimizeAnnotations", "Apply Image Segmentations? "
				+ applySegmentations);
		// Sums the counts returned by the delete calls for the enabled kinds; the total is only
		// logged.
		int deleteCount = 0;
		if (applySegmentations) {
			deleteCount += SegmentationManager
					.deleteSegmentationFilesInProcessedDirectory(project,
							progressMonitor);
		}
		if (applyObjects) {
			deleteCount += PixelsManager.deletePixelFilesInProcessedDirectory(
					project, progressMonitor);
		}
		Message.print("OptimizeAnnotations", "Deleted counter = " + deleteCount);
		// Version 1 projects skip both datasets but still reach the logging and annotations
		// refresh at the end.
		if (!project.isVersion1()) {
			I_DataSet photoDataSet;
			photoDataSet = project
					.getPhotoDataSet("Panorama");
			// A missing dataset is skipped silently, with no status added.
			if (photoDataSet != null) {
				// Each dataset gets its own counter starting at 0, so the "Checked photo n/count"
				// progress restarts for the second dataset.
				OptimizeAnnotations.optimizePhotos(project,
						"Panorama", photoDataSet,
						statusList, errorStatusList, applyObjects,
						applySegmentations, outputDirectory, progressMonitor,
						new LongCounter(0, 1));
				// optimizePhotos returns normally when cancelled, so cancellation is detected here
				// after the run. The "optimized all" status is added even when individual photos
				// failed.
				if (progressMonitor != null && progressMonitor.shouldCancel()) {
					Message.printWarning("OptimizeAnnotations",
							"Optimizing cancelled by user");
					errorStatusList.add(new Status(
							OptimizeAnnotations.cancelledCode,
							"Optimizing cancelled by user"));
				} else {
					Message.print("OptimizeAnnotations",
							"Optimized all image annotations");
					statusList.add(new Status(
							OptimizeAnnotations.optimizedAllCode,
							"Optimized all image annotations"));
					// Closes the progress task opened by newTask inside optimizePhotos.
					if (progressMonitor != null)
						progressMonitor.finishTask();
				}
			}
			I_DataSet photoDataSet2;
			// The planar dataset is only processed when the panorama pass was not cancelled.
			if (progressMonitor == null || !progressMonitor.shouldCancel()) {
				photoDataSet2 = project
						.getPhotoDataSet("Planar");
				if (photoDataSet2 != null) {
					OptimizeAnnotations.optimizePhotos(project,
							"Planar",
							photoDataSet2, statusList, errorStatusList,
							applyObjects, applySegmentations, outputDirectory,
							progressMonitor, new LongCounter(0, 1));
					if (progressMonitor != null && progressMonitor.shouldCancel()) {
						Message.printWarning("OptimizeAnnotations",
								"Optimizing cancelled by user");
						errorStatusList.add(new Status(
								OptimizeAnnotations.cancelledCode,
								"Optimizing cancelled by user"));
					} else {
						Message.print("OptimizeAnnotations",
								"Optimized all image annotations");
						statusList.add(new Status(
								OptimizeAnnotations.optimizedAllCode,
								"Optimized all image annotations"));
						if (progressMonitor != null)
							progressMonitor.finishTask();
					}
				}
			}
		}
		// This counts every status in statusList, not optimized photos. It includes not-found,
		// multiple-file and nothing-to-optimize entries plus each "optimized all" entry. For
		// example, 3 optimized photos, 1 with nothing to optimize and 1 dataset entry give 5.
		Message.print("OptimizeAnnotations", "Optimized counter = "
				+ statusList.size());
		// The viewer is only used here, to find the extension home passed to the annotations
		// refresh.
		File homeDirectory = viewer.getContext().getExtensionHome();
		Message.print(
				"OptimizeAnnotations",
				"Reprocessed counter = "
						+ AnnotationManager.refreshAnnotationsFile(
								homeDirectory, project, progressMonitor));
	}

	/**
	 * Take the files annotations with coordiantes related to a photo and update
	 * the modification of the coordinate system.
	 * 
	 * @param project Project
	 * @param datasetName
	 * 		Dataset name (ex: Panorama or Planar)
	 * @param dataset
	 * 		Dataset
	 * @param statusList
	 * 		List of statuses of the check operation
	 * @param errorStatusList
	 * 		List of statuses of the check operation when an error occurred
	 * @throws Exception
	 */
	private static void optimizePhotos(final Project project,
			final String datasetName, final I_DataSet dataset,
			final StatusList statusList, final StatusList errorStatusList,
			final boolean applyObjects, final boolean applySegmentations,
			final File outputDirectory, final ProgressMonitor progressMonitor,
			final LongCounter counter) throws Exception {
		if (progressMonitor != null && progressMonitor.shouldCancel())
			return;
		// The object count sets the progress range and sizes the task list below.
		final long count = dataset.getObjectCount();
		Message.print("OptimizeAnnotations", "Checking " + count + " photos");
		if (progressMonitor != null) {
			progressMonitor.newTask("Checking photos", 0.0, count);
		}
		// These counters act as shared stop flags. Once either is above zero, every later task
		// returns at once, without advancing the progress counter.
		final LongCounter outOfMemoryCounter = new LongCounter(0, 1);
		final LongCounter diskFullCounter = new LongCounter(0, 1);
		// Each run expects params[0] to be the ObjectWrapper and params[1] the photo id string, as
		// packed in the loop below.
		final ParameterTaskRunner task = new ParameterTaskRunner() {

			@Override
			public void runTask(Object... params) {
				if (progressMonitor != null && progressMonitor.shouldCancel())
					return;
				if (outOfMemoryCounter.get() > 0) {
					return;
				}
				if (diskFullCounter.get() > 0) {
					return;
				}
				ObjectWrapper objectWrapper = (ObjectWrapper) params[0];
				String photoId = (String) params[1];
				try {
					// The dataset name is compared case-insensitively. Any other name yields tasks
					// that only log progress.
					if (datasetName.equalsIgnoreCase("Panorama")) {
						boolean correctly = optimizePanoramaPhoto(project,
								objectWrapper, photoId, statusList,
								errorStatusList, applyObjects,
								applySegmentations, outputDirectory);
						// The counter advances whether or not the photo was optimized, so it
						// counts handled photos. Photos that throw never advance it, so the final
						// "n/count" can end below count.
						if (correctly) {
							counter.next();
						} else {
							counter.next();
						}
					} else if (datasetName.equalsIgnoreCase("Planar")) {
						boolean correctly = optimizePlanarPhoto(project,
								objectWrapper, photoId, statusList,
								applyObjects, applySegmentations,
								outputDirectory);
						if (correctly) {
							counter.next();
						} else {
							counter.next();
						}
					}
				} catch (IOException e) {
					Message.printError(
							"OptimizeAnnotations",
							e,
							"I/O exception while checking photo '"
									+ photoId + "'");
					long freeSpace = OptimizeAnnotations.getFreeSpace2(project,
							outputDirectory, objectWrapper);
					Message.print("OptimizeAnnotations", "Free disk space = "
							+ freeSpace);
					if (freeSpace == 0) {
						errorStatusList.add(new Status(
								OptimizeAnnotations.noFreeDiskSpaceCode,
								"Photo: " + photoId + "," + e.getMessage()));
						diskFullCounter.next();
					} else {
						errorStatusList.add(new Status(
								OptimizeAnnotations.checkErrorCode, "Photo: "
										+ photoId + "," + e.getMessage()));
					}
				} catch (Exception e) {
					Message.printError("OptimizeAnnotations", e,
							"Error while checking photo '" + photoId + "'");
					errorStatusList.add(new Status(
							OptimizeAnnotations.checkErrorCode, "Photo: "
									+ photoId + "," + e.getMessage()));
				} catch (OutOfMemoryError e) {
					Message.printError("OptimizeAnnotations", e,
							"Out of memory while checking photo '" + photoId
									+ "'");
					errorStatusList.add(new Status(
							OptimizeAnnotations.outOfMemoryCode, "Photo: "
									+ photoId + "," + e.getMessage()));
					outOfMemoryCounter.next();
				}
				String message = "Checked photo " + counter.get() + "/" + count;
				Message.print("OptimizeAnnotations", message);
				if (progressMonitor != null)
					progressMonitor.positionWithMessage(counter.get(), message);
			}
		};
		// All tasks are collected before any runs, so every photo id is resolved up front during
		// the dataset scan.
		final ArrayList<ParameterTask> tasks = new ArrayList<ParameterTask>(
				(int) count);
		// Reads each model definition's objects block by block until nextBlock returns null,
		// wrapping each object with its dataset and definition.
		for (ModelDefinition modelDefinition : dataset.getModelDefinitions()) {
			ModelIterator modelIterator = dataset.getModel(
					modelDefinition.getId(), null, true, true, null);
			Model model;
			try {
			// The finally block closes the iterator even when wrapping or getPhotoId throws,
			// letting that exception leave optimizePhotos.
			while ((model = modelIterator.nextBlock()) != null) {
				for (int j = 0; j < model.getObjectCount(); j++) {
					ObjectWrapper wrapper = new ObjectWrapper(dataset,
							modelDefinition, model.getObject(j));
					String photoId = project.getPhotoId(wrapper);
					tasks.add(new ParameterTask(task, new Object[] { wrapper,
							photoId }));
				}
			}
			} finally {
				modelIterator.close();
			}
		}
		try {
			Message.print("OptimizeAnnotations", "Optimizing " + tasks.size()
					+ " photos");
			// Exceptions thrown by individual photos are caught inside runTask. Only a failure of
			// the run itself reaches this catch and becomes one checkExceptionCode status.
			TaskManager.run("OptimizeAnnotations of '" + dataset.getDataSetName()
					+ "'", tasks, false);
		} catch (Exception e) {
			Message.printError("OptimizeAnnotations", e,
					"Error while checking photos");
			errorStatusList.add(new Status(OptimizeAnnotations.checkExceptionCode,
					"Error while checking photos"));
		}
	}

	/**
	 * Returns true only after writing optimized files. Every false path adds a status to
	 * statusList, and thrown exceptions are recorded by runTask. The first name lookup with both
	 * flags false gives the original files; the second with both flags true gives the target name.
	 */
	private static boolean optimizePlanarPhoto(Project project,
			ObjectWrapper photoWrapper, String photoName,
			StatusList statusList, boolean applyObjects,
			boolean applySegmentations, File outputDirectory)
			throws Exception {
		String[] imageFilenames = project.getType().getPhotoImageFileNames(
				photoWrapper, false, false, new MBoolean(false));
		String imageFilename;
		if (imageFilenames == null || imageFilenames.length == 0) {
			Message.print("OptimizeAnnotations",
					"No original filename for planar photo '" + photoName + "'");
			statusList.add(new Status(OptimizeAnnotations.originalNotFoundCode,
					"Photo: " + photoName));
			return false;
		} else if (imageFilenames.length != 1) {
			Message.print("OptimizeAnnotations",
					"Multiple original files for planar photo '" + photoName
							+ "'");
			statusList.add(new Status(OptimizeAnnotations.multipleFilesCode,
					"Photo: " + photoName));
			return false;
		} else {
			// Backslashes are turned into forward slashes before the existence check and before
			// the name is used to find annotation files.
			imageFilename = imageFilenames[0].replace('\\', '/');
			File oldFile = new File(imageFilename);
			if (!oldFile.exists()) {
				Message.print("OptimizeAnnotations", "Original file '"
						+ imageFilename + "' not found planar photo '"
						+ photoName + "'");
				statusList.add(new Status(
						OptimizeAnnotations.originalNotFoundCode, "Photo: "
								+ photoName));
				return false;
			}
		}
		// This check runs before any directory is created or image loaded, so photos without
		// annotation files for the enabled kinds cost only file lookups.
		if (!OptimizeAnnotations.hasOptimizableFiles(imageFilename,
				applyObjects, applySegmentations)) {
			Message.print("OptimizeAnnotations",
					"Original file '" + imageFilename + "' has nothing to optimize.");
			statusList.add(new Status(OptimizeAnnotations.nothingToOptimizeCode,
					"Photo: " + photoName));
			return false;
		}
		// Only index 0 is read. An empty array would throw here, and runTask records that as
		// checkErrorCode.
		imageFilenames = project.getType().getPhotoImageFileNames(photoWrapper,
				true, true, new MBoolean(false));
		String newFileName = imageFilenames[0];
		// With an output directory, only the file name is kept and placed there. For example,
		// target "/data/proc/p1.jpg" with outputDirectory "/out" becomes "/out/p1.jpg".
		if (outputDirectory != null) {
			newFileName = new File(outputDirectory, new File(newFileName)
					.getName()).getPath();
		}
		File newFile = new File(newFileName);
		File fileParent = newFile.getParentFile();
		// Creates the target's parent directories so the optimize calls can write there.
		if (!fileParent.exists()) {
			fileParent.mkdirs();
		}
		// The loaded original is only used by the segmentation step.
		FileImage fileImage = new FileImage(imageFilename);
		if (applyObjects) {
			// Planar photos pass null projections, so the object files are rewritten without any
			// projection change.
			PixelsManager.optimizeFiles(project, photoWrapper,
					imageFilename, newFile.getPath(), null, null);
		}
		if (applySegmentations) {
			SegmentationManager.optimizeFilesPlanar(imageFilename, newFile,
					fileImage);
		}
		Message.print("OptimizeAnnotations", "Optimized planar photo '"
				+ photoName + "'");
		statusList.add(new Status(
				OptimizeAnnotations.optimizedWithoutErrorCode, "Photo: "
						+ photoName));
		return true;
	}

	private static boolean optimizePanoramaPhoto(Project project,
			ObjectWrapper photoWrapper, String photoName,
			StatusList statusList, StatusList errorStatusList,
			boolean applyObjects, boolean applySegmentations,
			File outputDirectory) throws Exception {
		String[] imageFilenames = project.getType().getPhotoImageFileNames(
				photoWrapper, false, false, new MBoolean(false));
		String imageFilename;
		if (imageFilenames == null || imageFilenames.length == 0) {
			Message.print("OptimizeAnnotations",
					"No original file for panorama photo '" + photoName + "'");
			statusList.add(new Status(OptimizeAnnotations.originalNotFoundCode,
					"Photo: " + photoName));
			return false;
		} else if (imageFilenames.length != 1 && imageFilenames.length != 6) {
			Message.print("OptimizeAnnotations",
					"Multiple original files for panorama photo '" + photoName
							+ "'");
			statusList.add(new Status(OptimizeAnnotations.multipleFilesCode,
					"Photo: " + photoName));
			return false;
		} else {
			imageFilename = imageFilenames[0].replace('\\', '/');
			// Unlike the planar path, existence is checked through FileSystem on the normalized
			// name.
			if (!FileSystem.exists(imageFilename)) {
				Message.print("OptimizeAnnotations", "Original file '"
						+ imageFilename + "' not found for panorama photo '"
						+ photoName + "'");
				statusList.add(new Status(
						OptimizeAnnotations.originalNotFoundCode, "Photo: "
								+ photoName));
				return false;
			}
		}
		if (!OptimizeAnnotations.hasOptimizableFiles(imageFilename,
				applyObjects, applySegmentations)) {
			Message.print("OptimizeAnnotations",
					"Original file '" + imageFilename
							+ "' has nothing to optimize.");
			statusList.add(new Status(OptimizeAnnotations.nothingToOptimizeCode,
					"Photo: " + photoName));
			return false;
		}
		imageFilenames = project.getType().getPhotoImageFileNames(photoWrapper,
				true, true, new MBoolean(false));
		String newFileName = imageFilenames[0];
		if (outputDirectory != null) {
			newFileName = new File(outputDirectory, new File(newFileName)
					.getName()).getPath();
		}
		File newFile = new File(newFileName);
		File fileParent = newFile.getParentFile();
		if (!fileParent.exists()) {
			fileParent.mkdirs();
		}
		// The ForceOriginal property is passed with the image request for the photo's original
		// image.
		Properties properties = new Properties();
		properties.setProperty("ForceOriginal", "true");
		PhotoImage photoImage = project.getType().getPhotoImage(null,
				photoWrapper, null, properties, null, null);
		// A load failure here goes to errorStatusList, unlike the other false paths, and reuses
		// originalNotFoundCode.
		if (photoImage == null) {
			Message.printError("OptimizeAnnotations",
					"Could not load image for panorama photo '" + photoName
							+ "'");
			errorStatusList.add(new Status(
					OptimizeAnnotations.originalNotFoundCode, "Photo: "
							+ photoName));
			return false;
		}
		// The source projection comes from the original image and the target projection from a
		// normalized spherical buffer. Object files receive both projections, and segmentation
		// receives the source projection with the whole buffer.
		PhotoImageBuffer photoImageBuffer = PhotoImageBuffer
				.createNormalizedPanoramaSphericImage(photoImage, 0, 0, null);
		if (applyObjects) {
			PixelsManager.optimizeFiles(project, photoWrapper, imageFilename,
					newFile.getPath(), photoImage.getProjection(),
					photoImageBuffer.getProjection());
		}
		if (applySegmentations) {
			SegmentationManager.optimizeFilesPanorama(imageFilename, newFile,
					photoImage.getProjection(), photoImageBuffer);
		}
		Message.print("OptimizeAnnotations", "Optimized panorama photo '"
				+ photoName + "'");
		statusList.add(new Status(
				OptimizeAnnotations.optimizedWithoutErrorCode, "Photo: "
						+ photoName));
		return true;
	}

	/**
	 * Returns the free space of outputDirectory when given, else of the target image's parent
	 * directory. Any exception is logged and yields 0. File.getFreeSpace also returns 0 for a path
	 * that names no partition, so both cases read as a full disk to the caller.
	 */
	private static long getFreeSpace2(Project project, File outputDirectory,
			ObjectWrapper photoWrapper) {
		long freeSpace = 0;
		try {
			if (outputDirectory != null) {
				freeSpace = outputDirectory.getFreeSpace();
			} else {
				String[] photoImageFileNames = project.getType()
						.getPhotoImageFileNames(photoWrapper, true, true,
								new MBoolean(false));
				// Reads the first target name without a length check, and any resulting exception
				// falls into the catch below.
				String fileName = photoImageFileNames[0];
				File fileParent = new File(fileName).getParentFile();
				freeSpace = fileParent.getFreeSpace();
			}
		} catch (Exception e) {
			Message.printError("OptimizeAnnotations", e,
					"Error while get free space.");
		}
		return freeSpace;
	}

	/**
	 * Returns true when objects are enabled and the image's XML file exists, or when segmentations
	 * are enabled and at least one segmentation file sits next to the image. With both flags false
	 * it always returns false, so every photo reports nothing to optimize.
	 */
	private static boolean hasOptimizableFiles(String sourceFileName,
			boolean applyObjects, boolean applySegmentations) {
		if (applyObjects) {
			String sourceXMLFileName = ImagePixelUtils
					.getImageXmlFile(sourceFileName);
			if (FileSystem.exists(sourceXMLFileName)) {
				return true;
			}
		}
		if (applySegmentations) {
			if (SegmentationManager.getSegmentationFilesNextImageFile(
					sourceFileName, null).size() > 0) {
				return true;
			}
		}
		return false;
	}
}
