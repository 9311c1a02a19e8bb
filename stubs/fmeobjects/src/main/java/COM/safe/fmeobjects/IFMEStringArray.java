/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

/**
 * An ordered list of strings: the arguments of a session, of a reader or writer, the names of the
 * formats and the information of one format.
 */
public interface IFMEStringArray
{
  /**
   * Adds a string at the end.
   *
   * @param element the string (null is kept as an empty string)
   */
  void append(String element);

  /**
   * @return the number of strings
   */
  int entries();

  /**
   * @param index the position, 0 to entries()-1
   * @return the string at the position
   */
  String getElement(int index);

  /**
   * Releases the list; it can no longer be used.
   */
  void dispose();
}
