package com.torvibex.orbitx.uif.util.detection;

import com.torvibex.detection.DetectedGroup;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Base of the overlays that draw the detected features of a {@link FeatureDetectionControlPanel}
 * while it is shown: the selected group (or its selected features) in the active color, the
 * other groups in the object color.
 */
abstract class DetectedMapOverlay implements I_ViewportOverlay {

	/** Radius of a point in pixels. */
	private static final int POINT_RADIUS = 4;

	protected final FeatureDetectionControlPanel panel;

	DetectedMapOverlay(FeatureDetectionControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition,
			TreeMap<String, Object> providers) {
		if (!panel.isComponentShowing() || panel.getSelectedFeatureType() == null) {
			return;
		}
		try {
			DetectedGroup selectedGroup = panel.getSelectedDetectedGroup();
			ArrayList<String> selectedIds = panel.getSelectedObjectIds();
			Graphics2D g = (Graphics2D) graphics.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setStroke(new BasicStroke(2f));
			for (DetectedGroup group : panel.getDetectedGroups()) {
				for (SpatialInformationObject object : group.getObjects()) {
					boolean active = (group == selectedGroup)
							&& (selectedIds.isEmpty() || selectedIds.contains("" + object.getObjectId()));
					g.setColor(active ? panel.getActiveObjectColor() : panel.getObjectColor());
					draw(g, viewDefinition, group.getCRS(), object.getSpatialObject(), group.isPointModel());
				}
			}
			g.dispose();
		} catch (Exception e) {
			Message.printError(getClass().getSimpleName(), e, "Error while drawing the detected features");
		}
	}

	/** Draw one object: points as circles, others as their outline. */
	private void draw(Graphics2D g, ViewDefinition viewDefinition, String crs, SpatialObject spatialObject,
			boolean pointModel) {
		SPath path = (spatialObject == null) ? null : spatialObject.getPath();
		if (path == null) {
			return;
		}
		Coordinate[] coordinates = path.listCoordinates();
		Path2D.Double outline = new Path2D.Double();
		boolean started = false;
		for (Coordinate coordinate : coordinates) {
			Point2D pixel = toPixel(viewDefinition, new CRSCoordinate(crs, coordinate));
			if (pixel == null) {
				started = false;
				continue;
			}
			if (pointModel || coordinates.length == 1) {
				g.draw(new Ellipse2D.Double(pixel.getX() - POINT_RADIUS, pixel.getY() - POINT_RADIUS,
						2 * POINT_RADIUS, 2 * POINT_RADIUS));
			} else if (!started) {
				outline.moveTo(pixel.getX(), pixel.getY());
				started = true;
			} else {
				outline.lineTo(pixel.getX(), pixel.getY());
			}
		}
		if (!pointModel && coordinates.length > 1) {
			if (path.isClosed()) {
				outline.closePath();
			}
			g.draw(outline);
		}
	}

	/**
	 * @param viewDefinition the view drawn
	 * @param coordinate a coordinate with its CRS
	 * @return its pixel in the view, or null when it cannot be seen
	 */
	protected abstract Point2D toPixel(ViewDefinition viewDefinition, CRSCoordinate coordinate);
}
