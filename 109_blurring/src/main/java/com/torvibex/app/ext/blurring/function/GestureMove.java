/*
 * Handles mouse movement for the blur tool. While a new region is being drawn, it stretches a
 * rectangle from the first pressed photo point, projected into view coordinates, to the cursor,
 * then re-renders. Otherwise it queries the manager for a resize spot, a movable region or a
 * region interior under the cursor, and sets the function's default cursor to match. Each manager
 * query catches exceptions, reports them through Message, and falls back to null or false.
 */
package com.torvibex.app.ext.blurring.function;

import com.torvibex.app.ext.blurring.manager.BlurringManager;
import com.torvibex.app.ext.blurring.objects.BlurRegion;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseMove;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

final class GestureMove extends MouseMove {
    /** The option in which the gesture is used */
    private BlurFunction function;
    /** The viewer used in this program */
    private Viewer viewer;
    /** A cross hair cursor */
    private Cursor crosshairCursor;
    /** A cursor representing the fact that the mouse is inside the polygon */
    private Cursor insideCursor;
    /** Cursor used to resize the polygon */
    private Cursor resizeCursor;
    /** Cursor used to move the polygon */
    private Cursor moveCursor;

    /**
     * The cursors are created once here, so isResize can recognise the resize cursor by reference.
     */
    public GestureMove(BlurFunction function, Viewer viewer) {
        this.function = function;
        this.viewer = viewer;
        crosshairCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
        insideCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        resizeCursor = CursorFactory.create("cursor_an_move_vertex_handle.gif", new Cursor(Cursor.DEFAULT_CURSOR), "Blur Resize");
        moveCursor = new Cursor(Cursor.MOVE_CURSOR);
    }

    @Override
    public final String getName() {
        return "Move";
    }

    /**
     * Always returns true, whatever the state of the function or the viewer.
     */
    public final boolean isActive() {
        return true;
    }

    /**
     * Compares by reference, so this is true only while the function holds the exact resizeCursor
     * instance set by mouseMoved.
     */
    public final boolean isResize() {
        if (function.getDefaultCursor() == resizeCursor) {
            return true;
        }
        return false;
    }

    public final BlurringManager getBlurringManager() {
        return function.getBlurringManager();
    }

    /**
     * Check if a new blur-region has begun to be drawn.
     */
    private BlurRegion fetchNewBlurRegion() {
        // Any exception is reported and treated the same as no region being drawn.
        try {
            return getBlurringManager().getNewBlurRegion(viewer);
        } catch (Exception ex) {
            Message.printError(this.getClass().getSimpleName(), ex, "Error while check drawibng new blur-region");
        }
        return null;
    }

    /**
     * Check if the mouse is over an existing blur-region.
     */
    private boolean isInsideBlurRegion(Point point) {
        try {
            if (getBlurringManager().insideBlurRegion(viewer, point) != null) {
                return true;
            }
        } catch (Exception ex) {
            Message.printError(this.getClass().getSimpleName(), ex, "Error while check inside blur-region");
        }
        return false;
    }

    /**
     * Check if a blur-region can be resized.
     */
    private boolean canResizeBlurRegion(Point point) {
        try {
            // A non-null result from the manager counts as resizable; an exception counts as not
            // resizable.
            if (getBlurringManager().resizeBlurRegion(viewer, point, this.function) != null) {
                return true;
            }
        } catch (Exception ex) {
            Message.printError(this.getClass().getSimpleName(), ex, "Error while check resize blur-region");
        }
        return false;
    }

    /**
     * Check if a blur-region can be moved.
     */
    private boolean canMoveBlurRegion(Point point) {
        try {
            if (getBlurringManager().moveBlurRegion(viewer, point, this.function) != null) {
                return true;
            }
        } catch (Exception ex) {
            Message.printError(this.getClass().getSimpleName(), ex, "Error while check move blur-region");
        }
        return false;
    }

    public final void mouseMoved(MouseEvent e) {
        // A non-null region means a drawing gesture is in progress, so movement resizes the new
        // rectangle instead of updating the cursor.
        BlurRegion newEnvelop = fetchNewBlurRegion();
        if (newEnvelop != null) {
            int newx = e.getX();
            int newy = e.getY();
            try {
                ViewProjection display = viewer.getViewComponent().getDisplayViewProjection();
                Point start = getBlurringManager().getFirstPressedNewPointOnPhoto();
                ViewProjection surceProjection = getBlurringManager().getPhotoProjection(viewer);
                // The start point is stored in photo coordinates and is converted through the
                // photo and display projections so it matches the mouse event's view coordinates.
                Point topLeft = BlurringManager.photoToView(start, surceProjection, display);
                // If the point cannot be projected, nothing is redrawn for this move.
                if (topLeft != null) {
                    int oldx = topLeft.x;
                    int oldy = topLeft.y;
                    // Taking min and max keeps width and height non-negative whatever the drag
                    // direction. For example, start (100,80) and mouse (40,120) give the rectangle
                    // x=40, y=80, width 60, height 40.
                    int xMin = Math.min(oldx, newx);
                    int xMax = Math.max(oldx, newx);
                    int yMin = Math.min(oldy, newy);
                    int yMax = Math.max(oldy, newy);
                    Rectangle blurRegion = new Rectangle(xMin, yMin, xMax - xMin, yMax - yMin);

                    getBlurringManager().createNewBlurRegion(viewer, display, blurRegion, null);
                    viewer.getViewComponent().render(true);
                }
            } catch (Exception ex) {
                Message.printError(this.getClass().getSimpleName(), ex, "Error while create new blur region");
            }
        } else {
            Point point = e.getPoint();
            // The order of checks sets priority: resize beats move, move beats inside, and the
            // crosshair is the fallback.
            if (this.canResizeBlurRegion(point)) {
                this.function.setDefaultCursor( resizeCursor);
            } else if (this.canMoveBlurRegion(point)) {
                this.function.setDefaultCursor( moveCursor);
            }else if (this.isInsideBlurRegion(point)) {
            	this.function.setDefaultCursor( insideCursor);
            } else {
            	this.function.setDefaultCursor( crosshairCursor);
            }
        }
        // Runs after both branches, so the view picks up whatever default cursor was just chosen.
        viewer.getViewComponent().resetCursor();
        
    }
}
