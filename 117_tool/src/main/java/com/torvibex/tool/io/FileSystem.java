package com.torvibex.tool.io;

import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Access to files in all file stores: each path goes to the first added store that accepts it,
 * else to the local file system. Also helpers for the parts of file paths.
 */
public final class FileSystem {
	private static final LocalFileStore localStore = new LocalFileStore();
	private static final ArrayList<FileStore> stores = new ArrayList<FileStore>();

	private FileSystem() {
	}

	// ---------------------------------------------------------------------
	// Stores
	// ---------------------------------------------------------------------

	/**
	 * Adds a file store; it gets the paths it accepts.
	 */
	public static void addStore(FileStore store) {
		synchronized (stores) {
			if (!stores.contains(store)) stores.add(store);
		}
		Message.print("FileSystem", "Added file store of type '" + store.getType() + "'");
	}

	/**
	 * Removes a file store.
	 */
	public static void removeStore(FileStore store) {
		synchronized (stores) {
			stores.remove(store);
		}
	}

	/**
	 * Gets the store of a path: the first added store that accepts it, else the local store.
	 */
	public static FileStore getStore(String path) {
		synchronized (stores) {
			for (FileStore store : stores)
				if (store.acceptsFile(path)) return store;
		}
		return localStore;
	}

	/**
	 * Gets the store of the local file system.
	 */
	public static FileStore getLocalFileStore() {
		return localStore;
	}

	/**
	 * Answers whether a path is in the local file system.
	 */
	public static boolean isLocalFile(String path) {
		return getStore(path) == localStore;
	}

	/**
	 * Makes a local path absolute (a "file:" URL becomes a path).
	 */
	public static String processLocalFileName(String path) {
		return LocalFileStore.toFile(path).getAbsolutePath();
	}

	// ---------------------------------------------------------------------
	// Files
	// ---------------------------------------------------------------------

	/**
	 * Answers whether a file or directory exists. In other stores than the local one, a
	 * directory exists when it has children.
	 */
	public static boolean exists(String path) {
		FileStore store = getStore(path);
		if (store == localStore) return localStore.exists(path);
		if (store.fileExists(path)) return true;
		String[] children = store.listChildren(path);
		return children != null && children.length > 0;
	}

	/**
	 * Answers whether a file or directory exists; the promise is fulfilled before it is returned.
	 */
	public static APromise<Boolean> existsAsync(String path) {
		return APromise.promise(exists(path));
	}

	/**
	 * Answers whether a file (no directory) exists.
	 */
	public static boolean fileExists(String path) {
		return getStore(path).fileExists(path);
	}

	/**
	 * Gets the length of a file, or -1 if it does not exist.
	 */
	public static long getFileLength(String path) {
		return getStore(path).getFileLength(path);
	}

	/**
	 * Sets the length of a file, cutting it or adding zero bytes.
	 */
	public static void setFileLength(String path, long length) throws Exception {
		getStore(path).setFileLength(path, length);
	}

	/**
	 * Gets the time of the last change of a file in milliseconds, or -1 if it does not exist.
	 */
	public static long getFileLastModified(String path) {
		return getStore(path).getFileLastModified(path);
	}

	/**
	 * Lists the full paths of the files (no directories) in a directory.
	 */
	public static String[] listFiles(String path) {
		return getStore(path).listFiles(path);
	}

	/**
	 * Lists the full paths of the files; the promise is fulfilled before it is returned.
	 */
	public static APromise<String[]> listFilesAsync(String path) {
		return APromise.promise(listFiles(path));
	}

	/**
	 * Lists the full paths of the files and directories in a directory.
	 */
	public static String[] listChildren(String path) {
		return getStore(path).listChildren(path);
	}

	/**
	 * Copies a file, also from one store to another.
	 */
	public static boolean copyFile(String source, String target) throws Exception {
		FileStore sourceStore = getStore(source);
		FileStore targetStore = getStore(target);
		boolean copied;
		if (sourceStore == targetStore) {
			copied = sourceStore.copyFile(source, target);
		} else {
			targetStore.writeFileStream(target, sourceStore.openInputStream(source), false);
			copied = true;
		}
		if (copied) FileMonitor.createdFile(target);
		return copied;
	}

	/**
	 * Deletes a file.
	 * @return false if it was not deleted.
	 */
	public static boolean deleteFile(String path) throws Exception {
		return getStore(path).deleteFile(path);
	}

	/**
	 * Renames a file.
	 * @return false if it was not renamed.
	 */
	public static boolean renameFile(String source, String target) throws Exception {
		boolean renamed = getStore(source).renameFile(source, target);
		if (renamed) FileMonitor.createdFile(target);
		return renamed;
	}

	/**
	 * Reads a whole file.
	 */
	public static byte[] readFile(String path) throws Exception {
		return getStore(path).readFile(path);
	}

	/**
	 * Reads a whole file; the promise is fulfilled before it is returned.
	 */
	public static APromise<byte[]> readFileAsync(String path) throws Exception {
		return APromise.promise(readFile(path));
	}

	/**
	 * Reads a part of a file; less than length bytes where the file ends early.
	 */
	public static byte[] readFilePart(String path, long offset, int length) throws Exception {
		return getStore(path).readFilePart(path, offset, length);
	}

	/**
	 * Reads a part of a file into a buffer.
	 * @return the number of bytes read (less than length where the file ends early).
	 */
	public static int readFilePartInto(String path, long offset, int length, byte[] buffer, int bufferOffset) throws Exception {
		byte[] data = readFilePart(path, offset, length);
		System.arraycopy(data, 0, buffer, bufferOffset, data.length);
		return data.length;
	}

