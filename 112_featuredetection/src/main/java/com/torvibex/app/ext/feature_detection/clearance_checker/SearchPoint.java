package com.torvibex.app.ext.feature_detection.clearance_checker;

import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

/**
 * A point sampled along a line of interest: the points of the point cloud around it (its context
 * pixel), the ground under it, and the clearance over it with the lowest clearance point.
 */
public class SearchPoint {

	/* The attributes of a search point (and of the lowest clearance point of a line), in legend order. */
	private static final AttributeDefinition[] POINT_ATTRIBUTES = {FeatureAttributes.ID_ATTRIBUTE,
			FeatureAttributes.X_ATTRIBUTE, FeatureAttributes.Y_ATTRIBUTE, FeatureAttributes.Z_ATTRIBUTE,
			FeatureAttributes.CLEARANCE_Z_ATTRIBUTE, FeatureAttributes.GROUND_Z_ATTRIBUTE,
			FeatureAttributes.Z_MINIMUM_ATTRIBUTE, FeatureAttributes.Z_MAXIMUM_ATTRIBUTE, FeatureAttributes.Z_RANGE_ATTRIBUTE,
			FeatureAttributes.CLEARANCE_POINTS_COUNT_ATTRIBUTE, FeatureAttributes.CLEARANCE_GROUND_POINTS_COUNT_ATTRIBUTE};
	/* The attributes of the vertical line from the ground to the lowest clearance point. */
	private static final AttributeDefinition[] LINE_ATTRIBUTES = {FeatureAttributes.ID_ATTRIBUTE,
			FeatureAttributes.CLEARANCE_Z_ATTRIBUTE, FeatureAttributes.GROUND_Z_ATTRIBUTE, FeatureAttributes.Z_ATTRIBUTE};

	private final int id;
	private final Coord3dDouble coordinate;
	private final SearchLine searchLine;
	private double clearance;
	private double groundHeight;
	private OPoint3D clearancePoint;
	private double clearancePointGround;
	private Pixel context;
	/* The legend, as setFeatureLegend made it. */
	private Coord3dDouble legendCoordinate;
	private double legendZMin;
	private double legendZMax;
	private double legendZRange;

	/**
	 * @param id the number of the point along its line
	 * @param coordinate the point (detector CRS)
	 * @param searchLine the line it was sampled on
	 * @param missingValue the clearance and heights until measured
	 */
	public SearchPoint(int id, Coord3dDouble coordinate, SearchLine searchLine, double missingValue) {
		this.id = id;
		this.coordinate = coordinate;
		this.searchLine = searchLine;
		this.clearance = missingValue;
		this.groundHeight = missingValue;
		this.clearancePointGround = missingValue;
		this.legendCoordinate = coordinate;
		this.legendZMin = this.legendZMax = this.legendZRange = missingValue;
	}

	/** @return the number of the point along its line */
	public int getID() {
		return id;
	}

	/** @return the point (detector CRS) */
	public Coord3dDouble getCoordinate() {
		return coordinate;
	}

	/** @return the clearance over the point, or the missing value */
	public double getClearance() {
		return clearance;
	}

	/** @param clearance the clearance over the point */
	public void setClearance(double clearance) {
		this.clearance = clearance;
	}

	/**
	 * Forgets the clearance (a clearance above the maximum), and its lowest point.
	 * @param missingValue the missing value
	 */
	public void resetClearance(double missingValue) {
		clearance = missingValue;
		clearancePoint = null;
		clearancePointGround = missingValue;
	}

	/**
	 * @param point the lowest clearance point (detector CRS)
	 * @param groundZ the ground height under it
	 */
	public void setClearancePoint(OPoint3D point, double groundZ) {
		this.clearancePoint = OPoint3D.fromCoordinate(point.getCoordinate(), false);
		this.clearancePointGround = groundZ;
	}

	/** @return the lowest clearance point, or null */
	public OPoint3D getClearancePoint() {
		return clearancePoint;
	}

	/** @param groundHeight the ground height under the point */
	public void setGroundHeight(double groundHeight) {
		this.groundHeight = groundHeight;
	}

	/** @return the ground height under the point */
	public double getGroundHeight() {
		return groundHeight;
	}

	/** @param context the pixel of the points around the search point */
	public void setContext(Pixel context) {
		this.context = context;
	}

