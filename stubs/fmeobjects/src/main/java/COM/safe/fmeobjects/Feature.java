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
 * The feature of the stand-in: attributes as text in a map that keeps their order, coordinates as
 * a list of parts.
 */
final class Feature implements IFMEFeature
{
  private String featureType = "";
  private int geometryType = 0;
  private final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
  private final List<List<double[]>> parts = new ArrayList<List<double[]>>();
  private boolean disposed = false;

  /* Fails once the feature is disposed. */
  private void check()
  {
    if (disposed)
      throw new IllegalStateException("FME feature used after dispose");
  }

  /**
   * Empties the feature: no type, no geometry, no attributes, no coordinates.
   */
  void clear()
  {
    check();
    featureType = "";
    geometryType = 0;
    attributes.clear();
    parts.clear();
  }

  /**
   * Makes this feature a copy of another one.
   *
   * @param other the feature to copy
   */
  void copyFrom(Feature other)
  {
    clear();
    featureType = other.featureType;
    geometryType = other.geometryType;
    attributes.putAll(other.attributes);
    for (List<double[]> part : other.parts)
    {
      List<double[]> copy = new ArrayList<double[]>();
      for (double[] c : part)
        copy.add(c.clone());
      parts.add(copy);
    }
  }

  /**
   * Starts a new part: the coordinates added next go into it.
   */
  void startPart()
  {
    check();
    parts.add(new ArrayList<double[]>());
  }

  /**
   * @return the parts, each a list of {x, y, z}
   */
  List<List<double[]>> getParts()
  {
    return parts;
  }

  /**
   * @return the attributes, in their order
   */
  Map<String, String> getAttributes()
  {
    return attributes;
  }

  @Override
  public String getFeatureType()
  {
    check();
    return featureType;
  }

  @Override
  public void setFeatureType(String featureType)
  {
    check();
    this.featureType = (featureType == null) ? "" : featureType;
  }

  @Override
  public int getGeometryType()
  {
    check();
    return geometryType;
  }

  @Override
  public void setGeometryType(int geometryType)
  {
    check();
    this.geometryType = geometryType;
  }

  @Override
  public int numCoords()
  {
    check();
    int count = 0;
    for (List<double[]> part : parts)
      count += part.size();
    return count;
  }

  /* The coordinate at an index counted over all parts. */
  private double[] coordinate(int index)
  {
    check();
    int i = index;
    for (List<double[]> part : parts)
    {
      if (i >= 0 && i < part.size())
        return part.get(i);
      i -= part.size();
    }
    throw new IndexOutOfBoundsException("FME feature has no coordinate " + index + " (" + numCoords() + " coordinates)");
  }

  @Override
  public double getXCoordinate(int index)
  {
    return coordinate(index)[0];
  }

  @Override
  public double getYCoordinate(int index)
  {
    return coordinate(index)[1];
  }

  @Override
  public double getZCoordinate(int index)
  {
    return coordinate(index)[2];
  }

  @Override
  public void add3DCoordinate(double x, double y, double z)
  {
    check();
    if (parts.isEmpty())
      parts.add(new ArrayList<double[]>());
    parts.get(parts.size() - 1).add(new double[] { x, y, z });
  }

  /* Adds a feature for each part, of the given geometry type (0: point or line by its size). */
  private void addParts(IFMEFeatureVector vector, int partGeometry)
  {
    check();
    FeatureVector target = (FeatureVector) vector;
    for (List<double[]> part : parts)
    {
      Feature sub = new Feature();
      sub.featureType = featureType;
      sub.attributes.putAll(attributes);
      sub.geometryType = (partGeometry != 0) ? partGeometry : (part.size() == 1 ? 1 : 2);
      List<double[]> copy = new ArrayList<double[]>();
      for (double[] c : part)
        copy.add(c.clone());
      sub.parts.add(copy);
      target.add(sub);
    }
  }

  @Override
  public void getDonutParts(IFMEFeatureVector parts)
  {
    /* Each boundary of a donut is a polygon. */
    addParts(parts, 4);
  }

  @Override
  public void splitAggregate(IFMEFeatureVector parts, boolean recursive)
  {
    /* The members of the stand-in's aggregates are plain parts, never aggregates themselves, so
       both ways of splitting give the same members. */
    addParts(parts, 0);
  }

  @Override
  public void buildAggregateFeat(IFMEFeatureVector vector)
  {
    check();
    List<List<double[]>> members = new ArrayList<List<double[]>>();
    for (int i = 0; i < vector.entries(); i++)
      for (List<double[]> part : ((Feature) vector.getAt(i)).parts)
      {
        List<double[]> copy = new ArrayList<double[]>();
        for (double[] c : part)
          copy.add(c.clone());
        members.add(copy);
      }
    parts.clear();
    parts.addAll(members);
    geometryType = 512;
  }

  @Override
  public boolean attributeExists(String name)
  {
    check();
    return attributes.containsKey(name);
  }

  @Override
  public void getAllAttributeNames(ArrayList<String> names)
  {
    check();
    names.clear();
    names.addAll(attributes.keySet());
  }

  @Override
  public String getStringAttribute(String name)
  {
    check();
    return attributes.get(name);
  }

  /* The value of an attribute that must exist. */
  private String required(String name)
  {
    String value = getStringAttribute(name);
    if (value == null)
      throw new IllegalArgumentException("FME feature has no attribute '" + name + "'");
    return value.trim();
  }

  /* The value of an attribute as a number. */
  private double number(String name)
  {
    String value = required(name);
    try
    {
      return Double.parseDouble(value);
    } catch (NumberFormatException e)
    {
      throw new IllegalArgumentException("FME attribute '" + name + "' is not a number: '" + value + "'");
    }
  }

  @Override
  public boolean getBooleanAttribute(String name)
  {
    String value = required(name);
    return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
  }

  @Override
  public short getShortAttribute(String name)
  {
    return (short) number(name);
  }

  @Override
  public int getIntAttribute(String name)
  {
    return (int) number(name);
  }

  @Override
  public float getFloatAttribute(String name)
  {
    return (float) number(name);
  }

  @Override
  public double getDoubleAttribute(String name)
  {
    return number(name);
  }

  @Override
  public void setStringAttribute(String name, String value)
  {
    check();
    if (value == null)
      attributes.remove(name);
    else
      attributes.put(name, value);
  }

  @Override
  public void setBooleanAttribute(String name, boolean value)
  {
    setStringAttribute(name, value ? "true" : "false");
  }

  @Override
  public void setShortAttribute(String name, short value)
  {
    setStringAttribute(name, Short.toString(value));
  }

  @Override
  public void setIntAttribute(String name, int value)
  {
    setStringAttribute(name, Integer.toString(value));
  }

  @Override
  public void setFloatAttribute(String name, float value)
  {
    setStringAttribute(name, Float.toString(value));
  }

  @Override
  public void setDoubleAttribute(String name, double value)
  {
    setStringAttribute(name, Double.toString(value));
  }

  @Override
  public void setListAttribute(String name, IFMEStringArray values)
  {
    check();
    /* Drop the elements the list had, then set the new ones. */
    String prefix = name + "{";
    attributes.keySet().removeIf(key -> key.startsWith(prefix) && key.endsWith("}"));
    for (int i = 0; i < values.entries(); i++)
      attributes.put(prefix + i + "}", values.getElement(i));
  }

  @Override
  public void setSequencedAttribute(String name, String value)
  {
    check();
    attributes.remove(name);
    attributes.put(name, (value == null) ? "" : value);
  }

  @Override
  public void dispose()
  {
    attributes.clear();
    parts.clear();
    disposed = true;
  }
}
