/*
 * Builds the readable diagnostics that explain why tree detection at a location stopped or
 * succeeded, and appends each one to a caller-supplied list when that list is not null. Messages
 * come in two shapes: plain strings, and a three-part issue, description and resolution triple.
 * The triple is returned as a String array so a TreeCandidate can store it as msgs[0], msgs[1] and
 * msgs[2]. Resolution text names the parameters to adjust by asking DetectionMethod for the
 * automated description of each ParamsDefinition entry. Numbers are rounded to two decimals by
 * roundToHundredths before they are embedded. The methods keep no state between calls and need no
 * call order.
 */
package com.torvibex.app.ext.feature_detection.trees;

import com.torvibex.app.ext.feature_detection.math_tools.Percents;
import com.torvibex.detection.DetectionMethod;
import com.torvibex.tool.message.Message;

import java.util.List;

public class TestingMessages {
    protected static String MODULE = "TestingMessages";
    protected static String MESSAGETYPE = "DebugMessage";

    /**
     * A null list means the caller is not collecting messages, and the text is then dropped; every
     * helper below follows this rule.
     */
    protected static void noTrajectoryReceived(List<String> listMsg) {
        String msg = "No trajectory received.";
        if (listMsg != null) {
            listMsg.add(msg);
        }
    }

    /**
     * Returns the three parts separately, while the list receives them joined with ". "
     * separators, so the stored triple and the logged line use the same wording. The resolution
     * names both ground-scan bounds.
     */
    protected static String[] noCoordinatesFound(List<String> listMsg) {
        String issueMsg = "No points found";
        String descriptionMsg = "No point cloud points found at the location";
        String resolutionMsg = "Recommended parameters to change: " + DetectionMethod.
                getAutomatedDescription(ParamsDefinition.GROUND_SCAN_MIN) + ", " +
                DetectionMethod.getAutomatedDescription(ParamsDefinition.GROUND_SCAN_MAX);
        if (listMsg != null)
            listMsg.add(issueMsg + ". " + descriptionMsg + ". " + resolutionMsg + ". ");
        return new String[] {issueMsg, descriptionMsg, resolutionMsg};
    }

    /**
     * Does not compare the two counts; it only reports them as given, next to the cell-minimum
     * parameter to adjust.
     */
    protected static void notEnoughPtsCell(List<String> listMsg, int ptsAtCell, int minPtsAtCell) {
        String msgString = "Number of points in the grid cell is less than the minimum number of points per grid cell." +
                "\n Number of points in cell: " + ptsAtCell + "; minimum number of points per cell: " + minPtsAtCell + "." +
                "\n Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.GRID_CELL_PTS_MIN) + ".";
        if (listMsg != null)
            listMsg.add(msgString);
    }

    protected static void histogramPeakTooLarge(List<String> listMsg){
        String msgString = "Histogram peak too large to be the trunk of a tree." +
                "\n Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.TRUNK_DIAM_MAX);
        if (listMsg != null)
            listMsg.add(msgString);
    }

    protected static void gaussianPeakNotFound(List<String> listMsg){
        String msgString = "Density peak 2D not found at the location." +
                "\n Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.HISTOGRAM_CELL_SIZE);
        if (listMsg != null)
            listMsg.add(msgString);
    }

