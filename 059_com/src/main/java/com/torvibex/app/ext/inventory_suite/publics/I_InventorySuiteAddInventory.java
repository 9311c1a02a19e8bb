package com.torvibex.app.ext.inventory_suite.publics;

import com.torvibex.app.ext.inventory_suite.stappen.Attribuut;
import com.torvibex.app.ext.inventory_suite.thema.ThemaAttribuut;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import java.io.File;

/**
 * Adding to the inventory: making themes, adding, importing, moving and removing objects.
 */
public interface I_InventorySuiteAddInventory {

    /**
     * Makes a new theme with the given attributes.
     */
    boolean makeTheme(String selectedTheme,Attribuut[] attributes);

    /**
     * Makes a new theme with the given attributes.
     */
    boolean makeTheme(String selectedTheme,String pointType,String crs,ThemaAttribuut [] attributes);

    /**
     * Adds a new inventory object to a theme.
     */
    boolean newInventory(String selectedTheme, String compressedCyclo, Coordinate coordinate, File directImage, String [] mappingKey, Object [] mappingValue);

    /**
     * Starts a new contour (line or area) object in a theme.
     */
    boolean newInventoryContour(String category, String id);

    /**
     * Removes an inventory object from a data set.
     */
    boolean removeInventoryObject(String dataSetName, String objectId) throws Exception;

    /**
     * Removes objects from a data set.
     */
    boolean removeObjecten(I_DataSet dataSet, ModelDefinition def, SpatialInformationObject[] objecten) throws Exception;

    /**
     * Imports point objects with their attribute values into a data set.
     */
    void importObjectPoint(I_DataSet ds, String[] attributeNames, Object[][] values, Coordinate[] points) throws Exception;

    /**
     * Replaces the geometry of an area object.
     */
    void updateObjectArea(String theme, String dataSetName, String OG_OBJ_ID, SPath path) throws Exception;

    /**
     * Replaces the geometry of a line object.
     */
    void updateObjectLine(String theme, String dataSetName, String OG_OBJ_ID, SPath path) throws Exception;

    /**
     * Replaces the geometry of a point object.
     */
    void updateObjectPoint(String theme, String dataSetName, String OG_OBJ_ID, Coordinate[] points) throws Exception;
}
