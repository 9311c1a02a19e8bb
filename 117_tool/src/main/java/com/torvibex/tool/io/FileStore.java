package com.torvibex.tool.io;

import com.torvibex.tool.mutable.MLong;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Generic access to a file storage system.
 */
public abstract class FileStore {

	/**
	 * Constructor for the base class of all FileStore implementing classes.
	 */
	protected FileStore() {
		super();
	}

	/**
	 * Closes this file provider
	 */
	public void close() {}

	/**
	 * Retrieves the type of file store.
	 * @return 'localfs', 'website', or other kind of file store
	 */
	public String getType() {
		// Any subclass that does not override this reports "unknown", so type comparisons must
		// allow for that value.
		return "unknown";
	}

	/**
	 * Retrieves the file name prefix for this file store.
	 * @return the file name prefix; if no prefix is used, an empty (not null) string is returned.
	 */
	public String getFileNamePrefix() {
		// An empty string rather than null lets callers concatenate or prefix-test without a null
		// check.
		return "";
	}

	/**
	 * Answers whether this file store accepts a specific file (path) or not.
	 * @param filePath full path to the file to check.
	 * @return true if the file store accepts (and therefore, it is able to work with the files at its base directory);
	 * false if this file store does not accept the supplied file path.
	 */
	public abstract boolean acceptsFile(String filePath);

	/**
	 * Answers whether if this file store is read-only or not.
	 * @return true if this file store is read-only; false is write operations can be performed to it.
	 */
	public abstract boolean isReadOnly();

	/**
	 * Answers an array with the names of the files contained in a given path of this file store.
	 * @param filePath path to the data directory of this file store to retrieve the files or subdirectories
	 * at its base.
	 * @return array with the names of the files to get the files from, or an empty array if the
	 * requested path has no files.
	 */
	public abstract String[] listFiles(String filePath);

	/**
	 * Answers an array with the names of the files contained in a given path of this file store.
	 * @param filePath path to the data directory of this file store to retrieve the files or subdirectories
	 * at its base.
	 * @param outNumFiles returned number of files found here
	 * @param outFilesSize sum of all files in this location will be extracted and set into this var.
	 * @return array with the names of the files, or null if this method is not implemented.
	 */
	public String[] listFilesAdvanced(String filePath, MLong outNumFiles, MLong outFilesSize) {
		// null here means "not supported", which differs from an empty array meaning "no files".
		// In this default, outNumFiles and outFilesSize are left untouched, so callers must check
		// for null before reading them.
		return null;
	}

	/**
	 * Answers an array with the names of the files and directories under a given path of this file store.
	 * The difference with method {@link #listFiles(String)} is that this method retrieves all the direct
	 * children, no matter whether they are files or directories, while listFiles(String) retrieves only the
	 * files, excluding directories.
	 * @param filePath path to the data directory of this file store to retrieve all the files and
	 * subdirectories at its base.
	 * @return array with the names of the children elements to get the files from, or an empty array if the
	 * requested path has no files.
	 */
	public abstract String[] listChildren(String filePath);

	/**
	 * Answers if a file specified by a file name is a file inside this store or not.
	 * @param fileName name of the file to check for its existence.
	 * @return true if the file exists right now in the store; false otherwise.
	 */
	public abstract boolean fileExists(String fileName);

	/**
	 * Answers if a file specified by a file name is a file inside this store or not.
	 * @param fileName name of the file to check for its existence.
	 * @return true if the file exists right now in the store; false otherwise.
	 */
	public Boolean fileExists2(String fileName) {
		// This answers one of the two shared Boolean constants, so no object is allocated per
		// call. The answer always mirrors fileExists.
		if (fileExists(fileName))
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}

	/**
	 * Answers the length in bytes for a file specified by a file name, <b>or -1L if no such file exists</b>.<br/>
	 * This method does the same as "getFileLength2", the only difference is that this one does not
	 * use Long objects for avoiding the automatic boxing of primitive types when supported
	 * by the Java compiler.
	 * @param fileName name of the file to compute its length in bytes, that must not be null.<br>
	 * @return the size of this file in bytes, or -1L if no such file exists.
	 */
	public abstract long getFileLength(String fileName);

