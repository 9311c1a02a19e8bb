package com.torvibex.orbitx.uif.util.detection;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;

import java.awt.geom.Point2D;

/**
 * Draws the detected features of a {@link FeatureDetectionControlPanel} in the 3D viewer.
 */
public final class DetectedMap3DOverlay extends DetectedMapOverlay {

	/**
	 * Create the overlay and add it to the 3D viewer of the panel (when there is one).
	 *
	 * @param panel the panel whose features are drawn
	 */
	public DetectedMap3DOverlay(FeatureDetectionControlPanel panel) {
		super(panel);
		ViewerComponent viewer = panel.getViewerComponent();
		if (viewer != null) {
			viewer.addOverlay(this);
		}
	}

	@Override
	protected Point2D toPixel(ViewDefinition viewDefinition, CRSCoordinate coordinate) {
		ViewProjection projection = viewDefinition.getProjection();
		if (projection == null) {
			return null;
		}
		OPoint3D pixel = OPoint3D.create();
		if (!projection.worldCoordinateToPixel(coordinate.transformTo(projection.getCRS()).getCoordinate(), pixel)) {
			return null;
		}
		return new Point2D.Double(pixel.getX(), pixel.getY());
	}
}
