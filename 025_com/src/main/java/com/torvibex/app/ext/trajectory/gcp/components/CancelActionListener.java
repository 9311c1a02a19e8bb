/*
 * Turns a click on the cancel button into a cancel request on the progress bar's monitor; the
 * running task decides when to act on it.
 */
package com.torvibex.app.ext.trajectory.gcp.components;

import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This listener is for the cancel button on the detection panel.
 *
 */
class CancelActionListener implements ActionListener{
    private ToolProgressBar progressBar;

    private GroundControlPoints points;

    CancelActionListener(GroundControlPoints points, ToolProgressBar progressBar) {
	this.points = points;
	this.progressBar = progressBar;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The monitor is fetched at click time, so the request goes to whatever monitor the bar
        // holds at that moment.
        progressBar.getMonitor().requestCancel();
    }
}
