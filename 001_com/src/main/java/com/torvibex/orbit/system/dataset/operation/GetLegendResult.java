/*
 * Wraps a legend so it can travel as a data object with one object property. GetLegendOperation
 * builds it directly through the constructor. newDataObject builds an empty copy whose legend
 * arrives through setPropertyValue, and getLegend reads whichever value was stored last.
 */
package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Result of a {@link GetLegendOperation}.
 */
public final class GetLegendResult implements DataSetOperationResult {
	// Property definitions
	private static final DataPropertyDefinition legendProperty = new DataPropertyDefinition("Legend","l",Legend.class.getName(),false);
	private static final DataPropertyDefinition[] propertyDefinitions = { legendProperty };

	private Legend legend;

	/**
	 * @param legend Value carried by the result
	 */
	public GetLegendResult(Legend legend) {
		this.legend = legend;
	}

	/** Creates the result from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// The legend stays null until the initializer sets the property.
		return init.setPropertyValues(new GetLegendResult(null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		// Only this exact definition object matches by reference; any other throws
		// PropertyNotFoundException.
		if (property==legendProperty) vs.setObject(legend);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		// A value that is not a Legend fails the cast with ClassCastException; a null from
		// getObject is kept as null.
		if (property==legendProperty) legend = (Legend)vg.getObject();
		else throw new PropertyNotFoundException(property);
	}

	/** @return Value carried by the result */
	public final Legend getLegend() { return legend; }
}
