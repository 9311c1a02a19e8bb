package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbitx.interactive.edit.function.AbstractEditFunction;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry;

/**
 * Merges the parts of each selected object: the rings of an area become their union, the parts
 * of a line are joined where their ends meet (within the point distance).
 */
public final class MergePartsFunction extends AbstractEditFunction {

    /**
     * @param context the context of the function
     */
    public MergePartsFunction(EditFunctionContext context) {
        super(context, "MergeParts", "part.merge", "Merge parts", "Merge the parts of the selected objects", false);
    }

    @Override
    protected void start() {
        double tolerance = context.getDistancePoint();
        runEdit(() -> editSelection("Merge parts", (wrapper, parts) -> {
            int geometry = wrapper.getModelDefinition().getSpatialGeometry();
            if (parts.size() < 2 || geometry == ModelDefinition.POINT) {
                return null;
            }
            if (geometry == ModelDefinition.AREA) {
                return EditGeometry.fromArea(EditGeometry.toArea(parts), parts.get(0).coordinates.get(0));
            }
            return EditGeometry.joinLines(parts, tolerance);
        }));
    }
}
