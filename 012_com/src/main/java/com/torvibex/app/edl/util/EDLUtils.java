package com.torvibex.app.edl.util;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.table.RowFilterRestriction;

import java.util.ArrayList;

/**
 * EDLUtils is a set of basic methods that help the EDL application functioning.
 */
public class EDLUtils
{

  // ------------------------------------------------------------------------
  // STATIC ATTRIBUTES
  // ------------------------------------------------------------------------

  /**
   * Currency factor
   */
  private static double currencyFactor = 1.0;

  // ------------------------------------------------------------------------
  // STATIC METHODES
  // ------------------------------------------------------------------------

  /**
   * Gets the input value and interprets it as a BFRs Euro, and then it returns
   * a currency dependent representation of this value. If the current currency
   * is BFRs, then the value is a rounded Integer, else it is a Double (eg. 12,45).
   */
    public static String getBedragVanuitBFr(String bedrag)
    {
        // Unparsable input counts as 0. While the factor is 1.0 the result is a rounded whole
        // number, e.g. "12.6" gives "13". Otherwise it has two decimals.
        double value = Numbers.getDouble(bedrag, 0.0) * currencyFactor;
        if (currencyFactor == 1.0)
        {
            return "" + (int) Math.round(value);
        }
        else
        {
            return Numbers.doubleToString(value, 2);
        }
    }

  /**
   * Geeft het bedrag dat men krijgt met een bedrag in BFrs. Als de huidige
   * muntsoort BFrs is, dan is dat een afgerond geheel getal. Als het Euro's
   * zijn, dan is het een double getalwaarde van max. 2 cijfers na de comma
   * (bijv. 12,45).
   */
  public static String getBedragVanuitEuro(String bedrag)
  {
    // The input is scaled by the fixed multiplier and multiplied by the current factor. Unparsable
    // input counts as 0.
    double waarde = Numbers.getDouble(bedrag, 0.0) * 40.33999 * currencyFactor;
    if (currencyFactor == 1.0)
    {
      return "" + (int) Math.round(waarde);
    }
    else
    {
      return Numbers.doubleToString(waarde, 2);
    }
  }

  /**
   * Zet alle bedragen om naar Belgische Frank
   */
  public static void toonBedragenInBFr()
  {
    // The factor must be exactly 1.0 here, because both conversions compare it with 1.0 to choose
    // whole-number output.
    currencyFactor = 1.0;
  }

  /**
   * Zet alle bedragen om naar Euro
   */
  public static void toonBedragenInEuro()
  {
    // Any factor other than 1.0 switches both conversions to two-decimal output. The factor is
    // static, so the switch affects every caller at once.
    currencyFactor = 0.02478935247732394;
  }

  /**
   * Gets the row filter which is defined by the specified data
   * object. The DO should contain even entries (entry 0, 2, 4, 6,
   * 8 ...) of type String, representing the column name. The odd
   * entries (entry 1, 3, 5, 7, ...) of type DO, contain the allowed
   * values.
   */
    public static RowFilter getRowFilter(DataObject data)
    {
        // Expected layout is [name0, values0, name1, values1, ...]. The size is halved downward,
        // so an odd trailing entry is ignored: size 5 gives 2 restrictions.
        RowFilter filter = new RowFilter();

        int amount = data.size() >> 1;
        for (int i = 0; i < amount; i++)
        {
            // i << 1 is the even name slot and the next entry holds the values, e.g. i = 2 reads
            // entries 4 and 5.
            String col = data.getString(i << 1);
            Object[] values = data.getDataObject((i << 1) + 1).toArray();
            filter.addRestriction(new RowFilterRestriction(col, values));
        }

        return filter;
    }

  /**
   * Gets a data object that represents the specified row filter. See the
   * 'getRowFilter()' method for an explanation of the data object style.
   */
  public static DataObject getDataObject(RowFilter filter)
  {
    int nr = filter.getRestrictionCount();
    // Writes the same layout that getRowFilter reads, so names and values keep their order on a
    // round trip. A filter with no restrictions gives an empty DataObject.
    DataObject data = new DataObject(nr << 1);
    for (int i = 0; i < nr; i++)
    {
      data.setString(i << 1, filter.getRestriction(i).getColumnName());
      data.setDataObject((i << 1) + 1, new DataObject(filter.getRestriction(i).getAllowedValues()));
    }

    return data;
  }

  /**
   * Gets the column filter which is defined by the specified data object. All
   * the entries in the data object should be of type String, representing the
   * column name.
   */
  public static ColumnFilter getColumnFilter(DataObject data)
  {
    // Every entry is read as a column name. An empty DataObject gives a filter with no columns.
    String[] cols = new String[data.size()];
    for (int i = 0; i < cols.length; i++)
    {
      cols[i] = data.getString(i);
    }

    return new ColumnFilter(cols);
  }

  /**
   * Gets a data object that represents the specified column filter. The column
   * filter consists of a set of String values, representing the names of the
   * columns included in the restriction.
   */
  public static DataObject getDataObject(ColumnFilter filter)
  {
    DataObject data = new DataObject(filter.getColumnNameCount());
    for (int i = 0; i < filter.getColumnNameCount(); i++)
    {
      data.setString(i, filter.getColumnName(i));
    }

    return data;
  }

  /**
   * Fills a data key with the content of a DataObjectMap.
   */
  private static void fillDataKey(DataKey key, DataObjectMap map)
  {
    // Depth-first: String values become leaf keys, and nested maps become child keys with an empty
    // value. Values of any other type are dropped.
    String[] keys = map.getKeys();
    for (String k : keys)
    {
      Object obj = map.getRawValue(k);
      if (obj instanceof String)
      {
        key.addChild(new DataKey(k, (String) obj));
      }

      if (obj instanceof DataObjectMap)
      {
        DataKey child = key.addChild(new DataKey(k, ""));
        EDLUtils.fillDataKey(child, (DataObjectMap) obj);
      }
    }
  }

