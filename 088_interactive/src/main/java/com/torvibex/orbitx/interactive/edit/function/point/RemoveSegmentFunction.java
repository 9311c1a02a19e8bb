/*
 * A click finds the segment under the mouse and, when its object has line geometry, calls
 * editObject to replace the hit part with the pieces split returns. A closed part gives one open
 * part that starts at the end vertex of the removed segment and runs round to its start vertex. An
 * open part gives the vertices before and after the segment, dropping any piece with fewer than
 * two vertices. paint highlights the segment under the mouse.
 */
package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;
import com.torvibex.orbitx.interactive.edit.function.InteractiveEditFunction;
import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Removes the segment of a selected line that the user clicks: the part is split in two there
 * (a closed part is opened there instead).
 */
public final class RemoveSegmentFunction extends InteractiveEditFunction {

    /**
     * @param context the context of the function
     */
    public RemoveSegmentFunction(EditFunctionContext context) {
        super(context, "RemoveSegment", "segment.remove", "Remove segment", "Remove a segment of the selected line", false, null);
    }

    @Override
    protected void clicked(Point2D.Double point, MouseEvent e) throws Exception {
        Hit hit = findSegment(point);
        if (hit == null) {
            return;
        }
        // The segment may belong to an area, which is refused here.
        if (hit.wrapper.getModelDefinition().getSpatialGeometry() != ModelDefinition.LINE) {
            Message.printWarning(getName(), "Segments can be removed from lines only");
            return;
        }
        editObject("Remove segment", hit.wrapper, (wrapper, parts) -> {
            parts.addAll(hit.part + 1, split(parts.remove(hit.part), hit.index));
            return parts;
        });
    }

    /** @return the pieces of a part without one segment */
    static List<Part> split(Part part, int segment) {
        List<Part> pieces = new ArrayList<Part>();
        int n = part.coordinates.size();
        if (part.closed) {
            Part opened = new Part(false);
            // i runs from 1 to n, so the opened part starts after the segment and ends on its
            // first vertex. With n=4 and segment 1, the order is 2,3,0,1.
            for (int i = 1; i <= n; i++) {
                opened.coordinates.add(part.coordinates.get((segment + i) % n));
            }
            pieces.add(opened);
            return pieces;
        }
        Part before = new Part(false);
        // before holds vertices 0..segment and after holds segment+1..n-1. With n=5 and segment 0,
        // before is [0] and after is [1..4].
        before.coordinates.addAll(part.coordinates.subList(0, segment + 1));
        Part after = new Part(false);
        after.coordinates.addAll(part.coordinates.subList(segment + 1, n));
        for (Part piece : new Part[] {before, after}) {
            // A one-vertex piece is dropped. For a two-vertex part both pieces go, so the list is
            // empty.
            if (piece.coordinates.size() >= 2) {
                pieces.add(piece);
            }
        }
        return pieces;
    }

    @Override
    protected void paint(Graphics2D g, AffineTransform toRender) {
        Hit hit = mouse == null ? null : findSegment(mouse);
        if (hit != null) {
            drawSegment(g, toRender, hit);
        }
    }
}
