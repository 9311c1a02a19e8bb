package com.torvibex.plugin.wms.orbit;

import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.plugin.wms.model.WMSLayer;
import com.torvibex.plugin.wms.model.WMSStyle;
import com.torvibex.plugin.wms.request.WMSGetMap;

/**
 * A map request sent from a background thread, so that the rendering thread waiting for it can
 * be released when the rendering of its layers is interrupted.
 */
public final class BackgroundRequest {

    /** The map request. */
    private final WMSGetMap request;

    /** The layers the request renders. */
    private final LayerList layers;

    /** True once interrupted. */
    private boolean interrupted;

    /** True once the request has ended. */
    private boolean done;

    /** Error of the request, if it failed. */
    private Exception error;

    /**
     * Creates a background request.
     * @param request The map request, whose response is set by sendRequest.
     * @param layers The layers the request renders.
     */
    public BackgroundRequest(WMSGetMap request, LayerList layers) {
        this.request = request;
        this.layers = layers;
    }

    /**
     * Gets the layers the request renders.
     * @return The layers.
     */
    public LayerList getLayers() {
        return layers;
    }

    /**
     * Sends the map request (see {@link WMSGetMap#sendRequest}) and waits until it ends or this
     * request is interrupted. After an interruption the download ends on its own and its response
     * is to be ignored.
     * @throws Exception The error of the map request.
     */
    public void sendRequest(final WMSLayer[] wmsLayers, final WMSStyle[] styles, final String srs, final double[] bbox,
            final int width, final int height, final String format, final Boolean transparent, final String bgcolor,
            final String time, final String elevation, final String[] extraNames, final String[] extraValues)
            throws Exception {
        Thread thread = new Thread(() -> {
            Exception failure = null;
            try {
                request.sendRequest(wmsLayers, styles, srs, bbox, width, height, format, transparent, bgcolor, time,
                        elevation, extraNames, extraValues);
            } catch (Exception e) {
                failure = e;
            }
            synchronized (this) {
                error = failure;
                done = true;
                notifyAll();
            }
        }, "WMS GetMap");
        thread.setDaemon(true);
        thread.start();

        // Wait for the end of the download or an interruption.
        Exception failure;
        synchronized (this) {
            while (!done && !interrupted) {
                wait();
            }
            if (interrupted) {
                return;
            }
            failure = error;
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Interrupts the request: the thread waiting in sendRequest returns.
     */
    public synchronized void interrupt() {
        interrupted = true;
        notifyAll();
    }

    /**
     * Tells whether the request was interrupted.
     * @return True once interrupted.
     */
    public synchronized boolean isInterrupted() {
        return interrupted;
    }
}
