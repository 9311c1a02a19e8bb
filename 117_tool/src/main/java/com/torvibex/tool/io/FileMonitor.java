package com.torvibex.tool.io;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Keeps track of the objects that keep files open, so a file can be released before it is
 * replaced or deleted, and tells them about files that have been written.
 */
public final class FileMonitor {
	private static final ArrayList<FileMonitorListener> listeners = new ArrayList<FileMonitorListener>();

	private FileMonitor() {
	}

	/**
	 * Adds a listener.
	 */
	public static void addListener(FileMonitorListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes a listener.
	 */
	public static void removeListener(FileMonitorListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private static FileMonitorListener[] snapshot() {
		synchronized (listeners) {
			return listeners.toArray(new FileMonitorListener[0]);
		}
	}

	/**
	 * Releases a file, or all files inside a directory: every listener closes the matching files
	 * it keeps open, and the file handles that {@link FileSystem} caches are closed. All
	 * listeners are asked; the first failure is thrown afterwards.
	 */
	public static void releaseFile(String path) throws Exception {
		FileSystem.releaseFile(path);
		Exception failure = null;
		for (FileMonitorListener listener : snapshot()) {
			ArrayList<String> openFiles = new ArrayList<String>();
			listener.getOpenFiles(openFiles);
			for (String openFile : openFiles) {
				if (!FileSystem.sameFile(openFile, path) && !isInside(openFile, path)) continue;
				try {
					listener.releaseFile(openFile);
				} catch (Exception e) {
					Message.printError("FileMonitor", e, "Error while releasing file '" + openFile + "'");
					if (failure == null) failure = e;
				}
			}
		}
		if (failure != null) throw failure;
	}

	/**
	 * Tells all listeners that a file has been written.
	 */
	public static void createdFile(String path) {
		for (FileMonitorListener listener : snapshot()) {
			try {
				listener.createdFile(path);
			} catch (RuntimeException e) {
				Message.printError("FileMonitor", e, "Error while reporting the new file '" + path + "'");
			}
		}
	}

	/**
	 * Answers whether a path is inside a directory.
	 */
	private static boolean isInside(String path, String directory) {
		String p = path.replace('\\', '/');
		String d = directory.replace('\\', '/');
		if (!d.endsWith("/")) d = d + "/";
		return p.startsWith(d);
	}
}
