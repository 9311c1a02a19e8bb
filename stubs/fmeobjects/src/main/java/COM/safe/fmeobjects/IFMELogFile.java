/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

/**
 * A log that features can be written to.
 */
public interface IFMELogFile
{
  /**
   * Writes a feature to the log: its type, geometry, attributes and coordinates.
   *
   * @param feature the feature
   * @param severity the severity of the entry (0 information, 1 warning, 2 error)
   * @param maxCoordinates the number of coordinates written at most (0 for all)
   */
  void logFeature(IFMEFeature feature, int severity, int maxCoordinates);
}
