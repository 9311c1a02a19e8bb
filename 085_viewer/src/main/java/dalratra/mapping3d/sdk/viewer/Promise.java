package dalratra.mapping3d.sdk.viewer;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * The pending result of an asynchronous viewer call. A promise is settled once, either resolved
 * with a value or rejected with an Error; later attempts to settle it are ignored. Handlers added
 * with then run when it settles, or at once when it has already settled.
 */
public class Promise<T> {

    /** The id under which the viewer side knows this promise, or null. */
    private Integer id;

    /** Whether the promise has settled. */
    private boolean settled;

    /** The value it was resolved with. */
    private T value;

    /** Whether it settled by rejection. */
    private boolean rejected;

    /** The error it was rejected with; null when resolved or pending. */
    private Error error;

    /** The handlers waiting for a value. */
    private final ArrayList<Consumer<? super T>> resolveHandlers = new ArrayList<Consumer<? super T>>();

    /** The handlers waiting for an error. */
    private final ArrayList<Consumer<? super Error>> rejectHandlers = new ArrayList<Consumer<? super Error>>();

    /**
     * Creates a pending promise.
     */
    public Promise() {
    }

    /**
     * Sets the id under which the viewer side knows this promise.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Gets the id under which the viewer side knows this promise, or null.
     */
    public Integer getId() {
        return id;
    }

    /**
     * Resolves the promise with a value and runs the value handlers. Ignored when already settled.
     */
    public void resolve(T value) {
        ArrayList<Consumer<? super T>> handlers;
        synchronized (this) {
            if (settled)
                return;
            settled = true;
            this.value = value;
            handlers = new ArrayList<Consumer<? super T>>(resolveHandlers);
            resolveHandlers.clear();
            rejectHandlers.clear();
        }
        /* Run the handlers outside the lock. */
        for (Consumer<? super T> handler : handlers)
            run(handler, value);
    }

    /**
     * Rejects the promise with an error and runs the error handlers. Ignored when already settled.
     */
    public void reject(Error error) {
        ArrayList<Consumer<? super Error>> handlers;
        synchronized (this) {
            if (settled)
                return;
            settled = true;
            rejected = true;
            this.error = error;
            handlers = new ArrayList<Consumer<? super Error>>(rejectHandlers);
            resolveHandlers.clear();
            rejectHandlers.clear();
        }
        for (Consumer<? super Error> handler : handlers)
            run(handler, error);
    }

    /**
     * Adds handlers for the value and for the error; either may be null. A handler added after the
     * promise settled runs at once.
     *
     * @return this promise
     */
    public Promise<T> then(Consumer<? super T> onResolved, Consumer<? super Error> onRejected) {
        boolean resolved;
        synchronized (this) {
            if (!settled) {
                if (onResolved != null)
                    resolveHandlers.add(onResolved);
                if (onRejected != null)
                    rejectHandlers.add(onRejected);
                return this;
            }
            resolved = !rejected;
        }
        /* Already settled: run the matching handler now. */
        if (resolved && onResolved != null)
            run(onResolved, value);
        if (!resolved && onRejected != null)
            run(onRejected, error);
        return this;
    }

    /**
     * Runs one handler; a failing handler is logged and does not stop the others.
     */
    private <V> void run(Consumer<? super V> handler, V argument) {
        try {
            handler.accept(argument);
        } catch (RuntimeException e) {
            Message.printError("Mapping3DSDK", e, "Promise handler failed");
        }
    }
}
