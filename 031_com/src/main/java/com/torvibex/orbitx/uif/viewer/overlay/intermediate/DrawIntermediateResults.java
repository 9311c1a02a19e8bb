package com.torvibex.orbitx.uif.viewer.overlay.intermediate;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.Timer;

/**
 * Shows the intermediate results of a running feature detection: a timer asks the detector for
 * its current points, lines and areas (and detected features) and repaints the views, whose
 * overlays draw them with {@link #drawIntermediateResults(Graphics2D, ViewDefinition)}.
 * The results are taken to be in the CRS of the view; detected features carry their own CRS.
 */
public final class DrawIntermediateResults implements ActionListener {

	/** Time between two updates, in milliseconds. */
	private static final int DELAY = 500;
	private static final Color RESULT_COLOR = new Color(255, 140, 0);
	private static final Color FEATURE_COLOR = new Color(0, 200, 255);

	/** The results fetched at one update. */
	private static final class Results {
		private final ArrayList<DetectedFeature> features = new ArrayList<DetectedFeature>();
		private final ArrayList<SpatialInformationObject> objects = new ArrayList<SpatialInformationObject>();
		private final ArrayList<SpatialPoint> points = new ArrayList<SpatialPoint>();
		private final ArrayList<SpatialLine> lines = new ArrayList<SpatialLine>();
		private final ArrayList<SpatialArea> areas = new ArrayList<SpatialArea>();
		private String text;
	}

	private final MapViewer[] viewers;
	private final I_ViewportComponent viewport;
	private final FeatureDetector detector;
	private final boolean drawFeatures;
	private final Timer timer;
	private volatile Results results;

	/**
	 * Start showing the intermediate results of a detector in a viewer and a map viewport.
	 * @param viewer The viewer (may be null)
	 * @param viewport The map viewport (may be null)
	 * @param detector The running detector
	 * @param drawFeatures True to draw the features detected so far as well
	 */
	public DrawIntermediateResults(MapViewer viewer, I_ViewportComponent viewport, FeatureDetector detector, boolean drawFeatures) {
		this((viewer == null) ? new MapViewer[0] : new MapViewer[] {viewer}, viewport, detector, drawFeatures);
	}

	/** Start showing the intermediate results of a detector in a viewer and a map viewport. */
	public DrawIntermediateResults(MapViewer viewer, I_ViewportComponent viewport, FeatureDetector detector) {
		this(viewer, viewport, detector, false);
	}

	/** Start showing the intermediate results of a detector in viewers. */
	public DrawIntermediateResults(MapViewer[] viewers, FeatureDetector detector) {
		this(viewers, null, detector, false);
	}

	private DrawIntermediateResults(MapViewer[] viewers, I_ViewportComponent viewport, FeatureDetector detector, boolean drawFeatures) {
		this.viewers = viewers;
		this.viewport = viewport;
		this.detector = detector;
		this.drawFeatures = drawFeatures;
		this.timer = new Timer(DELAY, this);
		this.timer.start();
	}

	/** Stop the updates and repaint the views without the intermediate results. */
	public void stopTimer() {
		timer.stop();
		results = null;
		repaintViews();
	}

	/** Fetch the current intermediate results and repaint the views (timer event). */
	@Override
	public void actionPerformed(ActionEvent event) {
		Results r = new Results();
		try {
			r.text = detector.getIntermediateResults(r.features, r.objects, r.points, r.lines, r.areas);
		}
		catch (Exception e) {
			Message.printError("DrawIntermediateResults", e, "Error while reading intermediate results");
			return;
		}
		results = r;
		repaintViews();
	}

	/** Draw the last intermediate results in a view (a 3D view or a 2D map). */
	public void drawIntermediateResults(Graphics2D graphics, ViewDefinition viewDefinition) {
		if (viewDefinition.hasProjection()) {
			draw(graphics, viewDefinition.getProjection());
			return;
		}
		draw(graphics, viewDefinition.getWorkSet().getSystemToRenderTransform(), null, viewDefinition.getCRS());
	}

	/** Draw the last intermediate results in a 3D view. */
	public void draw(Graphics2D graphics, ViewProjection viewProjection) {
		draw(graphics, null, viewProjection, viewProjection.getCRS());
	}

	/** Draw with either a 2D transform or a projection. */
	private void draw(Graphics2D graphics, AffineTransform transform, ViewProjection projection, String crs) {
		Results r = results;
		if (r == null) return;
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			g.setStroke(new BasicStroke(2.0f));
			for (SpatialArea area : r.areas) drawObject(g, area, transform, projection, RESULT_COLOR);
			for (SpatialLine line : r.lines) drawObject(g, line, transform, projection, RESULT_COLOR);
			for (SpatialPoint point : r.points) drawObject(g, point, transform, projection, RESULT_COLOR);
			for (SpatialInformationObject object : r.objects) {
				if (object.getSpatialObject() != null) drawObject(g, object.getSpatialObject(), transform, projection, RESULT_COLOR);
			}
			if (drawFeatures) {
				for (DetectedFeature feature : r.features) {
					SpatialObject so = (feature.getObject() == null) ? null : feature.getObject().getSpatialObject();
					if (so == null) continue;
					if ((crs != null) && (feature.getObjectCRS() != null)) so = so.transformCRS(feature.getObjectCRS(), crs);
					drawObject(g, so, transform, projection, FEATURE_COLOR);
				}
			}
			if ((r.text != null) && (r.text.length() > 0)) {
				g.setColor(Color.BLACK);
				g.drawString(r.text, 11, 21);
				g.setColor(RESULT_COLOR);
				g.drawString(r.text, 10, 20);
			}
		}
		finally {
			g.dispose();
		}
	}

	/** Draw a spatial object: paths as lines (areas filled), other objects as point marks. */
	private static void drawObject(Graphics2D g, SpatialObject object, AffineTransform transform, ViewProjection projection, Color color) {
		g.setColor(color);
		if (object instanceof SpatialPath) {
			for (SPart part : ((SpatialPath) object).getPath().listParts()) {
				GeneralPath shape = new GeneralPath();
				boolean started = false;
				for (Coordinate c : part.listCoordinates()) {
					Point2D pixel = toPixel(c, transform, projection);
					// A vertex behind the viewer breaks the line.
					if (pixel == null) {
						started = false;
						continue;
					}
					if (started) shape.lineTo(pixel.getX(), pixel.getY());
					else shape.moveTo(pixel.getX(), pixel.getY());
					started = true;
				}
				if (object instanceof SpatialArea) {
					shape.closePath();
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
					g.fill(shape);
					g.setComposite(AlphaComposite.SrcOver);
				}
				g.draw(shape);
			}
			return;
		}
		for (Coordinate c : object.listCoordinates()) {
			Point2D pixel = toPixel(c, transform, projection);
			if (pixel != null) g.fillRect((int) pixel.getX() - 3, (int) pixel.getY() - 3, 7, 7);
		}
	}

	/** Return the pixel of a coordinate, or null if it cannot be seen. */
	private static Point2D toPixel(Coordinate c, AffineTransform transform, ViewProjection projection) {
		if (transform != null) return transform.transform(new Point2D.Double(c.getX(), c.getY()), null);
		OPoint3D pixel = OPoint3D.create();
		if (!projection.worldCoordinateToPixel(c, pixel)) return null;
		return new Point2D.Double(pixel.getX(), pixel.getY());
	}

	private void repaintViews() {
		for (MapViewer viewer : viewers) {
			if (viewer.getViewComponent() != null) viewer.getViewComponent().getComponent().repaint();
		}
		if (viewport != null) viewport.getComponent().repaint();
	}
}
