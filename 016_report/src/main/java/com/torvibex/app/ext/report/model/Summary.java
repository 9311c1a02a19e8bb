package com.torvibex.app.ext.report.model;

import com.torvibex.app.ext.report.model.elements.ReportElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The summary at the head of a report: short lines such as "Project name: Alpha".
 */
public final class Summary {

    private final List<ReportElement> elements = new ArrayList<ReportElement>();

    /**
     * Adds an element at the end of the summary.
     *
     * @param element the element
     */
    public void addElement(ReportElement element) {
        elements.add(element);
    }

    /**
     * Gets the elements of the summary.
     *
     * @return the elements in order; the list cannot be changed
     */
    public List<ReportElement> getElements() {
        return Collections.unmodifiableList(elements);
    }
}
