package com.torvibex.tool.promise;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The result of a task that may not have finished yet.
 * <p>
 * A promise starts pending and is settled once: resolved with a value, or rejected with a
 * reason. {@link #waitFor()} blocks until it is settled; {@link #then(Fulfill, Reject)} runs a
 * callback when it is (on the thread that settles it, or at once if it already is).
 *
 * @param <T> the type of the value
 */
public final class APromise<T> {

    /**
     * Callback for a resolved promise.
     *
     * @param <T> the type of the value
     * @param <R> the type of the result
     */
    public interface Fulfill<T, R> {
        /**
         * Called with the value of the resolved promise.
         *
         * @param value the value
         * @return the value of the promise returned by then
         * @throws Exception to reject the promise returned by then
         */
        R fulfilled(T value) throws Exception;
    }

    /**
     * Callback for a rejected promise.
     *
     * @param <R> the type of the result
     */
    public interface Reject<R> {
        /**
         * Called with the reason of the rejected promise.
         *
         * @param reason the reason (often an exception)
         * @return the value of the promise returned by then
         * @throws Exception to reject the promise returned by then
         */
        R rejected(Object reason) throws Exception;
    }

    // States.
    private static final int PENDING = 0;
    private static final int RESOLVED = 1;
    private static final int REJECTED = 2;

    private int state = PENDING;
    private T value;
    private Object reason;
    private List<Runnable> callbacks = new ArrayList<Runnable>();

    /**
     * Create a pending promise.
     */
    public APromise() {
    }

    /**
     * Create a promise that is resolved already.
     *
     * @param value the value
     * @param <T>   the type of the value
     * @return the resolved promise
     */
    public static <T> APromise<T> promise(T value) {
        APromise<T> promise = new APromise<T>();
        promise.resolve(value);
        return promise;
    }

    /**
     * Resolve the promise; ignored when it is settled already.
     *
     * @param value the value
     */
    public void resolve(T value) {
        settle(RESOLVED, value, null);
    }

    /**
     * Reject the promise; ignored when it is settled already.
     *
     * @param reason the reason (often an exception)
     */
    public void reject(Object reason) {
        settle(REJECTED, null, reason);
    }

    /** Settle the promise and run the callbacks. */
    private void settle(int newState, T newValue, Object newReason) {
        List<Runnable> toRun;
        synchronized (this) {
            if (state != PENDING) {
                return;
            }
            state = newState;
            value = newValue;
            reason = newReason;
            toRun = callbacks;
            callbacks = null;
            notifyAll();
        }
        for (Runnable callback : toRun) {
            callback.run();
        }
    }

    /**
     * Is the promise resolved?
     *
     * @return true once resolved (not when rejected)
     */
    public synchronized boolean isResolved() {
        return state == RESOLVED;
    }

    /**
     * Is the promise still pending?
     *
     * @return true until resolved or rejected
     */
    public synchronized boolean isPending() {
        return state == PENDING;
    }

    /**
     * Wait until the promise is settled.
     *
     * @return the value
     * @throws RuntimeException when the promise is rejected (the reason, or wrapping it), or when
     *                          the wait is interrupted (the interrupt flag is kept)
     */
    public synchronized T waitFor() {
        while (state == PENDING) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("APromise : Interrupted while waiting", e);
            }
        }
        if (state == REJECTED) {
            if (reason instanceof RuntimeException) {
                throw (RuntimeException) reason;
            }
            if (reason instanceof Error) {
                throw (Error) reason;
            }
            if (reason instanceof Throwable) {
                throw new RuntimeException("APromise : Promise was rejected", (Throwable) reason);
            }
            throw new RuntimeException("APromise : Promise was rejected (" + reason + ")");
        }
        return value;
    }

    /**
     * Run a callback when the promise is settled.
     *
     * @param onFulfilled called with the value when resolved (null passes the value on)
     * @param onRejected  called with the reason when rejected (null passes the rejection on)
     * @param <R>         the type of the callback result
     * @return a promise for the result of the callback
     */
    public <R> APromise<R> then(final Fulfill<? super T, R> onFulfilled, final Reject<R> onRejected) {
        final APromise<R> next = new APromise<R>();
        Runnable callback = new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                try {
                    if (state == RESOLVED) {
                        if (onFulfilled != null) {
                            next.resolve(onFulfilled.fulfilled(value));
                        } else {
                            next.resolve((R) value);
                        }
                    } else if (onRejected != null) {
                        next.resolve(onRejected.rejected(reason));
                    } else {
                        next.reject(reason);
                    }
                } catch (Exception e) {
                    next.reject(e);
                }
            }
        };
        synchronized (this) {
            if (state == PENDING) {
                callbacks.add(callback);
                return next;
            }
        }
        callback.run();
        return next;
    }

    /**
     * Run a callback that only consumes the value when the promise is resolved.
     *
     * @param onFulfilled called with the value when resolved
     * @param onRejected  called with the reason when rejected (null passes the rejection on)
     * @param <R>         the type of the rejection callback result
     * @return a promise that is resolved (with null) once the callback has run
     */
    public <R> APromise<R> then(final Consumer<? super T> onFulfilled, final Reject<R> onRejected) {
        return then(new Fulfill<T, R>() {
            @Override
            public R fulfilled(T value) {
                onFulfilled.accept(value);
                return null;
            }
        }, onRejected);
    }
}
