package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.List;

/**
 * Merges the selected objects like {@link MergeFunction} and dissolves the borders between them:
 * areas become their union, lines are joined where their ends meet.
 */
public final class MergeAndDissolveFunction extends AbstractMergeFunction {

    /**
     * @param context the context of the function
     */
    public MergeAndDissolveFunction(EditFunctionContext context) {
        super(context, "MergeAndDissolve", "merge.dissolve", "Merge and dissolve",
                "Merge the selected objects and dissolve the borders between them");
    }

    @Override
    protected void start() {
        runEdit(() -> merge("Merge and dissolve", true));
    }

    /**
     * Dissolve the borders between merged objects.
     *
     * @param like      the kind of geometry
     * @param objects   the parts of each merged object
     * @param tolerance the distance within which line ends meet
     * @return the union of the areas (each object with its own holes), or the joined lines
     *         (points are left as they are)
     */
    static List<Part> dissolve(SpatialObject like, List<List<Part>> objects, double tolerance) {
        List<Part> parts = new ArrayList<Part>();
        for (List<Part> object : objects) {
            parts.addAll(object);
        }
        if (like instanceof SpatialArea && !parts.isEmpty()) {
            /* Overlapping objects join: the union of the objects, not of all their rings. */
            Area union = new Area();
            for (List<Part> object : objects) {
                union.add(EditGeometry.toArea(object));
            }
            return EditGeometry.fromArea(union, parts.get(0).coordinates.get(0));
        }
        if (like instanceof SpatialLine) {
            return EditGeometry.joinLines(parts, tolerance);
        }
        return parts;
    }
}
