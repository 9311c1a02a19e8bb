package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbitx.interactive.edit.function.AbstractEditFunction;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits each selected line into one line object per segment. The first segment stays the
 * object; the others are new objects of the same model with the same attributes.
 */
public final class ExplodeLineFunction extends AbstractEditFunction {

    /**
     * @param context the context of the function
     */
    public ExplodeLineFunction(EditFunctionContext context) {
        super(context, "ExplodeLine", "explode.line", "Explode into segments",
                "Split the selected lines into one line per segment", false);
    }

    @Override
    protected void start() {
        runEdit(() -> cutSelection("Explode into segments", false, ExplodeLineFunction::segments));
    }

    /** @return one piece per segment of all parts */
    static List<List<Part>> segments(SpatialObject geometry, List<Part> parts) {
        List<List<Part>> pieces = new ArrayList<List<Part>>();
        for (Part part : parts) {
            for (int i = 0; i < part.getSegmentCount(); i++) {
                Part segment = new Part(false);
                segment.coordinates.add(part.segmentStart(i));
                segment.coordinates.add(part.segmentEnd(i));
                List<Part> piece = new ArrayList<Part>();
                piece.add(segment);
                pieces.add(piece);
            }
        }
        return pieces;
    }
}
