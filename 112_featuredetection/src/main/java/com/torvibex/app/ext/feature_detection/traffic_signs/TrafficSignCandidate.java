package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Defines a traffic sign candidate, generally formed of a list of point cloud
 * points, It will be used to check the traffic sign candidates consistency, to
 * be used as source for a traffic sign polygon, or to save a occiurrence which
 * can not be a traffic sign. I.e. candidates not fulfilling the requirements
 * for trafficSigns detection.
 * 
 * 
 */
public class TrafficSignCandidate {

	/**
	 * point cloud list associated to the candidate
	 */
	private List<CloudPoint> cloudPoints;
	/**
	 * spatial bounds of the candidate (3D)
	 */
	private SpatialBounds bounds;
	/**
	 * information values associated to the candidate
	 */
	private List<Double> values;
	/**
	 * source of each point
	 */
	private List<String> sources;
	/**
	 * Error info:
	 * - Issue (short description)
	 * - Issue description
	 * - Advice
	 */
	private String[] error;

	/**
	 * Attribute definition for the error message
	 */
	static {
		new AttributeDefinition("ERROR", "Detection Error", 8, null);
	}
	
	private TrafficSignSeedPoint seed;

	/**
	 * a new traffic sign candidate is defined by a point cloud list. If during
	 * analysis a value is associated to each point of the list and added here a
	 * the source of the point
	 * 
	 * @param cp
	 *            point cloud points
	 * @param value
	 *            information value associated to each point
	 * @param source
	 *            source of each point
	 */
	public TrafficSignCandidate(List<CloudPoint> cp, Double value, String source, String[] error) {
		super();
		// Copies the list so that later merges append to this copy and leave the caller's list
		// unchanged.
		this.cloudPoints = new ArrayList<CloudPoint>(cp);
		this.bounds = Utils.getBounds(cp);
		if (value != null) {
			// values stays null when no value is given. Otherwise it is a mutable one-element list
			// that mergeWith can append to.
			this.values = new ArrayList<Double>(Arrays.asList(value));
		}
		// sources always starts with exactly one entry, even when source is null.
		this.sources = new ArrayList<String>(Arrays.asList(source));
		this.error = error;
	}

	/**
	 * a new traffic sign candidate is defined by a point cloud list. If during
	 * analysis a value is associated to each point of the list, it's added here
	 * with the source
	 * 
	 * @param cp
	 *            point cloud points
	 * @param values
	 *            information value associated to each point
	 * @param sources
	 *            source of each point
	 */
	public TrafficSignCandidate(List<CloudPoint> cp, List<Double> values,
			List<String> sources, String[] error) {
		super();
		// Keeps the caller's lists by reference, so mergeWith appends to them and the caller sees
		// the growth. They must therefore be mutable.
		this.cloudPoints = cp;
		this.bounds = Utils.getBounds(cp);
		this.values = values;
		this.sources = sources;
		this.error = error;
	}

	/**
	 * a new traffic sign candidate is defined from a error msg
	 * 
	 * @param error
	 *            error info (issue, description, advice)
	 */
	public TrafficSignCandidate(String[] error) {
		// Error-only candidate: points and bounds stay null, so only getError and getLegend apply
		// to it.
		super();
		this.error = error;
	}

	/**
	 * check if the given point cloud list overlaps this traffic sign candidate
	 * 
	 * @param points
	 *            point cloud list, like a traffic sign candidate
	 * @return true is candidate overlaps the given one, false otherwise
	 */
	protected boolean overlaps(List<CloudPoint> points, double maxDistance) {
		// A candidate is rejected when its own bounds are invalid. The cheap box test runs before
		// the pairwise distance scan, which costs one distance per point pair.
		SpatialBounds bnds2 = Utils.getBounds(points);
		if (bnds2.isInvalid())
			return false;
		if (bounds.hasOverlap3D(bnds2))
			return true;
		// check maximal distance
		for (CloudPoint p1 : cloudPoints)
			for (CloudPoint p2 : points)
				if (CoordinateUtils.distance3D(p1.getCoordinate(),
						p2.getCoordinate()) < maxDistance)
					return true;
		return false;
	}

	/**
	 * Extent of the current point list; mergeWith replaces it after every merge.
	 */
	protected SpatialBounds getBounds() {
		return bounds;
	}

	/**
	 * merge a given tsc with the current one. The merged list of points will
	 * keep only points not overlapping this traffic sign.
	 * 
	 * @param points
	 *            points to merge
	 */
	protected void mergeWith(List<CloudPoint> points, Double value, String source) {
		List<CloudPoint> toAdd = new ArrayList<>();
		for (CloudPoint p : points) {
			// Only a point inside the current bounds can coincide with an existing point. The
			// exact 3D equality scan therefore runs just for those, and points outside are added
			// directly. Duplicates within the incoming list itself are all kept.
			if (bounds.contains3D(p.getCoordinate())) {
				boolean keep = true;
				for (CloudPoint p1 : cloudPoints)
					if (p1.getCoordinate().isEqual3D(p.getCoordinate()))
						keep = false;
				if (keep)
					toAdd.add(p);
			} else {
				toAdd.add(p);
			}
		}
		this.cloudPoints.addAll(toAdd);
		// Bounds are rebuilt from the merged list so later overlaps and contains3D checks see the
		// grown extent.
		this.bounds = Utils.getBounds(this.cloudPoints);
		if (value != null) {
			if (this.values == null)
				this.values = new ArrayList<Double>();
			this.values.add(value);
		}
		this.sources.add(source);
	}

	/**
	 * Arithmetic mean of all points. For example, (0,0,0) and (2,4,6) give (1,2,3). An empty list
	 * gives NaN in every axis.
	 */
	protected Coord3dDouble getCenter() {
		double xp = 0, yp = 0, zp = 0;
		for (CloudPoint cp : cloudPoints) {
			xp += cp.getX();
			yp += cp.getY();
			zp += cp.getZ();
		}
		double x = xp / (cloudPoints.size() * 1.0), y = yp
				/ (cloudPoints.size() * 1.0), z = zp
				/ (cloudPoints.size() * 1.0);
		return new Coord3dDouble(x, y, z);
	}

	/**
	 * The three attributes are issue, description and advice, in the same order that getLegend
	 * returns the error entries.
	 */
	protected static Model getModel() {
		AttributeSetDefinition attset = new AttributeSetDefinition(
				AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
		attset.add(FeatureAttributes.ISSUE_ATTRIBUTE);
		attset.add(FeatureAttributes.ISSUE_DESCRIPTION_ATTRIBUTE);
		attset.add(FeatureAttributes.RESOLUTION_ADVICE_ATTRIBUTE);
		ModelDefinition def = ModelDefinition.create(1l, "Model", CoordinateModel.CM_3D, 1, 0,
				new AttributeSetDefinition[] { attset });
		return Model.create(def);

	}

	/**
	 * Expects error to hold at least three entries: issue, description, advice.
	 */
	protected Object[] getLegend() {
		return new Object[] { error[0], error[1], error[2] };
	}

	protected String[] getError() {
		return error;
	}

	protected void addSeedPoint(TrafficSignSeedPoint seed) {
		this.seed = seed;
	}
	
	
}
