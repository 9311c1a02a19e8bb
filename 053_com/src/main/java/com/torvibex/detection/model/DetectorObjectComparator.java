/*
 * Orders detectors by label alphabetically, ignoring case.
 */
package com.torvibex.detection.model;

import java.util.Comparator;

/**
 * Orders detectors by their label, ignoring case.
 */
public final class DetectorObjectComparator implements Comparator<DetectorObject> {

    @Override
    public int compare(DetectorObject d1, DetectorObject d2) {
        // A null label counts as empty, so it sorts first; null, "b", "A" order as null, "A", "b".
        String l1 = d1.getLabel() == null ? "" : d1.getLabel();
        String l2 = d2.getLabel() == null ? "" : d2.getLabel();
        return l1.compareToIgnoreCase(l2);
    }
}
