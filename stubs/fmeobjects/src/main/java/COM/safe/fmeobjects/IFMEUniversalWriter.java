/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

/**
 * Writes features to a data set in one format: the schema features, one a feature type, then the
 * data features.
 */
public interface IFMEUniversalWriter
{
  /**
   * Opens (creates or replaces) a data set.
   *
   * @param dataSet the file or directory, as the format's data set type asks
   * @param directives name and value pairs that steer the writing
   */
  void open(String dataSet, IFMEStringArray directives);

  /**
   * Adds the schema of a feature type: its feature type, its geometry ("fme_geometry{i}") and its
   * attributes with their types as values.
   *
   * @param schemaFeature the schema feature
   */
  void addSchema(IFMEFeature schemaFeature);

  /**
   * Writes a data feature.
   *
   * @param feature the feature
   */
  void write(IFMEFeature feature);

  /**
   * Completes and closes the data set.
   */
  void close();
}
