package com.torvibex.app.framework.workspace;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the registered listeners whether the workspace may close, e.g. before the session or the
 * application is closed. A listener with unfinished work refuses.
 */
public final class CloseEventManager {

    /**
     * A part of the workspace that may hold up a close request.
     */
    public interface Listener {

        /**
         * Method called on a close request.
         *
         * @return True if the close may go on, false to refuse it
         */
        boolean canCloseEvent();
    }

    /** The listeners, in the order added. */
    private static final List<Listener> listeners = new ArrayList<Listener>();

    /**
     * Hidden constructor.
     */
    private CloseEventManager() {
    }

    /**
     * Add a listener of the close requests.
     *
     * @param listener The listener
     */
    public static synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Ask every listener whether the workspace may close. All listeners are asked, even after a
     * refusal, so each one can react to the request.
     *
     * @return True if no listener refused
     */
    public static boolean canClose() {
        Listener[] all;
        synchronized (CloseEventManager.class) {
            all = listeners.toArray(new Listener[0]);
        }
        boolean canClose = true;
        for (Listener listener : all) {
            if (!listener.canCloseEvent()) {
                Message.print("CloseEventManager", "Close refused by " + listener.getClass().getName());
                canClose = false;
            }
        }
        return canClose;
    }
}
