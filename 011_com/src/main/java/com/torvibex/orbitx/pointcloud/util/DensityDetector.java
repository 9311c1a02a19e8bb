package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.Grid3D;
import com.torvibex.orbitx.pointcloud.model.GridPoint3D;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * Estimates the cell size needed to achieve a target density of for example 250 points per cell in a
 * point cloud.
 */
public final class DensityDetector
{
  /** The provider that the samples are read from. */
  private PointCloudProvider provider;
  
  /** The CRS of each input point cloud. It is used to set the scale that converts degrees to meters. */
  private String crs;
  
  /** The target density of cloud points per cell. */
  private double targetDensity;
  
  /** The density checks that read sample points, each at another location in the point cloud. */
  private ArrayList<DensityCheck> checks;
  
  /** The cell size to use for tiling the point cloud. */
  private double cellSize;
  
  /** The sample x coordinates per check. */
  private float[] xs;

  /** The sample y coordinates per check. */
  private float[] ys;
  
  /** The sample z coordinates per check. */
  private float[] zs;
  
  /**
   * Estimates the optimum cell size to achieve a target point density.
   *
   * @param provider A point cloud provider, probably but not necessarily reset.
   * @param crs The coordinate system of this point cloud. When used for a geographic point cloud,
   *     the caller of this function must specify it to properly compute density using meters, not
   *     degrees.
   * @param monitor An optional progress monitor.
   * @return The optimum cell size in meters for a quasi-uniform point density.
   */
  public static double getCellSize(PointCloudProvider provider, String crs, ProgressMonitor monitor)
      throws Exception
  {
    String method;
    
    // Read the method to use to estimate the point density
    // ==============================================
    
    method = Settings.get("pointcloud.density.detector.method", "").trim();
    // An unset or blank setting selects the whole-cloud method. Any value other than "whole",
    // ignoring case, selects sampling.
    if (method.equals("")) {
      method = "whole";
    }
    
    // If the default method reading the whole point cloud.
    if (method.equalsIgnoreCase("whole")) {
      // This method reads every point and rewinds the provider itself.
      return DensityDetector2.getCellSize(provider, crs, monitor);
    }
    
    // Otherwise use the sampling method.
    else {
      return new DensityDetector(provider, crs, monitor).getCellSize();
    }
  }
  
