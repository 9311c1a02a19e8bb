package com.torvibex.app.ext.feature_detection.clearance_checker;

import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * A clearance found as a cluster of pixels (an object over the road): its lowest clearance point,
 * the ground under it, and the attributes of its point and vertical line results.
 */
public class ClearanceCluster {

	/* The attributes of the lowest clearance point, in the order of its legend. */
	private static final AttributeDefinition[] POINT_ATTRIBUTES = {FeatureAttributes.ID_ATTRIBUTE,
			FeatureAttributes.X_ATTRIBUTE, FeatureAttributes.Y_ATTRIBUTE, FeatureAttributes.Z_ATTRIBUTE,
			FeatureAttributes.CLEARANCE_Z_ATTRIBUTE, FeatureAttributes.GROUND_Z_ATTRIBUTE,
			FeatureAttributes.PIXEL_SIZE_ATTRIBUTE, FeatureAttributes.PIXEL_COUNT_ATTRIBUTE,
			FeatureAttributes.CLEARANCE_POINTS_COUNT_ATTRIBUTE, FeatureAttributes.AREA_ATTRIBUTE};
	/* The attributes of the vertical line from the ground to the lowest clearance point. */
	private static final AttributeDefinition[] LINE_ATTRIBUTES = {FeatureAttributes.ID_ATTRIBUTE,
			FeatureAttributes.CLEARANCE_Z_ATTRIBUTE, FeatureAttributes.GROUND_Z_ATTRIBUTE, FeatureAttributes.Z_ATTRIBUTE};

	private final ClusterPixel cluster;
	private int featureID;
	private double x;
	private double y;
	private double z;
	private double clearance;
	private double groundZ;
	private double pixelSize;
	private int pixelCount;
	private int clearancePointsCount;
	private double area;

	/**
	 * @param cluster the pixels of the clearance
	 */
	public ClearanceCluster(ClusterPixel cluster) {
		this.cluster = cluster;
	}

	/** @return the pixels of the clearance */
	public ClusterPixel getCluster() {
		return cluster;
	}

	/**
	 * @param noData the value without a clearance
	 * @return the clearance of the cluster (its lowest pixel clearance), or noData
	 */
	public double getClearance(double noData) {
		return cluster.getClusterZClearance(noData);
	}

	/** @return new bounds of the clearance points (of the pixels' points when there are none) */
	public SpatialBounds getBounds() {
		List<Coord3dDouble> coordinates = cluster.getClearanceCoordinates();
		if (coordinates != null && !coordinates.isEmpty())
			return PointsUtils.getBounds(coordinates);
		SpatialBounds bounds = new SpatialBounds();
		for (Pixel p : cluster.getPixels())
			bounds.add(p.getCoordinateBounds());
		return bounds;
	}

	/** @return the centre of the bounds of the clearance */
	public Coordinate getCenterCoordinate() {
		return getBounds().getCenter3D();
	}

	/**
	 * Takes in the pixels and clearance points of another cluster.
	 * @param other the other cluster
	 */
	public void mergeWith(ClearanceCluster other) {
		if (other != this)
			cluster.merge(other.cluster);
	}

	/** @param featureID the id of the result */
	public void setFeatureID(int featureID) {
		this.featureID = featureID;
	}

	/** @return the id of the result */
	public int getFeatureID() {
		return featureID;
	}

	/**
	 * The clearance point that lies lowest over its ground (the lowest Z where the ground is not
	 * known).
	 * @return the point, or null without clearance points
	 */
	public Coord3dDouble getLowestZClearancePoint() {
		List<Coord3dDouble> coordinates = cluster.getClearanceCoordinates();
		if (coordinates == null || coordinates.isEmpty())
			return null;
		Set<Coord3dDouble> kept = Collections.newSetFromMap(new IdentityHashMap<Coord3dDouble, Boolean>());
		kept.addAll(coordinates);
		Coord3dDouble lowest = null;
		double lowestHeight = Double.MAX_VALUE;
		for (Pixel p : cluster.getPixels()) {
			Double ground = p.getZGround();
			for (Coord3dDouble c : p.getClearanceCoordinates()) {
				if (!kept.contains(c))
					continue;
				double height = ground == null ? c.getZ() : c.getZ() - ground.doubleValue();
				if (height < lowestHeight) {
					lowestHeight = height;
					lowest = c;
				}
			}
		}
		if (lowest != null)
			return lowest;
		/* Step. Points not from the pixels: the lowest Z. */
		for (Coord3dDouble c : coordinates)
			if (lowest == null || c.getZ() < lowest.getZ())
				lowest = c;
		return lowest;
	}

