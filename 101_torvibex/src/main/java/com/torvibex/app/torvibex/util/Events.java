package com.torvibex.app.torvibex.util;

import com.torvibex.app.torvibex.application.MainModule;
import com.torvibex.tool.message.Message;

/**
 * The events of the application fired through the {@link EventManager}, and the start of the
 * event system for a session.
 */
public final class Events {

    /** The application is set up: the pan function becomes the active map function. */
    public static final int ACTIVATE_PAN = 1;

    // All members are static.
    private Events() {
    }

    /**
     * Start the event system for a new session: the listeners of an earlier session are dropped.
     * The starter calls it before it creates the main module, so the module may still be null.
     *
     * @param mainModule the main module of the session (may be null)
     */
    public static void initialize(MainModule mainModule) {
        /* Drop the listeners of an earlier session. */
        EventManager.clearListeners();
        Message.print("Events", "Event system initialized"
                + ((mainModule == null) ? " before the main module" : " for the main module"));
    }

    /**
     * Get the name of an event, for messages.
     *
     * @param eventId the event identifier
     * @return the name
     */
    public static String getName(int eventId) {
        switch (eventId) {
            case ACTIVATE_PAN:
                return "ACTIVATE_PAN";
            default:
                return "EVENT_" + eventId;
        }
    }
}
