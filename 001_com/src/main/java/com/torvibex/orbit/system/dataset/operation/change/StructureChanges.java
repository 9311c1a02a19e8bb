package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.InsertOrderObjectList;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;

/**
 * Steps shared by the changes of models and attribute set definitions.
 */
final class StructureChanges {

    private StructureChanges() {
    }

    /** Finds a model of the unit, or throws naming the change that needs it. */
    static Model findModel(String change, DataSetUnit unit, DataSet dataSet, long modelId) throws DataSetChangeException {
        Model model = unit.findModel(modelId);
        if (model == null) {
            throw new DataSetChangeException(change + " : Model " + modelId + " not found in dataset '" + dataSet.getDataSetName() + "'");
        }
        return model;
    }

    /** Finds an attribute set definition of a model, or throws naming the change that needs it. */
    static AttributeSetDefinition findSet(String change, ModelDefinition definition, String setName) throws DataSetChangeException {
        AttributeSetDefinition set = definition.findAttributeSet(setName);
        if (set == null) {
            throw new DataSetChangeException(change + " : Attributeset '" + setName + "' not found in model " + definition);
        }
        return set;
    }

    /** Index of an attribute in its set, or throws naming the change that needs it. */
    static int indexOf(String change, AttributeSetDefinition set, String attributeName) throws DataSetChangeException {
        int index = set.indexOf(attributeName);
        if (index < 0) {
            throw new DataSetChangeException(change + " : Attribute '" + attributeName + "' not found in attributeset " + set);
        }
        return index;
    }

    /** A set definition like the given one, with other attributes. */
    static AttributeSetDefinition rebuild(AttributeSetDefinition set, AttributeDefinition[] attributes) {
        AttributeSetDefinition rebuilt = new AttributeSetDefinition(set.getId(), set.getName());
        rebuilt.setUserName(set.getUserName());
        rebuilt.setShouldHaveAttributeSets(set.getShouldHaveAttributeSets());
        for (AttributeDefinition attribute : attributes) {
            rebuilt.add(attribute);
        }
        return rebuilt;
    }

    /**
     * Puts a new version of an attribute set definition in a model and rebuilds the matching
     * attribute sets of every object. sources[i] is the index of the old value that new
     * attribute i takes, or -1 for its default value; values are converted to the new types.
     */
    static void replaceSet(Model model, AttributeSetDefinition oldSet, AttributeSetDefinition newSet, int[] sources) {
        ModelDefinition definition = model.getDefinition();
        definition.setAttributeSet(definition.indexOfAttributeSetId(oldSet.getId()), newSet);
        for (int i = 0; i < model.getObjectCount(); i++) {
            SpatialInformationObject object = model.getObject(i);
            for (int s = 0; s < object.getAttributeSetCount(); s++) {
                AttributeSet set = object.getAttributeSetAt(s);
                if (set.getSetDefinitionId() != oldSet.getId()) continue;
                Object[] values = new Object[sources.length];
                for (int a = 0; a < sources.length; a++) {
                    AttributeDefinition attribute = newSet.get(a);
                    if ((sources[a] < 0) || (sources[a] >= set.size())) {
                        values[a] = attribute.getDefaultValue();
                    }
                    else {
                        values[a] = AttributeValue.convert(set.getRawObject(sources[a]), attribute.getType(), attribute.getDefaultValue());
                    }
                }
                AttributeSet rebuilt = new AttributeSet(newSet.getId(), set.getSetId(), values);
                rebuilt.setRowId(set.getRowId());
                object.setAttributeSet(s, rebuilt);
            }
        }
    }

    /** Replaces a model of the unit by one with another definition and the same objects. */
    static Model replaceDefinition(DataSetUnit unit, Model model, ModelDefinition definition) {
        Model replaced = new Model(definition, InsertOrderObjectList.create(model.getObjectCount()), null);
        for (int i = 0; i < model.getObjectCount(); i++) {
            replaced.addObject(model.getObject(i), true);
        }
        Model[] models = unit.getModels().clone();
        models[DataSetUnit.indexOf(models, model.getId())] = replaced;
        unit.setModels(models);
        return replaced;
    }
}
