package com.torvibex.detection;

import com.torvibex.tool.layout.ItemHolder;

import java.util.List;

/**
 * Definition of a detection parameter shown to the user
 * 
 */
public final class DetectionPropertyDefinition {
	/**
	 * The stage all this is part of
	 */
	private String method;
	/**
	 * The type of parameter to be changed (output, filter or algorithm)
	 */
	private String parameterType;
	/**
	 * The disable options of the parameter
	 */
	private String[] disableOptions;
	/**
	 * The name of the parameter changed
	 */
	private String name;
	/**
	 * The type of the input (string, integer, double, boolean or choice)
	 */
	private String type;
	/**
	 * The new value of the parameter
	 */
	private Object value;
	/**
	 * The unit of the property
	 */
	private String unit;
	/**
	 * Whether the property can be edited
	 */
	private boolean editable;
	/**
	 * Whether the property is a sub-property
	 */
	private boolean indent;
	/**
	 * If the property is a choice, a combo box will be shown and these items will be shown in the combo box
	 */
	private List<ItemHolder> items;
	/**
	 * Names of the parameters which enabling depends of
	 */
	private String[] dependentEnableParameterNames;
	/**
	 * Names of the parameters which activation depends of
	 */
	private String[] dependentSelectParameterNames;

	/**
	 * The constructor of a parameter definition
	 * @param method The stage all this is part of
	 * @param parameterType The type of parameter to be changed (output, filter or algorithm)
	 * @param disableOptions The disable options of the parameter
	 * @param name The name of the parameter changed
	 * @param type The type of the input (string, integer, double, boolean or choice)
	 * @param value The new value of the parameter
	 * @param unit The unit of the property
	 * @param editable Whether the property can be edited
	 * @param indent Whether the property is a sub-property
	 * @param items If the property is a choice, a combo box will be shown and these items will be shown in the combo box
	 * @param dependentEnableParameterNames Names of the parameters which enabling depends of
	 * @param dependentSelectParameterNames Names of the parameters which activation depends of
	 */
	public DetectionPropertyDefinition(final String method, final String parameterType, final String[] disableOptions, final String name, final String type,
                                       final Object value, final String unit, final boolean editable,
                                       final boolean indent, final List<ItemHolder> items, final String[] dependentEnableParameterNames,
                                       final String[] dependentSelectParameterNames) {
		// Arrays and the item list are kept by reference, not copied. Later changes the caller
		// makes to them show through the getters of this definition.
		this.method = method;
		this.parameterType = parameterType;
		this.disableOptions = disableOptions;
		this.name = name;
		this.type = type;
		this.value = value;
		this.unit = unit;
		this.editable = editable;
		this.indent = indent;
		this.items = items;
		this.dependentEnableParameterNames = dependentEnableParameterNames;
		this.dependentSelectParameterNames = dependentSelectParameterNames;
	}

	/**
	 * The constructor of a parameter definition
	 * @param method The stage all this is part of
	 * @param parameterType The type of parameter to be changed (output, filter or algorithm)
	 * @param disableOptions The disable options of the parameter
	 * @param name The name of the parameter changed
	 * @param type The type of the input (string, integer, double, boolean or choice)
	 * @param value The new value of the parameter
	 * @param unit The unit of the property
	 * @param editable Whether the property can be edited
	 * @param indent Whether the property is a sub-property
	 * @param items If the property is a choice, a combo box will be shown and these items will be shown in the combo box
	 * @param dependentEnableParameterNames Names of the parameters which enabling depends of
	 */
	public DetectionPropertyDefinition(final String method, final String parameterType, final String[] disableOptions, final String name, final String type,
                                       final Object value, final String unit, final boolean editable,
                                       final boolean indent, final List<ItemHolder> items,
                                       final String[] dependentEnableParameterNames) {
        // This overload always leaves the dependent select names null. Anything reading
        // getDependentSelectParameterNames must treat null as "no dependency" rather than expect
        // an empty array.
        this(method, parameterType, disableOptions, name, type, value, unit, editable, indent, items, dependentEnableParameterNames, null);
    }

	/**
	 * The constructor of a parameter definition
	 * @param method The parameter belongs to this stage
	 * @param parameterType The type of parameter to be changed (output, filter or algorithm)
	 * @param name The name of the parameter changed
	 * @param type The type of the input (string, integer, double, boolean or choice)
	 * @param value The new value of the parameter
	 * @param editable Whether the property can be edited
	 * @param items If the property is a choice, a combo box will be shown and these items will be shown in the combo box
	 */
	public DetectionPropertyDefinition(final String method, final String parameterType,
									   final String name, final String type, final Object value, final boolean editable,
									   final List<ItemHolder> items) {
		// Delegates to the eleven-argument overload, so every optional field ends up at its empty
		// default. That is no disable options, no unit, no indent, and null for both dependency
		// arrays.
		this(method, parameterType, null, name, type, value, null, editable, false, items, null);
	}

