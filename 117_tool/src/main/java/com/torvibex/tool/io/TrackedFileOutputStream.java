package com.torvibex.tool.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file output stream that the {@link FileMonitor} tracks: the file is released before it is
 * opened, and reported as written when the stream is closed.
 */
public final class TrackedFileOutputStream extends FileOutputStream {
	private final TrackedFile tracked;

	/**
	 * Opens (creates or replaces) a file.
	 */
	public TrackedFileOutputStream(String fileName) throws FileNotFoundException {
		this(fileName, false);
	}

	/**
	 * Opens a file.
	 * @param append true to add to the end of an existing file.
	 */
	public TrackedFileOutputStream(String fileName, boolean append) throws FileNotFoundException {
		super(release(fileName), append);
		tracked = TrackedFile.writing(fileName, this);
	}

	/**
	 * Opens (creates or replaces) a file.
	 */
	public TrackedFileOutputStream(File file) throws FileNotFoundException {
		this(file.getPath(), false);
	}

	private static String release(String fileName) {
		TrackedFile.releaseForWriting(fileName);
		return fileName;
	}

	@Override
	public void close() throws IOException {
		super.close();
		tracked.closed();
	}
}
