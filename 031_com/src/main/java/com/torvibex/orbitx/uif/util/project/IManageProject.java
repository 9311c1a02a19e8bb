package com.torvibex.orbitx.uif.util.project;

import com.torvibex.orbit.system.client.I_DataSet;

import java.io.File;
import java.util.ArrayList;

/**
 * The extension behind a {@link ManageProjectPanel}: it finds, opens, creates, closes and deletes
 * the projects made on a data set.
 */
public interface IManageProject {

	/**
	 * @return the file of the open project, or null
	 */
	File getProjectFile();

	/**
	 * @param projectFilename path of a project file (e.g. a recent item)
	 * @return the project file if it is a valid project, else null
	 */
	File checkProjectFile(String projectFilename);

	/**
	 * @param sourceDataSet name of the source data set
	 * @return the projects made on the data set
	 */
	ArrayList<OpenProject> getProjectFiles(String sourceDataSet);

	/**
	 * @return true if a project is open
	 */
	boolean hasProject();

	/**
	 * @param file a project file
	 * @return true if it is the open project
	 */
	boolean isProjectFileOpen(File file);

	/**
	 * Create a new project (menu item New).
	 */
	void newMenuAction();

	/**
	 * Delete the open project (menu item Delete).
	 */
	void deleteMenuAction();

	/**
	 * Close the open project (menu item Close).
	 */
	void closeMenuAction();

	/**
	 * @param file the project file to open
	 */
	void openProject(File file);

	/**
	 * Open the project of a data set (the data set was selected).
	 *
	 * @param dataSet the data set
	 */
	void openProjectWithDataSet(I_DataSet dataSet);

	/**
	 * @return the name of the data set of the open project, or null
	 */
	String getSelectedDataSetName();

	/**
	 * @return the label of the open project, or null
	 */
	String getLabelProject();

	/**
	 * @param label the new label of the open project
	 */
	void writeLabelProject(String label);

	/**
	 * @return names of the data sets never offered as project source (may be null)
	 */
	ArrayList<String> getBlackListDataSets();
}
