package com.torvibex.orbit.core.render;

import com.torvibex.orbit.core.render.layer.Layer;

import java.util.ArrayList;

/**
 * Tells listeners when a viewport starts and stops rendering layers, and passes them what can
 * interrupt the rendering of a layer.
 */
public final class RenderController {

    /**
     * Something that renders layers and can stop rendering one of them.
     */
    public interface Interruptible {

        /**
         * Stops rendering a layer as soon as possible.
         * @param layer The layer.
         */
        void interruptRendering(Layer layer);
    }

    /**
     * Follows the rendering of a viewport.
     */
    public interface Listener {

        /** Called when a rendering pass starts. */
        void startRendering();

        /**
         * Called when layers start rendering.
         * @param layers The layers.
         * @param interruptible What can interrupt their rendering (may be null).
         */
        void startRendering(Layer[] layers, Interruptible interruptible);

        /**
         * Called when layers have been rendered or were interrupted.
         * @param layers The layers.
         */
        void stopRendering(Layer[] layers);

        /** Called when a rendering pass has ended. */
        void stopRendering();
    }

    private final ArrayList<Listener> listeners = new ArrayList<Listener>();

    /** @param listener The listener to add. */
    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** @param listener The listener to remove. */
    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private synchronized Listener[] listListeners() {
        return listeners.toArray(new Listener[0]);
    }

    /** Tells the listeners that a rendering pass starts. */
    public void startRendering() {
        for (Listener l : listListeners()) {
            l.startRendering();
        }
    }

    /**
     * Tells the listeners that layers start rendering.
     * @param layers The layers.
     * @param interruptible What can interrupt their rendering (may be null).
     */
    public void startRendering(Layer[] layers, Interruptible interruptible) {
        for (Listener l : listListeners()) {
            l.startRendering(layers, interruptible);
        }
    }

    /**
     * Tells the listeners that layers have been rendered.
     * @param layers The layers.
     */
    public void stopRendering(Layer[] layers) {
        for (Listener l : listListeners()) {
            l.stopRendering(layers);
        }
    }

    /** Tells the listeners that a rendering pass has ended. */
    public void stopRendering() {
        for (Listener l : listListeners()) {
            l.stopRendering();
        }
    }
}
