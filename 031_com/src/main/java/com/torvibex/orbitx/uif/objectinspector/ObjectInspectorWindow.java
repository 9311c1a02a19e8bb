package com.torvibex.orbitx.uif.objectinspector;

import com.torvibex.orbitx.uif.util.ComponentWindow;

import java.awt.Frame;
import java.awt.Window;

/**
 * A window showing an object inspector (not shown when created). Closing it hides it.
 */
public final class ObjectInspectorWindow {

    /** Style: a window owned by the parent frame, staying above it. */
    private static final int CHILD = 1;

    private final ComponentWindow window;

    /**
     * @param inspector the inspector shown
     * @param title the title of the window
     * @param style 0 for a frame of its own, 1 for a window owned by the parent frame
     * @param parent the parent frame (used by style 1)
     */
    public ObjectInspectorWindow(ObjectInspector inspector, String title, int style, Frame parent) {
        window = new ComponentWindow((style == CHILD) ? parent : null, title,
                new ComponentWindow.SimpleContent(title, inspector.getComponent()), false);
        inspector.setWindow(this);
    }

    /**
     * @return the window (a frame or a dialog)
     */
    public Window getWindow() {
        return window.getWindow();
    }
}
