/*
 * Pairs a spatial object with the string code of its coordinate reference system and exposes the
 * two as named properties through the data-object interface. A generic initializer can fill an
 * empty instance through setPropertyValue, and readers pull values back through getPropertyValue.
 * The public constructors either require both parts or, when both are null, leave an empty shell
 * for the initializer to fill. The CRS code string is the state that transformTo, findCRS,
 * getSpatialBounds and toString read, and transformTo and copy build new instances instead of
 * changing this one.
 */
package com.torvibex.orbit.core.object.spatial;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
* Contains a SpatialObject and its CRS
*
**/

public final class CRSSpatialObject implements I_DataObject {
	
    // ***************************************************************************
    // Static members
    
	private static final DataPropertyDefinition CRS_PROPERTY =
			new DataPropertyDefinition("CRS", "c", "9", false);
    
    private static final DataPropertyDefinition OBJECT_PROPERTY =
    		new DataPropertyDefinition("SpatialObject", "o", 
    				SpatialObject.class.getName(), false);

    /**
     * The order here is the order getPropertyDefinitions reports. getPropertyValue and
     * setPropertyValue match definitions by reference (==), so callers must pass these same
     * instances and not equal copies.
     */
    private static final DataPropertyDefinition[] PROPERTIES =
	{
		CRS_PROPERTY,
		OBJECT_PROPERTY,
	};
	
    // ***************************************************************************
    // Public constructors

    public CRSSpatialObject(final String crs, final SpatialObject object)
    {
        // Both arguments null is accepted as the empty instance that newDataObject builds, while a
        // single null is rejected: ("x", null) throws "The object is null".
        if ((crs == null) && (object == null)) {
            // empty instance, filled later by an initializer
        }
        else if (crs == null) {
            throw new IllegalArgumentException(
                    "CRSSpatialObject : The CRS is null");
        }
        else if (object == null) {
            throw new IllegalArgumentException(
                    "CRSSpatialObject : The object is null");
        }
        this.crs = crs;
        this.object = object;
    }

    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        CRSSpatialObject crssotmp = new CRSSpatialObject(
                (String)null, (SpatialObject)null);
        // The caller receives whatever setPropertyValues returns for the empty instance, not
        // necessarily crssotmp itself.
        return initializer.setPropertyValues(crssotmp);
    }

    public CRSSpatialObject(final CRS crs, final SpatialObject object)
    {
        // crs must be non-null, because getCode is called before the delegated constructor runs
        // its null checks; the code is turned into a string by concatenation with "".
        this("" + crs.getCode(), object);
    }

    public CRSSpatialObject(final I_DataObjectInitializer initializer) 
    	throws Exception
    {
        // The fields stay null until the initializer sets them through setPropertyValue, and
        // nothing checks them afterwards.
        initializer.setPropertyValues(this);
    }

    // ***************************************************************************
    // I_DataObject implementation

    public final DataPropertyDefinitionList getPropertyDefinitions()
    {
    	// A new list is built on each call around the shared static PROPERTIES array.
    	return new DataPropertyDefinitionList(0, PROPERTIES, null, null);
    }

    public final void getPropertyValue(
    		final DataPropertyDefinition definition,
    		final I_PropertyValueSetter valueSette)
    	throws PropertyNotFoundException
    {
    	if (definition == CRS_PROPERTY) {
    		valueSette.setString(crs);
    	}
    	else if (definition == OBJECT_PROPERTY) {
    		valueSette.setObject(object);
    	}
    	else {
    		throw new PropertyNotFoundException(definition);
        }
    }

    public final void setPropertyValue(
            final DataPropertyDefinition definition,
            final I_PropertyValueGetter valueGetter)
    	throws PropertyNotFoundException,
    		InvalidPropertyValueException
    {
        if (definition == CRS_PROPERTY) {
            // The CRS is held and exchanged as a plain string, with no check that it names a known
            // CRS.
            crs = valueGetter.getString();
        }
        else if (definition == OBJECT_PROPERTY) {
            // The value is cast, so the getter must return a SpatialObject (or null) for this
            // property.
            object = (SpatialObject)valueGetter.getObject();
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    
    // ***************************************************************************
    // Public methods

	public final String getCRS() {
		return crs;
	}

	public final CRS findCRS() {
		// Looks the stored code string up each time it is called; the result depends entirely on
		// CRS.getCRS.
		return CRS.getCRS(crs);
	}

	public final SpatialObject getObject() {
		return object;
	}

	public final CRSSpatialObject transformTo(final String targetCRS) {
		// Codes are compared ignoring case, and targetCRS must be non-null. When the CRS already
		// matches, the new wrapper shares the same object reference instead of copying it.
		if (targetCRS.equalsIgnoreCase(crs)) {
			return new CRSSpatialObject(crs, object);
		}
		SpatialObject targetSO = object.transformCRS(crs, targetCRS);
        // The result is labelled with targetCRS exactly as given, including its case.
        return new CRSSpatialObject(targetCRS, targetSO);
	}

	public final CRSSpatialObject transformTo(final CRS targetCRS) {
        if (targetCRS == null) {
            // A null target means no transformation: the current CRS and object are rewrapped.
            return new CRSSpatialObject(crs, object);
        }
		return transformTo("" + targetCRS.getCode());
	}

	public final CRSSpatialBounds getSpatialBounds() {
		// Same bounds as getBoundingBox, but labelled with this object's CRS code.
		return new CRSSpatialBounds(crs, object.getBounds());
	}

	/** @return the bounds of the object, in its CRS */
	public final SpatialBounds getBoundingBox() {
		return object.getBounds();
	}

	public final CRSSpatialObject copy() {
		// Unlike transformTo to the same CRS, this goes through the object's own copy method
		// instead of reusing the reference.
		return new CRSSpatialObject(crs, object.copy());
	}

	@Override
	public final String toString() {
  		return "[CRSSpatialObject:crs=" + crs + ",object=" + object + "]";
    }

    // ***************************************************************************
    // Private members
    
    private String crs;
    private SpatialObject object;
}
