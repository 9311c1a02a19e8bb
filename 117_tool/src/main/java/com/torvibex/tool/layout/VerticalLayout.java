package com.torvibex.tool.layout;

/**
 * Layout placing components from top to bottom, each after its margin. Components keep their
 * preferred height unless they expand into the height left; horizontally they are aligned or
 * stretched to the width of the container. Placements are given as constraints made by the place
 * methods.
 */
public final class VerticalLayout extends AxisLayout {

    /**
     * Create a layout without spacing; components are aligned left <br>
     */
    public VerticalLayout() {
        this(0, 0.0f);
    }

    /**
     * Create a layout <br>
     * @param spacing Vertical space between components added without placement
     * @param alignmentX Horizontal alignment (0 left, 0.5 centre, 1 right) of components without own alignment
     */
    public VerticalLayout(int spacing, float alignmentX) {
        super(false, spacing, alignmentX);
    }

    /**
     * Set an empty border kept around the components <br>
     * @param border Border size in pixels
     * @return This layout
     */
    public VerticalLayout setExtraBorder(int border) {
        this.extraBorder = border;
        return this;
    }

    /**
     * Force the preferred width of the container, whatever its components <br>
     * @param width Preferred width without insets, or 0 to follow the components
     */
    public void setForcedWidth(int width) {
        this.forcedCross = width;
    }

    /**
     * Placement after a top margin <br>
     * @param margin Space above the component
     * @return Constraint for {@link java.awt.Container#add(java.awt.Component, Object)}
     */
    public static Object place(int margin) {
        return new Place(margin, Float.NaN, false, false);
    }

    /**
     * Placement after a top margin, optionally stretched to the full width <br>
     * @param margin Space above the component
     * @param fillWidth Stretch the component to the width of the container
     * @return Constraint
     */
    public static Object place(int margin, boolean fillWidth) {
        return new Place(margin, Float.NaN, fillWidth, false);
    }

    /**
     * Placement after a top margin <br>
     * @param margin Space above the component
     * @param fillWidth Stretch the component to the width of the container
     * @param fillHeight Give the component a share of the height left
     * @return Constraint
     */
    public static Object place(int margin, boolean fillWidth, boolean fillHeight) {
        return new Place(margin, Float.NaN, fillWidth, fillHeight);
    }

    /**
     * Placement after a top margin with a horizontal alignment <br>
     * @param margin Space above the component
     * @param alignmentX Horizontal alignment (0 left, 0.5 centre, 1 right)
     * @return Constraint
     */
    public static Object place(int margin, float alignmentX) {
        return new Place(margin, alignmentX, false, false);
    }

    /**
     * Placement after a top margin with a horizontal alignment <br>
     * @param margin Space above the component
     * @param alignmentX Horizontal alignment (0 left, 0.5 centre, 1 right), used when not stretched
     * @param fillWidth Stretch the component to the width of the container
     * @param fillHeight Give the component a share of the height left
     * @return Constraint
     */
    public static Object place(int margin, float alignmentX, boolean fillWidth, boolean fillHeight) {
        return new Place(margin, alignmentX, fillWidth, fillHeight);
    }
}
