package com.torvibex.app.torvibex.tool.strip_attributes;

import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes vector files (ovf, ovt) with only some of their attributes: the selected attributes are
 * retained (the others removed) or removed (the others retained). An attribute set left without
 * attributes is removed with its values. The target may be the source itself.
 */
public final class StripAttributesEngine {

    private static final String LOG = "StripAttributesEngine";

    /** Option key: Boolean, true to retain the selected attributes, false to remove them. */
    public static final String OPTION_RETAIN_OR_REMOVE = "RetainOrRemove";

    private StripAttributesEngine() {
    }

    /**
     * Strip the attributes of source files into target files, paired by index.
     *
     * @param outFile the target of the file mode, closed in the program before it is written (null
     *            in mapping mode)
     * @param desktop the desktop whose open target is closed (may be null)
     * @param monitor the progress monitor (may be null); a cancel request stops before the next file
     * @param sourceFiles the source files
     * @param outputFiles the target files, as many as the sources
     * @param attributes the names of the selected attributes
     * @param options "RetainOrRemove" (Boolean, true by default)
     * @throws Exception if a file cannot be read or written
     */
    public static void strip(File outFile, UIFDesktop desktop, ProgressMonitor monitor, File[] sourceFiles,
            File[] outputFiles, ArrayList<String> attributes, Map<String, Object> options) throws Exception {
        if (sourceFiles.length != outputFiles.length) {
            throw new IllegalArgumentException("StripAttributesEngine : " + sourceFiles.length + " sources but "
                    + outputFiles.length + " targets");
        }
        Object option = (options == null) ? null : options.get(OPTION_RETAIN_OR_REMOVE);
        boolean retain = (option == null) || Boolean.TRUE.equals(option);
        Message.print(LOG, (retain ? "Retain " : "Remove ") + attributes.size() + " attribute(s) in "
                + sourceFiles.length + " file(s)");

        if (outFile != null && desktop != null) {
            closeInProgram(desktop.getOrbitClient(), outFile);
        }
        if (monitor != null) {
            monitor.newTask(Settings.getLanguage("torvibex_tools.strip_attributes.task", "Strip attributes"), 0,
                    sourceFiles.length);
        }
        for (int i = 0; i < sourceFiles.length; i++) {
            if (monitor != null && monitor.shouldCancel()) {
                Message.print(LOG, "Cancelled after " + i + " file(s)");
                return;
            }
            if (monitor != null) {
                monitor.positionWithMessage(i, sourceFiles[i].getName());
            }
            stripFile(sourceFiles[i], outputFiles[i], attributes, retain);
        }
        if (monitor != null) {
            monitor.finishTask();
        }
    }

    /**
     * Strip the attributes of one file.
     *
     * @param source the source file
     * @param target the target file (may be the source)
     * @param attributes the names of the selected attributes
     * @param retain true to retain the selected attributes, false to remove them
     * @throws Exception if the file cannot be read or written
     */
    static void stripFile(File source, File target, List<String> attributes, boolean retain) throws Exception {
        Message.print(LOG, "Strip '" + source.getPath() + "' into '" + target.getPath() + "'");
        MemoryDataSet dataSet = MemoryDataSet.loadFile(source.getAbsolutePath());
        Model[] models = dataSet.getModels();
        Model[] stripped = new Model[models.length];
        for (int i = 0; i < models.length; i++) {
            stripped[i] = stripModel(models[i], attributes, retain);
        }
        MemoryDataSet result = new MemoryDataSet(dataSet.getDataSetDescription(), DataSetPermissions.FULL_EDITING,
                stripped, dataSet.getLegend());

        /* Written beside the target first, so that a source that is also the target is read whole. */
        String path = target.getAbsolutePath();
        File temporary = new File(Files.replaceExtension(path, "strip." + Files.getExtension(path)));
        StatusList status = OrbitClientFactory.writeDataSet(temporary.getPath(), result);
        if (status.size() > 0) {
            Message.printWarning(LOG, "Problems while writing '" + target.getPath() + "' : " + status);
        }
        java.nio.file.Files.move(temporary.toPath(), target.getAbsoluteFile().toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        /* The CRS goes to the descriptor of the target, whose other keys stay. */
        new File(Files.replaceExtension(temporary.getPath(), "ord")).delete();
        String crs = result.getDataSetDescription().getCRS();
        if (crs != null) {
            DataSetCRS.setResourceCRS(path, crs);
        }
    }

    /** A model whose definition and objects keep the wanted attributes only. */
    private static Model stripModel(Model model, List<String> attributes, boolean retain) {
        ModelDefinition definition = model.getDefinition().copy();
        /* For each kept set: its id and the indexes of its kept values. */
        ArrayList<Long> keptSets = new ArrayList<Long>();
        ArrayList<int[]> keptIndexes = new ArrayList<int[]>();
        for (int s = definition.getAttributeSetCount() - 1; s >= 0; s--) {
            AttributeSetDefinition set = definition.getAttributeSet(s);
            AttributeSetDefinition newSet = new AttributeSetDefinition(set.getId(), set.getName());
            newSet.setUserName(set.getUserName());
            newSet.setShouldHaveAttributeSets(set.getShouldHaveAttributeSets());
            ArrayList<Integer> indexes = new ArrayList<Integer>();
            for (int a = 0; a < set.size(); a++) {
                AttributeDefinition attribute = set.get(a);
                if (contains(attributes, attribute.getName()) == retain) {
                    newSet.add(attribute.copy());
                    indexes.add(a);
                }
            }
            if (newSet.size() == 0) {
                definition.removeAttributeSetAt(s);
                continue;
            }
            definition.setAttributeSet(s, newSet);
            int[] kept = new int[indexes.size()];
            for (int k = 0; k < kept.length; k++) {
                kept[k] = indexes.get(k);
            }
            keptSets.add(set.getId());
            keptIndexes.add(kept);
        }

        Model result = Model.create(definition);
        for (SpatialInformationObject object : model.getObjects()) {
            ArrayList<AttributeSet> sets = new ArrayList<AttributeSet>();
            for (AttributeSet set : object.listAttributeSets()) {
                int k = keptSets.indexOf(set.getSetDefinitionId());
                if (k < 0) {
                    continue;
                }
                int[] kept = keptIndexes.get(k);
                Object[] values = new Object[kept.length];
                for (int v = 0; v < kept.length; v++) {
                    values[v] = (kept[v] < set.size()) ? set.getRawObject(kept[v]) : null;
                }
                AttributeSet newSet = new AttributeSet(set.getSetDefinitionId(), set.getSetId(), values);
                newSet.setRowId(set.getRowId());
                sets.add(newSet);
            }
            result.addObject(new SpatialInformationObject(object.getObjectId(), object.getSpatialObject(),
                    sets.toArray(new AttributeSet[0])), false);
        }
        return result;
    }

    /** Is a name in the list (case ignored)? */
    private static boolean contains(List<String> names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** Close a file that is open in the program, so that it can be written. */
    private static void closeInProgram(I_OrbitClient client, File file) {
        if (client == null) {
            return;
        }
        try {
            String[] names = {file.getPath(), file.getAbsolutePath()};
            for (String name : names) {
                if (client.findDataSet(name) != null) {
                    Message.print(LOG, "Close '" + name + "' before it is written");
                    client.closeDataSet(name);
                }
            }
        } catch (Exception e) {
            Message.printError(LOG, e, "Error while closing '" + file.getPath() + "'");
        }
    }
}
