package com.torvibex.orbitx.uif.viewport.widget;

import javax.swing.JComponent;

/**
 * A widget shown on top of a viewport component by a {@link WidgetContainer}.
 */
public interface I_ViewportWidget {

    /** Get the component of the widget. */
    public JComponent getComponent();

    /** Get the place of the widget in the container. */
    public WidgetPlacement getDefaultPosition();

    /** Called by the container when the widget is added to it. */
    public void setContainer(WidgetContainer container);
}
