package com.torvibex.orbit.core.render.modifier;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.ParameterUnits;
import com.torvibex.orbit.core.render.RenderExtent;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.renderer.Renderer;
import com.torvibex.orbit.core.render.style.LabelSeparators;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.mutable.MDouble;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Parameter value definition. This includes the single or multiple default values, or/and 
 * a series of ranges describing multiple value for the parameter, using multiple objects attributes. 
 */

public final class Modifier implements I_DataObject
{
  /** Value types */
  public static final String TYPE_ABSOLUTE = "ABSOLUTE";
  public static final String TYPE_SCALED = "SCALED";
  public static final String TYPE_UNSCALED = "UNSCALED";
  
  /** Value units */
  public static final String UNIT_SYSTEM = "SYSTEM";
  public static final String UNIT_METER = "METER";
  public static final String UNIT_MM = "MM";
  public static final String UNIT_POINT = "POINT";
  public static final String UNIT_RAD = "RAD";
  public static final String UNIT_DEG = "DEG";
  public static final String UNIT_GON = "GON";
  
  /** Persistent properties */
  private static final DataPropertyDefinition parameterDefinition = new DataPropertyDefinition("Parameter", "p", "9", false);
  private static final DataPropertyDefinition valueTypeDefinition = new DataPropertyDefinition("ValueType", "t", "9", false);
  private static final DataPropertyDefinition valueUnitDefinition = new DataPropertyDefinition("ValueUnit", "u", "9", false);
  private static final DataPropertyDefinition defaultValueDefinition = new DataPropertyDefinition("DefaultValue", "v", "9", false);
  private static final DataPropertyDefinition attributeQueryDefinition = new DataPropertyDefinition("AttributeQuery", "q", AttributeQuery.class.getName(), false);
  private static final DataPropertyDefinition valueRangeDefinition = new DataPropertyDefinition("ValueRange", "r", ValueRange.class.getName(), true);
  private static final DataPropertyDefinition valueLabelDefinition = new DataPropertyDefinition("ValueLabel", "l", ValueLabel.class.getName(), true);
  private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[] 
  {
    parameterDefinition,
    valueTypeDefinition,
    valueUnitDefinition,
    defaultValueDefinition,
    attributeQueryDefinition,
    valueRangeDefinition,
    valueLabelDefinition,
  };
  
  /** Parameter description */
  private ParameterDescription parameterDescription;
  /** Parameter name */
  private String parameterName;
  /** Value type */
  private String valueType;
  /** Value unit */
  private String valueUnit;
  /** Raw default value, converted using the ParameterDescription */
  private String rawDefaultValue;
  /** Cache for default value */
  private Object cachedValue;
  /** Attribute query */
  private AttributeQuery attributeQuery;
  /** Value range list */ 
  private ArrayList<ValueRange> valueRanges;
  /** Value label list */ 
  private ArrayList<ValueLabel> valueLabels;
  

  /**
   * Construct a modifier using a parameter description
   * 
   * @param parameterDescription
   */
  private Modifier(ParameterDescription parameterDescription, String parameterName, String valueType, String valueUnit, String rawDefaultValue)
  {
    this.parameterDescription = parameterDescription;
    this.parameterName = parameterName;
    this.valueType = valueType;
    this.valueUnit = valueUnit;
    this.rawDefaultValue = rawDefaultValue;
    this.cachedValue = null; // cached value is created the first time the Modifier is used
    attributeQuery = null;
    valueRanges = new ArrayList<ValueRange>();
    valueLabels = new ArrayList<ValueLabel>();
  }

  /**
   * Create a modifier from a parameter description and a single value
   * 
   * @param parameterDescription
   * @param defaultValue
   * @return
   */
  public static Modifier create(ParameterDescription parameterDescription, Object defaultValue)
  {
    if (parameterDescription == null) throw new IllegalArgumentException("Modifier : The parameter description is null");
    // The type and unit start from the description. The raw default stays null until
    // setDefaultValue fills it.
    Modifier modifier = new Modifier(parameterDescription, parameterDescription.getName(), parameterDescription.getValueType(), parameterDescription.getValueUnit(), null);
    modifier.setDefaultValue(parameterDescription, defaultValue);
    return modifier;
  }

  /**
   * Create a typed modifier from a parameter description and a single value
   * 
   * @param parameterDescription
   * @param defaultValue
   * @param valueType
   * @param valueUnit
   * @return
   */
  public static Modifier createTyped(ParameterDescription parameterDescription, Object defaultValue,
      String valueType, String valueUnit)
  {
    // The type and unit taken from the description by create are overwritten here, even with null.
    Modifier modifier = Modifier.create(parameterDescription, defaultValue);
    modifier.setValueType(valueType);
    modifier.setValueUnit(valueUnit);
    return modifier;
  }

  /**
   * Create a modifier from a parameter description, using its default values
   * 
   * @param parameterDescription
   * @return
   */
  public static Modifier createDefault(ParameterDescription parameterDescription)
  {
    // The array or single default is chosen to match what setDefaultValue accepts for this
    // description.
    Object defaultValue = parameterDescription.hasMultipleValues() ?
        parameterDescription.getDefaultValues() : parameterDescription.getDefaultValue();
    return Modifier.create(parameterDescription, defaultValue);
  }