  /**
   * Runs several spaced out sample checks that estimate the optimal cell size to achieve a target point
   * density.
   *
   * @param provider A point cloud provider, probably but not necessarily reset.
   * @param crs The coordinate system of this point cloud. When used for a geographic point cloud,
   *     the caller of this function must specify it to properly compute density using meters, not
   *     degrees.
   */
  public DensityDetector(PointCloudProvider provider, String crs, ProgressMonitor monitor) throws Exception
  {
    Message.print("DensityDetector", "Estimating tile size (samples)...");

    // Initialize the detector
    // ===================
    
    this.provider = provider;
    this.crs = crs;
    this.cellSize = 0.0;
    
    // Read or use the default target average density in points per cell
    this.targetDensity = Numbers.getDouble(Settings.get("pointcloud.density.detector.average.points.per.cell", "0.0"), 0.0);
    
    // The default "0.0" and any zero or negative value fall back to 250 points per cell.
    if (this.targetDensity <= 0.0)
    {
      this.targetDensity = 250.0;
    }
    
    Message.print("DensityDetector", "Target density is " + this.targetDensity + " points per cell");
    this.checks = new ArrayList<DensityCheck>();
    
    // Read or use the default number of sample points to read from the provider per check
    int sampleCount = Numbers.getInteger(Settings.get("pointcloud.density.detector.sample.size", "0"), 0);
  
    // Sizes below 1000, including the default "0", fall back to two million. Each of the three
    // float arrays holds that many entries, so the default costs about 24 MB.
    if (sampleCount < 1000) 
    {
      sampleCount = 2000000;
    }

    this.xs = new float[sampleCount];
    this.ys = new float[sampleCount];
    this.zs = new float[sampleCount];
    
    // Use the point count estimation to perform only a few checks.
    // ==============================================
    
    long totalCount = provider.getPointCountEstimate();

    Message.print("DensityDetector", totalCount + " points in pointcloud");
    Message.print("DensityDetector", sampleCount + " points in check");

    // This uses integer division. For example, an estimate of 9,000,000 points with 2,000,000
    // samples per check gives 4 checks. The count is then clamped to the range 1 to 7.
    int checkCount = (int) (totalCount / this.xs.length);
    
    // Run up to seven checks.
    if (checkCount > 7) {
      checkCount = 7;
    }
    
    // Run one check for a small point cloud
    else if (checkCount <= 0) {
      checkCount = 1;
    }

    // Read and check consecutive blocks of sample points that are evenly distributed in the point
    // cloud data stream.
    // ==========================================================
    
    Message.print("DensityDetector", "Running " + checkCount + " density checks");
      
    // These are the points not covered by any check, shared evenly as gaps. With 9,000,000 points
    // and 4 checks of 2,000,000, 1,000,000 are left, which gives 250,000 per gap. The first check
    // skips half of that, 125,000.
    long checkDistance = totalCount - this.xs.length * checkCount;
    if (checkDistance < 0) {
      checkDistance = 0;
    }

    // Evenly distribute checks between the start and the end of the point cloud.
    checkDistance /= checkCount;

    long skipped = 0;
    
    // For each density check
    for (int i = 0; i < checkCount && (monitor == null || !monitor.shouldCancel()); i = i + 1) {
      
      // Skip a distance between check locations.
      long preSkip = checkDistance;

      // Skip less before the first check
      if (i == 0) {
        
        // Start half a distance into the point cloud
        preSkip /= 2;
      }     

      Message.print("DensityDetector", "Skipping " + preSkip + " points");
 
      if (preSkip > 0) {
        // The count the provider reports is added, not the count requested, so startIndex follows
        // the real stream position.
        skipped += provider.skipPoints(preSkip);
      }

      Message.print("DensityDetector", "Running density check " + i);

      // Create a density check
      DensityCheck check = new DensityCheck();
      // startIndex is only used in log messages.
      check.startIndex = skipped;

      // Read sample points
      readSamples(check, monitor);
      
      // A check cut short by a cancel is dropped before it is analysed.
      if (monitor != null && monitor.shouldCancel()) {
        break;
      }

      // If some samples were read.
      if (check.pointCount > 0) {
        
        // Find the cell size to achieve the target point density
        findCellSize(check);

        checks.add(check);
      }
      
      // Account for the sample points read by this check
      skipped += check.pointCount;
    }

    // Rewind the provider to allow the point cloud to be used again for another purpose.
    provider.rewind();

    if (monitor != null && monitor.shouldCancel()) {
      return;
    }

    xs = null;
    ys = null;
    zs = null;

    Message.print("DensityDetector", "Ran all " + checkCount + " checks for target density " + targetDensity);

    // Compute the average of all cell sizes but subtract the largest and smallest sizes if there are
    // five or more sizes to find values near the average. To do this, the cell sizes must be sorted.
    ArrayList<Double> cellSizes = new ArrayList<Double>(checks.size());

    for (DensityCheck check : checks) {
      Message.print("DensityDetector", "Cellsize at " + check.startIndex + ": " + check.cellSize);
    }

    for (DensityCheck check : checks) {
      cellSizes.add(check.cellSize);
    }

    // The sizes are sorted ascending, which puts the smallest first and the largest last for the
    // trimming below.
    Collections.sort(cellSizes, null);

    // Subtract the smallest and largest cell sizes.
    if (cellSizes.size() >= 5) {
      cellSizes.remove(cellSizes.size() - 1);
      cellSizes.remove(0);
    }

    for (double size : cellSizes) {
      cellSize += size;
    }

    if (!cellSizes.isEmpty()) {
      cellSize /= cellSizes.size();
    }

    Message.print("DensityDetector", "Point count is " + totalCount);
    Message.print("DensityDetector", "Average of " + cellSizes.size() + " cell sizes is " + cellSize);
  }
  
  /**
   * Returns the output cell size in meters to achieve a target density in the entire point cloud.
   */
  public final double getCellSize()
  {
    return cellSize;
  }
  
  /**
   * Reads a block of at most as many sample points as the sample arrays hold from the point cloud.
   */
  private void readSamples(DensityCheck check, ProgressMonitor monitor) throws Exception
  {
    // Every field is reset so no value carries over from an earlier check.
    check.pointCount = 0;
    check.bounds = new SpatialBounds();
    
    check.originX = 0.0;
    check.originY = 0.0;
    check.originZ = 0.0;
    check.scaleX = 1.0;
    check.scaleY = 1.0;
    check.scaleZ = 1.0;
    
    boolean first = true;
    CloudPoint pt;
    
    Message.print("DensityDetector", "Reading " + this.xs.length + " points");
    
    // The capacity test comes before nextPoint, so a full block never consumes a point it cannot
    // store. The cancel test also comes before nextPoint, so the stream position counted in
    // skipped stays exact.
    while (check.pointCount < this.xs.length && (monitor == null || !monitor.shouldCancel()) && (pt = provider.nextPoint()) != null)
    {
      // Set the first point as origin
      if (first)
      {
        first = false;
        
        // The first point is subtracted before the float conversion. Large absolute coordinates
        // would otherwise lose most of their precision in a float.
        check.originX = pt.getX();
        check.originY = pt.getY();
        check.originZ = pt.getZ();
        
        // If the CRS is associated with geographic coordinates, then set the scale from coordinates
        // to meters.
        
        if (this.crs != null && Strings.length(this.crs) > 0 && CRS.getCRS(this.crs).isGeoGraphic())
        {
          // Only x and y are scaled from degrees to meters, using the location of the first point
          // for the whole block. z keeps its own unit with scale 1.
          LocalGeoGraphicPlane ggp = new LocalGeoGraphicPlane(this.crs, check.originX, check.originY);
          
          check.scaleX = ggp.getMeterPerDegLon();
          check.scaleY = ggp.getMeterPerDegLat();
        }
        
        Message.print("DensityDetector", "Origin X = " + check.originX);
        Message.print("DensityDetector", "Origin Y = " + check.originY);
        Message.print("DensityDetector", "Origin Z = " + check.originZ);
        Message.print("DensityDetector", "Scale X = " + check.scaleX);
        Message.print("DensityDetector", "Scale Y = " + check.scaleY);
        Message.print("DensityDetector", "Scale Z = " + check.scaleZ);
      }
  
      this.xs[check.pointCount] = (float)((pt.getX() - check.originX) * check.scaleX);
      this.ys[check.pointCount] = (float)((pt.getY() - check.originY) * check.scaleY);
      this.zs[check.pointCount] = (float)((pt.getZ() - check.originZ) * check.scaleZ);
  
      check.bounds.addXYZ(this.xs[check.pointCount], this.ys[check.pointCount], this.zs[check.pointCount]);
      check.pointCount = check.pointCount + 1;
    }

    if (monitor != null && monitor.shouldCancel()) {
      return;
    }

    Message.print("DensityDetector", "Read " + check.pointCount + " points");
    Message.print("DensityDetector", "Spatial bounds are " + check.bounds);    
  }

