/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.datasourcesGDB;

import com.esri.arcgis.system.PropertySet;
import com.torvibex.stubs.arcobjects.ArcObjectsHost;
import com.torvibex.stubs.arcobjects.MemoryWorkspace;

import java.io.IOException;

/**
 * Opens SDE database workspaces of the host.
 */
public class SdeWorkspaceFactory {

    /**
     * Creates the factory.
     */
    public SdeWorkspaceFactory() {
    }

    /**
     * Connects to a database: SERVER, INSTANCE, DATABASE and VERSION pick it, USER and PASSWORD
     * log in.
     *
     * @param connection the connection properties
     * @param hWnd the parent window of a login prompt; the stand-in never prompts
     * @return the workspace, to wrap in a Workspace
     * @throws IOException when no licence is checked out, no database matches or the login is refused
     */
    public MemoryWorkspace open(PropertySet connection, int hWnd) throws IOException {
        return ArcObjectsHost.openSdeDatabase(connection.toMap());
    }
}
