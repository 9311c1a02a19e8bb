package com.torvibex.app.ext.feature_detection.separation_line;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

/**
 * A separation line: where the ground jumps in height (a kerb, the edge of a slope). Its
 * vertices run from end 0 to end 1, each with the height of the upper side.
 */
public class SeparationLine {

	/** Spatial object type of lines. */
	private static final int TYPE_LINE = 5;

	/** The vertices, end 0 first. */
	private final LinkedList<Coord3dDouble> vertices = new LinkedList<Coord3dDouble>();
	/** The direction at end 1 (unit, in plan); end 0 looks the other way. */
	private double dx, dy;
	/** The mean height jump met along the line. */
	private double heightJump;
	private int jumps;
	private int featureID;
	/** The first start point, kept at end 0 when that end is fixed. */
	private Coord3dDouble fixedEnd0;

	/** An empty line. */
	public SeparationLine() {
	}

	/**
	 * A line started at a position in a direction.
	 * @param start the position
	 * @param dx the direction in plan, x
	 * @param dy the direction in plan, y
	 * @param jump the height jump there
	 */
	protected SeparationLine(Coord3dDouble start, double dx, double dy, double jump) {
		vertices.add(start);
		this.dx = dx;
		this.dy = dy;
		addJump(jump);
	}

	/** @param end0 the position end 0 keeps */
	protected void setFixedEnd0(Coord3dDouble end0) {
		this.fixedEnd0 = end0;
	}

	/** @return the direction of end 1 in plan, {x, y} */
	protected double[] getDirection() {
		return new double[] {dx, dy};
	}

	/** @param id the feature id */
	protected void setFeatureID(int id) {
		featureID = id;
	}

	/** @return true when the line has fewer than two vertices */
	protected boolean isNull() {
		return vertices.size() < 2;
	}

	/** @return the vertices, end 0 first */
	protected List<Coord3dDouble> getVertices() {
		return vertices;
	}

	/**
	 * Adds a vertex at an end.
	 * @param end1 true for end 1, false for end 0
	 * @param vertex the vertex
	 * @param directionX the new direction of that end, x (pointing out of the line)
	 * @param directionY the new direction, y
	 * @param jump the height jump at the vertex
	 */
	protected void addVertex(boolean end1, Coord3dDouble vertex, double directionX, double directionY, double jump) {
		if (end1) {
			vertices.addLast(vertex);
			dx = directionX;
			dy = directionY;
		} else {
			vertices.addFirst(vertex);
		}
		addJump(jump);
	}

	private void addJump(double jump) {
		heightJump = (heightJump * jumps + jump) / (jumps + 1);
		jumps++;
	}

	/** @return the length in plan */
	protected double getLength() {
		double length = 0;
		Coord3dDouble previous = null;
		for (Coord3dDouble c : vertices) {
			if (previous != null) length += Math.hypot(c.getX() - previous.getX(), c.getY() - previous.getY());
			previous = c;
		}
		return length;
	}

	/**
	 * Ends the line: end 0 back on the first start point when fixed, and the vertices that lie on
	 * the straight line between their neighbours (within 2 cm) left out.
	 * @param end0Fixed true when end 0 is fixed
	 * @param detector the detector
	 */
	protected void buildFinalLine(boolean end0Fixed, SeparationLineDetector detector) {
		if (end0Fixed && fixedEnd0 != null && !vertices.isEmpty()) {
			vertices.set(0, fixedEnd0);
		}
		for (int i = vertices.size() - 2; i >= 1; i--) {
			Coord3dDouble a = vertices.get(i - 1), b = vertices.get(i), c = vertices.get(i + 1);
			double lx = c.getX() - a.getX(), ly = c.getY() - a.getY();
			double length = Math.hypot(lx, ly);
			if (length == 0) continue;
			double offset = Math.abs((b.getX() - a.getX()) * ly - (b.getY() - a.getY()) * lx) / length;
			if (offset < 0.02) vertices.remove(i);
		}
	}

	/** @return the attribute of the lines: their length and height jump */
	protected static AttributeDefinition[] getAttributeDefinitionList() {
		return new AttributeDefinition[] {FeatureAttributes.LENGTH_ATTRIBUTE, new AttributeDefinition("HeightJump", null, 7, null)};
	}

	private SPath path() {
		return SPath.fromPart(SPart.fromCoordinates(vertices.toArray(new Coordinate[0]), false));
	}

	/**
	 * The line as a feature.
	 * @param linearUnit the CRS of the line
	 * @param targetCRS the CRS of the feature
	 * @param modelType the model type
	 * @return the feature
	 */
	protected DetectedFeature getFeature(String linearUnit, String targetCRS, String modelType) {
		AttributeSetDefinition set;
		Object[] values = {getLength(), heightJump};
		AttributeDefinition[] definitions = getAttributeDefinitionList();
		if (DetectionFeature.modelTypeDetector(modelType)) {
			set = DetectionAttributes.getAttributeSetDefinition();
			List<String> keys = new ArrayList<String>();
			List<String> legends = new ArrayList<String>();
			for (int i = 0; i < definitions.length; i++) {
				keys.add(DetectionAttributes.getFD(definitions[i].getName()));
				legends.add(String.valueOf(values[i]));
			}
			values = new Object[] {DetectionFeature.createFeatureLegend(keys, legends)};
		} else {
			set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
			for (AttributeDefinition definition : definitions) set.add(definition);
		}
		Model model = Model.create(ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, TYPE_LINE, ModelDefinition.LINE,
				new AttributeSetDefinition[] {set}));
		AttributeSet attributes = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0L, values, true);
		SpatialLine line = new SpatialLine(path()).transformCRS(linearUnit, targetCRS);
		SpatialInformationObject object = SpatialInformationObject.create(featureID, line, attributes);
		return new DetectedFeature(model.getDefinition(), targetCRS, object, new TreeMap<>(), 100.0);
	}

	/** Adds the vertices and the line to the intermediate results. */
	protected void getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
			ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
		for (Coord3dDouble c : vertices) points.add(SpatialPoint.create(CoordinateModel.CM_3D, c));
		if (!isNull()) lines.add(new SpatialLine(path()));
	}
}
