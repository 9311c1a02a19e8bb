package com.torvibex.detection.detector.function;

import com.torvibex.detection.DetectionAttributes;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.functions.AttributeFunction;
import com.torvibex.orbit.core.functions.AttributeFunctionManager;
import com.torvibex.orbit.core.functions.Expression;
import com.torvibex.orbit.core.functions.FunctionDefinition;
import com.torvibex.orbit.core.functions.OneTimeFunctionLibrary;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The function library of all of the detector-specific custom functions
 */
public final class DetectorAttributeFunctionLibrary implements OneTimeFunctionLibrary, Extension {

	// For the functions
	private static ArrayList<FunctionDefinition> functions = new ArrayList<FunctionDefinition>();

	/**
	 * getPrefix returns whatever this field holds at the time of the call.
	 */
	public static String PREFIX = "FD";

	/**
	 * The methods to add/check/clear for a new attribute definition
	 * 
	 * @param ad
	 */
	public static void addAttributeDefinition(AttributeDefinition ad) {
		if (ad == null) {
			return;
		}

		// Guarded by the list itself. Only the definition of the new wrapper is kept, not the
		// wrapper.
		synchronized (functions) {
			DetectorAttributeFunction dFunc = new DetectorAttributeFunction(ad);
			if (!hasAttributeDefinition(dFunc.getName())) {
				functions.add(dFunc.getDefinition());
			}
		}
	}

	public static void clearAttributeDefinitions() {
		synchronized (functions) {
			functions.clear();
		}
	}

	/**
	 * Matches the name exactly and case-sensitively, while getFunction and createFunction ignore
	 * case. A name can therefore be found by one and not the other.
	 */
	public static boolean hasAttributeDefinition(String functionStr) {
		if (functionStr == null) {
			return false;
		}

		boolean exists = false;
		synchronized (functions) {
			for (int i = 0; i < functions.size(); i++) {
				FunctionDefinition fd = functions.get(i);
				String curName = fd.getName();
				if (curName.equals(functionStr)) {
					exists = true;
					break;
				}
			}
		}

		return exists;
	}

	/**
	 * Get the function
	 * 
	 * @param name
	 * @return
	 */
	public static DetectorAttributeFunction getFunction(String name) {
		DetectorAttributeFunction f = null;
		// The first case-insensitive match wins and null means no match. A new
		// DetectorAttributeFunction is built for each entry inspected, so callers never share an
		// instance.
		synchronized (functions) {
			for (int i = 0; i < functions.size(); i++) {
				DetectorAttributeFunction curF = new DetectorAttributeFunction(functions.get(i));
				if (curF.getName().equalsIgnoreCase(name)) {
					f = curF;
					break;
				}
			}
		}
		return f;
	}

	/**
	 * The methods required for the external use
	 */
	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public FunctionDefinition[] getFunctionDefinitions() {
		// Returns a copy taken now, so definitions added later do not show up in this array.
		synchronized (functions) {
			return functions.toArray(new FunctionDefinition[] {});
		}
	}

	@Override
	public AttributeFunction createFunction(String name) {
		AttributeFunction f = null;
		// Same lookup as getFunction: first case-insensitive match, a fresh wrapper each call, and
		// null if nothing matches.
		synchronized (functions) {
			for (int i = 0; i < functions.size(); i++) {
				DetectorAttributeFunction curF = new DetectorAttributeFunction(functions.get(i));
				if (curF.getName().equalsIgnoreCase(name)) {
					f = curF;
					break;
				}
			}
		}
		return f;
	}

	/**
	 * Get the column value for a detector function
	 * 
	 * @param atrDef
	 * @param dsAttributes
	 * @return
	 * @throws Exception
	 */
	public static Object getColumnValue(AttributeDefinition atrDef, LinkedHashMap<String, String> dsAttributes)
			throws Exception {
		// A missing FD name is checked before missing attributes. Either case returns the type's
		// default without a lookup.
		String name = getDetectorFunctionName(atrDef);
		if (name == null) {
			Message.printWarning("DetectorAttributeFunctionLibrary", "No detection function name found");
			return AttributeTypes.getDefaultValue(atrDef.getType());
		}

		if (dsAttributes == null || dsAttributes.size() == 0) {
			Message.printWarning("DetectorAttributeFunctionLibrary", "No detector attributes");
			return AttributeTypes.getDefaultValue(atrDef.getType());
		}

		// A missing detector value falls back to the type default. That default still goes through
		// the compatibility check below.
		Object obj = DetectionAttributes.getDetectorAttributeValue(dsAttributes, name);
		if (obj == null) {
			obj = AttributeTypes.getDefaultValue(atrDef.getType());
			Message.print("DetectorAttributeFunctionLibrary", "Get default value '" + obj + "'");
		}

		// Make sure to convert to the correct object if needed
		if (!atrDef.isTypeCompatible(obj)) {
			obj = AttributeValue.convert(obj, atrDef.getType(), null);
		}

		return obj;
	}