	/**
	 * Answers the length in bytes for a file specified by a file name, as a Long object.
	 * @param fileName name of the file to compute its length in bytes, that must not be null.<br>
	 * @return the size of this file in bytes, as returned by {@link #getFileLength(String)}.
	 */
	public Long getFileLength2(String fileName) {
		// A missing file's -1L comes through as a Long holding -1, never as null. A new Long is
		// built on each call, so compare results with equals rather than ==.
		long length = getFileLength(fileName);

		// return the length as an object
		return new Long(length);
	}

	/**
	 * Set the length in bytes for a file specified by a file name.
	 * @param fileName name of the file to modify its length in bytes.
	 * @param length desired new length of the file in bytes, expanding or truncating the file to
	 * meet the desired new length.
	 * @throws Exception If an error occurs.
	 */
	public abstract void setFileLength(String fileName, long length) throws Exception;

	/**
	 * Answers the last modification date in milliseconds for a file specified by a file name.
	 * @param fileName name of the file to get its modification date in milliseconds.<br>
	 * @return the last modification date in milliseconds of this file, or -1L if the specified file does not exist.
	 */
	public abstract long getFileLastModified(String fileName);

	/**
	 * Answers the last modification date in milliseconds for a file specified by a file name, as a Long object.
	 * @param fileName name of the file to get its modification date in milliseconds.<br>
	 * @return the last modification date in milliseconds of this file, as returned by {@link #getFileLastModified(String)}.
	 */
	public Long getFileLastModified2(String fileName) {
		// As with the length, a missing file comes through as a Long holding -1, not null, and
		// each call yields a distinct object.
		long lastModified = getFileLastModified(fileName);

		// return the modification date as an object
		return new Long(lastModified);
	}

	/**
	 * Creates a copy of a file source, specified by the file name, into a path described
	 * by a file name. If the destination file already exists, an exception is thrown.
	 * @param fileSource name of the file to make a copy of it.
	 * @param fileDestination name to the path where to copy the file. If a file exists in this path with the
	 * same name than the copied file, an exception is thrown.
	 * @return true if the file is correctly copied; false otherwise.
	 * @throws Exception If an error occurs.
	 */
	public abstract boolean copyFile(String fileSource, String fileDestination) throws Exception;

	/**
	 * Deletes a file specified by a file name from this file store.
	 * @param fileName name of the file to delete.
	 * @return true if the file has been deleted; false otherwise.
	 * @throws Exception If an error occurs.
	 */
	public abstract boolean deleteFile(String fileName) throws Exception;

	/**
	 * Renames a file specified by a source file name to a file name located in the same path in the target file name.
	 * @param sourceFileName full path name of the file (it will be the same path for the new renamed file).
	 * @param targetFileName new name of the file to rename.
	 * @return true if the file is renamed; false otherwise.
	 * @throws Exception If an error occurs.
	 */
	public abstract boolean renameFile(String sourceFileName, String targetFileName) throws Exception;

	/**
	 * Reads the content of a file specified by a file name into a byte array.
	 * @param fileName the name of the file to read.
	 * @return a byte array containing the content of the file specified by filename, or null if the file cannot be
	 * read or there is an issue with the download of the file instead reading it.
	 * The size of the resultant file is the one given by the function "getFileLength2("fileName)".
	 * @throws Exception If an error occurs.
	 */
	public abstract byte[] readFile(String fileName) throws Exception;

