/*
 * Lets the user pick a target dataset, a join dataset and a search distance, then writes a copy of
 * the target data with the joined attributes. The constructor passes the two dataset labels to the
 * superclass in target-then-join order, and process reads the sources in that same order. The work
 * runs through SpatialJoin.join, and the result is written as a new dataset at the chosen target
 * path.
 */
package com.torvibex.app.torvibex.tool.join;

import com.torvibex.app.torvibex.tool.dataset.DataSetToolSidePanel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.Files;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.io.File;

import javax.swing.JPanel;

/**
 * Side panel of the spatial join tool: the objects of the target dataset take the attributes of
 * the nearest object of the join dataset within a search distance (see {@link SpatialJoin}).
 */
public class SpatialJoinSidePanel extends DataSetToolSidePanel {

    /* The search distance. */
    private final ONumericTextField distanceField;

    /**
     * Create the spatial join side panel.
     */
    public SpatialJoinSidePanel() {
        super(null, "SpatialJoinSidePanel", new String[]{
            Settings.getLanguage("uif.toolbox.tool.spatialjoin.target", "Target dataset"),
            Settings.getLanguage("uif.toolbox.tool.spatialjoin.join", "Join dataset")}, false);
        // Starts at 0, which for SpatialJoin means only objects that meet are joined.
        distanceField = OrbitComponents.createNumericTextField(0d, 6, 3);
        JPanel options = OrbitComponents.createPanel(new HorizontalLayout());
        options.add(optionLabel("uif.toolbox.tool.spatialjoin.distance", "Search distance"), HorizontalLayout.place(0));
        options.add(distanceField, HorizontalLayout.place(5));
        build(options);
    }

    @Override
    protected boolean optionsComplete() {
        // A negative distance keeps the options incomplete.
        return distanceField.getDouble() >= 0;
    }

    @Override
    protected String getDefaultTarget(String[][] sources) {
        // With no target file chosen there is no default output path.
        if (sources[0].length == 0) {
            return null;
        }
        // Keeps the first target file's directory and appends "_join.ovf" to its name as trimmed
        // by Files.trimExtension.
        File first = new File(sources[0][0]);
        return new File(first.getParentFile(), Files.trimExtension(first.getName()) + "_join.ovf").getPath();
    }

    @Override
    protected String process(String[][] sources, String target, ProgressMonitor monitor) throws Exception {
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            // Only the first file of each source list is used: list 0 holds the target and list 1
            // the join dataset.
            I_DataSet targetDataSet = client.openDataSet(sources[0][0]);
            I_DataSet joinDataSet = client.openDataSet(sources[1][0]);
            Model[] result = SpatialJoin.join(targetDataSet.getModels(), joinDataSet.getModels(), distanceField.getDouble(),
                    monitor);
            // Null means the monitor cancelled the join, so nothing is written.
            if (result == null) {
                return null;
            }
            // The target's description is renamed to the output path and its user name is cleared;
            // the models are written with NO_EDITING permissions.
            DataSetDescription description = targetDataSet.getDataSetDescription().copy();
            description.setDataSetName(target);
            description.setUserName(null);
            OrbitClientFactory.writeDataSet(target, new MemoryDataSet(description, DataSetPermissions.NO_EDITING, result, null));
            // Each target object gets one copy, so this equals the target's object count.
            int count = 0;
            for (Model model : result) {
                count += model.getObjectCount();
            }
            return Settings.getLanguage("uif.toolbox.tool.spatialjoin.done", "Spatial join done; objects written:") + " " + count;
        }
        finally {
            // Runs even when opening, joining or writing throws.
            client.close();
        }
    }
}
