package com.torvibex.app.ext.panorama.client.action;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.client.PhotoSpatialViewer;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.timer.Timer;

import javax.swing.SwingUtilities;

/**
 * Panorama play functions: a timer that moves every playing photo viewer of a viewer group to
 * the next (or previous) photo, at a speed from very slow to very fast.
 */
public final class PanoramaPlayAction implements Timer.Listener {
    private final PanoramaViewer panoramaViewer;
    private final ViewerGroup viewerGroup;
    private Timer timer;
    private int imageState;
    private boolean backward;

    /**
     * Create a new play action.
     * @param panoramaViewer the panorama viewer whose tool bars follow the play state
     * @param viewerGroup the viewers played
     */
    public PanoramaPlayAction(PanoramaViewer panoramaViewer, ViewerGroup viewerGroup) {
        this.panoramaViewer = panoramaViewer;
        this.viewerGroup = viewerGroup;
        resetStartValues();
    }

    /**
     * Get the timer interval of a play speed.
     * @param playSpeed play speed, from slow to fast, 0 = very slow (1 s), 5 very fast (30 ms)
     * @return the interval in milliseconds
     */
    public static long getSpeedInterval(int playSpeed) {
        switch (playSpeed) {
            case 1:
                return 500;
            case 2:
                return 300;
            case 3:
                return 100;
            case 4:
                return 50;
            case 5:
                return 30;
            default:
                return 1000;
        }
    }

    /**
     * Start the play timer, or restart it when it runs at another speed.
     * @param playSpeed play speed, from slow to fast, 0 = very slow, 5 very fast
     */
    public final void startTimer(int playSpeed) {
        long interval = getSpeedInterval(playSpeed);
        if (timer != null && Numbers.compareLong(timer.getInterval(), interval) != 0) {
            stopTimer();
        }
        if (timer == null) {
            timer = new Timer(interval, "PanoramaPlayer");
            timer.addListener(this);
            timer.start();
        }
    }

    /**
     * Stop the timer.
     */
    public final void stopTimer() {
        if (timer != null) {
            timer.close();
            timer = null;
        }
    }

    /**
     * Check if the timer is running.
     * @return true from startTimer until stopTimer or close
     */
    public final boolean busy() {
        return timer != null;
    }

    /**
     * Close the timer and reset the start values.
     */
    public final void close() {
        stopTimer();
        resetStartValues();
    }

    /**
     * Reset the start marker values: forward, five images a step.
     */
    public final void resetStartValues() {
        imageState = 1;
        backward = false;
    }

    /**
     * Switch the image step (one image or five images a step).
     */
    public final void setNextImageInterval() {
        imageState = getNextImageInterval();
    }

    /**
     * Get the image state after the next switch.
     * @return 1 when the state is 0, else 0
     */
    public final int getNextImageInterval() {
        return (imageState == 0) ? 1 : 0;
    }

    /**
     * Get the number of images a step.
     * @return 1 in state 0, else 5
     */
    public final int getInterval() {
        return (imageState == 0) ? 1 : 5;
    }

    /**
     * Play backward.
     */
    public final void setBackward() {
        this.backward = true;
    }

    public final boolean isBackward() {
        return this.backward;
    }

    /**
     * Play forward.
     */
    public final void setForward() {
        this.backward = false;
    }

    public final boolean isForward() {
        return !this.backward;
    }

    /**
     * Start playing in a viewer.
     * @param photoSpatialViewer the viewer
     * @param interval number of images a step
     */
    public static void doPlay(PhotoSpatialViewer photoSpatialViewer, int interval) {
        photoSpatialViewer.setNavigationPlaying(true);
        photoSpatialViewer.setNavigationExit(false);
    }

    /**
     * Stop playing at the current image.
     * @param photoSpatialViewer the viewer
     * @param interval number of images a step
     */
    public static void doStop(PhotoSpatialViewer photoSpatialViewer, int interval) {
        photoSpatialViewer.setNavigationPlaying(false);
        photoSpatialViewer.setNavigationExit(true);
    }

    /**
     * End playing.
     * @param photoSpatialViewer the viewer
     * @param interval number of images a step
     */
    public static void doExit(PhotoSpatialViewer photoSpatialViewer, int interval) {
        photoSpatialViewer.setNavigationPlaying(false);
        photoSpatialViewer.setNavigationExit(false);
    }

    /**
     * Move a viewer a step.
     * @param backward true to move backward
     * @param photoSpatialViewer the viewer
     * @param interval number of images a step
     * @return true if moved
     */
    public static boolean doMove(boolean backward, PhotoSpatialViewer photoSpatialViewer, int interval) {
        try {
            return photoSpatialViewer.moveWhenPlaying(backward, interval);
        } catch (Exception exception) {
            Message.printError("PanoramaPlayAction", exception, "Error while moving a playing viewer");
            return false;
        }
    }

    /**
     * Timer event: each playing viewer moves a step; a viewer that cannot move stops playing and
     * the tool bars are updated.
     */
    @Override
    public final void timerEvent(Timer timer) {
        if (timer != this.timer) {
            return;
        }
        boolean stopped = false;
        for (MapViewer viewer : viewerGroup.getViewers()) {
            if (!(viewer instanceof Viewer)) {
                continue;
            }
            PhotoSpatialViewer photoSpatialViewer = new PhotoSpatialViewer((Viewer) viewer);
            if (photoSpatialViewer.isNavigationPlaying() && !doMove(backward, photoSpatialViewer, getInterval())) {
                doStop(photoSpatialViewer, getInterval());
                stopped = true;
            }
        }
        if (stopped) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    panoramaViewer.updateToolbarViewers();
                }
            });
        }
    }
}
