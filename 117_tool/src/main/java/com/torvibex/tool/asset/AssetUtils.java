/*
 * Offers asset file operations as static methods, each of which passes its arguments unchanged to
 * the static method of the same name in AssetFileManagement and returns that method's result
 * without change. The class holds no fields, so nothing is shared between calls. Any required call
 * order, handling of null or missing files, and error reporting are decided entirely by
 * AssetFileManagement.
 */
package com.torvibex.tool.asset;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Being final, this class cannot be subclassed to change any single forwarding method. A change in
 * behaviour therefore has to be made in AssetFileManagement, which also affects every caller of
 * that class directly.
 */
public final class AssetUtils 
{
	/**
	 * A null return from the delegate reaches the caller as is, because no check or default is
	 * added here.
	 */
	public static File getAssetResourceFile(File resRefsFile)
	{
		return AssetFileManagement.getAssetResourceFile(resRefsFile);
	}
	
	public static String getAssetDirectoryName(File dataDir)
	{
		return AssetFileManagement.getAssetDirectoryName(dataDir);
	}

	public static File getAssetDirectory(File resRefsFile)
	{
		return AssetFileManagement.getAssetDirectory(resRefsFile);
	}

	/**
	 * The two boolean checks that follow are separate delegate calls, and each result is handed
	 * back without being combined or cached.
	 */
	public static boolean isAssetResourceFile(File file) 
	{
		return AssetFileManagement.isAssetResourceFile(file);
	}

	public static boolean existsAssetResourceFile(File file) 
	{
		return AssetFileManagement.existsAssetResourceFile(file);
	}

	public static String getAssetObjectIdAttributeName(File assetObjectPath)
	{
		return AssetFileManagement.getAssetObjectIdAttributeName(assetObjectPath);
	}

	public static String getAssetDataSetFileName(String type)
	{
		return AssetFileManagement.getAssetDataSetFileName(type);
	}

	public static File getAssetDataSetFile(File dataDir) 
	{
		return AssetFileManagement.getAssetDataSetFile(dataDir);
	}

	/**
	 * Whatever file the delegate creates or returns is passed straight back, so callers must
	 * handle a null result exactly as they would from AssetFileManagement itself.
	 */
	public static File writeNewAssetResourceFile(File assetOrbitFile, String mediaId, String type) 
	{
		return AssetFileManagement.writeNewAssetResourceFile(assetOrbitFile, mediaId, type);
	}

	public static File getDataDirectory(File assetOrbitFile)
	{
		return AssetFileManagement.getDataDirectory(assetOrbitFile);
	}

	public static boolean existsDataDirectory(File assetOrbitFile)
	{
		return AssetFileManagement.existsDataDirectory(assetOrbitFile);
	}

	/**
	 * The dataId is a long and is forwarded without any range check, so negative or zero ids are
	 * judged by the delegate.
	 */
	public static File getDataIdDirectoryAndCreateDirs(File assetOrbitFile, long dataId)
	{
		return AssetFileManagement.getDataIdDirectoryAndCreateDirs(assetOrbitFile, dataId);
	}

	/**
	 * The result is a LinkedHashMap, whose iteration follows insertion order. A map read here and
	 * later passed to writeResourceReferences keeps that order while it passes through this class.
	 */
	public static LinkedHashMap<String, String> getResourceReferences(File refDirFile) 
	{
		return AssetFileManagement.getResourceReferences(refDirFile);
	}

	public static String getOrbitResourceId(File fileNameFilePath, String fileNameFileName) 
	{
		return AssetFileManagement.getOrbitResourceId(fileNameFilePath, fileNameFileName);
	}

	/**
	 * Returns nothing, so a failed write can only be seen through whatever the delegate reports or
	 * leaves on disk.
	 */
	public static void writeResourceReferences(File syftFile, LinkedHashMap<String, String> refs) 
	{
		AssetFileManagement.writeResourceReferences(syftFile, refs);
	}

	public static File getReplaceImageFile(File imageFileName, int id, String orbitPath) 
	{
		return AssetFileManagement.getReplaceImageFile(imageFileName, id, orbitPath);
	}