	/**
	 * @see OneTimeFunctionLibrary
	 */
	@Override
	public void checkOneTimeFunctions(DataSet dataSet, ModelDefinition md, Model selectedModel,
			SpatialInformationObject sio) throws Exception {
		// Do nothing
	}

	/**
	 * A method to check all of the 'FD' attributes and find out if
	 * detector values can be applied to them
	 * 
	 * @param d
	 * @param md
	 * @param sio
	 * @throws Exception
	 */
	public static void checkOneTimeDetectorFunctions(LinkedHashMap<String, String> d, ModelDefinition md,
			SpatialInformationObject sio) throws Exception {
		// A null map is only logged here and is still passed to the lookup below. md and sio must
		// be non-null because both are dereferenced.
		Message.print("DetectorAttributeFunctionLibrary", "Checking the one-time detector functions");
		if (d != null) {
			Message.print("DetectorAttributeFunctionLibrary", "Number of detector attributes = " + d.size());
		} else {
			Message.print("DetectorAttributeFunctionLibrary", "No detector attributes");
		}

		Object value;

		// Everything should be found from the model definition
		ModelDefinition modelDef = md;
		LinkedHashMap<String, String> detectorAttributes = d;
		SpatialInformationObject sobj = sio;
		DetectorAttributeFunctionLibrary lib = new DetectorAttributeFunctionLibrary();
		// Walks every attribute of every set. Only attributes with an FD name that also has a
		// registered function get a value.
		for (int i = 0; i < modelDef.getAttributeSetCount(); i++) {
			AttributeSetDefinition setDef = modelDef.getAttributeSet(i);

			for (int j = 0; j < setDef.size(); j++) {
				// There could be a 'DetectorAttributeFunction' that could
				// override this value
				AttributeDefinition atrDef = setDef.get(j);
				String name = getDetectorFunctionName(atrDef);
				if (name == null) {
					continue;
				}

				Message.print("DetectorAttributeFunctionLibrary", "Try to find detector function with name '" + name + "'");

				DetectorAttributeFunction function = (DetectorAttributeFunction) lib.createFunction(name);
				if (function == null) {
					// There isn't a value for this detector function
					continue;
				}
				Message.print("DetectorAttributeFunctionLibrary", "Found detector function '" + name + "'");

				value = DetectionAttributes.getDetectorAttributeValue(detectorAttributes, name);
				Message.print("DetectorAttributeFunctionLibrary", "Got attribute value '" + value + "' (detector)");

				// Set the default value if not a value
				if (value == null) {
					value = AttributeTypes.getDefaultValue(atrDef.getType());
					Message.print("DetectorAttributeFunctionLibrary", "Get default value '" + value + "' (detector)");
				}

				// Make sure it's the correct type
				if (!atrDef.isTypeCompatible(value)) {
					value = AttributeValue.convert(value, atrDef.getType(), null);
				}

				// Loop over each 'AttributeSet' in the object and make sure to
				// add the correct information
				for (int k = 0; k < sobj.getAttributeSetCount(); k++) {
					AttributeSet sa = sobj.getAttributeSetAt(k);
					// Every attribute set of the object with this definition id is written. Unlike
					// setDetectorValues, there is no keep-existing check, so current values are
					// always overwritten.
					if (sa.getSetDefinitionId() == setDef.getId()) {
						sa.setObject(setDef, j, value);
						Message.print("DetectorAttributeFunctionLibrary", "Applied the detector function value to attribute row " + k);
					}
				}
			}
		}
	}

	/**
	 * Check if a specific value should "come from" the detector attributes
	 * 
	 * @param atrDef
	 * @return
	 */
	private static String getDetectorFunctionName(AttributeDefinition atrDef) throws Exception {
		// First try to get the function from the 'expression'
		String name = null;
		// The expression's function name takes precedence. If that name does not start with FD,
		// the result is null and the attribute name is not tried.
		Expression exp = atrDef.getParsedExpression();
		if (exp != null) {
			name = exp.getFunction().getName();
		}

		// Second (but not as important) try to get the function name from the
		// attribute definition
		if (name == null) {
			// Reached only when there is no expression or its function name is null.
			name = atrDef.getName();
		}

		// Make sure that the name starts with "FD"
		if (DetectionAttributes.startWithFD(name)) {
			return name;
		}
		return null;
	}

