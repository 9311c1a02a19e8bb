package com.torvibex.orbitx.uif.resourcebrowser;

import com.torvibex.orbitx.uif.util.ComponentWindow;

import java.awt.Frame;
import java.awt.Window;

/**
 * A window showing the resource browser (not shown when created; closing it hides it).
 */
public final class ResourceBrowserWindow {

    /** Style: a window owned by the parent frame. */
    private static final int CHILD = 1;

    private final ComponentWindow window;

    /**
     * @param browser the resource browser
     * @param title the title of the window
     * @param style 0 for a frame of its own, 1 for a window owned by the parent frame
     * @param parent the parent frame (used by style 1)
     */
    public ResourceBrowserWindow(ResourceBrowser browser, String title, int style, Frame parent) {
        window = new ComponentWindow((style == CHILD) ? parent : null, title,
                new ComponentWindow.SimpleContent(title, browser.getBrowser().getComponent()), false);
        browser.getBrowser().setParentWindow(window.getWindow());
    }

    /**
     * @return the window (a frame or a dialog)
     */
    public Window getWindow() {
        return window.getWindow();
    }
}
