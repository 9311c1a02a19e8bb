package com.torvibex.orbit.core.legend.display;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * A line of a legend image: the icon of a model and its name. Lines are drawn one below the
 * other.
 */
public final class DisplayComponent {
    private static final double ICON_WIDTH = 24;
    private static final double ICON_HEIGHT = 16;
    private static final double GAP = 6;
    private static final double LINE_HEIGHT = 20;
    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 12);
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

    private final ModelDefinition model;
    private final LegendDisplayItem item;
    private final String label;

    private DisplayComponent(ModelDefinition model, LegendDisplayItem item, String label) {
        this.model = model;
        this.item = item;
        this.label = label;
    }

    /**
     * Makes the lines of the models of a legend, in the order of the definitions; models without
     * setup are left out.
     * @param legend the legend
     * @param models the model definitions
     * @return the lines
     */
    public static DisplayComponent[] create(Legend legend, ModelDefinition[] models) {
        ArrayList<DisplayComponent> components = new ArrayList<DisplayComponent>();
        if (legend == null || models == null)
            return new DisplayComponent[0];
        for (ModelDefinition model : models) {
            LegendSetup setup = legend.getForModel(model.getId());
            if (setup == null)
                continue;
            LegendDisplayFactory.checkDisplay(model, setup);
            components.add(new DisplayComponent(model, setup.getDisplayItem(), model.getUserName()));
        }
        return components.toArray(new DisplayComponent[0]);
    }

    /* The width of the line: icon, gap and label. */
    private double getWidth() {
        double text = label == null || label.length() == 0 ? 0 : FONT.getStringBounds(label, CONTEXT).getWidth();
        return ICON_WIDTH + GAP + text;
    }

    /**
     * @param components the lines
     * @return the width and height of the image holding them, {width, height}
     */
    public static double[] getSize(DisplayComponent[] components) {
        double width = 0;
        for (DisplayComponent component : components)
            width = Math.max(width, component.getWidth());
        return new double[] {width, LINE_HEIGHT * components.length};
    }

    /**
     * Draws the line at an offset, and moves the offset down to the next line.
     * @param graphics the graphics
     * @param offset the top left of the line, moved down
     * @param textColor the color of the label
     */
    public void render(ViewGraphics graphics, Point2D.Double offset, Color textColor) {
        double top = offset.y + (LINE_HEIGHT - ICON_HEIGHT) / 2;
        DisplayIconRenderer.render(item, model, graphics, offset.x, top, ICON_WIDTH, ICON_HEIGHT);
        if (label != null && label.length() > 0) {
            graphics.setColor(textColor);
            graphics.setFont(FONT);
            TextLayout layout = new TextLayout(label, FONT, CONTEXT);
            double baseline = offset.y + (LINE_HEIGHT + layout.getAscent() - layout.getDescent()) / 2;
            graphics.drawText(null, offset.x + ICON_WIDTH + GAP, baseline, 0, layout);
        }
        offset.y += LINE_HEIGHT;
    }
}
