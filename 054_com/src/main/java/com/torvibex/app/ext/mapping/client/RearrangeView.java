package com.torvibex.app.ext.mapping.client;

import java.awt.Component;

/**
 * A view of a mapping resource that can be rearranged in the detached views window: the view
 * component itself (which a viewer names when it asks to be maximized) and the container that
 * holds the view with its toolbar (which is placed in the window).
 */
public final class RearrangeView {

    /** The component that draws the view. */
    private final Component viewComponent;
    /** The container of the view, with its toolbar. */
    private final Component containerComponent;

    /**
     * Creates a rearrangeable view.
     * @param viewComponent the component that draws the view
     * @param containerComponent the container of the view, placed in the window
     */
    public RearrangeView(Component viewComponent, Component containerComponent) {
        this.viewComponent = viewComponent;
        this.containerComponent = containerComponent;
    }

    /**
     * Get the component that draws the view.
     * @return the view component
     */
    public Component getViewComponent() {
        return viewComponent;
    }

    /**
     * Get the container of the view.
     * @return the container component
     */
    public Component getContainerComponent() {
        return containerComponent;
    }
}
