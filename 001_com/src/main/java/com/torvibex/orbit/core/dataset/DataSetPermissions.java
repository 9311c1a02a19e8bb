package com.torvibex.orbit.core.dataset;

/**
 * What may be changed in a dataset: its structure (models and attributes), its content
 * (objects) and its display (legend).
 */
public final class DataSetPermissions {
    /** Nothing may be changed. */
    public static final DataSetPermissions NO_EDITING = new DataSetPermissions(false, false, false);
    /** Only the legend may be changed. */
    public static final DataSetPermissions DISPLAY_EDITING = new DataSetPermissions(false, false, true);
    /** Only the legend may be changed; the same as {@link #DISPLAY_EDITING}. */
    public static final DataSetPermissions LEGEND_EDITING = DISPLAY_EDITING;
    /** Objects and legend may be changed, not the models. */
    public static final DataSetPermissions CONTENT_EDITING = new DataSetPermissions(false, true, true);
    /** Everything may be changed. */
    public static final DataSetPermissions FULL_EDITING = new DataSetPermissions(true, true, true);
    /** Everything may be changed; the same as {@link #FULL_EDITING}. */
    public static final DataSetPermissions FULL = FULL_EDITING;

    private final boolean structureEditable;
    private final boolean contentEditable;
    private final boolean displayEditable;

    /**
     * @param structureEditable true when models and attributes may be changed
     * @param contentEditable true when objects may be changed
     * @param displayEditable true when the legend may be changed
     */
    public DataSetPermissions(boolean structureEditable, boolean contentEditable, boolean displayEditable) {
        this.structureEditable = structureEditable;
        this.contentEditable = contentEditable;
        this.displayEditable = displayEditable;
    }

    /** @return true when models and attributes may be changed */
    public boolean isStructureEditable() {
        return structureEditable;
    }

    /** @return true when objects may be changed */
    public boolean isContentEditable() {
        return contentEditable;
    }

    /** @return true when the legend may be changed */
    public boolean isDisplayEditable() {
        return displayEditable;
    }

    @Override
    public String toString() {
        return "[DataSetPermissions:structure=" + structureEditable + ",content=" + contentEditable + ",display=" + displayEditable + "]";
    }
}
