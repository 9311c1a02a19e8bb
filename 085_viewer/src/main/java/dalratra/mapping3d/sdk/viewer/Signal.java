package dalratra.mapping3d.sdk.viewer;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * An event of the viewer that listeners connect to. Dispatching hands the value to every connected
 * listener in the order they connected.
 */
public class Signal<T> {

    /** The connected listeners. */
    private final ArrayList<Consumer<? super T>> listeners = new ArrayList<Consumer<? super T>>();

    /**
     * Creates a signal without listeners.
     */
    public Signal() {
    }

    /**
     * Connects a listener; a listener connected twice is called twice.
     */
    public synchronized void connect(Consumer<? super T> listener) {
        if (listener != null)
            listeners.add(listener);
    }

    /**
     * Disconnects one connection of a listener.
     *
     * @return whether the listener was connected
     */
    public synchronized boolean disconnect(Consumer<? super T> listener) {
        return listeners.remove(listener);
    }

    /**
     * Hands a value to every listener. Listeners may connect or disconnect while it runs; that takes
     * effect from the next dispatch. A failing listener is logged and does not stop the others.
     */
    public void dispatch(T value) {
        ArrayList<Consumer<? super T>> current;
        synchronized (this) {
            current = new ArrayList<Consumer<? super T>>(listeners);
        }
        for (Consumer<? super T> listener : current) {
            try {
                listener.accept(value);
            } catch (RuntimeException e) {
                Message.printError("Mapping3DSDK", e, "Signal listener failed");
            }
        }
    }

    /**
     * Hands an untyped value (for instance one decoded from the bridge) to every listener. A value
     * not of the signal's type fails in each listener that uses it, which is logged.
     */
    @SuppressWarnings("unchecked")
    public void dispatchObject(Object value) {
        dispatch((T)value);
    }
}
