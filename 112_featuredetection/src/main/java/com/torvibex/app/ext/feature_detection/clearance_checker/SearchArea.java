package com.torvibex.app.ext.feature_detection.clearance_checker;

import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;

import java.util.ArrayList;
import java.util.List;

/**
 * An area of interest checked as one range: the lowest clearance over it, where it is and the
 * ground under it, and the counts of its pixels and points.
 */
public class SearchArea {

	/* The clearance attributes of an area, after those of the input area. */
	private static final AttributeDefinition[] AREA_ATTRIBUTES = {FeatureAttributes.ID_ATTRIBUTE,
			FeatureAttributes.CLEARANCE_Z_MINIMUM_ATTRIBUTE, FeatureAttributes.X_ATTRIBUTE, FeatureAttributes.Y_ATTRIBUTE,
			FeatureAttributes.Z_ATTRIBUTE, FeatureAttributes.GROUND_Z_ATTRIBUTE, FeatureAttributes.Z_MINIMUM_ATTRIBUTE,
			FeatureAttributes.Z_MAXIMUM_ATTRIBUTE, FeatureAttributes.AREA_PIXELS_COUNT_ATTRIBUTE,
			FeatureAttributes.AREA_PIXELS_WITH_CLEARANCE_PERCENTAGE_ATTRIBUTE,
			FeatureAttributes.CLEARANCE_AREA_POINTS_COUNT_ATTRIBUTE, FeatureAttributes.CLEARANCE_AREA_GROUND_POINTS_COUNT_ATTRIBUTE};
	/* The attributes of the lowest clearance point. */
	private static final AttributeDefinition[] POINT_ATTRIBUTES = {FeatureAttributes.ID_ATTRIBUTE,
			FeatureAttributes.X_ATTRIBUTE, FeatureAttributes.Y_ATTRIBUTE, FeatureAttributes.Z_ATTRIBUTE,
			FeatureAttributes.CLEARANCE_Z_ATTRIBUTE, FeatureAttributes.GROUND_Z_ATTRIBUTE};
	/* The attributes of the vertical line from the ground to the lowest clearance point. */
	private static final AttributeDefinition[] LINE_ATTRIBUTES = {FeatureAttributes.ID_ATTRIBUTE,
			FeatureAttributes.CLEARANCE_Z_ATTRIBUTE, FeatureAttributes.GROUND_Z_ATTRIBUTE, FeatureAttributes.Z_ATTRIBUTE};

	private final int id;
	private final SpatialArea area;
	private final String crs;
	private final Object[] attributeValues;
	private String detectorCRS;
	private SpatialArea detectorArea;
	/** The lowest clearance; null while unknown. */
	private Double clearance;
	/** The lowest clearance point (detector CRS); null without one. */
	private OPoint3D lowestClearancePoint;
	private double lowestClearanceGround;
	private int pixelCount;
	private int clearancePixelCount;
	private int clearancePointsCount;
	private int groundPointsCount;
	private final List<Pixel> clearancePixels;
	/* The legend, as setFeatureLegend made it; null until then. */
	private Object[] legend;
	private Double zMin;
	private Double zMax;

	/**
	 * @param id the number of the area
	 * @param area the area in its own CRS
	 * @param crs the CRS of the area
	 * @param attributeValues the attribute values of the input area, or null
	 */
	public SearchArea(int id, SpatialArea area, String crs, Object[] attributeValues) {
		this.id = id;
		this.area = area;
		this.crs = crs;
		this.attributeValues = attributeValues;
		this.clearancePixels = new ArrayList<Pixel>();
	}

	/**
	 * Reads the areas of interest of a vector file.
	 * @param path the file
	 * @param searchAreas receives the areas, numbered from 1
	 * @return the model of the first area, whose attributes the results carry; null without areas
	 * @throws Exception when the file cannot be read
	 */
	public static Model getSearchAreas(String path, List<SearchArea> searchAreas) throws Exception {
		String crs = DataSetCRS.getResourceCRS(path);
		MemoryDataSet dataSet = MemoryDataSet.loadFile(path);
		Model[] models = dataSet.getModels();
		Model first = null;
		if (models == null)
			return null;
		for (Model model : models) {
			for (SpatialInformationObject object : model.listObjects()) {
				if (!(object.getSpatialObject() instanceof SpatialArea))
					continue;
				Object[] values = object.getAttributeSetCount() > 0 ? object.getAttributeSetAt(0).getRawObjects() : null;
				searchAreas.add(new SearchArea(searchAreas.size() + 1, (SpatialArea) object.getSpatialObject(), crs, values));
				if (first == null)
					first = model;
			}
		}
		return first;
	}

