/*
 * Key listener that reruns the panel's Reality Data search on every key release, including keys
 * that change no text.
 */
package com.torvibex.app.ext.contextshare.control;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Key Adapter
 *
 */
class RealityDataSearchKeyAdapter extends KeyAdapter {
    private ContextShareUploadPanel panel;
    
    RealityDataSearchKeyAdapter(ContextShareUploadPanel panel_) {
        panel = panel_;
    }
    
    @Override
    public void keyReleased(KeyEvent event) {
        panel.doRealityDataSearch();
    }
}
