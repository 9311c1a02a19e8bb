package com.torvibex.tool.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A file writer that the {@link FileMonitor} tracks: the file is released before it is opened,
 * and reported as written when the writer is closed.
 */
public final class TrackedFileWriter extends FileWriter {
	private final TrackedFile tracked;

	/**
	 * Opens (creates or replaces) a file.
	 */
	public TrackedFileWriter(String fileName) throws IOException {
		super(release(fileName));
		tracked = TrackedFile.writing(fileName, this);
	}

	/**
	 * Opens (creates or replaces) a file.
	 */
	public TrackedFileWriter(File file) throws IOException {
		this(file.getPath());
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
