package com.torvibex.app.ext.panorama.util.segmentation;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.detection.detector.dataset.AnnotatedDataSetObject;
import com.torvibex.detection.detector.model.ImageSegmentation;
import com.torvibex.detection.detector.model.SegmentationConfigObject;
import com.torvibex.detection.detector.segmentation.SegmentationUtils;
import com.torvibex.detection.insight.model.Insight2DSegmentation;
import com.torvibex.detection.insight.model.InsightLabel;
import com.torvibex.detection.insight.publics.InsightUtil;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoImageBuffer;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Segmentation annotations of the images of a project: the segmentation images beside each image
 * (one per detector, named with a "_seg" suffix, see {@link SegmentationUtils}) and the
 * segmentation configuration of each image directory. Finds, deletes, imports and optimizes
 * (carries over to the processed images) these files.
 */
public final class SegmentationManager {

	private static final String TAG = "SegmentationManager";

	/** Distance (in the units of the photo CRS) at which rays are cut to carry a pixel between projections. */
	private static final double RAY_DISTANCE = 100.0;

	private SegmentationManager() {
	}

	/**
	 * Get the segmentation files beside an image.
	 *
	 * @param imagePath   image file
	 * @param configFiles receives the segmentation configuration files met, or null
	 * @return existing segmentation files
	 */
	public static ArrayList<File> getSegmentationFilesNextImageFile(final String imagePath, final ArrayList<String> configFiles) {
		if (imagePath == null) return new ArrayList<File>();
		return SegmentationUtils.getSegmentationFilesNextImageFile(imagePath, configFiles);
	}

	/**
	 * Get the file name suffixes of the segmentations configured in an image directory.
	 *
	 * @param directory    image directory
	 * @param forOriginals true for the original images (PNG segmentations), false for the
	 *                     processed ones (OMI segmentations)
	 * @return suffixes, such as "_seg.png" and "_seg_1.png"
	 */
	public static String[] getSegmentationSuffixes(final File directory, final boolean forOriginals) {
		if (directory == null) return new String[0];
		return SegmentationUtils.getSegmentationSuffixes(directory, forOriginals, null).toArray(new String[0]);
	}

	/**
	 * Read the segmentation configurations of configuration files.
	 *
	 * @param configFiles configuration files (paths or files)
	 * @return configurations, in file order
	 */
	public static ArrayList<SegmentationConfigObject> getSegmentationConfigObjects(final ArrayList<?> configFiles) {
		final ArrayList<String> paths = new ArrayList<String>();
		if (configFiles != null) {
			for (Object file : configFiles) {
				if (file instanceof File) paths.add(((File) file).getPath());
				else if (file != null) paths.add(file.toString());
			}
		}
		return SegmentationUtils.getSegmentationConfigObjects(paths);
	}

	/**
	 * Find the configuration of a segmentation file.
	 *
	 * @param segmentationFileName segmentation file
	 * @param configObjects        configurations
	 * @return configuration, or null
	 */
	public static SegmentationConfigObject findSegmentationsConfigObject(final String segmentationFileName,
			final ArrayList<SegmentationConfigObject> configObjects) {
		if (segmentationFileName == null || configObjects == null) return null;
		return SegmentationUtils.findSegmentationConfigObject(segmentationFileName, configObjects);
	}

	/**
	 * Get the overview entries of the images with segmentations.
	 *
	 * @param project project
	 * @param pm      progress monitor, or null
	 * @return entries
	 */
	public static ArrayList<AnnotatedDataSetObject> getAnnotatedDataSetObjectsWhenRefreshOverviewDataSet(
			final Project project, final ProgressMonitor pm) {
		return SegmentationRead.getAnnotatedDataSetObjectsWhenRefreshOverviewDataSet(project, pm);
	}

	/**
	 * Get the segmentations of the images of a project, each with the projection of its photo.
	 *
	 * @param project     project
	 * @param configFiles receives the segmentation configuration files met
	 * @return segmentations
	 */
	public static ImageSegmentation[] getImageSegmentationsWithImageFiles(final Project project,
			final ArrayList<String> configFiles) {
		return SegmentationRead.getImageSegmentationsWithImageFiles(project, configFiles);
	}

	/**
	 * Delete the segmentation files of the images of a project (original and processed).
	 *
	 * @return number of files deleted
	 */
	public static int deleteSegmentationFiles(final Project project, final ProgressMonitor pm) {
		return SegmentationDelete.deleteSegmentationFiles(project, pm);
	}

