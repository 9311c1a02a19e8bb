package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbitx.interactive.edit.function.AbstractEditFunction;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits each selected object with several parts into one object per part (an area keeps its
 * holes with the ring around them). The first piece stays the object; the others are new
 * objects of the same model with the same attributes.
 */
public final class ExplodeFunction extends AbstractEditFunction {

    /**
     * @param context the context of the function
     */
    public ExplodeFunction(EditFunctionContext context) {
        super(context, "Explode", "explode", "Explode", "Split the selected objects into one object per part", false);
    }

    @Override
    protected void start() {
        runEdit(() -> cutSelection("Explode", false, ExplodeFunction::pieces));
    }

    /** @return one piece per part; an area piece per outer ring with its holes */
    static List<List<Part>> pieces(SpatialObject geometry, List<Part> parts) {
        if (geometry instanceof SpatialArea) {
            return EditGeometry.groupRings(parts);
        }
        List<List<Part>> pieces = new ArrayList<List<Part>>();
        for (Part part : parts) {
            List<Part> piece = new ArrayList<Part>();
            piece.add(part);
            pieces.add(piece);
        }
        return pieces;
    }
}
