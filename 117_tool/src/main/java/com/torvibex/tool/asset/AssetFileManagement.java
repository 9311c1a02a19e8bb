package com.torvibex.tool.asset;

import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Versions;
import com.torvibex.tool.attributes.SystemAttributesNaming;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * Central source to manage the asset files in the TorviBex default asset directory structure.
 */
final class AssetFileManagement {

	/**
	 * Get orbit asset resource file.
	 * 
	 * @param assetDirectory Asset directory.
	 * @return Orbit asset resource file.
	 */
	protected static File getAssetResourceFile(File assetDirectory) {
		return new File(assetDirectory, "orbit_asset_resource.oar");
	}
	
	/**
	 * Get asset directory name.
	 * 
	 * @param assetDirectory Asset directory.
	 * @return Name of asset directory.
	 */
	protected static String getAssetDirectoryName(File assetDirectory) {
		return assetDirectory.getName();
	}

	/**
	 * Get asset directory.
	 * 
	 * @param assetResourceFile Asset resource file.
	 * @return Paretn directory of asset resource file.
	 */
	protected static File getAssetDirectory(File assetResourceFile) {
		return assetResourceFile.getParentFile();
	}
	
	/**
	 * Check file name is 'orbit_asset_resource.oar'.
	 * @param assetResourceFile Asset resource file.
	 * @return True, if file name is asset resource file name.
	 */
	protected static boolean isAssetResourceFile(File assetResourceFile) {
		
		String fileName = FileSystem.getName(assetResourceFile.getPath(), true);
		
		// The match ignores case, so "ORBIT_ASSET_RESOURCE.OAR" is accepted, while
		// getAssetResourceFile always builds the lower-case name.
		if (!fileName.equalsIgnoreCase("orbit_asset_resource.oar")) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Check if asset resource file exists.
	 * 
	 * @param assetDirectory Asset directory.
	 * @return True, if asset resource file exists.
	 */
	protected static boolean existsAssetResourceFile(File assetDirectory) {
		if (!assetDirectory.isDirectory()) {
			return false;
		}
		
		File assetResourceFile = AssetFileManagement.getAssetResourceFile(assetDirectory);
		
		return assetResourceFile.exists(); 
	}
	
	/**
	 * Get asset object id attribute name.
	 * @param assetDirectory Asset directory.
	 * @return Asset object id attribute name, default name is SystemAttributesNaming.OG_OBJ_ID.
	 */
	protected static String getAssetObjectIdAttributeName(File assetDirectory) {
		
		// A missing file, an unreadable file, a blank value and any exception all return this
		// default.
		String objectIdAttributeName = SystemAttributesNaming.OG_OBJ_ID;
		
		try {
			File assetResourceFile = AssetFileManagement.getAssetResourceFile(assetDirectory);
			if (!assetResourceFile.exists()) {
				return objectIdAttributeName;
			}
			
			Properties propzez = Resources.getProperties(assetResourceFile.getPath());
			if (propzez == null) {
				return objectIdAttributeName;
			}
			
			String idAttributeName = propzez.getProperty("ObjectIdAttributeName", objectIdAttributeName);
			if (idAttributeName == null || idAttributeName.trim().length() == 0) {
				return objectIdAttributeName;
			}
			
			return idAttributeName;
		}
		catch (Exception ex) {
			Message.printError("AssetFileManagement", ex, "Error while get asset object id attribute name.");
			return objectIdAttributeName;
		}
	}
	
	/**
	 * Get asset dataset file name.
	 * 
	 * @param assetDirectoryName Path of a file inside the asset directory.
	 * @return Asset dataset file name.
	 */
	protected static String getAssetDataSetFileName(String assetDirectoryName) {
		
		// The argument is a path of a file inside the asset directory, so its parent is used. A
		// bare name has no parent, and File then resolves the resource file name against the
		// working directory.
		File assetDirectory = new File(assetDirectoryName).getParentFile();
		File assetDataSetFile = getAssetDataSetFile(assetDirectory);
		if (assetDataSetFile == null) {
			return null;
		}
		
		return assetDataSetFile.getPath();
	}
	
	/**
	 * Get asset dataset file. 
	 * 
	 * @param assetDirectory Asset directory.
	 * @return Asset dataset file, or null, if file not found.
	 */
	protected static File getAssetDataSetFile(File assetDirectory) {
		// The stored name is tried relative to the asset directory first, then as a path on its
		// own. writeNewAssetResourceFile stores only the file name, so the first lookup is the
		// usual hit, and a moved asset directory keeps its dataset link. A value that matches no
		// regular file is logged and gives null.
		try {
			File assetResourceFile = AssetFileManagement.getAssetResourceFile(assetDirectory);
			if (!assetResourceFile.exists()) {
				return null;
			}
			
			Properties propzez = Resources.getProperties(assetResourceFile.getPath());
			if (propzez == null) {
				return null;
			}
			
			String datasetProperty = "DataSetName";
			String assetDataSetName = propzez.getProperty(datasetProperty, null);
			// A missing or blank DataSetName means there is no dataset, so nothing is logged.
			if (assetDataSetName == null || assetDataSetName.trim().length() == 0) {
				return null;
			}
			
			// Check if RELATIVE path starting in the current directory
			File dataSetFile = new File(assetResourceFile.getParentFile(), assetDataSetName);
			if (dataSetFile.isFile()) {
				return dataSetFile;
			}
			
			// Check if ABSOLUTE path starting in given operating system 
			dataSetFile = new File(assetDataSetName);
			if (dataSetFile.isFile()) {
				return dataSetFile;
			}
			
			Message.printError("AssetFileManagement", "Wrong property '" + datasetProperty +"' with value '" + 
							   assetDataSetName + "' in asset resource file '" + assetResourceFile.getPath() + "'.");
			
			return null;
		}
		catch (Exception ex) {
			Message.printError("AssetFileManagement", ex, "Error while get asset dataset file.");
			return null;
		}
	}
	
	/**
	 * Writing new asset resource file. Overwrite file if exists.
	 * 
	 * @param assetDirectory Asset directory.
	 * @param assetDataSetFileName Asset dataset file name.
	 * @param objectIdAttributeName Id attribute name of asset dataset, or null to not store it.
	 * @return Asset resource file, or null if error.
	 */
	protected static File writeNewAssetResourceFile(File assetDirectory, String assetDataSetFileName, String objectIdAttributeName) {
		
		try {
			File assetResourceFile = getAssetResourceFile(assetDirectory);
			
			//Do NOT store complete path of dataset inside the asset resource file, only the dataset filename!
			assetDataSetFileName = FileSystem.getName(assetDataSetFileName, true);
			
			// The properties are built from scratch, so keys from an existing resource file are
			// lost on overwrite. A null objectIdAttributeName leaves its key out, and
			// getAssetObjectIdAttributeName then falls back to OG_OBJ_ID.
			Properties properties = new Properties();
			properties.put("DataSetName", assetDataSetFileName);
			properties.put("Version", Versions.CURRENT_VERSION);
			if (objectIdAttributeName != null) {
				properties.put("ObjectIdAttributeName", objectIdAttributeName);
			}
			
			Resources.setProperties(assetResourceFile.getPath(), properties, "Orbit Asset Resource");
			
			return assetResourceFile;
		}
		catch (Exception ex) {
			Message.printError("AssetFileManagement", ex, "Error while writing new asset resource file.");
			return null;
		}
	}

	/**
	 * Get data directory in asset directory.
	 * 
	 * @param assetDirectory Asset directory.
	 * @return Data directory in asset directory.
	 */
	protected static File getDataDirectory(File assetDirectory) {
		return new File(assetDirectory, "data");
	}
	
	/**
	 * Check data directory exists.
	 * 
	 * @param assetDirectory Asset directory.
	 * @return True, if data directory exists.
	 */
	protected static boolean existsDataDirectory(File assetDirectory) {
		File dataDirectory = AssetFileManagement.getDataDirectory(assetDirectory);
		return dataDirectory.exists();
	}
	
	/**
	 * Format data id in fixed size format: '000000000'
	 * 
	 * @param dataId Data id to format.
	 * @return Formated asset data id, or null if length > 9.
	 */
	private static String formatDataId(long dataId) {
		
		// Decimal digits are left-padded with zeros to nine characters. Example: 42 gives
		// "000000042". A ten-digit id such as 1234567890 gives null, which callers treat as no
		// directory.
		String formatedId = "" + dataId;
		
		if (formatedId.length() > 9) {
			return null;
		}
		
		while (formatedId.length() != 9) {
			formatedId = "0" + formatedId;
		}
		
		return formatedId;
	}
	
	/**
	 * Get data id directory in data directory, if exists.
	 * 
	 * @param dataDirectory Data directory.
	 * @param dataId Asset data id.
	 * @return Data id directory in data directory, or null, if directory not exists.
	 */
	protected static File getDataIdDirectory(File dataDirectory, long dataId) {
		
		// The parameter is treated as the asset directory, because the data folder is appended
		// here. Passing the data folder itself would look one level too deep.
		File dataIdDirectory = getDataDirectory(dataDirectory);
		if (!dataIdDirectory.exists()) {
			return null;
		}
		
		String formatedId = formatDataId(dataId);
		if (formatedId == null) {
			return null;
		}
		
		// The first six of the nine digits name the middle directory, so ids that share them share
		// it, and each middle directory holds at most 1000 id directories. Example: id 1234567
		// lives in data/001234/001234567.
		String midDirectoryName = formatedId.substring(0, 6);
		
		File midDirectory = new File(dataIdDirectory, midDirectoryName);
		if (!midDirectory.exists()) {
			return null;
		}
		
		File finalDataIdDirectory = new File(midDirectory, formatedId);
		if (!finalDataIdDirectory.exists()) {
			return null;
		}
		
		return finalDataIdDirectory;
	}
	
	/**
	 * Get data id file. Do NOT check file already exists.
	 * 
	 * @param dataDirectory Data directory.
	 * @param dataId Asset data id.
	 * @return Data id file, or null if id not formated.
	 */
	private static File getDataIdFile(File dataDirectory, long dataId) {
		
		// Uses the same layout as getDataIdDirectory, but builds the path without checking that
		// any level exists.
		File dataIdDirectory = getDataDirectory(dataDirectory);
		
		String formatedId = formatDataId(dataId);
		if (formatedId == null) {
			return null;
		}
		
		String midDirectoryName = formatedId.substring(0, 6);
		
		File midDirectory = new File(dataIdDirectory, midDirectoryName);
		File finalDataIdDirectory = new File(midDirectory, formatedId);
		
		return finalDataIdDirectory;
	}	
	
	/**
	 * Get data id directory in data directory. Create directory if not exists.
	 * 
	 * @param dataDirectory Data directory.
	 * @param dataId Asset data id.
	 * @return Data id directory in data directory.
	 */
	protected static File getDataIdDirectoryAndCreateDirs(File dataDirectory, long dataId) {
		
		// The id is formatted first so that no directory is created for an id that cannot be
		// formatted.
		String formatedId = formatDataId(dataId);
		if (formatedId == null) {
			return null;
		}
		
		// mkdir creates one level only, so the levels are made in order: data, middle, then the id
		// directory. The asset directory itself must already exist.
		File dataIdDirectory = getDataDirectory(dataDirectory);
		if (!dataIdDirectory.exists()) {
			dataIdDirectory.mkdir();
		}
		
		String midDirectoryName = formatedId.substring(0, 6);
		
		File midDirectory = new File(dataIdDirectory, midDirectoryName);
		if (!midDirectory.exists()) {
			midDirectory.mkdir();
		}
		
		File finalDataIdDirectory = new File(midDirectory, formatedId);
		if (!finalDataIdDirectory.exists()) {
			finalDataIdDirectory.mkdir();
		}
		
		return finalDataIdDirectory;
	}
	
	/**
	 * Get virtual resource directory in asset directory.
	 * 
	 * @param assetDirectory Asset directory.
	 * @return Virtaul resource directory.
	 */
	private static File getReferencesDirectory(File assetDirectory) {
		return new File(assetDirectory, "references");
	}
	
	/**
	 * Get resources ini file in virtual resource directory.
	 * 
	 * @param virtualResourceDirectory Virtual resource directory.
	 * @return Resources ini file.
	 */
	private static File getResourcesIniFile(File virtualResourceDirectory) {
		return new File(virtualResourceDirectory, "resources.ini");
	}
	
	/**
	 * Normalize orbit resource id as an integer string.
	 * 
	 * @param orbitResourceId Orbit resource id to normalize.
	 * @return Normalized resource id, or null if ill-formed.
	 */
	private static String normalizeResourceId(Object orbitResourceId) {
		
		if (orbitResourceId == null) {
			return null;
		}
		
		// Unparsable text maps to -1 and is dropped along with negatives, so only non-negative
		// integers are accepted. The result is the decimal form of the parsed value.
		int intId = Numbers.getInteger(orbitResourceId.toString(), -1);
		
		if (intId < 0) {
			return null;
		}
		
		return "" + intId;
	}
	
	/**
	 * Get orbit resource references (referenced resources from asset data).
	 * 
	 * @param assetDirectory Asset directory.
	 * @return Resource references.
	 */
	protected static LinkedHashMap<String, String> getResourceReferences(File assetDirectory) {
		
		if (assetDirectory == null) {
			return null;
		}
		
		try {
			File virtualResourceDirectory = getReferencesDirectory(assetDirectory);
			if (!virtualResourceDirectory.exists()) {
				return null;
			}
			
			File resourcesFile = getResourcesIniFile(virtualResourceDirectory);
			if (!resourcesFile.exists()) {
				return null;
			}
			
			Properties propzez = Resources.getProperties(resourcesFile.getPath());
			if (propzez == null) {
				return null;
			}
			
			// Properties keys come in hash table order, not file order, and this map keeps that
			// order.
			LinkedHashMap<String, String> hashMap = new LinkedHashMap<String, String>();
			
			for (Object keyObj : propzez.keySet()) {
				
				String key = normalizeResourceId(keyObj);
				if (key == null) {
					continue;
				}
				
				String resourcePath = propzez.getProperty(key, null);
				if (resourcePath == null || resourcePath.trim().length() == 0) {
					continue;
				}
				
				// Create file to get formated path
				File resourcePathFile = new File(resourcePath);
				// File normalizes the path string, so the stored value has the form that
				// findResourceIdByPath and getOrbitResourceId compare against.
				resourcePath = resourcePathFile.getPath();
				
				hashMap.put(key, resourcePath);
			}
			
			// An empty result is returned as null, the same as a missing file, so callers test for
			// null and not for an empty map.
			if (hashMap.size() != 0) {
				return hashMap;
			}
			else {
				return null;
			}
		}
		catch (Exception ex) {
			Message.printError("AssetFileManagement", ex, "Error while get resource references.");
			return null;
		}
	}
	
	/**
	 * Get orbit resource id of overwriting / asigning an orbit resource to an asset data set object, like images etc. 
	 * If resource it not referenced by asset resources, the resource path will be add to the resources.ini file.
	 * 
	 * @param assetResourceDirectory Asset directory.
	 * @param resourcePath Orbit resource path.
	 * @return Orbit resource id, or null if error.
	 */
	protected static String getOrbitResourceId(File assetResourceDirectory, String resourcePath) {
		
		if (assetResourceDirectory == null || resourcePath == null) {
			return null;
		}
		
		// If the path is already listed, its existing id is returned and nothing is written.
		// Otherwise the whole resources.ini is rewritten from newPropzez. That set keeps only
		// entries whose key normalizes to an integer and whose path is not blank, so other entries
		// drop out of the file on the first insert.
		try {
			File resourceFile = new File(resourcePath);
			
			File virtualResourceDirectory = getReferencesDirectory(assetResourceDirectory);
			if (!virtualResourceDirectory.exists()) {
				virtualResourceDirectory.mkdir();
			}
			
			File resourcesFile = getResourcesIniFile(virtualResourceDirectory);
			
			// Read existing properties, if exists
			Properties propzez = new Properties();
			if (virtualResourceDirectory.exists()) {
				propzez = Resources.getProperties(resourcesFile.getPath());
			}
			// A null result from Resources.getProperties falls back to an empty set, and the first
			// new id is then 1.
			if (propzez == null) {
				propzez = new Properties();
			}
			
			// Collect ids of all referenced resources
			ArrayList<Integer> references = new ArrayList<Integer>();
			Properties newPropzez = new Properties();
			
			for (Object keyObj : propzez.keySet()) {
				
				String key = normalizeResourceId(keyObj);
				if (key == null) {
					continue;
				}
				
				String nextResourcePath = propzez.getProperty(key, null);
				if (nextResourcePath == null || nextResourcePath.trim().length() == 0) {
					continue;
				}
				
				File nextResourceFile = new File(nextResourcePath);
				// Exact string equality of the File paths, the same rule findResourceIdByPath
				// uses.
				if (nextResourceFile.getPath().equals(resourceFile.getPath())) {
					return key;
				}
				
				references.add(Integer.parseInt(key));
				newPropzez.put(key, nextResourcePath);
			}
			
			// Get next free resource id
			Collections.sort(references);
			// The new id is the highest existing id plus one, and gaps are not filled. Example:
			// ids 1, 2 and 5 give 6.
			int lastId = 0;
			if (references.size() > 0) {
				lastId = references.get(references.size() -1);
			}
			
			// Id for the new resource path
			int nextId = lastId + 1;
			
			// Add new resource to references
			newPropzez.put("" + nextId, resourceFile.getPath());
			
			// Write new properties and return new id
			Resources.setProperties(resourcesFile.getPath(), newPropzez, "Orbit Resources");
			
			return "" + nextId;
		}
		catch (Exception ex) {
			Message.printError("AssetFileManagement", ex, "Error while get orbit resource id.");
			return null;
		}
	}
	
	/**
	 * Write resource references to asset directory.
	 * 
	 * @param assetResourceDirectory Asset directory with existing asset resource file.
	 * @param resourceReferences Resources references ids and paths.
	 */
	protected static void writeResourceReferences(File assetResourceDirectory, LinkedHashMap<String, String> resourceReferences) {
		
		if (assetResourceDirectory == null || resourceReferences == null) {
			return;
		}
		
		// resources.ini is replaced by exactly the given map, so ids not in the map disappear from
		// the file. Entries with a non-integer id or a blank path are skipped.
		try {
			File virtualResourceDirectory = getReferencesDirectory(assetResourceDirectory);
			if (!virtualResourceDirectory.exists()) {
				virtualResourceDirectory.mkdir();
			}
			
			// Collect references of asset data
			Properties propzez = new Properties();
			for (String nextResourceId : resourceReferences.keySet()) {
				
				String id = normalizeResourceId(nextResourceId);
				if (id == null) {
					continue;
				}
				
				String nextResourcePath = resourceReferences.getOrDefault(nextResourceId, null);
				if (nextResourcePath == null || nextResourcePath.trim().length() == 0) {
					continue;
				}
				propzez.put(nextResourceId, nextResourcePath);
			}
			
			// Write file with new resource references
			File resourcesFile = getResourcesIniFile(virtualResourceDirectory);
			
			Message.print("AssetFileManagement", "Write resource references to location " + resourcesFile.getPath() + "' : " + 
								propzez.toString());
			Resources.setProperties(resourcesFile.getPath(), propzez, "Orbit Resources");
		}
		catch (Exception ex) {
			Message.printError("AssetFileManagement", ex, "Error while writing resource references.");
		}
	}
	
	/**
	 * List all files added to the given data id.
	 * 
	 * @param assetDirectory Asset directory.
	 * @param dataId Asset data id.
	 * @return All files saved in data id directory.
	 */
	private static ArrayList<File> listDataIdFiles(File assetDirectory, long dataId) {
		
		// Returns an empty list, never null, when the id directory does not exist.
		ArrayList<File> fileList = new ArrayList<File>();
		
		File dataIdDirectory = getDataIdDirectory(assetDirectory, dataId);
		if (dataIdDirectory == null) {
			return fileList;
		}
		
		// listFiles also returns subdirectories, which is why the callers filter by extension and
		// prefix.
		File[] files = dataIdDirectory.listFiles();
		for (int i=0; i < files.length; i++) {
			fileList.add(files[i]);
		}
		
		return fileList;
	}
	
	/**
	 * Get replace image file.
	 * 
	 * @param dataIdDirectory Asset directory.
	 * @param assetObjectIndex Asset object index.
	 * @param prefaceName Preface name to write images with.
	 * @return Replace image file as '[preface]_[assetObjectIndex].jpg' or '[preface].jpg'
	 */	
	protected static File getReplaceImageFile(File dataIdDirectory, int assetObjectIndex, String prefaceName) {
		
		String newImageFileName;
		// Index 0 takes the plain name, the same way getNextAvailableFile gives the first free
		// file no suffix. Example: prefix "pic" with index 0 gives "pic.jpg", and index 3 gives
		// "pic_3.jpg".
		if (assetObjectIndex == 0) {
			newImageFileName = prefaceName + ".jpg";
		}
		else {
			newImageFileName = prefaceName + "_" + assetObjectIndex + ".jpg";
		}
		
		return new File(dataIdDirectory, newImageFileName);
	}

	/**
	 * Get next free file with given extenstion name, starting at index 0.
	 * 
	 * @param assetDataDirectory Asset data directory.
	 * @param prefaceName Preface name of file (whole string).
	 * @param fileNameEnding File name ending like '.ovf'.
	 * @return Next free file.
	 */
	private static File getNextAvailableFile(File assetDataDirectory, String prefaceName, String fileNameEnding) {
		
		// Start with index 0 
		String nextFileName = prefaceName + fileNameEnding;

		// Check if file with this name is existing
		File nextFile = new File(assetDataDirectory, nextFileName);
		// Example with prefix "pic" and ending ".jpg": if "pic.jpg" and "pic_1.jpg" exist,
		// "pic_2.jpg" is returned.
		boolean fileExists = nextFile.exists();
		if (!fileExists) {
			return nextFile;
		}

		int nextIndex = 1;
		String baseName = nextFileName.replace(fileNameEnding, ""); 

		while (fileExists) {

			// Try next index
			nextFileName = baseName + "_" + nextIndex + fileNameEnding;
			nextFile = new File(assetDataDirectory, nextFileName);

			// Check if exits
			fileExists = nextFile.exists();
			if (fileExists) {
				// Next index
				nextIndex = nextIndex + 1;
			}
		}

		return nextFile;
	}
	
	/**
	 * Get next free image file in directory with given prefix name.
	 * 
	 * @param assetDataDirectory Asset data directory
	 * @param prefixName of file.
	 * @return Nest free image file.
	 */
	protected static File getNextImageFile(File assetDataDirectory, String prefixName) {
		return getNextAvailableFile(assetDataDirectory, prefixName, ".jpg");	
	}
	
	/**
	 * Get next free point cloud file in directory with given prefix name.
	 * 
	 * @param assetDataDirectory Asset data directory
	 * @param prefixName of file.
	 * @return Nest free point cloud file.
	 */
	protected static File getNextPointCloudFile(File assetDataDirectory, String prefixName) {
		return getNextAvailableFile(assetDataDirectory, prefixName, ".opc");
	}
	
	/**
	 * Check if image file ('.jpg').
	 * 
	 * @param file File to check.
	 * @return True if image file.
	 */
	protected static boolean isImageFile(File file) {
		return Files.hasExtension(file.getPath(), "jpg");
	}
	
	/**
	 * Check if opc point cloud file ('.opc').
	 * 
	 * @param file File to check.
	 * @return True if point cloud file.
	 */
	protected static boolean isPointCloudFile(File file) {
		return Files.hasExtension(file.getPath(), "opc");
	}
	
	/**
	 * Check prefix name of measure/hole cone file name.
	 * 
	 * @param dataId Asset data id.
	 * @param file File to check.
	 * @return True if file name starts with the measure prefix.
	 */
	protected static boolean hasMeasurePrefix(String dataId, File file) {
		
		String prefixName = AssetInventoryNames.getMeasurePrefixName(dataId);
		
		return file.getName().startsWith(prefixName);
	}
	
	/**
	 * Check prefix name of texture file name.
	 * 
	 * @param dataId Asset data id.
	 * @param file File to check.
	 * @return True if file name starts with the texture prefix.
	 */
	protected static boolean hasTexturePrefix(String dataId, File file) {
		
		String prefixName = AssetInventoryNames.getTexturePrefixName(dataId);
		
		return file.getName().startsWith(prefixName);
	}
	
	/**
	 * Check prefix name of snapshot file name.
	 * 
	 * @param dataId Asset data id.
	 * @param file File to check.
	 * @return True if file name starts with the snapshot prefix.
	 */
	protected static boolean hasSnapshotPrefix(String dataId, File file) {
		
		String prefixName = AssetInventoryNames.getSnapshotPrefixName(dataId);
		
		return file.getName().startsWith(prefixName);
	}
	
	/**
	 * Check prefix name of object image file name.
	 * 
	 * @param dataId Asset data id.
	 * @param file File to check.
	 * @return True if file name starts with the object prefix.
	 */
	protected static boolean hasObjectPrefix(String dataId, File file) {
		
		String prefixName = AssetInventoryNames.getObjectPrefixName(dataId);
		
		return file.getName().startsWith(prefixName);
	}
	
	/**
	 * Check prefix name of object point cloud file name.
	 * 
	 * @param dataId Asset data id.
	 * @param file File to check.
	 * @return True if file name starts with the point cloud prefix.
	 */
	protected static boolean hasPointCloudPrefix(String dataId, File file) {
		
		String prefixName = AssetInventoryNames.getPointCloudPrefixName(dataId);
		
		return file.getName().startsWith(prefixName);
	}
	
	/**
	 * Check whether the given file is an asset image snapshot file.
	 * 
	 * @param dataId Asset data id.
	 * @param fileToCheck File to check.
	 * @return True if snapshot file.
	 */
	protected static boolean isImageSnapshotFile(long dataId, File fileToCheck) {
		
		boolean isSnapshot = false;
		
		if (!AssetFileManagement.isImageFile(fileToCheck)) {
			return false;
		}
		
		// Check all the different snapshot prefixes
		if (hasMeasurePrefix("" + dataId, fileToCheck)) {
			return true;
		}
		
		if (hasTexturePrefix("" + dataId, fileToCheck)) {
			return true;
		}
		
		if (hasSnapshotPrefix("" + dataId, fileToCheck)) {
			return true;
		}
		
		if (hasObjectPrefix("" + dataId, fileToCheck)) {
			return true;
		}
		
		return isSnapshot;
	}
	
	/**
	 * Get array of current data id image snapshot files.
	 * 
	 * @param assetDirectory Asset directory.
	 * @param dataId Asset data id
	 * @return Array of image snapshot files for given data id.
	 */
	protected static File[] getImageSnapshotFiles(File assetDirectory, long dataId) {
		
		ArrayList<File> fileList = new ArrayList<File>();
		
		ArrayList<File> dataIdFiles = listDataIdFiles(assetDirectory, dataId);
		
		for (int i=0; i < dataIdFiles.size(); i++) {
			
			File dataIdFile = dataIdFiles.get(i);
			
			if (isImageSnapshotFile(dataId, dataIdFile)) {
				fileList.add(dataIdFile);
			}
		}
		
		return fileList.toArray(new File[0]);
	}
	
	/**
	 * Check whether the given file is an asset image point cloud file.
	 * 
	 * @param dataId Asset data id.
	 * @param fileToCheck File to check.
	 * @return True if point cloud image file.
	 */
	protected static boolean isImagePointCloudFile(long dataId, File fileToCheck) {
		
		if (!AssetFileManagement.isImageFile(fileToCheck)) {
			return false;
		}
		
		// Check the point cloud prefix
		if (hasPointCloudPrefix("" + dataId, fileToCheck)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Get array of current data id image point cloud files, e.g. point cloud selection images.
	 * 
	 * @param assetDirectory Asset directory.
	 * @param dataId Asset data id.
	 * @return Array of image point cloud files.
	 */
	protected static File[] getImagePointCloudFiles(File assetDirectory, long dataId) {
		
		ArrayList<File> fileList = new ArrayList<File>();
		
		ArrayList<File> dataIdFiles = listDataIdFiles(assetDirectory, dataId);
		
		for (int i=0; i < dataIdFiles.size(); i++) {
			
			File dataIdFile = dataIdFiles.get(i);
			
			if (isImagePointCloudFile(dataId, dataIdFile)) {
				fileList.add(dataIdFile);
			}
		}
		
		return fileList.toArray(new File[0]);
	}
	
	/**
	 * Get all point cloud files '.opc' for given data id.
	 * @param assetDirectory Asset directory.
	 * @param dataId Asset data id
	 * @return Array of point cloud files for given data id.
	 */
	protected static File[] getPointCloudFiles(File assetDirectory, long dataId) {
		
		ArrayList<File> fileList = new ArrayList<File>();
		
		ArrayList<File> dataIdFiles = listDataIdFiles(assetDirectory, dataId);
		
		for (int i=0; i < dataIdFiles.size(); i++) {
			
			File dataIdFile = dataIdFiles.get(i);
			
			if (AssetFileManagement.isPointCloudFile(dataIdFile)) {
				
				boolean isPointFile = false;
				
				// Check the point cloud prefix
				if (hasPointCloudPrefix("" + dataId, dataIdFile)) {
					isPointFile = true;
				}
				
				if (isPointFile) {
					fileList.add(dataIdFile);
				}
			}
		}
		
		return fileList.toArray(new File[0]);
	}
	
	
	/**
	 * Get all point cloud selection files '.ops' for given data id.
	 * @param assetDirectory Asset directory.
	 * @param dataId Asset data id
	 * @return Array of point cloud selection files for given data id.
	 */
	protected static File[] getPointCloudSelectionFiles(File assetDirectory, long dataId) {
		
		ArrayList<File> fileList = new ArrayList<File>();
		
		ArrayList<File> dataIdFiles = listDataIdFiles(assetDirectory, dataId);
		
		for (int i=0; i < dataIdFiles.size(); i++) {
			
			File dataIdFile = dataIdFiles.get(i);
			
			if (Files.hasExtension(dataIdFile.getPath(), "ops")) {
				
				boolean isPointFile = false;
				
				// Check the point cloud prefix
				if (hasPointCloudPrefix("" + dataId, dataIdFile)) {
					isPointFile = true;
				}
				
				if (isPointFile) {
					fileList.add(dataIdFile);
				}
			}
		}
		
		return fileList.toArray(new File[0]);
	}
	
	/**
	 * Get point cloud file for given select cone.
	 * 
	 * @param pointCloudSelectionFile Point cloud selection cone file.
	 * @return Related point cloud file.
	 */
	protected static File getPointCloudFile(File pointCloudSelectionFile) {
		// A point cloud and its selection share a path and differ only in extension, so "x.ops"
		// pairs with "x.opc".
		String opcPath = Files.replaceExtension(pointCloudSelectionFile.getPath(), "opc");
		return new File(opcPath);
	}
	
	/**
	 * Get point cloud selection file for given point cloud file.
	 * 
	 * @param pointCloudFile Point cloud file.
	 * @return Related point cloud selection file.
	 */
	protected static File getPointCloudSelectionFile(File pointCloudFile) {
		String opsPath = Files.replaceExtension(pointCloudFile.getPath(), "ops");
		return new File(opsPath);
	}

	/**
	 * Get linked snapshots file.
	 * 
	 * @param assetDirectory Asset directory.
	 * @param dataId Asset data id.
	 * @return Linked snapshots file.
	 */
	protected static File getLinkedSnapshotsFile(File assetDirectory, long dataId) {
		
		// Only the path is built, and neither the id directory nor the file needs to exist. Null
		// comes only from an id too long to format.
		File dataIdFiler =  getDataIdFile(assetDirectory, dataId);
		
		if (dataIdFiler == null) {
			return null;
		}
		
		String snapshotFileName = AssetInventoryNames.getPrefixName("" + dataId) + "snapshots.xml";
		return new File(dataIdFiler, snapshotFileName);
	}
	
	/**
	 * Get linked point clouds file in data id directory.
	 * 
	 * @param assetDirectory Asset directory.
	 * @param dataId Asset data id.
	 * @return Linked point clounds file in data id directory.
	 */
	protected static File getLinkedPointCloudsFile(File assetDirectory, long dataId) {
		
		File dataIdFiler =  getDataIdFile(assetDirectory, dataId);
		
		if (dataIdFiler == null) {
			return null;
		}
		
		String pointCloudsFileName = AssetInventoryNames.getPrefixName("" + dataId) + "pointclouds.xml";
		return new File(dataIdFiler, pointCloudsFileName);
	}
	
	/**
	 * Get linked documents file in data id directory.
	 * 
	 * @param assetDirectory Asset directory.
	 * @param dataId Asset data id.
	 * @return Linked documents file in data id directory.
	 */
	protected static File getLinkedDocumentsFile(File assetDirectory, long dataId) {
		
		File dataIdFiler =  getDataIdFile(assetDirectory, dataId);
		
		if (dataIdFiler == null) {
			return null;
		}
		
		String documentsFileName = AssetInventoryNames.getPrefixName("" + dataId) + "documents.xml";
		return new File(dataIdFiler, documentsFileName);
	}

	
	/**
	 * Get related document file for given name in document file directory relative to data id. The file 
	 * is not created.
	 * 
	 * @param assetDirectory Asset directory.
	 * @param dataId Asset data id.
	 * @param documentFileName Name of document file.
	 * @return Document file, or null if the document directory or file does not exist.
	 */
	protected static File getDocumentFile(File assetDirectory, long dataId, String documentFileName) {
		
		File dataIdFiler =  getDataIdFile(assetDirectory, dataId);
		
		if (dataIdFiler == null) {
			return null;
		}
		
		// Documents sit in a subdirectory named by the id prefix followed by "documents", inside
		// the id directory.
		String documentFilesDirName = AssetInventoryNames.getPrefixName("" + dataId) + "documents";
		
		// Check if dir  with all similarly named documents
		File documentFileDirectory = new File(dataIdFiler, documentFilesDirName);
		if (!documentFileDirectory.exists()) {
			return null;
		}
		
		File documentFile = new File(documentFileDirectory, documentFileName);
		if (!documentFile.exists()) {
			return null;
		}
		
		return documentFile;
	}
	
	/**
	 * Get the spatial attributes file for given asset data id.
	 * 
	 * @param assetDirectory Asset directory.
	 * @param dataId Asset data id.
	 * @return Spatiael attributes file.
	 */
	protected static File getSpatialAttributesFile(File assetDirectory, long dataId) {
		
		File dataIdFiler =  getDataIdFile(assetDirectory, dataId);
		
		if (dataIdFiler == null) {
			return null;
		}
		
		String spatialAttributesFileName = AssetInventoryNames.getPrefixName("" + dataId) + "spatial_attributes.ovf";
		return new File(dataIdFiler, spatialAttributesFileName);
	}
	
	/**
	 * Add linked street view snapshots for given asset object data id.
	 * 
	 * @param linkedSnapshotsFile Linked snapshots file.
	 * @param streetViewSnapshots Street view snapshots to link.
	 */
	protected static void addLinkedSnapshots(File linkedSnapshotsFile, ArrayList<AssetSnapshot> streetViewSnapshots) {
		
		// Add street view snapshots
		AssetSnapshots snaps = new AssetSnapshots();
		snaps.updateSnapshots(linkedSnapshotsFile);
		snaps.addSnapshots(linkedSnapshotsFile, streetViewSnapshots);
	}
	
	/**
	 * Add linked point cloud files for given data id.
	 * 
	 * @param linkedPointCloudsFile Point cloud files link.
	 * @param pointCloudLinks Point cloud links to add.
	 */
	protected static void addLinkedPointClouds(File linkedPointCloudsFile, ArrayList<AssetPointCloud> pointCloudLinks) {
		
		// Add point cloud leinks
		AssetPointClouds clouds = new AssetPointClouds();
		clouds.updatePointClouds(linkedPointCloudsFile);
		clouds.addPointClouds(linkedPointCloudsFile, pointCloudLinks);
	}
	
	/**
	 * Add linked document files for given data id.
	 * 
	 * @param documentsFile Linked documents file.
	 * @param documentLinks Document links to add.
	 */
	protected static void addLinkedDocuments(File documentsFile, ArrayList<AssetDocument> documentLinks) {
		
		// Add document links
		AssetDocuments docs = new AssetDocuments();
		docs.updateDocuments(documentsFile);
		docs.addDocuments(documentsFile, documentLinks);
	}
	
	/**
	 * Delete link to street view images.
	 * 
	 * @param linkedSnapshotsFile Linked snapshots file.
	 * @param linksToRemove Links of image to remove.
	 */
	protected static void deleteLinkedSnapshots(File linkedSnapshotsFile, ArrayList<String> linksToRemove) {
		
		// Delete street view links
		AssetSnapshots linkedSnapshots = new AssetSnapshots();
		linkedSnapshots.updateSnapshots(linkedSnapshotsFile);
		linkedSnapshots.removeSnapshots(linkedSnapshotsFile, linksToRemove);
	}
	
	/**
	 * Delete all links to street view images.
	 * 
	 * @param linkedSnapshotsFile Linked snapshots file.
	 */
	protected static void deleteAllLinkedSnapshots(File linkedSnapshotsFile) {
		
		// Delete street view links
		AssetSnapshots linkedSnapshots = new AssetSnapshots();
		linkedSnapshots.removeAllSnapshots(linkedSnapshotsFile);
	}
	
	/**
	 * Delete point cloud links.
	 * 
	 * @param pointCloudsFile Point clouds file.
	 * @param linksToRemove Links of point clouds to remove
	 */
	protected static void deleteLinkedPointClouds(File pointCloudsFile, ArrayList<String> linksToRemove) {
		
		// Delete point cloud leinks
		AssetPointClouds clouds = new AssetPointClouds();
		clouds.updatePointClouds(pointCloudsFile);
		clouds.removePointClouds(pointCloudsFile, linksToRemove);
	}
	
	/**
	 * Delete all point cloud links.
	 * 
	 * @param pointCloudsFile Point clouds file.
	 */
	protected static void deleteAllLinkedPointClouds(File pointCloudsFile) {
		
		// Delete point cloud leinks
		AssetPointClouds clouds = new AssetPointClouds();
		clouds.removeAllPointClouds(pointCloudsFile);
	}
	
	/**
	 * Delete document links.
	 * @param docsFile Documents file.
	 * @param linksToRemove Links to documents to remove.
	 */
	protected static void deleteLinkedDocuments(File docsFile, ArrayList<String> linksToRemove) {
		
		AssetDocuments linkedDocuments = new AssetDocuments();
		linkedDocuments.updateDocuments(docsFile);
		linkedDocuments.removeDocuments(docsFile, linksToRemove);
	}

	/**
	 * Delete all document links.
	 * @param docsFile Documents file.
	 */
	protected static void deleteAllLinkedDocuments(File docsFile) {
		
		AssetDocuments linkedDocuments = new AssetDocuments();
		linkedDocuments.removeAllDocuments(docsFile);
	}
	
	/**
	 * Delete all files in directory.
	 * 
	 * @param directory Directory to delete all files recursively, including subdirectories.
	 * @return True, if all contained files and subdirectories can be deleted, or false if an error occurs.
	 */
	private static boolean deleteDirectoryContents(File directory) { 
		
		try {
			// Anything that is not a regular file is treated as a directory and emptied
			// recursively before its own delete, because File.delete only removes empty
			// directories. The first failed delete returns false at once and leaves the rest of
			// the tree in place.
			File[] files = directory.listFiles();
		    for (int i=0; i < files.length; i++) {
		    	File nextFile = files[i];
		    	if (nextFile.isFile()) {
		    		// Release file before delete
		    		FileMonitor.releaseFile(nextFile.getAbsolutePath());
		    		boolean deleted = nextFile.delete();
		    		Message.print("AssetFileManagement", "Delete file '" + nextFile.getAbsolutePath() + "' --> " + deleted);
		    		if (!deleted) {
		    			return false;
		    		}
		    	}
		    	else {
		    		boolean directoryDeleted = deleteDirectoryContents(nextFile);
		    		if (!directoryDeleted) {
		    			return false;
		    		}
		    		else {
		    			boolean deleted = nextFile.delete();
		    			Message.print("AssetFileManagement", "Delete directory '" + nextFile.getAbsolutePath() + "' --> " + deleted);
			    		if (!deleted) {
			    			return false;
			    		}
		    		}
		    	}
		    }
		    
		    return true;
		}
		catch (Exception ex) {
			Message.printError("AssetFileManagement", ex, "Error while deleting files.");
			return false;
		}
	}
	
	/**
	 * Delete data id directory and all containing subdirectories and files.
	 * 
	 * @param assetDirectory Asset directory.
	 * @param dataId Asset data id.
	 * @return True, if working directory was deleted (or returns true if nothing to do, directory exists...), otherwise false.
	 */
	protected static boolean deleteDataIdDirectory(File assetDirectory, long dataId) {
		
		if (assetDirectory == null) {
			return false;
		}
				
		// Get existing working directory
		try {
			File dataIdDirectory = getDataIdDirectory(assetDirectory, dataId);
			// A missing id directory counts as nothing to delete. Only the id directory itself is
			// removed; its middle directory stays even when empty.
			if (dataIdDirectory == null) {
				return true;
			}
			
			// Delete all contained files and subdirectories
			boolean success = deleteDirectoryContents(dataIdDirectory);
			if (!success) {
				return false;
			}
			
			// Delete working directory
			boolean deleted = dataIdDirectory.delete();
			
			Message.print("AssetFileManagement", "Delete id directory '" + dataIdDirectory.getAbsolutePath() + "' --> " + deleted);
			
			return deleted;
		}
		catch (Exception ex) {
			Message.printError("AssetFileManagement", ex, "Error while deleting data id directory.");
			return false;
		}
	}

	/**
	 * Copy asset object data from source data base.
	 * 
	 * @param assetDataSource Asset dataset source.
	 * @param sourceAsetObjectId Source asset object id.
	 * @param assetDataTarget Asset dataset target.
	 * @param targetAssetObjectId Target asset object id.
	 * @return True, if copy was successful, or false if an exception occurs oers an illegal argument.
	 */
	protected static boolean copyAssetObjectData(File assetDataSource, long sourceAsetObjectId, File assetDataTarget, long targetAssetObjectId) {
		
		// The target id directory is created before anything is copied. When both ids are equal,
		// the files are copied unchanged. Otherwise, names of files and subdirectories that start
		// with the source prefix are rewritten to the target prefix, and so are the links in the
		// snapshot, point cloud and document files. The copy then refers to its own id.
		try {
			File sourceDataIdDirectory =  getDataIdDirectory(assetDataSource, sourceAsetObjectId);
			if (sourceDataIdDirectory == null) {
				Message.printWarning("AssetFileManagement", "No source data id directory found for asset object id '" + 
							sourceAsetObjectId + "'!");
				return false;
			}
			
			File targetDataIdDirectory = getDataIdDirectoryAndCreateDirs(assetDataTarget, targetAssetObjectId);
			if (targetDataIdDirectory == null) {
				Message.printWarning("AssetFileManagement", "No target data id directory created for asset object id '" + 
							targetAssetObjectId + "'!");
				return false;
			}
			
			// Copy all files
			Files.copyDirectory(sourceDataIdDirectory, targetDataIdDirectory, true, null);
			
			// Do we have to change ids when writing to new database?
			boolean sourceTargetIdsDiffer = false;
			if (sourceAsetObjectId != targetAssetObjectId) {
				sourceTargetIdsDiffer = true; 
			}
			
			if (sourceTargetIdsDiffer) {
				
				String formatedSourceAssetObjectId = AssetInventoryNames.getPrefixName("" + sourceAsetObjectId);
				String formatedTargetAssetObjectId = AssetInventoryNames.getPrefixName("" + targetAssetObjectId);
				
				// Rename all asset object files in target database
				String[] copiedFiles = Files.listFiles(targetDataIdDirectory, null, true);
				for (int i=0; i < copiedFiles.length; i++) {
					
					File oldFile = new File(copiedFiles[i]);
					String oldFileName = oldFile.getName();
					
					if (oldFileName.startsWith(formatedSourceAssetObjectId)) {
						
						// Only the leading source prefix is swapped; later occurrences in the name stay.
						String newFileName = formatedTargetAssetObjectId + oldFileName.substring(formatedSourceAssetObjectId.length());
						File newFile = new File(oldFile.getParentFile(), newFileName);
						
						FileSystem.renameFile(oldFile.getPath(), newFile.getPath());
					}
				}
				
				// Rename all asset object sub directories in target database
				String[] copiedSubDirectories = Files.listDirectories(targetDataIdDirectory, true);
				for (int i=0; i < copiedSubDirectories.length; i++) {
					
					File oldDir = new File(copiedSubDirectories[i]);
					String oldDirName = oldDir.getName();
					
					if (oldDirName.startsWith(formatedSourceAssetObjectId)) {
						
						String newDirName = formatedTargetAssetObjectId + oldDirName.substring(formatedSourceAssetObjectId.length());
						File newDir = new File(oldDir.getParentFile(), newDirName);
						
						FileSystem.renameFile(oldDir.getPath(), newDir.getPath());
					}
				}
				
				// Adapt all contained links to point to the correct files in copied subdirectory
				File linkedSnapshots = AssetFileManagement.getLinkedSnapshotsFile(assetDataTarget, targetAssetObjectId);
				// The link files are looked up by their target names, so this step must follow the
				// renames above.
				if (linkedSnapshots != null && linkedSnapshots.exists()) {
					
					AssetSnapshots snapshotLinks = new AssetSnapshots();
					snapshotLinks.renameSnapshotsToPrefix(linkedSnapshots, formatedSourceAssetObjectId, formatedTargetAssetObjectId);
				}
				
				// Persistant links for point cloud files
				File linkedPointCloudsFile = AssetFileManagement.getLinkedPointCloudsFile(assetDataTarget, targetAssetObjectId);
				if (linkedPointCloudsFile != null && linkedPointCloudsFile.exists()) {
					
					AssetPointClouds pointCloudLinks = new AssetPointClouds();
					pointCloudLinks.renamePointCloudsToPrefix(linkedPointCloudsFile, formatedSourceAssetObjectId, formatedTargetAssetObjectId);
				}
				
				// Persistant links for documents
				File linkedDocumentsFile = AssetFileManagement.getLinkedDocumentsFile(assetDataTarget, targetAssetObjectId);
				if (linkedDocumentsFile != null && linkedDocumentsFile.exists()) {
					
					AssetDocuments documentLinks = new AssetDocuments();
					documentLinks.renameDocumentsToPrefix(linkedDocumentsFile, formatedSourceAssetObjectId, formatedTargetAssetObjectId);
				}
			}
		}
		catch (Exception ex) {
			Message.printError("AssetFileManagement", ex, "Error while copying asset object data.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Copy whole references directory from source base data directory to target asset base directory. 
	 * Does NOT compare the references for overwriting data.
	 * 
	 * @param sourceAssetDirectory Asset source base directory.
	 * @param targetAssetDirectory Asset target base directory.
	 * @return True, if copy was successfull, or false if an exception occurs or an illegal argument.
	 */
	protected static boolean copyReferencesDirectory(File sourceAssetDirectory, File targetAssetDirectory) {
		
		try {
			File sourceReferencesDirectory = getReferencesDirectory(sourceAssetDirectory);
			// A source without a references directory counts as success, since there is nothing to
			// copy.
			if (!sourceReferencesDirectory.exists()) {
				return true;
			}
			
			File targetReferencesDirectory = getReferencesDirectory(targetAssetDirectory);
			
			Message.print("AssetFileManagement", "Copy source references directory " + sourceReferencesDirectory.getPath() + " to target references directory '" +
							targetReferencesDirectory.getPath() + "'");
			Files.copyDirectory(sourceReferencesDirectory, targetReferencesDirectory, true, null);
		}
		catch (Exception ex) {
			Message.printError("AssetFileManagement", ex, "Error while copying references directory.");
			return false;
		}
		
		return true;
	}

	/*
	 * Helpful function for resource references. 
	 */
	
	private static String findResourceIdByPath(LinkedHashMap<String, String> insertedReferences, String url) {
		
		// Both sides go through File, so the comparison uses File's normalized path string and not
		// the raw text. The first matching key in map iteration order wins; a null url matches
		// nothing.
		if (url == null) {
			return null;
		}
		
		File resourceFile = new File(url);
		
		for (String key : insertedReferences.keySet()) {
			
			String nextUrl = insertedReferences.getOrDefault(key, null);
			if (nextUrl == null) {
				continue;
			}
			
			File nextResourceFile = new File(nextUrl);
			if (nextResourceFile.getPath().equals(resourceFile.getPath())) {
				return key;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns one more than the highest key that parses to a non-negative integer; other keys are
	 * ignored. Ids freed in gaps are never reused. Example: keys "1", "4" and "x" give "5"; an
	 * empty map gives "1".
	 */
	private static String nextResourceId(LinkedHashMap<String, String> insertedReferences) {
		
		// Get next free resource id for insertion
		ArrayList<Integer> nextList = new ArrayList<Integer>();
		for (Object key : insertedReferences.keySet()) {
			
			int numId = Numbers.getInteger(key.toString(), -1);
			if (numId >= 0) {
				nextList.add(numId);
			}
		}
		
		// Get next free number
		Collections.sort(nextList);
		int lastId = 0;
		if (nextList.size() > 0) {
			lastId = nextList.get(nextList.size() -1);
		}
		int nextId = lastId + 1;
		
		return "" + nextId;
	}
	
	/**
	 * Update orbit resources ids of copied snapshot and point cloud files when written to another asset directory.
	 * 
	 * @param sourceResources Source previous asset resources. 
	 * @param targetAssetDirectory Asset target base directory.
	 * @param targetAssetObjectId Target asset object data id.
	 * @param referencesToBeInserted Updated and under target project aligned orbit resources.
	 * @return True, if updated was successfull, or false if an exception occurs or an illegal argument.
	 */
	protected static boolean updateResourceReferences(LinkedHashMap<String, String> sourceResources, File  targetAssetDirectory,
														long targetAssetObjectId, LinkedHashMap<String, String> referencesToBeInserted) {
		
		// Remaps the orbit resource ids in the copied snapshot and point cloud link files. Each
		// old id is looked up in sourceResources to get its path, and that path is then matched
		// against referencesToBeInserted. Every path not yet present is added to
		// referencesToBeInserted in place, so the caller has to write that map out afterwards for
		// the new ids to resolve. Snapshots and point clouds share this one map, so a path used by
		// both gets a single id. Document links are not remapped here. Example: sourceResources
		// {"3" -> "img/a.jpg"} and referencesToBeInserted {"1" -> "img/b.jpg"}; a snapshot with id
		// "3" gets id "2", and the map gains "2" -> "img/a.jpg".
		try {
			// Update links referecences
			File linkedSnapshotsFile = AssetFileManagement.getLinkedSnapshotsFile(targetAssetDirectory, targetAssetObjectId);
			if (linkedSnapshotsFile != null && linkedSnapshotsFile.exists()) {
				
				AssetSnapshots snapshots = new AssetSnapshots();
				snapshots.updateSnapshots(linkedSnapshotsFile);
				
				ArrayList<AssetSnapshot> snapshotList = snapshots.getSnapshots();
				for (int i=0; i < snapshotList.size(); i++) {
					
					AssetSnapshot nextSnapshot = snapshotList.get(i);
					
					// Correct Orbit resource link if possible
					String previousOrbitResourceId = nextSnapshot.getOrbitResourceId();
					if (previousOrbitResourceId == null) {
						continue;
					}
					
					// First get previous resource url from sourceResources based upon source assset object id index
					String resourceUrl = null;
					if (sourceResources != null) {
						resourceUrl = sourceResources.getOrDefault(previousOrbitResourceId, null);
					}
					// An id unknown to the source, or a null sourceResources, clears the link's
					// id. It does not keep a number that would point at an unrelated resource in
					// the target.
					if (resourceUrl == null) {
						
						// No resource urlt linked
						nextSnapshot.setOrbitResourceId(null);
						continue;
					}
					
					// Check where to insert with new inserted references
					String insertedRef = findResourceIdByPath(referencesToBeInserted, resourceUrl);
					if (insertedRef == null) {
						// Insert new reference
						String nextResourceId = nextResourceId(referencesToBeInserted);
						referencesToBeInserted.put(nextResourceId, resourceUrl);
						
						nextSnapshot.setOrbitResourceId(nextResourceId);
						
						continue;
					}
					else if (!previousOrbitResourceId.equals(insertedRef)){
						// Update reference
						nextSnapshot.setOrbitResourceId(insertedRef);
					}
					// Otherwise the id is already correct, nothing to do
				}
				
				// Stored once after all snapshots are processed; the file is written even when no
				// id changed.
				snapshots.storeSnapshots(linkedSnapshotsFile);
			}
			
			// Persistant links for point cloud files
			File linkedPointCloudsFile = AssetFileManagement.getLinkedPointCloudsFile(targetAssetDirectory, targetAssetObjectId);
			if (linkedPointCloudsFile != null && linkedPointCloudsFile.exists()) {
				
				AssetPointClouds pointClouds = new AssetPointClouds();
				pointClouds.updatePointClouds(linkedPointCloudsFile);
				
				ArrayList<AssetPointCloud> pointCloudList = pointClouds.getPointClouds();
				for (int i=0; i < pointCloudList.size(); i++) {
					
					AssetPointCloud nextPointCloud = pointCloudList.get(i);
					
					// Correct Orbit resource link if possible
					String previousOrbitResourceId = nextPointCloud.getOrbitResourceId();
					if (previousOrbitResourceId == null) {
						continue;
					}
					
					// First get previous resource url from sourceResources based upon source assset object id index
					String resourceUrl = null;
					if (sourceResources != null) {
						resourceUrl = sourceResources.getOrDefault(previousOrbitResourceId, null);
					}
					if (resourceUrl == null) {
						
						// No resource urlt linked
						nextPointCloud.setOrbitResourceId(null);
						continue;
					}
					
					// Check where to insert with new inserted references
					String insertedRef = findResourceIdByPath(referencesToBeInserted, resourceUrl);
					if (insertedRef == null) {
						// Insert new reference
						String nextResourceId = nextResourceId(referencesToBeInserted);
						referencesToBeInserted.put(nextResourceId, resourceUrl);
						
						nextPointCloud.setOrbitResourceId(nextResourceId);
						
						continue;
					}
					else if (!previousOrbitResourceId.equals(insertedRef)){
						// Update reference
						nextPointCloud.setOrbitResourceId(insertedRef);
					}
					// Otherwise the id is already correct, nothing to do
				}
				
				pointClouds.storePointClouds(linkedPointCloudsFile);
			}
		}
		catch (Exception ex) {
			Message.printError("AssetFileManagement", ex, "Error while updating resource references.");
			return false;
		}
		
		return true;
	}
}
