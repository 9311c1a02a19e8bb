/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

/**
 * The entry of the library: it creates sessions.
 */
public final class FMEObjects
{
  // Static class, no instances
  private FMEObjects()
  {
  }

  /**
   * Creates a session, to be initialised with {@link IFMESession#init(IFMEStringArray)}.
   *
   * @return the new session
   */
  public static IFMESession createSession()
  {
    return new Session();
  }
}
