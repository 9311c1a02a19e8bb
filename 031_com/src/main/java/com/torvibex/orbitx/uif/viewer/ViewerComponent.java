package com.torvibex.orbitx.uif.viewer;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.ViewSurface;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerListFactory;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.mouse.MouseController;
import com.torvibex.tool.mouse.TouchController;
import com.torvibex.tool.promise.APromise;

import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * The Swing component showing the view of a {@link MapViewer}: it renders the viewer's layers,
 * draws the overlays over them and passes the mouse and touch input to the gestures.
 * Overlays come in three lists: the component overlays, the static view overlays (drawn once
 * per rendering) and the dynamic view overlays (drawn on every repaint).
 */
public interface ViewerComponent extends I_ViewportComponent {

	/** Return the Swing component. */
	@Override
	public JComponent getComponent();

	/** Return the viewer shown. */
	public MapViewer getMapViewer();

	/** Return the viewer shown, or null when it is a plain map viewer. */
	public Viewer getViewer();

	/** Return the viewport the layers are rendered through. */
	@Override
	public I_Viewport getViewport();

	/** Return the view definition of the viewport. */
	@Override
	public ViewDefinition getViewDefinition();

	/** Return the view definition currently on screen, or null before the first rendering. */
	public ViewDefinition getDisplayViewDefinition();

	/** Return the view projection currently on screen, or null before the first rendering. */
	public ViewProjection getDisplayViewProjection();

	/** Return the buffers of the last rendering, or null. */
	public DisplayBuffer getDisplayBuffer();

	/** Return the object surface of the last rendering (the left eye in stereo), or null. */
	public ViewSurface getViewSurface();

	/** Return the hotspots registered by the overlays in the last repaint. */
	public DisplayHotspotList getViewOverlayHotspotList();

	/** Return the GL render manager, or null when the component does not render GL layers. */
	public ViewRenderManager getGLRenderManager();

	/** Set the factory filling the GL layer list for each view, or null to use the viewer's list. */
	public void setViewLayerListFactory(ViewLayerListFactory factory);

	/** Return the controller passing the mouse input to the gestures. */
	public MouseController getMouseController();

	/** Return the controller passing the touch input to the gestures. */
	public TouchController getTouchController();

	/**
	 * Show the cursor the component should have now: the cursor a gesture asked for on the mouse
	 * controller, else the cursor of the active function of the viewer, else the default cursor.
	 */
	public void resetCursor();

	/** Render the view again (after the next repaint). */
	@Override
	public void render();

	/** Render the view again, invalidating the viewport and the fetched data first if asked. */
	@Override
	public void render(boolean invalidate);

	/** Render the current view now, in the calling thread. */
	public void renderCurrentView();

	/** Determine whether fast (interactive) rendering is on. */
	public boolean isFastRender();

	/** Switch fast (interactive) rendering on while the user moves the view. */
	public void setFastRender(boolean fastRender);

	/** Add a component overlay. */
	@Override
	public void addOverlay(I_ViewportOverlay overlay);

	/** Remove a component overlay. */
	@Override
	public void removeOverlay(I_ViewportOverlay overlay);

	/** Return the component overlays. */
	@Override
	public I_ViewportOverlay[] getOverlays();

	/** Add an overlay drawn once per rendering. */
	public void addStaticViewOverlay(I_ViewportOverlay overlay);

	/** Remove an overlay drawn once per rendering. */
	public void removeStaticViewOverlay(I_ViewportOverlay overlay);

	/** Return the overlays drawn once per rendering. */
	public I_ViewportOverlay[] getStaticViewOverlays();

	/** Add an overlay drawn on every repaint. */
	public void addDynamicViewOverlay(I_ViewportOverlay overlay);

	/** Remove an overlay drawn on every repaint. */
	public void removeDynamicViewOverlay(I_ViewportOverlay overlay);

	/** Return the overlays drawn on every repaint. */
	public I_ViewportOverlay[] getDynamicViewOverlays();

	/** Move an overlay to the front of the list it is in, so that it is drawn last (on top of the others). */
	public void moveOverlayToFront(I_ViewportOverlay overlay);

	/** Move an overlay to the back of the list it is in, so that it is drawn first (below the others). */
	public void moveOverlayToBack(I_ViewportOverlay overlay);

	/**
	 * Ask for an image of what the component shows (the view and its overlays). The image is made
	 * on the event thread; the promise is resolved with the image, or
	 * rejected when the component has no size.
	 */
	public APromise<BufferedImage> requestScreenshot();

	/** Add the component's own options to the viewer popup menu. */
	public void addToViewPopup(JPopupMenu popup);

	/** Release the resources of the component. */
	public void close();
}
