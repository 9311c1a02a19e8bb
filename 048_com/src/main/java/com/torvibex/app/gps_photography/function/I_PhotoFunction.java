package com.torvibex.app.gps_photography.function;

import com.torvibex.tool.ui.component.OToolBar;

import javax.swing.JPopupMenu;

/**
 * Base function interface to execute some tasks for photo function.
 */
public interface I_PhotoFunction {

    void updateEnabled();
    void addToPopup(JPopupMenu menu);
    void addToToolbar(OToolBar toolbar, boolean labels);

    /**
     * Lookup key for PhotoFunctionGroup.getFunction; the first function with a matching name is
     * returned.
     */
    String getName();

}
