/*
 * Lets the user pick one source dataset and a cell size, builds a grid model over it with
 * DataSetGrid.createGrid and writes that one model to a new dataset at the target path. The
 * constructor only assembles the option controls and hands them to build; optionsComplete,
 * getDefaultTarget and process are overrides of the base panel. The cell size and the only-filled
 * choice are read from the controls again inside process, so their values at run time are the ones
 * used.
 */
package com.torvibex.app.torvibex.tool.grid;

import com.torvibex.app.framework.Application;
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
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Side panel of the create-grid tool: a grid of square cells is laid over the bounds of a dataset,
 * each cell with the number of objects it holds (see {@link DataSetGrid}).
 */
public class GridDataSetSidePanel extends DataSetToolSidePanel {

    /* The cell size. */
    private final ONumericTextField cellSizeField;
    /* Keep only cells that hold objects. */
    private final JCheckBox onlyFilledCheckBox;

    /**
     * Create the grid side panel.
     * @param application the application whose dataset list gets the result
     */
    public GridDataSetSidePanel(Application application) {
        // The label array has a single entry, and the methods below read only sources[0], the
        // paths chosen for that one source.
        super(application.getDesktop(), "GridDataSetSidePanel",
                new String[]{Settings.getLanguage("torvibex_tools.grid_datasets.source", "Dataset")}, false);
        // The field starts at a cell size of 100.
        cellSizeField = OrbitComponents.createNumericTextField(100d, 7, 3);
        cellSizeField.addKeyListener(this);
        onlyFilledCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex_tools.grid_datasets.only_filled",
                "Only cells with objects"));
        JPanel sizePanel = OrbitComponents.createPanel(new HorizontalLayout());
        sizePanel.add(optionLabel("torvibex_tools.grid_datasets.cell_size", "Cell size"), HorizontalLayout.place(0));
        sizePanel.add(cellSizeField, HorizontalLayout.place(5));
        JPanel options = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        options.add(sizePanel, VerticalLayout.place(0));
        options.add(onlyFilledCheckBox, VerticalLayout.place(5));
        // Called last, once both option controls exist, so the options panel is complete when
        // handed over.
        build(options);
    }

    @Override
    protected boolean optionsComplete() {
        // This mirrors createGrid, which throws for a size that is not greater than 0. A size of 0
        // or -5 leaves the options incomplete.
        return cellSizeField.getDouble() > 0;
    }

    @Override
    protected String getDefaultTarget(String[][] sources) {
        // With no source chosen yet there is nothing to derive a name from, so no target is
        // proposed.
        if (sources[0].length == 0) {
            return null;
        }
        File source = new File(sources[0][0]);
        // The target goes in the source's folder: the source name with its extension trimmed,
        // followed by "_grid.ovf".
        return new File(source.getParentFile(), Files.trimExtension(source.getName()) + "_grid.ovf").getPath();
    }

    @Override
    protected String process(String[][] sources, String target, ProgressMonitor monitor) throws Exception {
        // The client stays open while the source models are read and the grid is built, and the
        // finally block closes it on every path, including a cancel or an exception from
        // createGrid.
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            I_DataSet source = client.openDataSet(sources[0][0]);
            Model grid = DataSetGrid.createGrid(source.getModels(), cellSizeField.getDouble(), onlyFilledCheckBox.isSelected(),
                    monitor);
            // A null grid means cancelled or no geometry. In both that case and an empty grid,
            // nothing is written and the caller gets null instead of a count.
            if (grid == null || grid.getObjectCount() == 0) {
                return null;
            }
            DataSetDescription description = new DataSetDescription(target);
            // The grid's coordinates come from the source bounds, so the source CRS is copied to
            // keep them meaningful.
            description.setCRS(source.getDataSetDescription().getCRS());
            OrbitClientFactory.writeDataSet(target, new MemoryDataSet(description, DataSetPermissions.NO_EDITING,
                    new Model[]{grid}, null));
            return Settings.getLanguage("torvibex_tools.grid_datasets.done", "Grid cells created:") + " " + grid.getObjectCount();
        }
        finally {
            client.close();
        }
    }
}
