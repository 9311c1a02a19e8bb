package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbitx.interactive.edit.function.AbstractEditFunction;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

/**
 * Squares the selected lines and areas: every segment becomes parallel or at right angles to a
 * direction, that of the longest segment of each object (mode 0) or that of the selected
 * construction line (mode 1; without one, the longest segment).
 */
public final class SquareFunction extends AbstractEditFunction {

    private final int mode;

    /**
     * @param context the context of the function
     * @param mode    0 square to the longest segment, 1 square to the construction line
     */
    public SquareFunction(EditFunctionContext context, int mode) {
        super(context, mode == 0 ? "Square" : "SquareCLN", mode == 0 ? "square" : "square.construction",
                mode == 0 ? "Square" : "Square to construction line",
                mode == 0 ? "Square the selected objects" : "Square the selected objects to the construction line", false);
        this.mode = mode;
    }

    /** @return the button of the function */
    @Override
    public JButton getButton() {
        return (JButton) super.getButton();
    }

    @Override
    protected void start() {
        OLine2D line = mode == 1 ? constructionLine() : null;
        runEdit(() -> editSelection(getStartAction().getLabel(), (wrapper, parts) -> square(wrapper, parts, line)));
    }

    /** Square the parts of an object (in dataset coordinates, angles taken in the view). */
    private List<Part> square(ObjectWrapper wrapper, List<Part> parts, OLine2D line) {
        if (wrapper.getModelDefinition().getSpatialGeometry() == 0) {
            return null;
        }
        double angle;
        if (line != null && sameCoordinates(wrapper.getDataSet())) {
            angle = line.getAngle();
        } else {
            angle = longestDirection(parts);
        }
        List<Part> squared = new ArrayList<Part>();
        for (Part part : parts) {
            squared.add(EditGeometry.square(part, angle));
        }
        return squared;
    }

    /** @return the direction of the longest segment of parts (radians) */
    static double longestDirection(List<Part> parts) {
        double best = -1;
        double angle = 0;
        for (Part part : parts) {
            for (int i = 0; i < part.getSegmentCount(); i++) {
                Coordinate a = part.segmentStart(i), b = part.segmentEnd(i);
                double length = Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
                if (length > best) {
                    best = length;
                    angle = Math.atan2(b.getY() - a.getY(), b.getX() - a.getX());
                }
            }
        }
        return angle;
    }
}
