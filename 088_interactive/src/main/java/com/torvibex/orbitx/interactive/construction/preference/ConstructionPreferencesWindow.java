package com.torvibex.orbitx.interactive.construction.preference;

import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.tool.setting.Settings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The window with the construction preferences. Its listeners fill the view when it opens,
 * apply the view on OK and drop the edits on Cancel (or when the window is closed).
 */
public final class ConstructionPreferencesWindow {

    /**
     * Listener of the window.
     */
    public interface Listener {
        /** Called when the window is shown. */
        void windowOpened(ConstructionPreferencesWindow preferenceWindow);

        /** Called when the user accepts the edits (OK). */
        void windowClosed(ConstructionPreferencesWindow preferenceWindow);

        /** Called when the user drops the edits (Cancel or closing the window). */
        void windowCancelled(ConstructionPreferencesWindow preferenceWindow);
    }

    private final ConstructionPreferencesView view;
    private final ChildWindow window;
    private final ArrayList<Listener> listeners = new ArrayList<Listener>();

    /**
     * @param preferences the preferences edited
     * @param owner       the frame owning the window (null for the application frame)
     */
    public ConstructionPreferencesWindow(ConstructionPreferenceManager preferences, Frame owner) {
        view = new ConstructionPreferencesView(preferences);
        window = new ChildWindow(owner, Settings.getLanguage("interactive.constructioneditor.prefs.title",
                "Construction Preferences"));

        JButton ok = new JButton(Settings.getLanguage("interactive.constructioneditor.prefs.ok", "OK"));
        ok.addActionListener(e -> {
            for (Listener listener : copyListeners()) {
                listener.windowClosed(this);
            }
        });
        JButton cancel = new JButton(Settings.getLanguage("interactive.constructioneditor.prefs.cancel", "Cancel"));
        cancel.addActionListener(e -> cancel());
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        window.getContentPane().setLayout(new BorderLayout());
        window.getContentPane().add(view.getPanel(), BorderLayout.CENTER);
        window.getContentPane().add(buttons, BorderLayout.SOUTH);
        window.pack();
    }

    private Listener[] copyListeners() {
        synchronized (listeners) {
            return listeners.toArray(new Listener[0]);
        }
    }

    private void cancel() {
        for (Listener listener : copyListeners()) {
            listener.windowCancelled(this);
        }
    }

    /** Add a listener. */
    public void addListener(Listener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /** @return the view with the controls */
    public ConstructionPreferencesView getView() {
        return view;
    }

    /** @return the window */
    public ChildWindow getWindow() {
        return window;
    }

    /** Tell the listeners the window opens, then show it. */
    public void showWindow() {
        for (Listener listener : copyListeners()) {
            listener.windowOpened(this);
        }
        window.setLocationRelativeTo(window.getOwner());
        window.setVisible(true);
    }
}
