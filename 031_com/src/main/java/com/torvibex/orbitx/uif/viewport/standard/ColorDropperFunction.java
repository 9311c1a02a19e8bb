package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Picks a color from the view: while the function is active, a click on the viewport gives the
 * color of the clicked pixel to the listener, after which the previous function is active again.
 */
public final class ColorDropperFunction extends AbstractFunction implements ViewportFunction, ToolAction.Listener {

    /**
     * Listener for the picked color.
     */
    public interface Listener {
        /** Called with the color of the clicked pixel. */
        public void colorSelected(Color color);
    }

    /** The name of this function */
    public static final String NAME = "ColorDropper";

    private ViewportFunctionGroup group;
    private I_ViewportComponent viewportComponent;
    private ToolAction action;
    /** The listener of the last pick (null if none) */
    private Listener listener;
    /** The function that was active before the pick */
    private ViewportFunction previousFunction;

    /**
     * Create the color dropper function.
     * @param group - the group of the function
     * @param viewportComponent - the viewport component
     */
    public ColorDropperFunction(ViewportFunctionGroup group, I_ViewportComponent viewportComponent) {
        this.group = group;
        this.viewportComponent = viewportComponent;
        action = ToolActionFactory.create("", "function.colordropper", this);
        setActiveCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        viewportComponent.getComponent().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                pick(e);
            }
        });
    }

    /** Get the action that starts picking a color. */
    @Override
    public ToolAction getAction() {
        return action;
    }

    /**
     * Make this function active; the next click on the viewport gives its color to the listener.
     * @param listener - the listener of the picked color
     */
    public void setActive(Listener listener) {
        this.listener = listener;
        ViewportFunction active = group.getManager().getActiveFunction();
        if (active != this) {
            previousFunction = active;
        }
        group.getManager().setActiveFunction(this);
    }

    /** Give the color of the clicked pixel to the listener and end the pick. */
    private void pick(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this) || !SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        try {
            Point p = e.getPoint();
            SwingUtilities.convertPointToScreen(p, viewportComponent.getComponent());
            Color color = new Robot().getPixelColor(p.x, p.y);
            if (listener != null) {
                listener.colorSelected(color);
            }
        } catch (AWTException x) {
            Message.printError("ColorDropperFunction", x, "Error while reading the color of the view");
        }
        group.getManager().setActiveFunction(previousFunction);
    }

    /** See {@link ViewportFunction#getGroup()} */
    @Override
    public ViewportFunctionGroup getGroup() {
        return group;
    }

    /** See {@link ViewportFunction#getName()} */
    @Override
    public String getName() {
        return NAME;
    }

    /** See {@link ViewportFunction#setEnabled(boolean)} */
    @Override
    public void setEnabled(boolean enabled) {
        action.setEnabled(enabled);
    }

    /** Start a pick for the listener of the last pick. */
    @Override
    public void actionPerformed(ToolAction toolAction) {
        if (toolAction == action && listener != null) {
            setActive(listener);
        }
    }
}
