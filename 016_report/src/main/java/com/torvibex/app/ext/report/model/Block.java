package com.torvibex.app.ext.report.model;

import com.torvibex.app.ext.report.model.elements.ReportElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A section of a report: an optional title and its elements (texts, tables, images) in order.
 */
public final class Block {

    private String title;
    private final List<ReportElement> elements = new ArrayList<ReportElement>();

    /**
     * Gets the title of the block.
     *
     * @return the title, or null when the block has none
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title of the block.
     *
     * @param title the title; null for none
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Adds an element at the end of the block.
     *
     * @param element the element
     */
    public void addElement(ReportElement element) {
        elements.add(element);
    }

    /**
     * Gets the elements of the block.
     *
     * @return the elements in order; the list cannot be changed
     */
    public List<ReportElement> getElements() {
        return Collections.unmodifiableList(elements);
    }
}
