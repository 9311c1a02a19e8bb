/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

/**
 * Reads the features of a data set in one format: first its schema features (one a feature type,
 * telling its attributes), then its data features.
 */
public interface IFMEUniversalReader
{
  /**
   * Opens a data set.
   *
   * @param dataSet the file or directory, as the format's data set type asks
   * @param directives name and value pairs that steer the reading; "IDs" followed by feature
   *        types limits the reading to those types
   */
  void open(String dataSet, IFMEStringArray directives);

  /**
   * Reads the next schema feature into a feature, which is emptied first.
   *
   * @param feature the feature to fill
   * @return false when no schema feature is left (the feature is then empty)
   */
  boolean readSchema(IFMEFeature feature);

  /**
   * Reads the next data feature into a feature, which is emptied first.
   *
   * @param feature the feature to fill
   * @return false when no data feature is left (the feature is then empty)
   */
  boolean read(IFMEFeature feature);

  /**
   * Closes the data set.
   */
  void close();
}
