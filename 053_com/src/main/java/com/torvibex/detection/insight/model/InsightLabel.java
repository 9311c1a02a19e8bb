package com.torvibex.detection.insight.model;

/**
 * A label (class) of an insight scene: its id and its name.
 */
public final class InsightLabel {

    private final int id;
    private final String name;

    /**
     * @param id   label id
     * @param name label name
     */
    public InsightLabel(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * @return the label id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the label name
     */
    public String getName() {
        return name;
    }
}
