package com.torvibex.tool.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * A file reader that the {@link FileMonitor} tracks: releasing the file closes the reader.
 */
public final class TrackedFileReader extends FileReader {
	private final TrackedFile tracked;

	/**
	 * Opens a file.
	 */
	public TrackedFileReader(String fileName) throws FileNotFoundException {
		super(fileName);
		tracked = TrackedFile.reading(fileName, this);
	}

	/**
	 * Opens a file.
	 */
	public TrackedFileReader(File file) throws FileNotFoundException {
		this(file.getPath());
	}

	@Override
	public void close() throws IOException {
		super.close();
		tracked.closed();
	}
}