	/** @return the pixel of the points around the search point, or null */
	public Pixel getPixelContext() {
		return context;
	}

	/**
	 * Sets the values of the results: the point in the target CRS and the heights of its context.
	 * @param missingValue the missing value
	 * @param sourceCRS the CRS of the point (detector CRS)
	 * @param targetCRS the CRS of the attribute coordinates
	 */
	public void setFeatureLegend(double missingValue, String sourceCRS, String targetCRS) {
		legendCoordinate = Utils.transform(coordinate, sourceCRS, targetCRS);
		if (context == null || context.getNumberOfPoints() == 0) {
			legendZMin = legendZMax = legendZRange = missingValue;
		} else {
			legendZMin = context.getZMin();
			legendZMax = context.getZMax();
			legendZRange = context.getZRange();
		}
	}

	/* The values of a search point feature. */
	private Object[] getPointValues(int featureId) {
		int clearanceCount = context == null ? 0 : context.getClearanceCoordinates().size();
		int groundCount = context == null ? 0 : context.getGroundCoordinates().size();
		return new Object[] {featureId, legendCoordinate.getX(), legendCoordinate.getY(), legendCoordinate.getZ(), clearance,
				groundHeight, legendZMin, legendZMax, legendZRange, clearanceCount, groundCount};
	}

	/* The attribute values of the line of interest. */
	private Object[] getLineValues() {
		return searchLine == null ? null : searchLine.getAttributeValues();
	}

	/**
	 * The search point as a result.
	 * @param definition the model of getModelDefinition
	 * @param modelType the model type
	 * @param featureId the object id
	 * @return the point with its values
	 */
	public SpatialInformationObject getSpatialInformationObject(ModelDefinition definition, String modelType, int featureId) {
		return Utils.createObject(featureId, SpatialPoint.create(CoordinateModel.CM_3D, coordinate), definition, modelType,
				getLineValues(), POINT_ATTRIBUTES, getPointValues(featureId));
	}

	/**
	 * The lowest clearance point over this search point as a result.
	 * @param definition the model of getModelDefinition
	 * @param modelType the model type
	 * @param featureId the object id (the line's)
	 * @return the point with the values of this search point
	 */
	public SpatialInformationObject getSpatialInformationObjectClearance(ModelDefinition definition, String modelType, int featureId) {
		Coordinate c = clearancePoint == null ? coordinate : clearancePoint.getCoordinate();
		return Utils.createObject(featureId, SpatialPoint.create(CoordinateModel.CM_3D, c), definition, modelType,
				getLineValues(), POINT_ATTRIBUTES, getPointValues(featureId));
	}

	/**
	 * The vertical line from the ground to the lowest clearance point as a result.
	 * @param definition the model of getModelDefinitionVerticalLine
	 * @param modelType the model type
	 * @param featureId the object id (the line's)
	 * @return the line with its values
	 */
	public SpatialInformationObject getSpatialInformationObjectVerticalLine(ModelDefinition definition, String modelType, int featureId) {
		Coord3dDouble top = clearancePoint == null ? coordinate : clearancePoint.getCoordinate();
		Coord3dDouble bottom = new Coord3dDouble(top.getX(), top.getY(), clearancePointGround);
		SpatialLine line = new SpatialLine(SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {bottom, top}, false)));
		return Utils.createObject(featureId, line, definition, modelType, getLineValues(), LINE_ATTRIBUTES,
				new Object[] {featureId, clearance, clearancePointGround, top.getZ()});
	}

	/**
	 * @param input the model of the lines of interest, or null
	 * @param modelType the model type
	 * @return the model of search points (and of lowest clearance points)
	 */
	public static ModelDefinition getModelDefinition(Model input, String modelType) {
		return Utils.getModelDefinition(input, modelType, 1, ModelDefinition.POINT, POINT_ATTRIBUTES);
	}

	/**
	 * @param input the model of the lines of interest, or null
	 * @param modelType the model type
	 * @return the model of vertical lines to the lowest clearance points
	 */
	public static ModelDefinition getModelDefinitionVerticalLine(Model input, String modelType) {
		return Utils.getModelDefinition(input, modelType, 5, ModelDefinition.LINE, LINE_ATTRIBUTES);
	}
}
