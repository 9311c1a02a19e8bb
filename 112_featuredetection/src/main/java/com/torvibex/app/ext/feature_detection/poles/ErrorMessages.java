/*
 * Builds the diagnostic texts reported when a test location or pole candidate fails one of the
 * detection checks. Each array-returning builder composes a title, a message with the measured
 * value against its limit, and usually a recommendation naming the parameters to tune via
 * DetectionMethod.getAutomatedDescription. It appends these to the caller's list through
 * addMessages and returns them as a four-slot array whose first slot is a candidate key or null.
 * The void methods append a single line. A null list only skips the recording; every array is
 * still built and returned.
 */
package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.app.ext.feature_detection.math_tools.Percents;
import com.torvibex.detection.DetectionMethod;

import java.util.List;

public class ErrorMessages {
    protected static String MODULE = "ErrorMessages";
    private static boolean logEnabled=false;

    /**
     * Slot 0 is null because this failure has no candidate key. The recommendation is the empty
     * string rather than null, so addMessages still appends it, and a non-null list grows by three
     * entries, the last one empty.
     */
    protected static String[] candidateBoundsInvalid(int nbPts, List<String> errorMessages, boolean forceLogEnabled){
        String title = "Candidate spatial bounds is invalid.";
        String messageStr = "Number of candidate points: " + nbPts + ".";
        String recommendation = "";
        addMessages(errorMessages, title, messageStr, recommendation);
        return new String[]{null, title, messageStr, recommendation};
    }

    /**
     * The recommendation opens with a newline, so the parameter advice starts on its own line
     * wherever the texts are joined. The point counts are printed as plain ints, with no rounding.
     */
    protected static String[] cellMinNumPts(int nbPts, int minPts, List<String> errorMessages, boolean forceLogEnabled){
        String title = "Number of points in the grid cell is less than the minimum number of points per grid cell.";
        String messageStr = "Number of points in cell: " + nbPts + "; Minimum number of points per cell: " + minPts + ". ";
        String recommendation = "\n Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.GRIDCELLMINPTS) + "; " + DetectionMethod.getAutomatedDescription(ParamsDefinition.GRIDCELLSIZE) + ".";
        addMessages(errorMessages, title, messageStr, recommendation);
        return new String[]{null,title, messageStr, recommendation};
    }

    /**
     * Both heights go through roundToThousandths, so a cell height of 2.34567 prints as 2.346. The
     * minimum is compared under the POLEMINZRANGE parameter, which the recommendation names.
     */
    protected static String[] cellHeight(double cellHeight, double minHeight, List<String> errorMessages, boolean forceLogEnabled){
        String title = "Cell height is less than the minimum pole height.";
        String messageStr = "Cell height: " + roundToThousandths(cellHeight) + "; Pole minimum height: " + roundToThousandths(minHeight) + ".";
        String recommendation = "Recommended parameter to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.POLEMINZRANGE) + ".";
        addMessages(errorMessages, title, messageStr, recommendation);
        return new String[]{null,title, messageStr, recommendation};
    }

