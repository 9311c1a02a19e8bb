package com.torvibex.app.ext.feature_detection.template2D;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A reference template of the 2D template detection (a road mark, a manhole cover): its outline
 * in local metres around its centre, its anchor points and its direction. The library is a folder
 * of vector files, one a template named after the file: the first area is the outline (its corners
 * are the anchor points) and the first line is the direction.
 */
public class ReferenceTemplate {

	/** The setting of the library folder. */
	protected static final String LIBRARY_SETTING = "feature_detection.template2D.library";

	private final String id;
	private final SPath shape;
	private final Coord2dDouble[] anchorPoints;
	private final OLine2D direction;

	/**
	 * @param id the template id
	 * @param shape the outline, centred on (0,0)
	 * @param anchorPoints the anchor points in the outline's frame
	 * @param direction the direction in the outline's frame, may be null
	 */
	protected ReferenceTemplate(String id, SPath shape, Coord2dDouble[] anchorPoints, OLine2D direction) {
		this.id = id;
		this.shape = shape;
		this.anchorPoints = anchorPoints;
		this.direction = direction;
	}

	/**
	 * The templates of the library folder (setting {@value #LIBRARY_SETTING}, by default the
	 * folder templates2D of the system data).
	 * @return the templates, empty when the folder holds none
	 */
	protected static List<ReferenceTemplate> getTemplatesLibrary() {
		String folder = Settings.replaceMetaMappings(Settings.get(LIBRARY_SETTING, "<SYSTEMPATH>/templates2D"));
		List<ReferenceTemplate> templates = new ArrayList<ReferenceTemplate>();
		File[] files = new File(folder).listFiles((dir, name) -> name.toLowerCase().endsWith(".ovf"));
		if (files == null) {
			Message.print(Template2DDetector.MODULE, "No template library folder " + folder);
			return templates;
		}
		Arrays.sort(files);
		for (File file : files) {
			try {
				ReferenceTemplate template = read(file);
				if (template != null) templates.add(template);
			} catch (Exception e) {
				Message.printError(Template2DDetector.MODULE, e, "Cannot read template " + file);
			}
		}
		return templates;
	}

	/** A template from its file; null when the file holds no area. */
	protected static ReferenceTemplate read(File file) throws Exception {
		String name = file.getName();
		String id = name.substring(0, name.lastIndexOf('.'));
		SPath outline = null;
		List<Coord2dDouble> anchors = new ArrayList<Coord2dDouble>();
		OLine2D line = null;
		for (SpatialArea area : FileUtils.getAreas(Template2DDetector.MODULE, file.getPath())) {
			outline = area.getPath();
			break;
		}
		if (outline == null) return null;
		/* Step: centre everything on the outline's centre. */
		SpatialBounds bounds = outline.addBounds(new SpatialBounds());
		double cx = 0.5 * (bounds.getMinX() + bounds.getMaxX()), cy = 0.5 * (bounds.getMinY() + bounds.getMaxY());
		List<Coordinate> moved = new ArrayList<Coordinate>();
		SPart part = outline.getPart(0);
		for (int i = 0; i < part.getCoordinateCount(); i++) {
			moved.add(new Coord2dDouble(part.getCoordinate(i).getX() - cx, part.getCoordinate(i).getY() - cy));
		}
		SPath shape = SPath.fromPart(SPart.fromCoordinates(moved.toArray(new Coordinate[0]), true));
		for (SpatialLine spatialLine : FileUtils.getLines(Template2DDetector.MODULE, file.getPath())) {
			SPart l = spatialLine.getPath().getPart(0);
			Coordinate c0 = l.getCoordinate(0), c1 = l.getCoordinate(l.getCoordinateCount() - 1);
			line = OLine2D.fromXY(c0.getX() - cx, c0.getY() - cy, c1.getX() - cx, c1.getY() - cy);
			break;
		}
		/* Step: the corners of the outline anchor the template. */
		for (Coordinate c : moved) anchors.add((Coord2dDouble) c);
		return new ReferenceTemplate(id, shape, anchors.toArray(new Coord2dDouble[0]), line);
	}

	/** @return the id of the template */
	protected String getReferenceTemplateID() {
		return id;
	}

	/** @return the outline, centred on (0,0) */
	protected SPath getShape() {
		return shape;
	}

	/** @return the anchor points */
	protected Coord2dDouble[] getAnchorPoints() {
		return anchorPoints;
	}

	/** @return the direction, null when the template has none */
	protected OLine2D getDirection() {
		return direction;
	}

	/** @return the largest extent of the outline */
	protected double getMaxSize() {
		SpatialBounds bounds = shape.addBounds(new SpatialBounds());
		return Math.max(bounds.getSizeX(), bounds.getSizeY());
	}

	/**
	 * The template placed on points: moved onto their centre, then turned and shifted to hold as
	 * many of them as it can.
	 * @param coordinates the points of a found feature
	 * @param detector the detection, with its search steps
	 * @return the projection
	 */
	protected TemplateProjection getProjection(List<Coord2dDouble> coordinates, Template2DDetector detector) {
		double x = 0, y = 0;
		for (Coord2dDouble c : coordinates) {
			x += c.getX();
			y += c.getY();
		}
		int n = Math.max(1, coordinates.size());
		List<Coordinate> placed = new ArrayList<Coordinate>();
		SPart part = shape.getPart(0);
		for (int i = 0; i < part.getCoordinateCount(); i++) {
			placed.add(new Coord2dDouble(part.getCoordinate(i).getX() + x / n, part.getCoordinate(i).getY() + y / n));
		}
		TemplateProjection projection = new TemplateProjection(SPath.fromPart(SPart.fromCoordinates(placed.toArray(new Coordinate[0]), true)), id);
		projection = ProjectionUtils.rotateToInclude(projection, coordinates, 5.0, 180.0);
		return ProjectionUtils.adjustProjection(projection, coordinates, detector);
	}
}
