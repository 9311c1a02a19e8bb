package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.tool.counter.LongCounter;

/**
 * This provider wraps another provider and counts the points read or skipped from it. Points read after
 * a rewind are not counted.
 */
public final class CountedProvider implements PointCloudProvider
{
  /** The provider that reads points from the file or other source. */
  private PointCloudProvider provider;
  
  /** The counter counting the points read. */
  private LongCounter counter;
  
  /** Set if this provider was reset. */
  private boolean rewound;

  /**
   * Constructs the provider.
   * 
   * @param provider The provider to wrap.
   * @param counter The counter to increment. It may be null, in which case a new counter is created.
   */
  public CountedProvider(PointCloudProvider provider, LongCounter counter)
  {
    this.provider = provider;
    // A null counter is replaced by a new one starting at zero with step one; callers get it back
    // through getCounter.
    this.counter = counter == null ? new LongCounter(0L, 1L) : counter;
    this.rewound = false;
  }

  /**
   * Returns the counter.
   */
  public final LongCounter getCounter()
  {
    return counter;
  }
  
  @Override
  public final void close()
  {
    provider.close();
  }

  @Override
  public final void rewind() throws Exception
  {
    provider.rewind();
    // The flag is never cleared, so nextPoint stops counting for the rest of this wrapper's life
    // and a second pass over the same points does not raise the count again.
    rewound = true;
  }

  @Override
  public final PointCloudReader hasReader()
  {
    return provider.hasReader();
  }

  @Override
  public final PointAttribute[] getPointAttributes() throws Exception
  {
    return provider.getPointAttributes();
  }

  @Override
  public final boolean hasPointData(String name) throws Exception
  {
    return provider.hasPointData(name);
  }

  @Override
  public final long getPointCountEstimate() throws Exception
  {
    return provider.getPointCountEstimate();
  }

  @Override
  public final CloudPoint nextPoint() throws Exception
  {
    CloudPoint point;
    
    // If the current point was read.
    if ((point = provider.nextPoint()) != null) {
      
      // If this provider was not reset.
      if (!rewound) {
        
        // Update the count.
        counter.add(1L);
      }
    }
    
    return point;
  }

  @Override
  public final long skipPoints(long skip) throws Exception
  {
    long skipped;
    
    // If some points were skipped.
    if ((skipped = provider.skipPoints(skip)) > 0L) {
      
      // Update the count.
      counter.add(skipped);
    }
    
    return skipped;
  }
}
