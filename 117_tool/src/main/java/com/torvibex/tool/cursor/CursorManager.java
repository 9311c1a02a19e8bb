package com.torvibex.tool.cursor;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows or clears the busy cursor on every registered window or component at once.
 */
public final class CursorManager {

    /**
     * Something that can show the busy cursor, such as a window.
     */
    public interface I_CursorSetter {

        /**
         * Show the busy cursor <br>
         */
        public void setBusyCursor();

        /**
         * Show the normal cursor again <br>
         */
        public void clearBusyCursor();
    }

    /** Registered cursor setters. */
    private static final CopyOnWriteArrayList<I_CursorSetter> setters = new CopyOnWriteArrayList<I_CursorSetter>();

    private CursorManager() {
        // Class should not be instantiated
    }

    /**
     * Register a cursor setter; a setter already registered is not added twice <br>
     * @param setter Cursor setter
     */
    public static void addCursorSetter(I_CursorSetter setter) {
        if (setter != null) {
            setters.addIfAbsent(setter);
        }
    }

    /**
     * Show the busy cursor on all registered setters <br>
     */
    public static void setBusyCursor() {
        for (I_CursorSetter setter : setters) {
            setter.setBusyCursor();
        }
    }

    /**
     * Show the normal cursor on all registered setters <br>
     */
    public static void clearBusyCursor() {
        for (I_CursorSetter setter : setters) {
            setter.clearBusyCursor();
        }
    }
}
