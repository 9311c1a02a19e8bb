package com.torvibex.app.ext.feature_detection.clearance_checker;

import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;

import java.util.ArrayList;
import java.util.List;

/**
 * A line of interest (a road under a bridge, a lane) with the points sampled along it and the
 * lowest clearance among them.
 */
public class SearchLine {

	/* The clearance attributes of a line, after those of the input line. */
	private static final AttributeDefinition[] LINE_ATTRIBUTES = {FeatureAttributes.ID_ATTRIBUTE,
			FeatureAttributes.LENGTH_ATTRIBUTE, FeatureAttributes.POINTS_COUNT_ATTRIBUTE,
			FeatureAttributes.CLEARANCE_POINTS_COUNT_ATTRIBUTE, FeatureAttributes.CLEARANCE_Z_MINIMUM_ATTRIBUTE,
			FeatureAttributes.GROUND_Z_ATTRIBUTE};

	private final int id;
	private final SpatialLine line;
	private final Object[] attributeValues;
	private final List<SearchPoint> searchPoints;
	private SearchPoint lowestClearancePoint;
	/* The legend, as setFeatureLegend made it. */
	private double length;
	private int clearancePointsCount;
	private double clearanceMin;
	private double groundZ;

	/**
	 * @param id the number of the line
	 * @param line the line (detector CRS)
	 * @param attributeValues the attribute values of the input line, or null
	 */
	public SearchLine(int id, SpatialLine line, Object[] attributeValues) {
		this.id = id;
		this.line = line;
		this.attributeValues = attributeValues;
		this.searchPoints = new ArrayList<SearchPoint>();
	}

	/** @return the number of the line */
	public int getID() {
		return id;
	}

	/** @return the line (detector CRS) */
	public SpatialLine getLine() {
		return line;
	}

	/** @return the attribute values of the input line, or null */
	public Object[] getAttributeValues() {
		return attributeValues;
	}

	/**
	 * Adds a search point as the last one, and keeps it as the lowest clearance when it is lower.
	 * @param point the point
	 * @param missingValue the clearance of a point without one
	 */
	public void add(SearchPoint point, double missingValue) {
		searchPoints.add(point);
		if (point.getClearance() == missingValue)
			return;
		if (lowestClearancePoint == null || point.getClearance() < lowestClearancePoint.getClearance())
			lowestClearancePoint = point;
	}

	/** @return the points in the order they were sampled */
	public List<SearchPoint> getSearchPoints() {
		return searchPoints;
	}

	/** @return true when a point of the line has a clearance */
	public boolean hasLowestClearance() {
		return lowestClearancePoint != null;
	}

	/** @return the point with the lowest clearance, or null */
	public SearchPoint getLowestClearancePoint() {
		return lowestClearancePoint;
	}

	/**
	 * Sets the values of the line's result: its length, its points, those with a clearance, the
	 * lowest clearance and the ground under it.
	 * @param missingValue the value of an unknown clearance
	 */
	public void setFeatureLegend(double missingValue) {
		Coordinate[] coordinates = line.listCoordinates();
		length = 0;
		for (int i = 1; i < coordinates.length; i++)
			length += CoordinateUtils.distance3D(coordinates[i - 1], coordinates[i]);
		clearancePointsCount = 0;
		for (SearchPoint p : searchPoints)
			if (p.getClearance() != missingValue)
				clearancePointsCount++;
		clearanceMin = lowestClearancePoint == null ? missingValue : lowestClearancePoint.getClearance();
		groundZ = lowestClearancePoint == null ? missingValue : lowestClearancePoint.getGroundHeight();
	}

	/**
	 * The line as a result.
	 * @param definition the model of getModelDefinition
	 * @param modelType the model type
	 * @return the line with the input values and its clearance values
	 */
	public SpatialInformationObject getSpatialInformationObject(ModelDefinition definition, String modelType) {
		return Utils.createObject(id, line, definition, modelType, attributeValues, LINE_ATTRIBUTES,
				new Object[] {id, length, searchPoints.size(), clearancePointsCount, clearanceMin, groundZ});
	}

	/**
	 * The points of the lowest clearance, for the point cloud selection and attribute files: the
	 * context pixel of the lowest clearance point.
	 * @return the cluster (empty without a clearance)
	 */
	public ClearanceCluster createClearanceCluster() {
		ClusterPixel cluster = new ClusterPixel();
		List<Coord3dDouble> coordinates = new ArrayList<Coord3dDouble>();
		if (lowestClearancePoint != null && lowestClearancePoint.getPixelContext() != null) {
			cluster.addPixel(lowestClearancePoint.getPixelContext());
			coordinates.addAll(lowestClearancePoint.getPixelContext().getClearanceCoordinates());
		}
		cluster.setClearanceCoordinates(coordinates);
		cluster.setClusterZClearance();
		return new ClearanceCluster(cluster);
	}

	/**
	 * @param input the model of the lines of interest, or null
	 * @param modelType the model type
	 * @return the model of the lines with their clearance
	 */
	public static ModelDefinition getModelDefinition(Model input, String modelType) {
		return Utils.getModelDefinition(input, modelType, 5, ModelDefinition.LINE, LINE_ATTRIBUTES);
	}
}
