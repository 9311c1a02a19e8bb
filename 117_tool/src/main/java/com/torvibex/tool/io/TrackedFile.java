package com.torvibex.tool.io;

import com.torvibex.tool.message.Message;

import java.io.Closeable;
import java.util.ArrayList;

/**
 * The link of a tracked file object with the {@link FileMonitor}. A file opened for reading is
 * registered while it is open, so releasing the file closes it. A file opened for writing first
 * releases the file, and reports the written file when it is closed.
 */
final class TrackedFile implements FileMonitorListener {
	private final String path;
	private final Closeable file;
	private final boolean writing;
	private boolean closed;

	private TrackedFile(String path, Closeable file, boolean writing) {
		this.path = path;
		this.file = file;
		this.writing = writing;
	}

	/**
	 * Registers a file opened for reading.
	 */
	static TrackedFile reading(String path, Closeable file) {
		TrackedFile tracked = new TrackedFile(path, file, false);
		FileMonitor.addListener(tracked);
		return tracked;
	}

	/**
	 * Releases a file before it is opened for writing; a failed release is only logged.
	 */
	static void releaseForWriting(String path) {
		try {
			FileMonitor.releaseFile(path);
		} catch (Exception e) {
			Message.printError("TrackedFile", e, "Error while releasing file '" + path + "'");
		}
	}

	/**
	 * Tracks a file opened for writing (after {@link #releaseForWriting}).
	 */
	static TrackedFile writing(String path, Closeable file) {
		return new TrackedFile(path, file, true);
	}

	/**
	 * To be called when the file has been closed.
	 */
	synchronized void closed() {
		if (closed) return;
		closed = true;
		if (writing)
			FileMonitor.createdFile(path);
		else
			FileMonitor.removeListener(this);
	}

	@Override
	public synchronized void getOpenFiles(ArrayList<String> openFiles) {
		if (!closed) openFiles.add(path);
	}

	@Override
	public void releaseFile(String releasedPath) throws Exception {
		Message.print("TrackedFile", "Closing released file '" + path + "'");
		file.close();
	}

	@Override
	public void createdFile(String createdPath) {
		// A file being read is not reopened.
	}
}
