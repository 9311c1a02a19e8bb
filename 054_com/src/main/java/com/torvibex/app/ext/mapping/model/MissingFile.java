package com.torvibex.app.ext.mapping.model;

import java.util.ArrayList;

/**
 * A list of missing files of a mapping resource, as read from one of the "missing_..." files of
 * its metadata directory, with a description of the action that resolves it.
 */
public final class MissingFile {

    /** The name of the list file. */
    private final String name;
    /** The description of the action that resolves the list. */
    private String description;
    /** The file names. */
    private final ArrayList<String> files = new ArrayList<String>();

    /**
     * Creates an empty list.
     * @param name the name of the list file
     */
    public MissingFile(String name) {
        this.name = name;
    }

    /**
     * Add file names to the list.
     * @param fileNames the file names
     */
    public void addFiles(ArrayList<String> fileNames) {
        files.addAll(fileNames);
    }

    /**
     * Get the file names.
     * @return the file names, in the order added
     */
    public String[] getFiles() {
        return files.toArray(new String[0]);
    }

    /**
     * Set the description of the action that resolves the list.
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }
}
