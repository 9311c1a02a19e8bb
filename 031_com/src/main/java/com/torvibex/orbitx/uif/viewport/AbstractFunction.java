package com.torvibex.orbitx.uif.viewport;

import com.torvibex.tool.action.ToolAction;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Base class of the viewport functions. Subclasses give the group, the name and the enabled
 * state; the other {@link ViewportFunction} members have working defaults based on the action
 * of the function ({@link #getAction()}).
 */
public abstract class AbstractFunction implements ViewportFunction {

    /** The cursor set with {@link #setActiveCursor(Cursor)} (null means the default cursor) */
    private Cursor activeCursor;

    /**
     * Get the action that activates this function, or null when the function has none.
     */
    public ToolAction getAction() {
        return null;
    }

    /**
     * Get the image of the icon of an action.
     * @param action - the action (may be null)
     * @return the image, or null when there is no action or icon
     */
    protected final Image getDisplayIcon(ToolAction action) {
        if (action == null) {
            return null;
        }
        Icon icon = action.getIcon();
        if (icon == null) {
            return null;
        }
        if (icon instanceof ImageIcon) {
            return ((ImageIcon) icon).getImage();
        }
        // Paint other icon types into an image.
        int width = Math.max(1, icon.getIconWidth());
        int height = Math.max(1, icon.getIconHeight());
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            icon.paintIcon(null, graphics, 0, 0);
        } finally {
            graphics.dispose();
        }
        return image;
    }

    /** See {@link ViewportFunction#getDisplayName()}: the label of the action, else the name. */
    @Override
    public String getDisplayName() {
        ToolAction action = getAction();
        if (action != null && action.getLabel() != null) {
            return action.getLabel();
        }
        return getName();
    }

    /** See {@link ViewportFunction#getDisplayIcon()}: the icon of the action. */
    @Override
    public Image getDisplayIcon() {
        return getDisplayIcon(getAction());
    }

    /** See {@link ViewportFunction#addToToolBar(JToolBar)}: adds a button for the action. */
    @Override
    public void addToToolBar(JToolBar toolBar) {
        ToolAction action = getAction();
        if (action != null) {
            toolBar.add(action.createButton());
        }
    }

    /** See {@link ViewportFunction#addToPopup(JPopupMenu)}: a function adds no items unless it overrides this. */
    @Override
    public void addToPopup(JPopupMenu popup) {
        // No popup items by default.
    }

    /** See {@link ViewportFunction#isVisibleInPopup()}: true by default. */
    @Override
    public boolean isVisibleInPopup() {
        return true;
    }

    /** See {@link ViewportFunction#getActiveCursor()} */
    @Override
    public Cursor getActiveCursor() {
        return activeCursor;
    }

    /** See {@link ViewportFunction#setActiveCursor(Cursor)} */
    @Override
    public void setActiveCursor(Cursor cursor) {
        this.activeCursor = cursor;
    }

    /** See {@link ViewportFunction#activate()}: subclasses install their listeners here. */
    @Override
    public void activate() {
        // Nothing to install by default.
    }

    /** See {@link ViewportFunction#deactivate()}: subclasses remove their listeners here. */
    @Override
    public void deactivate() {
        // Nothing to remove by default.
    }

    /** See {@link ViewportFunction#close()}: subclasses release their resources here. */
    @Override
    public void close() {
        // Nothing to release by default.
    }

    /**
     * Return true if this function is the active function of the manager of its group.
     */
    public boolean isActive() {
        ViewportFunctionGroup group = getGroup();
        if (group == null || group.getManager() == null) {
            return false;
        }
        return group.getManager().isActiveFunction(this);
    }

    /**
     * Return true if the manager may show the default viewport popup menu while this function
     * is active (false for instance just after a drag with the popup button).
     */
    public boolean allowsDefaultPopup() {
        return true;
    }

    /**
     * Start one of the actions of this function. Index 0 starts the activating action; the
     * meaning of other indices is defined by the subclasses.
     * @param index - the index of the action
     */
    protected void startAction(int index) {
        ToolAction action = getAction();
        if (index == 0 && action != null) {
            action.doAction();
        }
    }
}
