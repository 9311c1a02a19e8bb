/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

/**
 * The writer of the NULL format: it takes the features and keeps none.
 */
final class NullWriter implements IFMEUniversalWriter
{
  private boolean open = false;

  /* Fails unless the writer is open. */
  private void checkOpen()
  {
    if (!open)
      throw new IllegalStateException("FME writer is not open");
  }

  @Override
  public void open(String dataSet, IFMEStringArray directives)
  {
    open = true;
  }

  @Override
  public void addSchema(IFMEFeature schemaFeature)
  {
    checkOpen();
  }

  @Override
  public void write(IFMEFeature feature)
  {
    checkOpen();
  }

  @Override
  public void close()
  {
    open = false;
  }
}
