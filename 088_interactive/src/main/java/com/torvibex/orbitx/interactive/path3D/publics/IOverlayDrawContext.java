/*
 * Declares what an overlay drawer can query: whether overlays may be rendered now, the 2D
 * viewport, the 3D and GL viewer components, slice and group managers, and each kind of overlay
 * object to draw.
 */
package com.torvibex.orbitx.interactive.path3D.publics;

import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import java.util.ArrayList;

public interface IOverlayDrawContext {

    boolean canRenderOverlay();

    I_ViewportComponent getViewportComponent2D();

    ViewerComponent getViewerComponent3D();

    ViewerComponent getViewerComponentGL();

    SliceViewManager getSliceViewManager();

    ViewerGroup getViewerGroup();

    /**
     * Despite the has prefix, these methods return the overlay objects themselves, not a boolean.
     */
    ArrayList<OverlayDrawObject> hasPaths();

    ArrayList<OverlayDrawObject> hasShapes();

    /**
     * Bands come back as a TrajectoryTrimManager, not as a list of overlay objects.
     */
    TrajectoryTrimManager hasBands();

    ArrayList<OverlayDrawObject> hasFences();

    ArrayList<OverlayDrawObject> hasPointsOfInterest();

    OverlayDrawObject hasGroundPlane();

    ArrayList<OverlayDrawObject> hasResults();
}
