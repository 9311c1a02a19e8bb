package com.torvibex.orbitx.uif.viewport.standard;

import java.util.ArrayList;

/**
 * A history of zooms that can be walked back and forth, like the history of a browser. Adding
 * a zoom drops the zooms that were walked back over.
 */
public final class ZoomHistory {

    /** The largest number of zooms kept on each side */
    private static final int MAXIMUM_SIZE = 100;

    /** The zooms before the current one, the latest last */
    private ArrayList<Zoom> previous;
    /** The zooms after the current one, the nearest last */
    private ArrayList<Zoom> next;

    /** Create an empty history. */
    public ZoomHistory() {
        previous = new ArrayList<Zoom>();
        next = new ArrayList<Zoom>();
    }

    /**
     * Add a zoom that was left for a new view.
     * @param zoom - the zoom
     */
    public void add(Zoom zoom) {
        previous.add(zoom);
        if (previous.size() > MAXIMUM_SIZE) {
            previous.remove(0);
        }
        next.clear();
    }

    /** Return true if there is a zoom to go back to. */
    public boolean hasPrevious() {
        return !previous.isEmpty();
    }

    /** Return true if there is a zoom to go forward to. */
    public boolean hasNext() {
        return !next.isEmpty();
    }

    /**
     * Go back one zoom.
     * @param current - the zoom of the current view (kept to go forward again, may be null)
     * @return the previous zoom
     */
    public Zoom getPrevious(Zoom current) {
        Zoom zoom = previous.remove(previous.size() - 1);
        if (current != null) {
            next.add(current);
        }
        return zoom;
    }

    /**
     * Go forward one zoom.
     * @param current - the zoom of the current view (kept to go back again, may be null)
     * @return the next zoom
     */
    public Zoom getNext(Zoom current) {
        Zoom zoom = next.remove(next.size() - 1);
        if (current != null) {
            previous.add(current);
        }
        return zoom;
    }

    /** Remove all zooms. */
    public void clear() {
        previous.clear();
        next.clear();
    }
}