	/**
	 * A shortcut to set the detector values in an object
	 * 
	 * @param dSnap
	 * @param dSio
	 * @param md
	 * @param sio
	 * @param asni
	 * @param forceOverride
	 * @throws Exception
	 */
	public static void setDetectorValues(ModelDefinition dSnap, SpatialInformationObject dSio, ModelDefinition md,
			SpatialInformationObject sio, AttributeSet asni, boolean forceOverride) throws Exception {
		// There could be a 'DetectorAttributeFunction' that could override
		// this value
		DetectorAttributeFunctionLibrary lib = new DetectorAttributeFunctionLibrary();
		// The attributes come from md, while the values are read from dSnap and dSio.
		for (int i = 0; i < md.getAttributeSetCount(); i++) {
			AttributeSetDefinition setDef = md.getAttributeSet(i);

			for (int j = 0; j < setDef.size(); j++) {
				// There could be a 'DetectorAttributeFunction' that could
				// override this value
				AttributeDefinition atrDef = setDef.get(j);
				String name = getDetectorFunctionName(atrDef);
				if (name == null) {
					continue;
				}

				Message.print("DetectorAttributeFunctionLibrary", "Try to find detector function with name '" + name + "'");

				DetectorAttributeFunction function = (DetectorAttributeFunction) lib.createFunction(name);
				if (function == null) {
					// There isn't a value for this detector function
					continue;
				}
				Message.print("DetectorAttributeFunctionLibrary", "Found detector function '" + name + "'");

				Object value = DetectionAttributes.getDetectorAttributeValue(dSnap, dSio, name);
				Message.print("DetectorAttributeFunctionLibrary", "Got attribute value '" + value + "' (detector)");

				// Set the default value if not a value
				if (value == null) {
					value = AttributeTypes.getDefaultValue(atrDef.getType());
					Message.print("DetectorAttributeFunctionLibrary", "Get default value '" + value + "' (detector)");
				}

				// Make sure it's the correct type
				if (!atrDef.isTypeCompatible(value)) {
					value = AttributeValue.convert(value, atrDef.getType(), null);
				}

				// Now add the information into the object
				if (asni == null || asni.getSetDefinitionId() != setDef.getId()) {
					// Loop over each 'AttributeSet' in the object and make sure to add the correct information
					for (int k = 0; k < sio.getAttributeSetCount(); k++) {
						AttributeSet sa = sio.getAttributeSetAt(k);
						if (sa.getSetDefinitionId() == setDef.getId()) {
							// Only add if the value should be forced-override or if the object currently does not have a value for this object.
							if (!forceOverride) {
								Object atrValue = sa.getObjectAt(sio, setDef, atrDef, j, null);
								// A value equal to the type default counts as empty, so it is
								// replaced even when forceOverride is false.
								if (AttributeValue.compare(atrValue, AttributeTypes.getDefaultValue(atrDef.getType())) == 0) {
									atrValue = null;
								}
								if (atrValue != null) {
									// There is already a non-null value (do not
									// override)
									continue;
								}
							}
							sa.setObject(setDef, j, value);
							Message.print("DetectorAttributeFunctionLibrary", "Applied the detector function value to attribute row " + k);
						}
					}
				} else {
					if (!forceOverride) {
						Object atrValue = asni.getObjectAt(sio, setDef, atrDef, j, null);
						// Same rule as above: a value equal to the type default counts as empty
						// and is replaced.
						if (AttributeValue.compare(atrValue, AttributeTypes.getDefaultValue(atrDef.getType())) == 0) {
							atrValue = null;
						}
						if (atrValue != null) {
							// There is already a non-null value (do not
							// override)
							continue;
						}
					}
					asni.setObject(setDef, j, value);
					Message.print("DetectorAttributeFunctionLibrary", "Applied the detector function value to attribute row");
				}
			}
		}
	}

	/**
	 * @see Extension
	 */
	@Override
	public String getDescription() {
		return "The detector functions";
	}

	@Override
	public void register() throws Exception {
		// Registered by fully qualified class name, and unregister removes the same name.
		AttributeFunctionManager.addLibrary(DetectorAttributeFunctionLibrary.class.getName());
	}

	@Override
	public void unregister() throws Exception {
		AttributeFunctionManager.removeLibrary(DetectorAttributeFunctionLibrary.class.getName());
	}

}
