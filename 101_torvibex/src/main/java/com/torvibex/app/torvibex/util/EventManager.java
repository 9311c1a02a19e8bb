package com.torvibex.app.torvibex.util;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Process-wide event bus of the application. Every listener receives every event and filters on
 * the source and the event identifier itself; the identifiers are listed in {@link Events}.
 */
public final class EventManager {

    /**
     * Listener of the events fired through the event manager.
     */
    public interface Listener {

        /**
         * Handle an event.
         *
         * @param source  the object that fired the event
         * @param eventId the event identifier (see {@link Events})
         * @param args    the data of the event (may be null)
         * @throws Exception when handling fails; the manager logs it and goes on
         */
        void processEvent(Object source, int eventId, Object[] args) throws Exception;
    }

    /** The listeners, in the order added. */
    private static final ArrayList<Listener> listeners = new ArrayList<Listener>();

    // All members are static.
    private EventManager() {
    }

    /**
     * Add a listener; a null listener is ignored.
     *
     * @param listener the listener
     */
    public static void addListener(Listener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener.
     *
     * @param listener the listener
     */
    public static void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Remove every listener.
     */
    public static void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Fire an event to every listener. A listener that fails is logged and the others still
     * receive the event.
     *
     * @param source  the object that fires the event
     * @param eventId the event identifier (see {@link Events})
     * @param args    the data of the event (may be null)
     */
    public static void fireEvent(Object source, int eventId, Object[] args) {
        /* Copy the listeners so that a listener may add or remove listeners. */
        Listener[] copy;
        synchronized (listeners) {
            copy = listeners.toArray(new Listener[0]);
        }
        for (Listener listener : copy) {
            try {
                listener.processEvent(source, eventId, args);
            } catch (Exception e) {
                Message.printError("EventManager", e, "Error while handling event " + Events.getName(eventId)
                        + " from " + ((source == null) ? "null" : source.getClass().getSimpleName()));
            }
        }
    }
}
