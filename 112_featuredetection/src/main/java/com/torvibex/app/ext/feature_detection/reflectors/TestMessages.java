package com.torvibex.app.ext.feature_detection.reflectors;

import com.torvibex.tool.message.Message;

import java.util.Map;

/**
 * The message a run leaves in the response map about the test coordinate: whether a reflector was
 * found near it and, when not, why.
 */
public class TestMessages {

    /** The key of the message in the response map. */
    public static final String TEST_MESSAGE = "reflectordetector.test_message";

    /**
     * Stores a message in the response map (when there is one) and logs it.
     * @param message the message
     * @param response the response map, may be null
     */
    protected static void put(String message, Map<String, Object> response) {
        Message.print(ReflectorDetector.MODULE, message);
        if (response != null) response.put(TEST_MESSAGE, message);
    }

    /**
     * @param distance the distance from the test coordinate to the nearest reflector (m)
     * @param side the side of the line it is on
     * @return the message for a reflector found near the test coordinate
     */
    protected static String found(double distance, String side) {
        return "Reflector found " + String.format("%.2f", distance) + " m from the test coordinate, on the " + side + " of the line.";
    }

    /**
     * @param candidates the bright points near the test coordinate
     * @param minPoints the fewest points of a reflector
     * @return the message for no reflector near the test coordinate
     */
    protected static String notFound(int candidates, int minPoints) {
        if (candidates == 0) {
            return "No reflector near the test coordinate: no bright point lies at a reflector offset from the line there. "
                    + "Recommended parameters to change: the left and right offsets, the intensity percentile.";
        }
        return "No reflector near the test coordinate: " + candidates + " bright points found, fewer than the "
                + minPoints + " points of a reflector. Recommended parameter to change: the minimum points of a reflector.";
    }

    /** @return the message for a run without lines */
    protected static String noLines() {
        return "No lines to search reflectors along.";
    }
}
