package com.torvibex.app.edl.util;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.dataobject.standard.ByteArrayDataObject;
import com.torvibex.tool.dataobject.standard.DataObjectList;
import com.torvibex.tool.dataobject.standard.DateDataObject;
import com.torvibex.tool.dataobject.standard.DateTimeDataObject;
import com.torvibex.tool.dataobject.standard.DoubleArrayDataObject;
import com.torvibex.tool.dataobject.standard.IntArrayDataObject;
import com.torvibex.tool.dataobject.standard.LongArrayDataObject;
import com.torvibex.tool.dataobject.standard.PropertiesDataObject;
import com.torvibex.tool.dataobject.standard.StringArrayDataObject;
import com.torvibex.tool.dataobject.standard.VariantDataObject;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.table.ColumnDefinition;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/************************************************************************
 * A generic object with no fixed definition.
 */
public final class DataObject implements I_DataObject
{
  // Object properties.
  private final static DataPropertyDefinition itemProperty
    = new DataPropertyDefinition("Item", "i", I_DataObject.class.getName(), true); // 0

  private final static DataPropertyDefinition[] itemProperties = new DataPropertyDefinition[]
  {
    itemProperty, // 0
  };

  /**
  * Constructor from length.
  *
  * @param length     Array length.
  */
  public DataObject(int length)
  {
    // All values are null by default.
    values = new Object[length];
  }

  /**
  * Constructor for a single value.
  *
  * @param value      Value.
  */
  public DataObject(Object value)
  {
    // Overloads are chosen by static type. An argument typed Object[] reaches the array
    // constructor and is spread over several slots, while one typed Object is kept whole in a
    // single slot.
    this(new Object[]{value});
  }

  /**
  * Constructor from array.
  *
  * @param array              Array values.
  */
  public DataObject(Object[] array)
  {
    // The caller's array is copied, not kept. Each element goes through setObject, so an
    // unsupported element type throws IllegalArgumentException part way through the loop.
    values = new Object[array.length];

    for (int c = 0; c < array.length; c++)
    {
      setObject(c, array[c]);
    }
  }

  /**
  * Constructor from an initializer.
  *
  * @param initializer      Initializer.
  */
  public DataObject(I_DataObjectInitializer initializer)
    throws Exception
  {
    // values stays null until the initializer sets the item property; this constructor allocates
    // nothing itself.
    initializer.setPropertyValues(this);
  }

  /**
  * Gets the property definitions.
  *
  * @return         Definitions.
  */
  public final DataPropertyDefinitionList getPropertyDefinitions()
  {
    return new DataPropertyDefinitionList(0, itemProperties, null, null);
  }

