package com.torvibex.orbitx.uif.util.project;

import java.io.File;

/**
 * A project found on disk that can be opened (an entry of the open menu).
 */
public class OpenProject {

	private final File projectFile;

	/**
	 * @param projectFile the project file
	 */
	public OpenProject(File projectFile) {
		this.projectFile = projectFile;
	}

	/**
	 * @return the project file
	 */
	public File getProjectFile() {
		return projectFile;
	}
}
