package com.torvibex.app.ext.orbit.publics;

import javax.swing.JPopupMenu;

/**
 * Applications can offer a DataSetSelectionModule to on the fly customize the data set context menu.
 */
public interface DataSetSelectionModule {

    /**
     * Selection module can add items to the popup menu.
     *
     * @param popup   Popup menu to add items to.
     * @param holder Selected dataset
     */
    void addToPopup( JPopupMenu popup , I_DataSetHolder holder);

}
