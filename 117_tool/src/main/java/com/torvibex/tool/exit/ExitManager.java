package com.torvibex.tool.exit;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the shutdown work of the application when the Java VM exits (however it exits:
 * System.exit, the end of the last thread or a signal).
 * The listeners are called once, the last added first.
 */
public final class ExitManager {

    /**
     * Work to do when the application shuts down.
     */
    public interface Listener {
        /**
         * The application shuts down.
         *
         * @throws Exception when the work fails (it is logged and the others still run)
         */
        void shutdownEvent() throws Exception;
    }

    /** The single manager. */
    private static ExitManager exitManager = null;

    private final List<Listener> listeners = new ArrayList<Listener>();
    private boolean shutdown = false;

    /** Create the manager and hook it to the VM shutdown. */
    private ExitManager() {
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                shutdown();
            }
        }, "ExitManager"));
    }

    /**
     * Get the exit manager of the application.
     *
     * @return the manager
     */
    public static synchronized ExitManager getExitManager() {
        if (exitManager == null) {
            exitManager = new ExitManager();
        }
        return exitManager;
    }

    /**
     * Add work to do at shutdown.
     *
     * @param listener the listener
     */
    public synchronized void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove work that is no longer needed at shutdown.
     *
     * @param listener the listener
     */
    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Call the listeners once, the last added first. */
    private void shutdown() {
        Listener[] toCall;
        synchronized (this) {
            if (shutdown) {
                return;
            }
            shutdown = true;
            toCall = listeners.toArray(new Listener[0]);
        }
        for (int i = toCall.length - 1; i >= 0; i--) {
            try {
                toCall[i].shutdownEvent();
            } catch (Exception e) {
                Message.printError("ExitManager", e, "Error during shutdown");
            }
        }
    }
}
