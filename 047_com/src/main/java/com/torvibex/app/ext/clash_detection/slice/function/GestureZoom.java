/*
 * Zooms the slice viewer with the mouse wheel by scaling the pixel size of a free-moving parallel
 * view. The view origin is shifted so the point under the pivot pixel stays in place. The wheel
 * handler pivots on the mouse position, and the three-argument overload pivots on the raster
 * centre.
 */
package com.torvibex.app.ext.clash_detection.slice.function;

import com.torvibex.app.ext.clash_detection.slice.SliceViewer;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseWheelRoll;

import java.awt.event.MouseWheelEvent;

public final class GestureZoom extends MouseWheelRoll {
    private PositionShapeFunction positionShapeFunction;
    private SliceViewer sliceViewer;

    public GestureZoom(PositionShapeFunction positionShapeFunction, SliceViewer sliceViewer) {
        this.sliceViewer = sliceViewer;
        this.positionShapeFunction = positionShapeFunction;
    }

    @Override
    public final String getName() {
        return "Zoom";
    }

    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final void mouseWheelMoved(MouseWheelEvent evt) {
        //If the textfield is visible => don't do anything
        if (this.positionShapeFunction.isTextfieldVisible()) {
            return;
        }
        // control = horizontal
        if (evt.isControlDown()) {
            return;
        }
        // shift = vertical
        if (evt.isShiftDown()) {
            return;
        }
        // Ignored while a text field is open or when Ctrl or Shift is held.
        zoom(this.sliceViewer.getViewer(), evt.getWheelRotation(), false, evt.getX(), evt.getY());
    }

    /**
     * With the pivot at the raster centre, the offset computed in the main overload is zero, so
     * only the scale changes.
     */
    public static void zoom(Viewer viewer, int amount, boolean animation) {
        ViewProjection viewProjection = viewer.getViewComponent().getDisplayViewProjection();
        int cx = viewProjection.getRaster().getWidth() / 2;
        int cy = viewProjection.getRaster().getHeight() / 2;
        zoom(viewer, amount, animation, cx, cy);
    }

    public static void zoom(Viewer viewer, int amount, boolean animation, int pivotX, int pivotY) {
        // A zero rotation leaves the view untouched.
        if (amount == 0) {
            return;
        }
        // compute factor, currently a fixed % of 10%
        double factor = 1.0 + Math.abs(amount) / 10.0;
        // get the inverse
        if (amount > 0) {
            // For example, amount 1 gives 1.1, inverted to about 0.909, which shrinks the pixel
            // size and zooms in. Amount -3 gives 1.3, which enlarges it and zooms out.
            factor = 1.0 / factor;
        }
        // The viewer's inverse-zoom setting swaps the two wheel directions.
        if (viewer.isInverseZoom()) {
            factor = 1.0 / factor;
        }
        // get current view
        ViewProjection view = viewer.getViewComponent().getDisplayViewProjection();
        // Perspective or fixed viewers are not zoomed at all.
        if (viewer.isFreeMoving() && viewer.isParallelProjection()) {
            ViewRasterParallel raster = (ViewRasterParallel) view.getRaster();
            double size = raster.getPixelSize();
            double newSize = size * factor;
            //Center of the viewer
            int cx = view.getRaster().getWidth() / 2;
            int cy = view.getRaster().getHeight() / 2;
            // Moves the origin by the world distance the pivot would otherwise drift. With size
            // 1.0, newSize about 0.909 and a pivot 100 px right of centre, the shift is about 9.1
            // units. The y term is negated because pixel rows run opposite to view y.
            OPoint3D viewPos = new OPoint3D((size - newSize) * (pivotX - cx), -(size - newSize) * (pivotY - cy), 0, true);
            view.viewToWorld(viewPos, viewPos);
            try {
                viewer.setViewPosition(null, viewPos, viewer.getViewPan(), viewer.getViewTilt(), viewer.getViewRoll(), newSize, true);
            } catch (Exception e) {
                Message.printError("GestureZoom",e, "Error while zooming");
            }
        }
    }

}