  /**
   * Counts for each cell the number of sample points the cell contains. The grid specifies the cell
   * size to test.
   */
  private void countCells(DensityCheck check, Grid3D grid, TreeMap<GridPoint3D, MInteger> cells)
  {
    // One key object is reused for lookups. It is copied only on insert, because the TreeMap keeps
    // its keys and a mutated key would corrupt the map.
    GridPoint3D cell = new GridPoint3D();
    
    for (int i = 0; i < check.pointCount; i = i + 1)
    {
      cell.x = grid.getTileIndexX(this.xs[i]);
      cell.y = grid.getTileIndexY(this.ys[i]);
      cell.z = grid.getTileIndexZ(this.zs[i]);
      
      MInteger count = cells.get(cell);
      
      if (count == null)
      {
        count = new MInteger(0);
        cells.put(cell.copy(), count);
      }
      
      count.increase();
    }
  }
  
  /**
   * Halves the cell size until the target density is reached and then interpolates the cell size that
   * achieves the target density.
   */
  private void findCellSize(DensityCheck check)
  {
    // The search starts at the largest bounding extent, so the first grid has very few cells and a
    // density close to the point count.
    check.cellSize = Math.max(check.bounds.getSizeX(), Math.max(check.bounds.getSizeY(), check.bounds.getSizeZ()));
    
    Message.print("DensityDetector", "Initial cell size is " + check.cellSize);
    Message.print("DensityDetector", "Target density is " + this.targetDensity);
    
    double largerSize = 0.0;
    double largerDensity = 0.0;
    double density;
    TreeMap<GridPoint3D, MInteger> cells = new TreeMap<GridPoint3D, MInteger>();
    
    do
    {
      // Define a grid with the cell size to test
      Grid3D grid = new Grid3D(0.0, 0.0, 0.0, check.cellSize, check.cellSize, check.cellSize);
      cells.clear();
      
      countCells(check, grid, cells);
      
      check.cellCount = cells.size();
      
      // Density is points per occupied cell; empty cells do not lower it.
      density = (double)(check.pointCount) / check.cellCount;

      // If the density is still too high, then retry using smaller cells
      if (density > this.targetDensity)
      {
        largerSize = check.cellSize;
        largerDensity = density;

        check.cellSize = check.cellSize / 2.0;
        
        Message.print("DensityDetector", "Density is " + density);
        Message.print("DensityDetector", "Trying smaller cell size " + check.cellSize);
      }
    }
    while (density > this.targetDensity);
    
    Message.print("DensityDetector", "Final density is " + density);
    Message.print("DensityDetector", "Final cell size is " + check.cellSize);
    Message.print("DensityDetector", "Found " + check.cellCount + " cells");

    // Find the cell size to achieve the target density per cell by interpolation
    OLine2D line = OLine2D.fromXY(check.cellSize, density, largerSize, largerDensity);
    
    Message.print("DensityDetector", "Optimal line " + line);
    
    double optDensity = this.targetDensity;
    double t = line.getPointAtY(optDensity);
    
    check.cellSize = line.getPoint(t).getX();
    
    Message.print("DensityDetector", "Optimal density at cell size " + check.cellSize);

    // The recount at the interpolated size only feeds the log of the five fullest cells.
    cells.clear();
    Grid3D grid = new Grid3D(0.0, 0.0, 0.0, check.cellSize, check.cellSize, check.cellSize);
    
    countCells(check, grid, cells);
    
    ArrayList<Integer> sizeCount = new ArrayList<Integer>(cells.size());
    
    for (MInteger count : cells.values())
    {
      sizeCount.add(count.get());
    }
    
    Collections.sort(sizeCount, null);
    
    Message.print("DensityDetector", "Point count for largest cells:");
    
    // Fewer than five cells may exist.
    int countCount = Math.min(5, sizeCount.size());
    
    for (int j = 0; j < countCount; j = j + 1)
    {
      int count = sizeCount.get(sizeCount.size() - 1 - j);

      Message.print("DensityDetector", "Point count " + count);
    }
  }
}
