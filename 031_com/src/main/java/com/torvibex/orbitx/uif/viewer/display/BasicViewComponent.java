package com.torvibex.orbitx.uif.viewer.display;

import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.ColorBuffer;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.core.render.buffer.ViewSurface;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.display.DisplayBufferStereo;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.render.display.DisplaySurfaceMono;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLComponent;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerList;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerListFactory;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseController;
import com.torvibex.tool.mouse.TouchController;
import com.torvibex.tool.promise.APromise;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The Swing component of a {@link MapViewer}. At each rendering it asks the viewer for the view
 * of its size, renders the layers into a display buffer (the layers of a {@link Viewer} through
 * a viewport of its orbit client, or the GL layers of the viewer through a GL render manager),
 * draws the static view overlays into the buffer, and shows the result; the component overlays,
 * the dynamic view overlays and the 3D cursor are drawn over it at every repaint.
 * <br>A stereo view is shown as a red-cyan anaglyph of its two eyes.
 */
public class BasicViewComponent extends GLComponent implements ViewerComponent {

	private static final long serialVersionUID = 1L;

	/* Names of the properties passed to the overlays. */
	private static final String PROPERTY_VIEWER = "VIEWER";
	private static final String PROPERTY_STATIC = "STATIC";
	private static final String PROPERTY_HOTSPOTS = "HotspotList";
	private static final String PROPERTY_DIMENSION = "DIMENSION";
	private static final String PROPERTY_VIEW_BUFFER = "ViewBuffer";
	private static final String PROPERTY_FOR_PRINT = "ForPrint";
	/** Custom property telling the renderers that the view is moving. */
	private static final String PROPERTY_FAST_RENDER = "FastRender";

	/** The view buffer each surface was rendered with, for the cursor position calculators. */
	private static final Map<ViewSurface, ViewBuffer> SURFACE_BUFFERS = Collections.synchronizedMap(new WeakHashMap<ViewSurface, ViewBuffer>());

	protected final MapViewer viewer;
	private final ViewRenderManager glRenderManager;
	private ViewLayerListFactory viewLayerListFactory;
	private final MouseController mouseController;
	private final TouchController touchController;
	private final ArrayList<I_ViewportOverlay> overlays = new ArrayList<I_ViewportOverlay>();
	private final ArrayList<I_ViewportOverlay> staticViewOverlays = new ArrayList<I_ViewportOverlay>();
	private final ArrayList<I_ViewportOverlay> dynamicViewOverlays = new ArrayList<I_ViewportOverlay>();
	private final DisplayHotspotList overlayHotspots = new DisplayHotspotList();
	private final TreeMap<String, Object> overlayProperties = new TreeMap<String, Object>();
	private I_Viewport viewport;
	private I_OrbitClient ownClient;
	private volatile DisplayBuffer displayBuffer;
	private volatile BufferedImage viewImage;
	private volatile ViewDefinition renderedView;
	private volatile boolean invalid;
	private volatile boolean fastRender;

