/*
 * Reports itself as always active and, on every mouse wheel movement, calls the workspace's
 * clearGeocodePositionWhenPanOrZoomViewer, whatever the wheel direction or amount.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.tool.mouse.MouseWheelRoll;

import java.awt.event.MouseWheelEvent;

public class M3DViewGeocodeZoomGesture extends MouseWheelRoll {
  private M3DWorkspace workspace;

  public M3DViewGeocodeZoomGesture(M3DWorkspace workspace) {
    this.workspace=workspace;
  }

  public String getName() {
    return "M3DViewGeocodeZoomGesture";
  }

  public boolean isActive() {
    return true;
  }

  public void mouseWheelMoved(MouseWheelEvent e) {
    workspace.clearGeocodePositionWhenPanOrZoomViewer();
  }
}
