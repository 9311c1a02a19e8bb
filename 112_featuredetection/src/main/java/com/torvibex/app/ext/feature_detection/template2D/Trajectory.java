package com.torvibex.app.ext.feature_detection.template2D;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;

import java.util.ArrayList;
import java.util.List;

/**
 * The trajectory lines of a 2D template detection in the detector's CRS: the lines whose side
 * areas are scanned and the segment nearest a position, which gives the ground height there.
 */
public class Trajectory {

	private final List<SpatialLine> lines;

	private Trajectory(List<SpatialLine> lines) {
		this.lines = lines;
	}

	/**
	 * The trajectory of the detector's parameters.
	 * @param detector the detector
	 * @return the trajectory, null when no trajectory file is given
	 */
	protected static Trajectory getTrajectory(Template2DDetector detector) throws Exception {
		String path = detector.params._trajectoryPath;
		if (path == null) return null;
		String crs = DataSetCRS.getResourceCRS(path);
		List<SpatialLine> lines = new ArrayList<SpatialLine>();
		for (SpatialLine line : FileUtils.getLines(Template2DDetector.MODULE, path)) {
			lines.add(line.transformCRS(crs, detector.DETECTOR_CRS));
		}
		return new Trajectory(lines);
	}

	/** @return the number of lines */
	protected int getLinesCount() {
		return lines.size();
	}

	/**
	 * @param index the index of a line
	 * @return the line
	 */
	protected SpatialLine getLine(int index) {
		return lines.get(index);
	}

	/**
	 * The segment of the trajectory nearest a position (in plan).
	 * @param position the position
	 * @return the segment, null when the trajectory has none
	 */
	protected OLine3D getLine(Coord3dDouble position) {
		OLine3D best = null;
		double bestDistance = Double.MAX_VALUE;
		OPoint3D flat = new OPoint3D(position.getX(), position.getY(), 0.0, true);
		for (SpatialLine line : lines) {
			SPath path = line.getPath();
			for (int p = 0; p < path.getPartCount(); p++) {
				SPart part = path.getPart(p);
				for (int i = 0; i + 1 < part.getCoordinateCount(); i++) {
					OLine3D segment = OLine3D.fromCoordinates(part.getCoordinate(i), part.getCoordinate(i + 1));
					OLine3D segment2D = OLine3D.fromCoordinates(new Coord3dDouble(segment.getPoint0().getX(), segment.getPoint0().getY(), 0.0),
							new Coord3dDouble(segment.getPoint1().getX(), segment.getPoint1().getY(), 0.0));
					double distance = segment2D.getDistance(flat);
					if (distance < bestDistance) {
						bestDistance = distance;
						best = segment;
					}
				}
			}
		}
		return best;
	}

	/**
	 * Square tiles of an area: the tiles of its bounds that overlap the area.
	 * @param area the area
	 * @param section the tile size
	 * @return the tiles (with the heights of the area's bounds)
	 */
	protected static SpatialBounds[] divideArea(SpatialArea area, double section) {
		SpatialBounds bounds = area.getPath().addBounds(new SpatialBounds());
		List<SpatialBounds> tiles = new ArrayList<SpatialBounds>();
		int nx = Math.max(1, (int) Math.ceil(bounds.getSizeX() / section));
		int ny = Math.max(1, (int) Math.ceil(bounds.getSizeY() / section));
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				double x0 = bounds.getMinX() + i * section, y0 = bounds.getMinY() + j * section;
				double x1 = Math.min(bounds.getMaxX(), x0 + section), y1 = Math.min(bounds.getMaxY(), y0 + section);
				if (!area.getPath().intersects(x0, y0, Math.max(x1 - x0, 1e-9), Math.max(y1 - y0, 1e-9))) continue;
				SpatialBounds tile = new SpatialBounds();
				tile.addCoordinate(new Coord3dDouble(x0, y0, bounds.getMinZ()));
				tile.addCoordinate(new Coord3dDouble(x1, y1, bounds.getMaxZ()));
				tiles.add(tile);
			}
		}
		return tiles.toArray(new SpatialBounds[tiles.size()]);
	}
}
