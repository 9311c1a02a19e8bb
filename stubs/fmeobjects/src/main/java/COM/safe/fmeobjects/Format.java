/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

import java.util.Map;

/**
 * The formats the stand-in reads and writes itself.
 */
enum Format
{
  /** Features kept in a plain text file, one a line (see {@link FeatureText}); read and written. */
  FEATURETEXT("Feature Text", "FILE", "BOTH", "Feature text files (*.ftx)|*.ftx|All files|*.*", "NO", "YES", "YES", "BOTH"),

  /** AutoCAD drawings in their DXF text form (see {@link DrawingReader}); read only. */
  DWG("AutoCAD DWG/DXF", "FILE", "INPUT", "AutoCAD drawings (*.dxf;*.dwg)|*.dxf;*.dwg|All files|*.*", "NO", "YES", "NO", "NO"),

  /** The auxiliary format: reading gives no feature, writing keeps none. */
  NULL("No data", "FILE", "BOTH", "", "NO", "NO", "NO", "NO");

  private final String[] info;

  Format(String longName, String dataSetType, String inputOutput, String filter, String coordinateSystemAware,
         String sourceSettings, String destinationSettings, String automatedTranslation)
  {
    info = new String[] { longName, dataSetType, inputOutput, filter, coordinateSystemAware,
                          sourceSettings, destinationSettings, automatedTranslation };
  }

  /**
   * Finds a format by its name.
   *
   * @param name the name, in any letter case
   * @return the format
   * @throws IllegalArgumentException when no format has the name
   */
  static Format find(String name)
  {
    for (Format format : values())
      if (format.name().equalsIgnoreCase(name))
        return format;
    throw new IllegalArgumentException("FME format '" + name + "' is not known");
  }

  /**
   * @return the eight strings of the format information (see {@link IFMEDialog#getFormatInfo})
   */
  String[] info()
  {
    return info.clone();
  }

  /**
   * @return true when the format can be read
   */
  boolean canRead()
  {
    return !info[2].equals("OUTPUT");
  }

  /**
   * @return true when the format can be written
   */
  boolean canWrite()
  {
    return !info[2].equals("INPUT");
  }

  /**
   * @param cacheFeatures true to keep the features of each data set read
   * @param settings the directives of every open
   * @return a reader of the format
   */
  IFMEUniversalReader createReader(boolean cacheFeatures, Map<String, String> settings)
  {
    switch (this)
    {
      case FEATURETEXT : return new FeatureText.Reader(cacheFeatures, settings);
      case DWG         : return new DrawingReader(cacheFeatures, settings);
      default          : return new DataSetReader(cacheFeatures, settings);
    }
  }

  /**
   * @return a writer of the format (the stand-in's writers take no directives)
   */
  IFMEUniversalWriter createWriter()
  {
    if (this == FEATURETEXT)
      return new FeatureText.Writer();
    return new NullWriter();
  }
}
