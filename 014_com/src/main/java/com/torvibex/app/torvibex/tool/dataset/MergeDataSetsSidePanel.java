/*
 * Merges the several files of one multi-path source field into one target: no desktop is passed,
 * so the add-result checkbox is left out, the default target comes from the first source, and the
 * run hands every path to DataSetMerge.merge and reports its object count.
 */
package com.torvibex.app.torvibex.tool.dataset;

import com.torvibex.tool.Files;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;

import java.io.File;

/**
 * Side panel of the merge-datasets tool: several vector datasets are merged into one dataset (see
 * {@link DataSetMerge}).
 */
public class MergeDataSetsSidePanel extends DataSetToolSidePanel {

    /**
     * Create the merge datasets side panel.
     */
    public MergeDataSetsSidePanel() {
        super(null, "MergeDataSetsSidePanel",
                new String[]{Settings.getLanguage("uif.toolbox.tool.mergedatasets.sources", "Datasets to merge")}, true);
        build(null);
    }

    @Override
    protected String getDefaultTarget(String[][] sources) {
        // With no source paths yet, null leaves the target field empty.
        if (sources[0].length == 0) {
            return null;
        }
        File first = new File(sources[0][0]);
        // The target sits beside the first source and is named from its trimmed name plus
        // "_merged.ovf".
        return new File(first.getParentFile(), Files.trimExtension(first.getName()) + "_merged.ovf").getPath();
    }

    @Override
    protected String process(String[][] sources, String target, ProgressMonitor monitor) throws Exception {
        int count = DataSetMerge.merge(sources[0], target, monitor);
        // A negative count returns null, which makes the base panel show its "No results." dialog.
        if (count < 0) {
            return null;
        }
        return Settings.getLanguage("uif.toolbox.tool.mergedatasets.done", "Datasets merged; objects written:") + " "
                + count;
    }
}
