/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A reader that reads a data set whole when it is opened and then hands out its features one by
 * one. This class itself reads no feature (the NULL format); the readers of the file formats
 * extend it.
 */
class DataSetReader implements IFMEUniversalReader
{
  /** The features of one data set. */
  static final class Content
  {
    /** The schema features, one a feature type. */
    final List<Feature> schema = new ArrayList<Feature>();

    /** The data features. */
    final List<Feature> data = new ArrayList<Feature>();
  }

  private final boolean cacheFeatures;
  private final Map<String, String> settings;
  /* Cached contents by data set and directives, with the file time they were read at. */
  private final Map<String, Content> cache = new HashMap<String, Content>();
  private final Map<String, Long> cacheTimes = new HashMap<String, Long>();

  private Content content = null;
  private Set<String> featureTypes = null;
  private int nextSchema = 0;
  private int nextData = 0;

  /**
   * @param cacheFeatures true to keep the features of each data set read
   * @param settings the directives of every open
   */
  DataSetReader(boolean cacheFeatures, Map<String, String> settings)
  {
    this.cacheFeatures = cacheFeatures;
    this.settings = settings;
  }

  /**
   * Reads a data set whole. This reader reads none and gives no features.
   *
   * @param dataSet the file or directory
   * @param directives the directives of the open, with the reader's settings
   * @return the features read
   * @throws IOException when the data set cannot be read
   */
  Content read(String dataSet, Map<String, String> directives) throws IOException
  {
    return new Content();
  }

  @Override
  public void open(String dataSet, IFMEStringArray directives)
  {
    if (dataSet == null)
      throw new IllegalArgumentException("FME reader needs a data set to open");

    /* The settings of the reader, then the directives of this open. */
    Map<String, String> all = new LinkedHashMap<String, String>(settings);
    all.putAll(StringArray.pairs(directives));

    /* The data set, read again unless cached and unchanged. */
    String key = new File(dataSet).getAbsolutePath() + all;
    long time = new File(dataSet).lastModified();
    Content read = cacheFeatures ? cache.get(key) : null;
    if (read == null || cacheTimes.get(key).longValue() != time)
    {
      try
      {
        read = read(dataSet, all);
      } catch (IOException e)
      {
        throw new UncheckedIOException("FME reader cannot read '" + dataSet + "': " + e.getMessage(), e);
      }
      if (cacheFeatures)
      {
        cache.put(key, read);
        cacheTimes.put(key, Long.valueOf(time));
      }
    }

    /* "IDs" limits the reading to the feature types it names. */
    String ids = all.get("IDs");
    featureTypes = (ids == null || ids.trim().isEmpty()) ? null
                   : new HashSet<String>(Arrays.asList(ids.trim().split("[,\\s]+")));
    content = read;
    nextSchema = 0;
    nextData = 0;
  }

  /* Copies the next feature of a list that is of a read feature type, or empties the feature. */
  private boolean next(List<Feature> features, boolean schema, IFMEFeature feature)
  {
    if (content == null)
      throw new IllegalStateException("FME reader is not open");
    Feature target = (Feature) feature;
    while ((schema ? nextSchema : nextData) < features.size())
    {
      Feature source = features.get(schema ? nextSchema++ : nextData++);
      if (featureTypes == null || featureTypes.contains(source.getFeatureType()))
      {
        target.copyFrom(source);
        return true;
      }
    }
    target.clear();
    return false;
  }

  @Override
  public boolean readSchema(IFMEFeature feature)
  {
    return next(content == null ? null : content.schema, true, feature);
  }

  @Override
  public boolean read(IFMEFeature feature)
  {
    return next(content == null ? null : content.data, false, feature);
  }

  @Override
  public void close()
  {
    content = null;
    featureTypes = null;
  }
}
