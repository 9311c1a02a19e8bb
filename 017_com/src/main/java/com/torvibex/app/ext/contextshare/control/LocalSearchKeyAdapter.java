/*
 * Key listener that reruns the panel's local search on every key release, including keys that
 * change no text.
 */
package com.torvibex.app.ext.contextshare.control;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Key Adapter
 *
 */
class LocalSearchKeyAdapter extends KeyAdapter {
    private ContextShareUploadPanel panel;
    
    LocalSearchKeyAdapter(ContextShareUploadPanel panel_) {
        panel = panel_;
    }
    
    @Override
    public void keyReleased(KeyEvent event) {
        panel.doLocalSearch();
    }
}
