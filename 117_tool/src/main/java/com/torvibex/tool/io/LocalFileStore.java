package com.torvibex.tool.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The file store of the local file system. It accepts every path that is no URL of another
 * scheme. Files read in parts stay open (a few at a time) until they are released.
 */
public final class LocalFileStore extends FileStore {
	/**
	 * The number of files kept open for reading parts.
	 */
	private static final int OPEN_FILES = 16;

	/**
	 * Files kept open for reading parts, least recently used first.
	 */
	private final LinkedHashMap<String, RandomAccessFile> openFiles = new LinkedHashMap<String, RandomAccessFile>(OPEN_FILES, 0.75f, true);

	/**
	 * Creates the store.
	 */
	public LocalFileStore() {
		super();
	}

	@Override
	public String getType() {
		return "localfs";
	}

	/**
	 * Accepts plain paths (also "C:\...") and "file:" URLs.
	 */
	@Override
	public boolean acceptsFile(String filePath) {
		int x = filePath.indexOf("://");
		return x < 0 || filePath.substring(0, x).equalsIgnoreCase("file");
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	/**
	 * Turns a "file:" URL into a path; other paths stay as they are.
	 */
	static File toFile(String filePath) {
		if (filePath.regionMatches(true, 0, "file:", 0, 5)) {
			try {
				return new File(URI.create(filePath));
			} catch (IllegalArgumentException e) {
				return new File(filePath.substring(5));
			}
		}
		return new File(filePath);
	}

	/**
	 * Lists the full paths of the children of a directory, sorted.
	 */
	private static String[] list(String filePath, boolean filesOnly) {
		File directory = toFile(filePath);
		File[] children = directory.listFiles();
		if (children == null) return new String[0];
		Arrays.sort(children);
		String base = filePath;
		while (base.length() > 1 && (base.endsWith("/") || base.endsWith("\\")))
			base = base.substring(0, base.length() - 1);
		ArrayList<String> paths = new ArrayList<String>();
		for (File child : children)
			if (!filesOnly || child.isFile()) paths.add(base + "/" + child.getName());
		return paths.toArray(new String[0]);
	}

	@Override
	public String[] listFiles(String filePath) {
		return list(filePath, true);
	}

	@Override
	public String[] listChildren(String filePath) {
		return list(filePath, false);
	}

	/**
	 * Answers whether a file or directory exists.
	 */
	public boolean exists(String fileName) {
		return toFile(fileName).exists();
	}

	@Override
	public boolean fileExists(String fileName) {
		return toFile(fileName).isFile();
	}

	@Override
	public long getFileLength(String fileName) {
		File file = toFile(fileName);
		return file.isFile() ? file.length() : -1L;
	}

	@Override
	public void setFileLength(String fileName, long length) throws Exception {
		releaseFile(fileName);
		try (RandomAccessFile file = new RandomAccessFile(toFile(fileName), "rw")) {
			file.setLength(length);
		}
	}

	@Override
	public long getFileLastModified(String fileName) {
		File file = toFile(fileName);
		return file.exists() ? file.lastModified() : -1L;
	}

	/**
	 * Copies a file; the destination may not exist yet.
	 */
	@Override
	public boolean copyFile(String fileSource, String fileDestination) throws Exception {
		Files.copy(toFile(fileSource).toPath(), toFile(fileDestination).toPath());
		return true;
	}

	@Override
	public boolean deleteFile(String fileName) throws Exception {
		releaseFile(fileName);
		return toFile(fileName).delete();
	}

	/**
	 * Renames (moves) a file, replacing an existing target. A target without a directory is put
	 * beside the source.
	 * @return false if the source does not exist.
	 */
	@Override
	public boolean renameFile(String sourceFileName, String targetFileName) throws Exception {
		File source = toFile(sourceFileName);
		if (!source.exists()) return false;
		File target = toFile(targetFileName);
		if (target.getParentFile() == null && source.getParentFile() != null)
			target = new File(source.getParentFile(), targetFileName);
		releaseFile(sourceFileName);
		releaseFile(target.getPath());
		Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}

	@Override
	public byte[] readFile(String fileName) throws Exception {
		File file = toFile(fileName);
		if (!file.isFile()) throw new FileNotFoundException("LocalFileStore : File '" + fileName + "' not found");
		return Files.readAllBytes(file.toPath());
	}

	@Override
	public byte[] readFilePart(String fileName, long offset, int length) throws Exception {
		RandomAccessFile file = openForReading(fileName);
		synchronized (file) {
			long available = Math.max(0, file.length() - offset);
			byte[] data = new byte[(int) Math.min(length, available)];
			file.seek(offset);
			file.readFully(data);
			return data;
		}
	}

	/**
	 * Gets an open file for reading parts, opening it if needed.
	 */
	private RandomAccessFile openForReading(String fileName) throws IOException {
		synchronized (openFiles) {
			RandomAccessFile file = openFiles.get(fileName);
			if (file != null) return file;
			file = new RandomAccessFile(toFile(fileName), "r");
			openFiles.put(fileName, file);
			// Close the least recently used files above the limit.
			Iterator<Map.Entry<String, RandomAccessFile>> it = openFiles.entrySet().iterator();
			while (openFiles.size() > OPEN_FILES && it.hasNext()) {
				RandomAccessFile old = it.next().getValue();
				it.remove();
				close(old);
			}
			return file;
		}
	}

	/**
	 * Closes the file kept open for a path, or those inside a directory path.
	 */
	public void releaseFile(String fileName) {
		String directory = fileName.replace('\\', '/');
		if (!directory.endsWith("/")) directory = directory + "/";
		synchronized (openFiles) {
			Iterator<Map.Entry<String, RandomAccessFile>> it = openFiles.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, RandomAccessFile> e = it.next();
				String path = e.getKey();
				if (FileSystem.sameFile(path, fileName) || path.replace('\\', '/').startsWith(directory)) {
					it.remove();
					close(e.getValue());
				}
			}
		}
	}

