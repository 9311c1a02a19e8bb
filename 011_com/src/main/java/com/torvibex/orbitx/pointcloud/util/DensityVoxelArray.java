package com.torvibex.orbitx.pointcloud.util;

import java.util.Arrays;

/**
 * This is a list of voxels that is useful to aggregate 3D voxels of lower levels to parent voxels.
 * The reduce halves each voxel index, which turns each voxel into its parent voxel. Then the voxels are
 * sorted and duplicates are removed. The list size decreases progressively as the level increases.
 */
public final class DensityVoxelArray
{
  /** The list of voxels. The array length may be greater than the current number of points. It is only
      set at creation time. */
  private DensityVoxel[] voxels;
  
  /** The number of currently used points, which may be less than the array length. */
  private int count;
  
  /**
   * Constructs the list that can contain a given number of points.
   */
  public DensityVoxelArray(int maxPointCount)
  {
    // Every voxel object is created here and reused by add, so adding never allocates. The memory
    // for the full capacity is held from the start.
    this.voxels = new DensityVoxel[maxPointCount];

    for (int i = 0; i < maxPointCount; i = i + 1)
    {
      this.voxels[i] = new DensityVoxel(0, 0, 0);
    }

    this.count = 0;
  }

  /**
   * Releases the voxels and returns null.
   */
  public final DensityVoxelArray dispose()
  {
    this.voxels = null;
    return null;
  }
  
  /**
   * Returns the maximum number of points the array can contain.
   */
  public final int capacity()
  {
    return this.voxels.length;
  }

  /**
   * Returns the current number of points that is at most the capacity.
   */
  public final int size()
  {
    return this.count;
  }
  
  /**
   * Removes all points. Note the capacity is not changed.
   */
  public final void clear()
  {
    this.count = 0;
  }
  
  /**
   * Adds a voxel coordinate to the list. It assumes the current size of the list is less than its
   * capacity.
   */
  public final void add(int x, int y, int z)
  {
    // The slot at the current size is written, then the size is advanced. Calling this at full
    // capacity throws ArrayIndexOutOfBoundsException.
    DensityVoxel pt = this.voxels[this.count++];
    
    pt.x = x;
    pt.y = y;
    pt.z = z;
  }

  /**
   * Halves all x, y, z values of all voxels. It serves as the operator to transition from a lower level
   * to a parent level.
   */
  public final void reduce()
  {
    // For each voxel
    for (int i = 0; i < this.count; i++)
    {
      // Divide the voxel indices by 2
      DensityVoxel pt = this.voxels[i];
      
      // An arithmetic shift rounds toward negative infinity, so -3 becomes -2 and 5 becomes 2.
      // Division by 2 would send both -1 and 1 to 0 and merge cells on opposite sides of the
      // origin.
      pt.x = pt.x >> 1;
      pt.y = pt.y >> 1;
      pt.z = pt.z >> 1;
    }
  }
  
  /**
   * Returns true if the coordinates can be reduced. This is the case if any coordinate of any voxel is
   * neither zero nor -1.
   */
  public final boolean canReduce()
  {
    // For each voxel
    for (int i = 0; i < this.count; i++)
    {
      DensityVoxel pt = this.voxels[i];

      // If any coordinate can still be reduced
      if ((pt.x != 0 && pt.x != -1)
          || (pt.y != 0 && pt.y != -1)
          || (pt.z != 0 && pt.z != -1)
          )
      {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Sorts the voxels and removes duplicates. For example a list of {2, 1, 1} is changed to {1, 2} and
   * the size set to 2.
   */
  public final void sortAndUnique()
  {
    // Zero or one element is already unique.
    if (this.count < 2) {
      return;
    }

    // Sort the elements in memory, but only the currently used ones.
    Arrays.sort(this.voxels, 0, this.count);

    // Remove duplicate elements while walking through the elements
    int endIndex = 0;

    for (int i = 1; i < this.count; i++) {
      
      // If the two objects differ.
      
      if (this.voxels[i].compareTo(this.voxels[endIndex]) != 0) {
        
        // endIndex is the last kept element. Swapping instead of copying keeps every preallocated
        // object in the array exactly once, so later adds never share an object.
        if (i != ++endIndex)
        {
          DensityVoxel pt = this.voxels[i];

          this.voxels[i] = this.voxels[endIndex];
          this.voxels[endIndex] = pt;
        }
      }
    }
    
    // For example, {1, 1, 2} ends with endIndex 1, so count becomes 2.
    this.count = endIndex + 1;
  }
}
