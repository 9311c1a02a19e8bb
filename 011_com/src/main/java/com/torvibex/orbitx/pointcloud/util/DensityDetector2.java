package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Times;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;

/**
 * This class reads all xyz points from a point cloud and estimates the optimal tile size. It counts the
 * occupied voxels at each level, starting at the minimum tile size and doubling the tile size from one
 * level to the next. The chosen tile size is that of the first level whose point count percentage drops
 * by at least 10 percent to the next level.
 */
public final class DensityDetector2 
{
  /** The provider that reads points from this point cloud file. */
  private PointCloudProvider provider;
  
  /** The CRS of the point cloud. The scale to meters is based on it. It is needed to properly compute
      point density with metric units. */
  private String crs;

  /** The scales to multiply point cloud coordinates to express them in meters. They are set from a CRS. */
  private double scaleX;
  private double scaleY;
  private double scaleZ;
  
  // Real field values resulting from the point cloud and the optimal cell size
  // ==========================================================================
  
  /** The minimum tile size from the config. */
  private double minTileSize;
  
  /** The grid resolution in meters or whatever unit. It is the minimum tile size divided by 64. */
  private double resolution;
  
  /** Set if have the origin coordinate x, y, z set. */
  private boolean hasOrigin;
  
  /** The origin x, y, z coordinate to which the point cloud coordinates are relative. */
  private double originX;
  private double originY;
  private double originZ;
  
  /** The number of points read from the point cloud so far. */
  private long pointsRead;
  
  /** The voxel buffer in memory that gets processed and cleared when it is full. */
  private DensityVoxelArray buffer;
  
  /** The start and end times of reading the point cloud into the memory buffer. */
  private double startTime;
  private double endTime;
  
  /** The point count at each level of the density index. Each level doubles the tile size of the
      previous one. */
  private long[] levelCounts;
  
  /** The number of levels in the density index. */
  private int levelCount;
  
  /** The index of the best level or -1. */
  private int bestLevel;
  
  /** The optimal cell size in meters. */
  private double cellSize;
  
  /** An internal counter of flushes. A flush happens when the memory buffer is full. */
  private int flushCount;
  
  /**
   * Static function to make the constructor usable as a function that directly returns the required
   * cell size in meters.
   */
  public static double getCellSize(PointCloudProvider provider, String crs, ProgressMonitor monitor)
      throws Exception
  {
    DensityDetector2 dd = new DensityDetector2(provider, crs, monitor);
    
    return dd.getCellSize();
  }

