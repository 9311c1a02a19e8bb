package com.torvibex.orbitx.uif.legendeditor.classification.pointcloud;

/**
 * One row of the classification table: a point cloud class with its label, display color and
 * point count, all as the text shown.
 */
public final class ClassificationData {

    private final String className;
    private final String label;
    private final String color;
    private final String pointCount;

    /**
     * @param className the class code as text
     * @param label the title of the class
     * @param color the display color as text
     * @param pointCount the number of points of the class as text
     */
    public ClassificationData(String className, String label, String color, String pointCount) {
        this.className = className;
        this.label = label;
        this.color = color;
        this.pointCount = pointCount;
    }

    public String getClassName() {
        return className;
    }

    public String getLabel() {
        return label;
    }

    public String getColor() {
        return color;
    }

    public String getPointCount() {
        return pointCount;
    }

}
