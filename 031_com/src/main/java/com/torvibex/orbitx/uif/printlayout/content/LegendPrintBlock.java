package com.torvibex.orbitx.uif.printlayout.content;

import com.torvibex.orbit.core.legend.display.DisplayComponent;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.layer.ModelLayer;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.printlayout.PrintBlock;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The legend of the layers of a printed map: for each data set its title, then the icon and name
 * of each model drawn. The legend lines are laid out in points.
 */
public final class LegendPrintBlock extends PrintBlock {

    /** The font of the data set titles */
    private static final Font TITLE_FONT = new Font("SansSerif", Font.BOLD, 9);
    /** The height of a title line in points */
    private static final double TITLE_HEIGHT = 14;

    /** A data set of the legend: its title and lines. */
    private static final class Entry {
        final String title;
        final DisplayComponent[] lines;

        Entry(String title, DisplayComponent[] lines) {
            this.title = title;
            this.lines = lines;
        }
    }

    private final String title;
    private final ArrayList<Entry> entries;

    private LegendPrintBlock(String title, ArrayList<Entry> entries) {
        this.title = title;
        this.entries = entries;
    }

    /**
     * Make the legend of the layers of a map.
     *
     * @param layerList the layers of the map, in drawing order
     * @param client the client the data sets are open in
     * @param title the title above the legend (null for none)
     * @param dataSetList the list giving the titles of the data sets (may be null)
     */
    public static LegendPrintBlock create(LayerList layerList, I_OrbitClient client, String title,
            DataSetList dataSetList) {
        /* The models drawn, by data set, in layer order. */
        LinkedHashMap<String, ArrayList<Long>> models = new LinkedHashMap<String, ArrayList<Long>>();
        for (Layer layer : layerList.list()) {
            String name = layer.getDataSetName();
            if (name == null) {
                continue;
            }
            ArrayList<Long> ids = models.get(name);
            if (ids == null) {
                ids = new ArrayList<Long>();
                models.put(name, ids);
            }
            if (layer instanceof ModelLayer) {
                ids.add(Long.valueOf(((ModelLayer) layer).getModelId()));
            }
        }

        ArrayList<Entry> entries = new ArrayList<Entry>();
        for (String name : models.keySet()) {
            I_DataSet dataSet = client.findDataSet(name);
            if (dataSet == null || dataSet.isClosed()) {
                continue;
            }
            try {
                ArrayList<ModelDefinition> definitions = new ArrayList<ModelDefinition>();
                for (ModelDefinition model : dataSet.getModelDefinitions()) {
                    ArrayList<Long> ids = models.get(name);
                    if (ids.isEmpty() || ids.contains(Long.valueOf(model.getId()))) {
                        definitions.add(model);
                    }
                }
                DisplayComponent[] lines = DisplayComponent.create(dataSet.getLegend(),
                        definitions.toArray(new ModelDefinition[0]));
                DataSetItem item = (dataSetList == null) ? null : dataSetList.find(dataSet);
                String dataSetTitle = (item != null && item.getTitle() != null) ? item.getTitle() : name;
                entries.add(new Entry(dataSetTitle, lines));
            } catch (Exception e) {
                Message.printError("LegendPrintBlock", e, "Error while reading the legend of '" + name + "'");
            }
        }
        return new LegendPrintBlock(title, entries);
    }

    /** The height of the legend in points. */
    private double getHeightInPoints() {
        double height = (title != null) ? TITLE_HEIGHT : 0;
        for (Entry entry : entries) {
            height += TITLE_HEIGHT + DisplayComponent.getSize(entry.lines)[1];
        }
        return height;
    }

    @Override
    protected double getContentHeight(double width) {
        return getHeightInPoints() * MM_PER_POINT;
    }

    @Override
    protected void renderContent(Graphics2D g, Rectangle2D area, boolean forPreview) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        /* Lay out in points from the top left of the area. */
        g.translate(area.getX(), area.getY());
        g.scale(MM_PER_POINT, MM_PER_POINT);
        ViewGraphics graphics = new ViewGraphics(g);
        Point2D.Double offset = new Point2D.Double(0, 0);
        g.setFont(TITLE_FONT);
        g.setColor(Color.black);
        if (title != null) {
            g.drawString(title, 0f, (float) (offset.y + TITLE_FONT.getSize2D()));
            offset.y += TITLE_HEIGHT;
        }
        for (Entry entry : entries) {
            g.setFont(TITLE_FONT);
            g.setColor(Color.black);
            g.drawString(entry.title, 0f, (float) (offset.y + TITLE_FONT.getSize2D()));
            offset.y += TITLE_HEIGHT;
            for (DisplayComponent line : entry.lines) {
                line.render(graphics, offset, Color.black);
            }
        }
    }

}