	public static File getNextImageFile(File orbitPath, String orbitDirectoryType) 
	{
		return AssetFileManagement.getNextImageFile(orbitPath, orbitDirectoryType);
	}

	public static File getNextPointCloudFile(File orbitPath, String orbitDirectoryType) 
	{
		return AssetFileManagement.getNextPointCloudFile(orbitPath, orbitDirectoryType);
	}

	/**
	 * The file-type and name-prefix tests from here on each return the delegate's flag directly,
	 * with no added case folding or extension handling.
	 */
	public static boolean isImageFile(File file) 
	{
		return AssetFileManagement.isImageFile(file);
	}

	public static boolean isPointCloudFile(File file) 
	{
		return AssetFileManagement.isPointCloudFile(file);
	}

	public static boolean hasMeasurePrefix(String fileName, File orbitDirectoryPath) 
	{
		return AssetFileManagement.hasMeasurePrefix(fileName, orbitDirectoryPath);
	}

	public static boolean hasTexturePrefix(String fileName, File orbitDirectoryPath) 
	{
		return AssetFileManagement.hasTexturePrefix(fileName, orbitDirectoryPath);
	}

	public static boolean hasSnapshotPrefix(String fileName, File orbitDirectoryPath) 
	{
		return AssetFileManagement.hasSnapshotPrefix(fileName, orbitDirectoryPath);
	}

	public static boolean hasObjectPrefix(String fileName, File orbitDirectoryPath) 
	{
		return AssetFileManagement.hasObjectPrefix(fileName, orbitDirectoryPath);
	}

	public static boolean hasPointCloudPrefix(String fileName, File orbitDirectoryPath) 
	{
		return AssetFileManagement.hasPointCloudPrefix(fileName, orbitDirectoryPath);
	}

	/**
	 * Each method taking a long resType forwards it as is, so the matching of resource types is
	 * done only in the delegate.
	 */
	public static boolean isImageSnapshotFile(long resType, File f) 
	{
		return AssetFileManagement.isImageSnapshotFile(resType, f);
	}

	/**
	 * The returned array comes straight from the delegate. Whether it can be null or empty for a
	 * missing directory is left to AssetFileManagement.
	 */
	public static File[] getImageSnapshotFiles(File searchIn, long resType) 
	{
		return AssetFileManagement.getImageSnapshotFiles(searchIn, resType);
	}

	public static boolean isImagePointCloudFile(long resType, File f) 
	{
		return AssetFileManagement.isImagePointCloudFile(resType, f);
	}

	public static File[] getImagePointCloudFiles(File searchIn, long resType) 
	{
		return AssetFileManagement.getImagePointCloudFiles(searchIn, resType);
	}

	public static File[] getPointCloudFiles(File searchIn, long resType) 
	{
		return AssetFileManagement.getPointCloudFiles(searchIn, resType);
	}

	public static File[] getPointCloudSelectionFiles(File searchIn, long resType) 
	{
		return AssetFileManagement.getPointCloudSelectionFiles(searchIn, resType);
	}

	/**
	 * This method and the next map in opposite directions between a point cloud file and its
	 * selection file. Both lookups are done by the delegate.
	 */
	public static File getPointCloudFile(File pointCloudSelectionFile) 
	{
		return AssetFileManagement.getPointCloudFile(pointCloudSelectionFile);
	}

	public static File getPointCloudSelectionFile(File pointCloudFile) 
	{
		return AssetFileManagement.getPointCloudSelectionFile(pointCloudFile);
	}

	/**
	 * The three linked-file lookups that follow differ only in the delegate method they call. Each
	 * one receives the same directory and resource type.
	 */
	public static File getLinkedSnapshotsFile(File searchIn, long resType) 
	{
		return AssetFileManagement.getLinkedSnapshotsFile(searchIn, resType);
	}

	public static File getLinkedPointCloudsFile(File searchIn, long resType) 
	{
		return AssetFileManagement.getLinkedPointCloudsFile(searchIn, resType);
	}

	public static File getLinkedDocumentsFile(File searchIn, long resType) 
	{
		return AssetFileManagement.getLinkedDocumentsFile(searchIn, resType);
	}

