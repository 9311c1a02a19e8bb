package com.torvibex.orbitx.interactive.construction.function;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Makes a construction line through two clicked points (mode 0), or a vertical (mode 1) or
 * horizontal (mode 2) construction line through one clicked point.
 */
public final class NewLineFunction extends ConstructionFunction {

    private final int mode;

    /**
     * @param group the group of the function
     * @param mode  0 through two points, 1 vertical, 2 horizontal
     */
    public NewLineFunction(ConstructionFunctionGroup group, int mode) {
        super(group, new String[] {"NewLine2Points", "NewLineVertical", "NewLineHorizontal"}[mode],
                new String[] {"line.new", "line.vertical", "line.horizontal"}[mode],
                new String[] {"Line through two points", "Vertical line", "Horizontal line"}[mode],
                new String[] {"Make a construction line through two points", "Make a vertical construction line",
                    "Make a horizontal construction line"}[mode], mode == 0 ? 2 : 1);
        this.mode = mode;
    }

    @Override
    protected void perform(List<Point2D.Double> clicked) {
        Point2D.Double p = clicked.get(0);
        if (mode == 0) {
            Point2D.Double q = clicked.get(1);
            addLine(p.x, p.y, q.x, q.y);
        } else if (mode == 1) {
            addLine(p.x, p.y, p.x, p.y + 1);
        } else {
            addLine(p.x, p.y, p.x + 1, p.y);
        }
    }
}
