package com.torvibex.tool.io;

import java.util.ArrayList;

/**
 * Listener of the {@link FileMonitor}: an object that keeps files open and can release them when
 * other code needs them (to replace or delete them), or that reacts to new files.
 */
public interface FileMonitorListener {
	/**
	 * Adds the paths of the files this listener keeps open.
	 */
	void getOpenFiles(ArrayList<String> openFiles);

	/**
	 * Closes a file this listener keeps open.
	 * @param path one of the paths given by {@link #getOpenFiles}.
	 */
	void releaseFile(String path) throws Exception;

	/**
	 * Called after a file has been written (created or replaced).
	 */
	void createdFile(String path);
}