  /**
   * Scans all points and stores them as voxels in a memory buffer. Each time the buffer is full, the
   * occupied voxels per level are counted and the buffer is cleared.
   *
   * @param provider A fully reset point cloud provider.
   * @param crs The coordinate system of this point cloud. When used for a geographic point cloud,
   *     the caller of this function must specify it to properly compute density using meters, not
   *     degrees.
   */
  private DensityDetector2(PointCloudProvider provider, String crs, ProgressMonitor monitor) throws Exception
  {
    this.provider = provider;
    this.crs = crs;
    
    // Initialize the detector
    // ===================
    
    // Read or use the default minimum tile size.
    this.minTileSize = Numbers.getDouble(Settings.get("pointcloud.density.detector.tilesize.min", "0.0"), 0.0);
    
    if (this.minTileSize <= 0.0) {
      // The default minimum tile size is 0.125. The resulting index step is 0.125 / 64, about
      // 0.00195 units.
      this.minTileSize = 1.0 / 8.0;
    }
   
    // Compute the grid resolution
    this.resolution = this.minTileSize / 64.0;
    
    this.scaleX = 1.0;
    this.scaleY = 1.0;
    this.scaleZ = 1.0;
    this.hasOrigin = false;
    this.originX = 0.0;
    this.originY = 0.0;
    this.originZ = 0.0;
    this.pointsRead = 0;
    
    // Read or use the default size of the voxel buffer
    int maxPointCount = Numbers.getInteger(Settings.get("pointcloud.density.detector.pointbuffer.size", "0"), 0);
    
    if (maxPointCount <= 0) {
      // The default is 5,000,000 voxels. All voxel objects are allocated up front by the buffer.
      maxPointCount = 5000000;
    }
    
    this.buffer = new DensityVoxelArray(maxPointCount);
    this.startTime = 0.0;
    this.endTime = 0.0;
    
    // The max level count can be less in practice
    this.levelCounts = new long[100];
    this.levelCount = 0;
    this.bestLevel = -1;
    this.cellSize = 0.0;
    this.flushCount = 0;

    // Scan the entire point cloud, using the first coordinate as origin
    // ==================================================================
    
    this.hasOrigin = false;
    this.originX = 0.0;
    this.originY = 0.0;
    this.originZ = 0.0;
    this.pointsRead = 0;
    this.buffer.clear();
    this.levelCount = 0;
    this.bestLevel = -1;
    this.flushCount = 0;
    
    this.startTime = Times.currentTime();
    Message.print("DensityDetector2", "Estimating tile size (sdk)...");
    Message.print("DensityDetector2", "Minimum tile size is " + this.minTileSize);
    Message.print("DensityDetector2", "Point buffer size is " + this.buffer.capacity());
    
    CloudPoint pt;
    
    while ((pt = this.provider.nextPoint()) != null)
    {
      // Set the first point as origin
      if (!this.hasOrigin)
      {
        this.hasOrigin = true;
        
        this.originX = pt.getX();
        this.originY = pt.getY();
        this.originZ = pt.getZ();
        
        // If the CRS is associated with geographic coordinates, then set the scale from coordinates
        // to meters.
        
        if (this.crs != null && Strings.length(this.crs) > 0 && CRS.getCRS(this.crs).isGeoGraphic()) {
          LocalGeoGraphicPlane ggp = new LocalGeoGraphicPlane(this.crs, this.originX, this.originY);
          
          this.scaleX = ggp.getMeterPerDegLon();
          this.scaleY = ggp.getMeterPerDegLat();
        }
        
        Message.print("DensityDetector2", "Origin X = " + this.originX);
        Message.print("DensityDetector2", "Origin Y = " + this.originY);
        Message.print("DensityDetector2", "Origin Z = " + this.originZ);
        Message.print("DensityDetector2", "Scale X = " + this.scaleX);
        Message.print("DensityDetector2", "Scale Y = " + this.scaleY);
        Message.print("DensityDetector2", "Scale Z = " + this.scaleZ);
      }
      
      this.pointsRead++;
      
      if (this.pointsRead % 1000000 == 0) {
        Message.print("DensityDetector2", "Read " + this.pointsRead / 1000000 + " million points");
      }
      
      // Compute the coordinates in meters relative to the origin
      double x = (pt.getX() - this.originX) * this.scaleX;
      double y = (pt.getY() - this.originY) * this.scaleY;
      double z = (pt.getZ() - this.originZ) * this.scaleZ;
      
      // Compute the grid cell indices to place this point into
      int ix = (int)Math.floor(x / this.resolution);
      int iy = (int)Math.floor(y / this.resolution);
      int iz = (int)Math.floor(z / this.resolution);
      
      // There is always room here, because the buffer is flushed as soon as it becomes full.
      this.buffer.add(ix, iy, iz);
      
      // If the buffer is full
      if (this.buffer.size() == this.buffer.capacity())
      {
        Message.print("DensityDetector2", "The voxel buffer is full");
        Message.print("DensityDetector2", "The total number of points read: " + this.pointsRead);
        Message.print("DensityDetector2", "The number of buffered points: " + this.buffer.size());
        
        this.flushCount++;
        
        Message.print("DensityDetector2", "Intermediate " + this.flushCount + " point counts are:");
        
        reportLevels(this.buffer, this.minTileSize, this.levelCounts);
        this.buffer.clear();
      }
    }

    // This processes the final, partly filled buffer.
    computeCellSize();
    
    // Reset the point cloud to make its points available again for other purposes than density
    // detection.
    this.provider.rewind();
  }
  
  /**
   * Returns the output cell size in meters to achieve a target density of points in the entire point
   * cloud.
   */
  public final double getCellSize()
  {
    return this.cellSize;
  }
  
  /**
   * Processes a 3D voxel grid by merging voxels and reporting the number of occupied voxels per level.
   */
  private static void reportLevels(DensityVoxelArray buffer, double tileSize, long[] levelCounts)
  {
    // If there are no points.
    if (buffer.size() == 0) {
      // An empty buffer adds nothing to any level.
      return;
    }
    
    // Keep track of the total number of points.
    int totalPointCount = buffer.size();
    
    // Start with level 0.
    int levelCount = 0;
    double levelTileSize = tileSize;
    
    // For each level
    for (int level = 0; level < levelCounts.length; level = level + 1) {
      
      // If this is not the first level.
      if (level > 0) {
        
        // Reduce the voxels, because a tile doubles in dimensions at each next level.
        buffer.reduce();
      }
      
      // Sort and remove duplicated voxels after reducing.
      buffer.sortAndUnique();
      
      // Update the level count
      levelCount = buffer.size();
      
      // Save the level count
      levelCounts[level] += levelCount;
      
      // Compute the level point percentage relative to the total point count.
      String percentage = Numbers.doubleToString(100.0 * levelCount / totalPointCount, 2);
      
      Message.print("DensityDetector2", "Level " + level + ", tileSize " + Numbers.doubleToString(levelTileSize, 3) + ": " + levelCount + " / " + percentage + " %");

      // Double the tile size for the next level
      levelTileSize = levelTileSize * 2.0;
      
      // If there are no larger voxels.
      if (!buffer.canReduce()) {
        break;
      }
    }
  }
  
