package com.torvibex.app.ext.feature_detection.template3D;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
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
import java.util.List;
import java.util.TreeMap;

/**
 * A detected 3D template: the placed projection, its id, matches and orientation, as a point at
 * the template's origin.
 */
public class Template3D {

	/** Spatial object type of points. */
	private static final int TYPE_POINT = 1;

	private final Projection projection;
	private final String crs;
	private int featureID;

	/**
	 * @param projection the projection found
	 * @param crs the CRS of the projection
	 */
	public Template3D(Projection projection, String crs) {
		this.projection = projection;
		this.crs = crs;
	}

	/** @param id the feature id */
	protected void setFeatureID(int id) {
		this.featureID = id;
	}

	/** @return the projection */
	protected Projection getProjection() {
		return projection;
	}

	/** @return the attributes of the features: template id, matches in and out, orientation */
	protected static AttributeDefinition[] getAttributeDefinitionList() {
		return new AttributeDefinition[] {FeatureAttributes.TEMPLATE_ID_ATTRIBUTE, FeatureAttributes.MATCH_PERCENTAGE_INSIDE_ATTRIBUTE,
				FeatureAttributes.MATCH_PERCENTAGE_OUTSIDE_ATTRIBUTE, FeatureAttributes.ORIENTATION_ABSOLUTE_ATTRIBUTE};
	}

	/**
	 * @param modelType the model type of the detection
	 * @return a point model: the detection legend, or the attributes one by one
	 */
	protected static Model getModel(String modelType) {
		AttributeSetDefinition set;
		if (DetectionFeature.modelTypeDetector(modelType)) {
			set = DetectionAttributes.getAttributeSetDefinition();
		} else {
			set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
			for (AttributeDefinition definition : getAttributeDefinitionList()) set.add(definition);
		}
		return Model.create(ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, TYPE_POINT, ModelDefinition.POINT,
				new AttributeSetDefinition[] {set}));
	}

	private Object[] values(String modelType) {
		Object[] values = {projection.getTemplateID(), 100.0 * projection.getMatchIN(), 100.0 * projection.getMatchOUT(),
				projection.getOrientation()};
		if (!DetectionFeature.modelTypeDetector(modelType)) return values;
		List<String> keys = new ArrayList<String>();
		List<String> legends = new ArrayList<String>();
		AttributeDefinition[] definitions = getAttributeDefinitionList();
		for (int i = 0; i < definitions.length; i++) {
			keys.add(DetectionAttributes.getFD(definitions[i].getName()));
			legends.add(String.valueOf(values[i]));
		}
		return new Object[] {DetectionFeature.createFeatureLegend(keys, legends)};
	}

	/**
	 * The feature: a point at the template's origin.
	 * @param linearUnit the CRS of the projection
	 * @param targetCRS the CRS of the feature
	 * @param modelType the model type
	 * @return the feature
	 */
	protected DetectedFeature getFeature(String linearUnit, String targetCRS, String modelType) {
		Model model = getModel(modelType);
		AttributeSet attributes = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0L, values(modelType), true);
		SpatialPoint point = new SpatialPoint(CoordinateModel.CM_3D, new Coord3dDouble[] {projection.getPosition()})
				.transformCRS(linearUnit, targetCRS);
		SpatialInformationObject object = SpatialInformationObject.create(featureID, point, attributes);
		return new DetectedFeature(model.getDefinition(), targetCRS, object, new TreeMap<>(), 100.0 * projection.getMatchIN());
	}

	/** Adds the origin and the placed lines of the template to the intermediate results. */
	protected void getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
			ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
		points.add(new SpatialPoint(CoordinateModel.CM_3D, new Coord3dDouble[] {projection.getPosition()}));
		for (OLine3D line : projection.getLines()) {
			lines.add(new SpatialLine(SPath.fromPart(SPart.fromCoordinates(new Coord3dDouble[] {line.getPoint0().getCoordinate(),
					line.getPoint1().getCoordinate()}, false))));
		}
	}

	/**
	 * @param c a position in the CRS of the template
	 * @param tolerance the fit distance
	 * @return true when it lies within the tolerance of a line of the template
	 */
	protected boolean contains(Coord3dDouble c, double tolerance) {
		return projection.isNear(c, tolerance);
	}
}
