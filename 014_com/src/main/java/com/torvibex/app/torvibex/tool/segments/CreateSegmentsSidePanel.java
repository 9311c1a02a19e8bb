/*
 * Lets the user pick one line dataset, a segment length and whether segments are equal, then cuts
 * its lines into segments and saves them as a new dataset. The number field and check box hold the
 * options that process reads. The process method opens its own client, passes the source models to
 * CreateSegments.segment and writes the segment models to the target path. It returns a message
 * with the segment count, or null when nothing was made.
 */
package com.torvibex.app.torvibex.tool.segments;

import com.torvibex.app.torvibex.tool.dataset.DataSetToolSidePanel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Side panel of the create-segments tool: the line objects of a dataset are cut into segments of
 * a given length (see {@link CreateSegments}).
 */
public class CreateSegmentsSidePanel extends DataSetToolSidePanel {

    /* The segment length. */
    private final ONumericTextField lengthField;
    /* Cut each line part into segments of one length. */
    private final JCheckBox equalCheckBox;

    /**
     * Create the create segments side panel.
     * @param desktop the desktop whose dataset list gets the result
     */
    public CreateSegmentsSidePanel(UIFDesktop desktop) {
        // One source slot, labelled as the line dataset.
        super(desktop, "CreateSegmentsSidePanel",
                new String[]{Settings.getLanguage("torvibex_tools.create_segments.source", "Line dataset")}, false);
        // The field starts at a length of 10, and the panel itself hears each key typed in it.
        lengthField = OrbitComponents.createNumericTextField(10d, 6, 3);
        lengthField.addKeyListener(this);
        equalCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex_tools.create_segments.equal",
                "Segments of equal length"));
        JPanel lengthPanel = OrbitComponents.createPanel(new HorizontalLayout());
        lengthPanel.add(optionLabel("torvibex_tools.create_segments.length", "Segment length"), HorizontalLayout.place(0));
        lengthPanel.add(lengthField, HorizontalLayout.place(5));
        JPanel options = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        options.add(lengthPanel, VerticalLayout.place(0));
        options.add(equalCheckBox, VerticalLayout.place(5));
        build(options);
    }

    @Override
    protected boolean optionsComplete() {
        // CreateSegments.segment throws IllegalArgumentException for a length that is not above 0,
        // so a length of 0 or less leaves the options incomplete.
        return lengthField.getDouble() > 0;
    }

    @Override
    protected String getDefaultTarget(String[][] sources) {
        // With no source chosen there is no target to propose.
        if (sources[0].length == 0) {
            return null;
        }
        File source = new File(sources[0][0]);
        // The target sits in the folder of the first source, named after it with its extension
        // trimmed and "_segments.ovf" added.
        return new File(source.getParentFile(), Files.trimExtension(source.getName()) + "_segments.ovf").getPath();
    }

    @Override
    protected String process(String[][] sources, String target, ProgressMonitor monitor) throws Exception {
        // The client is opened for this run only, and the finally block closes it even when
        // segmenting or writing throws.
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            I_DataSet source = client.openDataSet(sources[0][0]);
            Model[] result = CreateSegments.segment(source.getModels(), lengthField.getDouble(), equalCheckBox.isSelected(),
                    monitor);
            // A null result means the monitor cancelled, and an empty one means the dataset had no
            // line models; in both cases nothing is written.
            if (result == null || result.length == 0) {
                return null;
            }
            // The new dataset takes the source description, with the target path as its name and
            // no user name, and is written without edit permission.
            DataSetDescription description = source.getDataSetDescription().copy();
            description.setDataSetName(target);
            description.setUserName(null);
            OrbitClientFactory.writeDataSet(target, new MemoryDataSet(description, DataSetPermissions.NO_EDITING, result, null));
            // Each object of the result models is one segment, so this sum is the segment count
            // reported.
            int count = 0;
            for (Model model : result) {
                count += model.getObjectCount();
            }
            return Settings.getLanguage("torvibex_tools.create_segments.done", "Segments created:") + " " + count;
        }
        finally {
            client.close();
        }
    }
}
