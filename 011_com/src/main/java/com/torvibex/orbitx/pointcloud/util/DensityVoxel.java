package com.torvibex.orbitx.pointcloud.util;

/**
 * Stores the indices of a voxel.
 */
final class DensityVoxel implements Comparable<DensityVoxel>
{
  public int x;
  public int y;
  public int z;
  
  /**
   * Constructs a voxel at the indices zero.
   */
  DensityVoxel(int x, int y, int z)
  {
    this.x = 0;
    this.y = 0;
    this.z = 0;
  }

  /**
   * Compares the other voxel to this one.
   */
  @Override
  public final int compareTo(DensityVoxel pt)
  {
    int c;

    // Voxels are ordered by x, then y, then z. Equal voxels become adjacent after sorting, which
    // duplicate removal depends on.
    c = this.x - pt.x;

    if (c != 0)
    {
      return c;
    }
    
    c = this.y - pt.y;

    if (c != 0)
    {
      return c;
    }
    
    c = this.z - pt.z;

    if (c != 0)
    {
      return c;
    }

    return 0;
  }
}
