package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Result of a {@link GetBoundsOperation} or {@link GetObjectBoundsOperation}: the minimum and
 * maximum corners of the bounds, and the CRS they are expressed in.
 */
public final class GetBoundsResult implements DataSetOperationResult {
	// Property definitions
	private static final DataPropertyDefinition boundsProperty = new DataPropertyDefinition("Bounds","b",Coord2dDouble.class.getName(),true);
	private static final DataPropertyDefinition crsProperty = new DataPropertyDefinition("CRS","c","9",false);
	private static final DataPropertyDefinition[] propertyDefinitions = { boundsProperty,crsProperty };

	private Coord2dDouble[] bounds; private String crs;

	/**
	 * @param bounds Minimum and maximum corners, or null when the bounds are not valid
	 * @param crs CRS of the bounds (may be null)
	 */
	public GetBoundsResult(Coord2dDouble[] bounds, String crs) {
		this.bounds = bounds; this.crs = crs;
	}

	/** Creates the result from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		return init.setPropertyValues(new GetBoundsResult(null,null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==boundsProperty) vs.setObjects(bounds);
		else if (property==crsProperty) vs.setString(crs);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==boundsProperty) bounds = vg.isNull() ? null : Types.getTypedArray(vg.getObjects(),new Coord2dDouble[vg.getCount()]);
		else if (property==crsProperty) crs = vg.getString();
		else throw new PropertyNotFoundException(property);
	}

	/** @return Minimum and maximum corners, or null when the bounds are not valid */
	public final Coord2dDouble[] getBounds() { return bounds; }
	/** @return CRS of the bounds */
	public final String getCRS() { return crs; }
}
