package com.torvibex.orbitx.uif.viewer.annotation.functions;

import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.select.MeasureSelectContext3D;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.mouse.MouseClick;
import com.torvibex.tool.mouse.MouseGesture;
import com.torvibex.tool.mouse.MouseMove;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Viewer function that selects annotations in the 3D viewers: the annotation under the mouse is
 * looked up on every move, and a left click selects it. The viewers can still be panned.
 */
public final class AnnotationSelectFunction3D extends AbstractFunction {

    public static final String NAME = "Annotation Select 3D";

    private final ViewerGroup viewerGroup;
    private final ViewportFunctionGroup viewportGroup;
    private final MeasureSelectContext3D context;

    /**
     * @param viewerGroup   The viewers the function is active in
     * @param viewportGroup The function group of the function
     * @param context       Finds and selects the annotation under the mouse
     */
    public AnnotationSelectFunction3D(ViewerGroup viewerGroup, ViewportFunctionGroup viewportGroup,
                                      MeasureSelectContext3D context) {
        this.viewerGroup = viewerGroup;
        this.viewportGroup = viewportGroup;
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

    /**
     * Install the select gestures, with the pan gestures of the viewer, on every viewer.
     */
    @Override
    public void activate() {
        for (MapViewer viewer : viewerGroup.getViewers()) {
            viewer.getViewComponent().getMouseController().clearGestures();
            viewer.getViewComponent().getMouseController().addGesture(new SelectMove(viewer));
            PanFunction3D panFunction = (PanFunction3D) viewer.getViewFunctionManager()
                    .findFunctionByClassName(PanFunction3D.class.getName());
            if (panFunction != null) {
                for (MouseGesture gesture : panFunction.getBasicGestures(true)) {
                    viewer.getViewComponent().getMouseController().addGesture(gesture);
                }
            }
            viewer.getViewComponent().getMouseController().addGesture(new SelectClick(viewer));
        }
    }

    @Override
    public void deactivate() {
        context.clearMeasureSelection();
        super.deactivate();
    }

    /**
     * Active while it is the active function of the first viewer; an empty group is inactive.
     */
    @Override
    public boolean isActive() {
        MapViewer[] viewers = viewerGroup.getViewers();
        return viewers.length > 0 && viewers[0].getActiveFunction() == this;
    }

    /* Looks up the annotation under the mouse, shown with the hand cursor. */
    private final class SelectMove extends MouseMove {
        private final MapViewer viewer;

        SelectMove(MapViewer viewer) {
            this.viewer = viewer;
        }

        @Override
        public String getName() {
            return "AnnotationSelectMove";
        }

        @Override
        public boolean isActive() {
            return AnnotationSelectFunction3D.this.isActive();
        }

        @Override
        public void mouseMoved(MouseEvent event) {
            context.tryToMeasureSelect(viewer, event.getPoint());
            viewer.getViewComponent().getComponent().setCursor(Cursor.getPredefinedCursor(
                    context.hasMeasureSelection() ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            viewer.getViewComponent().getComponent().repaint();
        }

        @Override
        public void mouseExited(MouseEvent event) {
            context.clearMeasureSelection();
            viewer.getViewComponent().getComponent().repaint();
        }
    }

    /* Selects the annotation under the mouse with a left click. */
    private final class SelectClick extends MouseClick {
        private final MapViewer viewer;

        SelectClick(MapViewer viewer) {
            this.viewer = viewer;
        }

        @Override
        public String getName() {
            return "AnnotationSelectClick";
        }

        @Override
        public boolean isActive() {
            return AnnotationSelectFunction3D.this.isActive();
        }

        @Override
        public boolean acceptsClick(MouseEvent event) {
            return SwingUtilities.isLeftMouseButton(event);
        }

        @Override
        public void mouseClicked(MouseEvent event) {
            context.tryToMeasureSelect(viewer, event.getPoint());
            if (context.hasMeasureSelection()) {
                context.doMeasureSelect();
            }
        }
    }
}
