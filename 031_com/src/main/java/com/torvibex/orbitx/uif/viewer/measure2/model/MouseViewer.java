package com.torvibex.orbitx.uif.viewer.measure2.model;

import com.torvibex.orbitx.uif.viewer.ViewerComponent;

import java.awt.Point;

/**
 * The mouse of one viewer for the measure overlay: its last position in the viewer (null when the
 * mouse is outside) and whether this viewer is the one the mouse is in.
 */
public class MouseViewer {

    private final ViewerComponent viewer;
    private Point mouse;
    private boolean active;

    /**
     * @param viewer The viewer
     */
    public MouseViewer(ViewerComponent viewer) {
        this.viewer = viewer;
    }

    /** @return the viewer */
    public ViewerComponent getViewer() {
        return viewer;
    }

    /** @return the last mouse position in the viewer, null when unknown */
    public Point getMouse() {
        return mouse;
    }

    /** @param mouse the mouse position in the viewer, null when the mouse left it */
    public void setMouse(Point mouse) {
        this.mouse = mouse;
    }

    /** @return true when the mouse is in this viewer */
    public boolean isActive() {
        return active;
    }

    /** @param active true when the mouse is in this viewer */
    public void setActive(boolean active) {
        this.active = active;
    }
}
