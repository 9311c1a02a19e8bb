/*
 * Draws list cells for shapes from a cache of prebuilt components keyed by the list value. Callers
 * fill the cache with set, often with labels from createLabel, and empty it with clear.
 * createLabel renders the first object of model 1 of a data set into a 24x24 icon next to a name.
 * getListCellRendererComponent only looks components up and recolors them for selection and for an
 * active ShapeDataSet.
 */
package com.torvibex.orbitx.interactive.path3D.shapes;

import com.torvibex.detection.util.shape.ShapeDataSet;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.layer.ModelLayer;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Components;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public final class ShapeComboBoxRenderer implements ListCellRenderer<Object>
{
    /**
     * Cached components are shared by every cell showing the same value, so the colors set during
     * rendering stay on them.
     */
    private HashMap<Object, JComponent> cache = new HashMap<Object, JComponent>();

    public static JLabel createLabel(
            I_DataSet file,
            String name)
    {
        // The image is always made. With a null data set, an empty or missing model 1, or a
        // drawing error, the label gets a blank transparent icon.
        BufferedImage bi = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);

        try {
            if(file != null) {
                Model model = file.getModel(1L);
                if(model != null && model.getObjectCount() != 0) {
                    SpatialInformationObject siObject = model.getObject(0);
                    Legend legend = file.getLegend();
                    ModelDefinition definition = model.getDefinition();
                    // A fresh model with the same definition holds only the first object, so the
                    // render draws just that one object.
                    Model model2 = Model.create(definition);
                    model2.addObject(siObject, true);

                    DataSetUnit dataSetUnit = DataSetUnit.fromName(
                            file.getDataSetName(),
                            new Model[]{model2},
                            legend
                            );
                    ViewDefinition view = new ViewDefinition(bi.getWidth(), bi.getHeight(), 0, 3000.0);
                    SpatialBounds bounds = siObject.getSpatialObjectBounds();

                    // The box is centered on the object and extends 0.75 of its size each way. For
                    // bounds x 10..30 the center is 20, deltaX is 15 and the visible range is
                    // 5..35, leaving a margin around the object.
                    double centerX = (bounds.getMinX() + bounds.getMaxX()) * 0.5;
                    double centerY = (bounds.getMinY() + bounds.getMaxY()) * 0.5;

                    double deltaX = bounds.getSizeX() * 0.75;
                    double deltaY = bounds.getSizeY() * 0.75;

                    // A flat extent gets 10% of the other one; e.g. a vertical line with deltaY 15
                    // gets deltaX 1.5. A point has both at 0 and keeps a zero-size box.
                    if(deltaX == 0.0)
                        deltaX = deltaY * 0.1;
                    if(deltaY == 0.0)
                        deltaY = deltaX * 0.1;

                    view.setBoxSystemArea(
                            centerX - deltaX, centerY - deltaY,
                            centerX + deltaX, centerY + deltaY,
                            0.0);

                    Graphics2D g2d = bi.createGraphics();
                    
                    LayerList layerList = new LayerList();
                    // A single layer selects this data set's model by the definition id that
                    // model2 shares.
                    layerList.add(new ModelLayer(
                            file.getDataSetName(),
                            definition.getId(),
                            null,
                            null,
                            null));
                    
                    RenderManager renderManager = RenderManager.createForView(view);
                    
                    renderManager.render(
                            dataSetUnit,
                            layerList,
                            new ViewGraphics(g2d));
                    
                    // The Graphics2D is released once drawing ends; it is skipped if render
                    // throws.
                    g2d.dispose();
                }
            }
        }
        catch(Exception e) {
            // Errors are only logged, and the label is still built with whatever was drawn so far.
            Message.printError("ShapeComboBoxRenderer",
                    e, "Error while draw an object in an image");
        }

        return OrbitComponents.createLabel(
                name,
                new ImageIcon(bi),
                10);
    }

    public static JLabel createChooseLabel() {
        JLabel lbl = OrbitComponents.createLabel(
                "<Choose Shape>",
                10);
        
        // A height of 24 matches the icon height, so the placeholder lines up with the shape
        // labels.
        Components.setPreferredHeight(lbl, 24);
        return lbl;
    }

    public final void clear() {
        this.cache.clear();
    }

    /**
     * Passing a null component removes the entry, so later lookups for that key show the not-found
     * label.
     */
    public final void set(Object key, JComponent comp) {
        if(comp == null) {
            this.cache.remove(key);
        } else {
            this.cache.put(key, comp);
        }
    }

    @Override
    public final Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean selected,
            boolean cellHasFocus)
    {
        // Values must be ShapeDataSet or null; any other type fails this cast.
        ShapeDataSet tagInfo = (ShapeDataSet) value;

        JComponent comp = cache.get(value);
        if(comp == null) {
            // On a cache miss, a new uncached label naming the value and the index is created on
            // every call.
            comp = OrbitComponents.createLabel("Not found: '" + value + "' (index:" + index + ")");
        }
        // Unselected cells always get a black foreground, whatever the list's own foreground is.
        comp.setBackground(selected ? list.getSelectionBackground() : list.getBackground());
        comp.setForeground(selected ? list.getSelectionForeground() : Color.black);

        // An active shape takes the focus color even when it is selected, overriding the selection
        // foreground.
        if(tagInfo != null && tagInfo.isActive()) {
            comp.setForeground(OrbitLookAndFeel.getFocusColor());
        }

        return comp;
    }
}
