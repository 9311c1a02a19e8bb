package com.torvibex.orbitx.driver.ovt;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.binary.BinaryReader;
import com.torvibex.tool.itemio.ByteArrayInput;
import com.torvibex.tool.message.Message;

/**
 * Reads the blocks of one model of an OVT file as models, with only the parts of the objects
 * asked for.
 */
final class BlockReader {

    private final FileFormatReader reader;
    private final ModelDefinition model;
    private final SpatialBounds clip;
    private final boolean includeAttributes;
    private final boolean includeGeometry;
    private final AttributeNameList attributeFilter;

    /**
     * @param reader Reader of the file
     * @param modelIndex Position of the model in the file
     * @param clip Bounds the objects must overlap, or null for all objects
     * @param includeAttributes True to read the attribute sets
     * @param includeGeometry True to read the spatial objects
     * @param attributeFilter Attributes whose values are read, or null for all
     */
    BlockReader(FileFormatReader reader, int modelIndex, SpatialBounds clip, boolean includeAttributes, boolean includeGeometry,
            AttributeNameList attributeFilter) {
        this.reader = reader;
        this.model = reader.a(modelIndex);
        this.clip = clip;
        this.includeAttributes = includeAttributes;
        this.includeGeometry = includeGeometry;
        this.attributeFilter = attributeFilter;
    }

    /**
     * Reads a block.
     *
     * @param block The block
     * @return Its objects as a model; empty for a block that cannot be read in lenient mode
     * @throws Exception If the block cannot be read
     */
    Model read(BlockDefinition block) throws Exception {
        Model result = Model.create(model);
        I_DataObject[] objects;
        try {
            byte[] data = reader.readBlock(block);
            objects = new BinaryReader(new ByteArrayInput(data, 0, data.length, "block " + block.a())).readObjects();
        } catch (Exception e) {
            if (!reader.isLenient())
                throw e;
            Message.printError("BlockReader", e, "Skipping unreadable block " + block.a() + " of model " + model.getId());
            return result;
        }
        for (I_DataObject o : objects) {
            SpatialInformationObject object = (SpatialInformationObject) o;
            if (clip != null && !object.hasBoundingBoxOverlap(clip))
                continue;
            if (!includeGeometry)
                object.setSpatialObject(null);
            if (!includeAttributes)
                object.clearAttributeSets();
            else if (attributeFilter != null)
                filterAttributes(object);
            result.addObject(object, false);
        }
        return result;
    }

    /* Clears the values of the attributes not asked for. */
    private void filterAttributes(SpatialInformationObject object) {
        for (int s = 0; s < object.getAttributeSetCount(); s++) {
            AttributeSet set = object.getAttributeSetAt(s);
            AttributeSetDefinition definition = model.findAttributeSetId(set.getSetDefinitionId());
            if (definition == null)
                continue;
            boolean[] mask = AttributeNameList.getAttributeMask(definition, attributeFilter);
            for (int i = 0; i < mask.length && i < set.size(); i++)
                if (!mask[i])
                    set.setRawObject(i, null);
        }
    }
}
