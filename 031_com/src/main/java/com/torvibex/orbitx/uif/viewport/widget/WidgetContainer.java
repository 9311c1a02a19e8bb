package com.torvibex.orbitx.uif.viewport.widget;

import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

/**
 * Shows a viewport component with widgets on top of it. The viewport component fills the
 * container; each widget sits at the side given by its {@link WidgetPlacement}.
 */
public final class WidgetContainer {

    /** The viewport component */
    private I_ViewportComponent viewportComponent;
    /** The widgets, in the order they were added */
    private ArrayList<I_ViewportWidget> widgets;
    /** The container component */
    private JLayeredPane layeredPane;

    /**
     * Create a widget container for a viewport component.
     * @param viewportComponent - the viewport component
     */
    public WidgetContainer(I_ViewportComponent viewportComponent) {
        this.viewportComponent = viewportComponent;
        this.widgets = new ArrayList<I_ViewportWidget>();
        this.layeredPane = new JLayeredPane();
        this.layeredPane.setLayout(new WidgetLayout());
        this.layeredPane.add(viewportComponent.getComponent(), JLayeredPane.DEFAULT_LAYER);
    }

    /** Get the component holding the viewport component and the widgets. */
    public JComponent getComponent() {
        return layeredPane;
    }

    /** Get the viewport component. */
    public I_ViewportComponent getViewportComponent() {
        return viewportComponent;
    }

    /** Get the viewport of the viewport component. */
    public I_Viewport getViewport() {
        return viewportComponent.getViewport();
    }

    /**
     * Add a widget. The widget is told its container first. A widget is added once.
     * @param widget - the widget
     */
    public void addWidget(I_ViewportWidget widget) {
        if (widget == null || widgets.contains(widget)) {
            return;
        }
        widgets.add(widget);
        widget.setContainer(this);
        layeredPane.add(widget.getComponent(), JLayeredPane.PALETTE_LAYER);
        layeredPane.revalidate();
        layeredPane.repaint();
    }

    /**
     * Remove a widget.
     * @param widget - the widget
     */
    public void removeWidget(I_ViewportWidget widget) {
        if (widget == null || !widgets.remove(widget)) {
            return;
        }
        layeredPane.remove(widget.getComponent());
        layeredPane.revalidate();
        layeredPane.repaint();
    }

    /** Return true if the widget was added to this container. */
    public boolean containsWidget(I_ViewportWidget widget) {
        return widgets.contains(widget);
    }

    /** Get the widgets, in the order they were added. */
    public I_ViewportWidget[] listWidgets() {
        return widgets.toArray(new I_ViewportWidget[0]);
    }

    /** Get the widgets of one side, nearest to the edge first. */
    private List<I_ViewportWidget> getWidgets(String side) {
        List<I_ViewportWidget> result = new ArrayList<I_ViewportWidget>();
        for (I_ViewportWidget widget : widgets) {
            WidgetPlacement placement = widget.getDefaultPosition();
            if (placement != null && placement.getSide().equals(side)) {
                result.add(widget);
            }
        }
        Collections.sort(result, new Comparator<I_ViewportWidget>() {
            @Override
            public int compare(I_ViewportWidget w1, I_ViewportWidget w2) {
                return Integer.compare(w1.getDefaultPosition().getOrder(), w2.getDefaultPosition().getOrder());
            }
        });
        return result;
    }

    /**
     * Lays the viewport component over the whole container and the widgets along their sides.
     */
    private final class WidgetLayout implements LayoutManager {

        @Override
        public void addLayoutComponent(String name, Component component) {
            // The places come from the widgets.
        }

        @Override
        public void removeLayoutComponent(Component component) {
            // The places come from the widgets.
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Dimension size = viewportComponent.getComponent().getPreferredSize();
            Insets insets = parent.getInsets();
            return new Dimension(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(0, 0);
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets insets = parent.getInsets();
            int x = insets.left;
            int y = insets.top;
            int width = parent.getWidth() - insets.left - insets.right;
            int height = parent.getHeight() - insets.top - insets.bottom;
            viewportComponent.getComponent().setBounds(x, y, width, height);
            // Top side: stacked downwards from the top edge
            int offset = y;
            for (I_ViewportWidget widget : getWidgets(WidgetPlacement.TOP)) {
                Dimension size = widget.getComponent().getPreferredSize();
                int w = widget.getDefaultPosition().isFill() ? width : Math.min(width, size.width);
                widget.getComponent().setBounds(x + (width - w) / 2, offset, w, size.height);
                offset += size.height;
            }
            // Bottom side: stacked upwards from the bottom edge
            offset = y + height;
            for (I_ViewportWidget widget : getWidgets(WidgetPlacement.BOTTOM)) {
                Dimension size = widget.getComponent().getPreferredSize();
                int w = widget.getDefaultPosition().isFill() ? width : Math.min(width, size.width);
                offset -= size.height;
                widget.getComponent().setBounds(x + (width - w) / 2, offset, w, size.height);
            }
            // Left side: stacked rightwards from the left edge
            offset = x;
            for (I_ViewportWidget widget : getWidgets(WidgetPlacement.LEFT)) {
                Dimension size = widget.getComponent().getPreferredSize();
                int h = widget.getDefaultPosition().isFill() ? height : Math.min(height, size.height);
                widget.getComponent().setBounds(offset, y + (height - h) / 2, size.width, h);
                offset += size.width;
            }
            // Right side: stacked leftwards from the right edge
            offset = x + width;
            for (I_ViewportWidget widget : getWidgets(WidgetPlacement.RIGHT)) {
                Dimension size = widget.getComponent().getPreferredSize();
                int h = widget.getDefaultPosition().isFill() ? height : Math.min(height, size.height);
                offset -= size.width;
                widget.getComponent().setBounds(offset, y + (height - h) / 2, size.width, h);
            }
        }
    }
}
