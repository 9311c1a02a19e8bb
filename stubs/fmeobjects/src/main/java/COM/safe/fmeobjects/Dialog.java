/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

/**
 * The dialog of the stand-in: it tells the formats of {@link Format}.
 */
final class Dialog implements IFMEDialog
{
  private boolean disposed = false;

  /* Fails once the dialog is disposed. */
  private void check()
  {
    if (disposed)
      throw new IllegalStateException("FME dialog used after dispose");
  }

  @Override
  public void getAvailableFormats(IFMEStringArray formats)
  {
    check();
    ((StringArray) formats).clear();
    for (Format format : Format.values())
      formats.append(format.name());
  }

  @Override
  public void getFormatInfo(String formatName, IFMEStringArray info)
  {
    check();
    Format format = Format.find(formatName);
    ((StringArray) info).clear();
    for (String element : format.info())
      info.append(element);
  }

  @Override
  public void dispose()
  {
    disposed = true;
  }
}
