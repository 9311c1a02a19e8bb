package com.torvibex.tool.cursor;

import java.awt.Cursor;
import java.awt.Window;

/**
 * Cursor setter showing the busy cursor on a window, such as a frame or dialog.
 */
public final class DefaultCursorSetter implements CursorManager.I_CursorSetter {

    /** Window on which the cursor is set. */
    private final Window window;

    /**
     * Create a cursor setter for a window <br>
     * @param window Window on which the cursor is set
     */
    public DefaultCursorSetter(Window window) {
        this.window = window;
    }

    @Override
    public void setBusyCursor() {
        if (window != null) {
            window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    @Override
    public void clearBusyCursor() {
        if (window != null) {
            window.setCursor(Cursor.getDefaultCursor());
        }
    }
}
