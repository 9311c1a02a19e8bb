package com.torvibex.orbitx.uif.viewer.measure2.attribute;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.functions.AttributeFunction;
import com.torvibex.orbit.core.functions.AttributeFunctionManager;
import com.torvibex.orbit.core.functions.Expression;
import com.torvibex.orbit.core.functions.FunctionDefinition;
import com.torvibex.orbit.core.functions.OneTimeFunctionLibrary;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawUtil;
import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

/**
 * <code>MeasureAttributeFunctionLibrary</code> defines the measure functions.
 */
public final class MeasureAttributeFunctionLibrary implements
		OneTimeFunctionLibrary, Extension {

	/**
	 * Supplies measure values used during the attribute computation.
	 */
	public interface Context {

		/**
		 * Return the value regarding the measure attribute name.
		 * 
		 * @param name name of the attribute
		 * @param type type of the attribute
		 * @return the value according to the name and the type
		 */
		Object getMeasureValue(String name, int type);
	}

	/** Declared function definitions. */
	private static FunctionDefinition[] functionDefinitions = null;

	/** The global measure context.<br> */
	private static MeasureManager globalContext = null;

	/** The measure function prefix. */
	public static String ME_PREFIX = "ME";

	/** The measure attribute name prefix. */
	public static String MEASURE_PREFIX = "Measure";

	/**
	 * Returns the global measure context.
	 * 
	 * @return the measure context.
	 */
	public static MeasureManager getGlobalContext() {
		return globalContext;
	}

	/**
	 * Sets the global measure context.
	 * 
	 * @param globalContext
	 *            the measure context.
	 */
	public static void setGlobalContext(MeasureManager globalContext) {
		// The context is static and shared by all library instances. Setting it to null makes
		// getColumnValue return type defaults and the one-time check write nothing.
		MeasureAttributeFunctionLibrary.globalContext = globalContext;
	}

	/**
	 * Return the function prefix
	 * 
	 * @return function prefix
	 */
	public String getPrefix() {
		return ME_PREFIX;
	}

	/**
	 * Return the array of function definitions.
	 * 
	 * @return the array of function definitions
	 */
	public FunctionDefinition[] getFunctionDefinitions() {
		// The definitions are built once and cached in a static field shared by every instance.
		// Entries follow the order of MeasureAttributeFunction.TYPES.
		if (functionDefinitions == null) {
			functionDefinitions = new FunctionDefinition[MeasureAttributeFunction.TYPES.length];
			for (int i = 0; i < functionDefinitions.length; i++) {
				MeasureAttributeFunction function = new MeasureAttributeFunction(
						MeasureAttributeFunction.TYPES[i]);
				FunctionDefinition definition = function.getDefinition();
				definition.setDescription(function.getDescription());
				functionDefinitions[i] = definition;
			}
		}
		return functionDefinitions;
	}

	/**
	 * Create the function defined with the name for a given attribute
	 * 
	 * @param name name of a function
	 * @return A measure attribute function if we found the function 
	 * according to the name else null
	 */
	public AttributeFunction createFunction(String name) {
		// Builds a fresh function for each type until one matches. The match ignores case, the
		// first match wins, and null means the name is not a measure function.
		for (int i = 0; i < MeasureAttributeFunction.TYPES.length; i++) {
			MeasureAttributeFunction function = new MeasureAttributeFunction(
					MeasureAttributeFunction.TYPES[i]);
			if (function.getName().equalsIgnoreCase(name)) {
				return function;
			}
		}
		return null;
	}

	/**
	 * Return the max attribute for the specific data set
	 * 
	 * @param dataSet the data set use in this attribute
	 * @param modelDefinition model definition defined in this attribute
	 * @param attributeSetDefinition attribute set definition in this attribute
	 * @return the max attribute plus one if found else <code>-1</code>
	 * @throws Exception if an error occurs
	 */
	public static int getMaxAttribute(I_DataSet dataSet,
			ModelDefinition modelDefinition,
			AttributeSetDefinition attributeSetDefinition) throws Exception {
		int result = -1;

		if (attributeSetDefinition != null) {
			Model model = dataSet.getModel(modelDefinition.getId());
			if (model != null) {

				// First gets the next max feature id
				MeasureAttributeFunction func = new MeasureAttributeFunction(
						MeasureAttributeFunction.FEATURE_ID);
				for (int i = 0; i < attributeSetDefinition.size(); i++) {
					AttributeDefinition ad = attributeSetDefinition.get(i);

					Expression expression = ad.getParsedExpression();
					if (expression == null) {
						continue;
					}

					// Only argument-free expressions are treated as measure function columns. A
					// call with arguments is ignored even if the function name matches.
					if (expression.getArguments().length > 0) {
						continue;
					}

					String functionName = expression.getFunction().getName();

					// The match is by function name ignoring case, against the function built for
					// type 139.
					if (functionName.equalsIgnoreCase(func.getName())) {
						int attributeIndex = attributeSetDefinition
								.indexOf(ad.getName());
						if (attributeIndex >= 0) {
							// Gets the last feature id
							Object obj = model.getMaxAttribute(dataSet,
									attributeSetDefinition, ad, attributeIndex,
									0);
							if (obj instanceof Integer) {
								result = ((Integer) obj).intValue();
								// The result is the current maximum plus one, e.g. a stored
								// maximum of 41 gives 42. It stays -1 when there is no set
								// definition, no model, no matching attribute, or the maximum is
								// not an Integer.
								result++;
							}

							// Returns after the first matching attribute found in the set, even
							// when its maximum was not an Integer and the result is still -1.
							return result;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns the measure attribute value corresponding to the specific type of an attribute
	 * 
	 * @param type the type of the attribute
	 * @param attributeDefinition the attribute definition
	 * @param crs the display CRS used
	 * @return the value from the type for the attribute definition
	 */
	public static Object getColumnValue(int type,
			AttributeDefinition attributeDefinition, String crs) {
		
		// the global share context
		MeasureManager context = MeasureAttributeFunctionLibrary.globalContext;

		// Without a global context the column still gets a value: the default for the attribute's
		// declared type.
		if (context == null) {
			Message.printWarning("MeasureAttributeFunctionLibrary",
					"The global measure 'Context' instance has not been set for the measure functions");
			return AttributeTypes
					.getDefaultValue(attributeDefinition.getType());
		}

		Object value = null;

		if (type == MeasureAttributeFunction.PHOTO_ID) {
			value = context.getLastMeasurePhotoId();
		} else if (type == MeasureAttributeFunction.ATTACHMENTS) {
			value = context.getAttributeFormulaInt(type);
		} else if (type == MeasureAttributeFunction.MAPPING_RESOURCE_NAME) {
			value = context.getLastMeasureMappingResourceName();
		} else if (type == MeasureAttributeFunction.FIELD_OF_VIEW) {
			value = context.getLastMeasureFieldOfView();
		} else if (type == MeasureAttributeFunction.VIEW_HEADING) {
			value = context.getLastMeasureViewHeading();
		} else if (type == MeasureAttributeFunction.VIEW_TILT) {
			value = context.getLastMeasureViewTilt();
		} else {
			value = context.getAttributeFormula(type, crs);
		}

		// The default replaces null before the compatibility check, so conversion never receives a
		// null from the context.
		if (value == null) {
			value = AttributeTypes
					.getDefaultValue(attributeDefinition.getType());
			Message.print("MeasureAttributeFunctionLibrary",
					"Get default value '" + value + "'");
		}

		// Convert to the defined type
		if (!attributeDefinition.isTypeCompatible(value)) {
			value = AttributeValue.convert(value, attributeDefinition.getType(),
					null);
		}

		return value;
	}

	/**
	 * This function is called to set any attribute value that uses a one-time
	 * function and will never change.
	 * 
	 * @param dataSet the data set
	 * @param modelDefinition the model Definition
	 * @param model the model to be affect
	 * @param feature the feature to be affect
	 * @throws Exception if an error occurs
	 */
	public void checkOneTimeFunctions(DataSet dataSet,
			ModelDefinition modelDefinition, Model model,
			SpatialInformationObject feature) throws Exception {
		// Uses no overwrite, so values that already differ from the type default are kept. A max
		// feature id of -1 skips type 139.
		checkOneTimeMeasureFunctions(dataSet, modelDefinition, model, feature,
				false, -1);
	}

	/**
	 * This function is called to set any attribute value that uses a one-time
	 * function and will never change.
	 * 
	 * @param dataSet the data set of this model 
	 * @param modelDefinition the model Definition
	 * @param model the model to be affect
	 * @param feature the feature to be affect
	 * @param overwrite whether values that are already set are overwritten
	 * @param maxFeatureId
	 *            the feature id value; negative to skip the feature id function
	 * @throws Exception if an error occurs
	 */
	public void checkOneTimeMeasureFunctions(
			DataSet dataSet,
			ModelDefinition modelDefinition, Model model,
			SpatialInformationObject feature, boolean overwrite,
			int maxFeatureId) throws Exception {

		boolean debug = Settings.isDebug();

		if (debug) {
			Message.print("MeasureAttributeFunctionLibrary",
					"-Checking the one-time measure functions");
		}

		// Retrieves the context instance
		MeasureManager context = MeasureAttributeFunctionLibrary.globalContext;

		// Both checks exit when there is no context. The debug check only adds a warning, so
		// without debug a missing context returns silently.
		if (debug && context == null) {
			Message.printWarning("MeasureAttributeFunctionLibrary",
					"The global measure 'Context' instance has not been set for the measure functions");
			return;
		}

		if (context == null) {
			return;
		}

		// A new instance is used only to reach createFunction. The static definitions cache is not
		// involved.
		MeasureAttributeFunctionLibrary library = new MeasureAttributeFunctionLibrary();

		int setsCount = modelDefinition.getAttributeSetCount();

		for (int i = 0; i < setsCount; i++) {

			AttributeSetDefinition setDefinition = modelDefinition
					.getAttributeSet(i);

			for (int j = 0; j < setDefinition.size(); j++) {
				AttributeDefinition attributeDefinition = setDefinition.get(j);

				Expression expression = attributeDefinition
						.getParsedExpression();
				if (expression == null) {
					continue;
				}

				// Only argument-free expressions are considered here as well.
				if (expression.getArguments().length > 0) {
					continue;
				}

				String functionName = expression.getFunction().getName();

				MeasureAttributeFunction function = (MeasureAttributeFunction) library
						.createFunction(functionName);

				if (function == null) {
					continue;
				}

				Message.print("MeasureAttributeFunctionLibrary",
						"Found measure function '" + functionName + "'");

				int type = function.getType();

				// A negative maxFeatureId, such as the -1 passed by checkOneTimeFunctions, means
				// attributes of type 139 are never written on this path.
				if (type == MeasureAttributeFunction.FEATURE_ID && maxFeatureId < 0) {
					Message.print("MeasureAttributeFunctionLibrary",
							"Skip feature id because no max attribute value!");
					continue;
				}

				Object value;

				if (type == MeasureAttributeFunction.PHOTO_ID) {
					value = context.getLastMeasurePhotoId();
				} else if (type == MeasureAttributeFunction.ATTACHMENTS) {
					value = context.getAttributeFormulaInt(type);
				} else if (type == MeasureAttributeFunction.FEATURE_ID) {
					// Type 139 takes the caller's maxFeatureId rather than a value from the
					// context.
					value = maxFeatureId;
				} else if (type == MeasureAttributeFunction.MAPPING_RESOURCE_NAME) {
					value = context.getLastMeasureMappingResourceName();
				} else if (type == MeasureAttributeFunction.FIELD_OF_VIEW) {
					value = context.getLastMeasureFieldOfView();
				} else if (type == MeasureAttributeFunction.VIEW_HEADING) {
					value = context.getLastMeasureViewHeading();
				} else if (type == MeasureAttributeFunction.VIEW_TILT) {
					value = context.getLastMeasureViewTilt();
				} else {
					// The CRS comes from the data set description, whereas getColumnValue and
					// setMeasureValues take it as a parameter.
					value = context.getAttributeFormula(type,
							dataSet.getDataSetDescription().getCRS());
				}

				Message.print("MeasureAttributeFunctionLibrary",
						"Got function value '" + value + "'");

				if (value == null) {
					value = AttributeTypes.getDefaultValue(attributeDefinition.getType());
					Message.print("MeasureAttributeFunctionLibrary",
							"Get default value '" + value + "'");
				}

				// Convert the value
				if (!attributeDefinition.isTypeCompatible(value)) {
					value = AttributeValue.convert(value,
							attributeDefinition.getType(), null);
				}

				// The value is computed once per attribute and written to every attribute set of
				// the feature whose definition id matches, so several rows of the same set all get
				// it.
				for (int k = 0; k < feature.getAttributeSetCount(); k++) {
					AttributeSet attrSet = feature.getAttributeSetAt(k);
					if (attrSet.getSetDefinitionId() == setDefinition.getId()) {
						if (!overwrite) {
							// Keep a value that differs from the default
							Object current = attrSet.getObjectAt(feature,
									setDefinition, attributeDefinition, j,
									null);
							// Without overwrite, a current value equal to the type's default
							// counts as unset and is replaced, as does null. Any other value is
							// kept, and the continue skips only this attribute set row.
							if (AttributeValue.compare(current,
									AttributeTypes
											.getDefaultValue(attributeDefinition
													.getType())) == 0) {
								current = null;
							}
							if (current != null) {
								continue;
							}
						}
						attrSet.setObject(setDefinition, j, value);
						Message.print("MeasureAttributeFunctionLibrary",
								"Applied the function value to attribute row "
										+ k);
					}
				}
			}
		}
	}

	/**
	 * Computes the measure function values of the feature geometry and sets
	 * them to the matching attributes.
	 * 
	 * @param context the measure context
	 * @param modelDefinition the model definition
	 * @param crs the display CRS used
	 * @param feature the feature to be affect
	 * @param attributeSet the attribute set to fill, or null to fill the
	 *            feature's attribute sets
	 * @param overwrite whether values that are already set are overwritten
	 * @throws Exception if an error occurs
	 */
	public static void setMeasureValues(MeasureManager context,
			ModelDefinition modelDefinition, String crs,
			SpatialInformationObject feature, AttributeSet attributeSet,
			boolean overwrite) throws Exception {

		// A null context makes this a silent no-op, with no warning logged.
		if (context == null) {
			return;
		}

		MeasureAttributeFunctionLibrary library = new MeasureAttributeFunctionLibrary();

		// Gets the number of attribute sets in this model definition
		int setsCount = modelDefinition.getAttributeSetCount();

		for (int i = 0; i < setsCount; i++) {

			// Gets the attribute set
			AttributeSetDefinition setDefinition = modelDefinition
					.getAttributeSet(i);

			for (int j = 0; j < setDefinition.size(); j++) {
				AttributeDefinition attributeDefinition = setDefinition.get(j);

				// Gets the expression
				Expression expression = attributeDefinition
						.getParsedExpression();
				if (expression == null) {
					continue;
				}

				if (expression.getArguments().length > 0) {
					continue;
				}

				String functionName = expression.getFunction().getName();

				Message.print("MeasureAttributeFunctionLibrary",
						"Try to find measure function with name '"
								+ functionName + "'");

				MeasureAttributeFunction function = (MeasureAttributeFunction) library
						.createFunction(functionName);

				if (function != null) {

					Message.print("MeasureAttributeFunctionLibrary",
							"Found measure function '" + functionName + "'");

					Message.print("MeasureAttributeFunctionLibrary",
							"Try to find attribute value (measure)");

					// Computes the value w.r.t. the function type
					Object value = getMeasureValue(context, feature, crs,
							function.getType());

					Message.print("MeasureAttributeFunctionLibrary",
							"Got attribute value '" + value + "' (measure)");

					if (value == null) {
						value = AttributeTypes.getDefaultValue(attributeDefinition.getType());
						Message.print("MeasureAttributeFunctionLibrary",
								"Get default value '" + value + "' (measure)");
					}
					
					// Convert the value
					if (!attributeDefinition.isTypeCompatible(value)) {
						value = AttributeValue.convert(value,
								attributeDefinition.getType(), null);
					}

					long attributeSetId = setDefinition.getId();

					// Fills the given attribute set (if it matches)
					if (attributeSet != null
							&& attributeSet.getSetDefinitionId() == attributeSetId) {

						if (!overwrite) {
							// Keep a value that differs from the default
							Object current = attributeSet.getObjectAt(feature,
									setDefinition, attributeDefinition, j,
									null);
							// Here the continue skips to the next attribute definition, since no
							// row loop encloses it.
							if (AttributeValue.compare(current,
									AttributeTypes
											.getDefaultValue(attributeDefinition
													.getType())) == 0) {
								current = null;
							}
							if (current != null) {
								continue;
							}
						}

						attributeSet.setObject(setDefinition, j, value);
						Message
								.print("MeasureAttributeFunctionLibrary",
										"Applied the measure function value to attribute row");
					} else {

						// Sets the value to the feature's corresponding
						// attribute sets
						for (int k = 0; k < feature.getAttributeSetCount(); k++) {
							AttributeSet attrSet = feature.getAttributeSetAt(k);
							if (attrSet.getSetDefinitionId() == attributeSetId) {
								if (!overwrite) {
									// Keep a value that differs from the default
									Object current = attrSet.getObjectAt(
											feature, setDefinition,
											attributeDefinition, j, null);
									if (AttributeValue.compare(current,
											AttributeTypes
													.getDefaultValue(attributeDefinition
															.getType())) == 0) {
										current = null;
									}
									if (current != null) {
										continue;
									}
								}
								attrSet.setObject(setDefinition, j, value);
								Message
										.print(
												"MeasureAttributeFunctionLibrary",
												"Applied the measure function value to attribute row "
														+ k);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Computes the measure value of the given type from the feature geometry.
	 * 
	 * @param context the measure context
	 * @param feature the feature to measure
	 * @param crs the display CRS used
	 * @param type the measure function type
	 * @return the measured value, or null if none applies
	 */
	private static Double getMeasureValue(MeasureManager context,
			SpatialInformationObject feature, String crs, int type) {
		// Dispatches on the geometry class first. A type that does not fit the geometry, e.g. 41
		// on a point, falls through to the warning and returns null, and callers then write the
		// type's default instead.
		SpatialObject spatialObject = feature.getSpatialObject();

		if (spatialObject == null) {
			Message.printWarning("MeasureAttributeFunctionLibrary",
					"Detected feature has no spatial object.");
			return null;
		}

		if (spatialObject instanceof SpatialPoint) {
			SpatialPoint spatialPoint = (SpatialPoint) spatialObject;
			OPoint3D point = OPoint3D.fromCoordinate(
					spatialPoint.getCoordinate(0), true);
			if (type == MeasureAttributeFunction.POINT1_X) {
				// The same CRS is passed as both source and display CRS for the point coordinates.
				return new Double(DisplayCRSUtil.getPointX(crs, point, crs));
			}
			if (type == MeasureAttributeFunction.POINT1_Y) {
				return new Double(DisplayCRSUtil.getPointY(crs, point, crs));
			}
			if (type == MeasureAttributeFunction.POINT1_Z) {
				return new Double(DisplayCRSUtil.getPointZ(crs, point, crs));
			}
			if (type == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
				// Uses the context's last viewer together with the point's Z in the given CRS.
				return DrawUtil.getGroundHeight(context.getLastViewer(),
						DisplayCRSUtil.getPointZ(crs, point, crs));
			}
		} else if (spatialObject instanceof SpatialLine) {
			SpatialLine line = (SpatialLine) spatialObject;
			if (type == MeasureAttributeFunction.LENGTH_XYZ) {
				return DrawUtil.getLengthXYZ(crs, line,
						MeasureManager.INTERN_CRS);
			}
			if (type == MeasureAttributeFunction.LENGTH_XY) {
				return DrawUtil.getLengthXY(crs, line,
						MeasureManager.INTERN_CRS);
			}
			if (type == MeasureAttributeFunction.LENGTH_Z) {
				return DrawUtil.getLengthZ(crs, line,
						MeasureManager.INTERN_CRS);
			}
			if (type == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
				return new Double(DrawUtil.calculateDistanceOfCurve(crs, line));
			}
			if (type == MeasureAttributeFunction.SPAN) {
				return new Double(DrawUtil.calculateSpan(crs, line));
			}
		} else if (spatialObject instanceof SpatialArea) {
			SpatialArea area = (SpatialArea) spatialObject;
			// Each branch computes the full areas array and takes one index. Type 51 reads index 0
			// and type 52 reads index 1.
			if (type == MeasureAttributeFunction.AREA_XYZ) {
				return new Double(DrawUtil.calculateAreas(crs, area,
						MeasureManager.INTERN_CRS)[0]);
			}
			if (type == MeasureAttributeFunction.AREA_XY) {
				return new Double(DrawUtil.calculateAreas(crs, area,
						MeasureManager.INTERN_CRS)[1]);
			}
		}

		Message.printWarning("MeasureAttributeFunctionLibrary",
				"No attribute value for type : " + type);
		return null;
	}

	/**
	 * Returns the function description.
	 * 
	 * @return the function description.
	 */
	public String getDescription() {
		return "The measure functions";
	}

	/**
	 * Registers the library to the attribute function manager.
	 * 
	 * @throws Exception
	 *             if error occurs.
	 */
	public void register() throws Exception {
		// The library is registered by class name, so register and unregister must use the same
		// name.
		AttributeFunctionManager
				.addLibrary(MeasureAttributeFunctionLibrary.class.getName());
	}

	/**
	 * Unregisters the library from the attribute function manager.
	 * 
	 * @throws Exception
	 *             if error occurs.
	 */
	public void unregister() throws Exception {
		AttributeFunctionManager
				.removeLibrary(MeasureAttributeFunctionLibrary.class.getName());
	}
}
