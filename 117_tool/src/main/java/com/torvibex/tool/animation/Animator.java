package com.torvibex.tool.animation;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Runs tweens on the {@link AnimationFrame} loop: named values go from start to end values over a
 * duration along an easing, and an actuator applies them on every frame. An object has at most
 * one tween; a new tween of an object replaces the running one.
 */
public final class Animator implements AnimationFrameUpdater {

    private static final Animator INSTANCE = new Animator();

    /** A running tween. */
    private static final class Tween {
        final double[] from;
        final double[] to;
        final double duration;
        final StandardEasing easing;
        final Consumer<TweenDetails> actuator;
        final TweenDetails details;
        final APromise<TweenDetails> promise = new APromise<TweenDetails>();
        double time;

        Tween(String id, String[] names, double[] from, double[] to, double duration, StandardEasing easing,
                Consumer<TweenDetails> actuator) {
            this.from = from.clone();
            this.to = to.clone();
            this.duration = duration;
            this.easing = easing;
            this.actuator = actuator;
            this.details = new TweenDetails(id, names, from);
        }
    }

    private final Map<String, Tween> tweens = new HashMap<String, Tween>();

    private Animator() {
    }

    /**
     * @return the animator.
     */
    public static Animator getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a tween.
     * @param id the identifier of the object tweened.
     * @param names the names of the values.
     * @param from the start values.
     * @param to the end values.
     * @param duration the duration in milliseconds.
     * @param easing the easing.
     * @param actuator applies the values on every frame.
     * @return the promise of the details, kept when the tween ends or is stopped.
     */
    public APromise<TweenDetails> tween(String id, String[] names, double[] from, double[] to, double duration,
            StandardEasing easing, Consumer<TweenDetails> actuator) {
        if (names.length != from.length || names.length != to.length)
            throw new IllegalArgumentException("Animator : " + names.length + " names for " + from.length + " and "
                    + to.length + " values");
        Tween tween = new Tween(id, names, from, to, duration, easing, actuator);
        Tween old;
        synchronized (tweens) {
            old = tweens.put(id, tween);
        }
        if (old != null) old.promise.resolve(old.details);
        AnimationFrame.getInstance().addListener(this);
        return tween.promise;
    }

    /**
     * Stops the tween of an object where it is; its promise is kept with the current details.
     * @param id the identifier of the object tweened.
     */
    public void stop(String id) {
        Tween tween;
        synchronized (tweens) {
            tween = tweens.remove(id);
        }
        if (tween != null) tween.promise.resolve(tween.details);
    }

    /**
     * Advances the running tweens; called by the frame loop.
     */
    @Override
    public void update(double elapsed) {
        Tween[] running;
        synchronized (tweens) {
            running = tweens.values().toArray(new Tween[0]);
        }
        for (Tween tween : running) {
            tween.time += elapsed * 1000.0;
            double t = (tween.duration > 0) ? Math.min(1.0, tween.time / tween.duration) : 1.0;
            boolean finished = t >= 1.0;
            double p = finished ? 1.0 : tween.easing.ease(t);
            for (int i = 0; i < tween.from.length; i++)
                tween.details.set(i, finished ? tween.to[i] : tween.from[i] + (tween.to[i] - tween.from[i]) * p);
            tween.details.setProgress(p, finished);
            try {
                tween.actuator.accept(tween.details);
            }
            catch (RuntimeException e) {
                Message.printError("Animator", e, "Error while applying tween '" + tween.details.getId() + "'");
                finished = true;
            }
            if (finished) {
                synchronized (tweens) {
                    if (tweens.get(tween.details.getId()) == tween) tweens.remove(tween.details.getId());
                }
                tween.promise.resolve(tween.details);
            }
        }
        synchronized (tweens) {
            if (tweens.isEmpty()) AnimationFrame.getInstance().removeListener(this);
        }
    }
}
