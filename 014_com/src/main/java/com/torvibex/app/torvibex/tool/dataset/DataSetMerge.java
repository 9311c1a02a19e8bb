package com.torvibex.app.torvibex.tool.dataset;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Merges vector datasets into one: models of the same name and geometry become one model whose
 * attribute sets hold every attribute any of them has (values matched by attribute name), other
 * models are kept as they are. Model and object ids are numbered anew; the result takes the
 * description and coordinate system of the first source.
 */
public final class DataSetMerge {

    /* The merged models by name and geometry, in the order they were met. */
    private final LinkedHashMap<String, Model> models = new LinkedHashMap<String, Model>();
    /* The description of the first source. */
    private DataSetDescription description;

    /**
     * Add the models of a dataset to the merge.
     * @param dataSet the dataset
     * @throws Exception when the dataset cannot be read
     */
    public void add(I_DataSet dataSet) throws Exception {
        if (description == null) {
            description = dataSet.getDataSetDescription().copy();
        }
        else if (!sameCRS(description.getCRS(), dataSet.getDataSetDescription().getCRS())) {
            Message.print("DataSetMerge", "Dataset '" + dataSet.getDataSetName() + "' has CRS "
                    + dataSet.getDataSetDescription().getCRS() + ", the result keeps " + description.getCRS());
        }
        for (Model source : dataSet.getModels()) {
            add(source);
        }
    }

    /**
     * Add the objects of a model to the merge.
     * @param source the model
     */
    public void add(Model source) {
        ModelDefinition sourceDefinition = source.getDefinition();
        String key = sourceDefinition.getName() + "\u0000" + sourceDefinition.getSpatialGeometry();
        Model target = models.get(key);
        if (target == null) {
            /* The first model of a name gives the definition. */
            ModelDefinition definition = sourceDefinition.copy();
            definition.setId(models.size() + 1);
            for (AttributeSetDefinition set : definition.listAttributeSets()) {
                if (ModelDefinition.isMetaAttributeSetId(set.getId())) {
                    definition.removeAttributeSet(set);
                }
            }
            target = Model.create(definition);
            models.put(key, target);
        }
        else if (extendDefinition(target.getDefinition(), sourceDefinition)) {
            padAttributeSets(target);
        }

        /* Copy the objects with their attributes in the layout of the merged definition. */
        ModelDefinition definition = target.getDefinition();
        long objectId = target.getMaxObjectId();
        for (SpatialInformationObject object : source.listObjects()) {
            SpatialInformationObject copy = object.copy(true);
            copy.setObjectId(++objectId);
            if (copy.hasSpatialObject() && copy.getSpatialObject().getCoordinateModel() != definition.getCoordinateModel()) {
                copy.getSpatialObject().changeCoordinateModel(definition.getCoordinateModel());
            }
            copy.setAttributeSets(mapAttributeSets(object, sourceDefinition, definition));
            target.addObject(copy, false);
        }
    }

    /**
     * @return the merged models
     */
    public Model[] getModels() {
        return models.values().toArray(new Model[0]);
    }

    /**
     * Write the merged dataset.
     * @param target the path of the result
     * @return the number of objects written
     * @throws Exception when the result cannot be written
     */
    public int write(String target) throws Exception {
        DataSetDescription resultDescription = description != null ? description.copy() : new DataSetDescription(target);
        resultDescription.setDataSetName(target);
        resultDescription.setUserName(null);
        Model[] result = getModels();
        MemoryDataSet dataSet = new MemoryDataSet(resultDescription, DataSetPermissions.NO_EDITING, result, null);
        OrbitClientFactory.writeDataSet(target, dataSet);
        /* The CRS goes into the descriptor beside the file, where the drivers read it. */
        if (resultDescription.getCRS() != null) {
            DataSetCRS.setResourceCRS(target, resultDescription.getCRS());
        }
        int count = 0;
        for (Model model : result) {
            count += model.getObjectCount();
        }
        Message.print("DataSetMerge", "Wrote " + count + " objects in " + result.length + " models to '" + target + "'");
        return count;
    }