	/**
	 * Reads an specified part from the content of a file specified by a file name.
	 * This is a partial read method, which reads the content of a file from a given offset, with a specified length.
	 * The returned number of bytes by this function will be maximum 'length', but it could
	 * return less bytes depending on whether the end of file has been reached or not: if the file is shorter than offset +
	 * length, this data position cannot be reached and the file will be shorter.
	 * Besides, note that there is no cursor involved with this read: each read is independent from others.
	 * @param fileName name of the file to read.
	 * @param offset position within the file to read the data desired.
	 * @param length maximum desired length of the data since its offset (the actual returned data array length could be less than this length).
	 * @return a byte array containing the data read from the file filename.
	 * The size of the resulting loaded data must be <= length;
	 * @throws Exception If an error occurs.
	 */
	public abstract byte[] readFilePart(String fileName, long offset, int length) throws Exception;

	/**
	 * Reads an array of specified parts from the content of a file specified by a file name.
	 * @param filesPart array describing the list of file parts to be downloaded: each part is
	 * specified by a file name, an offset within this file, up to a maximum buffer length; these file
	 * parts will be downloaded at the same time if possible, and the result will be filled in the
	 * supplied array.
	 * @return the filesPart array, with each filePart object containing the requested file part.
	 * @throws Exception If an error occurs.
	 */
	public FilePart[] readFileParts(FilePart[] filesPart) throws Exception {
		// create a fast reader with this file store, and read the parts using this object
		FastFilePartsReader fileReader = new FastFilePartsReader(this, "", null);
		// A fresh reader is built on every call, bound to this store, so no reader state is shared
		// between calls or threads.
		return fileReader.read(filesPart);
	}

	/**
	 * Reads an array of specified parts from the content of a file specified by a file name.
	 * @param fileContents where to save the resulting contents; it has the list of file parts descriptors needed to be loaded.
	 * @return the given fileContents object, updated with the file contents.
	 * @throws Exception If an error occurs.
	 */
	public FileContents readFileContents(FileContents fileContents) throws Exception {
		// create an array list for the loaded parts
		ArrayList<byte[]> parts = new ArrayList<byte[]>();

		// for each part
		for (int i = 0; i < fileContents.getPartCount(); i++) {
			// read the part from the file store
			byte[] partBuffer;
			// Parts are read one at a time, in descriptor order, through readFilePart, so a
			// subclass's readFilePart decides how each part is fetched. A buffer may be shorter
			// than the requested length when the file ends early. An exception on any part leaves
			// the loop before setPartContents runs, so fileContents keeps its previous contents.
			partBuffer = readFilePart(fileContents.getPartFileName(i), fileContents.getPartOffset(i), fileContents.getPartLength(i));
			// List position i holds part i, which is the pairing setPartContents receives. With
			// zero parts, an empty list is still assigned.
			parts.add(partBuffer);
		}

		// assign the loaded parts to the file contents
		fileContents.setPartContents(parts);
		// The same object is updated in place and returned, so the caller's reference already
		// holds the results.
		return fileContents;	// return the given file contents
	}

	/**
	 * Writes the supplied data (byte array) to a file specified by a file name.
	 * If the file does not exist, it is created.
	 * @param fileName the name of the file to write.
	 * @param buffer where the data to be written to the file can be found.
	 * @throws Exception If an error occurs.
	 */
	public abstract void writeFile(String fileName, byte[] buffer) throws Exception;

	/**
	 * Writes the supplied streamed data to a file specified by a file name.
	 * If the file does not exist, it is created.
	 * @param fileName the name of the file to write.
	 * @param stream where the data to be written to the file can be found. The stream is closed.
	 * @param temporal true if the file creation is temporal; false otherwise.
	 * @throws Exception If an error occurs.
	 */
	public abstract void writeFileStream(String fileName, InputStream stream, boolean temporal) throws Exception;

	/**
	 * Creates (or opens for appending) a partial file, for writing its content as it is being received through the network.
	 * @param fileName name of the file to write in its local file system.
	 * @param disableCache caching option for the written file.
	 * @return an partial file writer object for writing the file contents asynchronously, or null if this method is not implemented.
	 * @throws Exception If an error occurs.
	 */
	public PartialFile writePartialFile(String fileName, long disableCache) throws Exception {
		// null means partial writing is not supported. writePartialFileMT inherits this answer
		// unless it is overridden.
		return null;	// do nothing by default
	}

