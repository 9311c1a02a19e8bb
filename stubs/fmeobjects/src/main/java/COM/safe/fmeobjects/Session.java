/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * The session of the stand-in.
 */
final class Session implements IFMESession
{
  /** The version of the stand-in library. */
  static final String VERSION = "FME Objects stand-in 1.0";

  /** The build number of the stand-in library. */
  static final String BUILD = "1";

  private boolean initialised = false;
  private boolean disposed = false;

  /* Fails unless the session is initialised and not disposed. */
  private void checkReady()
  {
    if (disposed)
      throw new IllegalStateException("FME session used after dispose");
    if (!initialised)
      throw new IllegalStateException("FME session is not initialised");
  }

  @Override
  public void init(IFMEStringArray arguments)
  {
    if (disposed)
      throw new IllegalStateException("FME session used after dispose");
    if (initialised)
      throw new IllegalStateException("FME session is initialised already");
    /* The arguments come in name and value pairs; the stand-in needs none of them. */
    StringArray.pairs(arguments);
    initialised = true;
  }

  @Override
  public String fmeVersion()
  {
    return VERSION;
  }

  @Override
  public String fmeBuildNumber()
  {
    return BUILD;
  }

  @Override
  public String fmeHome()
  {
    /* The folder (or jar file's folder) the library is loaded from. */
    CodeSource source = Session.class.getProtectionDomain().getCodeSource();
    if (source == null)
      return new File(".").getAbsoluteFile().getParent();
    try
    {
      File location = new File(source.getLocation().toURI());
      return location.isFile() ? location.getParent() : location.getPath();
    } catch (URISyntaxException | IllegalArgumentException e)
    {
      return source.getLocation().toString();
    }
  }

  @Override
  public IFMEStringArray createStringArray()
  {
    return new StringArray();
  }

  @Override
  public IFMEFeature createFeature()
  {
    return new Feature();
  }

  @Override
  public IFMEFeatureVector createFeatureVector()
  {
    return new FeatureVector();
  }

  @Override
  public IFMEDialog createDialog()
  {
    checkReady();
    return new Dialog();
  }

  @Override
  public IFMEUniversalReader createReader(String formatName, boolean cacheFeatures, IFMEStringArray settings)
  {
    checkReady();
    Format format = Format.find(formatName);
    if (!format.canRead())
      throw new IllegalArgumentException("FME format '" + formatName + "' cannot be read");
    return format.createReader(cacheFeatures, StringArray.pairs(settings));
  }

  @Override
  public IFMEUniversalWriter createWriter(String formatName, IFMEStringArray settings)
  {
    checkReady();
    Format format = Format.find(formatName);
    if (!format.canWrite())
      throw new IllegalArgumentException("FME format '" + formatName + "' cannot be written");
    /* The stand-in's writers take no settings. */
    return format.createWriter();
  }

  @Override
  public void dispose()
  {
    disposed = true;
  }
}
