package com.torvibex.tool.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A random access file that the {@link FileMonitor} tracks. Opened for reading ("r"), releasing
 * the file closes it; opened for writing, the file is released before it is opened and reported
 * as written when it is closed.
 */
public final class TrackedRandomAccessFile extends RandomAccessFile {
	private final TrackedFile tracked;

	/**
	 * Opens a file.
	 * @param mode the access mode, as of {@link RandomAccessFile}: "r", "rw", "rws" or "rwd".
	 */
	public TrackedRandomAccessFile(String fileName, String mode) throws FileNotFoundException {
		super(release(fileName, mode), mode);
		tracked = mode.contains("w") ? TrackedFile.writing(fileName, this) : TrackedFile.reading(fileName, this);
	}

	private static String release(String fileName, String mode) {
		if (mode.contains("w"))
			TrackedFile.releaseForWriting(fileName);
		return fileName;
	}

	@Override
	public void close() throws IOException {
		super.close();
		tracked.closed();
	}
}
