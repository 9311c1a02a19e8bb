package com.torvibex.app.ext.panorama.datatype;

import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.image.cache.ThumbnailCache;
import com.torvibex.tool.timer.Timer;

/**
 * Renders a viewer again when thumbnails finished loading in the background: it watches the
 * number of thumbnails in the shared thumbnail cache and re-renders the viewer it monitors once
 * the number changed since the last check.
 */
public final class ThumbnailLoadMonitor implements Timer.Listener {
    /** Interval of the checks in milliseconds. */
    private static final long INTERVAL = 500;

    private volatile Viewer viewer;
    private int lastCount;
    private final Timer timer;

    /**
     * Start monitoring for a viewer.
     * @param viewer the viewer rendered again
     */
    public ThumbnailLoadMonitor(Viewer viewer) {
        this.viewer = viewer;
        this.lastCount = ThumbnailCache.INSTANCE.listThumbnailFiles().size();
        this.timer = new Timer(INTERVAL, "ThumbnailLoadMonitor");
        this.timer.addListener(this);
        this.timer.start();
    }

    /**
     * Monitor another viewer.
     * @param viewer the viewer rendered again
     */
    public final void setViewer(Viewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Stop monitoring.
     */
    public final void close() {
        timer.close();
    }

    /**
     * Check the cache and render the viewer when thumbnails were added or dropped.
     * @return true when the viewer was rendered
     */
    final boolean check() {
        int count = ThumbnailCache.INSTANCE.listThumbnailFiles().size();
        if (count == lastCount) {
            return false;
        }
        lastCount = count;
        Viewer monitored = viewer;
        ViewerComponent component = (monitored == null) ? null : monitored.getViewComponent();
        if (component == null) {
            return false;
        }
        component.render(true);
        return true;
    }

    @Override
    public final void timerEvent(Timer timer) {
        check();
    }
}
