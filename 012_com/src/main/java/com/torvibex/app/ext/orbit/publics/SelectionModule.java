/*
 * Contract for adding entries to a popup menu for an object list.
 */
package com.torvibex.app.ext.orbit.publics;

import com.torvibex.orbitx.uif.selection.ObjectList;

import javax.swing.JPopupMenu;

public interface SelectionModule {

    void addToPopup(JPopupMenu menu, ObjectList list);

}
