package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.clipboard.ClipboardUtil;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Copies the view as shown (the rendering with its overlays) to the system clipboard.
 */
public final class CopyViewFunction extends AbstractFunction implements ViewportFunction, ToolAction.Listener {

    /** The name of this function */
    public static final String NAME = "CopyView";

    private ViewportFunctionGroup group;
    private I_ViewportComponent viewportComponent;
    private ToolAction action;

    /**
     * Create the copy function.
     * @param group - the group of the function
     * @param viewportComponent - the viewport component to copy
     */
    public CopyViewFunction(ViewportFunctionGroup group, I_ViewportComponent viewportComponent) {
        this.group = group;
        this.viewportComponent = viewportComponent;
        action = ToolActionFactory.create("", "function.copyview", this);
    }

    /** Get the action that copies the view. */
    @Override
    public ToolAction getAction() {
        return action;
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

    /** Paint the component into an image and put the image on the clipboard. */
    @Override
    public void actionPerformed(ToolAction toolAction) {
        if (toolAction != action) {
            return;
        }
        Component component = viewportComponent.getComponent();
        if (component.getWidth() <= 0 || component.getHeight() <= 0) {
            return;
        }
        BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            component.paint(g);
        } finally {
            g.dispose();
        }
        ClipboardUtil.setImage(image);
    }
}
