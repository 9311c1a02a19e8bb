package com.torvibex.orbitx.uif.viewport.widget;

/**
 * The place of a widget in a {@link WidgetContainer}: the side of the viewport it sits at,
 * its order among the widgets of that side and whether it spans the whole side.
 */
public final class WidgetPlacement {

    /** The sides */
    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";

    private String side;
    private int order;
    private boolean fill;

    /**
     * Create a placement.
     * @param side - "top", "bottom", "left" or "right"
     * @param order - the order of the widget on its side (lower is nearer to the edge)
     * @param fill - true to span the whole side, false to keep the preferred size
     */
    public WidgetPlacement(String side, int order, boolean fill) {
        if (!TOP.equals(side) && !BOTTOM.equals(side) && !LEFT.equals(side) && !RIGHT.equals(side)) {
            throw new IllegalArgumentException("WidgetPlacement : Unknown side '" + side + "'");
        }
        this.side = side;
        this.order = order;
        this.fill = fill;
    }

    /** Get the side ("top", "bottom", "left" or "right"). */
    public String getSide() {
        return side;
    }

    /** Get the order of the widget on its side. */
    public int getOrder() {
        return order;
    }

    /** Return true if the widget spans the whole side. */
    public boolean isFill() {
        return fill;
    }
}
