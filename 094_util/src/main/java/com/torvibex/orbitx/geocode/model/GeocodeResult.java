package com.torvibex.orbitx.geocode.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * The answer to one {@link InformationObject}: the position found, in the code of its CRS, with
 * what it matched and how many places matched; or, when nothing was found, why.
 */
public final class GeocodeResult implements I_DataObject {
    private static final DataPropertyDefinition identifierDefinition = new DataPropertyDefinition("Identifier", "i", "9", false);
    private static final DataPropertyDefinition foundDefinition = new DataPropertyDefinition("Found", "f", "1", false);
    private static final DataPropertyDefinition crsDefinition = new DataPropertyDefinition("CRS", "c", "9", false);
    private static final DataPropertyDefinition xDefinition = new DataPropertyDefinition("X", "x", "7", false);
    private static final DataPropertyDefinition yDefinition = new DataPropertyDefinition("Y", "y", "7", false);
    private static final DataPropertyDefinition zDefinition = new DataPropertyDefinition("Z", "z", "7", false);
    private static final DataPropertyDefinition labelDefinition = new DataPropertyDefinition("Label", "l", "9", false);
    private static final DataPropertyDefinition matchCountDefinition = new DataPropertyDefinition("MatchCount", "n", "4", false);
    private static final DataPropertyDefinition messageDefinition = new DataPropertyDefinition("Message", "m", "9", false);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{identifierDefinition,
            foundDefinition, crsDefinition, xDefinition, yDefinition, zDefinition, labelDefinition, matchCountDefinition,
            messageDefinition};

    private String identifier;
    private boolean found;
    private String crs;
    private double x;
    private double y;
    private double z;
    private String label;
    private int matchCount;
    private String message;

    private GeocodeResult(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Constructor for data object readers.
     */
    public GeocodeResult(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    /**
     * Creates the result of a place found.
     *
     * @param identifier the identifier of the information object
     * @param coordinate the position, with the code of its CRS
     * @param label      what was matched (for example the address as the data has it)
     * @param matchCount the number of places that matched; the position is the first one's
     * @return the result
     */
    public static GeocodeResult found(String identifier, CRSCoordinate coordinate, String label, int matchCount) {
        GeocodeResult result = new GeocodeResult(identifier);
        result.found = true;
        result.crs = coordinate.getCRS();
        result.x = coordinate.getCoordinate().getX();
        result.y = coordinate.getCoordinate().getY();
        result.z = coordinate.getCoordinate().getZ();
        result.label = label;
        result.matchCount = matchCount;
        return result;
    }

    /**
     * Creates the result of an information object that matched no place.
     *
     * @param identifier the identifier of the information object
     * @param message    why nothing was found
     * @return the result
     */
    public static GeocodeResult notFound(String identifier, String message) {
        GeocodeResult result = new GeocodeResult(identifier);
        result.message = message;
        return result;
    }

    /**
     * Return the identifier of the information object.
     */
    public final String getIdentifier() {
        return identifier;
    }

    /**
     * Return true when a place was found.
     */
    public final boolean isFound() {
        return found;
    }

    /**
     * Return the position found, or null when nothing was found.
     */
    public final CRSCoordinate getCoordinate() {
        return found ? new CRSCoordinate(crs, new Coord3dDouble(x, y, z)) : null;
    }

    /**
     * Return what was matched, or null when nothing was found.
     */
    public final String getLabel() {
        return label;
    }

    /**
     * Return the number of places that matched (0 when nothing was found).
     */
    public final int getMatchCount() {
        return matchCount;
    }

    /**
     * Return why nothing was found, or null when a place was found.
     */
    public final String getMessage() {
        return message;
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        if (definition == identifierDefinition)
            setter.setString(identifier);
        else if (definition == foundDefinition)
            setter.setBoolean(found);
        else if (definition == crsDefinition)
            setter.setString(crs);
        else if (definition == xDefinition)
            setter.setDouble(x);
        else if (definition == yDefinition)
            setter.setDouble(y);
        else if (definition == zDefinition)
            setter.setDouble(z);
        else if (definition == labelDefinition)
            setter.setString(label);
        else if (definition == matchCountDefinition)
            setter.setInt(matchCount);
        else if (definition == messageDefinition)
            setter.setString(message);
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == identifierDefinition)
            identifier = getter.getString();
        else if (definition == foundDefinition)
            found = getter.getBoolean();
        else if (definition == crsDefinition)
            crs = getter.getString();
        else if (definition == xDefinition)
            x = getter.getDouble();
        else if (definition == yDefinition)
            y = getter.getDouble();
        else if (definition == zDefinition)
            z = getter.getDouble();
        else if (definition == labelDefinition)
            label = getter.getString();
        else if (definition == matchCountDefinition)
            matchCount = getter.getInt();
        else if (definition == messageDefinition)
            message = getter.getString();
        else
            throw new PropertyNotFoundException(definition);
    }

    @Override
    public String toString() {
        return found ? "[GeocodeResult:" + identifier + ",'" + label + "' at " + getCoordinate() + ",matches=" + matchCount + "]"
                : "[GeocodeResult:" + identifier + ",not found: " + message + "]";
    }
}
