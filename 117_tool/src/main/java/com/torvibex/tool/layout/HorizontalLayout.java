package com.torvibex.tool.layout;

/**
 * Layout placing components from left to right, each after its margin. Components keep their
 * preferred width unless they expand into the width left; vertically they are aligned or stretched
 * to the height of the container. Placements are given as constraints made by the place methods.
 */
public final class HorizontalLayout extends AxisLayout {

    /**
     * Create a layout without spacing; components are vertically centred <br>
     */
    public HorizontalLayout() {
        this(0, 0.5f);
    }

    /**
     * Create a layout <br>
     * @param spacing Horizontal space between components added without placement
     * @param alignmentY Vertical alignment (0 top, 0.5 centre, 1 bottom) of components without own alignment
     */
    public HorizontalLayout(int spacing, float alignmentY) {
        super(true, spacing, alignmentY);
    }

    /**
     * Set an empty border kept around the components <br>
     * @param border Border size in pixels
     * @return This layout
     */
    public HorizontalLayout setExtraBorder(int border) {
        this.extraBorder = border;
        return this;
    }

    /**
     * Placement after a left margin <br>
     * @param margin Space before the component
     * @return Constraint for {@link java.awt.Container#add(java.awt.Component, Object)}
     */
    public static Object place(int margin) {
        return new Place(margin, Float.NaN, false, false);
    }

    /**
     * Placement after a left margin, optionally stretched to the full height <br>
     * @param margin Space before the component
     * @param fillHeight Stretch the component to the height of the container
     * @return Constraint
     */
    public static Object place(int margin, boolean fillHeight) {
        return new Place(margin, Float.NaN, fillHeight, false);
    }

    /**
     * Placement after a left margin <br>
     * @param margin Space before the component
     * @param fillHeight Stretch the component to the height of the container
     * @param fillWidth Give the component a share of the width left
     * @return Constraint
     */
    public static Object place(int margin, boolean fillHeight, boolean fillWidth) {
        return new Place(margin, Float.NaN, fillHeight, fillWidth);
    }

    /**
     * Placement after a left margin with a vertical alignment <br>
     * @param margin Space before the component
     * @param alignmentY Vertical alignment (0 top, 0.5 centre, 1 bottom)
     * @return Constraint
     */
    public static Object place(int margin, float alignmentY) {
        return new Place(margin, alignmentY, false, false);
    }

    /**
     * Placement after a left margin with a vertical alignment <br>
     * @param margin Space before the component
     * @param alignmentY Vertical alignment (0 top, 0.5 centre, 1 bottom)
     * @param fillWidth Give the component a share of the width left
     * @return Constraint
     */
    public static Object place(int margin, float alignmentY, boolean fillWidth) {
        return new Place(margin, alignmentY, false, fillWidth);
    }
}
