package com.torvibex.app.ext.feature_detection.template3D;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3D reference template (a bollard, a cabinet): its lines in metres around its origin, which
 * is placed on the start point, and its direction (its first line). The templates are the vector
 * files of a folder, named after the file.
 */
public class ReferenceTemplate {

	private final String id;
	private final OLine3D[] lines;

	/**
	 * @param id the template id
	 * @param lines the lines in the template's frame
	 */
	protected ReferenceTemplate(String id, OLine3D[] lines) {
		this.id = id;
		this.lines = lines;
	}

	/**
	 * The templates of a folder.
	 * @param directory the folder of vector files of lines
	 * @param detector the detector, for messages
	 * @return the templates, empty when none can be read
	 */
	protected static List<ReferenceTemplate> getTemplates(String directory, TemplateDetector detector) {
		List<ReferenceTemplate> templates = new ArrayList<ReferenceTemplate>();
		File[] files = directory == null ? null : new File(directory).listFiles((dir, name) -> name.toLowerCase().endsWith(".ovf"));
		if (files == null) {
			Message.print(TemplateDetector.MODULE, "No template folder " + directory);
			return templates;
		}
		Arrays.sort(files);
		for (File file : files) {
			try {
				List<OLine3D> lines = new ArrayList<OLine3D>();
				for (SpatialLine line : FileUtils.getLines(TemplateDetector.MODULE, file.getPath())) {
					SPath path = line.getPath();
					for (int p = 0; p < path.getPartCount(); p++) {
						SPart part = path.getPart(p);
						for (int i = 0; i + 1 < part.getCoordinateCount(); i++) {
							Coordinate c0 = part.getCoordinate(i), c1 = part.getCoordinate(i + 1);
							lines.add(OLine3D.fromCoordinates(new Coord3dDouble(c0.getX(), c0.getY(), c0.getZ()),
									new Coord3dDouble(c1.getX(), c1.getY(), c1.getZ())));
						}
					}
				}
				if (lines.isEmpty()) continue;
				String name = file.getName();
				templates.add(new ReferenceTemplate(name.substring(0, name.lastIndexOf('.')), lines.toArray(new OLine3D[0])));
			} catch (Exception e) {
				Message.printError(TemplateDetector.MODULE, e, "Cannot read template " + file);
			}
		}
		return templates;
	}

	/**
	 * @param searchDistance the search distance around the start point
	 * @return the horizontal reach of the template from its origin plus the search distance
	 */
	protected double get2DMaxDistance(double searchDistance) {
		double max = 0;
		for (OLine3D line : lines) {
			max = Math.max(max, Math.hypot(line.getPoint0().getX(), line.getPoint0().getY()));
			max = Math.max(max, Math.hypot(line.getPoint1().getX(), line.getPoint1().getY()));
		}
		return max + searchDistance;
	}

	/** @return the direction of the template: its first line */
	protected OLine3D getDirection() {
		return lines[0];
	}

	/**
	 * The best turn of the template on the start point: the template is turned by the angle step
	 * all around and the turn with the highest match IN is kept.
	 * @param start the start point
	 * @param points the points around it
	 * @param progress the share of the progress of this template
	 * @param detector the detector, with the angle step and the tolerance
	 * @return the projection, null when the detection is cancelled
	 */
	protected Projection getFirstProjection(Coord3dDouble start, List<Coord3dDouble> points, double progress, TemplateDetector detector) {
		double tolerance = detector.params._tolerance;
		double step = Math.toRadians(Math.max(0.1, detector.params._angleStep));
		Projection.PointIndex index = new Projection.PointIndex(points, tolerance);
		Projection best = null;
		int turns = (int) Math.ceil(2 * Math.PI / step);
		for (int i = 0; i < turns; i++) {
			if (detector.monitorStopOrCancel()) return null;
			Projection projection = new Projection(id, lines, start, i * step);
			projection.evaluate(points, index, tolerance);
			if (best == null || projection.getMatchIN() > best.getMatchIN()) best = projection;
		}
		detector.updateMonitorBy(progress);
		return best;
	}
}
