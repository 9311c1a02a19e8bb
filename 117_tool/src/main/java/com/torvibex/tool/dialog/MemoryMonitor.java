/*
 * Opens a small Swing window that shows heap use as a percentage bar and a line of megabyte
 * figures, refreshed once a second. A button in the window requests garbage collection. One
 * instance is the ActionListener for both the Timer and the button, so each tick and each click
 * ends in update. The window is shown and the timer started later on the event dispatch thread.
 * Closing the window disposes it and stops the timer.
 */
package com.torvibex.tool.dialog;

import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Small window showing the heap memory in use by the application, refreshed every second, with a
 * button to run the garbage collector. It is opened as soon as it is created.
 */
public final class MemoryMonitor implements ActionListener {

    /** Refresh interval in milliseconds. */
    private static final int INTERVAL = 1000;

    /** Bytes in a megabyte. */
    private static final long MB = 1024L * 1024L;

    private final JFrame frame;
    private final JProgressBar bar;
    private final JLabel label;
    private final JButton gcButton;
    /**
     * A Swing Timer, so its ticks call actionPerformed on the event dispatch thread every INTERVAL
     * milliseconds until windowClosed stops it.
     */
    private final Timer timer;

    /**
     * Create and show the memory monitor <br>
     */
    public MemoryMonitor() {
        bar = OrbitComponents.createProgressBar(0, 100);
        bar.setStringPainted(true);
        label = OrbitComponents.createLabel("");
        gcButton = OrbitComponents.createButton(Settings.getLanguage("tool.memorymonitor.gc", "Free Memory"));
        // This object also receives the timer ticks, so actionPerformed checks the event source to
        // tell a click from a tick.
        gcButton.addActionListener(this);

        JPanel panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.add(bar, VerticalLayout.place(0, true));
        panel.add(label, VerticalLayout.place(5, true));
        panel.add(gcButton, VerticalLayout.place(5));

        frame = new JFrame(Settings.getLanguage("tool.memorymonitor.title", "Memory Monitor"));
        frame.setIconImage(MessageDialog.getDefaultFrameIcon());
        // DISPOSE_ON_CLOSE makes closing fire windowClosed, which is where the timer is stopped.
        // Without that, the timer would keep running.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(panel);

        timer = new Timer(INTERVAL, this);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                timer.stop();
            }
        });

        // The window is shown on the event dispatch thread. update runs before pack, so the label
        // already holds its text when the window size is computed.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                update();
                frame.pack();
                frame.setVisible(true);
                // Started only after the window is visible, so the first refresh by tick comes
                // about one second later.
                timer.start();
            }
        });
    }

    /**
     * Show the current heap use.
     */
    private void update() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the memory the JVM has reserved minus what is free in it. For example, 512
        // MB total with 200 MB free gives 312 MB used.
        long used = runtime.totalMemory() - runtime.freeMemory();
        long max = runtime.maxMemory();
        // The bar shows a share of the maximum heap, not of the reserved heap. For example, 312 MB
        // used of a 1024 MB maximum gives 100*312/1024 = 30 after integer division. Math.max keeps
        // the divisor at least 1.
        bar.setValue((int) (100L * used / Math.max(1L, max)));
        // Integer division rounds each figure down to whole megabytes. For example, 1,572,864
        // bytes shows as 1 MB.
        label.setText((used / MB) + " MB / " + (runtime.totalMemory() / MB) + " MB (max " + (max / MB) + " MB)");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the button requests a collection; timer ticks just refresh. After a click the
        // display updates at once, without waiting for the next tick.
        if (e.getSource() == gcButton) {
            System.gc();
        }
        update();
    }
}