	/**
	 * Delete the segmentation files of the processed images of a project.
	 *
	 * @return number of files deleted
	 */
	public static int deleteSegmentationFilesInProcessedDirectory(final Project project, final ProgressMonitor pm) {
		return SegmentationDelete.deleteSegmentationFilesInProcessedDirectory(project, pm);
	}

	/*
	 * The image of the project an insight image path stands for: through the orbit camera links
	 * of the file (location prefix to camera directory; the longest prefix wins), else the path
	 * itself.
	 */
	private static File resolveImage(final Project project, final Map<String, String> links, final String imagePath) {
		Map.Entry<String, String> match = null;
		for (Map.Entry<String, String> link : links.entrySet()) {
			if (!imagePath.startsWith(link.getKey())) continue;
			if (match == null || link.getKey().length() > match.getKey().length()) match = link;
		}
		if (match != null) {
			final File originalDir = MappingUtil.checkLinkDirectory(
					new File(project.getProjectDirectory(), match.getValue() + "/original"), false);
			final File file = new File(originalDir, imagePath.substring(match.getKey().length()));
			return file.exists() ? file : null;
		}
		final File file = new File(imagePath);
		return file.exists() ? file : null;
	}

	/**
	 * Import the 2D segmentations of an insights file: each segmentation image is copied beside
	 * the project image it segments, as the segmentation of the detector of the file.
	 *
	 * @param replace     true to replace existing segmentations, false to keep them
	 * @param project     project
	 * @param insightFile insights file
	 * @param pm          progress monitor, or null
	 * @return number of segmentations imported, -1 on error
	 */
	public static int import2DSegmentationsWithInsightsFile(final boolean replace, final Project project,
			final String insightFile, final ProgressMonitor pm) {
		try {
			final ArrayList<Insight2DSegmentation> segmentations = InsightUtil.read2DSegmentations(insightFile, pm);
			if (segmentations == null || segmentations.isEmpty()) {
				Message.printWarning(TAG, "No 2D segmentations in " + insightFile);
				return -1;
			}
			final String detectorName = InsightUtil.getDetectorNameFromOciFile(new File(insightFile));
			final ArrayList<InsightLabel> labels = InsightUtil.readLabels(insightFile);
			final HashMap<String, String> links = MappingUtil.getOrbitCameraLinkLocations2(project.getProjectDirectory(), insightFile);
			final int size = segmentations.size();
			if (pm != null) pm.newTask("Import 2D segmentations", 0, size);
			int count = 0;
			for (int i = 0; i < size; i++) {
				if (pm != null) {
					if (pm.shouldCancel()) break;
					pm.positionWithMessage(i, "Import 2D segmentations " + (i + 1) + "/" + size);
				}
				final Insight2DSegmentation segmentation = segmentations.get(i);
				final File image = resolveImage(project, links, segmentation.getImagePath());
				if (image == null || segmentation.getSegmentationPath() == null
						|| !FileSystem.exists(segmentation.getSegmentationPath())) {
					Message.printWarning(TAG, "No image or segmentation for " + segmentation.getImagePath());
					continue;
				}
				final File target = SegmentationUtils.getTargetSegmentationFile(detectorName, image, labels);
				if (target == null) continue;
				if (target.exists() && !replace) continue;
				FileSystem.copyFile(segmentation.getSegmentationPath(), target.getPath());
				count++;
			}
			Message.print(TAG, "Number of 2D segmentations imported = " + count);
			return count;
		} catch (Exception e) {
			Message.printError(TAG, e, "Error while import 2D segmentations of " + insightFile);
			return -1;
		}
	}

	/*
	 * The segmentation file of the target image that matches a source segmentation file, with
	 * the configuration copied to the target directory.
	 */
	private static File getTargetFile(final File source, final File sourceSegmentation, final File target) throws Exception {
		final SegmentationConfigObject config = SegmentationUtils.findSegmentationConfigObject(sourceSegmentation.getPath(),
				SegmentationUtils.getSegmentationConfigObjects(source));
		if (config == null) return null;
		final File targetSegmentation = SegmentationUtils.getSegmentationFile(config, target);
		SegmentationUtils.setSegmentationsConfigFile(source, targetSegmentation);
		return targetSegmentation;
	}