  /**
  * Wraps a value in an interface.
  *
  * @param value      Input value.
  * @return           Wrapped value.
  */
  static I_DataObject wrapValue(Object value)
  {
    // Boxed primitives and strings become VariantDataObject, and a Date becomes
    // DateTimeDataObject. DataObject, DataObjectMap and any other I_DataObject pass through
    // unchanged, and null stays null.
    Object wrappedValue;

    if (value == null)
    {
      wrappedValue = null;
    }
    else if (value instanceof Boolean)
    {
      wrappedValue = new VariantDataObject((Boolean)value);
    }
    else if (value instanceof Byte)
    {
      wrappedValue = new VariantDataObject((Byte)value);
    }
    else if (value instanceof Short)
    {
      wrappedValue = new VariantDataObject((Short)value);
    }
    else if (value instanceof Integer)
    {
      wrappedValue = new VariantDataObject((Integer)value);
    }
    else if (value instanceof Long)
    {
      wrappedValue = new VariantDataObject((Long)value);
    }
    else if (value instanceof Float)
    {
      wrappedValue = new VariantDataObject((Float)value);
    }
    else if (value instanceof Double)
    {
      wrappedValue = new VariantDataObject((Double)value);
    }
    else if (value instanceof Character)
    {
      wrappedValue = new VariantDataObject((Character)value);
    }
    else if (value instanceof String)
    {
      wrappedValue = new VariantDataObject((String)value);
    }
    else if (value instanceof Date)
    {
      wrappedValue = new DateTimeDataObject((Date)value);
    }
    else if (value instanceof Properties)
    {
      wrappedValue = new PropertiesDataObject((Properties)value);
    }
    else if (value instanceof DataObject)
    {
      wrappedValue = (DataObject)value;
    }
    else if (value instanceof DataObjectMap)
    {
      wrappedValue = (DataObjectMap)value;
    }
    else if (value instanceof byte[])
    {
      wrappedValue = new ByteArrayDataObject((byte[])value);
    }
    else if (value instanceof int[])
    {
      wrappedValue = new IntArrayDataObject((int[])value);
    }
    else if (value instanceof long[])
    {
      wrappedValue = new LongArrayDataObject((long[])value);
    }
    else if (value instanceof double[])
    {
      wrappedValue = new DoubleArrayDataObject((double[])value);
    }
    else if (value instanceof String[])
    {
      wrappedValue = new StringArrayDataObject((String[])value);
    }
    else if (value instanceof DataObject[])
    {
      // DataObject[] and DataObjectMap[] are tested before I_DataObject[] so that each reaches its
      // own DataObjectList constructor overload.
      wrappedValue = new DataObjectList((DataObject[])value);
    }
    else if (value instanceof DataObjectMap[])
    {
      wrappedValue = new DataObjectList((DataObjectMap[])value);
    }
    else if (value instanceof I_DataObject)
    {
      wrappedValue = (I_DataObject)value;
    }
    else if (value instanceof I_DataObject[])
    {
      wrappedValue = new DataObjectList((I_DataObject[])value);
    }
    else
    {
      // Only the types tested above can be exported. A slot that setObject accepted but that has
      // no branch here makes reading the item property throw. Examples are a float[], a boolean[]
      // or a plain Object[].
      throw new RuntimeException("DataObject : Unsupported object class '" + value.getClass().getName() + "'");
    }

    return (I_DataObject)wrappedValue;
  }

  /**
  * Unwraps a value from an interface.
  *
  * @param value      Wrapped value.
  * @return           Unwrapped object.
  */
  static Object unwrapValue(I_DataObject value)
  {
    // DateDataObject and DateTimeDataObject both unwrap to a Date. Any I_DataObject type not
    // listed here is returned as it is.
    Object unwrappedValue;

    if (value == null)
    {
      unwrappedValue = null;
    }
    else if (value instanceof VariantDataObject)
    {
      unwrappedValue = ((VariantDataObject)value).getValue();
    }
    else if (value instanceof DateDataObject)
    {
      unwrappedValue = ((DateDataObject)value).getDate();
    }
    else if (value instanceof DateTimeDataObject)
    {
      unwrappedValue = ((DateTimeDataObject)value).getDate();
    }
    else if (value instanceof PropertiesDataObject)
    {
      unwrappedValue = ((PropertiesDataObject)value).getProperties();
    }
    else if (value instanceof DataObject)
    {
      unwrappedValue = (DataObject)value;
    }
    else if (value instanceof DataObjectMap)
    {
      unwrappedValue = (DataObjectMap)value;
    }
    else if (value instanceof ByteArrayDataObject)
    {
      unwrappedValue = ((ByteArrayDataObject)value).getArray();
    }
    else if (value instanceof IntArrayDataObject)
    {
      unwrappedValue = ((IntArrayDataObject)value).getArray();
    }
    else if (value instanceof LongArrayDataObject)
    {
      unwrappedValue = ((LongArrayDataObject)value).getArray();
    }
    else if (value instanceof DoubleArrayDataObject)
    {
      unwrappedValue = ((DoubleArrayDataObject)value).getArray();
    }
    else if (value instanceof StringArrayDataObject)
    {
      unwrappedValue = ((StringArrayDataObject)value).getArray();
    }
    else if (value instanceof DataObjectList)
    {
      unwrappedValue = ((DataObjectList)value).getList();
    }
    else
    {
      unwrappedValue = value;
    }

    return unwrappedValue;
  }

