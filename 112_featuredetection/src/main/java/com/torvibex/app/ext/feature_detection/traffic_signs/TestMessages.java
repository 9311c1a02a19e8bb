/*
 * Builds the explanatory texts that report why a test coordinate failed a traffic-sign check, or
 * what was found when it passed. Most failure builders share one shape. They compose a problem, a
 * description with the actual and limiting values, and a tip naming the parameters to adjust, and
 * in adaptive mode add a prefix with the current threshold. The full text goes to the optional
 * caller list and to the module's printed output. The three parts are also returned separately.
 * Helpers that return void only record or print a single text.
 */
package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.app.ext.feature_detection.math_tools.Percents;
import com.torvibex.detection.DetectionMethod;
import com.torvibex.tool.message.Message;

import java.util.List;

public class TestMessages {
    protected static String MESSAGETYPE = "DebugMessage";

    /**
     * Printed only. Nothing is added to a caller list, since no list is taken.
     */
    protected static void startAdaptiveReflectivityScan(){
        Message.print(TrafficSignDetector.MODULE, "Starting scan of pointcloud with adaptive reflectivity threshold.");
    }

    protected static void startNonAdaptiveReflectivityScan(){
        Message.print(TrafficSignDetector.MODULE, "Starting scan of pointcloud with non adaptive reflectivity threshold.");
    }

    /**
     * Reports too few points above the reflectivity threshold. The description carries the found
     * count, the per-sign minimum and the minimum reflectivity.
     */
    protected static String[] numberOfHighReflectivePoints(int numHighPoints, int minPointsPerSign, int minimumReflectivity, boolean adaptiveReflectivity, double[] thresholdAndIntensity, List<String> messages){
        String problem = "Number of high reflective points is less than the minimum number of points per sign.";
        String description = "The number of high reflective points: " + numHighPoints + "; " +
                "minimum number of high reflective points per sign: " + minPointsPerSign + ", minimum reflectivity value: " + minimumReflectivity + ". ";
        String tip = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.ADAPTIVEREFLECTIVITY) + ", "
                + DetectionMethod.getAutomatedDescription(ParamsDefinition.MINREFLECTIVITY)
                + ", " + DetectionMethod.getAutomatedDescription(ParamsDefinition.MINPTSSIGN) + ".";

        String reflectivity = "";
        // thresholdAndIntensity[0] is the fraction and [1] the threshold value, and both are
        // truncated to int. For example, [0.5, 142.8] gives "- For a threshold of 142 (50%): ".
        if (adaptiveReflectivity) {
            reflectivity += "- For a threshold of " + (int) thresholdAndIntensity[1]
                    + " (" + (int) (thresholdAndIntensity[0] * 100) + "%): ";
        }
        // Parts are joined exactly as written, with no extra separator, and the prefix goes first.
        String message = reflectivity + problem + description + tip;
        addMessage(message, messages);
        Message.print(TrafficSignDetector.MODULE, message);

