package com.torvibex.orbitx.uif.viewer.measure2;

/**
 * The edit actions a measure control allows on the 2D map: replacing, adding and removing points.
 * All start disabled; the current control enables the ones it supports.
 */
public class Measure2DActions {

    private boolean canReplace;
    private boolean canAddPoint;
    private boolean canRemove;

    /**
     * Enable replacing, adding and removing points.
     */
    public void setAll() {
        canReplace = true;
        canAddPoint = true;
        canRemove = true;
    }

    /**
     * Enable replacing (moving) points.
     */
    public void setCanReplace() {
        canReplace = true;
    }

    /**
     * Enable adding points.
     */
    public void setCanAddPoint() {
        canAddPoint = true;
    }

    /**
     * Enable removing points.
     */
    public void setCanRemove() {
        canRemove = true;
    }

    /**
     * @return true if points may be replaced
     */
    public boolean getCanReplace() {
        return canReplace;
    }

    /**
     * @return true if points may be added
     */
    public boolean getCanAddPoint() {
        return canAddPoint;
    }

    /**
     * @return true if points may be removed
     */
    public boolean getCanRemove() {
        return canRemove;
    }
}
