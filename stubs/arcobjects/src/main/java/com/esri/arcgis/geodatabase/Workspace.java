/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geodatabase;

import com.torvibex.stubs.arcobjects.MemoryFeatureClass;
import com.torvibex.stubs.arcobjects.MemoryWorkspace;
import com.torvibex.stubs.arcobjects.Releasable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A reference to an open workspace: its feature classes and its edit session.
 */
public class Workspace extends Releasable {
    /** Dataset type of a feature class. */
    static final int FEATURE_CLASS = 5;

    private final MemoryWorkspace workspace;

    /**
     * Wraps a workspace that a factory opened.
     *
     * @param workspace the workspace
     */
    public Workspace(MemoryWorkspace workspace) {
        if (workspace == null) {
            throw new IllegalArgumentException("No workspace to wrap");
        }
        this.workspace = workspace;
    }

    /**
     * Enumerates the names of the datasets of a type.
     *
     * @param type the dataset type; 5 lists the feature classes, other types list nothing here
     * @return the names
     */
    public IEnumDatasetName getDatasetNames(int type) {
        checkLive();
        List<MemoryFeatureClass> classes = type == FEATURE_CLASS ? workspace.getFeatureClasses() : new ArrayList<>();
        return new Views.DatasetNames(classes);
    }

    /**
     * Opens a feature class by name.
     *
     * @param name the name, case ignored
     * @return the class, to wrap in a FeatureClass
     * @throws IOException when the workspace has no class of that name
     */
    public MemoryFeatureClass openFeatureClass(String name) throws IOException {
        checkLive();
        MemoryFeatureClass fc = workspace.findFeatureClass(name);
        if (fc == null) {
            throw new IOException("Feature class '" + name + "' not found in workspace '" + workspace.getLocation() + "'");
        }
        return fc;
    }

    /**
     * Tells whether an edit session runs.
     *
     * @return true while editing
     */
    public boolean isBeingEdited() {
        checkLive();
        return workspace.isBeingEdited();
    }

    /**
     * Starts an edit session.
     *
     * @param withUndoRedo whether operations may be undone one by one; the stand-in undoes whole sessions only
     */
    public void startEditing(boolean withUndoRedo) {
        checkLive();
        workspace.startEditing();
    }

    /**
     * Stops the edit session.
     *
     * @param saveEdits true to keep the edits, false to undo them
     */
    public void stopEditing(boolean saveEdits) {
        checkLive();
        workspace.stopEditing(saveEdits);
    }

    /**
     * Opens an edit operation.
     */
    public void startEditOperation() {
        checkLive();
        workspace.startEditOperation();
    }

    /**
     * Closes the edit operation.
     */
    public void stopEditOperation() {
        checkLive();
        workspace.stopEditOperation();
    }

    /**
     * Closes the edit operation and undoes its edits.
     */
    public void abortEditOperation() {
        checkLive();
        workspace.abortEditOperation();
    }
}