	/**
	 * Create the component of a viewer.
	 * @param viewer The viewer
	 * @param renderGL True to render the GL layers of the viewer, false to render the layers of a
	 * {@link Viewer} through its orbit client
	 */
	public BasicViewComponent(MapViewer viewer, boolean renderGL) {
		this.viewer = viewer;
		this.invalid = true;
		this.glRenderManager = renderGL ? new ViewRenderManager(this, viewer.getViewLayerList()) : null;
		this.mouseController = new MouseController(this);
		this.touchController = new TouchController();
		setFocusable(true);
		setPreferredSize(new Dimension(400, 300));
		// The 3D cursor follows the mouse over the view.
		addMouseListener(viewer.getViewCursor());
		addMouseMotionListener(viewer.getViewCursor());
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				render(false);
			}
		});
	}

	/**
	 * Render the view of a viewer, off screen, into a mono display buffer: the GL layers when its
	 * component renders GL layers, else the viewport layers of the viewer through its orbit
	 * client. The static view overlays are drawn "for print".
	 * @param viewer The viewer
	 * @param view The view to render
	 * @param withStaticOverlays True to draw the static view overlays of the viewer's component too
	 * @return The display buffer
	 */
	public static DisplayBufferMono renderMono(Viewer viewer, ViewDefinition view, boolean withStaticOverlays) throws Exception {
		ViewerComponent component = viewer.getViewComponent();
		if (component instanceof BasicViewComponent) return ((BasicViewComponent) component).renderOffscreen(view, withStaticOverlays);
		ViewBuffer buffer = createViewBuffer(view);
		I_OrbitClient client = viewer.getOrbitClient();
		if (client != null) renderLayers(client, viewer.getLayerList(), new DisplayBufferMono(buffer), view);
		return new DisplayBufferMono(buffer);
	}

	/** Render the layers of a view off screen, in a viewport of their own. */
	private static void renderLayers(I_OrbitClient client, LayerList layers, DisplayBuffer buffer, ViewDefinition view) throws Exception {
		I_Viewport offscreen = client.openViewport(null, view);
		try {
			offscreen.render(buffer, view, layers, false, false, new TreeMap<String, Object>());
		}
		finally {
			offscreen.close();
		}
	}

	/** Render a view of the viewer off screen, without changing what the component shows. */
	private DisplayBufferMono renderOffscreen(ViewDefinition view, boolean withStaticOverlays) throws Exception {
		ViewBuffer buffer;
		if (glRenderManager != null) {
			ViewRenderManager manager = new ViewRenderManager(null, createViewLayerList(view));
			manager.setBackground(viewer.getViewBackground());
			manager.setRenderMode((viewer.getRenderMode() != null) ? viewer.getRenderMode() : "3d");
			BufferedImage frame = manager.render(view, view.getViewWidth(), view.getViewHeight());
			int[] pixels = ((DataBufferInt) frame.getRaster().getDataBuffer()).getData();
			buffer = new ViewBuffer(view, new ColorBuffer(pixels, frame.getWidth(), frame.getHeight()), manager.getDepthBuffer(),
				new ViewSurface(view.getViewWidth(), view.getViewHeight()), null);
		}
		else {
			buffer = createViewBuffer(view);
			Viewer fullViewer = getViewer();
			if (fullViewer != null) {
				renderLayers(getViewport().getOrbitClient(), fullViewer.getLayerList(), new DisplayBufferMono(buffer), view);
			}
		}
		if (withStaticOverlays) {
			TreeMap<String, Object> properties = createOverlayProperties(true);
			properties.put(PROPERTY_FOR_PRINT, Boolean.TRUE);
			properties.put(PROPERTY_DIMENSION, new Dimension(view.getViewWidth(), view.getViewHeight()));
			properties.put(PROPERTY_HOTSPOTS, new DisplayHotspotList());
			drawStaticOverlays(buffer, view, properties);
		}
		return new DisplayBufferMono(buffer);
	}

	/** Return the view buffer a view surface of a viewer component belongs to, or null. */
	public static ViewBuffer findViewBuffer(ViewSurface viewSurface) {
		return SURFACE_BUFFERS.get(viewSurface);
	}

	// ***************************************************************************
	// Component

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public MapViewer getMapViewer() {
		return viewer;
	}

	@Override
	public Viewer getViewer() {
		return (viewer instanceof Viewer) ? (Viewer) viewer : null;
	}

	@Override
	public ViewportFunctionManager getFunctionManager() {
		return viewer.getViewFunctionManager();
	}

	/** Set the function manager of the viewer. */
	@Override
	public void setFunctionManager(ViewportFunctionManager functionManager) {
		viewer.setViewFunctionManager(functionManager);
	}

	@Override
	public MouseController getMouseController() {
		return mouseController;
	}

	@Override
	public void resetCursor() {
		Cursor cursor = mouseController.getGestureCursor();
		if (cursor == null) {
			ViewportFunction function = viewer.getActiveFunction();
			if (function != null) cursor = function.getActiveCursor();
		}
		setCursor((cursor != null) ? cursor : Cursor.getDefaultCursor());
	}

	@Override
	public TouchController getTouchController() {
		return touchController;
	}

	@Override
	public ViewRenderManager getGLRenderManager() {
		return glRenderManager;
	}

	@Override
	public void setViewLayerListFactory(ViewLayerListFactory factory) {
		this.viewLayerListFactory = factory;
		render(true);
	}

	/**
	 * Return the viewport the layers are rendered through: one of the orbit client of the viewer,
	 * or of a client of the component's own when the viewer has none.
	 */
	@Override
	public synchronized I_Viewport getViewport() {
		if ((viewport == null) || viewport.isClosed()) {
			try {
				I_OrbitClient client = (getViewer() != null) ? getViewer().getOrbitClient() : null;
				if (client == null) {
					if (ownClient == null) {
						ownClient = OrbitClientFactory.create();
						ownClient.open();
					}
					client = ownClient;
				}
				ViewDefinition view = renderedView;
				if (view == null) view = viewer.getRenderViewDefinition(Math.max(1, getWidth()), Math.max(1, getHeight()));
				viewport = client.openViewport(null, view);
			}
			catch (Exception e) {
				throw new RuntimeException("BasicViewComponent : Cannot open the viewport of viewer '" + viewer.getName() + "'", e);
			}
		}
		return viewport;
	}

	@Override
	public ViewDefinition getViewDefinition() {
		return getViewport().getViewDefinition();
	}

	@Override
	public ViewDefinition getDisplayViewDefinition() {
		return renderedView;
	}

	@Override
	public ViewProjection getDisplayViewProjection() {
		ViewDefinition view = renderedView;
		return (view == null) ? null : view.getProjection();
	}

	@Override
	public DisplayBuffer getDisplayBuffer() {
		return displayBuffer;
	}

	@Override
	public ViewSurface getViewSurface() {
		DisplayBuffer buffer = displayBuffer;
		if (buffer instanceof DisplayBufferMono) return ((DisplayBufferMono) buffer).getViewBuffer().getViewSurface();
		if (buffer instanceof DisplayBufferStereo) return ((DisplayBufferStereo) buffer).getLeftViewBuffer().getViewSurface();
		return null;
	}

	@Override
	public DisplayHotspotList getViewOverlayHotspotList() {
		return overlayHotspots;
	}

	@Override
	public boolean isFastRender() {
		return fastRender;
	}

	@Override
	public void setFastRender(boolean fastRender) {
		this.fastRender = fastRender;
		if (glRenderManager != null) glRenderManager.setFastRender(fastRender);
	}

	// ***************************************************************************
	// Coordinates

	/** Return the transform from component pixels to view pixels (the insets of the component). */
	@Override
	public AffineTransform getComponentToViewportTransform() {
		return AffineTransform.getTranslateInstance(-getInsets().left, -getInsets().top);
	}

	/** Return the transform from view pixels to component pixels. */
	public AffineTransform getViewportToComponentTransform() {
		return AffineTransform.getTranslateInstance(getInsets().left, getInsets().top);
	}

	/**
	 * Return the map coordinates of a component pixel: where its ray meets the ground (the
	 * viewer's ground height, or height 0), or null if the ray does not meet it.
	 */
	@Override
	public Point2D.Double componentToSystem(Point2D.Double componentCoord) {
		ViewProjection projection = getDisplayViewProjection();
		if (projection == null) return null;
		Point2D.Double pixel = new Point2D.Double();
		getComponentToViewportTransform().transform(componentCoord, pixel);
		OLine3D ray = OLine3D.create();
		projection.pixelToWorld(pixel.x, pixel.y, ray);
		double z = (viewer.getGroundHeight() != null) ? viewer.getGroundHeight().doubleValue() : 0.0;
		double dz = ray.getPoint1().getZ() - ray.getPoint0().getZ();
		if (OLine3D.isNearZero(dz)) return null;
		OPoint3D point = ray.getPoint((z - ray.getPoint0().getZ()) / dz);
		return new Point2D.Double(point.getX(), point.getY());
	}

	/**
	 * Return the component pixel of map coordinates on the ground (the viewer's ground height, or
	 * height 0), or null if it cannot be seen.
	 */
	@Override
	public Point2D.Double systemToComponent(Point2D.Double systemCoord) {
		ViewProjection projection = getDisplayViewProjection();
		if (projection == null) return null;
		double z = (viewer.getGroundHeight() != null) ? viewer.getGroundHeight().doubleValue() : 0.0;
		OPoint3D pixel = OPoint3D.create();
		if (!projection.worldToPixel(new OPoint3D(systemCoord.x, systemCoord.y, z, false), pixel)) return null;
		Point2D.Double result = new Point2D.Double();
		getViewportToComponentTransform().transform(new Point2D.Double(pixel.getX(), pixel.getY()), result);
		return result;
	}

	// ***************************************************************************
	// Overlays

	private static void add(ArrayList<I_ViewportOverlay> list, I_ViewportOverlay overlay) {
		if (overlay == null) return;
		synchronized (list) {
			if (!list.contains(overlay)) list.add(overlay);
		}
	}

	private static I_ViewportOverlay[] list(ArrayList<I_ViewportOverlay> list) {
		synchronized (list) {
			return list.toArray(new I_ViewportOverlay[0]);
		}
	}

	@Override
	public void addOverlay(I_ViewportOverlay overlay) {
		add(overlays, overlay);
		repaint();
	}

	@Override
	public void removeOverlay(I_ViewportOverlay overlay) {
		synchronized (overlays) {
			overlays.remove(overlay);
		}
		repaint();
	}

	@Override
	public I_ViewportOverlay[] getOverlays() {
		return list(overlays);
	}

	@Override
	public void addStaticViewOverlay(I_ViewportOverlay overlay) {
		add(staticViewOverlays, overlay);
		render(false);
	}

	@Override
	public void removeStaticViewOverlay(I_ViewportOverlay overlay) {
		synchronized (staticViewOverlays) {
			staticViewOverlays.remove(overlay);
		}
		render(false);
	}

	@Override
	public I_ViewportOverlay[] getStaticViewOverlays() {
		return list(staticViewOverlays);
	}

	@Override
	public void addDynamicViewOverlay(I_ViewportOverlay overlay) {
		add(dynamicViewOverlays, overlay);
		repaint();
	}

	@Override
	public void removeDynamicViewOverlay(I_ViewportOverlay overlay) {
		synchronized (dynamicViewOverlays) {
			dynamicViewOverlays.remove(overlay);
		}
		repaint();
	}

	@Override
	public I_ViewportOverlay[] getDynamicViewOverlays() {
		return list(dynamicViewOverlays);
	}

	@Override
	public void moveOverlayToFront(I_ViewportOverlay overlay) {
		boolean isStatic = false;
		for (ArrayList<I_ViewportOverlay> list : new ArrayList[] {overlays, staticViewOverlays, dynamicViewOverlays}) {
			synchronized (list) {
				if (list.remove(overlay)) {
					list.add(overlay);
					isStatic |= (list == staticViewOverlays);
				}
			}
		}
		if (isStatic) render(false);
		else repaint();
	}

	@Override
	public void moveOverlayToBack(I_ViewportOverlay overlay) {
		boolean isStatic = false;
		for (ArrayList<I_ViewportOverlay> list : new ArrayList[] {overlays, staticViewOverlays, dynamicViewOverlays}) {
			synchronized (list) {
				if (list.remove(overlay)) {
					list.add(0, overlay);
					isStatic |= (list == staticViewOverlays);
				}
			}
		}
		if (isStatic) render(false);
		else repaint();
	}

	@Override
	public APromise<BufferedImage> requestScreenshot() {
		final APromise<BufferedImage> promise = new APromise<BufferedImage>();
		Runnable shoot = new Runnable() {
			@Override
			public void run() {
				int width = getWidth(), height = getHeight();
				if ((width <= 0) || (height <= 0)) {
					promise.reject(new IllegalStateException("BasicViewComponent : The view of viewer '" + viewer.getName() + "' has no size"));
					return;
				}
				BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				try {
					paintComponent(g);
				}
				catch (RuntimeException e) {
					promise.reject(e);
					return;
				}
				finally {
					g.dispose();
				}
				promise.resolve(image);
			}
		};
		// On the event thread the image is made at once, so that a caller waiting there does not block it.
		if (SwingUtilities.isEventDispatchThread()) shoot.run();
		else SwingUtilities.invokeLater(shoot);
		return promise;
	}

	/** Add a "View Options" item opening the view options of the viewer. */
	@Override
	public void addToViewPopup(JPopupMenu popup) {
		Viewer fullViewer = getViewer();
		if (fullViewer == null) return;
		popup.addSeparator();
		popup.add(fullViewer.getViewOptionsEditor().getMenuItem());
	}

	// ***************************************************************************
	// Rendering

	@Override
	public void render() {
		render(false);
	}

	@Override
	public void render(boolean invalidate) {
		if (invalidate && (viewport != null) && !viewport.isClosed()) viewport.invalidate();
		invalid = true;
		repaint();
	}

	@Override
	public void renderCurrentView() {
		ViewDefinition view = viewer.getRenderViewDefinition(getWidth(), getHeight());
		if (view == null) return;
		renderView(view);
		paintImmediately(0, 0, getWidth(), getHeight());
	}

	/** Show a frame rendered by the GL render manager (on its own repaint request). */
	@Override
	public void setFrame(BufferedImage frame) {
		super.setFrame(frame);
		ViewDefinition view = glRenderManager.getViewDefinition();
		if ((view != null) && (frame.getWidth() == view.getViewWidth()) && (frame.getHeight() == view.getViewHeight())) {
			adoptFrame(view, frame);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			ViewDefinition view = viewer.hasViewPosition() ? viewer.getRenderViewDefinition(getWidth(), getHeight()) : null;
			if (view == null) {
				g2.setColor(viewer.getViewBackground());
				g2.fillRect(0, 0, getWidth(), getHeight());
				return;
			}
			ViewDefinition rendered = renderedView;
			if (invalid || (viewImage == null) || (rendered == null) || (rendered.getViewWidth() != view.getViewWidth())
					|| (rendered.getViewHeight() != view.getViewHeight()) || (rendered.isStereo() != view.isStereo())
					|| !rendered.getProjection().same(view.getProjection())) {
				renderView(view);
			}
			g2.drawImage(viewImage, 0, 0, null);
			// The overlays draw over the view as it was rendered.
			ViewDefinition shown = renderedView;
			TreeMap<String, Object> properties = createOverlayProperties(false);
			synchronized (overlayHotspots) {
				overlayHotspots.clear();
			}
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			drawOverlays(g2, shown, properties, getOverlays());
			drawOverlays(g2, shown, properties, getDynamicViewOverlays());
			viewer.getViewCursor().renderViewportOverlay(g2, shown, properties);
		}
		finally {
			g2.dispose();
		}
	}

	/** Return the properties passed to the overlays, besides those the component sets at each drawing. */
	@Override
	public TreeMap<String, Object> getOverlayProperties() {
		return overlayProperties;
	}

	/** Create the properties passed to the overlays. */
	private TreeMap<String, Object> createOverlayProperties(boolean isStatic) {
		TreeMap<String, Object> properties;
		synchronized (overlayProperties) {
			properties = new TreeMap<String, Object>(overlayProperties);
		}
		properties.put(PROPERTY_VIEWER, this);
		properties.put(PROPERTY_STATIC, Boolean.valueOf(isStatic));
		properties.put(PROPERTY_HOTSPOTS, overlayHotspots);
		properties.put(PROPERTY_DIMENSION, new Dimension(getWidth(), getHeight()));
		return properties;
	}

	/** Draw overlays; a failing overlay is logged and the others are still drawn. */
	private void drawOverlays(Graphics2D g, ViewDefinition view, TreeMap<String, Object> properties, I_ViewportOverlay[] list) {
		for (I_ViewportOverlay overlay : list) {
			Graphics2D og = (Graphics2D) g.create();
			try {
				overlay.renderViewportOverlay(og, view, properties);
			}
			catch (Exception e) {
				Message.printError("BasicViewComponent", e, "Error while drawing overlay " + overlay);
			}
			finally {
				og.dispose();
			}
		}
	}

	/**
	 * Render the layers of a view into a new display buffer, draw the static view overlays into
	 * it and make the image shown; the viewport listeners are told before and after.
	 */
	protected void renderView(ViewDefinition view) {
		synchronized (this) {
			invalid = false;
			if (glRenderManager != null) {
				glRenderManager.setBackground(viewer.getViewBackground());
				glRenderManager.setRenderMode((viewer.getRenderMode() != null) ? viewer.getRenderMode() : "3d");
				glRenderManager.setFastRender(fastRender);
				glRenderManager.setLayerList(createViewLayerList(view));
				if (viewer.getActiveFunction() != null) glRenderManager.setActiveFunctionName(viewer.getActiveFunction().getName());
				adoptFrame(view, glRenderManager.render(view, view.getViewWidth(), view.getViewHeight()));
				return;
			}
			DisplayBuffer buffer = createDisplayBuffer(view);
			Viewer fullViewer = getViewer();
			if (fullViewer != null) {
				try {
					I_Viewport vp = getViewport();
					vp.setViewDefinition(view);
					LayerList layers = fullViewer.getLayerList();
					TreeMap<String, Object> shared = new TreeMap<String, Object>();
					shared.put(PROPERTY_FAST_RENDER, Boolean.valueOf(fastRender));
					vp.render(buffer, view, layers, true, true, shared);
				}
				catch (Exception e) {
					Message.printError("BasicViewComponent", e, "Error while rendering viewer '" + viewer.getName() + "'");
				}
			}
			showDisplayBuffer(view, buffer);
		}
		renderFinished();
	}

	/** Called after each rendering of the layers. */
	protected void renderFinished() {
		viewer.getViewCursor().moveToCurrentPosition();
	}

	/** Create the GL layer list of a view: filled by the factory if one is set, else the viewer's. */
	private ViewLayerList createViewLayerList(ViewDefinition view) {
		if (viewLayerListFactory == null) return viewer.getViewLayerList();
		ViewLayerList list = new ViewLayerList();
		viewLayerListFactory.addToLayerList(list, viewer, view);
		return list;
	}

	/** Create the cleared display buffer of a view: one view buffer, or one for each eye in stereo. */
	private DisplayBuffer createDisplayBuffer(ViewDefinition view) {
		if (view.isStereo()) {
			ViewDefinition[] pair = view.createStereoPair();
			return new DisplayBufferStereo(view, createViewBuffer(pair[0]), createViewBuffer(pair[1]));
		}
		return new DisplayBufferMono(createViewBuffer(view));
	}

	private static ViewBuffer createViewBuffer(ViewDefinition view) {
		ViewBuffer buffer = new ViewBuffer(view, null, null, new ViewSurface(view.getViewWidth(), view.getViewHeight()), null);
		buffer.startRendering(view, true);
		return buffer;
	}

	/** Make a GL frame the buffer and image shown: a mono buffer over the frame pixels and the depths of the frame. */
	private synchronized void adoptFrame(ViewDefinition view, BufferedImage frame) {
		int[] pixels = ((DataBufferInt) frame.getRaster().getDataBuffer()).getData();
		ViewSurface surface = new ViewSurface(view.getViewWidth(), view.getViewHeight());
		ViewBuffer buffer = new ViewBuffer(view, new ColorBuffer(pixels, frame.getWidth(), frame.getHeight()), glRenderManager.getDepthBuffer(), surface, null);
		glRenderManager.setDisplaySurface(new DisplaySurfaceMono(surface));
		showDisplayBuffer(view, new DisplayBufferMono(buffer));
		invalid = false;
	}

	/** Draw the static view overlays into a display buffer, then make it the buffer and image shown. */
	private void showDisplayBuffer(ViewDefinition view, DisplayBuffer buffer) {
		BufferedImage image;
		if (buffer instanceof DisplayBufferStereo) {
			DisplayBufferStereo stereo = (DisplayBufferStereo) buffer;
			drawStaticOverlays(stereo.getLeftViewBuffer(), stereo.getLeftViewDefinition(), createOverlayProperties(true));
			drawStaticOverlays(stereo.getRightViewBuffer(), stereo.getRightViewDefinition(), createOverlayProperties(true));
			image = createAnaglyph(stereo.getLeftViewBuffer().getColorBuffer(), stereo.getRightViewBuffer().getColorBuffer());
			SURFACE_BUFFERS.put(stereo.getLeftViewBuffer().getViewSurface(), stereo.getLeftViewBuffer());
			SURFACE_BUFFERS.put(stereo.getRightViewBuffer().getViewSurface(), stereo.getRightViewBuffer());
		}
		else {
			ViewBuffer viewBuffer = ((DisplayBufferMono) buffer).getViewBuffer();
			drawStaticOverlays(viewBuffer, view, createOverlayProperties(true));
			image = new BufferedImage(view.getViewWidth(), view.getViewHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.drawImage(viewBuffer.getColorBuffer().getImageARGB(), 0, 0, null);
			g.dispose();
			SURFACE_BUFFERS.put(viewBuffer.getViewSurface(), viewBuffer);
		}
		displayBuffer = buffer;
		viewImage = image;
		renderedView = view;
	}

	/** Draw the static view overlays into a view buffer, with the buffer passed to them. */
	private void drawStaticOverlays(ViewBuffer buffer, ViewDefinition view, TreeMap<String, Object> properties) {
		I_ViewportOverlay[] list = getStaticViewOverlays();
		if (list.length == 0) return;
		properties.put(PROPERTY_VIEW_BUFFER, buffer);
		// The graphics of the color buffer image draw into the buffer pixels.
		Graphics2D g = buffer.getColorBuffer().getImageARGB().createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			drawOverlays(g, view, properties, list);
		}
		finally {
			g.dispose();
		}
	}

	/** Combine two eyes into a red-cyan anaglyph: red from the left eye, green and blue from the right. */
	private static BufferedImage createAnaglyph(ColorBuffer left, ColorBuffer right) {
		int width = left.getWidth(), height = left.getHeight();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int[] l = left.getData(), r = right.getData();
		int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < width * height; i++) {
			pixels[i] = 0xFF000000 | (l[i] & 0x00FF0000) | (r[i] & 0x0000FFFF);
		}
		return image;
	}

	/** Close the viewport (and the component's own client) and forget the buffers. */
	@Override
	public synchronized void close() {
		try {
			if ((viewport != null) && !viewport.isClosed()) viewport.close();
			if (ownClient != null) ownClient.close();
		}
		catch (Exception e) {
			Message.printError("BasicViewComponent", e, "Error while closing viewer '" + viewer.getName() + "'");
		}
		viewport = null;
		ownClient = null;
		displayBuffer = null;
		viewImage = null;
		renderedView = null;
		removeMouseListener(viewer.getViewCursor());
		removeMouseMotionListener(viewer.getViewCursor());
	}
}
