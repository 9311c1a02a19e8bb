/*
 * Static helpers that turn project data into display values. They cover folder sizes from disk
 * walks, point cloud counts and attribute checks through a reader provider, image coverage
 * percentages from counts held as strings on ImageObject and InfoObject, file name lists, and
 * trajectory lengths measured in a temporary local metric CRS. The class holds no fields, so each
 * call depends only on its arguments and the file system. Most counts arrive as text and are
 * parsed through Numbers with 0 as the fallback. Many methods catch exceptions, log them with
 * Message.printError and return a neutral value such as 0, "" or "0".
 */
package com.torvibex.app.ext.mapping.metadata;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

public class CalculatedInfo {
	
	/**
	 * Total size in bytes of every file below path, recursing through subfolders. A missing path
	 * returns 0 before any listing. A failure anywhere in the walk is logged, and 0 is returned
	 * because size is only assigned after sumFolderSize completes.
	 */
	public static long getFolderSize(File path) {
		long size = 0;
		try {
			if (path.exists() == false) return 0;
			size = sumFolderSize(path);
			return size;
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get folder size");
		}
		return size;
	}
		
	/**
	 * Sums only the direct children that are regular files; subfolders are not entered. There is
	 * no exception handling here, so path must be a listable directory: File.listFiles returns
	 * null otherwise and the loop throws to the caller.
	 */
	public static long getFilesSize(File path) {
		long size = 0;
		File[] files = path.listFiles();
		for (int i=0; i < files.length; i++) {
			if (files[i].isFile()) {
				size += files[i].length();
			}
		}
		return size;
	}
	