    /**
     * Merge dataset files into one.
     * @param sources the paths of the datasets
     * @param target the path of the result
     * @param monitor the progress (may be null)
     * @return the number of objects written, -1 when cancelled
     * @throws Exception when a source cannot be read or the result not written
     */
    public static int merge(String[] sources, String target, ProgressMonitor monitor) throws Exception {
        DataSetMerge merge = new DataSetMerge();
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            if (monitor != null) {
                monitor.newTask("Merge datasets", 0.0, sources.length);
            }
            for (int i = 0; i < sources.length; i++) {
                if (new File(sources[i]).getAbsoluteFile().equals(new File(target).getAbsoluteFile())) {
                    throw new IllegalArgumentException("The target '" + target + "' is one of the sources");
                }
                if (monitor != null && monitor.shouldCancel()) {
                    return -1;
                }
                I_DataSet dataSet = client.openDataSet(sources[i]);
                merge.add(dataSet);
                client.closeDataSet(sources[i]);
                if (monitor != null) {
                    monitor.position(i + 1);
                }
            }
        }
        finally {
            client.close();
        }
        return merge.write(target);
    }

    /** Add the sets and attributes of a definition that the merged definition lacks; true when any was added. */
    private static boolean extendDefinition(ModelDefinition merged, ModelDefinition source) {
        boolean extended = false;
        for (AttributeSetDefinition sourceSet : source.listAttributeSets()) {
            if (ModelDefinition.isMetaAttributeSetId(sourceSet.getId())) {
                continue;
            }
            AttributeSetDefinition mergedSet = merged.findAttributeSet(sourceSet.getName());
            if (mergedSet == null) {
                long id = 0;
                for (AttributeSetDefinition set : merged.listAttributeSets()) {
                    if (!ModelDefinition.isMetaAttributeSetId(set.getId())) {
                        id = Math.max(id, set.getId());
                    }
                }
                AttributeSetDefinition copy = new AttributeSetDefinition(id + 1, sourceSet.getName());
                for (AttributeDefinition attribute : sourceSet.list()) {
                    copy.add(attribute.copy());
                }
                merged.addAttributeSet(copy);
                continue;
            }
            for (AttributeDefinition attribute : sourceSet.list()) {
                if (mergedSet.find(attribute.getName()) == null) {
                    mergedSet.add(attribute.copy());
                    extended = true;
                }
            }
        }
        return extended;
    }

    /** Give the attribute sets of the merged objects an empty value for each attribute added since. */
    private static void padAttributeSets(Model target) {
        ModelDefinition definition = target.getDefinition();
        for (SpatialInformationObject object : target.listObjects()) {
            AttributeSet[] sets = object.listAttributeSets();
            for (int i = 0; i < sets.length; i++) {
                AttributeSetDefinition set = definition.findAttributeSetId(sets[i].getSetDefinitionId());
                Object[] raw = sets[i].getRawObjects();
                if (set != null && raw.length < set.size()) {
                    sets[i] = new AttributeSet(set.getId(), sets[i].getSetId(), Arrays.copyOf(raw, set.size()));
                }
            }
            object.setAttributeSets(sets);
        }
    }

    /** The attribute sets of an object in the layout of the merged definition. */
    private static AttributeSet[] mapAttributeSets(SpatialInformationObject object, ModelDefinition source,
            ModelDefinition merged) {
        ArrayList<AttributeSet> sets = new ArrayList<AttributeSet>();
        for (AttributeSet set : object.listAttributeSets()) {
            AttributeSetDefinition sourceSet = source.findAttributeSetId(set.getSetDefinitionId());
            if (sourceSet == null || ModelDefinition.isMetaAttributeSetId(sourceSet.getId())) {
                continue;
            }
            AttributeSetDefinition mergedSet = merged.findAttributeSet(sourceSet.getName());
            Object[] raw = set.getRawObjects();
            Object[] values = new Object[mergedSet.size()];
            for (int i = 0; i < mergedSet.size(); i++) {
                int index = sourceSet.indexOf(mergedSet.get(i).getName());
                values[i] = index >= 0 && index < raw.length ? raw[index] : null;
            }
            sets.add(new AttributeSet(mergedSet.getId(), set.getSetId(), values));
        }
        return sets.toArray(new AttributeSet[0]);
    }

    /** Compare two CRS codes, a missing one matching any. */
    private static boolean sameCRS(String a, String b) {
        return a == null || b == null || a.equals(b);
    }
}
