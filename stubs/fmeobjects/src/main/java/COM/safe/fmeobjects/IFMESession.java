/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

/**
 * A session: made by {@link FMEObjects#createSession()}, initialised once with {@link #init},
 * it creates the features, lists, dialogs, readers and writers.
 */
public interface IFMESession
{
  /**
   * Initialises the session; readers, writers and dialogs need it.
   *
   * @param arguments name and value pairs of session settings (may be empty)
   * @throws IllegalStateException when the session was initialised or disposed already
   */
  void init(IFMEStringArray arguments);

  /**
   * @return the version of the library
   */
  String fmeVersion();

  /**
   * @return the build number of the library
   */
  String fmeBuildNumber();

  /**
   * @return the folder the library is installed in
   */
  String fmeHome();

  /**
   * @return a new empty string list
   */
  IFMEStringArray createStringArray();

  /**
   * @return a new empty feature
   */
  IFMEFeature createFeature();

  /**
   * @return a new empty feature list
   */
  IFMEFeatureVector createFeatureVector();

  /**
   * @return a dialog that tells the formats
   */
  IFMEDialog createDialog();

  /**
   * Creates a reader of a format.
   *
   * @param formatName the name of the format, in any letter case
   * @param cacheFeatures true to keep the features of each data set read, so that opening it
   *        again (unchanged) does not read it again
   * @param settings name and value pairs, used as directives of every open
   * @return the reader
   * @throws IllegalArgumentException when the format is not known or cannot be read
   */
  IFMEUniversalReader createReader(String formatName, boolean cacheFeatures, IFMEStringArray settings);

  /**
   * Creates a writer of a format.
   *
   * @param formatName the name of the format, in any letter case
   * @param settings name and value pairs, used as directives of every open
   * @return the writer
   * @throws IllegalArgumentException when the format is not known or cannot be written
   */
  IFMEUniversalWriter createWriter(String formatName, IFMEStringArray settings);

  /**
   * Ends the session.
   */
  void dispose();
}