    /**
     * The message states both cell widths in metres, each rounded to three decimals, so the user
     * can compare the histogram resolution with the grid cell size.
     */
    protected static String[] peakNotFound(double deltaHist, double deltaGrid, List<String> errorMessages, boolean forceLogEnabled){
        String title = "Density peak not found at test coordinate's location.";
        String messageStr = "A 2D density histogram of each grid cell is used to first identify candidate positions for poles. Grid cell width: "
                + roundToThousandths(deltaGrid) + "m; Histogram cell width: " + roundToThousandths(deltaHist) + "m. ";
        String recommendation = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.GRIDCELLSIZE) + ".";
        addMessages(errorMessages, title, messageStr, recommendation);
        return new String[]{null,title, messageStr,recommendation};
    }

    /**
     * The list receives the recommendation naming the three parameters. The returned array carries
     * an empty string in slot 3 instead.
     */
    protected static String[] gaussianPeakNotFound(List<String> errorMessages, boolean forceLogEnabled){
        String title = "Density peak at the coordinate's location does not fit the requirements.";
        String messageStr = "A 2D density peak of a pole should have the maximum diameter of a pole.";
        String recommendation = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.POLEMAXDIAM) + "; " + DetectionMethod.getAutomatedDescription(ParamsDefinition.HISTOGRAMCELL) + "; " + DetectionMethod.getAutomatedDescription(ParamsDefinition.GRIDCELLSIZE) + ".";
        addMessages(errorMessages, title, messageStr, recommendation);
        return new String[]{null,title, messageStr,""};
    }

    /**
     * Only maxVerticalGap appears in the message. It is rounded to three decimals before it is
     * passed to Percents.convertToPercent, so any conversion works on the rounded value.
     */
    protected static String[] zeroCandidatesToBestPole(double height, double maxVerticalGap, List<String> errorMessages, boolean forceLogEnabled){
        String title = "Could not find any pole at the location.";
        String messageStr = "A pole cannot contain a vertical gap of more than " + Percents.convertToPercent( roundToThousandths(maxVerticalGap)) +"% of its total height. ";
        String recommendation = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.POLESLICEZRANGE) + "; " + DetectionMethod.getAutomatedDescription(ParamsDefinition.POLEMAXEMPTYSPACEPERCENT) + ".";
        addMessages(errorMessages, title, messageStr, recommendation);
        return new String[]{null,title, messageStr, recommendation};
    }

    /**
     * Keys of the form poledetector.setcandidates.* fill slot 0 of the returned array and tag
     * which candidate check failed. These fields are static but not final, so any code in the
     * package or in a subclass can reassign them.
     */
    protected static String CANDIDATE_POLEHEIGHT = "poledetector.setcandidates.poleheight";
    /**
     * Reports a Z range below the minimum. Besides POLEMINZRANGE, it recommends
     * POLEMAXEMPTYSPACEPERCENT, which zeroCandidatesToBestPole also names.
     */
    protected static String[] poleHeight(double poleHeight, double minHeight, List<String> errorMessages, boolean forceLogEnabled){
        String title = "Pole Z range is less than the minimum pole Z range.";
        String messageStr = "Pole Z range: " + roundToThousandths(poleHeight) + "; Pole minimum Z range: " + roundToThousandths(minHeight) + ". ";
        String recommendation = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.POLEMINZRANGE) + "; " + DetectionMethod.getAutomatedDescription(ParamsDefinition.POLEMAXEMPTYSPACEPERCENT) + ".";
        addMessages(errorMessages, title, messageStr, recommendation);
        return new String[]{CANDIDATE_POLEHEIGHT,title, messageStr, recommendation};
    }

    protected static String CANDIDATE_NUMPOINTSPOLE = "poledetector.setcandidates.numpointspole";
    /**
     * Both counts are ints and are printed unrounded. Slot 0 carries CANDIDATE_NUMPOINTSPOLE so
     * callers can tell this rejection apart from the others.
     */
    protected static String[] minNumPointsPole(int nbPtsPole, int minNbPtsPole, List<String> errorMessages, boolean forceLogEnabled){
        String title = "Pole does not have the minimum number of points for a pole.";
        String messageStr = "Pole number of points: " + nbPtsPole + "; Minimum number of points per pole: " + minNbPtsPole + ". ";
        String recommendation = "Recommended parameter to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.POLEMINPTS) + ".";
        addMessages(errorMessages, title, messageStr, recommendation);
        return new String[]{CANDIDATE_NUMPOINTSPOLE,title, messageStr, recommendation};
    }

    protected static String CANDIDATE_PERCENTBADCIRCLES = "poledetector.setcandidates.percentbadcircles";
    /**
     * Both percentages are rounded first and then converted. The message also states the evenness
     * rule: a circle is even when its perpendicular diameters D1 and D2 have a ratio of 1.
     */
    protected static String[] percentageOfBadCircles(double percentBadCircles, double maxPercentBadCircles, List<String> errorMessages, boolean forceLogEnabled){
        String title = "Percentage of pole uneven circles is more than the maximum allowed.";
        String messageStr = "Percentage of uneven circles: " + Percents.convertToPercent( roundToThousandths(percentBadCircles)) + "; Maximum percentage for uneven circles: " + Percents.convertToPercent( roundToThousandths(maxPercentBadCircles)) + ". A circle is even when the D1/D2=1, being D1 and D2 two perpendicular diameters of the circle. ";
        String recommendation = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.CIRCLEMINRATIO) + "; " + DetectionMethod.getAutomatedDescription(ParamsDefinition.MAXLARGESLICES) + ".";
        addMessages(errorMessages, title, messageStr, recommendation);
        return new String[]{CANDIDATE_PERCENTBADCIRCLES,title, messageStr, recommendation};
    }

    protected static String CANDIDATE_POLEWIDTH = "poledetector.setcandidates.polewidth";
    /**
     * The parameter names refer to the area away from the centre, but the message reports them as
     * the percentage of large slices. Both values are rounded and converted as in
     * percentageOfBadCircles.
     */
    protected static String[] poleWidth(double percentMaxAreaAwayCenter, double maxPercentMaxAreaAwayCenter, List<String> errorMessages, boolean forceLogEnabled){
        String title = "Percentage of large slices of the pole is more than the maximum percentage allowed.";
        String messageStr = "Percentage of large slices: " + Percents.convertToPercent( roundToThousandths(percentMaxAreaAwayCenter)) + "; Maximum pecentage of large slices: " + Percents.convertToPercent( roundToThousandths(maxPercentMaxAreaAwayCenter)) + ".";
        String recommendation = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.MAXLARGESLICES) + "; " + DetectionMethod.getAutomatedDescription(ParamsDefinition.POLEMAXDIAM) + ".";
        addMessages(errorMessages, title, messageStr, recommendation);
        return new String[]{CANDIDATE_POLEWIDTH,title, messageStr, recommendation};
    }

    protected static String CANDIDATE_SIMILARITYCONSECUTIVESLICES = "poledetector.setcandidates.similatityconsecutiveslices";
    /**
     * The message explains how similarity is measured: each slice becomes a 2D mask, and the next
     * slice is scored by the mask cells that are correctly empty or filled. It recommends four
     * parameters, covering the match threshold, the mask resolution and the slicing.
     */
    protected static String[] similarityOfConsecutiveSlices(double avgMatch, double minAvgMatch, List<String> errorMessages, boolean forceLogEnabled){
        String title = "Pole horizontal slices are not very similar.";
        String messageStr = "Average sobreposition match of consecutive pole slices is less than the minimum average allowed. Average sobreposition match: " + Percents.convertToPercent( roundToThousandths(avgMatch)) + "; Minimum average sobreposition match: " + Percents.convertToPercent( roundToThousandths(minAvgMatch)) + ". Each pole slice is converted into a 2D mask which is then used to measure the similatiry of the next slice. Similarity is calculated with the number of mask cells correctly emply or filled. ";
        String recommendation = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.MASKMINMATCHPERCENT) + "; " + DetectionMethod.getAutomatedDescription(ParamsDefinition.MASKCELLSIZE) + "; " + DetectionMethod.getAutomatedDescription(ParamsDefinition.POLESLICEZRANGE) + "; " + DetectionMethod.getAutomatedDescription(ParamsDefinition.POLESLICEOVERLAP) + ".";
        addMessages(errorMessages, title, messageStr, recommendation);
        return new String[]{CANDIDATE_SIMILARITYCONSECUTIVESLICES,title, messageStr, recommendation};
    }

    protected static String CANDIDATE_POLETOOTHIN = "poledetector.setcandidates.poletoothin";
    /**
     * Reports an average neighbourhood diameter below the minimum. The values are rounded to three
     * decimals, so 0.0004 prints as 0.0.
     */
    protected static String[] neighborhoodTooThin(double neighborhoodDiam, double minAvgDiam, List<String> errorMessages, boolean forceLogEnabled){
        String title = "Pole is too thin.";
        String messageStr = "Average neighbourhood diameter: " + roundToThousandths(neighborhoodDiam) + "; Minimum average diameter: " + roundToThousandths(minAvgDiam) + ".";
        String recommendation = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.POLEMINDIAM) + "; " + DetectionMethod.getAutomatedDescription(ParamsDefinition.POLESLICEZRANGE) + ".";
        addMessages(errorMessages, title, messageStr, recommendation);
        return new String[]{CANDIDATE_POLETOOTHIN,title, messageStr, recommendation};
    }

    protected static String CANDIDATE_POLENEIGHBORHOODTOOLARGE = "poledetector.setcandidates.poleneighborhoodtoolarge";
    /**
     * This is the counterpart of neighborhoodTooThin for an average diameter above the maximum. It
     * shares POLESLICEZRANGE with that method but names POLEMAXDIAM instead of POLEMINDIAM.
     */
    protected static String[] neighborhoodTooLarge(double neighborhoodDiam, double maxAvgDiam, List<String> errorMessages, boolean forceLogEnabled){
        String title = "Pole neighborhood is too large.";
        String messageStr = "Average neighbourhood diameter: " + roundToThousandths(neighborhoodDiam) + "; Maximum average diameter: " + roundToThousandths(maxAvgDiam) + ".";
        String recommendation = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.POLEMAXDIAM) + "; " +  DetectionMethod.getAutomatedDescription(ParamsDefinition.POLESLICEZRANGE) + ".";
        addMessages(errorMessages, title, messageStr, recommendation);
        return new String[]{CANDIDATE_POLENEIGHBORHOODTOOLARGE,title, messageStr, recommendation};
    }

    protected static String CANDIDATE_DISTANCETOFLOOR = "poledetector.setcandidates.distancetofloor";
    /**
     * The ground margin and the maximum distance are rounded, but distToGround is concatenated as
     * a raw double, so it can show full precision, for example 0.123456789.
     */
    protected static String[] distanceToTheFloor(double marginGround, double maxDistToGround, double distToGround, List<String> errorMessages, boolean forceLogEnabled){
        String title = "Pole is far from the ground.";
        String messageStr = "Ground margin: " + roundToThousandths(marginGround) + "; Maximum distance from pole to the ground: " + roundToThousandths(maxDistToGround) + ". Actual distance to the ground: " + distToGround + ".";
        String recommendation = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.GROUNDMARGIN) + "; " + DetectionMethod.getAutomatedDescription(ParamsDefinition.GROUNDMAXDIST) + ".";
        addMessages(errorMessages, title, messageStr, recommendation);
        return new String[]{CANDIDATE_DISTANCETOFLOOR,title, messageStr, recommendation};
    }

    protected static String CANDIDATE_FOUNDFENCE = "poledetector.setcandidates.foundfence";
    /**
     * Reports a fence-height ratio that reaches the fence threshold. Both ratios are rounded
     * before conversion to a percent. The only tuning hint is FENCESMINLARGEPERCENT.
     */
    protected static String[] foundFence(double percentFenceHeight, double minPercentFenceHeight, List<String> errorMessages, boolean forceLogEnabled){
        String title = "Pole is detected as a fence. A fence is considered to have a great percentage of the pole height.";
        String messageStr = "Percentage of fence height regarding pole height: " + Percents.convertToPercent( roundToThousandths(percentFenceHeight)) + "; Minimum percentage of fence height: " + Percents.convertToPercent( roundToThousandths(minPercentFenceHeight)) + ".";
        String recommendation = "Recommended parameter to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.FENCESMINLARGEPERCENT) + ".";
        addMessages(errorMessages, title, messageStr, recommendation);
        return new String[]{CANDIDATE_FOUNDFENCE, title, messageStr, recommendation};
    }

    protected static String CANDIDATE_FOUNDTREE = "poledetector.setcandidates.foundtree";
    /**
     * The message states the tree rule: the average crown D1 and D2 are weighed against half of
     * poleMaxDiam. For example, with poleMaxDiam 0.8, averages above 0.4 read as a tree. The three
     * values are printed for the user to check.
     */
    protected static String[] foundTree(double avgD1, double avgD2, double poleMaxDiam, List<String> errorMessages, boolean forceLogEnabled){
        String title = "Pole is detected as a tree.";
        String messageStr = "A tree is considered to be a pole with a crown on top, a pole is considered to be a tree when the average diameter (D1 and D2) of crown slices is more than half the maximum width for a pole. Average D1: " + roundToThousandths(avgD1) + "; Average D2: " + roundToThousandths(avgD2) + "; Maximum width pole: " + roundToThousandths(poleMaxDiam) + ".";
        String recommendation = "Recomended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.REMOVETREES) + "; " + DetectionMethod.getAutomatedDescription(ParamsDefinition.TREEMINSTALK) + ".";
        addMessages(errorMessages, title, messageStr, recommendation);
        return new String[]{CANDIDATE_FOUNDTREE, title, messageStr, recommendation};
    }

    protected static String CANDIDATE_FOUNDTRAFFICSIGN = "poledetector.setcandidates.foundtrafficsign";
    /**
     * The parameter advice is placed in messageStr, and null is passed as the recommendation. The
     * list therefore gets two entries, and slot 3 of the array is empty.
     */
    protected static String[] foundTrafficSign(List<String> errorMessages, boolean forceLogEnabled){
        String title = "Traffic sign detected.";
        String messageStr = "Recomended parameter to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.REMOVESIGNS) + ".";
        addMessages(errorMessages, title, messageStr, null);
        return new String[]{CANDIDATE_FOUNDTRAFFICSIGN, title, messageStr, ""};
    }

    /**
     * Rounds a value to the third decimal number
     */
    private static double roundToThousandths(double value){
        // The value is scaled by 1000, rounded to a long and scaled back. For example, 1.23456
        // becomes 1234.56, then 1235, then 1.235. Math.round rounds halves up, so -1.2345 gives
        // -1.234. NaN gives 0.0, and magnitudes above about 9.2e12 saturate at the long limits.
        return Math.round(value * 1000) / 1000.0;
    }

    /**
     * The two bounds are printed unrounded and in metres. The recommendation goes only into the
     * returned array, because null is passed to addMessages, so the list receives just the title
     * and the message.
     */
    protected static String[] cellPointsOutsideZBounds(double minZCellTarget, double maxZCellTarget, List<String> errorMessages, boolean forceLogEnabled){
        String title = "2D cell points outside target Z bounds.";
        String messageStr = "Ground margin: " + minZCellTarget + " m; pole max Z size: " + maxZCellTarget + " m.";
        String recommendation = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.GROUNDMARGIN) + " and " + DetectionMethod.getAutomatedDescription(ParamsDefinition.POLEMAXZRANGE) + ".";
        addMessages(errorMessages, title, messageStr, null);
        return new String[]{null, title, messageStr, recommendation};
    }

    /**
     * This is the success counterpart of the failure builders. It returns nothing and appends one
     * line, but only when a list is supplied.
     */
    protected static void featureIsDetected(List<String> errorMessages){
        if (errorMessages!= null)errorMessages.add("Feature is detected!");
    }

    protected static void noTrajectoryReceived(List<String> errorMessages){
        String title="No trajectory received.";
        if (errorMessages!= null)errorMessages.add(title);
    }

    protected static void testCoordinateOutsideAreaOfInterest(List<String> errorMessages){
        String title = "Test coordinate is not within area of interest.";
        // The entry is inserted at index 0 instead of appended, so it heads the list ahead of any
        // messages already collected.
        if (errorMessages!= null)errorMessages.add(0,title);
    }

    /**
     * This records only the title. No message, recommendation or array is produced, so callers get
     * no candidate key for this failure.
     */
    protected static void failedToGetPoleInclination(List<String> errorMessages, boolean forceLogEnable){
        String title = "Failed to get pole inclination.";
        if (errorMessages!= null)errorMessages.add(title);
    }

    protected static String CANDIDATE_POLEHEIGHTMAX = "poledetector.setcandidates.poleheightmax";
    protected static String legendPoleHeightMax = "Pole height max";
    /**
     * The expected maximum is printed raw, while the measured height is rounded to three decimals.
     * Null is passed as the recommendation, so the list gets only the title and the message.
     */
    protected static String[] poleHeightMoreThanMax(double expectedHeightMax, double measuredPoleHeightMax, List<String> errorMessages, boolean forceLogEnabled){
        String title = "Pole height is more than height maximum.";
        String messageStr = "Pole height max: " + expectedHeightMax + " m. Current pole height: " + roundToThousandths(measuredPoleHeightMax) + " m";
        addMessages(errorMessages, title, messageStr, null);
        // The recommendation slot is empty, as addCandidate reads index 3 of every returned array.
        return new String[]{CANDIDATE_POLEHEIGHTMAX, title, messageStr, ""};
    }

    /**
     * This is the shared sink for every array-returning builder. The entries are appended in a
     * fixed order: title, message, then recommendation. A null list is silently ignored, so the
     * builders still return their arrays.
     */
    private static void addMessages(List<String> errorMessages, String title, String messageStr, String recommendation){
        if (errorMessages == null) {
            return;
        }
        errorMessages.add(title);
        errorMessages.add(messageStr);
        // Only a null recommendation is skipped; an empty string is still appended. That is why
        // candidateBoundsInvalid adds a blank entry while cellPointsOutsideZBounds adds none.
        if (recommendation!=null)
            errorMessages.add(recommendation);
    }
}
