/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.torvibex.stubs.arcobjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A workspace held in memory: a shapefile folder or an SDE database with its feature classes, and
 * its edit session. Edits made in a session are kept when the session stops with saving and undone
 * when it stops without.
 */
public final class MemoryWorkspace {
    private final String kind;
    private final String location;
    private final Map<String, MemoryFeatureClass> classes = new LinkedHashMap<>();
    /** The rows of every class when the edit session started; null while none runs. */
    private Map<MemoryFeatureClass, List<MemoryRow>> sessionStart;
    /** The rows of every class when the edit operation started; null while none is open. */
    private Map<MemoryFeatureClass, List<MemoryRow>> operationStart;
    private int savedSessions;

    MemoryWorkspace(String kind, String location) {
        this.kind = kind;
        this.location = location;
    }

    /**
     * Creates an empty feature class with an object id and a shape field.
     *
     * @param name the class name, unique in the workspace (case ignored)
     * @param shapeType one of the {@link MemoryFeatureClass} shape types
     * @return the class
     */
    public synchronized MemoryFeatureClass createFeatureClass(String name, int shapeType) {
        String key = name.toLowerCase();
        if (classes.containsKey(key)) {
            throw new IllegalArgumentException("Workspace '" + location + "' already has a feature class '" + name + "'");
        }
        MemoryFeatureClass fc = new MemoryFeatureClass(this, name, shapeType);
        classes.put(key, fc);
        return fc;
    }

    /**
     * Finds a feature class.
     *
     * @param name the class name, case ignored
     * @return the class, or null when there is none of that name
     */
    public synchronized MemoryFeatureClass findFeatureClass(String name) {
        return classes.get(name.toLowerCase());
    }

    /**
     * Lists the feature classes in creation order.
     *
     * @return the classes
     */
    public synchronized List<MemoryFeatureClass> getFeatureClasses() {
        return new ArrayList<>(classes.values());
    }

    /**
     * Returns the kind: "Shapefile" or "SDE".
     *
     * @return the kind
     */
    public String getKind() {
        return kind;
    }

    /**
     * Returns the folder or the database the workspace stands for.
     *
     * @return the location
     */
    public String getLocation() {
        return location;
    }

    /**
     * Tells whether an edit session runs.
     *
     * @return true while editing
     */
    public synchronized boolean isBeingEdited() {
        return sessionStart != null;
    }

    /**
     * Returns how many edit sessions stopped with saving.
     *
     * @return the count
     */
    public synchronized int getSavedSessionCount() {
        return savedSessions;
    }

    /**
     * Starts an edit session, remembering every row to undo it.
     */
    public synchronized void startEditing() {
        if (sessionStart != null) {
            throw new IllegalStateException("Workspace '" + location + "' is already being edited");
        }
        sessionStart = new HashMap<>();
        for (MemoryFeatureClass fc : classes.values()) {
            sessionStart.put(fc, fc.copyRows());
        }
    }

    /**
     * Stops the edit session.
     *
     * @param save true to keep the edits, false to undo them
     */
    public synchronized void stopEditing(boolean save) {
        if (sessionStart == null) {
            throw new IllegalStateException("Workspace '" + location + "' is not being edited");
        }
        if (operationStart != null) {
            throw new IllegalStateException("Workspace '" + location + "' still has an edit operation open");
        }
        /* Undo by putting back the rows the session started with. */
        if (save) {
            savedSessions++;
        } else {
            for (Map.Entry<MemoryFeatureClass, List<MemoryRow>> e : sessionStart.entrySet()) {
                e.getKey().restoreRows(e.getValue());
            }
        }
        sessionStart = null;
    }

    /**
     * Opens an edit operation inside the edit session.
     */
    public synchronized void startEditOperation() {
        if (sessionStart == null) {
            throw new IllegalStateException("Workspace '" + location + "': an edit operation needs an edit session");
        }
        if (operationStart != null) {
            throw new IllegalStateException("Workspace '" + location + "' already has an edit operation open");
        }
        operationStart = new HashMap<>();
        for (MemoryFeatureClass fc : classes.values()) {
            operationStart.put(fc, fc.copyRows());
        }
    }

    /**
     * Closes the open edit operation.
     */
    public synchronized void stopEditOperation() {
        if (operationStart == null) {
            throw new IllegalStateException("Workspace '" + location + "' has no edit operation open");
        }
        operationStart = null;
    }

    /**
     * Closes the open edit operation and undoes its edits.
     */
    public synchronized void abortEditOperation() {
        if (operationStart == null) {
            throw new IllegalStateException("Workspace '" + location + "' has no edit operation open");
        }
        for (Map.Entry<MemoryFeatureClass, List<MemoryRow>> e : operationStart.entrySet()) {
            e.getKey().restoreRows(e.getValue());
        }
        operationStart = null;
    }
}
