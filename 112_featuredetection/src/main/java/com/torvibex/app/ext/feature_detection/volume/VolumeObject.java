package com.torvibex.app.ext.feature_detection.volume;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;

/**
 * The result of a volume detection: the area the volumes were computed in, with the volume below
 * the reference (cut), above it (fill), their difference and their sum.
 */
public final class VolumeObject {

	/** Attribute type of double values. */
	private static final int DOUBLE = 7;
	/** Spatial object type of areas. */
	private static final int TYPE_AREA = 6;
	private static final AttributeDefinition CUT = new AttributeDefinition("CutVolume", "Volume below the reference (m3)", DOUBLE, null);
	private static final AttributeDefinition FILL = new AttributeDefinition("FillVolume", "Volume above the reference (m3)", DOUBLE, null);
	private static final AttributeDefinition NET = new AttributeDefinition("NetVolume", "Fill minus cut (m3)", DOUBLE, null);
	private static final AttributeDefinition TOTAL = new AttributeDefinition("TotalVolume", "Fill plus cut (m3)", DOUBLE, null);

	private final SpatialArea area;
	private final String crs;
	private final double negativeVolume;
	private final double positiveVolume;
	private long id;

	/**
	 * @param area the area of the volumes
	 * @param crs the CRS of the area
	 * @param negativeVolume the volume below the reference
	 * @param positiveVolume the volume above the reference
	 */
	public VolumeObject(SpatialArea area, String crs, double negativeVolume, double positiveVolume) {
		this.area = area;
		this.crs = crs;
		this.negativeVolume = negativeVolume;
		this.positiveVolume = positiveVolume;
	}

	/**
	 * @param id the object id of the result
	 */
	public void setID(long id) {
		this.id = id;
	}

	/**
	 * @return the model of the results: areas with the four volumes
	 */
	public static ModelDefinition getModelDefinition() {
		AttributeSetDefinition set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
		set.add(CUT);
		set.add(FILL);
		set.add(NET);
		set.add(TOTAL);
		return ModelDefinition.create(1L, "Volume", CoordinateModel.CM_3D, TYPE_AREA, ModelDefinition.AREA, new AttributeSetDefinition[] {set});
	}

	/**
	 * The result as an object of the model, in the given CRS.
	 * @param model the model of {@link #getModelDefinition()}
	 * @param targetCRS the CRS of the object
	 * @return the object
	 */
	public SpatialInformationObject getSpatialInformationObject(ModelDefinition model, String targetCRS) {
		SpatialArea target = crs == null || targetCRS == null ? area : area.transformCRS(crs, targetCRS);
		AttributeSet attributes = AttributeSet.create(model.getAttributeSet(0), 0L, new Object[] {negativeVolume, positiveVolume,
				positiveVolume - negativeVolume, positiveVolume + negativeVolume}, true);
		return SpatialInformationObject.create(id, target, attributes);
	}
}
