package com.torvibex.app.ext.contextshare.control;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Key Adapter
 *
 */
class ContextShareUploadPanel$2 extends KeyAdapter {
    private ContextShareUploadPanel panel;
    
    ContextShareUploadPanel$2(ContextShareUploadPanel panel_) {
        panel = panel_;
    }
    
    @Override
    public void keyReleased(KeyEvent arg0) {
        // Runs the local search again on every key release, including non-character keys.
        panel.doLocalSearch();
    }
}