	/**
	 * Carry the segmentations of an original planar image over to its processed image, scaled
	 * to its size (nearest label, so labels stay whole).
	 *
	 * @param sourceImagePath original image
	 * @param targetImageFile processed image
	 * @param sourceImage     the original image opened (gives its size)
	 */
	public static void optimizeFilesPlanar(final String sourceImagePath, final File targetImageFile, final FileImage sourceImage) {
		final File source = new File(sourceImagePath);
		for (File segmentation : getSegmentationFilesNextImageFile(sourceImagePath, null)) {
			try {
				final File target = getTargetFile(source, segmentation, targetImageFile);
				if (target == null) continue;
				final BufferedImage labels = ImageReadManager.readBufferedImage(segmentation.getPath());
				if (labels == null) continue;
				final int width = sourceImage != null ? sourceImage.getWidth() : labels.getWidth();
				final int height = sourceImage != null ? sourceImage.getHeight() : labels.getHeight();
				final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < height; y++) {
					final int sy = Math.min(labels.getHeight() - 1, (int) ((y + 0.5) * labels.getHeight() / height));
					for (int x = 0; x < width; x++) {
						final int sx = Math.min(labels.getWidth() - 1, (int) ((x + 0.5) * labels.getWidth() / width));
						result.setRGB(x, y, labels.getRGB(sx, sy));
					}
				}
				ImageWriteManager.write(target.getPath(), result);
				Message.print(TAG, "Optimized segmentation " + segmentation.getPath() + " --> " + target.getPath());
			} catch (Exception e) {
				Message.printError(TAG, e, "Error while optimize segmentation " + segmentation.getPath());
			}
		}
	}

	/**
	 * Carry the segmentations of an original panorama image over to its normalized spherical
	 * image: each pixel of the new image takes the label its ray meets in the original one.
	 *
	 * @param sourceImagePath  original image
	 * @param targetImageFile  processed image
	 * @param sourceProjection projection of the original image
	 * @param targetImage      the normalized spherical image (its projection and size)
	 */
	public static void optimizeFilesPanorama(final String sourceImagePath, final File targetImageFile,
			final PhotoProjection sourceProjection, final PhotoImageBuffer targetImage) {
		final File source = new File(sourceImagePath);
		final PhotoProjection targetProjection = targetImage.getProjection();
		final OPoint3D position = targetProjection.getPosition();
		final int width = targetImage.getWidth(), height = targetImage.getHeight();
		for (File segmentation : getSegmentationFilesNextImageFile(sourceImagePath, null)) {
			try {
				final File target = getTargetFile(source, segmentation, targetImageFile);
				if (target == null) continue;
				final BufferedImage labels = ImageReadManager.readBufferedImage(segmentation.getPath());
				if (labels == null) continue;
				final double sx = labels.getWidth() / (double) sourceProjection.getCamera().getWidth();
				final double sy = labels.getHeight() / (double) sourceProjection.getCamera().getHeight();
				final double tx = targetProjection.getCamera().getWidth() / (double) width;
				final double ty = targetProjection.getCamera().getHeight() / (double) height;
				final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				final OPoint3D direction = OPoint3D.create();
				final BufferPixelPosition pixel = BufferPixelPosition.create();
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						/* The ray of the new pixel, seen in the original image. */
						targetProjection.getDirectionWorld(0, (x + 0.5) * tx, (y + 0.5) * ty, direction);
						final OPoint3D world = new OPoint3D(position.getX() + direction.getX() * RAY_DISTANCE,
								position.getY() + direction.getY() * RAY_DISTANCE,
								position.getZ() + direction.getZ() * RAY_DISTANCE, true);
						if (!sourceProjection.getPixelPositionWorld(world, pixel, true)) continue;
						final int lx = Math.min(labels.getWidth() - 1, Math.max(0, (int) (pixel.getXf() * sx)));
						final int ly = Math.min(labels.getHeight() - 1, Math.max(0, (int) (pixel.getYf() * sy)));
						result.setRGB(x, y, labels.getRGB(lx, ly));
					}
				}
				ImageWriteManager.write(target.getPath(), result);
				Message.print(TAG, "Optimized segmentation " + segmentation.getPath() + " --> " + target.getPath());
			} catch (Exception e) {
				Message.printError(TAG, e, "Error while optimize segmentation " + segmentation.getPath());
			}
		}
	}
}
