/*
 * start reads the selected construction line and, if one exists, applies its reflection to the
 * selection in one edit; without a line nothing happens.
 */
package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbitx.interactive.edit.function.AbstractEditFunction;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;

import java.awt.geom.AffineTransform;

/**
 * Mirrors the selected objects in the selected construction line.
 */
public final class FlipFunction extends AbstractEditFunction {

    /**
     * @param context the context of the function
     */
    public FlipFunction(EditFunctionContext context) {
        super(context, "ConstructionLineFlip", "flip", "Flip", "Mirror the selected objects in the construction line", false);
    }

    @Override
    protected void start() {
        OLine2D line = constructionLine();
        if (line == null) {
            return;
        }
        runEdit(() -> transformSelection("Flip", mirror(line)));
    }

    /** @return the reflection in a line */
    static AffineTransform mirror(OLine2D line) {
        // Reflection in a line at angle θ through the origin is the matrix [cos 2θ, sin 2θ; sin
        // 2θ, -cos 2θ]; the angle is used as radians, as Math.cos needs.
        double a = 2 * line.getAngle();
        double px = line.getPoint0().getX(), py = line.getPoint0().getY();
        // The point is moved so point0 is the origin, reflected, then moved back, keeping the line
        // fixed. Example: horizontal line through (0,5) takes (3,8) to (3,3), (3,-3), then (3,2).
        AffineTransform t = AffineTransform.getTranslateInstance(px, py);
        t.concatenate(new AffineTransform(Math.cos(a), Math.sin(a), Math.sin(a), -Math.cos(a), 0, 0));
        t.concatenate(AffineTransform.getTranslateInstance(-px, -py));
        return t;
    }
}
