package com.torvibex.orbitx.driver.ovf;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.dataobject.binary.BinaryWriter;
import com.torvibex.tool.itemio.ItemOutput;
import com.torvibex.tool.mutable.MLong;

import java.util.ArrayList;

/**
 * Writes one model of an OVF file: its definition as a binary data object, then each object as
 * the byte 1 followed by the object as a binary data object, and the byte 0 after the last one.
 * {@link OVFFileReader} reads it back.
 */
final class ModelWriter4 {

    private ModelWriter4() {}

    /**
     * Writes a model of a dataset.
     *
     * @param out Output
     * @param dataSet Dataset holding the model
     * @param model Definition of the model
     * @param polysDegree True to write paths and areas with straight lines only, their arcs and
     *                    curves cut into chords
     * @param hiders True to keep the objects without spatial object
     * @param auxData True to keep the attribute sets the model definition does not declare
     * @param objectCount Receives the number of objects written
     * @return The bounds of the objects written
     * @throws Exception If the model cannot be read or written
     */
    static SpatialBounds a(ItemOutput out, DataSet dataSet, ModelDefinition model, boolean polysDegree, boolean hiders,
            boolean auxData, MLong objectCount) throws Exception {
        BinaryWriter writer = new BinaryWriter(1, out);
        writer.writeObject(model);

        ModelIterator iterator = dataSet.getModelContent(model.getId());
        if (iterator == null)
            throw new RuntimeException("ModelWriter4 : Dataset '" + dataSet.getDataSetName() + "' has no model " + model.getId());

        SpatialBounds bounds = new SpatialBounds();
        try {
            Model block;
            while ((block = iterator.nextBlock()) != null) {
                for (int i = 0; i < block.getObjectCount(); i++) {
                    SpatialInformationObject object = block.getObject(i);
                    // Objects without spatial object are left out unless hiders are kept.
                    if (!object.hasSpatialObject() && !hiders)
                        continue;
                    if (polysDegree)
                        object = toLines(object);
                    if (!auxData)
                        object = declaredSetsOnly(model, object);
                    out.write(1);
                    writer.writeObject(object);
                    bounds.add(object.getSpatialObjectBounds());
                    objectCount.increase();
                }
            }
        } finally {
            iterator.close();
        }
        out.write(0);
        return bounds;
    }

    /* The object with its path cut into straight lines, when it has a path. */
    private static SpatialInformationObject toLines(SpatialInformationObject object) {
        SpatialObject spatial = object.getSpatialObject();
        if (!(spatial instanceof SpatialPath))
            return object;
        SPath path = spatial.getPath();
        SPath lines = new SPath(path.getCoordinateModel());
        for (SPart part : path.listParts())
            lines.addPart(part.toLinePart(0.0));
        SpatialPath copy = (SpatialPath) spatial.copy();
        copy.setPath(lines);
        return object.replaceSpatial(copy);
    }

    /* The object with only the attribute sets its model declares. */
    private static SpatialInformationObject declaredSetsOnly(ModelDefinition model, SpatialInformationObject object) {
        AttributeSet[] sets = object.listAttributeSets();
        if (sets == null)
            return object;
        ArrayList<AttributeSet> kept = new ArrayList<AttributeSet>();
        for (AttributeSet set : sets) {
            if (model.findAttributeSetId(set.getSetDefinitionId()) != null)
                kept.add(set);
        }
        if (kept.size() == sets.length)
            return object;
        return new SpatialInformationObject(object.getObjectId(), object.getSpatialObject(), kept.toArray(new AttributeSet[0]));
    }
}
