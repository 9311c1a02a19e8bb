/*
 * Declares workspace operations: adding a slice view, opening a photo and listing render modes.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbitx.publisher.mobile.PhotoObject;

public interface M3DWorkspaceTypescriptContext {
  public String addSliceView();
  public String openPhoto(PhotoObject photoObject);

  public String[] getRenderModes();
}
