package com.torvibex.app.orbit.oid;

import com.torvibex.tool.Files;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
* Utility to create an OID file from a set of images (all file types, or specified types).
*/

public final class OIDMaker {

	/**
	* Add an image to the list of images.
	* @param file The file to add.
	* @param extension The only allowed extension, or all extensions if null.
	* @param imageName The only image to allow, or all images if null.
	* @param images All images found so far.
	*/

	private static void addFile(File file, String extension, String imageName, ArrayList<ImageFile> images) throws Exception {
		// Files are filtered first, with the extension compared case-insensitively and the name
		// compared exactly. Then they are parsed. Any exception is logged and swallowed, so one
		// bad file never stops a directory scan.
		ImageFile imageFile;
		String path;
		String name;

		// Check the file
		try {
			path = file.getPath();
			if (extension != null && !extension.equalsIgnoreCase(Files.getExtension(path))) {
				return;
			}
			if (imageName != null) {
				name = FileSystem.getName(path, false);
				if (!name.equals(imageName)) {
					return;
				}
			}

			// Get all levels of the image
			if ((imageFile = ImageFile.read(path)) == null) {
				return;
			}

			// Add all levels of the image to the list
			images.add(imageFile);
		}
		catch (Exception e) {
			Message.printError("OIDMaker", e, "Error while adding image to OID");
		}

	}

	/**
	* Add all images in a directory: recursive.
	* @param directory The directory to look at.
	* @param extension The only allowed extension, or all extensions if null.
	* @param imageName The only image to allow, or all images if null.
	* @param images All images found so far.
	*/

	private static void addFilesRecursively(File directory, String extension, String imageName, ArrayList<ImageFile> images) throws Exception {
		// Files come before subdirectories, so a directory's images precede those of its
		// subdirectories in the list. If listFiles returns null, files.length throws. The caller's
		// catch logs this, and the remaining directories continue.
		File[] files;
		File file;
		int i;

		// First non-recursive
		files = directory.listFiles();
		for (i = 0; i < files.length; i++) {
			file = files[i];
			if (!file.isDirectory()) {
				addFile(file, extension, imageName, images);
			}
		}

		// Then recursive
		for (i = 0; i < files.length; i++) {
			try {
				file = files[i];
				if (file.isDirectory()) {
					addFilesRecursively(file, extension, imageName, images);
				}
			}
			catch (Exception e) {
				Message.printError("OIDMaker", e, "Error while adding directory to OID");
			}
		}

	}

	/**
	* Add all images in a directory: optional recursive.
	* @param directory The directory to look at.
	* @param extension The only allowed extension, or all extensions if null.
	* @param imageName The only image to allow, or all images if null.
	* @param images All images found so far.
	* @param recursive True to go recursive.
	*/

	private static void addFiles(File directory, String extension, String imageName, ArrayList<ImageFile> images, boolean recursive) throws Exception {
		// This is the same ordering as addFilesRecursively, but it only descends into
		// subdirectories when recursive is true.
		File[] files;
		File file;
		int i;

		// First directory
		files = directory.listFiles();
		for (i = 0; i < files.length; i++) {
			file = files[i];
			if (!file.isDirectory()) {
				addFile(file, extension, imageName, images);
			}
		}

		// Then directories
		if (recursive) {
			for (i = 0; i < files.length; i++) {
				try {
					file = files[i];
					if (file.isDirectory()) {
						addFiles(file, extension, imageName, images, recursive);
					}
				}
				catch (Exception e) {
					Message.printError("OIDMaker", e, "Error while adding directory to OID");
				}
			}
		}

	}

	/**
	* Add keys to write the image (with 1 image).
	* @param image The image file with all it's levels.
	* @param filePath The directory to look for the image.
	* @param root The root for file entries.
	* @param keys Add the keys to write to.
	*/

	private static void addSingleImageKeys(ImageFile image, String filePath, String root, ArrayList<DataKey> keys) {
		DataKey key;
		int i;

		// Create all levels
		for (i = 0; i < image.getImageCount(); i++) {
			// Each level gets its own FILES key with a ROOT child. The keys are added in level
			// order, from 0 upward.
			key = new DataKey("FILES", "");
			image.addKeys(filePath, key.addChild(new DataKey("ROOT", root)), i);
			keys.add(key);
		}

	}

	/**
	* Add keys to write the image (with multiple images).
	* @param images The image files with all their levels.
	* @param filePath The directory to look for the image.
	* @param root The root for file entries.
	* @param keys Add the keys to write to.
	*/

	private static void addMultipleImageKeys(ArrayList<ImageFile> images, String filePath, String root, ArrayList<DataKey> keys) {
		DataKey key;
		DataKey levelKey;
		int i;
		int j;
		int maxLevelCount;
		int levelCount;

		// Get the max level
		maxLevelCount = 0;
		for (i = 0; i < images.size(); i++) {
			maxLevelCount = Math.max(maxLevelCount, images.get(i).getImageCount());
		}
		// Create all levels
		levelCount = maxLevelCount;
		for (i = 0; i < levelCount; i++) {
			key = new DataKey("FILES", "");
			levelKey = key.addChild(new DataKey("ROOT", root));
			for (j = 0; j < images.size(); j++) {
				images.get(j).addKeys(filePath, levelKey, Math.min(i, images.get(j).getImageCount() - 1));
			}
			keys.add(key);
		}

	}