    /**
     * Both heights are rounded to hundredths before they go into the description, e.g. 1.236
     * becomes 1.24.
     */
    protected static String[] trunkHeightMin(List<String> listMsg, double trunkHeight, double trunkHeightMin){
        String issueMsg = "Trunk height is less than the minimum";
        String descriptionMsg = "Trunk height: " + roundToHundredths(trunkHeight) + "; minimum trunk height: " + roundToHundredths(trunkHeightMin);
        String resolutionMsg = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.TRUNK_HEIGHT_MIN);
        if (listMsg != null)
            listMsg.add(issueMsg + ". " + descriptionMsg + ". " + resolutionMsg + ". ");
        return new String[] {issueMsg, descriptionMsg, resolutionMsg};
    }

    /**
     * The second argument is printed as the maximum distance to ground, whatever its parameter
     * name says.
     */
    protected static String[] treeOffsetFromGround(List<String> listMsg, double heightOffsetFromGround, double heightOffsetFromGroundMin){
        String issueMsg = "Tree distance to the ground is more than the maximum distance expected";
        String descriptionMsg = "Distance to ground: " + roundToHundredths(heightOffsetFromGround) + "; maximum distance to ground: " + roundToHundredths(heightOffsetFromGroundMin);
        String resolutionMsg = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.TRUNK_OFFSET_FROM_GROUND_MAX);
        if (listMsg != null)
            listMsg.add(issueMsg + ". " + descriptionMsg + ". " + resolutionMsg + ". " );
        return new String[] {issueMsg, descriptionMsg, resolutionMsg};
    }

    protected static void noTreeFound(List<String> listMsg){
        String msgString = "No tree fround at the location because is was not possible to fit a circle to the trunk." +
                "\n Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.TRUNK_SLICE_HEIGHT) + ", " +
                DetectionMethod.getAutomatedDescription(ParamsDefinition.CIRCLE_FIT_TOLERANCE);
        if (listMsg != null)
            listMsg.add(msgString);
    }

    protected static String[] treeHeightMin(List<String> listMsg, double treeHeight, double treeHeightMin){
        String issueMsg = "Tree height less than the minimum";
        String descriptionMsg = "Tree height: " + roundToHundredths(treeHeight) + "; minimum tree height: " + roundToHundredths(treeHeightMin);
        String resolutionMsg = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.TREE_HEIGHT_MIN);
        if (listMsg != null)
            listMsg.add(issueMsg + ". " +descriptionMsg + ". " + resolutionMsg + ". ");
        return new String[] {issueMsg, descriptionMsg, resolutionMsg};
    }

    /**
     * Expects a fraction and scales it to a percentage, so 0.625 shows as 62.5 in the description.
     * The 50% in the issue text is fixed wording and does not depend on the argument.
     */
    protected static String[] trunkNullSlicesOfPts(List<String> listMsg, double percentOfNullSlices){
        String issueMsg = "Percentage of horizontal slices from trunk without points is more than 50%";
        String descriptionMsg = "Percentage of empty slices is " + roundToHundredths(100 * percentOfNullSlices);
        String resolutionMsg = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.TRUNK_SLICE_HEIGHT);
        if (listMsg != null)
            listMsg.add(issueMsg + ". " + descriptionMsg + ". " + resolutionMsg + ". ");
        return new String[] {issueMsg, descriptionMsg, resolutionMsg};
    }
    /**
     * The advice names three parameters, the crown minimum diameter, slice height and point
     * minimum, because any of them can shrink the measured crown.
     */
    protected static String[] crownDiameterMin(List<String> listMsg, double crownDiam, double crownDiamMin){
        String issueMsg = "Crown diameter is less than the minimum crown diameter";
        String descriptionMsg = "Crown diameter: " + roundToHundredths(crownDiam) + "; minimum crown diameter: " + roundToHundredths(crownDiamMin);
        String resolutionMsg = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.CROWN_DIAM_MIN) + ", " +
                DetectionMethod.getAutomatedDescription(ParamsDefinition.CROWN_SLICE_HEIGHT) + ", " + DetectionMethod.getAutomatedDescription(ParamsDefinition.CROWN_PTS_MIN);
        if (listMsg != null)
            listMsg.add(issueMsg + ". " + descriptionMsg + ". " + resolutionMsg + ". ");
        return new String[] {issueMsg, descriptionMsg, resolutionMsg};
    }

    protected static void testCoordinateOutOfAreaOfInterest(List<String> listMsg){
        String msgString = "Test coordinate outside of area of interest.";
        if (listMsg != null)
            listMsg.add(msgString);
    }

    /**
     * Both scores pass through Percents.convertToPercent and then roundToHundredths, so the text
     * shows the converted, two-decimal values.
     */
    protected static void trunkNeighborhood(List<String> listMsg, double currentTreeScore, double treeScoreMin){
        String msgString = "Trunk neighborhood is not clean enough." +
                "\n Percent clean trunk slices: " + roundToHundredths(Percents.convertToPercent(currentTreeScore)) +
                "; minimum percent of clean slices: " + roundToHundredths(Percents.convertToPercent(treeScoreMin)) + ".";
        if (listMsg != null)
            listMsg.add(msgString);
    }

    /**
     * Only the issue part carries text; description and resolution are empty strings, so a
     * TreeCandidate built from this triple stores empty values for them. The two helpers below
     * follow the same pattern.
     */
    protected static String[] errorGettingTreeCrown(List<String> listMsg){
        String issueMsg = "Tree crown couldn't be calculated";
        String descriptionMsg = "";
        String resolutionMsg = "";
        if (listMsg != null)
            listMsg.add(issueMsg + ". " +descriptionMsg + ". " + resolutionMsg + ". ");
        return new String[] {issueMsg, descriptionMsg, resolutionMsg};
    }

    protected static String[] errorGettingTreeTrunk(List<String> listMsg){
        String issueMsg = "Tree trunk couldn't be calculated";
        String descriptionMsg = "";
        String resolutionMsg = "";
        if (listMsg != null)
            listMsg.add(issueMsg + ". " +descriptionMsg + ". " + resolutionMsg + ". ");
        return new String[] {issueMsg, descriptionMsg, resolutionMsg};
    }

    protected static String[] errorGettingTreeInclination(List<String> listMsg){
        String issueMsg = "Tree inclination couldn't be calculated";
        String descriptionMsg = "";
        String resolutionMsg = "";
        if (listMsg != null)
            listMsg.add(issueMsg + ". " +descriptionMsg + ". " + resolutionMsg + ". ");
        return new String[] {issueMsg, descriptionMsg, resolutionMsg};
    }

    /**
     * The one success message here; it has no triple, since there is nothing to resolve.
     */
    protected static void treeDetected(List<String> listMsg){
        String msgString = "Tree is detected!";
        if (listMsg != null)
            listMsg.add(msgString);
    }

    /**
     * Scales by 100, rounds to the nearest whole number with Math.round, then divides back, e.g.
     * 3.14159 becomes 314.159, then 314, then 3.14.
     */
    private static double roundToHundredths(double x){
        return (double) Math.round(100 * x) / 100;
    }

    protected static void noClusterFound(List<String> listMsg){
        if (listMsg != null)
            listMsg.add("No cluster found at the location.");
    }

    /**
     * Unlike most helpers here, the two circle messages are also printed through Message.print
     * under TreeDetector.logTag, so they reach the log even when listMsg is null.
     */
    protected static void circleNoPoints(List<String> listMsg) {
            String msgString = "Could not fit circle because no points found at the location";
            Message.print(TreeDetector.logTag, msgString);
            if (listMsg != null)
                listMsg.add(msgString);
    }

    protected static void circleNotEnoughPoints(List<String> listMsg) {
        String msgString = "Could not fit circle because not enough points found at the location.";
        Message.print(TreeDetector.logTag, msgString);
        if (listMsg != null)
            listMsg.add(msgString);
    }

}
