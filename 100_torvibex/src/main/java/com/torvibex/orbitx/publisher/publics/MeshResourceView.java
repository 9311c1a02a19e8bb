/*
 * Declares setters for a view's mesh visibility, transparency, clip depth and hide flag.
 */
package com.torvibex.orbitx.publisher.publics;

public interface MeshResourceView {
  public void setMeshVisible(boolean visible);

  public void setMeshTransparency(double value);

  public void setMeshClipDepth(double value);

  public void setMeshHideMesh(boolean flag);
}
