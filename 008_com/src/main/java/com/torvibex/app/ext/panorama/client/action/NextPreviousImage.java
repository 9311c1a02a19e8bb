/*
 * Debounces image stepping: each startTimer call adds its offset and restarts a 300 ms Swing
 * timer, and when the timer finally fires, the summed offset is sent to the viewer once and reset.
 */
package com.torvibex.app.ext.panorama.client.action;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.tool.message.Message;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Collects image offsets and goes to the resulting image once the timer fires
 */
public final class NextPreviousImage implements ActionListener {

    /** PanoramaViewer */
    private PanoramaViewer viewer;
    private Timer timer;
    private int offset;

    /**
     * Constructor
     * @param viewer
     */
    public NextPreviousImage(PanoramaViewer viewer) {
        this.viewer = viewer;
        timer = new Timer(300, this);
    }

    /**
     * Start timer with given offset
     * @param imageOffset
     */
    public final void startTimer(int imageOffset) {
        if (timer.isRunning()) {
            // Restarting resets the delay, so startTimer(1) called three times quickly yields one
            // goImageWithOffset(3).
            timer.restart();
        } else {
            timer.start();
        }
        offset += imageOffset;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (timer == e.getSource()) {
            // A Swing Timer repeats by default, so stopping it makes each burst fire once.
            timer.stop();
            Message.print("NextPreviousImage", "Go image with offset : " + offset);
            // Offsets that cancel out, such as +1 then -1, trigger no navigation.
            if (offset != 0) {
                viewer.goImageWithOffset(offset, null);
                offset = 0;
            }
        }
    }
}