  /**
   * Returns the optimum cell size in meters for a quasi-uniform point density. If that size could not be
   * found, zero is returned.
   */
  private double computeCellSize()
  {
    this.endTime = Times.currentTime();
    
    Message.print("DensityDetector2", "Read all " + this.pointsRead + " points");
    Message.print("DensityDetector2", "Estimated tile size in " + Numbers.doubleToString(this.endTime - this.startTime, 1) + " seconds");
    
    // This last report still runs when the buffer is empty; reportLevels then adds nothing.
    this.flushCount++;
    
    Message.print("DensityDetector2", "Intermediate " + this.flushCount + " (last) point counts are:");

    reportLevels(this.buffer, this.minTileSize, this.levelCounts);
    this.buffer.clear();
    
    // Store the tile count from each level
    // ==================================================
    
    Message.print("DensityDetector2", "Processed all source points");
    Message.print("DensityDetector2", "Tile size is " + this.minTileSize);
    Message.print("DensityDetector2", "Read all " + this.pointsRead + " points");
    Message.print("DensityDetector2", "The aggregated point counts are:");
    
    // The point percentage of each level.
    double[] levelPercentages = new double[100];
    
    // Start with level 0. Count the number of levels with a point count greater zero.
    this.levelCount = 0;
    double levelTileSize = this.minTileSize;

    // For each level.
    for (int level = 0; level < 100; level = level + 1)
    {
      // Stop at the first level with no points.
      long levelCount;
      
      // Only levels before the first zero count are used.
      if ((levelCount = this.levelCounts[level]) == 0) {
        break;
      }
      
      double percentage = 0.0;
      
      // Without this guard, zero points read would divide by zero.
      if (this.pointsRead > 0) {
        
        // point count / total count
        percentage = 100.0 * levelCount / this.pointsRead;
      }

      // Save the level point percentage.
      levelPercentages[level] = percentage;
      
      String percStr = Numbers.doubleToString(percentage, 2);
      
      Message.print("DensityDetector2", "Level " + level + ", tileSize " + Numbers.doubleToString(levelTileSize, 3) + ", point count " + levelCount + " / " + percStr + " %");

      // Increase the voxel size for the next level by multiplying by 2.
      levelTileSize *= 2.0;
      
      this.levelCount++;
    }

    Message.print("DensityDetector2", "Found " + this.levelCount + " levels");
    Message.print("DensityDetector2", "Finding the first level with a 10 percent point count drop");

    // Scan the aggregated percentages for the first decline of at least 10 percent from a level to the next.
    for (int i = 0; i < this.levelCount - 1; i = i + 1)
    {
      // Percentages are aggregated voxel counts over points read. For 10,000,000 points, 6,000,000
      // voxels at level 3 is 60 % and 4,500,000 at level 4 is 45 %. That is a drop of 15, so with
      // the default minimum the result is 8 × 0.125 = 1.0.
      double levelDrop = levelPercentages[i] - levelPercentages[i + 1];
      
      Message.print("DensityDetector2", "Level " + i + " drop-to-next is " + Numbers.doubleToString(levelDrop, 2));

      // Set the cell size of the first level with a decline of at least 10 percent of points.
      if (this.bestLevel < 0 && levelDrop >= 10.0)
      {
        this.bestLevel = i;
        this.cellSize = (1 << this.bestLevel) * this.minTileSize;
        
        Message.print("DensityDetector2", "Found best level " + this.bestLevel + ", tile size " + this.cellSize);
        
        // Stop scanning the levels
        break;
      }
    }

    // If no drop is found, cellSize stays 0.0 and that is what getCellSize returns.
    if (this.bestLevel < 0) {
      Message.print("DensityDetector2", "Failed to find the best level");
    }
    
    return this.cellSize;
  }
}