	/** @return the number of the area */
	public int getID() {
		return id;
	}

	/** @return the CRS of the area */
	public String getCRS() {
		return crs;
	}

	/** @return the area in its own CRS */
	public SpatialArea getArea() {
		return area;
	}

	/**
	 * @param targetCRS a CRS
	 * @return the area in that CRS (kept for the last CRS asked)
	 */
	public SpatialArea getArea(String targetCRS) {
		if (detectorArea == null || !String.valueOf(targetCRS).equals(detectorCRS)) {
			detectorArea = area.transformCRS(crs, targetCRS);
			detectorCRS = String.valueOf(targetCRS);
		}
		return detectorArea;
	}

	/**
	 * @param targetCRS a CRS
	 * @return the bounds of the area in that CRS
	 */
	public SpatialBounds getBounds(String targetCRS) {
		return getArea(targetCRS).getBounds();
	}

	/**
	 * The points of the point cloud in the area.
	 * @param detector the detector with the point cloud
	 * @return the points (detector CRS), or null when there are none
	 * @throws Exception when the point cloud cannot be read
	 */
	public List<Coord3dDouble> getCoordinates(RoadClearancesDetector detector) throws Exception {
		return detector.getCoordinates(getArea(detector.DETECTOR_CRS));
	}

	/**
	 * Counts the measured pixels of the area (or of a section of it) and keeps those with a
	 * clearance.
	 * @param pixels the pixel grid
	 */
	public void addPixels(Pixel[] pixels) {
		for (Pixel p : pixels) {
			if (p == null)
				continue;
			pixelCount++;
			groundPointsCount += p.getGroundCoordinates().size();
			if (p.hasClearance()) {
				clearancePixelCount++;
				clearancePointsCount += p.getClearanceCoordinates().size();
				clearancePixels.add(p);
			}
		}
	}

	/** @param clearance the lowest clearance of the area */
	public void setClearance(double clearance) {
		this.clearance = clearance;
	}

	/** Forgets the clearance and its point (a clearance above the maximum). */
	public void setNullClearance() {
		clearance = null;
		lowestClearancePoint = null;
	}

	/**
	 * @param coordinate the lowest clearance point (detector CRS)
	 * @param groundZ the ground height under it
	 */
	public void setLowestClearanceCoordinate(Coord3dDouble coordinate, double groundZ) {
		lowestClearancePoint = OPoint3D.fromCoordinate(coordinate, false);
		lowestClearanceGround = groundZ;
	}

	/**
	 * Takes the clearance of a section when it is lower than the area's so far.
	 * @param sectionClearance the clearance of the section
	 * @param coordinate its lowest clearance point (detector CRS)
	 * @param groundZ the ground height under it
	 */
	public void updateClearance(double sectionClearance, Coord3dDouble coordinate, double groundZ) {
		if (lowestClearancePoint == null || clearance == null || sectionClearance < clearance) {
			clearance = sectionClearance;
			setLowestClearanceCoordinate(coordinate, groundZ);
		}
	}

	/** @return the lowest clearance point (detector CRS), or null */
	public OPoint3D getLowestClearancePoint() {
		return lowestClearancePoint;
	}

	/** @return the lowest clearance, or null when unknown */
	public Double getClearance() {
		return clearance;
	}

	/**
	 * Sets the values of the area's results from the pixels of the whole area.
	 * @param pixels the pixels of the area
	 * @param missingValue the value of an unknown clearance or height
	 * @param sourceCRS the CRS of the pixels (detector CRS)
	 * @param targetCRS the CRS of the attribute coordinates
	 */
	public void setFeatureLegend(Pixel[] pixels, double missingValue, String sourceCRS, String targetCRS) {
		zMin = null;
		zMax = null;
		updateFeatureLegend(pixels, missingValue, sourceCRS, targetCRS);
	}

	/**
	 * Sets the values of the area's results, adding the heights of the pixels of one more section.
	 * @param pixels the pixels of the section
	 * @param missingValue the value of an unknown clearance or height
	 * @param sourceCRS the CRS of the pixels (detector CRS)
	 * @param targetCRS the CRS of the attribute coordinates
	 */
	public void updateFeatureLegend(Pixel[] pixels, double missingValue, String sourceCRS, String targetCRS) {
		for (Pixel p : pixels) {
			if (p == null || p.getNumberOfPoints() == 0)
				continue;
			SpatialBounds b = p.getCoordinateBounds();
			zMin = zMin == null ? b.getMinZ() : Math.min(zMin, b.getMinZ());
			zMax = zMax == null ? b.getMaxZ() : Math.max(zMax, b.getMaxZ());
		}
		double x = missingValue, y = missingValue, z = missingValue, ground = missingValue;
		if (lowestClearancePoint != null) {
			Coord3dDouble c = Utils.transform(lowestClearancePoint.getCoordinate(), sourceCRS, targetCRS);
			x = c.getX();
			y = c.getY();
			z = c.getZ();
			ground = lowestClearanceGround;
		}
		double percentage = pixelCount == 0 ? 0.0 : 100.0 * clearancePixelCount / pixelCount;
		legend = new Object[] {id, clearance == null ? missingValue : clearance.doubleValue(), x, y, z, ground,
				zMin == null ? missingValue : zMin.doubleValue(), zMax == null ? missingValue : zMax.doubleValue(),
				pixelCount, percentage, clearancePointsCount, groundPointsCount};
	}

