package com.torvibex.app.ext.clash_detection2.model;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A heads-up window: a small borderless dialog over a frame, dark and (where the screen allows it)
 * slightly see-through, that holds the HUD text fields the slice overlay places beside its
 * hotspots. It has no title bar, so the dialog's top left is where its content starts.
 */
public final class HudWindow {

    /** The dark background of a heads-up window, as the HUD widgets are drawn on. */
    private static final Color BACKGROUND = new Color(0x29, 0x29, 0x29);

    /** The opacity of the window where uniform translucency is supported. */
    private static final float OPACITY = 0.9f;

    private final JDialog dialog;

    /**
     * Creates the heads-up window, not yet shown.
     *
     * @param parent the frame it stays over (may be null)
     */
    public HudWindow(Frame parent) {
        /* A borderless, modeless dialog owned by the frame. */
        dialog = new JDialog(parent);
        dialog.setUndecorated(true);
        dialog.setModal(false);

        /* The dark content pane the HUD widgets sit on. */
        JPanel content = new JPanel();
        content.setBackground(BACKGROUND);
        content.setOpaque(true);
        dialog.setContentPane(content);

        /* See-through only where the screen supports it. */
        GraphicsDevice device = dialog.getGraphicsConfiguration() != null
                ? dialog.getGraphicsConfiguration().getDevice()
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        if (device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
            dialog.setOpacity(OPACITY);
        }
    }

    /**
     * Returns the dialog of this heads-up window.
     *
     * @return the dialog
     */
    public JDialog getJDialog() {
        return dialog;
    }
}
