package com.torvibex.orbitx.uif.util.detection;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.render.ViewDefinition;

import java.awt.geom.Point2D;

/**
 * Draws the detected features of a {@link FeatureDetectionControlPanel} on the 2D map.
 */
public final class DetectedMap2DOverlay extends DetectedMapOverlay {

	/**
	 * Create the overlay and add it to the map of the panel.
	 *
	 * @param panel the panel whose features are drawn
	 */
	public DetectedMap2DOverlay(FeatureDetectionControlPanel panel) {
		super(panel);
		panel.getViewportComponent().addOverlay(this);
	}

	@Override
	protected Point2D toPixel(ViewDefinition viewDefinition, CRSCoordinate coordinate) {
		if (!viewDefinition.hasSystemArea()) {
			return null;
		}
		Coordinate system = coordinate.transformTo(viewDefinition.getCRS()).getCoordinate();
		return viewDefinition.getWorkSet().getSystemToRenderTransform()
				.transform(new Point2D.Double(system.getX(), system.getY()), null);
	}
}
