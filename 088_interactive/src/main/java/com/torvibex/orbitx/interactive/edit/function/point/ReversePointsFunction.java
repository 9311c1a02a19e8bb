package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbitx.interactive.edit.function.AbstractEditFunction;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;

import java.util.Collections;

/**
 * Reverses the direction of the selected objects: the vertices of every part in the opposite order.
 */
public final class ReversePointsFunction extends AbstractEditFunction {

    /**
     * @param context the context of the function
     */
    public ReversePointsFunction(EditFunctionContext context) {
        super(context, "ReversePoints", "point.reverse", "Reverse points", "Reverse the direction of the selected objects", false);
    }

    @Override
    protected void start() {
        runEdit(() -> editSelection("Reverse points", (wrapper, parts) -> {
            for (Part part : parts) {
                Collections.reverse(part.coordinates);
            }
            return parts;
        }));
    }
}
