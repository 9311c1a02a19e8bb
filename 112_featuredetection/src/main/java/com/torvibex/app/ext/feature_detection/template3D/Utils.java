package com.torvibex.app.ext.feature_detection.template3D;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the 3D template detection: the points around a start point, the selection of the
 * points of detected templates and messages.
 */
public class Utils {

	/**
	 * The points within a horizontal distance of a position, in the detector's CRS.
	 * @param reader the point cloud
	 * @param center the position (detector's CRS)
	 * @param radius the distance
	 * @param detector the detector, with the CRSs
	 * @return the points, null when they can't be read
	 */
	protected static List<Coord3dDouble> getCoordinates(PointCloudReader reader, Coord3dDouble center, double radius,
			TemplateDetector detector) {
		SpatialBounds bounds = SpatialBounds.fromCoordinate(center, radius, radius, 0.0);
		List<Coord3dDouble> inBounds = PointCloudUtils.getCoordinatesBounds2D(reader, detector.POINTCLOUD_CRS, detector.DETECTOR_CRS,
				bounds, 0.0, null, null);
		if (inBounds == null) return null;
		List<Coord3dDouble> points = new ArrayList<Coord3dDouble>();
		for (Coord3dDouble c : inBounds) {
			if (Math.hypot(c.getX() - center.getX(), c.getY() - center.getY()) <= radius) points.add(c);
		}
		return points;
	}

	/**
	 * Writes the selection of the points that fit the templates.
	 * @param templates the detected templates
	 * @param pointCloudPath the point cloud
	 * @param opsPath the selection file
	 * @param pointCloudCRS the CRS of the point cloud
	 * @param detectorCRS the CRS of the templates
	 * @param monitor the progress monitor, may be null
	 */
	protected static void createOPSFile(List<Template3D> templates, String pointCloudPath, String opsPath, String pointCloudCRS,
			String detectorCRS, ProgressMonitor monitor) {
		TemplateSelection selection = new TemplateSelection(templates, pointCloudCRS, detectorCRS);
		try {
			OPCFile.createSelectionFile(pointCloudPath, opsPath, selection.getFormulaAttribute(), selection, monitor);
		} catch (Exception e) {
			Message.printError(TemplateDetector.MODULE, e, "Cannot write the selection " + opsPath);
		}
	}

	/**
	 * Prints points.
	 * @param points the points
	 * @param detector the detector, with their CRS
	 */
	protected static void print(List<Coord3dDouble> points, TemplateDetector detector) {
		for (Coord3dDouble c : points) {
			Message.print(TemplateDetector.MODULE, c.getX() + " " + c.getY() + " " + c.getZ() + " (" + detector.DETECTOR_CRS + ")");
		}
	}

	/** Selects the points within the tolerance of a template. */
	private static final class TemplateSelection extends AttributeFormula {
		private static final AttributeValue TRUE = new AttributeValue(true);
		private static final PointAttribute ATTRIBUTE = new PointAttribute("template3D", "Does the point fit a template?", 1, FALSE);
		private static final double TOLERANCE = 0.05;
		private final List<Template3D> templates;
		private final String pointCloudCRS;
		private final String detectorCRS;
		private final SpatialBounds bounds = new SpatialBounds();
		private PointCloudReaderMR reader;
		private int level;

		TemplateSelection(List<Template3D> templates, String pointCloudCRS, String detectorCRS) {
			this.templates = templates;
			this.pointCloudCRS = pointCloudCRS;
			this.detectorCRS = detectorCRS;
			for (Template3D t : templates)
				for (com.torvibex.orbit.core.geom.OLine3D line : t.getProjection().getLines()) {
					bounds.addCoordinate(line.getPoint0().getCoordinate());
					bounds.addCoordinate(line.getPoint1().getCoordinate());
				}
			bounds.extendMargin(TOLERANCE, true);
		}

		public PointAttribute getFormulaAttribute() { return ATTRIBUTE; }
		public AttributeValue getDefaultAttributeValue() { return FALSE; }
		public void prepareFor(PointCloudReaderMR reader, int level) { this.reader = reader; this.level = level; }
		public boolean needsGeometry() { return true; }
		public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) { return false; }

		public boolean isDefaultBlock(BlockIndex blockIndex) throws Exception {
			SpatialBounds b = reader.getLevelBlockGrid(level).getTileBounds(blockIndex.getGridIndex());
			b.transformCRS(pointCloudCRS, detectorCRS);
			return !bounds.hasOverlap2D(b);
		}

		public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
			SpatialBounds b = reader.getLevelTileGrid(level).getTileBounds(tileIndex.getGridIndex());
			b.transformCRS(pointCloudCRS, detectorCRS);
			return !bounds.hasOverlap2D(b);
		}

		public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value) {
			Coord3dDouble c = CRSTransform.transformCoordinate(point.getCoordinate(), pointCloudCRS, detectorCRS);
			for (Template3D t : templates) {
				if (t.contains(c, TOLERANCE)) {
					TRUE.copyTo(value);
					return;
				}
			}
			FALSE.copyTo(value);
		}
	}
}
