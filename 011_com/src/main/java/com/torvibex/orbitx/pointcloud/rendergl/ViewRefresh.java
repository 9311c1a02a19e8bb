package com.torvibex.orbitx.pointcloud.rendergl;

import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.tool.Times;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Delays data loading while the view moves: loading may start once the projection has been still
 * for the load delay. When a load is refused, the layer is asked to reconsider its data once the
 * delay has passed, so the view gets its data without further user action.
 */
final class ViewRefresh {

    private final PointCloudLayer layer;

    /** The last projection seen. */
    private ViewProjection projection;

    /** The time the projection last changed (seconds). */
    private double changeTime;

    /** Timer for the delayed refresh (null once stopped). */
    private Timer timer;

    /** True while a delayed refresh is scheduled. */
    private boolean scheduled;

    ViewRefresh(PointCloudLayer layer) {
        this.layer = layer;
        this.changeTime = 0.0;
        this.timer = new Timer("PointCloudViewRefresh", true);
    }

    /** Records the projection of the frame; a different projection restarts the delay. */
    final synchronized void setProjection(ViewProjection projection) {
        if (this.projection == null || !this.projection.same(projection)) {
            this.changeTime = Times.currentTime();
        }
        this.projection = projection;
    }

    /**
     * True if the projection has been still for the given delay (seconds); else a refresh of the
     * layer is scheduled for when it will have been.
     */
    final synchronized boolean isLoadDelayPassed(double delay) {
        double wait = changeTime + delay - Times.currentTime();
        if (wait <= 0.0) return true;
        if (timer != null && !scheduled) {
            scheduled = true;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (ViewRefresh.this) {
                        scheduled = false;
                    }
                    layer.invalidateForData();
                }
            }, (long) Math.ceil(wait * 1000.0));
        }
        return false;
    }

    /** Stops the refresh timer. */
    final synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
