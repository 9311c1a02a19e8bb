package com.torvibex.app.ext.report.model.elements;

import java.util.Map;

/**
 * A paragraph of text in a report.
 */
public final class TextElement extends ReportElement {

    private final String text;

    /**
     * Creates a text element.
     *
     * @param text       the text; null is read as empty
     * @param attributes its attributes; null means none
     */
    public TextElement(String text, Map<String, String> attributes) {
        super(attributes);
        this.text = (text == null) ? "" : text;
    }

    /**
     * Gets the text.
     *
     * @return the text, never null
     */
    public String getText() {
        return text;
    }
}
