/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

/**
 * Tells which formats the session can read and write, and what each format is.
 */
public interface IFMEDialog
{
  /**
   * Fills a list with the names of all formats (the name a reader or writer is created with).
   *
   * @param formats the list, emptied first
   */
  void getAvailableFormats(IFMEStringArray formats);

  /**
   * Fills a list with the information of a format, eight strings in this order: long name, data
   * set type (FILE, DIR, DIRONLY, FILEDIR, DIRFILE), input/output (INPUT, OUTPUT, BOTH), file
   * filter ("description|*.ext;*.ext|..."), coordinate-system aware, source settings, destination
   * settings, automated translation (YES, NO or BOTH).
   *
   * @param formatName the name of the format, in any letter case
   * @param info the list, emptied first
   * @throws IllegalArgumentException when the format is not known
   */
  void getFormatInfo(String formatName, IFMEStringArray info);

  /**
   * Releases the dialog.
   */
  void dispose();
}
