package com.torvibex.app.ext.parallel_extraction.overlay;

import com.torvibex.app.ext.parallel_extraction.control.ControlPanel;
import com.torvibex.app.ext.parallel_extraction.datatype.ParallelExtractionDataType;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Draws, over the slice view, the points of the slice shown, the square where the path crosses
 * the slice (where no point is placed) and the mouse position where a point would go. It adds
 * itself to the slice view when created.
 */
public final class FeatureSliceOverlay implements I_ViewportOverlay {

	private final ControlPanel panel;

	/**
	 * @param panel The panel of the extraction, whose slice view gets the overlay.
	 */
	public FeatureSliceOverlay(ControlPanel panel) {
		this.panel = panel;
		panel.getSliceViewerComponent().addOverlay(this);
	}

	@Override
	public void renderViewportOverlay(Graphics2D graphics, ViewDefinition view, TreeMap<String, Object> properties) {
		ParallelExtractionDataType dataType = panel.getDataType();
		if ((dataType == null) || !view.hasSystemArea()) return;
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			ArrayList<OverlayDrawObject> objects = FeatureOverlays.create(panel, false);
			CRSCoordinate mouse = panel.getMovedPoint();
			if (mouse != null) {
				OverlayDrawObject mark = OverlayDrawUtils.getDrawObject(SpatialPoint.create(CoordinateModel.CM_3D, mouse.getCoordinate()), mouse.getCRS());
				mark.setColor(Color.WHITE);
				objects.add(mark);
			}
			OverlayDrawUtils.draw3D(g, view, objects, FeatureOverlays.POINT_COLOR, 2.0f, 1.0f);
			Rectangle path = dataType.getRectangleOfIntersection();
			if (path != null) {
				g.setColor(FeatureOverlays.SLICE_COLOR);
				g.setStroke(new BasicStroke(1.5f));
				g.draw(path);
			}
		} catch (Exception e) {
			Message.printError("FeatureSliceOverlay", e, "Error while drawing the feature points");
		} finally {
			g.dispose();
		}
	}
}