  /**
   * Create a modifier for a new data set
   */
public static I_DataObject newDataObject(I_DataObjectInitializer initializer)
{
  // Both lists are nulled while the initializer runs, and the description stays null. After the
  // initializer, the checks below guarantee that both lists are non-null even when the stored data
  // has no ranges or labels. The description is later resolved from parameterName by
  // setParameterDescription or by the value getters.
  Modifier modifier = new Modifier(null, null, null, null, null);
  modifier.valueRanges = null;
  modifier.valueLabels = null;
  initializer.setPropertyValues(modifier);
  if (modifier.valueRanges == null) modifier.valueRanges = new ArrayList<ValueRange>();
  if (modifier.valueLabels == null) modifier.valueLabels = new ArrayList<ValueLabel>();
  return modifier;
}


/**
 * Get the persistent properties
 */
public final DataPropertyDefinitionList getPropertyDefinitions()
{
  // A new list is built on each call, but it wraps the same static definitions that
  // getPropertyValue and setPropertyValue compare by identity.
  return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
}

/**
 * Get a persistent property value
 */
public final void getPropertyValue(DataPropertyDefinition propertyDefinition,
    I_PropertyValueSetter valueSetter) throws PropertyNotFoundException
{
  // Property definitions are matched by identity, so callers must pass the same static instances
  // that getPropertyDefinitions returns.
  if (propertyDefinition == parameterDefinition) valueSetter.setString(parameterName);
  else if (propertyDefinition == valueTypeDefinition) valueSetter.setString(valueType);
  else if (propertyDefinition == valueUnitDefinition) valueSetter.setString(valueUnit);
  else if (propertyDefinition == defaultValueDefinition) valueSetter.setString(rawDefaultValue);
  else if (propertyDefinition == attributeQueryDefinition) valueSetter.setObject(attributeQuery);
  else if (propertyDefinition == valueRangeDefinition) valueSetter.setObjects(valueRanges.toArray());
  else if (propertyDefinition == valueLabelDefinition) valueSetter.setObjects(valueLabels.toArray());
  else throw new PropertyNotFoundException(propertyDefinition);
}

/**
 * Set a persistent property value
 */
public final void setPropertyValue(DataPropertyDefinition propertyDefinition,
    I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException
{
  if (propertyDefinition == parameterDefinition) parameterName = valueGetter.getString();
  else if (propertyDefinition == valueTypeDefinition) valueType = valueGetter.getString();
  else if (propertyDefinition == valueUnitDefinition) valueUnit = valueGetter.getString();
  else if (propertyDefinition == defaultValueDefinition) { rawDefaultValue = AttributeValue.stripType(valueGetter.getString()); cachedValue = null; }
  else if (propertyDefinition == attributeQueryDefinition) attributeQuery = (AttributeQuery)valueGetter.getObject();
  else if (propertyDefinition == valueRangeDefinition) valueRanges = Types.getTypedList(valueGetter.getObjects(), new ValueRange[0]);
  else if (propertyDefinition == valueLabelDefinition) valueLabels = Types.getTypedList(valueGetter.getObjects(), new ValueLabel[0]);
  else throw new PropertyNotFoundException(propertyDefinition);
}


/**
 * Get the parameter description
 * 
 * @return
 */
public final ParameterDescription getParameterDescription()
{
  return parameterDescription;
}

/**
 * Set the parameter description
 * 
 * @param parameterManager
 */
public final void setParameterDescription(ParameterManager parameterManager)
{
  ParameterDescription parameterDescription = parameterManager.find(parameterName);
  // The existing description is kept when the manager has no entry for the parameter name.
  if (parameterDescription != null) this.parameterDescription = parameterDescription;
}

/**
 * Get the parameter type 
 */
public final int getParameterType()
{
  // This requires the description to be resolved already, through a create method,
  // setParameterDescription or an earlier value getter.
  return parameterDescription.getType();
}

/**
 * Get the parameter type name
 */
public final String getParameterTypeDescription()
{
  return parameterDescription.getTypeDescription();
}

/**
 * Get the parameter name
 * 
 * @return
 */
public final String getParameterName()
{
  return parameterName;
}

/**
 * Get the value type
 * 
 * @return
 */
public final String getValueType()
{
  return valueType;
}

/**
 * Set the value type
 * 
 * @param valueType
 */
public final void setValueType(String valueType)
{
  this.valueType = valueType;
}

/**
 * Check if the value is not scaled 
 * 
 * @return
 */
public final boolean isUnscaled()
{
  // The comparison ignores case, and a null type counts as scaled.
  if (valueType != null && valueType.equalsIgnoreCase(TYPE_UNSCALED)) return true;
  return false;
}

/**
 * Get the value unit
 * 
 * @return
 */
public final String getValueUnit()
{
  return valueUnit;
}

/**
 * Set the value unit
 * @param valueUnit
 */
public final void setValueUnit(String valueUnit)
{
  this.valueUnit = valueUnit;
}

/**
 * Get the default value from its persistent (raw) representation
 * 
 * @return
 */
public final String getRawDefaultValue()
{
  return rawDefaultValue;
}

/**
 * Set the default value
 * 
 * @param rawDefaultValue
 */
public final void setRawDefaultValue(String rawDefaultValue)
{
  // note that the value is set cared of the representation (ParameterDescription) for multiple cases
  this.rawDefaultValue = rawDefaultValue;
  // Clearing the cache makes the next getValue parse the new raw text. Unwrap methods return null
  // until something sets the cache again.
  cachedValue = null;
}

/**
 * Get the default value
 * 
 * @param parameterDescription
 */
public final Object getDefaultPValue(ParameterDescription parameterDescription)
{
  // note that the value is returned cared of the representation (ParameterDescription) for multiple cases
  if (parameterDescription.hasMultipleValues()) throw new RuntimeException("Modifier : Cannot get a single value from a parameter with multiple values: " + parameterDescription);
  // Each call parses the raw text, with no cache and no unit conversion.
  return parameterDescription.valueFromString(rawDefaultValue);
}

/**
 * Get the default values
 * 
 * @param parameterDescription
 */
public final Object[] getDefaultPValues(ParameterDescription parameterDescription)
{
  // note that the value is returned cared of the representation (ParameterDescription) for multiple cases
  if (!parameterDescription.hasMultipleValues()) throw new RuntimeException("Modifier : Cannot get multiple values from a parameter with single values: " + parameterDescription);
  // The raw text is split into values on each call, with no unit conversion.
  return parameterDescription.valuesFromString(rawDefaultValue);
}

/**
 * Set the default value
 * 
 * @param parameterDescription
 * @param defaultValue
 */
public final void setDefaultValue(ParameterDescription parameterDescription, Object defaultValue)
{
  // Multiple-value parameters require an Object[] or null. Anything else throws before the raw
  // text is changed.
  if (parameterDescription.hasMultipleValues())
  {
    if (defaultValue != null)
    {
      boolean array = (defaultValue instanceof Object[]);
      if (!array) throw new RuntimeException("Modifier : Invalid default value '" + defaultValue + "' for parameter " + parameterDescription);
    }
    setDefaultValues(parameterDescription, (Object[])defaultValue);
  }
  else
  {
    parameterDescription.checkTypeCompatibility(defaultValue); 
    rawDefaultValue = parameterDescription.valueToString(defaultValue);
    // The single value is cached as given, so later reads skip parsing the text that was just
    // written.
    this.cachedValue = defaultValue;
  }
}

/**
 * Set the default values
 * 
 * @param parameterDescription
 * @param defaultValuePValues
 */
public final void setDefaultValues(ParameterDescription parameterDescription, Object[] defaultValuePValues)
{
  if (!parameterDescription.hasMultipleValues()) throw new RuntimeException("Modifier : Cannot set multiple values for a parameter with single values: " + parameterDescription);
  // A null array skips the type check but is still converted to raw text.
  if (defaultValuePValues != null) parameterDescription.checkTypeCompatibility(defaultValuePValues); 
  rawDefaultValue = parameterDescription.valuesToString(defaultValuePValues);
  // The multiple-value path always clears the cache, so the next getValue parses the raw text
  // again.
  cachedValue = null;
}

/**
 * Check if the modifier uses an attribute query
 * 
 * @return
 */
public final boolean hasAttributeQuery() 
{
  if (attributeQuery != null) return true;
  return false;
}

/**
 * Get the attribute query 
 * 
 * @return
 */
public final AttributeQuery getAttributeQuery()
{
  return attributeQuery;
}

/**
 * Set the attribute query 
 * 
 * @param attributeQuery
 */
public final void setAttributeQuery(AttributeQuery attributeQuery)
{
  this.attributeQuery = attributeQuery;
}

/**
 * Get the first attribute name
 */
public final String getFirstQueryAttributeName()
{
  // This returns null when there is no query or the query selects nothing.
  if (attributeQuery == null) return null;
  if (attributeQuery.getSelectionCount() == 0) return null;
  return attributeQuery.getSelection(0).getName();
}

/**
 * Return if this modifier is static
 */
public final boolean isStatic()
{
  if (attributeQuery == null) return true;
  return false;
}

/**
 * Return if this modifier is a direct link
 */
public final boolean isDirectLink()
{
  // A direct link uses attribute values without any value ranges.
  if (attributeQuery != null && valueRanges.size() == 0) return true;
  return false;
}

/**
 * Add the attribute names of this modifier, this includes all attributes that can be 
 * requested when the modifier is active, and should include attribute separator attributes.
 */
public final void addUsedAttributes(AttributeNameList usedAttributeNames)
{
  if (attributeQuery != null) attributeQuery.addUsedAttributes(usedAttributeNames);
}

/**
 * Add the model attribute names used by this modifier
 */
public final void addUsedModelAttributes(ModelDefinition model, AttributeNameList usedAttributeNames)
{
  if (attributeQuery != null) attributeQuery.addUsedModelAttributes(model, usedAttributeNames);
}

/**
 * Get a value range count
 * 
 * @return
 */
public final int getValueRangeCount()
{
  return valueRanges.size();
}

/**
 * Get a value range by its index
 * 
 * @param valueRangeIndex
 * @return
 */
public final ValueRange getValueRange(int valueRangeIndex)
{
  return valueRanges.get(valueRangeIndex);
}

/**
 * Add a value range
 * 
 * @param valueRangeIndex
 * @param valueRange
 */
public final void addValueRangeAt(int valueRangeIndex, ValueRange valueRange)
{
  // The index must be between 0 and the current count, inclusive.
  valueRanges.add(valueRangeIndex, valueRange);
}

/**
 * Add a value range at the end of the list
 * 
 * @param valueRange
 */
public final void addValueRange(ValueRange valueRange)
{
  valueRanges.add(valueRange);
}

/**
 * Remove a value range
 * 
 * @param valueRange
 */
public final void removeValueRange(ValueRange valueRange)
{
  // Only the first element that is equal to the argument is removed.
  valueRanges.remove(valueRange);
}

/**
 * Remove a value range
 * 
 * @param valueRangeIndex
 */
public final void removeValueRangeAt(int valueRangeIndex)
{
  valueRanges.remove(valueRangeIndex);
}

/**
 * Clear all value ranges
 */
public final void clearValueRanges()
{
  valueRanges.clear();
}

/**
 * Find the value range that is contiguous to the given value, or null if it does not exist;
 * this is using the raw min and max values of the value range
 * 
 * @param valueRange
 * @return
 */
public final ValueRange findTrailingValueRange(ValueRange valueRange)
{
  // if there is no max value, then it cannot be a trailing value
  if (!valueRange.hasMaxAttribute()) return null;
  // search for the contiguous range; in case of duplicate values, only the first one is found
  String minValue = valueRange.getRawMaxAttribute();
  int valueRangeCount = getValueRangeCount();
  for (int i = 0; i < valueRangeCount; i++)
  {
    ValueRange contiguousValueRange = getValueRange(i);
    if (contiguousValueRange == valueRange) continue;
    if (contiguousValueRange.getAttributeIndex() != valueRange.getAttributeIndex()) continue;
    String maxValue = contiguousValueRange.getRawMinAttribute();
    if (!maxValue.equals(minValue)) continue;
    return contiguousValueRange;
  }
  return null;
}

/**
 * Get a value label count
 * 
 * @return
 */
public final int getValueLabelCount()
{
  return valueLabels.size();
}

/**
 * Get an value label by its index
 * 
 * @param valueLabelIndex
 * @return
 */
public final ValueLabel getValueLabel(int valueLabelIndex)
{
  return valueLabels.get(valueLabelIndex);
}

/**
 * Add a value label
 * 
 * @param valueLabelIndex
 * @param valueLabel
 */
public final void addValueLabelAt(int valueLabelIndex, ValueLabel valueLabel)
{
  valueLabels.add(valueLabelIndex, valueLabel);
}

/**
 * Add a value label at the end of the list
 * 
 * @param valueLabel
 */
public final void addValueLabel(ValueLabel valueLabel)
{
  valueLabels.add(valueLabel);
}

/**
 * Remove a value label
 * 
 * @param valueLabel
 */
public final void removeValueLabel(ValueLabel valueLabel)
{
  valueLabels.remove(valueLabel);
}

/**
 * Remove a value label
 * 
 * @param valueLabelIndex
 */
public final void removeValueLabelAt(int valueLabelIndex)
{
  valueLabels.remove(valueLabelIndex);
}

/**
 * Clear all value labels
 */
public final void clearValueLabels()
{
  valueLabels.clear();
}

/**
 * Convert a value to standardized units using the Modifier value type and unit
 * @param value
 * @param unit
 * @return
 */
public static double toStandardUnit(double value, String unit)
{
  return ParameterUnits.toStandardUnit(value, unit);
}

/**
 * Convert a value from standardized units to the Modifier value type and unit
 * @param value
 * @param unit
 * @return
 */
public static double fromStandardUnit(double value, String unit)
{
  return ParameterUnits.fromStandardUnit(value, unit);
}

/**
 * Convert a value using the specified value type and unit
 * 
 * @param value
 * @param valueType
 * @param valueUnit
 * @param renderManager
 * @return
 */
public static double processDouble(double value, String valueType, String valueUnit,
    RenderManager renderManager)
{
  // A null render manager passes a null view definition to the conversion.
  return ParameterUnits.processDouble(value, valueType, valueUnit,
      (renderManager != null) ? renderManager.getViewDefinition() : null);
}

/**
 * Convert a value using the specified value type and unit
 * 
 * @param value
 * @return
 */
private Double convertDouble(Object value, RenderManager renderManager)
{
  Double d = (Double)value;
  // This throws ClassCastException if the value is not a Double.
  return new Double(processDouble(d.doubleValue(), valueType, valueUnit, renderManager));
}

/**
 * Convert a value using the specified value type and unit
 * 
 * @param renderManager
 * @param parameterDescription
 * @param parameterValue
 * @return
 */
private Object processValue(RenderManager renderManager, ParameterDescription parameterDescription, Object parameterValue)
{
  Object renderResult = parameterValue;
  // convert double values using the value type and unit
  if (parameterDescription.getType() == 2)
  {
    if (renderResult == null) return null;
    renderResult = convertDouble(renderResult, renderManager);
  }
  return renderResult;
}

/**
 * Convert a list of values using the specified value type and unit
 * 
 * @param renderManager
 * @param parameterDescription
 * @param parameterValues
 * @return
 */
private Object[] processValues(RenderManager renderManager, ParameterDescription parameterDescription, Object[] parameterValues)
{
  Object[] renderResults = parameterValues;
  // convert double values using the value type and unit
  if (parameterDescription.getType() == 2)
  {
    if (renderResults == null) return null;
    // The conversion writes back into the array it is given and returns that same array, so
    // whatever array is passed in is modified.
    for (int i = 0; i < parameterValues.length; i++) renderResults[i] = convertDouble(renderResults[i], renderManager);
  }
  return renderResults;
}

/**
 * Get the default value of a non-multiple parameter
 * 
 * @param renderManager
 * @param renderer
 * @return
 */
public final Object getDefaultValue(RenderManager renderManager, Renderer renderer)
{
  // an exception is thrown when getting a single value of a parameter with multiple values
  if (parameterDescription == null) parameterDescription = renderer.getParameterManager().get(parameterName);
  // The description is resolved by name from the renderer on first use and kept for later calls.
  // The raw text is parsed on every call, without the cache that getValue uses.
  if (parameterDescription.hasMultipleValues()) throw new RuntimeException("Modifier : Cannot get a single value from a parameter with multiple values: " + parameterDescription);
  // get, convert quantities and return the default value
  Object value = parameterDescription.valueFromString(rawDefaultValue);
  return processValue(renderManager, parameterDescription, value);
}
  
/**
 * Get the default values of a multiple parameter
 * 
 * @param renderManager
 * @param renderer
 * @return
 */
public final Object[] getDefaultValues(RenderManager renderManager, Renderer renderer)
{
  // an exception is thrown when getting multiple values of a parameter with a single value
  if (parameterDescription == null) parameterDescription = renderer.getParameterManager().get(parameterName);
  if (!parameterDescription.hasMultipleValues()) throw new RuntimeException("Modifier : Cannot get a multiple values from a parameter with single values: " + parameterDescription);
  // get, convert quantities and return the default values
  Object[] values = parameterDescription.valuesFromString(rawDefaultValue);
  return processValues(renderManager, parameterDescription, values);
}
  
/**
 * Get the default int value
 * 
 * @param renderManager
 * @param renderer
 * @return
 */
public final int getIntDefaultValue(RenderManager renderManager, Renderer renderer)
{
  Integer ivalue = (Integer)getDefaultValue(renderManager, renderer);
  // A null default is reported as 0.
  if (ivalue == null) return 0;
  return ivalue.intValue();
}

/**
 * Get the default int values
 * 
 * @param renderManager
 * @param renderer
 * @return
 */
public final int[] getIntDefaultValues(RenderManager renderManager, Renderer renderer)
{
  Object[] values = getDefaultValues(renderManager, renderer);
  if (values == null) return null;
  int[] dvalues = new int[values.length];
  for (int i = 0; i < dvalues.length; i++) dvalues[i] = ((Integer)values[i]).intValue();
  return dvalues;
}

/**
 * Get the default double value
 * 
 * @param renderManager
 * @param renderer
 * @return
 */
public final double getDoubleDefaultValue(RenderManager renderManager, Renderer renderer)
{
  Double dvalue = (Double)getDefaultValue(renderManager, renderer);
  if (dvalue == null) return 0.;
  return dvalue.doubleValue();
}

/**
 * Get the default double values
 * 
 * @param renderManager
 * @param renderer
 * @return
 */
public final double[] getDoubleDefaultValues(RenderManager renderManager, Renderer renderer)
{
  Object[] values = getDefaultValues(renderManager, renderer);
  if (values == null) return null;
  double[] dvalues = new double[values.length];
  for (int i = 0; i < dvalues.length; i++) dvalues[i] = ((Double)values[i]).doubleValue();
  return dvalues;
}

/**
 * Get the default string value
 * 
 * @param renderManager
 * @param renderer
 * @return
 */
public final String getStringDefaultValue(RenderManager renderManager, Renderer renderer)
{
  return (String)getDefaultValue(renderManager, renderer);
}

/**
 * Get the default string values
 * 
 * @param renderManager
 * @param renderer
 * @return
 */
public final String[] getStringDefaultValues(RenderManager renderManager, Renderer renderer)
{
  Object[] values = getDefaultValues(renderManager, renderer);
  if (values == null) return null;
  String[] dvalues = new String[values.length];
  for (int i = 0; i < dvalues.length; i++) dvalues[i] = (String)values[i];
  return dvalues;
}

/**
 * Get the default color value
 * 
 * @param renderManager
 * @param renderer
 * @return
 */
public final Color getColorDefaultValue(RenderManager renderManager, Renderer renderer)
{
  return (Color)getDefaultValue(renderManager, renderer);
}

/**
 * Get the default color values
 * 
 * @param renderManager
 * @param renderer
 * @return
 */
public final Color[] getColorDefaultValues(RenderManager renderManager, Renderer renderer)
{
  Object[] values = getDefaultValues(renderManager, renderer);
  if (values == null) return null;
  Color[] dvalues = new Color[values.length];
  for (int i = 0; i < dvalues.length; i++) dvalues[i] = (Color)values[i];
  return dvalues;
}

/**
 * Find the first value range that contains its attribute value
 * 
 * @param renderManager
 * @param attributeDefinitions
 * @param attributes
 * @return
 */
private ValueRange findMatchingValueRange(RenderManager renderManager, AttributeDefinition[] attributeDefinitions,
    Object[] attributes)
{
  int valueRangeCount = valueRanges.size();
  for (int i = 0; i < valueRangeCount; i++)
  {
    ValueRange valueRange = valueRanges.get(i);
    int attributeIndex = valueRange.getAttributeIndex();
    // Ranges are tested in list order and the first one that contains its attribute value wins, so
    // list order resolves overlapping ranges. Each range's attribute index must be valid for both
    // arrays.
    if (valueRange.contains(renderManager, this, attributeDefinitions[attributeIndex], attributes[attributeIndex])) return valueRange;
  }
  return null;
}

/**
 * Join several attribute values in a single string, one per line
 * 
 * @param attributeValues
 * @return
 */
private static String joinValues(Object[] attributeValues)
{
  // Values are trimmed and placed one per line. A null element leaves an empty line, and a null or
  // empty array gives "". For example, {" a ", null, "b"} gives "a\n\nb".
  StringBuilder value = new StringBuilder();
  int attributeCount = (attributeValues == null) ? 0 : attributeValues.length;
  for (int j = 0; j < attributeCount; j++)
  {
    Object attributeValue;
    if (j > 0) value.append('\n');
    if ((attributeValue = attributeValues[j]) != null) value.append(attributeValue.toString().trim());
  }
  return value.toString();
}

/**
 * Get the single parameter value for an object
 * @param renderManager
 * @param renderer
 * @param dataSet
 * @param model
 * @param object
 * @return
 * @throws Exception
 */
public final Object getValue(RenderManager renderManager, Renderer renderer, DataSet dataSet,
    ModelDefinition model, SpatialInformationObject object) throws Exception
{
  if (object == null) throw new RuntimeException("Modifier : Cannot get modifier value without object");
  // use cached value if possible
  if (parameterDescription == null) parameterDescription = renderer.getParameterManager().get(parameterName);
  // The cache holds the parsed default in its own unit. Unit conversion is applied on every call
  // with the given render manager. A null parse result is not cached, so that text is parsed again
  // on each call.
  if (cachedValue == null) cachedValue = parameterDescription.valueFromString(rawDefaultValue);
  Object value = cachedValue;
  // return the default value if the modifier uses no attribute
  if (attributeQuery == null) return processValue(renderManager, parameterDescription, value);
  // return the default value if no attribute definitions are available
  AttributeDefinition[] attributeDefinitions = attributeQuery.getAttributeDefinitions(model);
  if (attributeDefinitions == null) return processValue(renderManager, parameterDescription, value);
  // return the default value if no attributes are available
  Object[][] objectValues = attributeQuery.getAttributes(dataSet, model, object);
  // An empty row array falls back to the default here. In getValues an empty array does not: with
  // ranges the defaults come back, and without ranges an empty array is returned.
  if (objectValues == null || objectValues.length == 0) return processValue(renderManager, parameterDescription, value);
  // takes the first value only if multiple values are selected
  Object[] attributeValues = objectValues[0];
  // interpolate value
  if (valueRanges.size() > 0)
  {
    // return the default value if no value range matches
    ValueRange valueRange = findMatchingValueRange(renderManager, attributeDefinitions, attributeValues);
    if (valueRange == null) return processValue(renderManager, parameterDescription, value);
    int attributeIndex = valueRange.getAttributeIndex();
    // The position of the attribute value within the matched range drives the interpolation
    // between the range's parameter values.
    double position = valueRange.getPosition(renderManager, this, attributeDefinitions[attributeIndex], attributeValues[attributeIndex]);
    value = valueRange.interpolate(parameterDescription, position);
    return processValue(renderManager, parameterDescription, value);
  }
  // no interpolation; convert quantities
  else
  {
    int type = parameterDescription.getType();
    // With no ranges, the first attribute value is converted to the parameter type, and the
    // default is passed as the fallback. Integers are cast in line 961, Doubles in 965, strings
    // come from joinValues in 969 and Colors are cast in 973. Only doubles then go through the
    // unit conversion.
    if (type == 1)
    {
      return ParameterDescription.toIntegerValue(attributeValues[0], (Integer)value);
    }
    else if (type == 2)
    {
      return convertDouble(ParameterDescription.toDoubleValue(attributeValues[0], (Double)value), renderManager);
    }
    else if (type == 3)
    {
      // String parameters join every selected attribute, not just the first one.
      return joinValues(attributeValues);
    }
    else if (type == 4)
    {
      return ParameterDescription.toColorValue(attributeValues[0], (Color)value);
    }
    else throw new RuntimeException("Modifier : Illegal parameter type " + type);
  }
}

/**
 * Get the single parameter value during rendering
 * @param renderer
 * @return
 * @throws Exception
 */
public final Object getRenderValue(RenderObject renderObject, Renderer renderer) throws Exception
{
  return getValue(renderObject.getRenderManager(), renderer, renderObject.getDataSet(),
      renderObject.getModel(), renderObject.getOriginalObject());
}
  
/**
 * Get the single int parameter value for an object
 * @param renderManager
 * @param renderer
 * @param dataSet
 * @param model
 * @param object
 * @return
 * @throws Exception
 */
public final int getIntValue(RenderManager renderManager, Renderer renderer, DataSet dataSet,
    ModelDefinition model, SpatialInformationObject object) throws Exception
{
  Integer value = (Integer)getValue(renderManager, renderer, dataSet,
      model, object);
  // A null value is reported as 0.
  if (value == null) return 0;
  return value.intValue();
}

/**
 * Get the single int parameter value during rendering
 * @param renderer
 * @return
 * @throws Exception
 */
public final int getRenderIntValue(RenderObject renderObject, Renderer renderer) throws Exception
{
  Object value = getRenderValue(renderObject, renderer);
  if (value == null) return 0;
  // A null render value is reported as 0.
  return ((Integer)value).intValue(); 
}

/**
 * Get the single double parameter value for an object
 * @param renderManager
 * @param renderer
 * @param dataSet
 * @param model
 * @param object
 * @return
 * @throws Exception
 */
public final double getDoubleValue(RenderManager renderManager, Renderer renderer, DataSet dataSet,
    ModelDefinition model, SpatialInformationObject object) throws Exception
{
  Double value = (Double)getValue(renderManager, renderer, dataSet,
      model, object);
  // A null value is reported as 0.
  if (value == null) return 0.;
  return value.doubleValue();
}

/**
 * Get the single double parameter value during rendering
 * @param renderer
 * @return
 * @throws Exception
 */
public final double getRenderDoubleValue(RenderObject renderObject, Renderer renderer) throws Exception
{
  Object value = getRenderValue(renderObject, renderer);
  if (value == null) return 0.;
  return ((Double)value).doubleValue(); 
}

/**
 * Get the single String parameter value for an object
 * @param renderManager
 * @param renderer
 * @param dataSet
 * @param model
 * @param object
 * @return
 * @throws Exception
 */
public final String getStringValue(RenderManager renderManager, Renderer renderer, DataSet dataSet,
    ModelDefinition model, SpatialInformationObject object) throws Exception
{
  return (String)getValue(renderManager, renderer, dataSet,
      model, object);
}

/**
 * Get the single String parameter value during rendering
 * @param renderer
 * @return
 * @throws Exception
 */
public final String getRenderStringValue(RenderObject renderObject, Renderer renderer) throws Exception
{
  return (String)getRenderValue(renderObject, renderer); 
}

/**
 * Get the single Color parameter value for an object
 * @param renderManager
 * @param renderer
 * @param dataSet
 * @param model
 * @param object
 * @return
 * @throws Exception
 */
public final Color getColorValue(RenderManager renderManager, Renderer renderer, DataSet dataSet,
    ModelDefinition model, SpatialInformationObject object) throws Exception
{
  return (Color)getValue(renderManager, renderer, dataSet,
      model, object);
}

/**
 * Get the single Color parameter value during rendering
 * @param renderer
 * @return
 * @throws Exception
 */
public final Color getRenderColorValue(RenderObject renderObject, Renderer renderer) throws Exception
{
  return (Color)getRenderValue(renderObject, renderer); 
}

/**
 * Flatten object array values into a single array of parameter values
 * 
 * @param attributeValues
 * @param parameterDescription
 * @return
 */
private static Object[] flattenValues(Object[][] attributeValues, ParameterDescription parameterDescription)
{
  ArrayList<Object> result = new ArrayList<Object>();
  // flatten object arrays
  for (int i = 0; i < attributeValues.length; i++)
  {
    Object[] objectValues = attributeValues[i];
    for (int j = 0; j < attributeValues[i].length; j++)
    {
      Object objectValue  = objectValues[j];
      // A String attribute is kept whole for string parameters (type 3). For any other type it is
      // split into several values with valuesFromString. Values are appended row by row, then
      // column by column.
      if (objectValue instanceof String)
      {
        String value = (String)objectValue;
        if (parameterDescription.getType() == 3) result.add(value);
        else
        {
          // String values are separated into value array
          Object[] pvalues = parameterDescription.valuesFromString(value);
          for (int k = 0; k < pvalues.length; k++) result.add(result.size(), pvalues[k]);
        }
      }
      else
      {
        Object pvalue = parameterDescription.toParameterValue(objectValue);
        // Attribute values that do not convert to a parameter value are skipped, so the result can
        // be shorter than the input.
        if (pvalue == null) continue;
        result.add(result.size(), pvalue);
      }
    }
  }
  // ArrayList.toArray always returns a plain Object[], so callers' instanceof String[] and Color[]
  // checks fail on these results and fall back to copying element by element.
  return result.toArray();
}


/**
 * Get the multiple parameter value for an object
 * @param renderManager
 * @param renderer
 * @param dataSet
 * @param model
 * @param object
 * @return
 * @throws Exception
 */
public final Object[] getValues(RenderManager renderManager, Renderer renderer, DataSet dataSet,
    ModelDefinition model, SpatialInformationObject object) throws Exception
{
  if (object == null) throw new RuntimeException("Modifier : Cannot get modifier values without object");
  if (parameterDescription == null) parameterDescription = renderer.getParameterManager().get(parameterName);
  // get the default values directly from the persistent value, as there is no cached values for multiple values
  Object[] values;
  // String parameters keep the whole raw default as a single element instead of splitting it into
  // several values.
  if (parameterDescription.getType() == 3)
  {
    // string parameters keep the raw value as a single value
    values = new Object[] { rawDefaultValue };
  }
  else values = parameterDescription.valuesFromString(rawDefaultValue);
  // return the default value if the modifier uses no attribute
  if (attributeQuery == null) return processValues(renderManager, parameterDescription, values);
  // return the default value if no attribute definitions are available
  AttributeDefinition[] attributeDefinitions = attributeQuery.getAttributeDefinitions(model);
  if (attributeDefinitions == null) return processValues(renderManager, parameterDescription, values);
  // return the default value if no attributes are available
  Object[][] attributeValues = attributeQuery.getAttributes(dataSet, model, object);
  if (attributeValues == null) return processValues(renderManager, parameterDescription, values);
  // interpolate value
  if (valueRanges.size() > 0)
  {
    // The first attribute row that has a matching range decides the result; later rows are
    // ignored. Without a match in any row, the defaults are returned.
    for (int i = 0; i < attributeValues.length; i++)
    {
      ValueRange valueRange = findMatchingValueRange(renderManager, attributeDefinitions, attributeValues[i]);
      if (valueRange == null) continue;
      // get all available values in the value range
      Object minParameterValue = valueRange.getMinParameter(parameterDescription);
      // convert single values to object values
      if (minParameterValue == null) minParameterValue = new Object[0];
      if (!(minParameterValue instanceof Object[])) minParameterValue = new Object[] { minParameterValue };
      // returns all converted minpvalues
      return processValues(renderManager, parameterDescription, (Object[])minParameterValue);
    }
    // return the default value if no matching value ranges are available
    return processValues(renderManager, parameterDescription, values);
  }
  // no interpolation; convert quantities
  else
  {
    int type = parameterDescription.getType();
    if (type == 1)
    {
      return flattenValues(attributeValues, parameterDescription);
    }
    else if (type == 2)
    {
      // Doubles are converted to the value type and unit only after flattening, so split values
      // are converted as well.
      Object[] renderValues = flattenValues(attributeValues, parameterDescription);
      for (int i = 0; i < renderValues.length; i++)
      {
        renderValues[i] = convertDouble(renderValues[i], renderManager);
      }
      return renderValues;
    }
    else if (type == 3)
    {
      return flattenValues(attributeValues, parameterDescription);
    }
    else if (type == 4)
    {
      return flattenValues(attributeValues, parameterDescription);
    }
    else throw new RuntimeException("Modifier : Illegal parameter type " + type);
  }
}

/**
 * Get the multiple parameter value during rendering
 * @param renderer
 * @return
 * @throws Exception
 */
public final Object[] getRenderValues(RenderObject renderObject, Renderer renderer) throws Exception
{
  return getValues(renderObject.getRenderManager(), renderer, renderObject.getDataSet(),
      renderObject.getModel(), renderObject.getOriginalObject());
}

/**
 * Get the multiple int parameter value during rendering
 * @param renderer
 * @return
 * @throws Exception
 */
public final int[] getRenderIntValues(RenderObject renderObject, Renderer renderer) throws Exception
{
  Object[] values = getRenderValues(renderObject, renderer);
  if (values == null) return null;
  int[] ivalues = new int[values.length];
  for (int i = 0; i < ivalues.length; i++) ivalues[i] = ((Integer)values[i]).intValue();
  return ivalues;
}

/**
 * Get the multiple double parameter value during rendering
 * @param renderer
 * @return
 * @throws Exception
 */
public final double[] getRenderDoubleValues(RenderObject renderObject, Renderer renderer) throws Exception
{
  Object[] values = getRenderValues(renderObject, renderer);
  if (values == null) return null;
  double[] ivalues = new double[values.length];
  for (int i = 0; i < ivalues.length; i++) ivalues[i] = ((Double)values[i]).doubleValue();
  return ivalues;
}

/**
 * Get the multiple String parameter value during rendering
 * @param renderer
 * @return
 * @throws Exception
 */
public final String[] getRenderStringValues(RenderObject renderObject, Renderer renderer) throws Exception
{
  String[] values;
  {
    Object[] renderValues = getRenderValues(renderObject, renderer);
    if (renderValues == null) return null;
    // The values are copied element by element unless the array is already a String[]. A
    // non-String element throws ClassCastException.
    if (!(renderValues instanceof String[]))
    {
      values = new String[renderValues.length];
      for (int i = 0; i < renderValues.length; i++) values[i] = (String)renderValues[i];
    }
    else values = (String[])renderValues;
  }
  // add trailing separators for string labels
  {
    // Separators are appended only when there is exactly one per value. For example, values
    // {"A","B"} with two separators each get their separator's value appended. A mismatched count
    // returns the values without separators.
    String[] separators = null;
    if (attributeQuery != null) separators = attributeQuery.getAttributeSeparators();
    if (separators == null) return values;
    if (separators.length != values.length) return values;
    String[] vvalues = new String[values.length];
    for (int i = 0; i < separators.length; i++) vvalues[i] = values[i] + LabelSeparators.getSeparatorValue(separators[i]);
    return vvalues;
  }
}

/**
 * Get the multiple Color parameter value during rendering
 * @param renderer
 * @return
 * @throws Exception
 */
public final Color[] getRenderColorValues(RenderObject renderObject, Renderer renderer) throws Exception
{
  Object[] values = getRenderValues(renderObject, renderer);
  if (values == null) return null;
  // The array is returned as it is only when it is already a Color[]. Otherwise each element is
  // cast into a new array.
  if (values instanceof Color[]) return (Color[])values;
  Color[] cvalues = new Color[values.length];
  for (int i = 0; i < cvalues.length; i++) cvalues[i] = (Color)values[i];
  return cvalues;
}

/**
 * Add the extent of this render modifier
 * 
 * @param renderExtent
 * @param scalingFactor scaling factor passed to the value ranges
 */
public final void addScaledRenderExtent(RenderExtent renderExtent, double scalingFactor)
{
  // check that the parameter is good
  if (parameterDescription.getType() != 2) throw new RuntimeException("Modifier : Cannot add the render extent of parameter " + parameterDescription);
  // UNSCALED values feed the unscaled extent. Every other value type, including null, feeds the
  // scaled extent.
  boolean checkAll = isUnscaled();
  // check default single value
  Double pd = (Double)getDefaultPValue(parameterDescription);
  if (pd != null)
  {
    // get the default value scaled in its value unit
    pd = new Double(ParameterUnits.toStandardUnit(pd.doubleValue(), valueUnit));
    // add default value extent
    if (checkAll) renderExtent.addUnscaledExtent(pd.doubleValue());
    else renderExtent.addScaledExtent(pd.doubleValue());
  }
  // no attribute query means only static values
  if (attributeQuery == null) return;
  // direct-link parameter: the extent is unknown
  if (valueRanges.size() == 0)
  {
    // A direct link can produce any attribute value, so the extent can only be marked unknown.
    if (checkAll) renderExtent.setUnknownUnscaledExtent();
    else renderExtent.setUnknownScaledExtent();
  }
  else
  {
    for (ValueRange valueRange : valueRanges)
    {
      // add extent of this value range
      valueRange.addRenderExtent(parameterDescription, renderExtent, checkAll, valueUnit, scalingFactor);
    } 
  }
}

/**
 * Add the un-scaled extent of this render modifier
 * 
 * @param renderExtent
 */
public final void addRenderExtent(RenderExtent renderExtent)
{
  // A factor of 1 passes the value ranges through unscaled.
  addScaledRenderExtent(renderExtent, 1.);
}


/**
 * Get the maximum double value
 * 
 * @return
 */
public final double getMaximumDoubleValue()
{
  // check that the parameter is good
  if (parameterDescription.getType() != 2) throw new RuntimeException("Modifier : Cannot get the maximum value of parameter " + parameterDescription);
  // The maximum starts at 0, so the result is never negative. The default is compared as stored,
  // without the unit conversion used for extents.
  MDouble maximum = new MDouble(0.);
  // check default single value
  Double pd = (Double)getDefaultPValue(parameterDescription);
  if (pd != null && pd.doubleValue() > maximum.get()) maximum.set(pd.doubleValue());
  // no attribute query means only static values
  if (attributeQuery == null) return maximum.get();
  // direct-link parameters cannot get the maximum value
  if (valueRanges.size() == 0) throw new RuntimeException("Modifier : Cannot get the maximum value of direct-link parameter " + parameterDescription);
  else
  {
    // check all value ranges
    for (ValueRange valueRange : valueRanges)
    {
      // update maximum
      valueRange.getMaximumDoubleValue(parameterDescription, maximum);
    } 
  }
  return maximum.get();
}

/**
 * Check if this modifier always returns boolean false
 * 
 * @return
 */
public final boolean isBooleanFalse()
{
  // check that the parameter is good
  if (parameterDescription.getType() != 1) throw new RuntimeException("Modifier : Cannot check for boolean false on parameter " + parameterDescription);
  // test default value and exit on first non-false value
  Integer pd = (Integer)getDefaultPValue(parameterDescription);
  // A null default counts as false. Any non-zero default makes the result false at once.
  if (pd != null && pd.intValue() != 0) return false;
  // no attribute query means only static values
  if (attributeQuery == null) return true;
  // direct-link parameters may return any value
  if (valueRanges.size() == 0) return false;
  else
  {
    // check all value ranges, exit on first non-false value
    for (ValueRange valueRange : valueRanges)
    {
      if (!valueRange.isBooleanFalse(parameterDescription)) return false;
    } 
  }
  return true;
}

/**
 * Copy a modifier without its attribute query and value ranges
 * 
 * @return
 */
public final Modifier copyDefault()
{
  // The copy shares the description and the cached value object. A cached array is not duplicated.
  // It starts with no query and empty lists.
  Modifier modifier = new Modifier(parameterDescription, parameterName, valueType, valueUnit, rawDefaultValue);
  modifier.cachedValue = cachedValue;
  return modifier;
}

/**
 * Copy a modifier
 * 
 * @return
 */
public final Modifier copy()
{
  Modifier modifier = copyDefault();
  // copy attribute query
  if (this.attributeQuery != null) modifier.attributeQuery = this.attributeQuery.copy();
  // copy value ranges
  for (int valueRangeIndex = 0; valueRangeIndex < this.valueRanges.size(); valueRangeIndex++)
  {
    modifier.valueRanges.add(this.valueRanges.get(valueRangeIndex).copy());
  }
  // copy value labels
  for (int valueLabelIndex = 0; valueLabelIndex < this.valueLabels.size(); valueLabelIndex++)
  {
    modifier.valueLabels.add(this.valueLabels.get(valueLabelIndex).copy());
  }
  return modifier;
}

/**
 * Create a modifier using parameter name and value
 * 
 * @param parameterManager
 * @param parameterName
 * @param value
 * @return
 */
public static Modifier createModifier(ParameterManager parameterManager,
    String parameterName, Object value)
{
  ParameterDescription parameterDescription = parameterManager.get(parameterName);
  // A null value falls back to the description's own defaults, either single or multiple.
  if (value == null) return createDefault(parameterDescription);
  return create(parameterDescription, value);
}

/**
 * Create an int modifier using parameter name and value
 * 
 * @param parameterManager
 * @param parameterName
 * @param value
 * @return
 */
public static Modifier createIntModifier(ParameterManager parameterManager,
    String parameterName, int value)
{
  // The int is boxed to Integer before it reaches create.
  Modifier modifier = createModifier(parameterManager, parameterName, value);
  return modifier;
}

/**
 * Create a double modifier using parameter name and value
 * 
 * @param parameterManager
 * @param parameterName
 * @param valueType
 * @param valueUnit
 * @param value
 * @return
 */
public static Modifier createDoubleModifier(ParameterManager parameterManager,
    String parameterName, String valueType, String valueUnit, double value)
{
  // The value is boxed to Double, and the type and unit are set after creation, replacing those
  // copied from the description.
  Modifier modifier = createModifier(parameterManager, parameterName, value);
  modifier.setValueType(valueType);
  modifier.setValueUnit(valueUnit);
  return modifier;
}

/**
 * Create a color modifier using parameter name and value
 * 
 * @param parameterManager
 * @param parameterName
 * @param value
 * @return
 */
public static Modifier createColorModifier(ParameterManager parameterManager,
    String parameterName, Color value)
{
  Modifier modifier = createModifier(parameterManager, parameterName, value);
  return modifier;
}

/**
 * Create a string modifier using parameter name and value
 * 
 * @param parameterManager
 * @param parameterName
 * @param value
 * @return
 */
public static Modifier createStringModifier(ParameterManager parameterManager,
    String parameterName, String value)
{
  Modifier modifier = createModifier(parameterManager, parameterName, value);
  return modifier;
}


/**
 * Wrap an integer value in a Modifier
 * 
 * @param parameterDescription
 * @param value
 * @return
 */
public static Modifier wrapInteger(ParameterDescription parameterDescription, Integer value)
{
  // Wrapped modifiers have no value type or unit, so isUnscaled is false and conversions use null
  // type and unit. The original object is cached so the matching unwrap returns it without
  // parsing.
  Modifier modifier = new Modifier(
      parameterDescription,
      parameterDescription.getName(),
      null, null,
      parameterDescription.valueToString(value));
  modifier.cachedValue = value;
  return modifier;
}

/**
 * Wrap integer values in a Modifier
 * 
 * @param parameterDescription
 * @param values
 * @return
 */
public static Modifier wrapIntegers(ParameterDescription parameterDescription, Integer[] values)
{
  Modifier modifier = new Modifier(
      parameterDescription,
      parameterDescription.getName(),
      null, null,
      parameterDescription.valuesToString(values));
  modifier.cachedValue = values;
  return modifier;
}

/**
 * Wrap a double value in a Modifier
 * 
 * @param parameterDescription
 * @param value
 * @return
 */
public static Modifier wrapDouble(ParameterDescription parameterDescription, Double value)
{
  Modifier modifier = new Modifier(
      parameterDescription,
      parameterDescription.getName(),
      null, null,
      parameterDescription.valueToString(value));
  modifier.cachedValue = value;
  return modifier;
}

/**
 * Wrap double values in a Modifier
 * 
 * @param parameterDescription
 * @param values
 * @return
 */
public static Modifier wrapDoubles(ParameterDescription parameterDescription, Double[] values)
{
  Modifier modifier = new Modifier(
      parameterDescription,
      parameterDescription.getName(),
      null, null,
      parameterDescription.valuesToString(values));
  modifier.cachedValue = values;
  return modifier;
}

/**
 * Wrap a color value in a Modifier
 * 
 * @param parameterDescription
 * @param value
 * @return
 */
public static Modifier wrapColor(ParameterDescription parameterDescription, Color value)
{
  Modifier modifier = new Modifier(
      parameterDescription,
      parameterDescription.getName(),
      null, null,
      parameterDescription.valueToString(value));
  modifier.cachedValue = value;
  return modifier;
}

/**
 * Wrap color values in a Modifier
 * 
 * @param parameterDescription
 * @param values
 * @return
 */
public static Modifier wrapColors(ParameterDescription parameterDescription, Color[] values)
{
  Modifier modifier = new Modifier(
      parameterDescription,
      parameterDescription.getName(),
      null, null,
      parameterDescription.valuesToString(values));
  modifier.cachedValue = values;
  return modifier;
}

/**
 * Wrap a string value in a Modifier
 * 
 * @param parameterDescription
 * @param value
 * @return
 */
public static Modifier wrapString(ParameterDescription parameterDescription, String value)
{
  Modifier modifier = new Modifier(
      parameterDescription,
      parameterDescription.getName(),
      null, null, 
      parameterDescription.valueToString(value));
  modifier.cachedValue = value;
  return modifier;
}

/**
 * Wrap string values in a Modifier
 * 
 * @param parameterDescription
 * @param values
 * @return
 */
public static Modifier wrapStrings(ParameterDescription parameterDescription, String[] values)
{
  Modifier modifier = new Modifier(
      parameterDescription,
      parameterDescription.getName(),
      null, null,
      parameterDescription.valuesToString(values));
  modifier.cachedValue = values;
  return modifier;
}

/**
 * Unwrap an integer value from a Modifier
 * 
 * @return
 */
public final Integer unwrapInteger()
{
  // This returns null when the cache was never filled or has been cleared. It throws
  // ClassCastException when the cached value has another type.
  return (Integer)cachedValue;
}

/**
 * Unwrap integer values from a Modifier
 * 
 * @return
 */
public final Integer[] unwrapIntegers()
{
  return (Integer[])cachedValue;
}

/**
 * Unwrap a double value from a Modifier
 * 
 * @return
 */
public final Double unwrapDouble()
{
  return (Double)cachedValue;
}

/**
 * Unwrap double values from a Modifier
 * 
 * @return
 */
public final Double[] unwrapDoubles()
{
  return (Double[])cachedValue;
}

/**
 * Unwrap a color value from a Modifier
 * 
 * @return
 */
public final Color unwrapColor()
{
  return (Color)cachedValue;
}

/**
 * Unwrap color values from a Modifier
 * 
 * @return
 */
public final Color[] unwrapColors()
{
  return (Color[])cachedValue;
}

/**
 * Unwrap a string value from a Modifier
 * 
 * @return
 */
public final String unwrapString()
{
  return (String)cachedValue;
}

/**
 * Unwrap string values from a Modifier
 * 
 * @return
 */
public final String[] unwrapStrings()
{
  return (String[])cachedValue;
}

/**
 * Get color component values from a color list; missing colors are fully transparent
 * @param colors
 * @param count
 * @return
 */
public static float[] getColorComponentsRGBA(Color[] colors, int count)
{
  // Four floats are produced per color in RGBA order. Indices past the end of colors give 0 in
  // every component, which is transparent black. Colors beyond count are ignored.
  float[] componentsRGBA = new float[count << 2];
  int r, g, b, a;
  for (int i = 0; i < count; i++)
  {
    int argb = ((i < colors.length) ? colors[i].getRGB() : 0);
    // The unsigned shift keeps alpha in 0..255. A signed shift would make alpha negative whenever
    // it is 128 or more.
    a = (argb >>> 24);
    r = (argb >> 16) & 0xFF;
    g = (argb >> 8) & 0xFF;
    b = argb & 0xFF;
    // For example, Color(255,128,0,255) has getRGB 0xFFFF8000, which gives 1.0, 0.502, 0.0, 1.0.
    componentsRGBA[(i << 2) + 0] = r / 255.f;
    componentsRGBA[(i << 2) + 1] = g / 255.f;
    componentsRGBA[(i << 2) + 2] = b / 255.f;
    componentsRGBA[(i << 2) + 3] = a / 255.f;
  }
  return componentsRGBA;
}


/**
 * Convert to string
 */
@Override
public final String toString()
{
  StringBuilder s = new StringBuilder();
  s.append("[Modifier");
  s.append(":" + "parameter='"); s.append(parameterName);
  s.append("',defaultvalue="); 
  // For example, parameter Width with type SCALED, raw value 2 and unit MM gives
  // "[Modifier:parameter='Width',defaultvalue=SCALED:2(MM)]".
  if (valueType != null) s.append(valueType + ":");
  s.append(rawDefaultValue); 
  if (valueUnit != null) s.append("(" + valueUnit + ")");
  if (attributeQuery != null)
  { 
    s.append(",query=");
    s.append(attributeQuery.toString());
  }
  // valueRanges is null while newDataObject's initializer runs, so this check keeps toString
  // usable at that point.
  if (valueRanges != null && valueRanges.size() > 0) { 
    s.append(",valueranges=");
    for (int i = 0; i < valueRanges.size(); i++)
    {
      if (i > 0) s.append(",");
      s.append(valueRanges.get(i).toString());
    }
  }
  s.append("]");
  return s.toString();
}

}
