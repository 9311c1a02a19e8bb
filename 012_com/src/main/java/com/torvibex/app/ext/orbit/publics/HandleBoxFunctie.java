/*
 * A viewport function that only holds the group, name, display name, icon name and cursor passed
 * to its constructor. It takes part in handle box handling through UsesHandleBoxes. It adds
 * nothing to toolbars or popups, and its deactivate, close and setEnabled do nothing.
 */
package com.torvibex.app.ext.orbit.publics;

import com.torvibex.orbitx.uif.dataseteditor.handles.UsesHandleBoxes;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.resource.Resources;

import java.awt.Cursor;
import java.awt.Image;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * A viewport function that uses handle boxes.
 *
 */
public final class HandleBoxFunctie extends AbstractFunction implements UsesHandleBoxes , ViewportFunction {
    private ViewportFunctionGroup group;

    private String name;

    private String displayName;

    private String iconName;

    private Cursor activeCursor;

    /**
     * Stores the arguments without checking them for null.
     */
    public HandleBoxFunctie( ViewportFunctionGroup group , String name , String displayName , String iconName , Cursor activeCursor ) {

        this.group = group;
        this.name = name;
        this.displayName = displayName;
        this.iconName = iconName;
        this.activeCursor = activeCursor;
        
    }

    public final ViewportFunctionGroup getGroup() {

        return group;

    }

    public final String getName() {

        return name;

    }

    public final String getDisplayName() {

        return displayName;

    }

    /**
     * Looks up the icon by name through Resources on each call rather than caching it.
     */
    public final Image getDisplayIcon() {

        return Resources.getImage( iconName );

    }

    /**
     * Adds no toolbar controls; the function has to be activated elsewhere.
     */
    public final void addToToolBar( JToolBar toolbar ) {

    }

    public final void addToPopup( JPopupMenu menu ) {

    }

    public final void deactivate() {

    }

    public final void close() {

    }

    public final void setEnabled( boolean enabled ) {

    }

    public final Cursor getActiveCursor() {

        return activeCursor;

    }

    /**
     * Replaces the cursor given at construction; getActiveCursor returns the latest value.
     */
    public final void setActiveCursor( Cursor cursor ) {

        activeCursor = cursor;

    }

}
