/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * The feature list of the stand-in.
 */
final class FeatureVector implements IFMEFeatureVector
{
  private final List<Feature> features = new ArrayList<Feature>();
  private boolean disposed = false;

  /* Fails once the list is disposed. */
  private void check()
  {
    if (disposed)
      throw new IllegalStateException("FME feature vector used after dispose");
  }

  /**
   * @param feature the feature to add at the end
   */
  void add(Feature feature)
  {
    check();
    features.add(feature);
  }

  @Override
  public int entries()
  {
    check();
    return features.size();
  }

  @Override
  public IFMEFeature getAt(int index)
  {
    check();
    return features.get(index);
  }

  @Override
  public void append(IFMEFeature feature)
  {
    add((Feature) feature);
  }

  @Override
  public void dispose()
  {
    for (Feature feature : features)
      feature.dispose();
    features.clear();
    disposed = true;
  }
}