	/**
	 * Depth-first sum where directories recurse and every other entry adds its File.length(). A
	 * null listing from any unreadable folder throws out of the whole recursion, and getFolderSize
	 * then reports 0 rather than a partial total.
	 */
	private static long sumFolderSize(File path) {
		long size = 0;
		File[] files = path.listFiles();
		for (int i=0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				size +=  sumFolderSize(files[i]);
			} else {
				size = size + files[i].length();
			}
		}
		return size;
	}
	
	/**
	 * Parses the byte count with 0 as the fallback, then leaves the unit choice and formatting to
	 * CloudUploadManager.getFileSizeRepresentation.
	 */
	public static String convertToStringRepresentation(String value) {
		long l = Numbers.getLong(value, 0);
		return CloudUploadManager.getFileSizeRepresentation(l);
	}
	
	/**
	 * countPointCloudPoints already catches its own errors. This outer catch covers failures
	 * before that call, such as a null file, and then returns 0.
	 */
	public static long getPointcloudPoints(File file) {
		long pointcount = 0;
		try {
			pointcount = countPointCloudPoints(file.getPath());
			return pointcount;			
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get pointcloud points");
		}
		return pointcount;
	}
	
	/**
	 * The version comes from OPCFile.getVersion. Any failure is logged and reported as 0.
	 */
	public static int getPointcloudVersion(File file) {
		int version = 0;
		try {
			version = OPCFile.getVersion(file.getPath());
			return version;			
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get pointcloud version");
		}
		return version;
	}
	
	/**
	 * Picks a unit by magnitude. Above 10,000,000 and below 1,000,000 the long division truncates
	 * before formatting: 12,345,678 becomes 12 and gives "12 m", and 456,789 becomes 456 and gives
	 * "456 k". From 1,000,000 through 10,000,000 the division is floating point with one decimal,
	 * so 2,500,000 gives "2.5 m". Text that cannot be parsed becomes 0 and gives "0 k".
	 */
	public static String getLabelPointcloud(String value) {
		String label = "";
		try {
			long l = Numbers.getLong(value, 0);
			if (l > 10000000) {
				label = Numbers.doubleToString(l / 1000000, 0) + " m"; 
			} else if (l < 1000000) {
				label = Numbers.doubleToString(l / 1000, 0) + " k"; 
			} else {
				label = Numbers.doubleToString(l / 1000000.0, 1) + " m"; 
			}
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get label point cloud");
		}
		return label;
	}
	
	/**
	 * Exact 0 and 100 are shown without decimals. Every other value, including ones above 100,
	 * gets two decimals.
	 */
	private static String formatPercentage(double percentage) {
		if (percentage == 0.0) return "0";
		if (percentage == 100.0) return "100";
		return Numbers.doubleToString(percentage, 2);
	}
	
	/**
	 * Returns the share of photo positions whose original file was found on disk. The
	 * subtract-then-complement steps reduce to found / positions × 100. Example: 200 positions and
	 * 150 found gives 50 / 200 × 100 = 25, then 100 − 25 = 75. A null object returns errorMsg, and
	 * a null or blank position count returns "". A zero count returns "0" before the division.
	 * Nothing clamps the result, so a found count above the position count gives more than 100.
	 */
	public static String getLabelOriginalSphericalsImageFilesPercentage(ImageObject obj, String errorMsg) {
		if (obj == null) return errorMsg;
		String countSphericals = obj.getSphericalImagesPhotoPositions();
		if (countSphericals == null) return "";
		if (countSphericals.trim().length() == 0) return "";
		double images = Numbers.getDouble(countSphericals, 0);
		if (images == 0) return "0";
		String originalSphericals = obj.getSphericalImagesOriginalPhotoPositionsFoundOnDisk();
		double originalFilesNoPhotopositions = Numbers.getDouble(originalSphericals, 0);
		double percentage = images - originalFilesNoPhotopositions;
		percentage = percentage / images;
		percentage = percentage * 100.0;
		percentage = 100.0 - percentage;
		return formatPercentage(percentage);
	}
	
	/**
	 * Returns the share of original files on disk that have a photo position: (files − files
	 * without position) / files × 100. Example: 80 files with 20 lacking a position gives 60 / 80
	 * × 100 = 75. The early returns for null object, blank count and zero count match the
	 * image-file variant above.
	 */
	public static String getLabelOriginalSphericalsPhotoPositionsPercentage(ImageObject obj, String errorMsg) {
		if (obj == null) return errorMsg;
		String countOriginal = obj.getSphericalImagesOriginalFilesOnDisk();
		if (countOriginal == null) return "";
		if (countOriginal.trim().length() == 0) return "";
		double originalFiles = Numbers.getDouble(countOriginal, 0);
		if (originalFiles == 0) return "0";
		String originalFilesNoPhotoPositions = obj.getSphericalImagesOriginalImageFilesNoPhotoPosition();
		double filesWithoutPhotopositions = Numbers.getDouble(originalFilesNoPhotoPositions, 0);
		double percentage = originalFiles - filesWithoutPhotopositions;
		percentage = percentage / originalFiles;
		percentage = percentage * 100.0;
		return formatPercentage(percentage);
	}
	
	/**
	 * Same arithmetic as the original-spherical label, but the found count is the processed one.
	 * Example: 200 positions with 190 processed files found gives 95.
	 */
	public static String getLabelOptimizedSphericalsImageFilesPercentage(ImageObject obj, String errorMsg) {
		if (obj == null) return errorMsg;
		String countSphericals = obj.getSphericalImagesPhotoPositions();
		if (countSphericals == null) return "";
		if (countSphericals.trim().length() == 0) return "";
		double images = Numbers.getDouble(countSphericals, 0);
		if (images == 0) return "0";
		String originalSphericals = obj.getSphericalImagesProcessedPhotoPositionsFoundOnDisk();
		double originalFilesNoPhotopositions = Numbers.getDouble(originalSphericals, 0);
		double percentage = images - originalFilesNoPhotopositions;
		percentage = percentage / images;
		percentage = percentage * 100.0;
		percentage = 100.0 - percentage;
		return formatPercentage(percentage);
	}
	
	/**
	 * Numeric twin of the optimized spherical label. Every early exit (null object, null or blank
	 * count, zero count) collapses to 0, so callers cannot tell "no data" from a true 0%.
	 */
	public static double getOptimizedSphericalsImageFilesPercentage(ImageObject obj) {
		if (obj == null) return 0;
		String countSphericals = obj.getSphericalImagesPhotoPositions();
		if (countSphericals == null) return 0;
		if (countSphericals.trim().length() == 0) return 0;
		double images = Numbers.getDouble(countSphericals, 0);
		if (images == 0) return 0;
		String originalSphericals = obj.getSphericalImagesProcessedPhotoPositionsFoundOnDisk(); 
		double originalFilesNoPhotopositions = Numbers.getDouble(originalSphericals, 0);
		double percentage = images - originalFilesNoPhotopositions;
		percentage = percentage / images;
		percentage = percentage * 100.0;
		percentage = 100.0 - percentage;
		return percentage;		
	}
	
	/**
	 * Complement of getOptimizedSphericalsImageFilesPercentage, because the final 100 − step is
	 * left out. Example: 200 positions with 150 processed found gives 50 / 200 × 100 = 25 percent
	 * missing. The two results always add up to 100 when the count is non-zero.
	 */
	public static double getMissingOptimizedSphericalsImageFilesPercentage(ImageObject obj) {
		if (obj == null) return 0;
		String countSphericals = obj.getSphericalImagesPhotoPositions();
		if (countSphericals == null) return 0;
		if (countSphericals.trim().length() == 0) return 0;
		double images = Numbers.getDouble(countSphericals, 0);
		if (images == 0) return 0;
		String originalSphericals = obj.getSphericalImagesProcessedPhotoPositionsFoundOnDisk(); 
		double originalFilesNoPhotopositions = Numbers.getDouble(originalSphericals, 0);
		double percentage = images - originalFilesNoPhotopositions;
		percentage = percentage / images;
		percentage = percentage * 100.0;
		return percentage;
	}
	
	/**
	 * Share of processed files that have a photo position. Example: 40 processed files with 4
	 * lacking a position gives 36 / 40 × 100 = 90.
	 */
	public static String getLabelOptimizedSphericalsPhotoPositionsPercentage(ImageObject obj, String errorMsg) {
		if (obj == null) return errorMsg;
		String countOptimized = obj.getSphericalImagesProcessedFilesOnDisk();
		if (countOptimized == null) return "";
		if (countOptimized.trim().length() == 0) return "";
		double optimizedFiles = Numbers.getDouble(countOptimized, 0);
		if (optimizedFiles == 0) return "0";
		String optimizedFilesNoPhotoPositions = obj.getSphericalImagesProcessedImageFilesNoPhotoPosition();
		double filesWithoutPhotopositions = Numbers.getDouble(optimizedFilesNoPhotoPositions, 0);
		double percentage = optimizedFiles - filesWithoutPhotopositions;
		percentage = percentage / optimizedFiles;
		percentage = percentage * 100.0;
		return formatPercentage(percentage);
	}
	
	/**
	 * The final 100 − step turns the covered share into the missing share, i.e. files without
	 * position / processed files × 100. Example: 40 files with 4 lacking a position gives 100 − 90
	 * = 10.
	 */
	public static double getMissingOptimizedSphericalsPhotoPositionsPercentage(ImageObject obj) {
		if (obj == null) return 0;
		String countOptimized = obj.getSphericalImagesProcessedFilesOnDisk();
		if (countOptimized == null) return 0;
		if (countOptimized.trim().length() == 0) return 0;
		double optimizeFiles = Numbers.getDouble(countOptimized, 0);
		if (optimizeFiles == 0) return 0;
		String optimizedNoPhotoPositions = obj.getSphericalImagesProcessedImageFilesNoPhotoPosition();
		double photoPositionsInAll = Numbers.getDouble(optimizedNoPhotoPositions, 0);
		double percentage = optimizeFiles - photoPositionsInAll;
		percentage = percentage / optimizeFiles;
		percentage = percentage * 100.0;
		return 100 - percentage;
	}
	
	/**
	 * Planar counterpart of the original-spherical image-file label, reading the planar counts.
	 * The early returns and the found / positions × 100 result are the same.
	 */
	public static String getLabelOriginalPlanarsImageFilesPercentage(ImageObject obj, String errorMsg) {
		if (obj == null) return errorMsg;
		String countPlanars = obj.getPlanarImagesPhotoPositions();
		if (countPlanars == null) return "";
		if (countPlanars.trim().length() == 0) return "";
		double images = Numbers.getDouble(countPlanars, 0);
		if (images == 0) return "0";
		String originalPlanars = obj.getPlanarImagesOriginalPhotoPositionsFoundOnDisk();
		double originalFilesNoPhotopositions = Numbers.getDouble(originalPlanars, 0);
		double percentage = images - originalFilesNoPhotopositions;
		percentage = percentage / images;
		percentage = percentage * 100.0;
		percentage = 100.0 - percentage;
		return formatPercentage(percentage);
	}
	
	/**
	 * Planar counterpart of the original-spherical photo-position label. Example: 50 original
	 * planar files with 5 lacking a position gives 90.
	 */
	public static String getLabelOriginalPlanarsPhotoPositionsPercentage(ImageObject obj, String errorMsg) {
		if (obj == null) return errorMsg;
		String countOriginal = obj.getPlanarImagesOriginalFilesOnDisk();
		if (countOriginal == null) return "";
		if (countOriginal.trim().length() == 0) return "";
		double originalFiles = Numbers.getDouble(countOriginal, 0);
		if (originalFiles == 0) return "0";
		String originalFilesNoPhotoPositions = obj.getPlanarImagesOriginalImageFilesNoPhotoPosition();
		double filesWithoutPhotopositions = Numbers.getDouble(originalFilesNoPhotoPositions, 0);
		double percentage = originalFiles - filesWithoutPhotopositions;
		percentage = percentage / originalFiles;
		percentage = percentage * 100.0;
		return formatPercentage(percentage);
	}
	
	/**
	 * Planar counterpart of the optimized-spherical image-file label, using the processed found
	 * count.
	 */
	public static String getLabelOptimizedPlanarsImageFilesPercentage(ImageObject obj, String errorMsg) {
		if (obj == null) return errorMsg;
		String countPlanars = obj.getPlanarImagesPhotoPositions();
		if (countPlanars == null) return "";
		if (countPlanars.trim().length() == 0) return "";
		double images = Numbers.getDouble(countPlanars, 0);
		if (images == 0) return "0";
		String originalPlanars = obj.getPlanarImagesProcessedPhotoPositionsFoundOnDisk();
		double originalFilesNoPhotopositions = Numbers.getDouble(originalPlanars, 0);
		double percentage = images - originalFilesNoPhotopositions;
		percentage = percentage / images;
		percentage = percentage * 100.0;
		percentage = 100.0 - percentage;
		return formatPercentage(percentage);
	}
	
	/**
	 * Numeric planar twin of the label above. Each early exit returns 0.
	 */
	public static double getOptimizedPlanarsImageFilesPercentage(ImageObject obj) {
		if (obj == null) return 0;
		String countPlanars = obj.getPlanarImagesPhotoPositions();
		if (countPlanars == null) return 0;
		if (countPlanars.trim().length() == 0) return 0;
		double images = Numbers.getDouble(countPlanars, 0);
		if (images == 0) return 0;
		String originalPlanars = obj.getPlanarImagesProcessedPhotoPositionsFoundOnDisk();
		double originalFilesNoPhotopositions = Numbers.getDouble(originalPlanars, 0);
		double percentage = images - originalFilesNoPhotopositions;
		percentage = percentage / images;
		percentage = percentage * 100.0;
		percentage = 100.0 - percentage;
		return percentage;
	}
	
	/**
	 * Missing share for planars, the complement of getOptimizedPlanarsImageFilesPercentage.
	 * Example: 100 positions with 70 processed found gives 30.
	 */
	public static double getMissingOptimizedPlanarsImageFilesPercentage(ImageObject obj) {
		if (obj == null) return 0;
		String countPlanars = obj.getPlanarImagesPhotoPositions();
		if (countPlanars == null) return 0;
		if (countPlanars.trim().length() == 0) return 0;
		double images = Numbers.getDouble(countPlanars, 0);
		if (images == 0) return 0;
		String originalPlanars = obj.getPlanarImagesProcessedPhotoPositionsFoundOnDisk();
		double originalFilesNoPhotopositions = Numbers.getDouble(originalPlanars, 0);
		double percentage = images - originalFilesNoPhotopositions;
		percentage = percentage / images;
		percentage = percentage * 100.0;
		return percentage;
	}
	
	/**
	 * Planar counterpart of the optimized-spherical photo-position label, built from the processed
	 * planar file counts.
	 */
	public static String getLabelOptimizedPlanarsPhotoPositionsPercentage(ImageObject obj, String errorMsg) {
		if (obj == null) return errorMsg;
		String countOptimized = obj.getPlanarImagesProcessedFilesOnDisk();
		if (countOptimized == null) return "";
		if (countOptimized.trim().length() == 0) return "";
		double optimizedFiles = Numbers.getDouble(countOptimized, 0);
		if (optimizedFiles == 0) return "0";
		String optimizedFilesNoPhotoPositions = obj.getPlanarImagesProcessedImageFilesNoPhotoPosition();
		double filesWithoutPhotopositions = Numbers.getDouble(optimizedFilesNoPhotoPositions, 0);
		double percentage = optimizedFiles - filesWithoutPhotopositions;
		percentage = percentage / optimizedFiles;
		percentage = percentage * 100.0;
		return formatPercentage(percentage);
	}
	
	/**
	 * Missing photo-position share among processed planar files, computed as 100 minus the covered
	 * share. Example: 20 files with 2 lacking a position gives 10.
	 */
	public static double getMissingOptimizedPlanarsPhotoPositionsPercentage(ImageObject obj) {
		if (obj == null) return 0;
		String countOptimized = obj.getPlanarImagesProcessedFilesOnDisk();
		if (countOptimized == null) return 0;
		if (countOptimized.trim().length() == 0) return 0;
		double optimizeFiles = Numbers.getDouble(countOptimized, 0);
		if (optimizeFiles == 0) return 0;
		String optimizedNoPhotoPositions = obj.getPlanarImagesProcessedImageFilesNoPhotoPosition();
		double photoPositionsInAll = Numbers.getDouble(optimizedNoPhotoPositions, 0);
		double percentage = optimizeFiles - photoPositionsInAll;
		percentage = percentage / optimizeFiles;
		percentage = percentage * 100.0;
		return 100 - percentage;
	}
	
	/**
	 * A null object or a null stored value yields errorMsg. Any other text is re-rendered as the
	 * integer from Numbers.getInteger, with 0 as the fallback, so text that cannot be parsed shows
	 * as "0" rather than errorMsg.
	 */
	public static String getLabelOriginalSphericals(ImageObject obj, String errorMsg) {
		try {
			if (obj == null) return errorMsg;
			String value = obj.getSphericalImagesOriginalPhotoPositionsFoundOnDisk();
			if (value == null) return errorMsg;
			int i = Numbers.getInteger(value, 0);
			return i + "";
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get label original sphericals");
		}
		return errorMsg;
	}
	
	/**
	 * Same rules as getLabelOriginalSphericals, reading the processed found-on-disk count.
	 */
	public static String getLabelOptimizedSphericals(ImageObject obj, String errorMsg) {
		try {
			if (obj == null) return errorMsg;
			String value = obj.getSphericalImagesProcessedPhotoPositionsFoundOnDisk();
			if (value == null) return errorMsg;
			int i = Numbers.getInteger(value, 0);
			return i + "";
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get label optimized sphericals");
		}
		return errorMsg;
	}
	
	/**
	 * Unlike the ImageObject helpers, this has no null guard, so obj must be non-null. A count
	 * that cannot be parsed yields 0.
	 */
	public static double getCountSphericalImages(InfoObject obj) {
		String s = obj.getSphericalImagesCount();
		return Numbers.getDouble(s, 0);
	}
	
	public static double getCountSphericalImagesProcessed(InfoObject obj) {
		String s = obj.getSphericalImagesProcessedCount();
		return Numbers.getDouble(s, 0);
	}
	
	public static double getCountPlanarImages(InfoObject obj) {
		String s = obj.getPlanarImagesCount();
		return Numbers.getDouble(s, 0);
	}
	
	/**
	 * Adds up the original count of each planar configuration. A null array gives 0, and
	 * configurations whose count is null are skipped. Example: counts "10", null and "5" give 15.
	 * A null element in the array would throw, because nothing catches here.
	 */
	public static double getCountOriginalPlanars(InfoObject obj) {
		double countOriginal = 0;
		PlanarConfiguration[] planars = obj.getPlanars();
		if (planars == null) return countOriginal;
		for (int i=0; i < planars.length; i++) {
			PlanarConfiguration pc = planars[i];
			String countOriginalString = pc.getOriginalCount();
			if (countOriginalString == null) continue;
			double value = Numbers.getDouble(countOriginalString, 0);
			countOriginal += value;
		}
		return countOriginal;
	}
	
	/**
	 * Same rules as the spherical label helpers, reading the planar original found-on-disk count.
	 */
	public static String getLabelOriginalPlanars(ImageObject obj, String errorMsg) {
		try {
			if (obj == null) return errorMsg;
			String value = obj.getPlanarImagesOriginalPhotoPositionsFoundOnDisk();
			if (value == null) return errorMsg;
			int i = Numbers.getInteger(value, 0);
			return i + "";
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get label original planars");
		}
		return errorMsg;
	}
	
	/**
	 * Same summing rules as getCountOriginalPlanars, but over each configuration's processed
	 * count.
	 */
	public static double getCountOptimizedPlanars(InfoObject obj) {
		double count = 0;
		PlanarConfiguration[] planars = obj.getPlanars();
		if (planars == null) return count;
		for (int i=0; i < planars.length; i++) {
			PlanarConfiguration pc = planars[i];
			String processedCount = pc.getProcessedCount();
			if (processedCount == null) continue;
			double value = Numbers.getDouble(processedCount, 0);
			count += value;
		}
		return count;
	}
	
	/**
	 * Same rules as getLabelOriginalPlanars, reading the planar processed found-on-disk count.
	 */
	public static String getLabelOptimizedPlanars(ImageObject obj, String errorMsg) {
		try {
			if (obj == null) return errorMsg;
			String value = obj.getPlanarImagesProcessedPhotoPositionsFoundOnDisk();
			if (value == null) return errorMsg;
			int i = Numbers.getInteger(value, 0);
			return i + "";
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get label optimized planars");
		}
		return errorMsg;
	}
	
	/**
	 * Null or whitespace-only input becomes "0". Any other text is returned as given, without
	 * trimming or parsing.
	 */
	public static String getLabelImages(String value) {
		String images = "";
		try {
			if (value == null) return "0";
			if (value.trim().length() == 0) return "0";
			images = value;
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get label images");
		}
		return images;
	}
		
	/**
	 * Same normalization as getLabelImages(String).
	 */
	public static String getLabelFootprints(String value) {
		String images = "";
		try {
			if (value == null) return "0";
			if (value.trim().length() == 0) return "0";
			images = value;
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get label footprints");
		}
		return images;
	}
		
	/**
	 * Asks StandardReaders for a provider that can read the path with a default ReadRequest. A
	 * null provider means no reader matched and yields 0. The count is the provider's estimate,
	 * not a tally of read points.
	 */
	private static long countPointCloudPoints(String path) {
		long pointCount = 0;
		try {
			PointCloudProvider provider = StandardReaders.findProvider(path, new ReadRequest());
					
			if (provider == null) {
				return 0;
			}
			// The inner try/finally closes the provider whether or not reading fails. The outer
			// catch then logs the failure and returns whatever count was set, which is 0 if the
			// estimate was never read.
			try {
				provider.getPointAttributes();
				pointCount = provider.getPointCountEstimate();
			} finally {
				provider.close();
			}
			return pointCount;
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get pointcount");
		}
		return pointCount;
	}
	
	/**
	 * True only when a provider is found and reports point data under the GPS time attribute name.
	 * No provider, or any error, gives false.
	 */
	public static boolean getPointCloudTimestamp(String path) {
		boolean contains = false;
		try {
			PointCloudProvider provider = StandardReaders.findProvider(path, new ReadRequest());
			if (provider == null) {
				return false;
			}
			try {
				contains = provider.hasPointData(StandardAttributes.GPS_TIME.getName());
			} finally {
				provider.close();
			}
			return contains;
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get pointcloud timestamp");
		}
		return contains;
	}
	
	/**
	 * Same pattern as getPointCloudTimestamp for the color attribute. Each of these checks opens
	 * and closes its own provider, so checking several attributes reads the file once per check.
	 */
	public static boolean getPointCloudRgb(String path) {
		boolean contains = false;
		try {
			PointCloudProvider provider = StandardReaders.findProvider(path, new ReadRequest());
			if (provider == null) {
				return false;
			}
			try {
				contains = provider.hasPointData(StandardAttributes.COLOR.getName());
			} finally {
				provider.close();
			}
			return contains;
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get pointcloud rgb");
		}
		return contains;
	}
	
	/**
	 * Same pattern for the intensity attribute.
	 */
	public static boolean getPointCloudIntensity(String path) {
		boolean contains = false;
		try {
			PointCloudProvider provider = StandardReaders.findProvider(path, new ReadRequest());
			if (provider == null) {
				return false;
			}
			try {
				contains = provider.hasPointData(StandardAttributes.INTENSITY.getName());
			} finally {
				provider.close();
			}
			return contains;
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get pointcloud intensity");
		}
		return contains;
	}
	
	/**
	 * meta data for images
	 */
	public static String getLabelImages(File file) {
		// Opens the path as a ResourceDataSet and reports its object count as text. On failure the
		// result is "" rather than "0", which lets callers tell an error apart from an empty
		// dataset.
		String labelImages = "";
		try {
			ResourceDataSet rds = new ResourceDataSet(file.getPath());
			long objCount = rds.getObjectCount();
			labelImages = objCount + "";
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get label images");
		}
		return labelImages;
	}
	
	/**
	 * Each missing link (null dataset, null description or null CRS) yields "". Exceptions from
	 * the dataset are not caught here; they reach the caller through the throws clause.
	 */
	public static String getCRS(I_DataSet dataset) throws Exception {
		if (dataset == null) return "";
		DataSetDescription dsd = dataset.getDataSetDescription();
		if (dsd == null) return "";
		String crs = dsd.getCRS();
		if (crs == null) return "";
		return crs;
	}
	
	/**
	 * meta data images dataset
	 */
	public static String getLabelImages(I_DataSet dataset) {
		// A null dataset throws inside the try, so it is logged and reported as "".
		String labelImages = "";
		try {
			long objCount = dataset.getObjectCount();
			labelImages = objCount + "";
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get label images");
		}
		return labelImages;
	}
	
	/**
	 * meta data of images dataset: object count of the model whose user name
	 * matches the user name of the dataset stored in the given file
	 */
	public static String getPhotoPositionsInPlanarDataSet(I_DataSet dataset, File file) {
		try {
			// Each exit other than a match returns "0": missing file, no description, no user
			// name, no matching model, or an error.
			if (file.exists() == false) return "0";
			ResourceDataSet rds = new ResourceDataSet(file.getPath());
			DataSetDescription dsd = rds.getDataSetDescription();
			if (dsd == null) return "0";
			String userName = dsd.getUserName();
			if (userName == null) return "0";
			
			// Models are compared with case-sensitive equals. The first model whose definition's
			// user name matches wins, and any later duplicates are ignored.
			Model[] models = dataset.getModels();
			for (int i=0; i < models.length; i++) {
				Model m = models[i];
				ModelDefinition definition = m.getDefinition();
				if (definition == null) continue;
				String u = definition.getUserName();
				if (u == null) continue;
				if (u.equals(userName)) {
					long objcount = m.getObjectCount();
					return objcount + "";
				}
			}
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get photo positions of planar dataset");
		}
		return "0";
	}
	
	/**
	 * meta data for footprints
	 */
	public static String getLabelFootprints(I_DataSet dataset) {
		// Same as getLabelImages(I_DataSet): the object count as text, or "" after a logged
		// failure.
		String labelImages = "";
		try {
			long objCount = dataset.getObjectCount();
			labelImages = objCount + "";
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get label footprints");
		}
		return labelImages;
	}
	
	/**
	 * meta data for init dataset
	 */
	public static String hasDataSet(I_DataSet dataset) {
		// Returns the text "true" or "false" rather than a boolean, for use as a display value.
		if (dataset == null) return "false";
		return "true";
	}
	
	/**
	 * Compares the lower-cased entry against the lower-cased suffix with endsWith, so ".LAS"
	 * matches "Scan.las". The entry is stored lower-cased, so its original casing is lost. The
	 * test is on the whole string, so a suffix without a dot, such as "las", also matches "atlas".
	 */
	private static void collectFilesWithExtension(File path, String suffix, ArrayList<String> filenames) {
		String[] files = FileSystem.listFiles(path.getPath());
		
		String suffixLower = suffix.toLowerCase();
		for (int i=0; i < files.length; i++) {
			String f = files[i];
			String f_lower = f.toLowerCase();
			String f_ext = f_lower;
			if (f_ext.endsWith(suffixLower)) {
				filenames.add(f_lower);
			}
		}
	}
	
	/**
	 * Only the number of matches is returned, as text. A failure is logged and reported as "0".
	 */
	public static String getNumberOfFiles(File folder, String suffix) {
		try {
			ArrayList<String> filenames = new ArrayList<String>();
			collectFilesWithExtension(folder, suffix, filenames);
			int size = filenames.size();
			return size + "";
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get number of files");
		}
		return "0";
	}
	
	/**
	 * Recursively collects files ending with the suffix, skipping paths that end with one of
	 * the ignored names; collected paths are relative to guiRootPath and use '/' separators.
	 */
	private static void collectFilesWithExtensionExcluding(File path, String suffix, ArrayList<String> filenames,
			String guiRootPath, ArrayList<String> ignoreFiles) {
		// Directories are descended before the ignore test, so an ignored folder's contents are
		// still collected. The folder entry itself then goes through the same ignore and suffix
		// checks, so a folder whose name ends with the suffix is listed too.
		File[] files = path.listFiles();
		String suffixLower = suffix.toLowerCase();
		for (int i=0; i < files.length; i++) {
			File f = files[i];
			boolean lookInSubfolders = false;
			if (f.isDirectory()) {
				lookInSubfolders = true;
			}
			if (lookInSubfolders) {
				collectFilesWithExtensionExcluding(f, suffixLower, filenames, guiRootPath, ignoreFiles);
			}
			boolean isIgnoreFile = false;
			// Ignore entries are matched case-sensitively with endsWith against the full path,
			// while the suffix test below ignores case.
			if (ignoreFiles != null) {
				for (int j=0; j < ignoreFiles.size(); j++) {
					String str = ignoreFiles.get(j);
					if (f.getPath().endsWith(str)) {
						isIgnoreFile = true;
						break;
					}
				}
			}
			if (isIgnoreFile) continue;
			String f_lower = f.getPath().toLowerCase();
			String f_ext = f_lower;
			if (f_ext.endsWith(suffixLower)) {
				// String.replace removes every occurrence of the root, and backslashes are then
				// turned into '/'. Example: root C:\data and file C:\data\img\a.JPG become
				// \img\a.JPG and then /img/a.JPG. The leading slash and the original casing are
				// kept.
				String absolutPath = f.getAbsolutePath().replace(guiRootPath, "");
				String converted = absolutPath.replaceAll("\\\\", "/");
				filenames.add(converted);
			}
		}
	}
	
	/**
	 * Overload that applies no ignore list.
	 */
	public static ArrayList<String> getFileNames(File path, String suffix) {
		return getFileNames(path, suffix, null);
	}
	
	/**
	 * The root to strip is derived from path's own absolute form, so entries come out relative to
	 * the scanned folder. If an unreadable subfolder throws partway, the error is logged and the
	 * entries gathered so far are still returned.
	 */
	public static ArrayList<String> getFileNames(File path, String suffix, ArrayList<String> ignoreFiles) {
		ArrayList<String> filenames = new ArrayList<String>();
		try {
			if (path.exists() == false) return filenames;
			String guiRootPath = new File(path, "/").getAbsolutePath();
			collectFilesWithExtensionExcluding(path, suffix, filenames, guiRootPath, ignoreFiles);
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get filenames");
		}
		return filenames;
	}
	
	/**
	 * The caller supplies the root prefix to strip, so results can be relative to a folder above
	 * path. No ignore list is applied.
	 */
	public static ArrayList<String> getFileNames2(File path, String suffix, String guiRootPath) {
		ArrayList<String> filenames = new ArrayList<String>();
		try {
			if (path.exists() == false) return filenames;
			collectFilesWithExtensionExcluding(path, suffix, filenames, guiRootPath, null);
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get filenames");
		}
		return filenames;
	}
	
	/**
	 * Both points are wrapped as coordinates in crs1 and transformed to crs2. The 3D distance is
	 * then measured in crs2's units.
	 */
	public static double calculateLength(Coordinate p1, Coordinate p2, String crs1, String crs2) {
		CRSCoordinate crsCoordinate1 = new CRSCoordinate(crs1, p1);
		CRSCoordinate crsCoordinate2 = new CRSCoordinate(crs1, p2);
		CRSCoordinate transformed1 = crsCoordinate1.transformTo(crs2);
		CRSCoordinate transformed2 = crsCoordinate2.transformTo(crs2);
		double distance = CoordinateUtils.distance3D(transformed1.getCoordinate(), transformed2.getCoordinate());
		return distance;
	}
	
	/**
	 * Sums the 3D segment lengths in a temporary local metric CRS, which is dropped afterwards.
	 */
	public static double getTrajectoryLength(ArrayList<Coordinate> coordinates, String crs) {
		// A null or empty list returns before any CRS is created.
		if (coordinates == null) return 0;
		if (coordinates.size() == 0) return 0;
		Coordinate p1 = coordinates.get(0);
		// The local metric CRS is anchored at the first coordinate and is created before the
		// null-crs check. That is why the null branch below has to drop it before returning 0.
		String metricCRS = LocalGeoGraphicPlane.createMetricCRS(crs, p1);
		if (crs == null) {
			LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(metricCRS), true);
			return 0;
		}
		double sumLength = 0;
		try {
			// Sums consecutive segments, breaking at the last index so that get(i+1) stays in
			// range. Example: three points give two segments (0–1 and 1–2), and a single point
			// gives 0. An error mid-loop is logged and the partial sum is returned.
			for (int i=0; i < coordinates.size(); i++) {
				if (i == (coordinates.size() - 1)) break;
				p1 = coordinates.get(i);
				Coordinate p2 = coordinates.get(i+1);
				double length = calculateLength(p1, p2, crs, metricCRS);
				sumLength += length;
			}		
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get length of the trajectory");
		} finally {
			// The finally block drops the temporary CRS on every path after the loop starts, so
			// repeated calls do not leave local CRS definitions behind.
			LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(metricCRS), true);
		}
		return sumLength;
	}
	
	/**
	 * Below 1000, the value is shown in metres with no decimals: 999 gives "999 m". Above 100,000,
	 * it is shown in kilometres with no decimals: 150,000 gives "150 km". From 1000 through
	 * 100,000 it gets one decimal: 2500 gives "2.5 km". Text that cannot be parsed is 0 and gives
	 * "0 m".
	 */
	public static String getLabelTrajectoryLength(String meters) {
		String label = "";
		try {
			double d = Numbers.getDouble(meters, 0);
			if (d < 1000) {
				label = Numbers.doubleToString(d, 0) + " m"; 
			} else if (d > 100000) {
				label = Numbers.doubleToString(d / 1000, 0) + " km"; 
			} else {
				label = Numbers.doubleToString(d / 1000, 1) + " km"; 
			}
		} catch (Exception e) {
			Message.printError("CalculatedInfo", e, "Error while get label trajectory length");
		}
		return label;
	}
	
	/**
	 * Parses with false as the fallback, so text that cannot be parsed or is null shows as "no".
	 */
	public static String isYesOrNo(String value) {
		boolean v = Numbers.getBoolean(value, false);
		if (v == false) return "no";
		return "yes";
	}
	
	/**
	 * Null becomes ""; any other value is passed through unchanged.
	 */
	public static String getCRS(String value) {
		if (value == null) return "";
		return value;
	}
	
	/**
	 * Null becomes ""; any other value is passed through unchanged.
	 */
	public static String getTags(String value) {
		if (value == null) return "";
		return value;
	}
		
	/**
	 * Boolean form of isYesOrNo, using the same false fallback.
	 */
	public static boolean isTrueOrFalse(String value) {
		return Numbers.getBoolean(value, false);
	}
	
	/**
	 * number is the count of decimals passed to Numbers.doubleToString. Text that cannot be parsed
	 * is formatted as 0.
	 */
	public static String getValueWithDecimals(String value, int number) {
		double d = Numbers.getDouble(value, 0);
		return Numbers.doubleToString(d, number);
	}
	
}