	public static File getDocumentFile(File searchIn, long resType, String documentKey) 
	{
		return AssetFileManagement.getDocumentFile(searchIn, resType, documentKey);
	}

	public static File getSpatialAttributesFile(File searchIn, long resType) 
	{
		return AssetFileManagement.getSpatialAttributesFile(searchIn, resType);
	}

	/**
	 * The list is handed over as the same reference, so the delegate sees any later change the
	 * caller makes to it.
	 */
	public static void addLinkedSnapshots(File snapshotsFile, ArrayList<AssetSnapshot> linkedSnapshots)
	{
		AssetFileManagement.addLinkedSnapshots(snapshotsFile, linkedSnapshots);
	}

	public static void addLinkedPointClouds(File linkedPointCloudsFile, ArrayList<AssetPointCloud> linked_point_clouds) 
	{
		AssetFileManagement.addLinkedPointClouds(linkedPointCloudsFile, linked_point_clouds);
	}

	public static void addLinkedDocuments(File linkedDocumentsFile, ArrayList<AssetDocument> linked_documents)
	{
		AssetFileManagement.addLinkedDocuments(linkedDocumentsFile, linked_documents);
	}

	/**
	 * Snapshot names are passed as a plain list. Whether duplicate names or names that are not
	 * present cause errors is decided by the delegate.
	 */
	public static void deleteLinkedSnapshots(File snapshotsFile, ArrayList<String> snapshotNames)
	{
		AssetFileManagement.deleteLinkedSnapshots(snapshotsFile, snapshotNames);
	}

	/**
	 * Unlike deleteLinkedSnapshots, this method takes no name list, so the delegate receives only
	 * the file to clear.
	 */
	public static void deleteAllLinkedSnapshots(File snapshotsFile)
	{
		AssetFileManagement.deleteAllLinkedSnapshots(snapshotsFile);
	}

	public static void deleteLinkedPointClouds(File linkedPointCloudsFile, ArrayList<String> linked_point_clouds) 
	{
		AssetFileManagement.deleteLinkedPointClouds(linkedPointCloudsFile, linked_point_clouds);
	}

	public static void deleteAllLinkedPointClouds(File linkedPointCloudsFile)
	{
		AssetFileManagement.deleteAllLinkedPointClouds(linkedPointCloudsFile);
	}

	public static void deleteLinkedDocuments(File linkedDocumentsFile, ArrayList<String> linked_documents) 
	{
		AssetFileManagement.deleteLinkedDocuments(linkedDocumentsFile, linked_documents);
	}

	public static void deleteAllLinkedDocuments(File linkedDocumentsFile)
	{
		AssetFileManagement.deleteAllLinkedDocuments(linkedDocumentsFile);
	}

	/**
	 * The boolean success flag from the delegate is returned unchanged, so a false result is the
	 * caller's only sign that the directory was not removed.
	 */
	public static boolean deleteDataIdDirectory(File dataDir, long dataId)
	{
		return AssetFileManagement.deleteDataIdDirectory(dataDir, dataId);
	}

	/**
	 * The four arguments keep their order across the call: the new directory id comes before the
	 * old directory and its id.
	 */
	public static boolean copyAssetObjectData(File assetDirectory, long newDataDirId, File oldDataDir, long oldDataId)
	{
		return AssetFileManagement.copyAssetObjectData(assetDirectory, newDataDirId, oldDataDir, oldDataId);
	}

	public static boolean copyReferencesDirectory(File refDirOld, File refDirNew)
	{
		return AssetFileManagement.copyReferencesDirectory(refDirOld, refDirNew);
	}

	/**
	 * Both maps and the media id are forwarded together, and the delegate alone decides how the
	 * old references and the used references combine into the new file.
	 */
	public static boolean updateResourceReferences(LinkedHashMap<String, String> refsOld, File refFileNew, 
			long mediaId, LinkedHashMap<String, String> usedFileReferences)
	{
		return AssetFileManagement.updateResourceReferences(refsOld, refFileNew, mediaId, usedFileReferences);
	}
}
