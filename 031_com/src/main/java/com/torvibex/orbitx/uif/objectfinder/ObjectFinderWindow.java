package com.torvibex.orbitx.uif.objectfinder;

import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.tool.setting.Settings;

import java.awt.Frame;

/**
 * The window of the object finder (not shown when created; closing it hides it).
 */
public final class ObjectFinderWindow {

    private final ComponentWindow window;

    /**
     * @param parent the application frame
     * @param finder the object finder shown
     */
    public ObjectFinderWindow(Frame parent, ObjectFinder finder) {
        String title = Settings.getLanguage("objectfinder.window.title", "Find Objects");
        window = new ComponentWindow(parent, title, new ComponentWindow.SimpleContent(title, finder.getComponent()), false);
    }

    /**
     * @return the component window
     */
    public ComponentWindow getWindow() {
        return window;
    }
}