	private static void close(RandomAccessFile file) {
		synchronized (file) {
			try {
				file.close();
			} catch (IOException e) {
				// Nothing is lost by a failed close of a file opened for reading.
			}
		}
	}

	@Override
	public void writeFile(String fileName, byte[] buffer) throws Exception {
		releaseFile(fileName);
		Files.write(toFile(fileName).toPath(), buffer);
	}

	@Override
	public void writeFileStream(String fileName, InputStream stream, boolean temporal) throws Exception {
		releaseFile(fileName);
		try (InputStream in = stream) {
			Files.copy(in, toFile(fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Override
	public boolean canModifyFile(String fileName) {
		return true;
	}

	@Override
	public void modifyFile(String fileName, long position, byte[] buffer, int bufferOffset, int length) throws Exception {
		releaseFile(fileName);
		try (RandomAccessFile file = new RandomAccessFile(toFile(fileName), "rw")) {
			file.seek(position);
			file.write(buffer, bufferOffset, length);
		}
	}

	@Override
	public InputStream openInputStream(String fileName) throws Exception {
		return new FileInputStream(toFile(fileName));
	}

	/**
	 * Opens a tracked stream, so the file is reported as written when it is closed.
	 */
	@Override
	public OutputStream openOutputStream(String fileName) throws Exception {
		releaseFile(fileName);
		return new TrackedFileOutputStream(toFile(fileName).getPath());
	}

	@Override
	public BufferedReader readTextFile(String fileName) throws Exception {
		return new BufferedReader(new InputStreamReader(openInputStream(fileName), StandardCharsets.UTF_8));
	}

	@Override
	public BufferedWriter writeTextFile(String fileName) throws Exception {
		return new BufferedWriter(new OutputStreamWriter(openOutputStream(fileName), StandardCharsets.UTF_8));
	}

	@Override
	public void clearCachedContent() {
		synchronized (openFiles) {
			for (RandomAccessFile file : openFiles.values())
				close(file);
			openFiles.clear();
		}
	}
}