  /**
   * Converts a DataObjectMap to a DataKey.
   */
  public static DataKey toDataKey(DataObjectMap map)
  {
    // The root key has an empty name and value; only its children carry the map content.
    DataKey key = new DataKey("", "");
    EDLUtils.fillDataKey(key, map);

    return key;
  }

  /**
   * Adds the contents of a data key to a DataObjectMap.
   */
  public static void addKey(DataObjectMap map, DataKey key)
  {
    // An empty suffix keeps the top-level key under its own name.
    EDLUtils.addKey(map, key, "");
  }

  /**
   * Adds the contents of a data key to a DataObjectMap. In case an item is
   * added twice, then the 'index' is appended at the end of each item.
   */
  public static void addKey(DataObjectMap map, DataKey key, String index)
  {
    // A key with children becomes a nested map and a childless key becomes a string entry. The
    // value of a key that also has children is therefore not stored.
    if (key.getChildCount() > 0)
    {
      DataObjectMap child = new DataObjectMap();
      map.setDataObjectMap(key.getName() + index, child);

      String[] childNames = key.getChildNames();
      for (int j = 0; j < childNames.length; j++)
      {
        DataKey[] kids = key.getChildren(childNames[j]);
        boolean numbered = (kids.length > 1); // Er zijn meerdere rijen van
        // dezelfde inhoud
        for (int k = 0; k < kids.length; k++)
        {
          // Only repeated names are numbered, starting at 1. Three children named persoon become
          // persoon1 to persoon3, while a single one stays persoon. This is the scheme
          // getDataObjectMaps and getStrings read back.
          String x = (numbered ? "" + (k + 1) : "");
          EDLUtils.addKey(child, kids[k], x);
        }
      }
    }
    else
    {
      map.setString(key.getName() + index, key.getValue());
    }
  }

  /**
   * Creates a DataObjectMap list from a specified DataObjectMap. In case some
   * subnodes appear twice, then they'll be added to the list with numbers on
   * the back. Example : persoon1, persoon2, persoon3 ...
   * 
   * @param map
   *            DataObjectMap to scan
   * @param startKey
   *            Name of the first sub map to look for
   * @return An array of the found DataObjectMap's
   */
  public static DataObjectMap[] getDataObjectMaps(DataObjectMap map, String startKey)
  {
    // A null map yields an empty array, never null.
    if (map == null)
    {
      return new DataObjectMap[0];
    }

    ArrayList list = new ArrayList();
    int index = 0;

    // An unnumbered key takes precedence: if startKey exists, only that entry is returned.
    // Otherwise startKey1, startKey2, ... are collected up to the first gap, so with persoon1 and
    // persoon3 only persoon1 is returned.
    if (!map.contains(startKey))
    {
      index = 1;
      while (true)
      {
        String key = startKey + index;
        if (!map.contains(key))
        {
          break;
        }

        DataObjectMap dom = map.getDataObjectMap(key);
        list.add(dom);
        index++;
      }
    }
    else
    {
      // Het gezochte item bestaat. Voeg deze subnode toe.
      DataObjectMap x = map.getDataObjectMap(startKey);
      list.add(x);
    }

    return (DataObjectMap[]) list.toArray(new DataObjectMap[0]);
  }

  /**
   * Creates a String list from a specified DataObjectMap. In case some 
   * subnodes appear twice, then they'll be added to the list with numbers 
   * on the back. Example : persoon1, persoon2, persoon3 ...
   * 
   * @param map
   *            DataObjectMap to scan
   * @param startKey
   *            Name of the first string to look for
   * @return An array of the found strings
   */
  public static String[] getStrings(DataObjectMap map, String startKey)
  {
    if (map == null)
    {
      return new String[0];
    }

    ArrayList list = new ArrayList();
    int index = 0;

    // Same lookup rule as getDataObjectMaps: a plain key gives one string, otherwise numbered keys
    // from 1 up to the first missing one.
    if (!map.contains(startKey))
    {
      index = 1;
      while (true)
      {
        String key = startKey + index;
        if (!map.contains(key))
        {
          break;
        }

        String string = map.getString(key);
        list.add(string);
        index++;
      }
    }
    else
    {
      // Het gezochte item bestaat. Voeg deze waarde toe.
      String x = map.getString(startKey);
      list.add(x);
    }

    return (String[]) list.toArray(new String[0]);
  }

  /**
   * Zorgt ervoor dat het getal value vastgelegd wordt op minimaal aantal posities.
   * Voorbeelden
   * <ul>
   * <li> number(1234,2) = "1234"
   * <li> number(12,5) = "00012"
   * <li> number(2,3) = "002"
   * </ul>
   *
   * @param value Het getal
   * @param digits Het aantal posities
   */
  public static String number(int value, int digits)
  {
    String text = "" + value;

    // En verminderd hiermee rekenening houdend met het
    // aantal cijfers dat nu al vast ligt.
    digits = Math.max(0, digits - text.length());
    if (digits == 0)
    {
      // Wat gevraagd is, is al zo! Mooi :-)
      return text;
    }
    else
    {
      // Voer nullen toe voor het getal
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < digits; i++)
      {
        buffer.append('0');
      }

      buffer.append(value);

      return buffer.toString();
    }
  }

  // ------------------------------------------------------------------------
  // CONSTRUCTOR
  // ------------------------------------------------------------------------

  /**
   * Prevents this class from being instated
   */
  private EDLUtils()
  {
  }
}