	/**
	 * Creates (or opens for appending) a partial file, for writing its content as it is being received through the network.<br/>
	 * This is the multi-threaded version, used for those stores that allow multi-threaded write access.
	 * @param fileName name of the file to write in its local file system.
	 * @param option caching option for the written file.
	 * @return an partial file writer object for writing the file contents asynchronously, or null if this method is not implemented.
	 * @throws Exception If an error occurs.
	 */
	public PartialFile writePartialFileMT(String fileName, long option) throws Exception {
		// By default the multi-threaded variant is just the single-threaded one. A store whose
		// writePartialFile cannot take concurrent callers must override this rather than rely on
		// the delegation.
		return writePartialFile(fileName, option);
	}

	/**
	 * Checks whether this file store allows modifying files (that is, calling to method {@link #modifyFile(String, long, byte[], int, int)}) without
	 * throwing an exception because the modify operation is not supported.
	 * @param fileName name of the file to modify (when this method returns true).
	 * @return true if this file store allows modifying files; false otherwise.
	 * throws Exception If an error occurs.
	 */
	public abstract boolean canModifyFile(String fileName) throws Exception;

	/**
	 * Modifies data (byte array) in a file specified by a file name, or writes to the file if it does not exist.
	 * If the file does not exist, it is created. If there are other contents beyond the specified length in the file,
	 * they are not deleted.<br/>
	 * Note that if the file exists and there are more file contents beyond the specified position and length, they remain.
	 * @param fileName the name of the file to modify.
	 * @param position the position in the file to start writing the contents.
	 * @param buffer where the data to be written to the file can be found.
	 * @param bufferOffset the position in the supplied buffer of the first byte to write.
	 * @param length the maximum number of bytes to write from the supplied buffer.
	 * throws Exception If an error occurs.
	 */
	public abstract void modifyFile(String fileName, long position, byte[] buffer, int bufferOffset, int length) throws Exception;

	/**
	 * Opens an input stream for reading from the specified file.
	 * Note that in some kind of file stores, this method returns null (eg. the sub-system does not support object streaming).
	 * @param fileName name of the file to open a stream for reading.
	 * @return the opened stream for reading the specified file.
	 * throws Exception If an error occurs.
	 */
	public abstract InputStream openInputStream(String fileName) throws Exception;

	/**
	 * Opens an output stream for writing into the specified file.
	 * Note that in some kind of file stores, this method returns null (eg. the sub-system does not support object streaming).
	 * @param fileName name of the file to write data to it.
	 * @return the opened stream for writing data into the file.
	 * throws Exception If an error occurs.
	 */
	public abstract OutputStream openOutputStream(String fileName) throws Exception;

	/**
	 * Opens a reader to read the contents of a text file.
	 * This method must be used for text-based files, since it performs encoding conversion for character set support.
	 * @param fileName name of the file to read as an specific text file. Common file types are '.txt', '.csv', '.xml', '.html'. ...
	 * @return the reader created to read the text file contents.
	 * @throws Exception If an error occurs.
	 */
	public abstract BufferedReader readTextFile(String fileName) throws Exception;

	/**
	 * Opens a writer to write contents to a text file.
	 * This method must be used for text-based files, since it performs encoding conversion for character set support.
	 * @param fileName name of the file to write as an specific text file. Common file types are '.txt', '.csv', '.xml', '.html'. ...
	 * @return the writer created to write the text file contents.
	 * @throws Exception If an error occurs.
	 */
	public abstract BufferedWriter writeTextFile(String fileName) throws Exception;

	/**
	 * Clear any cached content in this file system. This is used to recover free resources, such as memory.
	 */
	public void clearCachedContent() {
		// nothing to be done
	}

	/**
	 * Removes a directory from the cache.
	 * @param dirName the directory to remove.
	 */
	public void clearCachedDirectory(String dirName) {
		// nothing to be done
	}

	/**
	 * Prints statistics of access to this file store.
	 */
	public void printStatistics() {
		// nothing to be done
	}
}
