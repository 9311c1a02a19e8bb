package com.torvibex.detection.creator;

import java.util.ArrayList;

/**
 * The Feature Creator Manager class. This class holds the list of
 * feature creators used by photo.
 * <p>
 * Features created by a Feature Creator are orthophotos, elevation models
 * and segmentation files.
 */
public final class CreatorManager {

	/**
	 * Only static members are used, so instances are never created.
	 */
	private CreatorManager() {	}


    /**
     * Orthophoto type.
     */
    public static String TYPE_COLORIZE_FROM_ORTHO = "colorize_from_ortho";
    
    /** 
     * Elevation model type.
     */
    public static String TYPE_DEM = "dem";
    
    /**
     * Triangulated irregular network type.
     */
    public static String TYPE_TIN = "tin";
    
    /**
     * Center line type.
     */
    public static String TYPE_CENTER_LINE = "center_line";
    
    /**
     * Areas From Line type.
     */
    public static String TYPE_AREAS_FROM_LINE = "areas_from_line";
    
    /**
     * Image segmentation file type.
     */
    public static String TYPE_SEGMENTATION_FILE = "segmentation_file";
    
    /**
     * The array of all creator type. 
     */
    public static String[] TYPES = { 
    	TYPE_COLORIZE_FROM_ORTHO, TYPE_DEM, TYPE_TIN, TYPE_CENTER_LINE,
        TYPE_AREAS_FROM_LINE, TYPE_SEGMENTATION_FILE
    };


    //----------------------------------------------------------------------
    // Creators repository.
    //----------------------------------------------------------------------

    private static ArrayList<String> creators = new ArrayList<String>();


    /**
     * Add a creator to the list.
     *
     * @param name The creator class name.
     */
    public static void addCreator(String name) {
        // Null names are ignored, so the list never holds null.
        if (name == null) return;
        // All access goes through a lock on the list itself, so every method here must synchronize
        // on the same object.
        synchronized (creators) {
            // is it already there?
            if (creators.contains(name)) return;
            // add to repository
            creators.add(name);
        }
    }


    /**
     * Remove a creator from the list.
     *
     * @param name The creator class name.
     */
    public static void removeCreator(String name) {
        if (name == null) return;
        synchronized (creators) {
            // Names are unique, so remove takes out the only entry.
            if (creators.contains(name)) {
                creators.remove(name);
            }
        }
    }


    /**
     * Tests whether the specified creator is in the list or not.
     *
     * @param name The creator class name.
     * @return true if the creator is in the list.
     */
    public static boolean hasCreator(String name) {
        // A null name returns false, since addCreator never stores null.
        synchronized (creators) {
            return creators.contains(name);
        }
    }


    /**
     * Removes all elements in the list.
     */
    public static void clearCreators() {
        synchronized (creators) {
            creators.clear();
        }
    }


    /**
     * List all loaded creators in the list.
     *
     * @return An array of all loaded creators.
     */
    public static String[] listCreators() {
        synchronized (creators) {
            // The copy lets callers iterate without holding the lock.
            return creators.toArray(new String[0]);
        }
    }

    /**
     * Search a creator according its type.
     *
     * @param type 
     * 		- The creator type
     *      @see TYPE_COLORIZE_FROM_ORTHO, TYPE_DEM, TYPE_SEGMENTATION_FILE
     * @return the corresponding creator,
     * 		   otherwise null
     */
    public static FeatureCreator findCreator(String type) throws Exception {
        // Iterates a snapshot, so class loading runs outside the lock and later registry changes
        // do not affect this search.
        for (String creatorName : listCreators()) {
            // A fresh instance is built for each entry tried. An unknown class name throws and
            // ends the search.
            Object obj = Class.forName(creatorName).newInstance();
            // Entries that are not FeatureCreator are skipped silently.
            if (obj instanceof FeatureCreator) {
                FeatureCreator creator = (FeatureCreator)obj;
                // The first registered creator with a matching type wins. A null type never
                // matches.
                if (! creator.getType().equals(type)) continue;
                return creator;
            }    
        }
        return null;
    }

}
