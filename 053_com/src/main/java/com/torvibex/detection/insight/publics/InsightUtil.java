package com.torvibex.detection.insight.publics;

import com.torvibex.detection.insight.InsightDetectionTypes;
import com.torvibex.detection.insight.detector.ContextInsightsDetectorUtils;
import com.torvibex.detection.insight.detector.model.ContextInsightsDetector;
import com.torvibex.detection.insight.detector.model.ContextInsightsLabel;
import com.torvibex.detection.insight.model.Insight2DBox;
import com.torvibex.detection.insight.model.Insight2DSegmentation;
import com.torvibex.detection.insight.model.Insight3DSegmentation;
import com.torvibex.detection.insight.model.InsightLabel;
import com.torvibex.detection.insight.scene.ContextSceneUtils;
import com.torvibex.detection.insight.scene.model.ContextScene;
import com.torvibex.detection.insight.service.InsightService;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Public entry points delegating to the insight services and utilities.
 */

public final class InsightUtil {

    public static final String D_OCI = "Orbit ContextInsights";
    public static final String U_OCI = "ContextInsights";
    public static final String _OCI = "oci";
    /**
     * Derived from _OCI, so changing _OCI also changes the file extension; with the value shown
     * this is ".oci".
     */
    public static final String OCI = "." + _OCI;                    //The extension of the file

    //Converts the OMR files to the given format.
    public static void convert(String input, int format, String output, boolean overwrite, ProgressMonitor pm) throws Exception {
        // Pure delegation: any exception from the service reaches the caller unchanged, and no
        // argument is checked here.
        InsightService.convert(input, format, output, overwrite, pm);
    }

    public static void export(String input, String format, String output, ProgressMonitor pm) throws Exception{
        InsightService.export(input, format, output, pm);
    }

    /**
     * Unlike the overload above, this form passes no format, so the format choice is left to the
     * service.
     */
    public static void export(String input, String output, ProgressMonitor pm) throws Exception{
        InsightService.export(input, output, pm);
    }

    //Returns the insight labels of the OMR file.
    public static ArrayList<InsightLabel> readLabels(String oci) throws Exception {
        return InsightService.readLabels(oci);
    }

    //Returns the insights 2D boxes of the OMR file.
    public static ArrayList<Insight2DBox> read2DBoxes(String oci, ProgressMonitor pm) throws Exception {
        return InsightService.read2DBoxes(oci, pm);

    }

    //Returns the insights 2D segmentations of the OMR file.
    public static ArrayList<Insight2DSegmentation> read2DSegmentations(String oci, ProgressMonitor pm) throws Exception {
        return InsightService.read2DSegmentations(oci, pm);
    }

    //Returns the insights 3D segmentations of the OMR file.
    public static ArrayList<Insight3DSegmentation> read3DSegmentations(String oci, ProgressMonitor pm) throws Exception {
        return InsightService.read3DSegmentations(oci, pm);
    }

    public static boolean objects3DAvailable(String oci) throws Exception {
        return InsightService.objects3DAvailable(oci);
    }

    public static List<ItemHolder> getListOfContextSceneSupportedImportSpatialTypes() {
        return InsightService.getListOfContextSceneSupportedImportSpatialTypes();
    }

    //Returns the insights detectors on the directory.
    public static ArrayList<ContextInsightsDetector> readDetectors(String directory){
        // Unlike the InsightService reads above, the detector helpers declare no checked
        // exception.
        return ContextInsightsDetectorUtils.readDetectors(directory);
    }

    //Returns the available labels of the scene
    public static ArrayList<ContextInsightsLabel> readLabels(String scenePath, ProgressMonitor pm){
        // Overloads readLabels(String) by the extra monitor argument. This one reads
        // ContextInsightsLabel entries from a scene path, not InsightLabel entries from an insight
        // file.
        return ContextInsightsDetectorUtils.readLabels(scenePath, pm);
    }

    //Writes on the scene the new labels
    public static void writeLabels(String scenePath, ArrayList<ContextInsightsLabel> labels, ProgressMonitor pm){
        ContextInsightsDetectorUtils.writeLabels(scenePath, labels, pm);

    }

