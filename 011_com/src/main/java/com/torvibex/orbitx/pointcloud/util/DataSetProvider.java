/*
 * Walks the point objects of a data set file, model by model, object by object and coordinate by
 * coordinate, and hands out each coordinate as a cloud point. The constructor calls rewind, which
 * opens the data set once and puts the cursor before the first model. nextPoint advances that
 * cursor and calls createPoint, which reads two numeric attributes of the object for color and
 * intensity. close drops the data set, so a later rewind opens the file again.
 */
package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;

/**
 * Provides the point objects of a data set file (such as a vector data set file) as cloud points:
 * each coordinate of each point object is a point, colored and given an intensity from two
 * numeric attributes of the object when it has them.
 */
public final class DataSetProvider implements PointCloudProvider {

    /**
     * The order here must match the value array built in createPoint.
     */
    private static final PointAttribute[] ATTRIBUTES = { StandardAttributes.COLOR, StandardAttributes.INTENSITY };

    private final String fileName;
    private final String colorAttribute;
    private final String intensityAttribute;

    /** The data set (null until opened or after closing). */
    private I_DataSet dataSet;

    /** The models, the current model, object and coordinate. */
    private ModelDefinition[] models;
    private int modelIndex;
    private Model model;
    private int objectIndex;
    private int coordinateIndex;

    /**
     * The index given to the next point; it counts from 0 again after each rewind.
     */
    private long pointIndex;

    /** Provides the points of a data set file, with the attributes that hold color and intensity. */
    public DataSetProvider(String fileName, String colorAttribute, String intensityAttribute) throws Exception {
        this.fileName = fileName;
        this.colorAttribute = colorAttribute;
        this.intensityAttribute = intensityAttribute;
        // The file is opened here, so the constructor throws when the data set can't be opened.
        rewind();
    }

    @Override
    public void close() {
        dataSet = null;
        // With an empty model list and no model, nextPoint returns null at once until rewind.
        models = new ModelDefinition[0];
        model = null;
    }

    @Override
    public void rewind() throws Exception {
        // Only opens when closed, so rewinding an open provider reuses the data set; modelIndex -1
        // makes the first nextPoint load model 0.
        if (dataSet == null) dataSet = OrbitClientFactory.openDataSet(fileName);
        models = dataSet.getModelDefinitions();
        modelIndex = -1;
        model = null;
        objectIndex = 0;
        coordinateIndex = 0;
        pointIndex = 0;
    }

    @Override
    public PointCloudReader hasReader() { return null; }

    @Override
    public PointAttribute[] getPointAttributes() { return ATTRIBUTES; }

    @Override
    public boolean hasPointData(String name) { return PointAttribute.hasAttributeName(ATTRIBUTES, name); }

    @Override
    public long getPointCountEstimate() throws Exception {
        // Counts objects, not coordinates, so it differs from the points provided when objects
        // have several coordinates or aren't points.
        return dataSet == null ? -1 : dataSet.getObjectCount();
    }

    @Override
    public CloudPoint nextPoint() throws Exception {
        while (true) {
            if (model != null && objectIndex < model.getObjectCount()) {
                SpatialInformationObject object = model.getObject(objectIndex);
                SpatialObject spatial = object.getSpatialObject();
                // Objects that aren't SpatialPoint, or whose coordinates are used up, fall through
                // to the next object; the post-increment lets the next call resume at the
                // following coordinate.
                if (spatial instanceof SpatialPoint && coordinateIndex < ((SpatialPoint) spatial).getCoordinateCount()) {
                    Coordinate c = ((SpatialPoint) spatial).getCoordinate(coordinateIndex++);
                    return createPoint(c, object);
                }
                objectIndex++;
                coordinateIndex = 0;
                continue;
            }
            // With 2 models, modelIndex goes -1, 0, 1; at 1 the check 1 + 1 >= 2 ends the walk,
            // and later calls keep returning null.
            if (modelIndex + 1 >= models.length) return null;
            modelIndex++;
            model = dataSet.getModel(models[modelIndex].getId());
            objectIndex = 0;
            coordinateIndex = 0;
        }
    }

    private CloudPoint createPoint(Coordinate c, SpatialInformationObject object) {
        // The cast truncates, then the mask keeps the low 24 bits: 16777471.0 gives 255.
        int color = (int) getNumber(object, colorAttribute) & 0xffffff;
        // A missing or non-numeric attribute gives intensity 0.
        int intensity = (int) getNumber(object, intensityAttribute);
        CloudPoint p = CloudPoint.create(0, c.getX(), c.getY(), c.getZ(), color, intensity);
        p.setIndex(pointIndex++);
        AttributeValue intensityValue = new AttributeValue();
        intensityValue.setInt2(intensity);
        p.setAttributes(ATTRIBUTES, new AttributeValue[] { AttributeValue.createColor(color), intensityValue });
        return p;
    }

    /* The numeric value (plain or mutable number) of a first-set attribute of the object, or 0. */
    private double getNumber(SpatialInformationObject object, String name) {
        if (object.getAttributeSetCount() == 0) return 0;
        // Uses the definition of the current model, so this only works while the cursor is on the
        // model the object came from.
        AttributeSetDefinition set = models[modelIndex].getAttributeSet(0);
        int index = set.indexOf(name);
        if (index < 0) return 0;
        Object value = object.getAttributeSetAt(0).getRawObject(index);
        if (value instanceof Number) return ((Number) value).doubleValue();
        return 0;
    }

    @Override
    public long skipPoints(long skip) throws Exception {
        return StandardProvider.doLazySkipPoints(this, skip);
    }
}
