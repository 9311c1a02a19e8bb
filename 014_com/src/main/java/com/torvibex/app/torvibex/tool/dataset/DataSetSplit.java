package com.torvibex.app.torvibex.tool.dataset;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TreeSet;

/**
 * Splits a dataset into several datasets: one per model (mode 10), one per model and attribute
 * set (mode 20), one per value of an attribute (mode 30) or one per area (mode 40, see
 * {@link SplitByArea}). Each result is named after the source with a suffix, in the target folder.
 */
public final class DataSetSplit {

    /** Split per model. */
    public static final int MODE_MODEL = 10;
    /** Split per model and attribute set. */
    public static final int MODE_ATTRIBUTE_SET = 20;
    /** Split per value of an attribute. */
    public static final int MODE_ATTRIBUTE = 30;
    /** Split per area. */
    public static final int MODE_AREA = 40;

    private DataSetSplit() {
    }

    /**
     * List the names of the attributes of all models of a dataset, each name once, meta
     * attributes left out.
     * @param dataSet the dataset (null gives an empty list)
     * @return the attribute names, in no particular order
     * @throws Exception when the dataset cannot be read
     */
    public static String[] getUniqueAttributeNames(I_DataSet dataSet) throws Exception {
        TreeSet<String> names = new TreeSet<String>();
        if (dataSet == null) {
            return new String[0];
        }
        for (ModelDefinition modelDefinition : dataSet.getModelDefinitions()) {
            for (AttributeSetDefinition setDefinition : modelDefinition.listAttributeSets()) {
                if (ModelDefinition.isMetaAttributeSetId(setDefinition.getId())) {
                    continue;
                }
                for (int i = 0; i < setDefinition.size(); i++) {
                    names.add(setDefinition.get(i).getName());
                }
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * Tell if a result dataset must be skipped because its file exists and may not be replaced.
     * @param overwriteClient the client holding the datasets that may be replaced, null when
     *            existing files may not be overwritten
     * @param path the path of the result dataset
     * @return true when the file exists and no overwrite client is given
     */
    public static boolean resultDataSetAlreadyExists(I_OrbitClient overwriteClient, String path) {
        if (overwriteClient != null) {
            return false;
        }
        return FileSystem.exists(path);
    }

    /**
     * Remove a result dataset before it is written again: it is closed in the client that has it
     * open, then its file and its legend and descriptor files are deleted.
     * @param client the client that may have the dataset open (may be null)
     * @param path the path of the dataset
     * @throws Exception when the dataset cannot be closed or deleted
     */
    public static void deleteDataSetIfAlreadyExists(I_OrbitClient client, String path) throws Exception {
        if (client != null && client.findDataSet(path) != null) {
            client.closeDataSet(path);
        }
        String[] files = {path, Files.replaceExtension(path, "olg"), Files.replaceExtension(path, "ord")};
        for (String file : files) {
            if (FileSystem.exists(file)) {
                Message.print("DataSetSplit", "Delete existing file " + file);
                FileSystem.deleteFile(file);
            }
        }
    }

    /**
     * Split a dataset.
     *
     * @param resultDataSets out: the result datasets, open in the client (not yet saved)
     * @param existingTargetPaths out: the result paths that were skipped because they exist
     * @param client the client that opens the source and the results
     * @param sourceDataSetName the path of the source dataset
     * @param targetDirectory the folder of the results
     * @param attributeName the attribute whose values split the dataset (mode 30)
     * @param areas the areas that split the dataset (mode 40)
     * @param overwriteClient the client of datasets that may be replaced, null to keep existing
     *            files
     * @param monitor the progress monitor (may be null)
     * @param splitMode 10 per model, 20 per model and attribute set, 30 per attribute value, 40 per
     *            area
     * @return true when the split ran (also when cancelled), false when the source cannot be read
     * @throws Exception when a result cannot be written
     */
    public static boolean split(ArrayList<I_DataSet> resultDataSets, ArrayList<String> existingTargetPaths, int splitMode,
            I_OrbitClient client, String sourceDataSetName, String targetDirectory, String attributeName,
            ArrayList<ObjectWrapper> areas, I_OrbitClient overwriteClient, ProgressMonitor monitor) throws Exception {

        I_DataSet sourceDataSet = client.openDataSet(sourceDataSetName);
        if (sourceDataSet == null) {
            Message.printError("DataSetSplit", "Cannot open source dataset '" + sourceDataSetName + "'");
            return false;
        }
        File sourceFile = new File(sourceDataSetName);
        File targetDir = new File(targetDirectory);

        /* Per area. */
        if (splitMode == MODE_AREA) {
            if (areas == null || areas.isEmpty()) {
                Message.printError("DataSetSplit", "No areas to split by");
                return false;
            }
            return SplitByArea.splitDataSetByAreas(resultDataSets, existingTargetPaths, client, sourceDataSet,
                    sourceFile, targetDir, areas, overwriteClient, monitor);
        }

        /* Group the objects: each group becomes one result dataset. */
        LinkedHashMap<String, Model[]> groups = new LinkedHashMap<String, Model[]>();
        Model[] sourceModels = sourceDataSet.getModels();
        if (monitor != null) {
            monitor.newTask("Split dataset", 0.0, sourceModels.length);
        }
        for (int m = 0; m < sourceModels.length; m++) {
            if (monitor != null && monitor.shouldCancel()) {
                return true;
            }
            Model sourceModel = sourceModels[m];
            ModelDefinition definition = sourceModel.getDefinition();
            if (splitMode == MODE_MODEL) {
                groups.put(definition.getName(), new Model[]{sourceModel.copy()});
            }
            else if (splitMode == MODE_ATTRIBUTE_SET) {
                splitByAttributeSets(groups, sourceModel);
            }
            else if (splitMode == MODE_ATTRIBUTE) {
                if (attributeName == null) {
                    Message.printError("DataSetSplit", "No attribute to split by");
                    return false;
                }
                splitByAttributeValue(groups, sourceModels.length, m, sourceModel, attributeName);
            }
            else {
                Message.printError("DataSetSplit", "Unknown split mode " + splitMode);
                return false;
            }
            if (monitor != null) {
                monitor.position(m + 1);
            }
        }

        /* Write the groups. */
        Legend legend = sourceDataSet.getLegend();
        DataSetDescription description = sourceDataSet.getDataSetDescription();
        for (String suffix : groups.keySet()) {
            if (monitor != null && monitor.shouldCancel()) {
                return true;
            }
            Model[] models = removeEmptyModels(groups.get(suffix));
            if (models.length == 0) {
                continue;
            }
            String targetPath = new File(targetDir, Files.trimExtension(sourceFile.getName()) + "_" + toFileNamePart(suffix)
                    + "." + Files.getExtension(sourceFile.getName())).getPath();
            if (resultDataSetAlreadyExists(overwriteClient, targetPath)) {
                Message.print("DataSetSplit", "Target dataset " + targetPath + " already exists");
                existingTargetPaths.add(targetPath);
                continue;
            }
            deleteDataSetIfAlreadyExists(overwriteClient, targetPath);
            I_DataSet result = client.openDataSet(targetPath);
            if (result == null) {
                Message.printError("DataSetSplit", "Can't create target dataset " + targetPath);
                continue;
            }
            result.setModels(models, false);
            result.setLegendFileName(Files.replaceExtension(targetPath, "olg"));
            if (legend != null) {
                result.setLegend(legendForModels(legend, models));
            }
            if (description != null) {
                DataSetDescription copy = description.copy();
                copy.setDataSetName(targetPath);
                copy.setUserName(null);
                result.setDataSetDescription(copy);
            }
            resultDataSets.add(result);
            Message.print("DataSetSplit", "Split result '" + targetPath + "'");
        }
        return true;
    }

    /** Put the objects of a model into one group per attribute set, each object with that set only. */
    private static void splitByAttributeSets(LinkedHashMap<String, Model[]> groups, Model sourceModel) {
        ModelDefinition definition = sourceModel.getDefinition();
        for (AttributeSetDefinition setDefinition : definition.listAttributeSets()) {
            ModelDefinition groupDefinition = definition.copy();
            while (groupDefinition.getAttributeSetCount() > 0) {
                groupDefinition.removeAttributeSetAt(0);
            }
            groupDefinition.addAttributeSet(setDefinition.copy());
            Model groupModel = Model.create(groupDefinition);
            for (SpatialInformationObject object : sourceModel.listObjects()) {
                AttributeSet[] sets = object.filterAttributeSetId(setDefinition.getId());
                if (sets == null || sets.length == 0) {
                    continue;
                }
                SpatialInformationObject copy = object.copy(true);
                copy.setAttributeSets(copySets(sets));
                groupModel.addObject(copy, true);
            }
            groups.put(definition.getName() + "_" + setDefinition.getName(), new Model[]{groupModel});
        }
    }

    /** Put the objects of a model into the groups of their value of an attribute. */
    private static void splitByAttributeValue(LinkedHashMap<String, Model[]> groups, int modelCount, int modelIndex,
            Model sourceModel, String attributeName) {
        ModelDefinition definition = sourceModel.getDefinition();
        AttributeSetDefinition setDefinition = null;
        for (AttributeSetDefinition candidate : definition.listAttributeSets()) {
            if (candidate.find(attributeName) != null) {
                setDefinition = candidate;
                break;
            }
        }
        // Models without the attribute take no part in this split.
        if (setDefinition == null) {
            return;
        }
        for (SpatialInformationObject object : sourceModel.listObjects()) {
            Object value = object.getAttribute(definition, setDefinition.getName(), attributeName);
            String key = value == null ? "" : setDefinition.find(attributeName).valueToString(value);
            Model[] models = groups.get(key);
            if (models == null) {
                models = new Model[modelCount];
                groups.put(key, models);
            }
            if (models[modelIndex] == null) {
                models[modelIndex] = Model.create(definition.copy());
            }
            models[modelIndex].addObject(object.copy(true), true);
        }
    }

    /** Copy attribute sets. */
    private static AttributeSet[] copySets(AttributeSet[] sets) {
        AttributeSet[] copies = new AttributeSet[sets.length];
        for (int i = 0; i < sets.length; i++) {
            copies[i] = new AttributeSet(sets[i].getSetDefinitionId(), sets[i].getSetId(), sets[i].getRawObjects().clone());
        }
        return copies;
    }

    /** Drop the missing and empty models of a group. */
    private static Model[] removeEmptyModels(Model[] models) {
        ArrayList<Model> kept = new ArrayList<Model>();
        for (Model model : models) {
            if (model != null && model.getObjectCount() > 0) {
                kept.add(model);
            }
        }
        return kept.toArray(new Model[0]);
    }

    /** Keep the legend setups of the given models. */
    private static Legend legendForModels(Legend legend, Model[] models) {
        Legend result = new Legend(legend.getName(), legend.getShowModelNames(), new LegendSetup[0]);
        for (Model model : models) {
            LegendSetup setup = legend.getForModel(model.getId());
            if (setup != null) {
                result.add(setup);
            }
        }
        return result;
    }

    /** Make a text usable in a file name: characters a file system refuses become '_'. */
    private static String toFileNamePart(String text) {
        String part = text.trim().replaceAll("[\\\\/:*?\"<>|\\s]", "_");
        return part.length() == 0 ? "empty" : part;
    }
}