    //Writes the chosen display name for the detector 'detectPath'
    public static boolean writeDisplayName(File detectPath, String name){
        return ContextInsightsDetectorUtils.writeDisplayName(detectPath, name);
    }

    //Returns the result file of the scene for the given detector
    public static File getResultFile(String scenePath, File detectPath){
        return ContextInsightsDetectorUtils.getResultFile(scenePath, detectPath);
    }

    //Returns the job type from the properties.
    public static String getJobType(Properties properties){
        return ContextInsightsDetectorUtils.getJobType(properties);
    }

    //Returns the detector location from the properties.
    public static String getDetectorLocation(Properties properties){
        return ContextInsightsDetectorUtils.getDetectorLocation(properties);
    }

    //Returns the OMR file name from the properties.
    public static String getOmrFileName(Properties properties){
        return ContextInsightsDetectorUtils.getOmrFileName(properties);
    }

    //Returns the OPC file name from the properties.
    public static String getOpcFileName(Properties properties){
        return ContextInsightsDetectorUtils.getOpcFileName(properties);
    }

    //Returns the target location from the properties.
    public static String getTargetLocation(Properties properties) {
        return ContextInsightsDetectorUtils.getTargetLocation(properties);
    }

    //Returns all the properties necessary to execute a job.
    public static Properties getOciProperties(String jobType, String detectorLocation, String omrFileName, String opcFileName, String targetLocation){
        return ContextInsightsDetectorUtils.getOciProperties(jobType, detectorLocation, omrFileName, opcFileName, targetLocation);
    }

    //Creates an OCI file with the given properties.
    public static boolean createOciFile(File ociFile, Properties ociProperties){
        return ContextInsightsDetectorUtils.createOciFile(ociFile, ociProperties);
    }

    //Returns all the properties of the OCI file.
    public static Properties getPropertiesWithOciFile(String directory) {
        return ContextInsightsDetectorUtils.getPropertiesWithOciFile(directory);
    }

    //Returns the name of the detector from the OCI file.
    public static String getDetectorNameFromOciFile(File ociFile){
        return ContextInsightsDetectorUtils.getDetectorNameFromOciFile(ociFile);
    }

    //Creates a directory for the given job in the given location.
    public static File createJobDirectory(File jobLocation, String sceneName){
        return ContextInsightsDetectorUtils.createJobDirectory(jobLocation, sceneName);
    }

    public static boolean createContextSceneFile(String fileName,ContextScene context){
        // Reports failure as false instead of throwing: a null scene, a document that could not be
        // built or a failed write all give false.
        return ContextSceneUtils.createContextSceneFile(fileName, context);

    }

    public static File getSceneFile(File scenarioDir){
        // Side effect: creates the "scene" subdirectory when it is missing. A null directory gives
        // null.
        return ContextSceneUtils.getSceneFile(scenarioDir);
    }

    public static File getContextSceneFile(File scenarioDir, String sceneName){
        // Neither checks for null nor creates directories. For sceneName "a" the result is
        // scenarioDir/a/ContextScene.xml.
        return ContextSceneUtils.getContextSceneFile(scenarioDir, sceneName);
    }

    public static File getSegmentedPointCloudFile(File scenarioDir){
        // Fixed relative path segmentedPointCloud/PointCloud.opc under the directory. Nothing is
        // created on disk.
        return ContextSceneUtils.getSegmentedPointCloudFile(scenarioDir);
    }

    public static File getContextSceneFile(File scenarioDir){
        // Like getSceneFile, this creates the "scene" subdirectory, but it names ContextScene.xml
        // inside it.
        return ContextSceneUtils.getContextSceneFile(scenarioDir);
    }

    //True if the chosen scene can be used with the given detector.
    public static boolean canBeUsed(String scenePath, ContextInsightsDetector detector){
        // getMetadata is called before delegating, so a null detector throws NullPointerException
        // here.
        return InsightDetectionTypes.canBeUsed(scenePath,detector.getMetadata());
    }


}
