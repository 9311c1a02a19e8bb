package com.torvibex.orbitx.uif.viewport;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;

import java.awt.Component;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.TreeMap;

/**
 * A Swing component that shows a viewport, with overlays drawn on top of the rendering.
 */
public interface I_ViewportComponent {

    /** Get the Swing component that shows the viewport. */
    public Component getComponent();

    /** Get the viewport shown by this component. */
    public I_Viewport getViewport();

    /** Same as getViewport().getViewDefinition(). */
    public ViewDefinition getViewDefinition();

    /** Render the viewport again (without invalidating its cached rendering). */
    public void render();

    /**
     * Render the viewport again.
     * @param invalidate - true to invalidate the cached rendering first
     */
    public void render(boolean invalidate);

    /** Get the transform from component pixels to viewport (render) pixels. */
    public AffineTransform getComponentToViewportTransform();

    /** Convert a component position to system coordinates. */
    public Point2D.Double componentToSystem(Point2D.Double componentCoord);

    /** Convert system coordinates to a component position. */
    public Point2D.Double systemToComponent(Point2D.Double systemCoord);

    /** Get the properties passed to the overlays when they are rendered. */
    public TreeMap<String, Object> getOverlayProperties();

    /** Add an overlay, drawn on top of the viewport rendering. */
    public void addOverlay(I_ViewportOverlay overlay);

    /** Remove an overlay. */
    public void removeOverlay(I_ViewportOverlay overlay);

    /** Get the overlays, in drawing order. */
    public I_ViewportOverlay[] getOverlays();

    /** Get the function manager of this component (null if none). */
    public ViewportFunctionManager getFunctionManager();

    /** Set the function manager of this component (a manager registers itself here). */
    public void setFunctionManager(ViewportFunctionManager functionManager);
}
