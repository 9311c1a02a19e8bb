package com.torvibex.app.ext.report.model.elements;

import java.util.Map;

/**
 * One cell of a table row: a header cell or a data cell.
 */
public final class TableDataElement extends ReportElement {

    private final String text;
    private final boolean head;

    /**
     * Creates a data cell.
     *
     * @param text       the cell text; null is read as empty
     * @param attributes its attributes; null means none
     */
    public TableDataElement(String text, Map<String, String> attributes) {
        this(text, attributes, false);
    }

    /**
     * Creates a cell.
     *
     * @param text       the cell text; null is read as empty
     * @param attributes its attributes; null means none
     * @param head       true for a header cell
     */
    public TableDataElement(String text, Map<String, String> attributes, boolean head) {
        super(attributes);
        this.text = (text == null) ? "" : text;
        this.head = head;
    }

    /**
     * Gets the cell text.
     *
     * @return the text, never null
     */
    public String getText() {
        return text;
    }

    /**
     * Is this a header cell?
     *
     * @return true for a header cell
     */
    public boolean isHead() {
        return head;
    }
}