        // Returns problem, description and tip in that order, without the adaptive prefix.
        return new String[]{problem, description, tip};
    }

    /**
     * Same shape as numberOfHighReflectivePoints for the case with no points above the threshold,
     * so no count appears in the description.
     */
    protected static String[] nullHighReflectivePoints(int minPointsPerSign, int minimumReflectivity, boolean adaptiveReflectivity, double[] thresholdAndIntensity, List<String> messages){
        String problem = "No high reflective points found on the vicinity of test coordinate.";
        String description = "Minimum number of high reflective points per sign: " + minPointsPerSign + ", minimum reflectivity value: " + minimumReflectivity + ".";
        String tip = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.ADAPTIVEREFLECTIVITY) + ", "
                + DetectionMethod.getAutomatedDescription(ParamsDefinition.MINREFLECTIVITY)
                + "; " + DetectionMethod.getAutomatedDescription(ParamsDefinition.MINPTSSIGN) + ".";

        String reflectivity = "";
        if (adaptiveReflectivity) {
            reflectivity += "- For a threshold of " + (int) thresholdAndIntensity[1]
                    + " (" + (int) (thresholdAndIntensity[0] * 100) + "%): ";
        }
        String message = reflectivity + problem + description + tip;
        addMessage(message, messages);
        Message.print(TrafficSignDetector.MODULE, message);

        return new String[]{problem, description, tip};
    }
    /**
     * Reports a failed clustering with the raw proximity distance, which is not rounded. The tip
     * lists five parameters, including the points needed to define a high reflectivity.
     */
    protected static String[] noClusterFound(int minPointsPerCluster, double proximityDistance, boolean adaptiveReflectivity, double[] thresholdAndIntensity, List<String> messages){
        String problem = "No cluster of high reflective points found.";
        String description = "The minimum number of points per cluster: " + minPointsPerCluster + "; the proximity distance: " + proximityDistance + ".";
        String tip = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.DBSCANMINPTS) + "; "
                + DetectionMethod.getAutomatedDescription(ParamsDefinition.PROXDIST) + "; "
                + DetectionMethod.getAutomatedDescription(ParamsDefinition.MINREFLECTIVITY) + "; "
                + DetectionMethod.getAutomatedDescription(ParamsDefinition.NPTSDEFHIGHREFLECT) + "; "
                + DetectionMethod.getAutomatedDescription(ParamsDefinition.ADAPTIVEREFLECTIVITY) + ".";

        String reflectivity = "";
        if (adaptiveReflectivity) {
            reflectivity += "- For a threshold of " + (int) thresholdAndIntensity[1]
                    + " (" + (int) (thresholdAndIntensity[0] * 100) + "%): ";
        }
        String message = reflectivity + problem + description + tip;
        addMessage(message, messages);
        Message.print(TrafficSignDetector.MODULE, message);

        return new String[]{problem, description, tip};
    }

    /**
     * Cluster failure that also states the per-sign minimum. The proximity distance is rounded to
     * three decimals and given in metres.
     */
    protected static String[] noClusterFoundWithMinPts(int minPointsPerCluster, double proximityDistance, int minPointsPerSign, boolean adaptiveReflectivity, double[] thresholdAndIntensity, List<String> messages){
        String problem = "No cluster of high reflective points found.";
        String description = "The minimum number of points per cluster is " + minPointsPerCluster + ", " +
                "the proximity distance is " + roundThreeDecimals(proximityDistance) + " m, " +
                "the minimum number of points per sign is " + minPointsPerSign + ". ";
        String tip = "Recommended parameters to change: "
                + DetectionMethod.getAutomatedDescription(ParamsDefinition.DBSCANMINPTS) + ", "
                + DetectionMethod.getAutomatedDescription(ParamsDefinition.PROXDIST) + ", "
                + DetectionMethod.getAutomatedDescription(ParamsDefinition.MINPTSSIGN) + ", "
                + DetectionMethod.getAutomatedDescription(ParamsDefinition.ADAPTIVEREFLECTIVITY) + ".";

        String reflectivity = "";
        if (adaptiveReflectivity) {
            reflectivity += "- For a threshold of " + (int) thresholdAndIntensity[1]
                    + " (" + (int) (thresholdAndIntensity[0] * 100) + "%): ";
        }
        String message = reflectivity + problem + description + tip;
        addMessage(message, messages);
        Message.print(TrafficSignDetector.MODULE, message);

        return new String[]{problem, description, tip};
    }

    /**
     * Cluster failure that states the minimum reflectivity instead of the per-sign minimum. The
     * tip omits the adaptive setting.
     */
    protected static String[] closeClusterNotFound(int minPointsPerCluster, double proximityDistance, int minimumReflectivity, boolean adaptiveReflectivity, double[] thresholdAndIntensity, List<String> messages){
        String problem = "No cluster found.";
        String description = "The minimum number of points per cluster: "+ minPointsPerCluster + "; proximity distance: " + roundThreeDecimals(proximityDistance)
                + ", the minimum reflectivity value: " + minimumReflectivity + ".";
        String tip = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.DBSCANMINPTS)
                + "; " + DetectionMethod.getAutomatedDescription(ParamsDefinition.PROXDIST)
                + "; " + DetectionMethod.getAutomatedDescription(ParamsDefinition.MINREFLECTIVITY)
                + ".";

        String reflectivity = "";
        if (adaptiveReflectivity) {
            reflectivity += "- For a threshold of " + (int) thresholdAndIntensity[1]
                    + " (" + (int) (thresholdAndIntensity[0] * 100) + "%): ";
        }
        String message = reflectivity + problem + description + tip;
        addMessage(message, messages);
        Message.print(TrafficSignDetector.MODULE, message);

        return new String[]{problem, description, tip};
    }

    /**
     * Returns nothing and adds no adaptive prefix. It only reports the point count used for plane
     * fitting.
     */
    protected static void noPlaneFound(int minPointsPerSign, List<String> messages){
        String message = "Traffic sign not detected because no plane was found with the high reflective points. Number of points to find plane with: "
                + minPointsPerSign + ". " + "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.MINPTSSIGN) + ".";
        addMessage(message, messages);
        Message.print(TrafficSignDetector.MODULE, message);
    }

    /**
     * angleRadDiff is taken in radians and converted to degrees before rounding. toleranceAngle is
     * printed as passed.
     */
    protected static String[] planeNotVertical(double angleRadDiff, double toleranceAngle, boolean adaptiveReflectivity, double[] thresholdAndIntensity, List<String> messages){
        String problem = "Points plane is not vertical.";
        // For example, 1.5 rad becomes 85.94366… degrees, which rounds to 85.944.
        String description = "Angle between the normal to the plane and the Z axis (should be 90deg): "
                + roundThreeDecimals(Math.toDegrees(angleRadDiff))
                + ", tolerance angle: " + roundThreeDecimals(toleranceAngle) + ". ";
        String tip = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.TOLERANCEANGLE) + ".";

        String reflectivity = "";
        if (adaptiveReflectivity) {
            reflectivity += "- For a threshold of " + (int) thresholdAndIntensity[1]
                    + " (" + (int) (thresholdAndIntensity[0] * 100) + "%): ";
        }
        String message = reflectivity + problem + description + tip;
        addMessage(message, messages);
        Message.print(TrafficSignDetector.MODULE, message);

        return new String[]{problem, description, tip};
    }

    /**
     * Height and minimum height are both rounded to three decimals. The tip names only the sign's
     * minimum Z range parameter.
     */
    protected static String[] minimumHeight(double height, double minHeight, boolean adaptiveReflectivity, double[] thresholdAndIntensity, List<String> messages){
        String problem = "Height is less than the minimum.";
        String description = "Sign height: " + roundThreeDecimals(height) + "; minimum height for a sign: " + roundThreeDecimals(minHeight) + ". ";
        String tip = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.SIGNMINZRANGE) + ".";

        String reflectivity = "";
        if (adaptiveReflectivity) {
            reflectivity += "- For a threshold of " + (int) thresholdAndIntensity[1]
                    + " (" + (int) (thresholdAndIntensity[0] * 100) + "%): ";
        }
        String message = reflectivity + problem + description + tip;
        addMessage(message, messages);
        Message.print(TrafficSignDetector.MODULE, message);

        return new String[]{problem, description, tip};
    }

    /**
     * The compared value and its limit are rounded to three decimals. The tip points at the
     * minimum-width parameter.
     */
    protected static String[] minimumWidth(double width, double minWidth, boolean adaptiveReflectivity, double[] thresholdAndIntensity, List<String> messages){
        String problem = "Width is less than the minimum width for a traffic sign.";
        String description = "Sign height: " + roundThreeDecimals(width) + "; maximum height for a sign: " + roundThreeDecimals(minWidth) + ".";
        String tip = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.SIGNMINWIDTH) + ".";

        String reflectivity = "";
        if (adaptiveReflectivity) {
            reflectivity += "- For a threshold of " + (int) thresholdAndIntensity[1]
                    + " (" + (int) (thresholdAndIntensity[0] * 100) + "%): ";
        }
        String message = reflectivity + problem + description + tip;
        addMessage(message, messages);
        Message.print(TrafficSignDetector.MODULE, message);

        return new String[]{problem, description, tip};
    }

    /**
     * Thickness and its limit are rounded to three decimals before printing.
     */
    protected static String[] maxThicknessExceeded(double thickness, double maxThickness, boolean adaptiveReflectivity, double[] thresholdAndIntensity, List<String> messages){
        String problem = "Thickness is more than maximum thickness.";
        String description = "Sign thickness: " + roundThreeDecimals(thickness) + "; maximum thickness: " + roundThreeDecimals(maxThickness) + ".";
        String tip = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.MAXTHICKNESS) + ".";

        String reflectivity = "";
        if (adaptiveReflectivity) {
            reflectivity += "- For a threshold of " + (int) thresholdAndIntensity[1]
                    + " (" + (int) (thresholdAndIntensity[0] * 100) + "%): ";
        }
        String message = reflectivity + problem + description + tip;
        addMessage(message, messages);
        Message.print(TrafficSignDetector.MODULE, message);

        return new String[]{problem, description, tip};
    }

    /**
     * Two appends build the description: a fixed explanation, then the counts. The counts are ints
     * passed through roundThreeDecimals, so 12 prints as 12.0.
     */
    protected static String[] signNeighborhood(int numSurroundingPoints, int signPoints, boolean adaptiveReflectivity, double[] thresholdAndIntensity, List<String> messages){
        String problem = "Neighborhood.";
        String description = "Signs are supposed to be attached to poles and have a low density neighbourhood. It is defined that the neighborhood of a sign cannot have more than twice the number of points a sign has.";
        description += "Number of sign points: " + roundThreeDecimals(signPoints) + "; Number of points in the neighborhood: " + roundThreeDecimals(numSurroundingPoints) + ". ";
        String tip = "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.NEIGHBORHOOD) + ".";

        String reflectivity = "";
        if (adaptiveReflectivity) {
            reflectivity += "- For a threshold of " + (int) thresholdAndIntensity[1]
                    + " (" + (int) (thresholdAndIntensity[0] * 100) + "%): ";
        }
        String message = reflectivity + problem + description + tip;
        addMessage(message, messages);
        Message.print(TrafficSignDetector.MODULE, message);

        return new String[]{problem, description, tip};
    }

    /**
     * The ground margin is printed unrounded, while the margin above ground is rounded. Unlike the
     * other helpers, this one prints first and then adds to the list.
     */
    protected static void suggestCheckingGround(double marginForGround, double marginAboveGround, List<String> messages){
        String message = "Test coordinate is out of target Z area. A target Z area is where the traffics signs are more likely to be. " +
                "This area is defined by a margin for the ground (minimum) and a margin above ground (from minimum to the top). " +
                "Current ground margin: " + marginForGround + " m; current margin above gorund: " + roundThreeDecimals(marginAboveGround) + " m. " +
                "Recommended parameters to change: " + DetectionMethod.getAutomatedDescription(ParamsDefinition.MARGINGROUND) + "; "
                + DetectionMethod.getAutomatedDescription(ParamsDefinition.MARGINABOVEGROUND) + ".";
        Message.print(TrafficSignDetector.MODULE, message);
        addMessage(message, messages);
    }

    /**
     * Recorded in the list only and never printed. A null list means the text is discarded.
     */
    protected static void notInAreaOfInterest(List<String> messages){
        String message = "Test coordinate is not within area of interest.";
        addMessage(message, messages);
    }

    /**
     * Called from Reflectivity.checkZTestCoordinate when Z falls outside the trajectory band. Like
     * notInAreaOfInterest, it is list-only.
     */
    protected static void notOnTrajectoryVerticalScanningRange(List<String> messages){
        String message = "Test coordinate is out of trajectory vertical scanning range.";
        addMessage(message, messages);
    }

    /**
     * Returned for the caller to show. Nothing is printed or recorded here.
     */
    protected static String shortExplanationAdaptiveMethod(){
        return "An adaptive reflectivity threshold is used. Gradually the threshold is lowered to allow signs to be detected.";
    }

    // UTILS
    private static double roundThreeDecimals(double value){
        // Scales by 1000, rounds with Math.round and scales back, so 1.23456 becomes 1234.56, then
        // 1235, then 1.235.
        return Math.round(value * 1000)/(double)1000;
    }

    protected static String NUM_HIGH_REFLECT_PTS = "trafficsignsdetector.setcandidates.number_high_reflect_pts";
    protected static String PLANE_NOT_VERTICAL = "trafficsignsdetector.setcandidates.plane_not_vertical";
    protected static String MIN_Z_RANGE = "trafficsignsdetector.setcandidates.min_z_size";
    protected static String MIN_WIDTH = "trafficsignsdetector.setcandidates.min_width";
    protected static String MAX_THICKNESS = "trafficsignsdetector.setcandidates.max_thickness";
    protected static String NEIGHBORHOOD = "trafficsignsdetector.setcandidates.neighborhood";

    private static void addMessage(String message, List<String> messages){
        // A null list lets callers get only the printed output and the returned parts.
        if (messages == null){
            return;
        }
        messages.add(message);
    }

    protected static String alreadyDetected = "Sign overlaps with another sign detected.";

    /**
     * Success report that replaces any failure texts gathered so far. Because isEmpty is called
     * directly, the list must not be null here.
     */
    protected static void featureDetected(TrafficSign sign, List<String> messages){
        if (!messages.isEmpty()){
            messages.clear();
        }
        addMessage("Feature is detected!", messages);
        String shape = sign.getShapeDetected();
        if (shape !=null){
            addMessage("Shape detected: " + shape, messages);
        }
        double[] heightWidth = sign.getHeightWidth();
        if (heightWidth != null){
            // If either dimension is under 1, both are shown in centimetres. For example, height
            // 0.75 and width 1.2 give 75 and 120 cm, not a mix of units.
            if (heightWidth[0]<1 || heightWidth[1]<1){
                addMessage("Height sign: " + Percents.convertToNDecimalPlaces(heightWidth[0]*100,2) + " cm", messages);
                addMessage("Width sign: " + Percents.convertToNDecimalPlaces(heightWidth[1]*100,2) + " cm", messages);
            }
            else {
                addMessage("Height sign: " + Percents.convertToNDecimalPlaces(heightWidth[0],2) + " m", messages);
                addMessage("Width sign: " + Percents.convertToNDecimalPlaces(heightWidth[1],2) + " m", messages);
            }
        }
        addMessage("Number of points: " + sign.getNumPoints(), messages);
    }

    /**
     * Overload with the same text as noClusterFoundWithMinPts but no adaptive inputs, so the
     * prefix is always empty.
     */
    protected static String[] noClusterFound(int minPointsPerCluster, double proximityDistance, int minPointsPerSign,  List<String> messages){
        String problem = "No cluster of high reflective points found.";
        String description = "The minimum number of points per cluster is " + minPointsPerCluster + ", " +
                "the proximity distance is " + roundThreeDecimals(proximityDistance) + " m, " +
                "the minimum number of points per sign is " + minPointsPerSign + ". ";
        String tip = "Recommended parameters to change: "
                + DetectionMethod.getAutomatedDescription(ParamsDefinition.DBSCANMINPTS) + ", "
                + DetectionMethod.getAutomatedDescription(ParamsDefinition.PROXDIST) + ", "
                + DetectionMethod.getAutomatedDescription(ParamsDefinition.MINPTSSIGN) + ", "
                + DetectionMethod.getAutomatedDescription(ParamsDefinition.ADAPTIVEREFLECTIVITY) + ".";

        String reflectivity = "";

        String message = reflectivity + problem + description + tip;
        addMessage(message, messages);
        Message.print(TrafficSignDetector.MODULE, message);

        return new String[]{problem, description, tip};
    }


}