	/**
	 * The points of the area's clearances, for the point cloud selection and attribute files.
	 * @return the cluster of the pixels with a clearance
	 */
	public ClearanceCluster createClearanceCluster() {
		ClusterPixel cluster = new ClusterPixel();
		List<Coord3dDouble> coordinates = new ArrayList<Coord3dDouble>();
		for (Pixel p : clearancePixels) {
			cluster.addPixel(p);
			coordinates.addAll(p.getClearanceCoordinates());
		}
		cluster.setClearanceCoordinates(coordinates);
		cluster.setClusterZClearance();
		return new ClearanceCluster(cluster);
	}

	/**
	 * The area as a result, in its own CRS.
	 * @param definition the model of getModelDefinitionArea
	 * @param modelType the model type
	 * @return the area with the input values and its clearance values (empty before a scan)
	 */
	public SpatialInformationObject getSpatialInformationObjectArea(ModelDefinition definition, String modelType) {
		Object[] values = legend != null ? legend : new Object[] {id, null, null, null, null, null, null, null, pixelCount, null,
				clearancePointsCount, groundPointsCount};
		return Utils.createObject(id, area, definition, modelType, attributeValues, AREA_ATTRIBUTES, values);
	}

	/**
	 * The lowest clearance point as a result (detector CRS).
	 * @param definition the model of getModelDefinitionPoint
	 * @param modelType the model type
	 * @return the point with its values
	 */
	public SpatialInformationObject getSpatialInformationObjectPoint(ModelDefinition definition, String modelType) {
		Coordinate c = lowestClearancePoint.getCoordinate();
		return Utils.createObject(id, SpatialPoint.create(CoordinateModel.CM_3D, c), definition, modelType, attributeValues,
				POINT_ATTRIBUTES, new Object[] {id, legendValue(2), legendValue(3), legendValue(4), clearance, lowestClearanceGround});
	}

	/**
	 * The vertical line from the ground to the lowest clearance point as a result (detector CRS).
	 * @param definition the model of getModelDefinitionVerticalLine
	 * @param modelType the model type
	 * @return the line with its values
	 */
	public SpatialInformationObject getSpatialInformationObjectVerticalLine(ModelDefinition definition, String modelType) {
		Coord3dDouble top = lowestClearancePoint.getCoordinate();
		Coord3dDouble bottom = new Coord3dDouble(top.getX(), top.getY(), lowestClearanceGround);
		SpatialLine line = new SpatialLine(SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {bottom, top}, false)));
		return Utils.createObject(id, line, definition, modelType, attributeValues, LINE_ATTRIBUTES,
				new Object[] {id, clearance, lowestClearanceGround, top.getZ()});
	}

	/* A value of the legend (the coordinates in the target CRS), or null before it is set. */
	private Object legendValue(int index) {
		return legend == null ? null : legend[index];
	}

	/**
	 * @param input the model of the areas of interest, or null
	 * @param modelType the model type
	 * @return the model of the areas with their clearance
	 */
	public static ModelDefinition getModelDefinitionArea(Model input, String modelType) {
		return Utils.getModelDefinition(input, modelType, 6, ModelDefinition.AREA, AREA_ATTRIBUTES);
	}

	/**
	 * @param input the model of the areas of interest, or null
	 * @param modelType the model type
	 * @return the model of the lowest clearance points
	 */
	public static ModelDefinition getModelDefinitionPoint(Model input, String modelType) {
		return Utils.getModelDefinition(input, modelType, 1, ModelDefinition.POINT, POINT_ATTRIBUTES);
	}

	/**
	 * @param input the model of the areas of interest, or null
	 * @param modelType the model type
	 * @return the model of the vertical lines to the lowest clearance points
	 */
	public static ModelDefinition getModelDefinitionVerticalLine(Model input, String modelType) {
		return Utils.getModelDefinition(input, modelType, 5, ModelDefinition.LINE, LINE_ATTRIBUTES);
	}
}
