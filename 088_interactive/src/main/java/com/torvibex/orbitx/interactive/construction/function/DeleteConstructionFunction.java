/*
 * Removes construction objects from the construction dataset by a fixed mode, then clears the
 * group's selection of whatever kind was removed so no deleted object stays selected. It needs no
 * clicks, so the base class calls perform as soon as the action fires and reports the change
 * afterwards.
 */
package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbitx.interactive.construction.Circles;
import com.torvibex.orbitx.interactive.construction.Lines;
import com.torvibex.orbitx.interactive.construction.Points;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Deletes constructions: the selected points (mode 0), all points (1), the selected line or
 * circle (2), or all lines and circles (3).
 */
public final class DeleteConstructionFunction extends ConstructionFunction {

    /**
     * Set once in the constructor; it indexes the four text arrays and picks the branch in
     * perform.
     */
    private final int mode;

    /**
     * @param group the group of the function
     * @param mode  0 selected points, 1 all points, 2 selected line or circle, 3 all lines and circles
     */
    public DeleteConstructionFunction(ConstructionFunctionGroup group, int mode) {
        // Mode must be 0 to 3, or the array lookup throws before the object exists; zero clicks
        // makes the function work at once instead of waiting on the map.
        super(group, NAMES[mode], IDS[mode], LABELS[mode], TOOL_TIPS[mode], 0);
        this.mode = mode;
    }

    private static final String[] NAMES = {"DeleteConstructionPoint", "DeleteAllConstructionPoints",
        "DeleteConstructionLine", "DeleteAllConstructionLines"};
    private static final String[] IDS = {"point.delete", "point.deleteall", "line.delete", "line.deleteall"};
    private static final String[] LABELS = {"Delete selected points", "Delete all points",
        "Delete selected line", "Delete all lines"};
    private static final String[] TOOL_TIPS = {"Delete the selected construction points", "Delete all construction points",
        "Delete the selected construction line or circle", "Delete all construction lines and circles"};

    @Override
    protected void perform(List<Point2D.Double> clicked) {
        switch (mode) {
            case 0:
                List<ObjectReference> points = group.getSelectedPoints();
                if (points != null) {
                    dataSet().removeObjects(Points.TYPE, points.toArray(new ObjectReference[0]));
                }
                // Cleared even when nothing was selected, so the group always ends with no
                // selected points.
                group.clearSelectedPoints();
                break;
            case 1:
                dataSet().removeAllObjects(Points.TYPE);
                group.clearSelectedPoints();
                break;
            case 2:
                // Line and circle are checked separately, so when both are selected both are
                // removed in one run.
                if (group.getSelectedLine() != null) {
                    dataSet().removeObjects(Lines.TYPE, new ObjectReference[] {group.getSelectedLine()});
                    group.clearSelectedLine();
                }
                if (group.getSelectedCircle() != null) {
                    dataSet().removeObjects(Circles.TYPE, new ObjectReference[] {group.getSelectedCircle()});
                    group.clearSelectedCircle();
                }
                break;
            default:
                // Both types go in one call, joined with a bitwise or.
                dataSet().removeAllObjects(Lines.TYPE | Circles.TYPE);
                group.clearSelectedLine();
                group.clearSelectedCircle();
                break;
        }
    }
}
