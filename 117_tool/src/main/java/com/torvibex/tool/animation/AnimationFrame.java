package com.torvibex.tool.animation;

import com.torvibex.tool.message.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

/**
 * The animation frame loop: about 60 times a second, on the event dispatch thread, every
 * listener is updated. Listeners are held weakly, so a listener that is no longer used elsewhere
 * drops out of the loop. The loop runs only while it has listeners.
 */
public final class AnimationFrame {

    private static final AnimationFrame INSTANCE = new AnimationFrame();

    private final List<WeakReference<AnimationFrameUpdater>> listeners = new ArrayList<WeakReference<AnimationFrameUpdater>>();
    private final Timer timer;
    private long lastNanos;

    private AnimationFrame() {
        timer = new Timer(16, e -> frame());
        timer.setCoalesce(true);
    }

    /**
     * @return the frame loop.
     */
    public static AnimationFrame getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a listener to the loop, once.
     * @param listener the listener.
     */
    public synchronized void addListener(AnimationFrameUpdater listener) {
        for (WeakReference<AnimationFrameUpdater> ref : listeners)
            if (ref.get() == listener) return;
        listeners.add(new WeakReference<AnimationFrameUpdater>(listener));
        if (!timer.isRunning()) {
            lastNanos = System.nanoTime();
            timer.start();
        }
    }

    /**
     * Removes a listener from the loop.
     * @param listener the listener.
     */
    public synchronized void removeListener(AnimationFrameUpdater listener) {
        listeners.removeIf(ref -> ref.get() == null || ref.get() == listener);
    }

    /* One frame: updates every listener still referenced. */
    private void frame() {
        List<AnimationFrameUpdater> current = new ArrayList<AnimationFrameUpdater>();
        double elapsed;
        synchronized (this) {
            long now = System.nanoTime();
            elapsed = (now - lastNanos) / 1e9;
            lastNanos = now;
            listeners.removeIf(ref -> ref.get() == null);
            for (WeakReference<AnimationFrameUpdater> ref : listeners) {
                AnimationFrameUpdater l = ref.get();
                if (l != null) current.add(l);
            }
            if (listeners.isEmpty()) timer.stop();
        }
        for (AnimationFrameUpdater listener : current) {
            try {
                listener.update(elapsed);
            }
            catch (Exception e) {
                Message.printError("AnimationFrame", e, "Error while updating an animation frame");
            }
        }
    }
}
