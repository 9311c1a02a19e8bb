package com.torvibex.orbitx.uif.viewer.measure2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The measure modes (see {@link MeasureControl#getMode()}) in the order the measure functions are
 * presented: points, distances, lines, curves, areas, circles, boxes and photo pixels.
 */
public final class MeasureMode {

    private static final List<String> SORTED = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList(
            // Points
            "1", "2", "3", "4", "5", "33", "46", "50", "62", "63", "64", "66", "67", "79", "80",
            // Distances
            "6", "7", "8", "9", "20", "21", "22", "23", "40", "41",
            // Lines
            "10", "28", "29", "30", "31", "32", "36", "37", "38", "39", "42", "43", "48", "49", "53", "55",
            "60", "61", "65", "75", "77", "78",
            // Curves
            "16", "17", "18", "19", "57", "58", "59",
            // Areas
            "11", "12", "13", "14", "24", "26", "27", "52", "54", "76",
            // Circles
            "34", "35", "44", "45", "47",
            // Boxes
            "15", "25", "51", "68", "69", "70", "71", "72", "73", "74",
            // Photo pixels
            "56")));

    private MeasureMode() {
    }

    /**
     * @return the modes as decimal strings, in presentation order (not modifiable)
     */
    public static List<String> getSortedList() {
        return SORTED;
    }
}
