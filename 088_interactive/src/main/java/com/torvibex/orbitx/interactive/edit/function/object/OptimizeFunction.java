package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbitx.interactive.edit.function.AbstractEditFunction;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes the vertices of the selected objects that add nothing: repeated vertices and those
 * within the point distance of the line through the vertices kept around them.
 */
public final class OptimizeFunction extends AbstractEditFunction {

    /**
     * @param context the context of the function
     */
    public OptimizeFunction(EditFunctionContext context) {
        super(context, "Optimize", "optimize", "Optimize points",
                "Remove the vertices within the point distance of the line of their neighbours", false);
    }

    @Override
    protected void start() {
        double tolerance = context.getDistancePoint();
        runEdit(() -> editSelection("Optimize points", (wrapper, parts) -> {
            if (wrapper.getModelDefinition().getSpatialGeometry() == 0) {
                return null;
            }
            List<Part> result = new ArrayList<Part>();
            for (Part part : parts) {
                result.add(EditGeometry.simplify(part, tolerance));
            }
            return result;
        }));
    }
}
