package com.torvibex.app.ext.parallel_extraction.overlay;

import com.torvibex.app.ext.parallel_extraction.control.ControlPanel;
import com.torvibex.app.ext.parallel_extraction.datatype.ParallelExtractionDataType;
import com.torvibex.app.ext.parallel_extraction.model.FeatureCoordinate;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;

import java.awt.Color;
import java.util.ArrayList;

/**
 * What the overlays of the parallel extraction draw, in the metric system of the extraction (the
 * drawing moves it into the system of each view): the slices, the feature lines, the points of
 * the slice shown (the point under the mouse, direction points and grouped points in their own
 * colours) and where the next steps lead.
 */
final class FeatureOverlays {

	static final Color SLICE_COLOR = new Color(255, 128, 0);
	static final Color LINE_COLOR = new Color(0, 200, 0);
	static final Color INTERRUPTED_COLOR = Color.GRAY;
	static final Color POINT_COLOR = Color.RED;
	static final Color DIRECTION_COLOR = Color.CYAN;
	static final Color GROUP_COLOR = Color.MAGENTA;
	static final Color HOVER_COLOR = Color.YELLOW;
	static final Color STEP_COLOR = new Color(0, 128, 255);

	private FeatureOverlays() {
	}

	private static OverlayDrawObject draw(Object object, String crs, Color color, float stroke) {
		OverlayDrawObject draw = (object instanceof SpatialPoint) ? OverlayDrawUtils.getDrawObject((SpatialPoint) object, crs)
				: OverlayDrawUtils.getDrawObject((SpatialLine) object, crs);
		draw.setColor(color);
		draw.setStroke(stroke);
		return draw;
	}

	private static SpatialPoint point(Coordinate coordinate) {
		return SpatialPoint.create(CoordinateModel.CM_3D, coordinate);
	}

	/**
	 * The objects to draw.
	 * @param panel The panel of the extraction.
	 * @param withLines True to draw the slices, feature lines and steps (maps), false for the points
	 *            of the slice shown only (slice view).
	 * @return The objects, empty without an extraction.
	 */
	static ArrayList<OverlayDrawObject> create(ControlPanel panel, boolean withLines) {
		ArrayList<OverlayDrawObject> objects = new ArrayList<OverlayDrawObject>();
		ParallelExtractionDataType dataType = panel.getDataType();
		if (dataType == null) return objects;
		String crs = dataType.getMetricCRS();
		if (withLines) {
			/* Step: slices, feature lines, steps. */
			if (panel.isSliceVisible()) {
				for (OLine3D line : dataType.getVisibleSliceLines(crs)) {
					objects.add(draw(new SpatialLine(SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {line.getPoint0().getCoordinate(),
							line.getPoint1().getCoordinate()}, false))), crs, SLICE_COLOR, 2.0f));
				}
			}
			for (ArrayList<FeatureCoordinate> line : dataType.getFeatureLines(crs)) {
				if (line.size() < 2) continue;
				Coordinate[] coordinates = new Coordinate[line.size()];
				for (int i = 0; i < coordinates.length; i++) coordinates[i] = line.get(i).getCoordinate();
				objects.add(draw(new SpatialLine(SPath.fromPart(SPart.fromCoordinates(coordinates, false))), crs,
						line.get(0).isInterrupt() ? INTERRUPTED_COLOR : LINE_COLOR, 2.0f));
			}
			for (CRSCoordinate step : dataType.getStepCoordinates(crs)) {
				if (step != null) objects.add(draw(point(step.getCoordinate()), crs, STEP_COLOR, 1.0f));
			}
		}
		/* Step: the points of the slice shown. */
		int hovered = panel.getFocusFeaturePointId();
		for (FeatureCoordinate point : dataType.getFeatureCoordinatesSlice(crs)) {
			Color color = (point.getPointId() == hovered) ? HOVER_COLOR
					: point.isDirection() ? DIRECTION_COLOR : (point.getGroupId() != 0) ? GROUP_COLOR : POINT_COLOR;
			objects.add(draw(point(point.getCoordinate()), crs, color, 2.0f));
		}
		return objects;
	}
}
