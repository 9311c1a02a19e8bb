/*
 * Copies one clicked segment of a selected object into a new line. A click asks findSegment for
 * the hit segment and passes segmentOf it to addLines. paint repeats the same lookup at the mouse
 * position on every repaint to highlight the segment under the cursor.
 */
package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a new line from the segment of a selected object that the user clicks.
 */
public final class DuplicateSegmentFunction extends SegmentFunction {

    /**
     * @param context the context of the function
     */
    public DuplicateSegmentFunction(EditFunctionContext context) {
        super(context, "DuplicateSegment", "segment.duplicate", "Duplicate segment",
                "Make a new line from a segment of the selected object");
    }

    @Override
    protected void clicked(Point2D.Double point, MouseEvent e) throws Exception {
        Hit hit = findSegment(point);
        // A click that hits no segment does nothing.
        if (hit != null) {
            List<Part> lines = new ArrayList<Part>();
            lines.add(segmentOf(hit));
            addLines("Duplicate segment", hit.wrapper, lines);
        }
    }

    @Override
    protected void paint(Graphics2D g, AffineTransform toRender) {
        // Before the mouse has moved there is no position, so nothing is drawn.
        Hit hit = mouse == null ? null : findSegment(mouse);
        if (hit != null) {
            drawSegment(g, toRender, hit);
        }
    }
}
