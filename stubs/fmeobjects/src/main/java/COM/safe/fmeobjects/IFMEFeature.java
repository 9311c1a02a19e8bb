/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

import java.util.ArrayList;

/**
 * A feature: a feature type, a geometry type with its coordinates (in one or more parts) and
 * named attributes, kept as text in the order they were first set. The typed getters convert the
 * text and fail when the attribute is missing or does not convert.
 * <p>
 * Geometry types: 0 undefined, 1 point, 2 line, 4 polygon, 8 donut (an outer boundary with holes,
 * one part each), 256 point in polygon, 512 aggregate (one part a member).
 */
public interface IFMEFeature
{
  /**
   * @return the feature type ("" when not set)
   */
  String getFeatureType();

  /**
   * @param featureType the feature type
   */
  void setFeatureType(String featureType);

  /**
   * @return the geometry type
   */
  int getGeometryType();

  /**
   * @param geometryType the geometry type
   */
  void setGeometryType(int geometryType);

  /**
   * @return the number of coordinates, over all parts
   */
  int numCoords();

  /**
   * @param index the coordinate, 0 to numCoords()-1, counted over all parts
   * @return its x
   */
  double getXCoordinate(int index);

  /**
   * @param index the coordinate, 0 to numCoords()-1, counted over all parts
   * @return its y
   */
  double getYCoordinate(int index);

  /**
   * @param index the coordinate, 0 to numCoords()-1, counted over all parts
   * @return its z
   */
  double getZCoordinate(int index);

  /**
   * Adds a coordinate at the end of the last part.
   *
   * @param x the x
   * @param y the y
   * @param z the z
   */
  void add3DCoordinate(double x, double y, double z);

  /**
   * Adds a feature for each part of a donut (the outer boundary, then each hole) to a list.
   *
   * @param parts the list to add to
   */
  void getDonutParts(IFMEFeatureVector parts);

  /**
   * Adds a feature for each member of an aggregate to a list.
   *
   * @param parts the list to add to
   * @param recursive true to split members that are aggregates themselves as well
   */
  void splitAggregate(IFMEFeatureVector parts, boolean recursive);

  /**
   * Makes this feature an aggregate (geometry type 512) of the features of a list: the coordinates
   * of each become a part of its own, in place of the coordinates this feature had.
   *
   * @param parts the features to aggregate
   */
  void buildAggregateFeat(IFMEFeatureVector parts);

  /**
   * @param name the attribute name
   * @return true when the feature has the attribute
   */
  boolean attributeExists(String name);

  /**
   * Fills a list with the attribute names, in the order they were first set.
   *
   * @param names the list, emptied first
   */
  void getAllAttributeNames(ArrayList<String> names);

  /**
   * @param name the attribute name
   * @return its value, or null when the feature does not have it
   */
  String getStringAttribute(String name);

  /**
   * @param name the attribute name
   * @return its value as a boolean ("true", "yes" or "1" are true)
   */
  boolean getBooleanAttribute(String name);

  /**
   * @param name the attribute name
   * @return its value as a short
   */
  short getShortAttribute(String name);

  /**
   * @param name the attribute name
   * @return its value as an int
   */
  int getIntAttribute(String name);

  /**
   * @param name the attribute name
   * @return its value as a float
   */
  float getFloatAttribute(String name);

  /**
   * @param name the attribute name
   * @return its value as a double
   */
  double getDoubleAttribute(String name);

  /**
   * @param name the attribute name
   * @param value the value; null removes the attribute
   */
  void setStringAttribute(String name, String value);

  /**
   * @param name the attribute name
   * @param value the value
   */
  void setBooleanAttribute(String name, boolean value);

  /**
   * @param name the attribute name
   * @param value the value
   */
  void setShortAttribute(String name, short value);

  /**
   * @param name the attribute name
   * @param value the value
   */
  void setIntAttribute(String name, int value);

  /**
   * @param name the attribute name
   * @param value the value
   */
  void setFloatAttribute(String name, float value);

  /**
   * @param name the attribute name
   * @param value the value
   */
  void setDoubleAttribute(String name, double value);

  /**
   * Sets a list attribute: its elements become the attributes "name{0}", "name{1}", ..., in
   * place of the elements it had.
   *
   * @param name the list name
   * @param values the elements
   */
  void setListAttribute(String name, IFMEStringArray values);

  /**
   * Sets an attribute and moves it to the end of the attribute order (schema features tell their
   * attributes in order this way).
   *
   * @param name the attribute name
   * @param value the value
   */
  void setSequencedAttribute(String name, String value);

  /**
   * Releases the feature; it can no longer be used.
   */
  void dispose();
}