  /**
  * Gets a property value.
  *
  * @param property   Property.
  * @param setter     Setter.
  */
  public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter setter)
    throws PropertyNotFoundException
  {
    // Properties are matched by identity, so only the static itemProperty instance is recognised.
    // An equal definition built elsewhere throws PropertyNotFoundException.
    if (property == itemProperty)
    {
      final Object[] originalValues = values;
      I_DataObject[] wrappedValues = null; 

      if (originalValues == null)
      {
        wrappedValues = null;
      }
      else
      {
        wrappedValues = new I_DataObject[originalValues.length];

        for (int c = 0; c < originalValues.length; c++)
        {
          // Each slot is wrapped on its own. A null slot stays a null entry, and an unsupported
          // slot type throws RuntimeException from wrapValue.
          final I_DataObject wrappedValue = wrapValue(originalValues[c]);
          wrappedValues[c] = wrappedValue;
        }
      }

      setter.setObjects(wrappedValues);
    }
    else
    {
      throw new PropertyNotFoundException(property);
    }
  }

  /**
  * Sets a property value.
  *
  * @param property   Property.
  * @param getter     Getter.
  */
  public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter getter)
    throws PropertyNotFoundException, InvalidPropertyValueException
  {
    if (property == itemProperty)
    {
      final I_DataObject[] wrappedValues = getter.getObjects();
      Object[] originalValues = null;

      if (wrappedValues == null)
      {
        originalValues = null;
      }
      else
      {
        // The received array replaces values entirely, so the length follows the incoming data. A
        // null result sets values to null.
        originalValues = new Object[wrappedValues.length];

        for (int c = 0; c < wrappedValues.length; c++)
        {
          final I_DataObject wrappedValue = wrappedValues[c];
          final Object originalValue = unwrapValue(wrappedValue);
          originalValues[c] = originalValue;
        }
      }

      // Unwrapped values are stored directly and do not pass through the setObject type check.
      values = originalValues;
    }
    else
    {
      throw new PropertyNotFoundException(property);
    }
  }

  /**
  * Gets the length of the array.
  *
  * @return      Array length.
  */
  public final int size()
  {
    return values.length;
  }

  /**
  * Gets the array.
  *
  * @return      Array.
  */
  public final Object[] toArray()
  {
    // This returns the internal array itself. Writes to it change this object and skip the type
    // check in setObject.
    return values;
  }

  /**
  * Gets the values as an arrayList.
  *
  * @return      ArrayList.
  */
  public final ArrayList toArrayList()
  {
    final ArrayList arrayList = new ArrayList(values.length);

    for (int c = 0; c < values.length; c++)
    {
      arrayList.add(values[c]);
    }

    return arrayList;
  }

  /**
  * Checks if the value is null.
  *
  * @param index       Index.
  * @return            Value.
  */
  public final boolean isNull(int index)
  {
    if (values[index] == null)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
  * Gets a boolean.
  *
  * @param index       Index.
  * @return            Value.
  */
  public final boolean getBoolean(int index)
  {
    // Typed getters unbox with a cast. A null slot throws NullPointerException, and a slot of
    // another boxed type throws ClassCastException, so an Integer slot cannot be read with
    // getLong. Call isNull first where a slot may be empty.
    return ((Boolean)values[index]).booleanValue();
  }

  /**
  * Sets a boolean.
  *
  * @param index       Index.
  * @param value       Value.
  */
  public final void setBoolean(int index, boolean value)
  {
    // Primitive setters autobox, so the slot holds the wrapper type that the matching getter casts
    // to.
    values[index] = value;
  }
  
  /**
  * Sets a boolean.
  *
  * @param index       Index.
  * @param value       Value.
  */
  public final void setBoolean(int index, Boolean value)
  {
    values[index] = value;
  }
  
  /**
  * Gets a byte.
  *
  * @param index       Index.
  * @return            Value.
  */
  public final byte getByte(int index)
  {
    return ((Byte)values[index]).byteValue();
  }

  /**
  * Sets a byte.
  *
  * @param index       Index.
  * @param value       Value.
  */
  public final void setByte(int index, byte value)
  {
    values[index] = value;
  }
  
  /**
  * Sets a byte.
  *
  * @param index       Index.
  * @param value       Value.
  */
  public final void setByte(int index, Byte value)
  {
    values[index] = value;
  }
    
  /**
  * Gets a short.
  *
  * @param index       Index.
  * @return            Value.
  */
  public final short getShort(int index)
  {
    return ((Short)values[index]).shortValue();
  }

  /**
  * Sets a short.
  *
  * @param index       Index.
  * @param value       Value.
  */
  public final void setShort(int index, short value)
  {
    values[index] = value;
  }
  
  /**
  * Sets a short.
  *
  * @param index       Index.
  * @param value       Value.
  */
  public final void setShort(int index, Short value)
  {
    values[index] = value;
  }
  
  /**
  * Gets an integer.
  *
  * @param index       Index.
  * @return            Value.
  */
  public final int getInt(int index)
  {
    return ((Integer)values[index]).intValue();
  }

  /**
  * Sets an integer.
  *
  * @param index       Index.
  * @param value       Value.
  */
  public final void setInt(int index, int value)
  {
    values[index] = value;
  }
  
  /**
  * Sets an integer.
  *
  * @param index       Index.
  * @param value       Value.
  */
  public final void setInt(int index, Integer value)
  {
    values[index] = value;
  }
  
  /**
  * Gets a long.
  *
  * @param index       Index.
  * @return            Value.
  */
  public final long getLong(int index)
  {
    return ((Long)values[index]).longValue();
  }

  /**
  * Sets a long.
  *
  * @param index       Index.
  * @param value       Value.
  */
  public final void setLong(int index, long value)
  {
    values[index] = new Long(value);
  }
  
  /**
  * Sets a long.
  *
  * @param index       Index.
  * @param value       Value.
  */
  public final void setLong(int index, Long value)
  {
    values[index] = value;
  }
  
  /**
  * Gets a float.
  *
  * @param index       Index.
  * @return            Value.
  */
  public final float getFloat(int index)
  {
    return ((Float)values[index]).floatValue();
  }

  /**
  * Sets a float.
  *
  * @param index       Index.
  * @param value       Value.
  */
  public final void setFloat(int index, float value)
  {
    values[index] = value;
  }
  
  /**
  * Sets a float.
  *
  * @param index       Index.
  * @param value       Value.
  */
  public final void setFloat(int index, Float value)
  {
    values[index] = value;
  }
  
  /**
  * Gets a double.
  *
  * @param index       Index.
  * @return            Value.
  */
  public final double getDouble(int index)
  {
    return ((Double)values[index]).doubleValue();
  }

  /**
  * Sets a double.
  *
  * @param index       Index.
  * @param value       Value.
  */
  public final void setDouble(int index, double value)
  {
    values[index] = value ;
  }
  
  /**
  * Sets a double.
  *
  * @param index       Index.
  * @param value       Value.
  */
  public final void setDouble(int index, Double value)
  {
    values[index] = value ;
  }
  
  /**
  * Gets a character.
  * 
  * @param index      Index.
  * @return           Character.
  */
  public final char getChar(int index)
  {
    return ((Character)values[index]).charValue();
  }
  
  /**
  * Sets a character.
  *
  * @param index      Index.
  * @param charValue  Character value.
  */
  public final void setChar(int index, char charValue)
  {
    values[index] = charValue;
  }
  
  /**
  * Sets a character.
  *
  * @param index      Index.
  * @param charValue  Character value.
  */
  public final void setChar(int index, Character charValue)
  {
    values[index] = charValue;
  }
    
  /**
  * Gets an string value.
  *
  * @param index       Index.
  * @return            Value.
  */
  public final String getString(int index)
  {
    return (String)values[index];
  }

  /**
  * Sets a string.
  *
  * @param index       Index.
  * @param value       Value.
  */
  public final void setString(int index, String value)
  {
    values[index] = value ;
  }
  
  /**
  * Gets a date.
  * 
  * @param index      Index.
  * @return           Date.
  */
  public final Date getDate(int index)
  {
    return (Date)values[index];
  }

  /**
  * Sets a date.
  * 
  * @param index      Index.
  * @param date       Date.
  */
  public final void setDate(int index, Date date)
  {
    values[index] = date;
  }
  
  /**
  * Gets a properties value.
  *
  * @param index       Index.
  * @return            Value.
  */
  public final Properties getProperties(int index)
  {
    return (Properties)values[index];
  }

  /**
  * Sets a properties.
  *
  * @param index       Index.
  * @param value       Value.
  */
  public final void setProperties(int index, Properties value)
  {
    values[index] = value ;
  }

  /**
  * Gets a DataObject.
  * 
  * @param index      Index.
  * @return           Value.
  */
  public final DataObject getDataObject(int index)
  {
    return (DataObject)values[index];
  }

  /**
  * Sets a DataObject.
  * 
  * @param index      Index.
  * @param value      Value.
  */
  public final void setDataObject(int index, DataObject value)
  {
    values[index] = value;
  }
 
  /**
  * Gets a DataObjectMap.
  * 
  * @param index      Index.
  * @return           Value.
  */
  public final DataObjectMap getDataObjectMap(int index)
  {
    return (DataObjectMap)values[index];
  }

  /**
  * Sets a DataObjectMap.
  * 
  * @param index      Index.
  * @param value      Value.
  */
  public final void setDataObjectMap(int index, DataObjectMap value)
  {
    values[index] = value;
  }
 
  /**
  * Gets an I_DataObject.
  * 
  * @param index      Index.
  * @return           Value.
  */
  public final I_DataObject getIDataObject(int index)
  {
    return (I_DataObject)values[index];
  }

  /**
  * Sets a I_DataObject.
  * 
  * @param index      Index.
  * @param value      Value.
  */
  public final void setIDataObject(int index, I_DataObject value)
  {
    values[index] = value;
  }
 
 /**
  * Checks if the object is an array.
  * 
  * @param object     Object.
  * @return           True if an array.
  */
  private static boolean isArray(Object object)
  {
    // Every reference array is an Object[], so the final branch alone already accepts the
    // reference array types listed before it. Primitive arrays need their own tests because they
    // are not Object[]. null gives false.
    boolean yes = false;

    if (object == null)
    {
      yes = false;
    }
    else if (object instanceof boolean[])
    {
      yes = true;
    }
    else if (object instanceof byte[])
    {
      yes = true;
    }
    else if (object instanceof short[])
    {
      yes = true;
    }
    else if (object instanceof int[])
    {
      yes = true;
    }
    else if (object instanceof long[])
    {
      yes = true;
    }
    else if (object instanceof float[])
    {
      yes = true;
    }
    else if (object instanceof double[])
    {
      yes = true;
    }
    else if (object instanceof char[])
    {
      yes = true;
    }
    else if (object instanceof Boolean[])
    {
      yes = true;
    }
    else if (object instanceof Byte[])
    {
      yes = true;
    }
    else if (object instanceof Short[])
    {
      yes = true;
    }
    else if (object instanceof Integer[])
    {
      yes = true;
    }
    else if (object instanceof Long[])
    {
      yes = true;
    }
    else if (object instanceof Float[])
    {
      yes = true;
    }
    else if (object instanceof Double[])
    {
      yes = true;
    }
    else if (object instanceof Character[])
    {
      yes = true;
    }
    else if (object instanceof String[])
    {
      yes = true;
    }
    else if (object instanceof Properties[])
    {
      yes = true;
    }
    else if (object instanceof DataObject[])
    {
      yes = true;
    }
    else if (object instanceof I_DataObject[])
    {
      yes = true;
    }
    else if (object instanceof Object[])
    {
      yes = true;
    }

    return yes;
  }

  /**
  * Gets an array.
  *
  * @param index       Index.
  * @return            Array.
  */
  public final Object getArray(int index)
  {
    // The slot is returned without any check, so this also returns non-array values and null.
    return values[index];
  }
    
  /**
  * Gets an Object array.
  * 
  * @param index      Index.
  * @return           Array.
  */
  public final Object[] getObjectArray(int index)
  {
    // The cast throws ClassCastException for primitive arrays such as int[], since they are not
    // Object[].
    return (Object[])values[index];
  }

  /**
  * Gets the length of an Object array.
  * 
  * @param index      Index.
  * @return           Array length.
  */
  public final int getObjectArrayLength(int index)
  {
    final Object[] array = getObjectArray(index);
    return array.length;
  }
  
  /**
  * Gets an Object array into a pre-existing array of the correct size.
  *
  * @param index       Index.
  * @param buffer      Buffer.
  * @return            Array.
  */
  public final Object[] getObjectArray(int index, Object[] buffer)
  {
    // The buffer must have exactly the source length. The copy is shallow, so the elements are
    // shared, not cloned.
    final Object[] src = getObjectArray(index);

    if (src.length != buffer.length)
    {
      throw new RuntimeException("DataObject : Source(" + src.length + ") and target(" + buffer.length + ") lengths differ");
    }
    else
    {
      System.arraycopy(src, 0, buffer, 0, src.length);
    }

    return buffer;
  }
  
  /**
  * Sets an array.
  *
  * @param index       Index.
  * @param array       Array.
  */
  public final void setArray(int index, Object array)
  {
    // array must be a non-null array of a type recognised by isArray; any other value throws
    // RuntimeException.
    if (! isArray(array))
    {
      throw new RuntimeException("DataObject : Incorrect array object " + array.getClass().getName());
    }
    else
    {
      values[index] = array;
    }
  }

  /**
  * Gets a value as an object.
  *
  * @param index       Position in the array.
  * @return            Value.
  */
  public final Object getObject(int index)
  {
    return values[index];
  }

  /**
  * Sets a value as an object.
  *
  * @param index       Index.
  * @param value       Value.
  */
  public final void setObject(int index, Object value)
  {
    // Accepted values are the boxed primitives, String, Date, Properties, any I_DataObject and the
    // arrays recognised by isArray. DataObject and DataObjectMap are also I_DataObject. null is
    // accepted and empties the slot.
    if ((value instanceof Boolean)
     || (value instanceof Byte)
     || (value instanceof Short)
     || (value instanceof Integer)
     || (value instanceof Long)
     || (value instanceof Float)
     || (value instanceof Double)
     || (value instanceof Character) // CHAR
     || (value instanceof String)
     || (value instanceof Date) // DATE
     || (value instanceof Properties) // PROPERTIES
     || (value instanceof DataObject)
     || (value instanceof DataObjectMap)
     || (value instanceof I_DataObject)
     || isArray(value)
     || (value == null))
    {
      values[index] = value;
    }
    else
    {
      throw new IllegalArgumentException("DataObject : Cannot store objects of class " + value.getClass().getName());
    }
  }

  /**
  * Returns a character representation of an array.
  *
  * @return      String.
  */
  @Override
  public final String toString()
  {
    final StringBuffer buffer = new StringBuffer();
    buffer.append("[");

    for (int c = 0; c < values.length; c++)
    {
      if (c > 0)
      {
        buffer.append(',');
      }

      // Strings are quoted so they can be told apart from other values. For example, {1, "a",
      // null} prints as [1,'a',null].
      if (values[c] instanceof String)
      {
        buffer.append('\'');
      }

      buffer.append(values[c]);

      if (values[c] instanceof String)
      {
        buffer.append('\'');
      }
    }

    buffer.append(']');

    return buffer.toString();
  }

  /**
  * Encodes ItemHolder.
  *
  * @param itemHolder     Item holder.
  * @return               Encoded object.
  */
  public static DataObject encodeItemHolder(ItemHolder itemHolder)
  {
    // The layout is [0] the held object and [1] the title, and decodeItemHolder reads the same
    // positions. The held object passes through setObject, so it must be a storable type.
    final Object[] values = new Object[]
    {
      itemHolder.getObject(), itemHolder.getTitle()
    };

    return new DataObject(values);
  }

  /**
  * Decodes ItemHolder.
  *
  * @param input      Encoded object.
  * @return           Item holder.
  */
  public static ItemHolder decodeItemHolder(DataObject input)
  {
    // Slot 1 is cast to String, so the title must have been stored as a String or null.
    final ItemHolder itemHolder = new ItemHolder(input.getObject(0), input.getString(1));

    return itemHolder;
  }

  /**
  * Encodes a column definition.
  *
  * @param columnDef     Column definition.
  * @return              Encoded object.
  */
  public static DataObject encodeColumnDefinition(ColumnDefinition columnDef)
  {
    // The layout is [0] name, [1] type, [2] length and [3] format. Type and length are boxed as
    // Integer because decodeColumnDefinition reads them with getInt, which casts to Integer.
    final Object[] values = new Object[]
    {
      columnDef.getName(), new Integer(columnDef.getType()), new Integer(columnDef.getLength()), columnDef.getFormat()
    };

    return new DataObject(values);
  }

  /**
  * Decodes a column definition.
  *
  * @param input       Encoded object.
  * @return            Column definition.
  */
  public static ColumnDefinition decodeColumnDefinition(DataObject input)
  {
    // The positions must match encodeColumnDefinition; a null type or length slot throws
    // NullPointerException when unboxed.
    final ColumnDefinition columnDef = new ColumnDefinition(input.getString(0), input.getInt(1), input.getInt(2), input.getString(3));

    return columnDef;
  }

  // Fields.
  private Object[] values;
}
