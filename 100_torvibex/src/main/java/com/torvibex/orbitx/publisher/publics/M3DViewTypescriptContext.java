/*
 * Declares the operations a caller can invoke on a view: switching render mode, focusing on a
 * coordinate with flags for what to keep, marking the view as waiting for a move, and opening
 * photo objects or stepping through photo sequences.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbitx.publisher.mobile.PhotoObject;

import java.util.Properties;

public interface M3DViewTypescriptContext {
  public void setRenderMode(String renderMode);
  
  public void setFocusCoordinate(CRSCoordinate coordinate,
    CRSCoordinate focusPosition,
    Properties properties, boolean doRotateToFocus,
    boolean doKeepZoom,boolean doKeepTilt,boolean doKeepHeading);

  public void setWaitingForMove();

  public boolean openPhotoObject(String resourceName,PhotoObject photoObject);
  public void openPreviousPhotoSequence();
  public void openNextPhotoSequence();
}
