/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

/**
 * An ordered list of features, filled by a feature that splits itself into parts.
 */
public interface IFMEFeatureVector
{
  /**
   * @return the number of features
   */
  int entries();

  /**
   * @param index the position, 0 to entries()-1
   * @return the feature at the position
   */
  IFMEFeature getAt(int index);

  /**
   * Adds a feature at the end; the list holds it from then on.
   *
   * @param feature the feature to add
   */
  void append(IFMEFeature feature);

  /**
   * Releases the list and the features it holds.
   */
  void dispose();
}
