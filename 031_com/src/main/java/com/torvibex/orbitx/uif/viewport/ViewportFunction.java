package com.torvibex.orbitx.uif.viewport;

import java.awt.Cursor;
import java.awt.Image;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * A function that works on a viewport component, such as pan, zoom or select. A function
 * belongs to a {@link ViewportFunctionGroup}; the {@link ViewportFunctionManager} of the
 * group keeps at most one function active at a time.
 */
public interface ViewportFunction {

    /** Get the group this function belongs to. */
    public ViewportFunctionGroup getGroup();

    /** Get the internal name of the function, unique within its group. */
    public String getName();

    /** Get the name shown to the user. */
    public String getDisplayName();

    /** Get the icon shown to the user (may be null). */
    public Image getDisplayIcon();

    /** Add the controls of this function to a tool bar. */
    public void addToToolBar(JToolBar toolBar);

    /** Add the menu items of this function to the viewport popup menu. */
    public void addToPopup(JPopupMenu popup);

    /** Return true if {@link #addToPopup(JPopupMenu)} must be called when the popup is built. */
    public boolean isVisibleInPopup();

    /** Enable or disable the function. */
    public void setEnabled(boolean enabled);

    /** Get the cursor shown on the viewport while the function is active (null for the default). */
    public Cursor getActiveCursor();

    /** Set the cursor shown on the viewport while the function is active. */
    public void setActiveCursor(Cursor cursor);

    /** Called by the manager when the function becomes the active one. */
    public void activate();

    /** Called by the manager when the function stops being the active one. */
    public void deactivate();

    /** Release the resources and listeners of the function. */
    public void close();
}