	/**
	 * Loads the requested file parts.
	 * @return the given object, holding the contents.
	 */
	public static FileContents readFileContents(FileContents contents) throws Exception {
		// One store can load all parts together; parts in several stores are loaded one by one.
		FileStore store = (contents.getPartCount() == 0) ? localStore : getStore(contents.getPartFileName(0));
		for (int i = 1; i < contents.getPartCount(); i++) {
			if (getStore(contents.getPartFileName(i)) == store) continue;
			ArrayList<byte[]> parts = new ArrayList<byte[]>();
			for (int j = 0; j < contents.getPartCount(); j++)
				parts.add(readFilePart(contents.getPartFileName(j), contents.getPartOffset(j), contents.getPartLength(j)));
			contents.setPartContents(parts);
			return contents;
		}
		return store.readFileContents(contents);
	}

	/**
	 * Writes a whole file.
	 */
	public static void writeFile(String path, byte[] data) throws Exception {
		getStore(path).writeFile(path, data);
		FileMonitor.createdFile(path);
	}

	/**
	 * Writes bytes at a position of a file (created if needed); the rest of the file stays.
	 */
	public static void modifyFile(String path, long position, byte[] buffer, int bufferOffset, int length) throws Exception {
		getStore(path).modifyFile(path, position, buffer, bufferOffset, length);
	}

	/**
	 * Opens a file for reading.
	 */
	public static InputStream openInputStream(String path) throws Exception {
		return getStore(path).openInputStream(path);
	}

	/**
	 * Opens a file for writing (created or replaced).
	 */
	public static OutputStream openOutputStream(String path) throws Exception {
		return getStore(path).openOutputStream(path);
	}

	/**
	 * Opens a text file for reading (UTF-8 in the local file system).
	 */
	public static BufferedReader readTextFile(String path) throws Exception {
		return getStore(path).readTextFile(path);
	}

	/**
	 * Opens a text file for writing (UTF-8 in the local file system).
	 */
	public static BufferedWriter writeTextFile(String path) throws Exception {
		return getStore(path).writeTextFile(path);
	}

	/**
	 * Reads the lines of a text file.
	 */
	public static ArrayList<String> readWholeTextFile(String path) throws Exception {
		ArrayList<String> lines = new ArrayList<String>();
		try (BufferedReader reader = readTextFile(path)) {
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
		}
		return lines;
	}

	/**
	 * Writes lines to a text file, each ended by a line break.
	 */
	public static void writeWholeTextFile(String path, ArrayList<String> lines) throws Exception {
		try (BufferedWriter writer = writeTextFile(path)) {
			for (String line : lines) {
				writer.write(line);
				writer.newLine();
			}
		}
	}

	/**
	 * Closes the file handles that the local store keeps open for a file, or for the files inside
	 * a directory. Errors are only logged.
	 */
	public static void releaseFile(String path) {
		try {
			localStore.releaseFile(path);
		} catch (RuntimeException e) {
			Message.printError("FileSystem", e, "Error while releasing file '" + path + "'");
		}
	}

	// ---------------------------------------------------------------------
	// Paths
	// ---------------------------------------------------------------------

	/**
	 * Answers whether two paths name the same file. Local paths are compared as canonical files;
	 * others as text, with '\' read as '/'.
	 */
	public static boolean sameFile(String path1, String path2) {
		if (path1 == null || path2 == null) return false;
		if (path1.equals(path2)) return true;
		if (isLocalFile(path1) && isLocalFile(path2)) {
			try {
				return new File(path1).getCanonicalFile().equals(new File(path2).getCanonicalFile());
			} catch (IOException e) {
				return new File(path1).getAbsoluteFile().equals(new File(path2).getAbsoluteFile());
			}
		}
		return path1.replace('\\', '/').equals(path2.replace('\\', '/'));
	}

	/**
	 * Gets the name of a file.
	 * @param withExtension false to leave out the extension.
	 */
	public static String getName(String path, boolean withExtension) {
		return withExtension ? Files.trimPath(path) : Files.trimPathAndExtension(path);
	}

	/**
	 * Gets the directory of a file, without a trailing separator ("" if the path has none).
	 */
	public static String getParentFile(String path) {
		return Files.trimFile(path);
	}

	/**
	 * Gets a file with another name in the directory of a file.
	 */
	public static String getSiblingFile(String path, String name) {
		String parent = getParentFile(path);
		return (parent.length() == 0) ? name : parent + "/" + name;
	}

	/**
	 * Gets the extension of a file, without the dot ("" if none).
	 */
	public static String getExtension(String path) {
		return Files.getExtension(path);
	}

	/**
	 * Gets the extension of a file in lower case, without the dot ("" if none).
	 */
	public static String getFileExtensionLC(String path) {
		return getExtension(path).toLowerCase();
	}

	/**
	 * Replaces the extension of a file: "a/b.txt" with "ini" or ".ini" gives "a/b.ini", with
	 * "images.csv" it gives "a/b.images.csv".
	 */
	public static String replaceExtension(String path, String extension) {
		return Files.replaceExtension(path, extension);
	}

	/**
	 * Replaces the extension of a file by a suffix as it is: "a/b.omi" with "_x.omi" gives
	 * "a/b_x.omi".
	 */
	public static String replaceExtension2(String path, String suffix) {
		return Files.trimExtension(path) + suffix;
	}
}
