package com.torvibex.app.edl.util;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/************************************************************************
* A map of objects.
*/
public final class DataObjectMap implements I_DataObject
{
  /**
   * Keys compare case-insensitively, so "Name" and "NAME" address the same entry, and keys come
   * out in case-insensitive sorted order. setPropertyValue replaces this field as a whole.
   */
  public TreeMap<String, Object> map;

  private final static DataPropertyDefinition itemProperty
    = new DataPropertyDefinition("Item", "i", DataObjectMapItem.class.getName(), true);

  private final static DataPropertyDefinition[] itemProperties = new DataPropertyDefinition[]
  {
    itemProperty,
  };
      
  /**
  * Default constructor.
  */
  public DataObjectMap()
  {
    map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  }

  /**
  * Constructor from a data keys.
  *
  * @param keys     Keys.
  */
  public DataObjectMap(DataKey keys)
  {
    // this() creates the case-insensitive map before any child key is added to it.
    this();

    for (int c = 0; c < keys.getChildCount(); c++)
    {
      EDLUtils.addKey(this, keys.getChildAt(c));
    }
  }

  /**
  * Constructor from an initializer.
  *
  * @param initializer      Initializer.
  */
  public DataObjectMap(I_DataObjectInitializer initializer)
    throws Exception
  {
    // The default constructor does not run here, so map stays null until the initializer sets the
    // item property.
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
  * Gets a property value.
  *
  * @param property   Property.
  * @param setter     Setter.
  */
  public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter setter)
    throws PropertyNotFoundException
  {
    if (property == itemProperty)
    {
      final DataObjectMap thisLevel = this;
      // One item is produced per key, in getKeys order, and each holds the raw stored value.
      final String[] keys = getKeys();

      final DataObjectMapItem[] items = new DataObjectMapItem[keys.length];

      for (int c = 0; c < items.length; c++)
      {
        items[c] = new DataObjectMapItem(keys[c], thisLevel.map.get(keys[c]));
      }

      setter.setObjects(items);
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
      final I_DataObject[] items = getter.getObjects();
      // The new map is filled completely before it is swapped in. Names that differ only in case
      // overwrite each other, and the last item wins. Every received object must be a
      // DataObjectMapItem, or the cast throws ClassCastException.
      final TreeMap newMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);

      for (int c = 0; c < items.length; c++)
      {
        final DataObjectMapItem item = (DataObjectMapItem)items[c];
        newMap.put(item.getName(), item.getValue());
      }

      map = newMap;
    }
    else
    {
      throw new PropertyNotFoundException(property);
    }
  }

  /**
  * Checks if a key exists.
  *
  * @param key          Key.
  * @return             True if key found.
  */
  public final boolean contains(String key)
  {
    synchronized(map)
    {
      return map.containsKey(key);
    }
  }
  
  /**
  * Gets the collection of keys.
  *
  * @return      Keys.
  */
  public final String[] getKeys()
  {
    synchronized(map)
    {
      final Set keySet = map.keySet();
      // The keys are copied while the lock is held, so later puts do not change the returned
      // array.
      final String[] keyArray = new String[keySet.size()];
      Iterator iterator = keySet.iterator();

      for (int c = 0; c < keyArray.length; c++)
      {
        keyArray[c] = (String)iterator.next();
      }

      return keyArray;
    }
  }
  
  /**
  * Gets a value by key.
  *
  * @param key        Key.
  * @return           Value.
  */
  final Object getRawValue(String key)
  {
    synchronized(map)
    {
      final Object value = map.get(key);
      return value;
    }
  }

  /**
  * Gets a string value by key.
  *
  * @param key        Key.
  * @return           Value.
  */
  public final String getString(String key)
  {
    synchronized(map)
    {
      final String value = (String)map.get(key);
      return value;
    }
  }

  /**
  * Gets a string value by key, or a default value if the key is absent.
  *
  * @param key          Key.
  * @param defaultValue Default value.
  * @return             Value.
  */
  public final String getString(String key, String defaultValue)
  {
    synchronized(map)
    {
      // A key that is present with a null value returns null, not defaultValue.
      if (map.containsKey(key))
      {
        return (String)map.get(key);
      }
      else
      {
        return defaultValue;
      }
    }
  }

  /**
  * Sets a string value.
  *
  * @param key        Key.
  * @param value      Value.
  */
  public final void setString(String key, String value)
  {
    synchronized(map)
    {
      map.put(key, value);
    }
  }
  
  /**
  * Gets a group of values into an array.
  *
  * @param baseKey    Base key.
  * @return           Array of values ([0] to [size - 1]).
  */
  public final String[] getStrings(String baseKey)
  {
    return EDLUtils.getStrings(this, baseKey);
  }
  
  /**
  * Gets a properties by key.
  *
  * @param key        Key.
  * @return           Properties.
  */
  public final Properties getProperties(String key)
  {
    synchronized(map)
    {
      Properties properties = (Properties)map.get(key);
      return properties;
    }
  }

  /**
  * Sets a properties value.
  *
  * @param key        Key.
  * @param properties Properties.
  */
  public final void setProperties(String key, Properties properties)
  {
    synchronized(map)
    {
      map.put(key, properties);
    }
  }
  
  /**
  * Gets an data object value by key.
  *
  * @param key        Key.
  * @return           Object.
  */
  public final DataObject getDataObject(String key)
  {
    synchronized (map)
    {
      final DataObject object = (DataObject)map.get(key);
      return object;
    }
  }

  /**
  * Sets an data object value.
  *
  * @param key        Key.
  * @param object     Object.
  */
  public final void setDataObject(String key, DataObject object)
  {
    synchronized(map)
    {
      map.put(key, object);
    }
  }

  /**
  * Gets a data object map value by key.
  *
  * @param key        Key.
  * @return           Object.
  */
  public final DataObjectMap getDataObjectMap(String key)
  {
    synchronized(map)
    {
      // A key holding a plain String reads as a new empty map instead of throwing. That map is not
      // stored, so changes made to it never reach this map. A missing key returns null.
      if (map.get(key) instanceof String)
      {
        return new DataObjectMap();
      }
      else
      {
        final DataObjectMap object = (DataObjectMap)map.get(key);
        return object;
      }
    }
  }

  /**
  * Sets a data object map value.
  *
  * @param key        Key.
  * @param object     Object.
  */
  public final void setDataObjectMap(String key, DataObjectMap object)
  {
    synchronized(map)
    {
      map.put(key, object);
    }
  }

  /**
  * Gets a group of data object maps into an array.
  *
  * @param baseKey    Base key.
  * @return           Array of values ([0] to [size - 1]).
  */
  public final DataObjectMap[] getDataObjectMaps(String baseKey)
  {
    return EDLUtils.getDataObjectMaps(this, baseKey);
  }

  /**
  * Resolves a string which may contain '<...>' substitution patterns.
  *
  * @param string      String to resolve.
  * @return            String with substitutions resolved.
  */
  public final String resolveValue(String string)
  {
    // Each pass replaces the first '<name>' whose name is a key of this map, compared
    // case-insensitively, with that key's value. It then scans the whole result again, so a
    // substituted value may itself contain references. A '<' pairs only with the first '>' after
    // it, and a name that is not a key, or whose value leads back to itself, is left as written.
    // For example, with root = "/data",
    // "dir=<root>/x" matches at positions 4 and 9 and becomes "dir=/data/x". The string is
    // returned once no known name remains.
    while (true)
    {
      final String string2 = string;
      final DataObjectMap dataObjectMap = this;

      Object[] properties = null;

      // The '<...>' substitution pattern tester.
      int length = string2.length();

      for (int index0 = 0; index0 < length; index0++)
      {
        if (string2.charAt(index0) == '<')
        {
          for (int index1 = index0 + 1; index1 < length; index1++)
          {
            if (string2.charAt(index1) == '>')
            {
              String propertyName = string2.substring(index0 + 1, index1);

              // A property name is identified, search it amongst the keys of this map.
              if (dataObjectMap.contains(propertyName)
                && !leadsTo(propertyName, propertyName, new TreeSet<>(String.CASE_INSENSITIVE_ORDER)))
              {
                properties = new Object[]{index0, index1, propertyName};
              }

              break;
            }
          }

          if (properties != null)
          {
            break;
          }
        }
      }

      if (properties == null)
      {
        return string;
      }
    
      final int pos1 = ((Integer)properties[0]).intValue();
      final int pos2 = ((Integer)properties[1]).intValue();
      final String key = (String)properties[2];
      // The referenced key must hold a String, since getString casts the stored value.
      final String stringAdded = getString(key);
      final String stringValue = string2.substring(0, pos1) + stringAdded + string2.substring(pos2 + 1);
     
      // Repeat if other variables.
      string = stringValue;
    }
  }

  /**
  * Checks if the value of a key refers to a target key, directly or through other keys.
  *
  * @param target      Target key.
  * @param key         Key whose value is scanned.
  * @param visited     Keys already scanned.
  * @return            True if the target is reached.
  */
  private boolean leadsTo(String target, String key, Set<String> visited)
  {
    final Object value = getRawValue(key);
    if (!(value instanceof String))
    {
      return false;
    }
    final String text = (String)value;
    for (int index0 = text.indexOf('<'); index0 >= 0; index0 = text.indexOf('<', index0 + 1))
    {
      final int index1 = text.indexOf('>', index0 + 1);
      if (index1 < 0)
      {
        break;
      }
      final String name = text.substring(index0 + 1, index1);
      if (name.equalsIgnoreCase(target)
        || (contains(name) && visited.add(name) && leadsTo(target, name, visited)))
      {
        return true;
      }
    }
    return false;
  }

  /**
  * Converts to a Properties object,
  *
  * @return      Properties.
  */
  public final Properties asProperties()
  {
    final Properties properties = new Properties();

    for (String key : map.keySet())
    {
      final Object object = map.get(key);

      // Only String values are copied; nested maps, data objects and other values are left out.
      if (object instanceof String)
      {
        properties.setProperty(key, object.toString());
      }
    }

    return properties;
  }

  /**
  * Converts to a DataKey structured object.
  *
  * @return      Keys.
  */
  public final DataKey asDataKey()
  {
    return EDLUtils.toDataKey(this);
  }

  /**
  * Returns a character representation.
  *
  * @return      String.
  */
  @Override
  public final String toString()
  {
    final StringBuffer buffer = new StringBuffer();
    buffer.append("[DataObjectMap:size=");
    synchronized(map)
    {
      buffer.append(map.size());
      buffer.append(",keys=");

      Iterator iterator = map.keySet().iterator();

      boolean first = true;

      while (iterator.hasNext())
      {
        if (! first)
        {
          buffer.append(',');
        }
        else
        {
          first = false;
        }

        buffer.append((String)iterator.next());
      }
    }
    buffer.append("]");

    return buffer.toString();
  }

  /**
  * Reads from a file.
  *
  * @param file       File.
  * @return           Result.
  */
  public static DataObjectMap read(File file) throws Exception
  {
    final DataKeyStore keyStore = DataKeyStore.getReadInstance(file.getPath());
    final DataKey[] dataKeys = keyStore.readFromFile(file.getPath(), file.getPath());
    final DataObjectMap result = new DataObjectMap();

    for (int c = 0; c < dataKeys.length; c++)
    {
      EDLUtils.addKey(result, dataKeys[c]);
    }

    return result;
  }
}
