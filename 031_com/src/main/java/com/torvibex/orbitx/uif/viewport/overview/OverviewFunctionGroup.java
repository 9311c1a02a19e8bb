package com.torvibex.orbitx.uif.viewport.overview;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.handles.HandleBoxManager;
import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.orbitx.uif.util.MouseDragBox;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

/**
 * The function of the overview: a click on the overview centers the main view on the clicked
 * position, a dragged box becomes the area of the main view.
 */
public final class OverviewFunctionGroup implements ViewportFunctionGroup {

    /** The name of the group */
    public static final String NAME = "OverviewFunctionGroup";

    /** The manager of the overview viewport */
    private ViewportFunctionManager overviewManager;
    /** The manager of the main viewport */
    private ViewportFunctionManager mainManager;
    /** The navigate function */
    private NavigateFunction navigateFunction;

    /**
     * Create the overview functions.
     * @param overviewManager - the manager of the overview viewport
     * @param mainManager - the manager of the main viewport
     */
    public OverviewFunctionGroup(ViewportFunctionManager overviewManager, ViewportFunctionManager mainManager) {
        this.overviewManager = overviewManager;
        this.mainManager = mainManager;
        this.navigateFunction = new NavigateFunction();
    }

    /** Get the function that is active on the overview. */
    public ViewportFunction getDefaultFunction() {
        return navigateFunction;
    }

    /** See {@link ViewportFunctionGroup#getManager()} */
    @Override
    public ViewportFunctionManager getManager() {
        return overviewManager;
    }

    /** See {@link ViewportFunctionGroup#getName()} */
    @Override
    public String getName() {
        return NAME;
    }

    /** See {@link ViewportFunctionGroup#getFunctions()} */
    @Override
    public ViewportFunction[] getFunctions() {
        return new ViewportFunction[] { navigateFunction };
    }

    /** See {@link ViewportFunctionGroup#setEnabled(boolean)} */
    @Override
    public void setEnabled(boolean enabled) {
        navigateFunction.setEnabled(enabled);
    }

    /** The overview edits nothing: always null. */
    @Override
    public DataSetEditor getDataSetEditor() {
        return null;
    }

    /** The overview shows no handle boxes: always null. */
    @Override
    public HandleBoxManager getHandleBoxManager() {
        return null;
    }

    /** The overview has no tool bar window: always null. */
    @Override
    public ChildWindow getToolBar() {
        return null;
    }

    /** See {@link ViewportFunctionGroup#close()} */
    @Override
    public void close() {
        navigateFunction.close();
    }

    /** This group has no display hotspot. */
    @Override
    public boolean hasDisplayHotspot() {
        return false;
    }

    /** Does nothing, as this group has no display hotspot. */
    @Override
    public void findDisplayHotspot(MouseEvent event) {
    }

    /** Does nothing, as this group has no display hotspot. */
    @Override
    public void doClickDisplayHotspot() {
    }

    /**
     * Moves the main view from the overview.
     */
    private final class NavigateFunction extends AbstractFunction implements MouseListener, MouseMotionListener {

        private I_ViewportComponent overviewComponent;
        private MouseDragBox dragBox;
        private boolean enabled = true;

        NavigateFunction() {
            overviewComponent = overviewManager.getViewportComponent();
            dragBox = new MouseDragBox(overviewComponent, Color.red);
            setActiveCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            overviewComponent.getComponent().addMouseListener(this);
            overviewComponent.getComponent().addMouseMotionListener(this);
        }

        @Override
        public ViewportFunctionGroup getGroup() {
            return OverviewFunctionGroup.this;
        }

        @Override
        public String getName() {
            return "Navigate";
        }

        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void close() {
            overviewComponent.getComponent().removeMouseListener(this);
            overviewComponent.getComponent().removeMouseMotionListener(this);
        }

        /** Return true if mouse events on the overview move the main view. */
        private boolean handles(MouseEvent e) {
            return enabled && overviewManager.isActiveFunction(this) && e.getButton() == MouseEvent.BUTTON1
                    && overviewComponent.getViewport().getViewDefinition().hasSystemArea();
        }

        /** Convert a component position of the overview to system coordinates of the main view. */
        private Coordinate toMainSystem(int x, int y) {
            Point2D.Double system = overviewComponent.componentToSystem(new Point2D.Double(x, y));
            ViewTransform transform = ViewTransform.create(overviewComponent.getViewDefinition().getCRS(),
                    mainManager.getViewDefinition().getCRS());
            return ViewTransform.dataSetToViewCoordinate(new Coord2dDouble(system.x, system.y), transform);
        }

        /** Render the main view with a changed view definition. */
        private void renderMain(I_Viewport mainViewport, ViewDefinition definition) {
            mainViewport.setViewDefinition(definition);
            mainManager.getViewportComponent().render();
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (!handles(e)) {
                return;
            }
            try {
                I_Viewport mainViewport = mainManager.getViewport();
                ViewDefinition definition = mainViewport.getViewDefinition();
                Coordinate center = toMainSystem(e.getX(), e.getY());
                if (!definition.hasSystemArea() || center == null) {
                    return;
                }
                CursorManager.setBusyCursor();
                definition.setPointSystemArea(center.getX(), center.getY(), definition.getScale(), definition.getOrientation());
                renderMain(mainViewport, definition);
            } catch (Exception x) {
                Message.printError("OverviewFunctionGroup", x, "Error while centering the view");
                CursorManager.clearBusyCursor();
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (handles(e)) {
                dragBox.mousePressed(e);
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (enabled && overviewManager.isActiveFunction(this)) {
                dragBox.mouseDragged(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (!handles(e)) {
                return;
            }
            int[] box = dragBox.mouseReleased(e);
            // A small box is a click, handled by mouseClicked.
            if (box == null || Math.abs(box[2] - box[0]) <= 3 || Math.abs(box[3] - box[1]) <= 3) {
                return;
            }
            try {
                I_Viewport mainViewport = mainManager.getViewport();
                ViewDefinition definition = mainViewport.getViewDefinition();
                Coordinate p1 = toMainSystem(box[0], box[1]);
                Coordinate p2 = toMainSystem(box[2], box[3]);
                if (p1 == null || p2 == null) {
                    return;
                }
                CursorManager.setBusyCursor();
                definition.setBoxSystemArea(p1.getX(), p1.getY(), p2.getX(), p2.getY(), definition.getOrientation());
                renderMain(mainViewport, definition);
            } catch (Exception x) {
                Message.printError("OverviewFunctionGroup", x, "Error while zooming the view");
                CursorManager.clearBusyCursor();
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            // Navigation starts with a press or click.
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // A box continues outside the overview.
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // Only drags draw a box.
        }
    }
}
