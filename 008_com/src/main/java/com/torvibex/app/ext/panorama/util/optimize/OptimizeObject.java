package com.torvibex.app.ext.panorama.util.optimize;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Files;
import com.torvibex.tool.ui.OrbitComponents;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JLabel;

/**
 * Basic object defining an action with input files, a type and a source 
 * format.
 */
public final class OptimizeObject {

    //The basic information about the objects.
    private String type;
    private String sourceFormat;
    private boolean firstAction;
    
    //The source files and the description / action name.
    private ArrayList<File> files;
    private String description;
    private String name;
    private boolean showFileCounter;
    
    //The tree label (or nothing).
    private JLabel label;
    
    /**
     * Create a new object to optimize.
     * @param type The type of the object.
     * @param sourceFormat The format of the object source.
     * @param shouldCreateCopy Set to true if this is the first action.
     */
    public OptimizeObject(final String type, final String sourceFormat, final boolean shouldCreateCopy) {
        this.type = type;
        this.sourceFormat = sourceFormat;
        // The constructor's shouldCreateCopy flag is stored as firstAction and is only read back
        // through isFirstAction.
        this.firstAction = shouldCreateCopy;
        this.files = new ArrayList<File>();
        // The counter is shown by default, so countFiles reports the real number of files until
        // setShowFileCounter(false) is called.
        this.showFileCounter = true;
    }
    
    /**
     * Get the object type.
     * @return The object type.
     */
    public final String getType() {
        return type;
    }
    
    /**
     * Get the object format.
     * @return The object format.
     */
    public final String getSourceFormat() {
        return sourceFormat;
    }
    
    /**
     * Check if this object is the first action.
     * @return True if this is the first action.
     */
    public final boolean isFirstAction() {
        return firstAction;
    }
    
    /**
     * Set what are the source files description.
     * @param description A short description.
     */
    public final void setDescription(final String description) {
        this.description = description;
    }
    
    /**
     * Get the description of its source files (if set, null otherwise).
     * @return The description.
     */
    public final String getDescription() {
        return description;
    }
    
    /**
     * Set an optionnal name for this object.
     * @param name The name.
     */
    public final void setName(final String name) {
        this.name = name;
    }
    
    /**
     * Get the name of this object (if set, null otherwise).
     * @return The name.
     */
    public final String getName() {
        return name;
    }
    
    /**
     * Set if the files counter should be shown or not.
     * @param showFileCounter True to show the counter (default).
     */
    public final void setShowFileCounter(final boolean showFileCounter) {
        this.showFileCounter = showFileCounter;
    }
    
    /**
     * Add a source file.
     * @param file The file to add.
     */
    public final void addFile(final File file) {
        // Nothing is checked here, so the same file can be added twice and is then counted and
        // listed twice.
        files.add(file);
    }
    
    /**
     * Check if one or several source files are defined.
     * @return True if one or several source files are defined.
     */
    public final boolean hasFiles() {
        if (files.size() > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Count the source files.
     * @return The number of source files, or 0 if the counter is not shown.
     */
    public final int countFiles() {
        // With the counter hidden this returns 0 even when files exist, so callers must use
        // hasFiles to test whether any files are defined.
        if (showFileCounter) {
            return files.size();
        }
        return 0;
    }
    
    /**
     * Get the source files.
     * @return An array with the full names (including paths) of the sources.
     */
    public final String[] getSourceFiles() {
        String[] source;

        // One entry per added file, in insertion order; with no files the array is empty rather
        // than null.
        source = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            source[i] = files.get(i).getAbsolutePath();
        }
        
        return source;
    }
    
    /**
     * Get the extension(s) of the source file(s). If several, extensions are
     * separated by '/'.
     * @return The extension(s) of the source files.
     */
    public final String getExtension() {
        ArrayList<String> list;
        String extension, trimmedExtension;
        
        list = new ArrayList<String>();
        for (int i = 0; i < files.size(); i++) {
            extension = Files.getExtension(files.get(i).getAbsolutePath());
            // Duplicate extensions are kept once, in first-seen order: a.jpg, b.tif, c.jpg gives
            // "jpg/tif".
            if (!list.contains(extension)) {
                list.add(extension);
            }
        }
        
        trimmedExtension = "";
        for (int i = 0; i < list.size(); i++) {
            // The separator goes only between entries, so one extension has no '/', and no files
            // gives "".
            if (trimmedExtension.length() == 0) {
                trimmedExtension = list.get(i);
            } else {
                trimmedExtension = trimmedExtension + "/" + list.get(i);
            }
        }
        
        return trimmedExtension;
    }
    
    /**
     * Set the label associated with the object.
     * @param label The label.
     */
    public final void setLabel(final JLabel label) {
        this.label = label;
    }
    
    /**
     * Set the label associated with the object in the focus color if the
     * focus is gained, or in the default label color otherwise.
     * @param focus True to use the focus color, false to use the default
     * label color.
     */
    public final void setLabelColor(final boolean focus) {
        // Without a label both color calls do nothing.
        if (label == null) {
            return;
        }
        
        if (focus) {
            label.setForeground(OrbitLookAndFeel.getFocusColor());
        } else {
            // The default color is read from a newly created label, so it follows the current look
            // and feel.
            label.setForeground(OrbitComponents.createLabel().getForeground());
        }
    }
}
