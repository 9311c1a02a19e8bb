/*
 * Builds readable diagnostics for a test feature detection and appends each one to a
 * caller-supplied list. Every method checks that list and does nothing to it when it is null, so
 * callers that do not collect messages can pass null. Failure messages end with a recommendation
 * header and name parameters through DetectionMethod.getAutomatedDescription for Params entries.
 * The short protected constants give one-line summaries of the same failure cases that the longer
 * messages describe.
 */
package com.torvibex.app.ext.feature_detection.template2D;

import com.torvibex.app.ext.feature_detection.math_tools.Percents;
import com.torvibex.detection.DetectionMethod;

import java.util.List;

/**
 * Messages describing the outcome of a test feature detection.
 */
public class TestMessages
{
    public static String TEST_MESSAGE = "TestMessage";
    /**
     * Callers put ITEM_PREFIX after this header, so each recommended parameter starts on its own
     * dash-prefixed line.
     */
    private static String RECOMMENDATION_HEADER =   "Recommended parameters to change: ";
    private static String ITEM_PREFIX =             "\n - ";

    protected static void outsideTrajectory(List<String> testMessages)
    {
        String message =    "Test coordinate is outside of trajectory bounds.";
        // When the list is null the method only builds the string and discards it.
        if(testMessages != null)
        {
            testMessages.add(message);
        }
    }

    /**
     * Returns the message, an empty break line and the ground-margin recommendation as separate
     * pieces, without the periods and newlines used in the list entry, so a caller can lay them
     * out itself.
     */
    protected static String[] outsideTrajectoryZ(List<String> testMessages)
    {
        String message =        "Test coordinate is outside of trajectory Z bounds";
        String breakLine =      "";
        // Unlike the other recommendations, the single description follows the header directly,
        // with no ITEM_PREFIX.
        String groundMargin =   RECOMMENDATION_HEADER + DetectionMethod.getAutomatedDescription(Params.GROUND_MARGIN);

        if(testMessages != null)
        {
            // The stored entry joins the pieces as message + ".\n" + breakLine + groundMargin +
            // ".\n"; with the empty break line, the recommendation starts on the second line.
            testMessages.add(message + ".\n" + breakLine + groundMargin + ".\n");
        }
        return new String[]{message, breakLine, groundMargin};
    }

    protected static void outsideArea(List<String> testMessages)
    {
        String message =    "Test coordinate is outside of area of interest.";
        if(testMessages != null)
        {
            testMessages.add(message);
        }
    }

    /**
     * Short summary for the case whose full text, with its recommendations, notClustered builds.
     */
    protected static String NOT_CLUSTERED = "No cluster of high intensity points at the location.";

    protected static void notClustered(List<String> testMessages)
    {
        // Recommends both the intensity minimum and the proximity distance, in that order, as one
        // item each.
        String message =    "Test coordinate is not within a cluster of high intensity points." +
                            RECOMMENDATION_HEADER +
                            ITEM_PREFIX + DetectionMethod.getAutomatedDescription(Params.INTENSITY_MIN) +
                            ITEM_PREFIX + DetectionMethod.getAutomatedDescription(Params.PROX_DISTANCE);
        if(testMessages != null)
        {
            testMessages.add(message);
        }
    }

    protected static String NOT_ENOUGH_POINTS = "Not enough high intensity points.";

    protected static void notEnoughPoints(List<String> testMessages, int currentPoints, int expectedPoints)
    {
        // Counts are inserted as plain integers; for example, 12 and 20 give "Current number of
        // points: 12, expected: 20."
        String message =    "Not enough high intensity points to detect feature." + "\n " +
                            "Current number of points: " + currentPoints + ", expected: " + expectedPoints + "." +
                            RECOMMENDATION_HEADER +
                            ITEM_PREFIX + DetectionMethod.getAutomatedDescription(Params.INTENSITY_MIN);
        if(testMessages != null)
        {
            testMessages.add(message);
        }
    }

    protected static String NO_PROJECTIONS = "No template projection detected";

    protected static void noProjections(List<String> testMessages)
    {
        // The 50% rule appears here only as text; this method does not check it.
        String message =    "No template projection detected. A template projection needs to have at least 50% of the " +
                            "cluster points inside itself." +
                            RECOMMENDATION_HEADER +
                            ITEM_PREFIX + DetectionMethod.getAutomatedDescription(Params.INTENSITY_MIN);
        if(testMessages != null)
        {
            testMessages.add(message);
        }
    }

    protected static String MATCH_PERCENTAGE = "Best template projection does not meet minimum match percentage.";

    protected static void bestProjectionMatchMinimum(   List<String> testMessages,
                                                        double currentPercent,
                                                        double expectedPercent)
    {
        // Each value goes through Percents.convertToPercent and is then rounded to two decimal
        // places by convertToNDecimalPlaces before the percent sign is added.
        String message =    "Best template projection does not meet minimum match percentage." + "\n " +
                            "Current match percentage: " +
                            Percents.convertToNDecimalPlaces(Percents.convertToPercent(currentPercent), 2) + "%, " +
                            "expected: " +
                            Percents.convertToNDecimalPlaces(Percents.convertToPercent(expectedPercent), 2) + "%." +
                            RECOMMENDATION_HEADER +
                            ITEM_PREFIX + DetectionMethod.getAutomatedDescription(Params.MATCH_PERCENT_MIN) +
                            ITEM_PREFIX + DetectionMethod.getAutomatedDescription(Params.INTENSITY_MIN);
        if(testMessages != null)
        {
            testMessages.add(message);
        }
    }

    protected static String HIGH_INTENSITY_PTS_PERCENTAGE = "High intensity points percentage is less than minimum.";

    /**
     * Formats its two percentages the same way as bestProjectionMatchMinimum, then recommends the
     * high-intensity-points minimum before the intensity minimum.
     */
    protected static void highIntensityPointsPercentageMinimim( List<String> testMessages,
                                                                double currentPercent,
                                                                double expectedPercent)
    {
        String message =    "High intensity points percentage is less than minimum." + "\n " +
                            "Current percentage: " +
                            Percents.convertToNDecimalPlaces(Percents.convertToPercent(currentPercent), 2) + "%, " +
                            "expected: " +
                            Percents.convertToNDecimalPlaces(Percents.convertToPercent(expectedPercent), 2) + "%." +
                            RECOMMENDATION_HEADER +
                            ITEM_PREFIX + DetectionMethod.getAutomatedDescription(Params.HIGH_INTENS_PTS_PERCENT_MIN) +
                            ITEM_PREFIX + DetectionMethod.getAutomatedDescription(Params.INTENSITY_MIN);
        if(testMessages != null)
        {
            testMessages.add(message);
        }
    }

    protected static void featureDetected(List<String> testMessages, String templateId)
    {
        // templateId is joined as given; a null id becomes the text "null" under Java string
        // concatenation.
        String message =    "Feature is detected! Template detected: " + templateId + ".";
        if(testMessages != null)
        {
            testMessages.add(message);
        }
    }

    protected static void cancelled(List<String> testMessages)
    {
        // Carries no recommendation, since no parameter is named for a cancelled run.
        String message =    "Cancelled.";
        if(testMessages != null)
        {
            testMessages.add(message);
        }
    }
}
