package com.torvibex.orbitx.uif.measure;

import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunction;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Helpers of the 2D measure functions.
 */
public final class MeasureUtil {

    private MeasureUtil() {
    }

    /**
     * The position of a mouse event on the 2D viewport of a function group, in system coordinates.
     *
     * @param functionGroup The function group of the viewport
     * @param event         The mouse event on the viewport component
     * @param snap          true to snap the position with the snap manager
     * @return the position, null when the group has no viewport component
     */
    public static OPoint2D determinePoint(ViewportFunctionGroup functionGroup, MouseEvent event, boolean snap) {
        if (functionGroup == null || functionGroup.getManager() == null) {
            return null;
        }
        I_ViewportComponent component = functionGroup.getManager().getViewportComponent();
        if (component == null) {
            return null;
        }
        Point2D.Double system = PlacePointFunction.screenToSystem(component, event.getPoint(), snap);
        return new OPoint2D(system.x, system.y, false);
    }
}
