package com.torvibex.orbitx.pointcloud.model;

import com.torvibex.tool.Colors;

import java.awt.Color;

/**
 * How a point selection is shown. The selection is a boolean attribute file (its name is the
 * attribute name). Selected points are shown highlighted ("SelectHighlight", in the selection
 * color), normal ("SelectNormal") or hidden ("SelectHidden"); the other points normal
 * ("OutsideNormal"), dimmed towards the outside color ("OutsideDimmed") or hidden
 * ("OutsideHidden").
 */
public final class PointCloudSelectionParameters {

    /** Default color of selected points. */
    public static final Color DEFAULT_SELECT_COLOR = new Color(255, 0, 0);

    /** Default color that points outside the selection are dimmed towards. */
    public static final Color DEFAULT_OUTSIDE_COLOR = new Color(128, 128, 128);

    /** Share of the own color that a dimmed point keeps. */
    private static final double DIM_KEEP = 0.3;

    private final String attributeName;
    private final String selectionMethod;
    private final String outsideMethod;
    private final String selectionColor;
    private final String outsideColor;

    /** Type code of the selection method: 1 highlight, 2 normal, 3 hidden. */
    private final int selectionType;

    /** Type code of the outside method: 1 normal, 2 dimmed, 3 hidden. */
    private final int outsideType;

    private final int selectionRGB;
    private final int outsideRGB;

    /** A clip to the selection: selected points shown normal, the other points hidden. */
    public PointCloudSelectionParameters(String attributeName) {
        this(attributeName, "SelectNormal", "OutsideHidden", null, null);
    }

    /**
     * A selection shown with the given methods and colors ("alpha.red.green.blue" or "#RRGGBB");
     * a null method or color takes the default.
     */
    public PointCloudSelectionParameters(String attributeName, String selectionMethod, String outsideMethod,
                                         String selectionColor, String outsideColor) {
        this.attributeName = attributeName;
        this.selectionMethod = selectionMethod == null ? "SelectHighlight" : selectionMethod;
        this.outsideMethod = outsideMethod == null ? "OutsideNormal" : outsideMethod;
        this.selectionColor = selectionColor == null ? Colors.toString(DEFAULT_SELECT_COLOR) : selectionColor;
        this.outsideColor = outsideColor == null ? Colors.toString(DEFAULT_OUTSIDE_COLOR) : outsideColor;
        if (this.selectionMethod.equalsIgnoreCase("SelectNormal")) {
            this.selectionType = 2;
        } else if (this.selectionMethod.equalsIgnoreCase("SelectHidden")) {
            this.selectionType = 3;
        } else {
            this.selectionType = 1;
        }
        if (this.outsideMethod.equalsIgnoreCase("OutsideDimmed")) {
            this.outsideType = 2;
        } else if (this.outsideMethod.equalsIgnoreCase("OutsideHidden")) {
            this.outsideType = 3;
        } else {
            this.outsideType = 1;
        }
        this.selectionRGB = Colors.parseColor(this.selectionColor, DEFAULT_SELECT_COLOR).getRGB() & 0xffffff;
        this.outsideRGB = Colors.parseColor(this.outsideColor, DEFAULT_OUTSIDE_COLOR).getRGB() & 0xffffff;
    }

    /** The name (path) of the boolean selection attribute. */
    public String getAttributeName() { return attributeName; }

    public String getSelectionMethod() { return selectionMethod; }
    public String getOutsideMethod() { return outsideMethod; }
    public String getSelectionColor() { return selectionColor; }
    public String getOutsideColor() { return outsideColor; }

    /** 1 highlight, 2 normal, 3 hidden. */
    public int getSelectionType() { return selectionType; }

    /** 1 normal, 2 dimmed, 3 hidden. */
    public int getOutsideType() { return outsideType; }

    /** True if selected or outside points are hidden. */
    public boolean changesVisibility() {
        return selectionType == 3 || outsideType == 3;
    }

    /** True if selected points are highlighted or outside points dimmed. */
    public boolean changesColor() {
        return selectionType == 1 || outsideType == 2;
    }

    /** The RGB color to show a point with, given whether it is selected and its own color. */
    public int getColorRGB(boolean selected, int rgb) {
        if (selected) {
            return selectionType == 1 ? selectionRGB : rgb;
        }
        if (outsideType == 2) {
            return Colors.combine(rgb & 0xffffff, outsideRGB, DIM_KEEP) & 0xffffff;
        }
        return rgb;
    }

    @Override
    public String toString() {
        return "Selection '" + attributeName + "' (" + selectionMethod + "," + outsideMethod + ")";
    }
}
