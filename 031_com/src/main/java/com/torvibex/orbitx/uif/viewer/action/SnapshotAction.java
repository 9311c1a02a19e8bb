package com.torvibex.orbitx.uif.viewer.action;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRaster;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.display.BasicViewComponent;
import com.torvibex.tool.message.Message;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.TreeMap;

/**
 * Snapshots of the view of a viewer: the view rendered off screen at the wanted size, with the
 * static view overlays ("overlays") and the component and dynamic overlays ("labels") drawn
 * for print.
 */
public final class SnapshotAction {

	private SnapshotAction() {
	}

	/**
	 * Create an image of the current view, with all overlays, at a multiple of the view size.
	 * @param quality The size factor (1 for the view size)
	 */
	public static BufferedImage createImage(Viewer viewer, int quality) {
		if (quality <= 0) throw new IllegalArgumentException("SnapshotAction : Invalid quality " + quality);
		ViewProjection projection = viewer.getDisplayViewProjection();
		if (projection == null) return null;
		return render(viewer, scale(projection, quality, projection.getWidth() * quality, projection.getHeight() * quality), true, true);
	}

	/** Create an image of the current view, with all overlays. */
	public static BufferedImage getSnapshot(Viewer viewer) {
		return createImage(viewer, 1);
	}

	/** Create an image of the current view with a given aspect (width / height), keeping the view width. */
	public static BufferedImage getFixedAspectSnapshot(Viewer viewer, float aspect) {
		ViewProjection projection = viewer.getDisplayViewProjection();
		if ((projection == null) || (aspect <= 0.0f)) return null;
		int width = projection.getWidth();
		int height = Math.max(1, Math.round(width / aspect));
		return render(viewer, scale(projection, 1.0, width, height), true, true);
	}

	/**
	 * Create an image of the current view at the view size.
	 * @param overlays True to draw the static view overlays (objects drawn in the view)
	 * @param labels True to draw the component and dynamic overlays (labels and measurements)
	 */
	public static BufferedImage getFixedSnapshot(Viewer viewer, boolean overlays, boolean labels) {
		ViewProjection projection = viewer.getDisplayViewProjection();
		if (projection == null) return null;
		return render(viewer, projection, overlays, labels);
	}

	/**
	 * Create an image of the current view at a size in pixels, showing the same horizontal extent.
	 * @param overlays True to draw the static view overlays
	 * @param labels True to draw the component and dynamic overlays
	 */
	public static BufferedImage getDimensionSnapshot(Viewer viewer, int width, int height, boolean overlays, boolean labels) {
		ViewProjection projection = viewer.getDisplayViewProjection();
		if ((projection == null) || (width <= 0) || (height <= 0)) return null;
		return render(viewer, scale(projection, (double) width / projection.getWidth(), width, height), overlays, labels);
	}

	/**
	 * Return the rotation of the view shown, in radians from 0 to 2 pi.
	 * @param relativeToNorth True for the angle to north, false for the angle to a reference direction
	 * @param referencePan The reference direction (such as the vehicle heading), in degrees
	 */
	public static double getSnapshotPan(Viewer viewer, boolean relativeToNorth, double referencePan) {
		double pan = relativeToNorth ? viewer.getViewPan() : viewer.getViewPan() - referencePan;
		double angle = Math.toRadians(pan) % (2.0 * Math.PI);
		return (angle < 0.0) ? angle + 2.0 * Math.PI : angle;
	}

	/**
	 * Return a projection of another raster size: the pixels are a factor smaller, and the raster
	 * center keeps its place relative to the view center.
	 */
	private static ViewProjection scale(ViewProjection projection, double factor, int width, int height) {
		ViewRaster raster = projection.getRaster();
		double dx = 0.5 * width - 0.5 * projection.getWidth() * factor, dy = 0.5 * height - 0.5 * projection.getHeight() * factor;
		ViewRaster scaled;
		if (raster instanceof ViewRasterParallel) {
			ViewRasterParallel p = (ViewRasterParallel) raster;
			scaled = new ViewRasterParallel(width, height, p.getOriginX() * factor + dx, p.getOriginY() * factor + dy, p.getPixelSize() / factor);
		}
		else if (raster instanceof ViewRasterPerspective) {
			ViewRasterPerspective p = (ViewRasterPerspective) raster;
			scaled = new ViewRasterPerspective(p.getFocal(), width, height, p.getOriginX() * factor + dx, p.getOriginY() * factor + dy,
				p.getPixelSize() / factor);
		}
		else {
			throw new IllegalArgumentException("SnapshotAction : Cannot resize a " + raster.getClass().getName() + " view");
		}
		return new ViewProjection(projection.getOrigin(), projection.getCRS(), projection.getPan(), projection.getTilt(), projection.getRoll(), scaled);
	}

	/** Render a view of a viewer into an image, with the overlays asked for. */
	private static BufferedImage render(Viewer viewer, ViewProjection projection, boolean overlays, boolean labels) {
		ViewDefinition view = ViewDefinition.createFromProjection(projection);
		view.setBackground(viewer.getViewBackground());
		view.setFillBackground(true);
		if (viewer.getGroundHeight() != null) view.setDefaultZ(viewer.getGroundHeight().doubleValue());
		if (viewer.getViewClip() != null) view.setViewClip(viewer.getViewClip());
		try {
			DisplayBufferMono buffer = BasicViewComponent.renderMono(viewer, view, overlays);
			BufferedImage image = new BufferedImage(view.getViewWidth(), view.getViewHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			try {
				g.drawImage(buffer.getViewBuffer().getColorBuffer().getImageARGB(), 0, 0, null);
				ViewerComponent component = viewer.getViewComponent();
				if (labels && (component != null)) {
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					TreeMap<String, Object> properties = new TreeMap<String, Object>(component.getOverlayProperties());
					properties.put("VIEWER", component);
					properties.put("STATIC", Boolean.FALSE);
					properties.put("ForPrint", Boolean.TRUE);
					properties.put("HotspotList", new DisplayHotspotList());
					properties.put("DIMENSION", new Dimension(view.getViewWidth(), view.getViewHeight()));
					draw(g, view, properties, component.getOverlays());
					draw(g, view, properties, component.getDynamicViewOverlays());
				}
			}
			finally {
				g.dispose();
			}
			return image;
		}
		catch (Exception e) {
			Message.printError("SnapshotAction", e, "Error while rendering a snapshot of viewer '" + viewer.getName() + "'");
			return null;
		}
	}

	/** Draw overlays; a failing overlay is logged and the others are still drawn. */
	private static void draw(Graphics2D g, ViewDefinition view, TreeMap<String, Object> properties, I_ViewportOverlay[] overlays) {
		for (I_ViewportOverlay overlay : overlays) {
			Graphics2D og = (Graphics2D) g.create();
			try {
				overlay.renderViewportOverlay(og, view, properties);
			}
			catch (Exception e) {
				Message.printError("SnapshotAction", e, "Error while drawing overlay " + overlay);
			}
			finally {
				og.dispose();
			}
		}
	}
}
