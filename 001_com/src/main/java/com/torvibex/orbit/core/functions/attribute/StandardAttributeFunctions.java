/*
 * Provides seven standard attribute functions as one library: a static block gathers their
 * definitions, create and isFunctionName match names against those definitions case-insensitively,
 * and register and unregister add or remove the library with AttributeFunctionManager by its class
 * name. checkOneTimeFunctions walks every attribute of every attribute set in a model definition
 * and, for each one whose parsed expression is a call with no arguments, runs the matching
 * function's static setter on the given object. Adding a function means updating the static list,
 * isFunctionName, create and the dispatch chain together.
 */
package com.torvibex.orbit.core.functions.attribute;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.functions.AttributeFunction;
import com.torvibex.orbit.core.functions.AttributeFunctionManager;
import com.torvibex.orbit.core.functions.Expression;
import com.torvibex.orbit.core.functions.FunctionDefinition;
import com.torvibex.orbit.core.functions.OneTimeFunctionLibrary;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.tool.Strings;
import com.torvibex.tool.extension.Extension;

import java.util.ArrayList;

/**
 * The StandardAttributeFunctions provides the standard attribute functions
 * provided with Orbit.
 */
public final class StandardAttributeFunctions implements OneTimeFunctionLibrary,
Extension 
{
	/**
	 * The definitions of functions.
	 */
	private static final FunctionDefinition[] definitions;

	static {
		// Create a list of function definitions.
		ArrayList<FunctionDefinition> list = new ArrayList<FunctionDefinition>();
		// The order here is the order getFunctionDefinitions returns.
		list.add(CreationDateFunction.definition);
		list.add(CreationDateTimeFunction.definition);
		list.add(CreationUserFunction.definition);
		list.add(ModifyDateFunction.definition);
		list.add(ModifyDateTimeFunction.definition);
		list.add(ModifyUserFunction.definition);
		list.add(UniqueIdFunction.definition);

		// A zero-length array lets toArray allocate a typed array of the list's size, seven
		// entries here.
		definitions = list.toArray(
			new FunctionDefinition[0]);
	}

	public final String getPrefix()
	{ return "ST"; }

	public final FunctionDefinition[] getFunctionDefinitions()
	{ return definitions; }

	/**
	 * Delegates to create, so each call yields a new instance, or null for an unknown name.
	 */
	public final AttributeFunction createFunction(String name)
	{ return create(name); }

	public final void checkOneTimeFunctions(
		DataSet dataSet,
		ModelDefinition modelDefinition,
		Model model,
		SpatialInformationObject object)
		throws Exception
	{
		// Enumerate attribute definitions looking for functions.

		for (int i = 0; i < modelDefinition.getAttributeSetCount(); ++i) {
			AttributeSetDefinition set = modelDefinition.getAttributeSet(i);
			for (int j = 0; j < set.size(); ++j) {
				AttributeDefinition definition = set.get(j);
				Expression expression = definition.getParsedExpression();
				// Attributes with no parsed expression, or whose call has arguments, are skipped;
				// j is the attribute's position in set and is what the setters use as the
				// attribute number.
				if (expression == null ||
					expression.getArguments().length != 0) {
					continue;
				}
				AttributeFunction function = expression.getFunction();
				// Functions from other libraries match none of these branches and leave the
				// attribute untouched. Only the unique id setter receives the data set and model;
				// the modify setters write to every attribute set of the object whose definition
				// id equals set's id, and log an error rather than throw for a non-alphanumeric
				// attribute.
				if (function instanceof UniqueIdFunction) {
					// Generate a unique id for the object.
					UniqueIdFunction.setUniqueId(dataSet, model, object, set, j);
				}
				else if (function instanceof CreationDateFunction) {
					CreationDateFunction.setCreationDate(object, set, j);
				}
				else if (function instanceof CreationDateTimeFunction) {
					CreationDateTimeFunction.setCreationDateTime(object, set, j);
				}
				else if (function instanceof CreationUserFunction) {
					CreationUserFunction.setCreationUser(object, set, j);
				}
				else if (function instanceof ModifyDateFunction) {
					// Modify date will run always.
					ModifyDateFunction.setModifyDate(object, set, j);
				}
				else if (function instanceof ModifyDateTimeFunction) {
					// Modify date-time will run always.
					ModifyDateTimeFunction.setModifyDateTime(object, set, j);
				}
				else if (function instanceof ModifyUserFunction) {
					// Modify user will run always.
					ModifyUserFunction.setModifyUser(object, set, j);
				}
			}
		}
	}

	public final String getDescription()
	{ return "The standard attribute functions of the Orbit API"; }

	/**
	 * The class name is passed rather than this instance, and unregister must pass the same name
	 * to remove it.
	 */
	public final void register() throws Exception {
		AttributeFunctionManager.addLibrary(
			StandardAttributeFunctions.class.getName());
	}

	public final void unregister() throws Exception {
		AttributeFunctionManager.removeLibrary(
			StandardAttributeFunctions.class.getName());
	}

	/**
	 * Return true if a name is a function name in this library.
	 * @param name Function name to check.
	 * @return name is a function name in this library.
	 */
	public static boolean isFunctionName(String name) {
		// Case-insensitive, so "modifyuser" and "MODIFYUSER" both match the ModifyUser definition.
		if (Strings.equalsIgnoreCase(name, CreationDateFunction.definition.getName()))
			return true;
		if (Strings.equalsIgnoreCase(name, CreationDateTimeFunction.definition.getName()))
			return true;
		if (Strings.equalsIgnoreCase(name, CreationUserFunction.definition.getName()))
			return true;
		if (Strings.equalsIgnoreCase(name, ModifyDateFunction.definition.getName()))
			return true;
		if (Strings.equalsIgnoreCase(name, ModifyDateTimeFunction.definition.getName()))
			return true;
		if (Strings.equalsIgnoreCase(name, ModifyUserFunction.definition.getName()))
			return true;
		if (Strings.equalsIgnoreCase(name, UniqueIdFunction.definition.getName()))
			return true;

		return false;
	}

	/**
	 * Create a function by its case-insensitive name.
	 * @param name Function name.
	 * @return A new function object, or null if not recognized.
	 */
	public static AttributeFunction create(String name)
	{
		// For example "uniqueid" falls through six checks, matches the UniqueIdFunction definition
		// and returns a new UniqueIdFunction.
		if (Strings.equalsIgnoreCase(name, CreationDateFunction.definition.getName()))
			return new CreationDateFunction();
		if (Strings.equalsIgnoreCase(name, CreationDateTimeFunction.definition.getName()))
			return new CreationDateTimeFunction();
		if (Strings.equalsIgnoreCase(name, CreationUserFunction.definition.getName()))
			return new CreationUserFunction();
		if (Strings.equalsIgnoreCase(name, ModifyDateFunction.definition.getName()))
			return new ModifyDateFunction();
		if (Strings.equalsIgnoreCase(name, ModifyDateTimeFunction.definition.getName()))
			return new ModifyDateTimeFunction();
		if (Strings.equalsIgnoreCase(name, ModifyUserFunction.definition.getName()))
			return new ModifyUserFunction();
		if (Strings.equalsIgnoreCase(name, UniqueIdFunction.definition.getName()))
			return new UniqueIdFunction();

		// Reached when none of the seven definition names match.
		return null;
	}

}
