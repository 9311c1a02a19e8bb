package com.torvibex.services.workspace.publics;

import com.torvibex.services.workspace.model.Workspace;

import java.util.List;

/**
 * The workspace service of the server, as other services use it (found as "WorkspaceService").
 */
public interface IWorkspaceService {

    /**
     * Returns the workspace with the given name, or null if there is none.
     */
    Workspace findWorkspace(String name) throws Exception;

    /**
     * Lists all the workspaces.
     */
    Workspace[] listWorkspaces() throws Exception;

    /**
     * Fills the names and display names of the workspaces that a user, or one of his groups, may use.
     */
    void findWorkspaces(String userName, String[] groups, List<String> names, List<String> officialNames) throws Exception;

    /**
     * Adds a dataset to every workspace that has the given extension and lacks the dataset.
     */
    void addDataSetForExtension(String dataSetName, String userLevel, String extensionName, boolean compositeDataset) throws Exception;

    /**
     * Adds a dataset to the given workspace when it has the given extension and lacks the dataset.
     */
    void addDataSetForExtensionAndWorkspace(String dataSetName, String userLevel, String extensionName, Workspace workspace, boolean compositeDataset) throws Exception;

    /**
     * Removes a dataset from every workspace.
     */
    void removeDataSet(String dataSetName) throws Exception;
}
