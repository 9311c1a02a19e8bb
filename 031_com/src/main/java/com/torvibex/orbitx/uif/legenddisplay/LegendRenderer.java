package com.torvibex.orbitx.uif.legenddisplay;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.display.DisplayComponent;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;
import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Draws the legend of a row of a dataset list below the row: the icon and name of each model of
 * a data set row, or of the model of a model row.
 */
public final class LegendRenderer implements DataSetList.ItemRenderer {

    private final I_OrbitClient client;
    private final boolean dataSetRows;
    private final boolean modelRows;
    private VisibilityMode visibilityMode = VisibilityMode.DEFAULT;

    /**
     * @param client the client the data sets of the rows are open in
     * @param dataSetRows true to draw the legend below data set rows
     * @param modelRows true to draw the legend below model rows
     */
    public LegendRenderer(I_OrbitClient client, boolean dataSetRows, boolean modelRows) {
        this.client = client;
        this.dataSetRows = dataSetRows;
        this.modelRows = modelRows;
    }

    @Override
    public VisibilityMode getVisibilityMode() {
        return visibilityMode;
    }

    @Override
    public void setVisibilityMode(VisibilityMode mode) {
        visibilityMode = (mode == null) ? VisibilityMode.DEFAULT : mode;
    }

    /**
     * A legend is drawn below the rows of the kinds chosen: always (ALL), never (NONE), for the
     * visible rows (VISIBLE) or for the rows whose legend display is switched on (DEFAULT).
     */
    @Override
    public boolean isVisible(DataSetList list, DataSetListItem item) {
        if (item instanceof DataSetItem ? !dataSetRows : item instanceof ModelItem ? !modelRows : true) {
            return false;
        }
        switch (visibilityMode) {
            case ALL:
                return true;
            case NONE:
                return false;
            case VISIBLE:
                return item.isVisible();
            default:
                return item.isLegendDisplayVisible();
        }
    }

    @Override
    public int[] getSize(DataSetList list, DataSetListItem item) {
        double[] size = DisplayComponent.getSize(createComponents(item));
        return new int[] { (int) Math.ceil(size[0]), (int) Math.ceil(size[1]) };
    }

    @Override
    public void render(DataSetList list, DataSetListItem item, Graphics2D g) {
        Point2D.Double offset = new Point2D.Double(0, 0);
        ViewGraphics graphics = new ViewGraphics(g);
        for (DisplayComponent component : createComponents(item)) {
            component.render(graphics, offset, list.getForegroundColor());
        }
    }

    /** The legend lines of a row: every model of a data set row, the model of a model row. */
    private DisplayComponent[] createComponents(DataSetListItem item) {
        I_DataSet dataSet = item.getDataSet();
        if (dataSet == null) {
            dataSet = client.findDataSet(item.getDataSetName());
        }
        if (dataSet == null || dataSet.isClosed()) {
            return new DisplayComponent[0];
        }
        try {
            Legend legend = dataSet.getLegend();
            ModelDefinition[] models = (item instanceof ModelItem)
                    ? new ModelDefinition[] { ((ModelItem) item).getModel() }
                    : dataSet.getModelDefinitions();
            return DisplayComponent.create(legend, models);
        } catch (Exception e) {
            Message.printError("LegendRenderer", e, "Error while reading the legend of '" + dataSet.getDataSetName() + "'");
            return new DisplayComponent[0];
        }
    }

}
