package com.torvibex.tool.mouse;

import java.awt.event.MouseEvent;

/**
 * A gesture of mouse clicks: the first active click gesture that accepts a click handles it.
 */
public abstract class MouseClick extends MouseGesture {

    /**
     * @param event the click.
     * @return true to handle the click.
     */
    public abstract boolean acceptsClick(MouseEvent event);

    /**
     * Handles an accepted click.
     * @param event the click.
     */
    public abstract void mouseClicked(MouseEvent event);
}
