package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JColorChooser;

/**
 * Lets the user choose the background color of the view. The color is given to the viewport of
 * the function and to every viewport component added with
 * {@link #addViewportComponent(I_ViewportComponent)}.
 */
public final class BackgroundColorFunction extends AbstractFunction implements ViewportFunction, ToolAction.Listener {

    /** The name of this function */
    public static final String NAME = "BackgroundColor";

    private ViewportFunctionGroup group;
    /** The viewport components that get the color, the component of the function first */
    private ArrayList<I_ViewportComponent> viewportComponents;
    private ToolAction action;

    /**
     * Create the background color function.
     * @param group - the group of the function
     * @param viewportComponent - the viewport component
     */
    public BackgroundColorFunction(ViewportFunctionGroup group, I_ViewportComponent viewportComponent) {
        this.group = group;
        this.viewportComponents = new ArrayList<I_ViewportComponent>();
        this.viewportComponents.add(viewportComponent);
        action = ToolActionFactory.create("", "function.backgroundcolor", this);
    }

    /**
     * Get a color for labels that stands out on a background: black on light backgrounds,
     * white on dark ones.
     * @param background - the background color (null counts as white)
     */
    public static Color getLabelColor(Color background) {
        if (background == null) {
            return Color.black;
        }
        double luminance = (0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue()) / 255.0;
        return (luminance > 0.5) ? Color.black : Color.white;
    }

    /** Get the action that lets the user choose the color. */
    @Override
    public ToolAction getAction() {
        return action;
    }

    /**
     * Let another viewport component (for instance a 3D viewer) follow the background color.
     * @param viewportComponent - the viewport component
     */
    public void addViewportComponent(I_ViewportComponent viewportComponent) {
        if (viewportComponent != null && !viewportComponents.contains(viewportComponent)) {
            viewportComponents.add(viewportComponent);
        }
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

    /** Ask the user for a color and give it to all viewport components. */
    @Override
    public void actionPerformed(ToolAction toolAction) {
        if (toolAction != action) {
            return;
        }
        I_ViewportComponent first = viewportComponents.get(0);
        Color current = first.getViewport().getViewDefinition().getBackground();
        Color color = JColorChooser.showDialog(first.getComponent(),
                Settings.getLanguage("function.backgroundcolor.title", "Background color"),
                (current == null) ? Color.white : current);
        if (color == null) {
            return;
        }
        for (I_ViewportComponent viewportComponent : viewportComponents.toArray(new I_ViewportComponent[0])) {
            try {
                I_Viewport viewport = viewportComponent.getViewport();
                ViewDefinition definition = viewport.getViewDefinition();
                definition.setBackground(color);
                viewport.setViewDefinition(definition);
                viewportComponent.getComponent().setBackground(color);
                viewportComponent.render(true);
            } catch (Exception e) {
                Message.printError("BackgroundColorFunction", e, "Error while setting the background color");
            }
        }
    }
}
