package com.torvibex.app.ext.orbit.publics;

import com.torvibex.app.edl.util.DataObjectMap;

/**
 * This class stores some information about a set of map objects. This object can be used to identify some specific sets of map objects; using the properties (type, title)
 * can be checked if the objects are useful for the module or not.
 *
 */
public final class MapObject {

    /**
     * Property keys for a query list and a single query in the properties map.
     */
    public static final String KEY_QUERIES = "QUERIES";
    public static final String KEY_QUERY = "QUERY";

    private String title;
    private String type;
    private DataObjectMap properties;
    /**
     * Defaults to false.
     */
    private boolean silentFail;
    private boolean redrawMap;
    /**
     * Null until set; callers must handle a missing maximum scale.
     */
    private Double maxScale;




    /**
     * Creates a new map object with the given title, type and properties.
     */
    public MapObject(String title, String type, DataObjectMap properties) {
        this.title = title;
        this.type = type;
        // Stored by reference, so later changes to the map show through getProperties and
        // getProperty.
        this.properties = properties;
        // Redraw is on by default; only setRedrawMap turns it off.
        this.redrawMap = true;

    }

    /**
     * Returns the value of the "title" property as a string.
     */
    public final String getTitle() {
        return this.title;
    }

    /**
     * Returns the value of the "type" property as a string.
     */
    public final String getType() {
        return this.type;
    }

    /**
     * Return a reference to the map that stores the properties.
     */
    public final DataObjectMap getProperties() {
        return this.properties;
    }

    public final String getProperty(String key) {
        // Throws NullPointerException if the object was built with null properties.
        return this.properties.getString(key);
    }

    /**
     * Returns a boolean that represents whether the redraw of the map is necessary (or not) while this map object is selected.
     */
    public final boolean getRedrawMap() {
        return this.redrawMap;
    }

    /**
     * Sets the flag that states whether map redraw is necessary.
     */
    public final void setRedrawMap(boolean redrawMap) {
        this.redrawMap = redrawMap;
    }

    public final boolean getSilentFail() {
        return this.silentFail;
    }

    public final void setSilentFail(boolean silentFail)
    {
        this.silentFail = silentFail;
    }
    public final Double getMaxScale() {
        return this.maxScale;
    }
    public final void setMaxScale(Double maxScale) {
        this.maxScale = maxScale;
    }

}