	/**
	 * The ground height under a point: of the pixel whose clearance it is, else of the pixel it
	 * lies in, else of the nearest pixel with a ground.
	 * @param coordinate the point
	 * @return the ground height; NaN when no pixel has a ground
	 */
	public double getZGroundPixel(Coord3dDouble coordinate) {
		for (Pixel p : cluster.getPixels())
			for (Coord3dDouble c : p.getClearanceCoordinates())
				if (c == coordinate && p.getZGround() != null)
					return p.getZGround();
		Pixel nearest = null;
		double dMin = Double.MAX_VALUE;
		for (Pixel p : cluster.getPixels()) {
			if (p.getZGround() == null)
				continue;
			if (p.getCoordinateBounds().contains2D(coordinate))
				return p.getZGround();
			double d = CoordinateUtils.distance2D(p.getCenter(), coordinate);
			if (d < dMin) {
				dMin = d;
				nearest = p;
			}
		}
		return nearest == null ? Double.NaN : nearest.getZGround();
	}

	/**
	 * Sets the values of the results.
	 * @param ground the ground point, in the output CRS
	 * @param clearancePoint the lowest clearance point, in the output CRS
	 * @param pixelSize the pixel size (m)
	 * @param detectorCRS the CRS the clearance is measured in
	 * @param outCRS the output CRS
	 */
	public void setFeatureLegend(OPoint3D ground, OPoint3D clearancePoint, double pixelSize, String detectorCRS, String outCRS) {
		x = clearancePoint.getX();
		y = clearancePoint.getY();
		z = clearancePoint.getZ();
		groundZ = ground.getZ();
		/* Step. The height in metres, back in the detector's CRS. */
		Coord3dDouble g = Utils.transform(ground.getCoordinate(), outCRS, detectorCRS);
		Coord3dDouble c = Utils.transform(clearancePoint.getCoordinate(), outCRS, detectorCRS);
		clearance = c.getZ() - g.getZ();
		this.pixelSize = pixelSize;
		pixelCount = cluster.getPixels().size();
		clearancePointsCount = cluster.getClearanceCoordinates() == null ? 0 : cluster.getClearanceCoordinates().size();
		area = pixelCount * pixelSize * pixelSize;
	}

	/**
	 * The values of a result, as setFeatureLegend set them.
	 * @param modelType the model type
	 * @param line true for the vertical line, false for the point
	 * @return the values (or the detector legend)
	 */
	public Object[] getModelLegend(String modelType, boolean line) {
		if (line)
			return Utils.getValues(getModelLine(modelType).getDefinition(), modelType, null, LINE_ATTRIBUTES,
					new Object[] {featureID, clearance, groundZ, z});
		return Utils.getValues(getModelPoint(modelType).getDefinition(), modelType, null, POINT_ATTRIBUTES,
				new Object[] {featureID, x, y, z, clearance, groundZ, pixelSize, pixelCount, clearancePointsCount, area});
	}

	/**
	 * @param modelType the model type
	 * @return the model of the lowest clearance points
	 */
	public static Model getModelPoint(String modelType) {
		return Model.create(Utils.getModelDefinition(null, modelType, 1, ModelDefinition.POINT, POINT_ATTRIBUTES));
	}

	/**
	 * @param modelType the model type
	 * @return the model of the vertical lines from the ground to the lowest clearance points
	 */
	public static Model getModelLine(String modelType) {
		return Model.create(Utils.getModelDefinition(null, modelType, 5, ModelDefinition.LINE, LINE_ATTRIBUTES));
	}

	/** @return the attributes of a clearance */
	public static AttributeDefinition[] getAttributeDefinitionList() {
		return POINT_ATTRIBUTES.clone();
	}
}
