/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The string list of the stand-in.
 */
final class StringArray implements IFMEStringArray
{
  private final List<String> elements = new ArrayList<String>();
  private boolean disposed = false;

  /* Fails once the list is disposed. */
  private void check()
  {
    if (disposed)
      throw new IllegalStateException("FME string array used after dispose");
  }

  /**
   * Empties the list.
   */
  void clear()
  {
    check();
    elements.clear();
  }

  /**
   * Reads the list as name and value pairs (a last name without value gets "").
   *
   * @param array the list, or null
   * @return the pairs, in order; a later pair replaces an earlier one of the same name
   */
  static Map<String, String> pairs(IFMEStringArray array)
  {
    LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
    if (array == null)
      return map;
    for (int i = 0; i < array.entries(); i += 2)
      map.put(array.getElement(i), (i + 1 < array.entries()) ? array.getElement(i + 1) : "");
    return map;
  }

  @Override
  public void append(String element)
  {
    check();
    elements.add((element == null) ? "" : element);
  }

  @Override
  public int entries()
  {
    check();
    return elements.size();
  }

  @Override
  public String getElement(int index)
  {
    check();
    if (index < 0 || index >= elements.size())
      throw new IndexOutOfBoundsException("FME string array has no element " + index + " (" + elements.size() + " elements)");
    return elements.get(index);
  }

  @Override
  public void dispose()
  {
    elements.clear();
    disposed = true;
  }
}
