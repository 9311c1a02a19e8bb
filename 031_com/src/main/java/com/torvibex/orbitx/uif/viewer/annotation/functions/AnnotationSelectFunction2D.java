/*
 * Lets the user pick an annotation on the 2D map with the mouse. Between activate and deactivate
 * this instance listens to the map component: each move asks the shared select context to look up
 * the annotation at the pointer, sets a hand cursor while the context holds a selection and
 * repaints. A left click repeats the lookup at the click point and selects what it finds. Leaving
 * the map or deactivating clears the context's pending selection.
 */
package com.torvibex.orbitx.uif.viewer.annotation.functions;

import com.torvibex.orbitx.uif.viewer.measure2.select.MeasureSelectContext2D;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

/**
 * Viewport function that selects annotations on the 2D map: the annotation under the mouse is
 * looked up on every move, and a left click selects it.
 */
public final class AnnotationSelectFunction2D extends AbstractFunction implements MouseListener, MouseMotionListener {

    public static final String NAME = "Annotation Select 2D";

    private final ViewportFunctionGroup viewportGroup;
    private final I_ViewportComponent viewportComponent;
    private final MeasureSelectContext2D context;

    /**
     * @param viewportGroup     The function group of the 2D map
     * @param viewportComponent The 2D map
     * @param context           Finds and selects the annotation under the mouse
     */
    public AnnotationSelectFunction2D(ViewportFunctionGroup viewportGroup, I_ViewportComponent viewportComponent,
                                      MeasureSelectContext2D context) {
        this.viewportGroup = viewportGroup;
        this.viewportComponent = viewportComponent;
        this.context = context;
    }

    @Override
    public ViewportFunctionGroup getGroup() {
        return viewportGroup;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void activate() {
        viewportComponent.getComponent().addMouseListener(this);
        viewportComponent.getComponent().addMouseMotionListener(this);
    }

    @Override
    public void deactivate() {
        viewportComponent.getComponent().removeMouseListener(this);
        viewportComponent.getComponent().removeMouseMotionListener(this);
        // Clearing after the listeners are removed means no later move event can put a selection
        // back into the context.
        context.clearMeasureSelectionOnMap2D();
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        context.tryToMeasureSelectOnMap2D(event.getPoint());
        // The cursor follows the context's state right after the lookup, so it turns back to the
        // default one as soon as the pointer leaves every annotation.
        viewportComponent.getComponent().setCursor(Cursor.getPredefinedCursor(
                context.hasMeasureSelectionOnMap2D() ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        viewportComponent.getComponent().repaint();
    }

    @Override
    public void mouseDragged(MouseEvent event) {
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        if (!SwingUtilities.isLeftMouseButton(event)) {
            return;
        }
        // The lookup is repeated at the click point rather than reusing the last move's result,
        // because mouseExited may have cleared it or the click may land where no move was
        // reported.
        context.tryToMeasureSelectOnMap2D(event.getPoint());
        if (context.hasMeasureSelectionOnMap2D()) {
            context.doMeasureSelectOnMap2D();
        }
    }

    @Override
    public void mouseExited(MouseEvent event) {
        // Without this clear, the last annotation under the pointer would stay selected and drawn
        // after the mouse left the map.
        context.clearMeasureSelectionOnMap2D();
        viewportComponent.getComponent().repaint();
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mousePressed(MouseEvent event) {
    }

    @Override
    public void mouseReleased(MouseEvent event) {
    }
}
