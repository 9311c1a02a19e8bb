/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.datasourcesfile;

import com.torvibex.stubs.arcobjects.ArcObjectsHost;
import com.torvibex.stubs.arcobjects.MemoryWorkspace;

import java.io.IOException;

/**
 * Opens shapefile folders of the host as workspaces.
 */
public class ShapefileWorkspaceFactory {

    /**
     * Creates the factory.
     */
    public ShapefileWorkspaceFactory() {
    }

    /**
     * Opens a folder.
     *
     * @param directory the folder path
     * @param hWnd the parent window of a prompt; the stand-in never prompts
     * @return the workspace, to wrap in a Workspace
     * @throws IOException when no licence is checked out or no folder has that path
     */
    public MemoryWorkspace openFromFile(String directory, int hWnd) throws IOException {
        return ArcObjectsHost.openShapefileFolder(directory);
    }
}
