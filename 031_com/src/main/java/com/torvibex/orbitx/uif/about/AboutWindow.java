package com.torvibex.orbitx.uif.about;

import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Cursor;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * The about window of the application: a window with tabs, to which the application adds its
 * about pages (for instance a {@link SplashImagesPanel} and an {@link InfoPanel}).
 */
public final class AboutWindow implements ComponentWindow.Content {

    /** The tabs of the window */
    private JTabbedPane about;
    /** The window (set when the content is added to it) */
    private ComponentWindow window;

    /**
     * Create the about window (not shown).
     * @param frame - the frame of the application that owns the window
     */
    public AboutWindow(JFrame frame) {
        about = OrbitComponents.createTabbedPane();
        new ComponentWindow(frame, null, this, false);
    }

    /** Get the tabs of the window, to add about pages to. */
    public JTabbedPane getAbout() {
        return about;
    }

    /** Get the window. */
    public ComponentWindow getWindow() {
        return window;
    }

    /** See {@link ComponentWindow.Content#addedToWindow(ComponentWindow)} */
    @Override
    public void addedToWindow(ComponentWindow componentWindow) {
        this.window = componentWindow;
    }

    /** See {@link ComponentWindow.Content#getComponentWindow()} */
    @Override
    public ComponentWindow getComponentWindow() {
        return window;
    }

    /** See {@link ComponentWindow.Content#getWindowComponent()} */
    @Override
    public JComponent getWindowComponent() {
        return about;
    }

    /** The window uses the default cursor. */
    @Override
    public Cursor getWindowCursor() {
        return Cursor.getDefaultCursor();
    }

    /** See {@link ComponentWindow.Content#getWindowTitle()} */
    @Override
    public String getWindowTitle() {
        return Settings.getLanguage("uif.about.title", "About");
    }
}
