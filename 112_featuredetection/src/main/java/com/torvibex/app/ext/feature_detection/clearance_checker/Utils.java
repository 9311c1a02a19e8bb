package com.torvibex.app.ext.feature_detection.clearance_checker;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers of the clearance detection: slices and medians of points, the size test of areas, the
 * pixel filter, the distance and merge of clearance clusters, and the result models (the
 * clearance attributes after those of the input objects).
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * Tells if an area is too large to be scanned at once.
	 * @param area the area
	 * @param size the section size
	 * @return true when the area's bounds are wider or longer than the size (a size of 0 or less
	 *         never cuts)
	 */
	public static boolean areaIsBigger(SpatialArea area, double size) {
		if (area == null || size <= 0)
			return false;
		SpatialBounds bounds = area.getBounds();
		return bounds.getSizeX() > size || bounds.getSizeY() > size;
	}

	/**
	 * Drops the pixels with too few points to be measured: they become null.
	 * @param pixels the pixel grid
	 * @param minPts the least points of a pixel
	 */
	public static void checkMinNumPts(Pixel[] pixels, int minPts) {
		for (int i = 0; i < pixels.length; i++)
			if (pixels[i] != null && pixels[i].getNumberOfPoints() < minPts)
				pixels[i] = null;
	}

	/**
	 * The points of a horizontal slice, both limits included.
	 * @param <T> the coordinate class
	 * @param coordinates the points
	 * @param minZ the bottom of the slice
	 * @param maxZ the top of the slice
	 * @return the points from minZ to maxZ, in their order
	 */
	public static <T extends Coordinate> List<T> getHorizontalSlice(List<T> coordinates, double minZ, double maxZ) {
		List<T> slice = new ArrayList<T>();
		for (T c : coordinates)
			if (c.getZ() >= minZ && c.getZ() <= maxZ)
				slice.add(c);
		return slice;
	}

	/**
	 * The median height of points: the middle Z, or the mean of the two middle ones.
	 * @param coordinates the points
	 * @return the median Z; NaN for no points
	 */
	public static double getMedianZ(List<? extends Coordinate> coordinates) {
		if (coordinates == null || coordinates.isEmpty())
			return Double.NaN;
		List<Double> z = new ArrayList<Double>(coordinates.size());
		for (Coordinate c : coordinates)
			z.add(c.getZ());
		Collections.sort(z);
		int n = z.size();
		return (n % 2 == 1) ? z.get(n / 2) : (z.get(n / 2 - 1) + z.get(n / 2)) / 2.0;
	}

	/**
	 * The shortest 3D distance between the clearance points of two clusters.
	 * @param a a cluster
	 * @param b another cluster
	 * @return the distance; Double.MAX_VALUE when one has no clearance points
	 */
	public static double distanceBetweenClearances(ClearanceCluster a, ClearanceCluster b) {
		double min = Double.MAX_VALUE;
		List<Coord3dDouble> ca = a.getCluster().getClearanceCoordinates();
		List<Coord3dDouble> cb = b.getCluster().getClearanceCoordinates();
		if (ca == null || cb == null)
			return min;
		for (Coord3dDouble p : ca)
			for (Coord3dDouble q : cb)
				min = Math.min(min, CoordinateUtils.distance3D(p, q));
		return min;
	}

	/**
	 * Merges the clusters that touch: bounds that overlap once grown by one pixel (in height too, for
	 * a sloping underside), and clearance points at most one pixel apart (pieces of one object cut
	 * by section borders).
	 * @param clusters the clusters, or null
	 * @param pixelSize the pixel size
	 * @return the merged clusters (empty for null)
	 */
	public static List<ClearanceCluster> mergeClearances(List<ClearanceCluster> clusters, double pixelSize) {
		List<ClearanceCluster> merged = new ArrayList<ClearanceCluster>();
		if (clusters == null)
			return merged;
		for (ClearanceCluster cluster : clusters) {
			/* Step. Merge into the first kept cluster it touches, then fold the others it touches into it. */
			ClearanceCluster target = null;
			for (int i = 0; i < merged.size(); i++) {
				ClearanceCluster kept = merged.get(i);
				SpatialBounds bounds = kept.getBounds();
				bounds.extendMargin(pixelSize, true);
				if (!bounds.hasOverlap3D(cluster.getBounds()) || distanceBetweenClearances(kept, cluster) > pixelSize)
					continue;
				if (target == null) {
					kept.mergeWith(cluster);
					target = kept;
				} else {
					target.mergeWith(kept);
					merged.remove(i--);
				}
			}
			if (target == null)
				merged.add(cluster);
		}
		return merged;
	}

	// ===============  RESULT MODELS =================

	/**
	 * A result model: for the attributes type, the attributes of the input objects (when a model
	 * of them is given) followed by the clearance attributes they do not have; for the detector
	 * type, the detector legend.
	 * @param input the model of the input objects, or null
	 * @param modelType DetectionFeature.MODEL_TYPE_ATTRIBUTES or MODEL_TYPE_DETECTOR
	 * @param spatialType the spatial object type (1 point, 5 line, 6 area)
	 * @param geometry the geometry (ModelDefinition.POINT, LINE, AREA)
	 * @param attributes the clearance attributes
	 * @return the model definition
	 */
	static ModelDefinition getModelDefinition(Model input, String modelType, int spatialType, int geometry, AttributeDefinition[] attributes) {
		AttributeSetDefinition set;
		if (DetectionFeature.modelTypeDetector(modelType)) {
			set = DetectionAttributes.getAttributeSetDefinition();
		} else {
			set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
			AttributeSetDefinition inputSet = getInputSet(input);
			if (inputSet != null)
				for (AttributeDefinition a : inputSet.list())
					set.add(a.copy());
			for (AttributeDefinition a : attributes)
				if (set.indexOf(a.getName()) < 0)
					set.add(a);
		}
		return ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, spatialType, geometry, new AttributeSetDefinition[] {set});
	}

	/* The first attribute set of an input model, or null. */
	private static AttributeSetDefinition getInputSet(Model input) {
		if (input == null || input.getDefinition() == null || input.getDefinition().getAttributeSetCount() == 0)
			return null;
		return input.getDefinition().getAttributeSet(0);
	}

	/**
	 * The values of a result object for a model of getModelDefinition: the input values, then the
	 * clearance values of the attributes the input does not have; or the detector legend.
	 * @param definition the model definition
	 * @param modelType the model type
	 * @param inputValues the values of the input object, or null
	 * @param attributes the clearance attributes
	 * @param values the clearance values, in the order of the attributes
	 * @return the values of the attribute set
	 */
	static Object[] getValues(ModelDefinition definition, String modelType, Object[] inputValues, AttributeDefinition[] attributes, Object[] values) {
		if (DetectionFeature.modelTypeDetector(modelType)) {
			List<String> fds = new ArrayList<String>();
			List<String> texts = new ArrayList<String>();
			for (int i = 0; i < attributes.length; i++) {
				fds.add(attributes[i].getName());
				texts.add(String.valueOf(values[i]));
			}
			return new Object[] {DetectionFeature.createFeatureLegend(fds, texts)};
		}
		AttributeSetDefinition set = definition.getAttributeSet(0);
		Object[] result = new Object[set.size()];
		/* Step. A clearance attribute is in the set itself; the others are the input's, in the input order. */
		int next = 0;
		for (int j = 0; j < result.length; j++) {
			int clearance = -1;
			for (int i = 0; i < attributes.length && clearance < 0; i++)
				if (set.get(j) == attributes[i])
					clearance = i;
			if (clearance >= 0)
				result[j] = values[clearance];
			else if (inputValues != null && next < inputValues.length) {
				/* A value of another layout (a line of a second input model) is left out. */
				Object value = inputValues[next++];
				if (set.get(j).isTypeCompatible(value))
					result[j] = value;
			}
		}
		return result;
	}

	/**
	 * A result object.
	 * @param id the object id
	 * @param object the geometry
	 * @param definition the model definition
	 * @param modelType the model type
	 * @param inputValues the values of the input object, or null
	 * @param attributes the clearance attributes
	 * @param values the clearance values
	 * @return the object with its attribute set
	 */
	static SpatialInformationObject createObject(long id, SpatialObject object, ModelDefinition definition, String modelType,
			Object[] inputValues, AttributeDefinition[] attributes, Object[] values) {
		AttributeSetDefinition set = definition.getAttributeSet(0);
		return SpatialInformationObject.create(id, object,
				AttributeSet.create(set, 0L, getValues(definition, modelType, inputValues, attributes, values), true));
	}

	/**
	 * A coordinate in another CRS.
	 * @param c the coordinate
	 * @param sourceCRS its CRS
	 * @param targetCRS the CRS wanted; null keeps the coordinate
	 * @return the transformed copy
	 */
	static Coord3dDouble transform(Coord3dDouble c, String sourceCRS, String targetCRS) {
		if (sourceCRS == null || targetCRS == null)
			return c.copy();
		return CRSTransform.transformCoordinate(c, sourceCRS, targetCRS);
	}
}