	/**
	* Write the OID file.
	* @param filePath The directory to look for the image.
	* @param images The image files with all their levels.
	* @param target The target for the file.
	* @param root The root for file entries, or default root if null.
	*/

	private static boolean writeOID(String filePath, ArrayList<ImageFile> images, String target, String root) throws Exception {
		ArrayList<DataKey> keys;
		File path;
		int i;
		boolean hasGeoref;
		File targetFile;

		// Check
		if (images.size() == 0) {
			Message.printWarning("OIDMaker", "Cannot create OID '" + target + "' for 0 images");
			return false;
		}
		// If there are georeferenced images, use only those
		hasGeoref = false;
		for (i = 0; i < images.size(); i++) {
			if (images.get(i).hasTransform()) {
				hasGeoref = true;
				break;
			}
		}
		if (hasGeoref) {
			// Iterating backwards keeps indices of unvisited entries stable while removing.
			for (i = images.size() - 1; i >= 0; i--) {
				if (!images.get(i).hasTransform()) {
					images.remove(i);
				}
			}
		}
		else {
			// Only a single image can get a default georeference. Several images without
			// georeference are refused.
			if (images.size() == 1) {
				// Add a default georeference for 1 single image
				images.get(0).initTransform();
			}
			else {
				Message.printWarning("OIDMaker", "Cannot process multiple images (" + images.size() + ") without georeference information");
				return false;
			}
		}

		// Get the directory of the files
		path = new File(filePath);
		// When filePath names a file, its parent directory becomes the base path for the key
		// entries.
		if (!path.isDirectory()) {
			path = path.getParentFile();
			if (path == null) {
				path = new File(".");
			}
		}
		targetFile = new File(target);
		targetFile.getParent();

		// Create the root for file names
		if (root == null) {
			// This default root is used whenever the caller passes null.
			root = "<FILEPARENT>/";
		}

		// Create keys
		keys = new ArrayList<DataKey>();
		// Exactly one image takes the per-image path. Anything more merges images level by level.
		if (images.size() == 1) {
			addSingleImageKeys(images.get(0), path.getPath(), root, keys);
		}
		else {
			addMultipleImageKeys(images, path.getPath(), root, keys);
		}

		// Save
		Message.print("OIDMaker", "Saving target OID file '" + target + "' (" + images.size() + " images)");
		DataKeyStore.getWriteInstance(target).writeToFile(target, "Orbit Image Database", keys.toArray(new DataKey[0]));

		// Finished
		return true;
	}

	/**
	* Make the OID file.
	* @param filePath The directory to look for the image.
	* @param target The target for the file.
	* @return True on success.
	*/

	public static boolean make(String filePath, String target) throws Exception {
		// Passing a null root makes writeOID use its default root.
		return make(filePath, target, null);
	}

	/**
	* Make the OID file.
	* @param filePath The directory to look for the image.
	* @param target The target for the file.
	* @param root The (optional) name of the root for the file paths.
	* @return True on success.
	*/

	public static boolean make(String filePath, String target, String root) throws Exception {
		ArrayList<ImageFile> images;
		File file;

		// Read all images (by recursing through)
		images = new ArrayList<ImageFile>();
		try {
			// The source may be a directory, scanned recursively, or a single image file.
			if ((file = new File(filePath)).isDirectory()) {
				addFilesRecursively(file, null, null, images);
			}
			else {
				addFile(file, null, null, images);
			}
		}
		catch (Exception e) {
			// A scanning failure is only logged. writeOID then works on whatever was collected,
			// returning false if that is nothing.
			Message.printError("OIDMaker", e, "Error while adding source to OID");
		}

		// Write the file
		return writeOID(filePath, images, target, root);
	}

	/**
	* Make the OID file.
	* @param filePath The directory to look for the image.
	* @param target The target for the file.
	* @param extension The only allowed extension, or all extensions if null.
	* @param imageName The only image to allow, or all images if null.
	* @param recursive True to go recursive.
	* @return True on success.
	*/

	public static boolean make(String filePath, String target, String extension, String imageName, boolean recursive) throws Exception {
		ArrayList<ImageFile> images;
		File file;

		// Read all images (by desired level)
		images = new ArrayList<ImageFile>();
		try {
			if ((file = new File(filePath)).isDirectory()) {
				addFiles(file, extension, imageName, images, recursive);
			}
			else {
				// For a single file, only the extension filter applies, and imageName is ignored.
				addFile(file, extension, null, images);
			}
		}
		catch (Exception e) {
			Message.printError("OIDMaker", e, "Error while adding source to OID");
		}

		// Write the file
		return writeOID(filePath, images, target, null);
	}

}
