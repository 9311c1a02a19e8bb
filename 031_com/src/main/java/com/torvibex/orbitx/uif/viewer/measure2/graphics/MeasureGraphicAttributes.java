package com.torvibex.orbitx.uif.viewer.measure2.graphics;

import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;

/**
 * The graphic settings of a measure manager: the graphic attributes used to draw, the options of
 * boxes and 3D objects, and, for annotations, which appearance panels apply to the current kind of
 * annotation.
 */
public class MeasureGraphicAttributes {

    /* Appearance panels of each annotation mode (1 icon ... 10 image), by panel name. */
    private static final String[][] PANELS = {
            {},
            {"icon", "labels"},
            {"line", "labels"},
            {"line", "area", "labels"},
            {"line", "area", "labels"},
            {"line", "labels"},
            {"line", "labels"},
            {"tag"},
            {"object"},
            {"text"},
            {"image"}};

    private GraphicAttributes graphicAttributes;
    private boolean showBoxSizes;
    private boolean keep3DRatio;
    private boolean useGroundHeightAsDefault;
    private int annotationMode;
    private String objectLength;
    private String objectWidth;
    private String objectHeight;

    /**
     * @param measureManager The measure manager the settings belong to
     */
    public MeasureGraphicAttributes(MeasureManager measureManager) {
        this.graphicAttributes = new GraphicAttributes();
        this.keep3DRatio = true;
        this.objectLength = "1.0";
        this.objectWidth = "1.0";
        this.objectHeight = "1.0";
    }

    /** @return the graphic attributes used to draw */
    public GraphicAttributes getGraphicAttributes() {
        return graphicAttributes;
    }

    /**
     * Draw with other graphic attributes, such as those of an annotation being changed, so that
     * the appearance panels edit them.
     */
    public void setGraphicAttributes(GraphicAttributes graphicAttributes) {
        this.graphicAttributes = graphicAttributes;
    }

    /** Give the graphic attributes their default values. */
    public void resetGraphicAttributes() {
        graphicAttributes.reset();
    }

    /** @return true when the sizes of a box are drawn along it */
    public boolean getShowBoxSizes() {
        return showBoxSizes;
    }

    /** @param showBoxSizes true to draw the sizes of a box along it */
    public void setShowBoxSizes(boolean showBoxSizes) {
        this.showBoxSizes = showBoxSizes;
    }

    /** @return true when a resized 3D object keeps its proportions */
    public boolean getKeep3DRatio() {
        return keep3DRatio;
    }

    /** @param keep3DRatio true when a resized 3D object keeps its proportions */
    public void setKeep3DRatio(boolean keep3DRatio) {
        this.keep3DRatio = keep3DRatio;
    }

    /** @return the length of the 3D object, in metres */
    public String getObjectLength() {
        return objectLength;
    }

    /** @param length the length of the 3D object, in metres */
    public void setObjectLength(String length) {
        this.objectLength = length;
    }

    /** @return the width of the 3D object, in metres */
    public String getObjectWidth() {
        return objectWidth;
    }

    /** @param width the width of the 3D object, in metres */
    public void setObjectWidth(String width) {
        this.objectWidth = width;
    }

    /** @return the height of the 3D object, in metres */
    public String getObjectHeight() {
        return objectHeight;
    }

    /** @param height the height of the 3D object, in metres */
    public void setObjectHeight(String height) {
        this.objectHeight = height;
    }

    /**
     * @return true when measured points without another position are placed on the ground
     *         (annotating)
     */
    public boolean getUseGroundHeightAsDefault() {
        return useGroundHeightAsDefault;
    }

    /** @param use true when measured points without another position are placed on the ground */
    public void setUseGroundHeightAsDefault(boolean use) {
        this.useGroundHeightAsDefault = use;
    }

    /**
     * Set the kind of annotation being drawn, which chooses the appearance panels: 1 icon, 2 line,
     * 3 area, 4 circle, 5 polyline, 6 free line, 7 tag, 8 object, 9 text, 10 image; 0 for none.
     */
    public void setAnnotationMode(int mode) {
        this.annotationMode = (mode < 0 || mode >= PANELS.length) ? 0 : mode;
    }

    /**
     * @param panelName The name of an appearance panel ("line", "area", "icon", ...)
     * @return true when the panel applies to the current kind of annotation
     */
    public boolean isVisible(String panelName) {
        for (String name : PANELS[annotationMode]) {
            if (name.equals(panelName)) {
                return true;
            }
        }
        return false;
    }

    /** @return true when the settings common to all annotations (notes) are shown */
    public boolean getShowGenericSettings() {
        return annotationMode > 0;
    }

    /** @return true when the angle labels apply (lines and areas) */
    public boolean getShowAngleComponent() {
        return annotationMode == 2 || annotationMode == 3 || annotationMode == 5 || annotationMode == 6;
    }

    /** @return true when the radius label applies (circles) */
    public boolean getShowRadiusComponent() {
        return annotationMode == 4;
    }

    /** @return true when the circumference label applies (circles) */
    public boolean getShowCircumferenceComponent() {
        return annotationMode == 4;
    }
}