	/**
	 * The constructor of a parameter definition belonging to the "semi_automated" stage
	 * @param parameterType The type of parameter to be changed (output, filter or algorithm)
	 * @param name The name of the parameter changed
	 * @param type The type of the input (string, integer, double, boolean or choice)
	 * @param value The new value of the parameter
	 * @param editable Whether the property can be edited
	 * @param items If the property is a choice, a combo box will be shown and these items will be shown in the combo box
	 */
	public DetectionPropertyDefinition(final String parameterType, final String name, final String type,
            final Object value, final boolean editable, final List<ItemHolder> items) {
	    // The "semi_automated" stage name is written out here and again in two more constructors
	    // below. Changing the default stage means editing all three.
	    this("semi_automated", parameterType, name, type, value, editable, items);
	}

	/**
	 * The constructor of a parameter definition without items
	 * @param method The stage all the parameter belongs to
	 * @param parameterType The type of parameter to be changed (output, filter or algorithm)
	 * @param disableOptions The disable options of the parameter
	 * @param name The name of the parameter changed
	 * @param type The type of the input (string, integer, double, boolean or choice)
	 * @param value The new value of the parameter
	 * @param unit The unit of the property
	 * @param editable Whether the property can be edited
	 */
	public DetectionPropertyDefinition(final String method, final String parameterType, final String[] disableOptions, final String name,
                                       final String type, final Object value, final String unit, final boolean editable) {
		// Items are always null here. A definition whose type is a choice built through this
		// overload has nothing to fill its combo box.
		this(method, parameterType, disableOptions, name, type, value, unit, editable, false, null, null);
	}

	/**
	 * The constructor of a parameter definition with a specific unit
	 * @param method The stage all this is part of
	 * @param parameterType The type of parameter to be changed (output, filter or algorithm)
	 * @param name The name of the parameter changed
	 * @param type The type of the input (string, integer, double, boolean or choice)
	 * @param value The new value of the parameter
	 * @param unit Parameter unit
	 * @param editable Whether the property can be edited
	 */
	public DetectionPropertyDefinition(final String method, final String parameterType, final String name, final String type,
									   final Object value, final String unit, final boolean editable) {
		// Like the overload above, but disable options are also null. Every optional array and the
		// item list stay null; only the unit is carried through.
		this(method, parameterType, null, name, type, value, unit, editable, false, null, null);
	}

	/**
	 * The constructor of a parameter definition with an unit and indent parameter
	 * @param parameterType The type of parameter to be changed (output, filter or algorithm)
	 * @param name The name of the parameter changed
	 * @param type The type of the input (string, integer, double, boolean or choice)
	 * @param value The new value of the parameter
	 * @param unit Parameter unit
	 * @param editable Whether the property can be edited
	 * @param indent Whether the property is a sub-property
	 */
	public DetectionPropertyDefinition(final String parameterType, final String name, final String type, final Object value, final String unit,
									   final boolean editable, final boolean indent) {
	    // This is the only constructor without a stage argument that passes indent through. The
	    // other two such constructors fix indent to false.
	    this("semi_automated", parameterType, null, name, type, value, unit, editable, indent, null, null);

	}

	/**
	 * The constructor of a parameter definition with an unit
	 * @param parameterType The type of parameter to be changed (output, filter or algorithm)
	 * @param name The name of the parameter changed
	 * @param type The type of the input (string, integer, double, boolean or choice)
	 * @param value The new value of the parameter
	 * @param unit Parameter unit
	 * @param editable Whether the property can be edited
	 */
	public DetectionPropertyDefinition(final String parameterType, final String name, final String type, final Object value, final String unit, final boolean editable) {
	    // Indent is fixed to false, and disable options, items and both dependency arrays are
	    // null.
	    this("semi_automated", parameterType, null, name, type, value, unit, editable, false, null, null);
	}

    /**
     * @return The stage all this is part of
     */
    public final String getMethod() {
        return method;
    }

	/**
	 * @return The type of parameter to be changed (output, filter or algorithm)
	 */
	public final String getParameterType() {
		return parameterType;
	}


	/**
	 * @return The disable options of the parameter
	 */
	public final String[] getDisableOptions() {
		// Returns the stored array itself, which is null for every overload that does not take
		// disable options.
		return disableOptions;
	}


	/**
	 * @return The name of the parameter changed
	 */
	public final String getName() {
		return name;
	}


	/**
	 * @return The type of the input (string, integer, double, boolean or choice)
	 */
	public final String getType() {
		return type;
	}


	/**
	 * @return  The new value of the parameter
	 */
	public final Object getValue() {
		return value;
	}


	/**
	 * @return The unit of the property
	 */
	public final String getUnit() {
		return unit;
	}


	/**
	 * @return Whether the property can be edited
	 */
	public final boolean isEditable() {
		return editable;
	}


	/**
	 * @return Whether the property is a sub-property
	 */
	public final boolean isIndent() {
		return indent;
	}


	/**
	 * @return If the property is a choice, a combo box will be shown and these items will be shown in the combo box
	 */
	public final List<ItemHolder> getItems() {
		// Null unless one of the constructors taking items was used, even when the type is a
		// choice.
		return items;
	}

	/**
	 * @return A list containing the names of the parameters which enabling depends of
	 */
	public final String[] getDependentEnableParameterNames() {
		// Null for every overload that does not take enable dependencies, so callers must check
		// before iterating.
		return dependentEnableParameterNames;
	}

    /**
     * @return A list containing the names of the parameters which activation depends of
     */
    public final String[] getDependentSelectParameterNames() {
        // Only the full twelve-argument constructor can set this. Every other path leaves it null.
        return dependentSelectParameterNames;
    }
}
