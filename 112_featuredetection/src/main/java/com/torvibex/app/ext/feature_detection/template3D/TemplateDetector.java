/*
 * Runs semi-automated detection of 3D templates in point clouds. For each start point it tries
 * every reference template, keeps the projection with the highest inner match, and records it as a
 * feature when both match scores reach the configured minimums. The two detectFeatures entry
 * points reset state, load parameters, turn the start coordinates into an array, transform them
 * into the detector CRS and call startDetection once per point cloud, then convert the accumulated
 * features for the caller. startDetection also writes an OVF results file and, when enabled, OPS
 * selection files. resetDetection must run before startDetection, because the feature list is
 * shared instance state.
 */
package com.torvibex.app.ext.feature_detection.template3D;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.app.ext.feature_detection.math_tools.Percents;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Uses the POINTCLOUD_CRS and DETECTOR_CRS fields it inherits and assigns them again on every
 * startDetection call.
 */
public class TemplateDetector extends StandardDetector implements FeatureDetector
{
    /**
     * Tag passed to every Message.print call from this detector.
     */
    protected static String							MODULE					= "Template3DDetector";

    /**
     * Detection settings, reset and refilled from the caller's parameter map at the start of each
     * detectFeatures call; thresholds, the search distance and output paths are read from here.
     */
    protected Params								params					= new Params();

    /**
     * Templates loaded from the templates directory by startDetection; if this is null or empty,
     * the run stops before any start point is scanned.
     */
    protected ReferenceTemplate[]					templates;

    /**
     * Full-resolution reader for the current cloud; start-point neighbourhoods are read from it,
     * and its path is kept for building OPS selection files.
     */
    protected PointCloudReader						originalPointCloud;
    protected String								originalPointCloudPath;
    protected PointCloudReader						simplifiedPointCloud;

    /**
     * Features accepted so far. resetDetection creates it empty and addFeature only appends, so it
     * grows across every startDetection call made within one detectFeatures call.
     */
    protected List<Template3D>						detectedTemplates;

    /**
     * Start detection.
     */
    public void startDetection(String pointCloudPath, Coord3dDouble[] startCoordinates, String pointCloudCRS)
            throws Exception
    {
        /* Load original pointcloud */
        originalPointCloudPath = pointCloudPath;
        // Precondition: detectedTemplates must already hold a list from resetDetection, because
        // addFeature and the feature count below dereference it.
        originalPointCloud = StandardReaders.getReader(pointCloudPath);
        POINTCLOUD_CRS = DataSetCRS.getResourceCRS(pointCloudPath);
        // The detector works in a local plane centred on the middle of the cloud's point bounds,
        // and start points are expected in that frame.
        DETECTOR_CRS = LocalGeoGraphicPlane.getLocalCRS(POINTCLOUD_CRS, originalPointCloud.getPointBounds()
            .getCenter3D());
        // The cast requires the reader to be a PointCloudReaderMR; any other reader type throws
        // ClassCastException here, before templates are loaded.
        simplifiedPointCloud = ((PointCloudReaderMR) originalPointCloud).clipToPixelSize(POINTCLOUD_CRS, DETECTOR_CRS,
            0.1d);

        /* Load template */
        List<ReferenceTemplate> templateList = ReferenceTemplate.getTemplates(params._templatesDir, this);
        // A missing or empty template list only logs a message; the check on the templates array
        // below is what ends the run.
        if (templateList == null || templateList.isEmpty())
        {
            Message.print(MODULE, "Could not successfully create template to be detected.");
        }
        else
        {
            Message.print(MODULE, "Number of templates loaded: " + templateList.size() + ".");
            templates = templateList.toArray(new ReferenceTemplate[templateList.size()]);
        }

        if (templates == null || templates.length == 0)
        {
            Message.print(MODULE, "No template received. Could not proceed with detection.");
            return;
        }

        /* For each starting point */
        for (int s = 0; s < startCoordinates.length && !monitorStopOrCancel(); s++)
        {
            startNewTaskMonitor("Scanning position " + s);

            Coord3dDouble startCoordinate = startCoordinates[s];

            Projection bestProjection = null;
            // Equal share per template, passed to getFirstProjection; with 4 templates each gets
            // 0.25.
            double projectionProgress = 1 * 1.0d / templates.length;
            /* For each template */
            for (int t = 0; t < templates.length && !monitorStopOrCancel(); t++)
            {
                ReferenceTemplate template = templates[t];

                // The neighbourhood is fetched again for every template, because the radius comes
                // from that template's 2D extent combined with the configured search distance.
                List<Coord3dDouble> points = Utils.getCoordinates(originalPointCloud, startCoordinate,
                    template.get2DMaxDistance(params._searchDistance), this);
                if (points == null || points.isEmpty())
                {
                    Message.print(MODULE, "No pointcloud points found at the location.");
                    // Clearing bestProjection before breaking means no feature comes from this
                    // start point, even if an earlier template had matched; the task monitor is
                    // still finished below.
                    bestProjection = null;
                    break; // Skip other templates and the evaluation for this particular point
                }

                // A null projection means this template found no fit, so it is skipped.
                Projection projection = template.getFirstProjection(startCoordinate, points, projectionProgress, this);
                if (projection != null)
                {
                    projection.reposition(points, startCoordinate, this);
                    // Candidates are compared on inner match after repositioning. The test is
                    // strict, so on equal scores the earlier template wins, and orientation is
                    // computed only for a projection that becomes the current best.
                    if (bestProjection == null || projection.getMatchIN() > bestProjection.getMatchIN())
                    {
                        projection.calculateOrientation(templates[t].getDirection());
                        bestProjection = projection;
                    }
                }
            }

            // When the monitor reports cancel, the best projection is not evaluated and nothing is
            // added.
            if (bestProjection != null && !monitorCancel())
            {
                Message.print(MODULE, "Final projection ID: " + bestProjection.getTemplateID() + ".");
                Message.print(MODULE,
                    "         Match % IN: " + Percents.convertToNDecimalPlaces(Percents.convertToPercent(bestProjection.getMatchIN()), 2) + "%.");
                Message.print(MODULE,
                    "        Match % OUT: " + Percents.convertToNDecimalPlaces(Percents.convertToPercent(bestProjection.getMatchOUT()), 2) + "%.");
                // Both scores must reach their minimums. For example, inner 0.85 against a minimum
                // of 0.8 passes, but outer 0.6 against 0.7 still rejects the projection.
                if (bestProjection.getMatchIN() >= params._minMatchIN
                        && bestProjection.getMatchOUT() >= params._minMatchOUT)
                {
                    // Feature geometry is built in DETECTOR_CRS, and addFeature gives the feature
                    // ID size + 1.
                    Template3D templateProjection = new Template3D(bestProjection, DETECTOR_CRS);
                    addFeature(templateProjection);
                    Message.print(MODULE, "Projection added to the list of features.");
                }
                else
                {
                    Message.print(MODULE, "Projection was not added to the list of features.");
                }
            }
            finishTaskMonitor();
        }

        // The count covers every feature added during this detectFeatures call, including those
        // from earlier clouds.
        Message.print(MODULE, "Number of detected features: " + detectedTemplates.size() + ".");

        // With no features, neither the results file nor any OPS files are written.
        if (detectedTemplates.isEmpty())
        {
            return;
        }

        if (monitorCancel())
        {
            return;
        }

        startNewTaskMonitor("Printing results");

        File resultsDir = new File(params._resultsDir);
        if (!resultsDir.exists())
        {  // Create results directory
            // Creates the results directory with any missing parents before the OVF path inside it
            // is used.
            resultsDir.mkdirs();
        }
        String resultsFilePath = params._resultsDir + "/" + params._detected_features_ovfpath;
        // Written features use the attributes model type and stay in DETECTOR_CRS, unlike
        // collectDetectedFeatures, which converts them to POINTCLOUD_CRS with the detector model
        // type.
        Model model = Template3D.getModel(DetectionFeature.MODEL_TYPE_ATTRIBUTES);

        List<DetectedFeature> detectedFeatureList = new ArrayList<DetectedFeature>();
        for (int i = 0; i < detectedTemplates.size(); i++)
        {
            // Cancelling inside this loop returns before the OVF file is written.
            if (monitorCancel())
            {
                return;
            }

            Template3D detectedTemplate = detectedTemplates.get(i);

            // IDs are replaced by the list index here, so the first feature is written with ID 0
            // although addFeature numbered it 1.
            detectedTemplate.setFeatureID(i);

            DetectedFeature detectedFeature = detectedTemplate.getFeature(DETECTOR_CRS, DETECTOR_CRS,
                DetectionFeature.MODEL_TYPE_ATTRIBUTES);
            detectedFeatureList.add(detectedFeature);
            model.addObject(detectedFeature.getObject(), true);
        }
        // Each startDetection call writes the entire accumulated list to the same path.
        FileUtils.createOVFFile(model, resultsFilePath, POINTCLOUD_CRS, null);

        if (monitorCancel())
        {
            return;
        }

        /*
         * Create .OPS for ALL features in the given bounding box.
         */
        if (params._create_selection_allfeatures)
        {
            // One OPS file covers all detected features and is built from the original cloud path.
            // This call gets the progress monitor; the per-feature calls below get null.
            String opsFilePath = params._resultsDir + "/" + params._selection_allfeatures_opspath;
            Utils.createOPSFile(detectedTemplates, originalPointCloudPath, opsFilePath, POINTCLOUD_CRS, DETECTOR_CRS,
                getProgressMonitor());
        }

        if (monitorCancel())
        {
            return;
        }

        /*
         * Create individual OPS file for each feature.
         */
        if (params._create_selection_perfeature)
        {
            startNewTaskMonitor("Creating OPS files");
            String selectionDirPath = params._resultsDir + "/" + params._selection_perfeature_dirpath;
            File selectionDirFilePath = new File(selectionDirPath);
            if (!selectionDirFilePath.exists())
            { // Create results sub-directory
                selectionDirFilePath.mkdirs();
            }
            String selectionFullDirPath = selectionDirPath + "/";

            // Per-feature progress step. With 4 features it is 0.25, and updateMonitorBy receives
            // 0, 0.25, 0.5 and 0.75.
            double percent = 1.0d / (1 * detectedTemplates.size()) * 1.0d;
            for (int i = 0; i < detectedTemplates.size(); i++)
            {
                updateMonitorBy(i * percent);
                // Files are named by list index, e.g. 0.ops and 1.ops, matching the IDs written to
                // the OVF file.
                String opsFilePath = selectionFullDirPath + i + ".ops";
                Utils.createOPSFile(Arrays.asList(detectedTemplates.get(i)), originalPointCloudPath, opsFilePath,
                    POINTCLOUD_CRS, DETECTOR_CRS, null);
            }
        }
        finishTaskMonitor();
    }

    protected void addFeature(Template3D feature)
    {
        // IDs start at 1 and follow insertion order across all start points and clouds of one
        // detectFeatures call.
        feature.setFeatureID(detectedTemplates.size() + 1);
        detectedTemplates.add(feature);
    }

    private ArrayList<DetectedFeature> collectDetectedFeatures()
    {
        ArrayList<DetectedFeature> detectedFeatures = new ArrayList<DetectedFeature>();
        // Returns an empty list, not null, when nothing was detected or detection never ran.
        if (this.detectedTemplates == null || this.detectedTemplates.isEmpty())
        {
            return detectedFeatures;
        }
        for (Template3D templateFeature : this.detectedTemplates)
        {
            // Converts from the local detector frame back to the point cloud CRS, so the caller
            // receives features in the cloud's own reference system.
            DetectedFeature detectedFeature = templateFeature.getFeature(DETECTOR_CRS, POINTCLOUD_CRS,
                DetectionFeature.MODEL_TYPE_DETECTOR);
            detectedFeatures.add(detectedFeature);
        }
        return detectedFeatures;
    }

    public boolean canDetectFeatures(String featureType, String detectionType)
    {
        // Only the 3D template feature type combined with the literal detection type
        // "semi_automated" returns true.
        boolean isTemplate = Strings.equals(featureType, DetectorManager.FEATURETYPE_TEMPLATE_3D);
        boolean isSemiAutomated = Strings.equals(detectionType, "semi_automated");
        if (isTemplate && isSemiAutomated)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectionType,
            ArrayList<I_DataSet> pointClouds, Object startingCoordinates, String pointClouds_CRS,
            Map<String, Object> parameters, Map<String, Object> extraParameters, ProgressMonitor progress)
            throws Exception
    {
        // Reset first, so features and parameters from an earlier call cannot carry into this one.
        resetDetection();
        this.params.setDetectionParameters(parameters);
        setProgressMonitor(progress);

        if (!canDetectFeatures(featureType, detectionType))
        {
            Message.print(MODULE, "Incorrect feature type or detection method.");
            return null;
        }
        // Import starting points
        Coord3dDouble[] startCoordinates = null;
        // The start coordinates arrive as Object. An array passes this cast and fails the next; a
        // single coordinate fails this cast and is wrapped into a one-element array by the next.
        // The ClassCastException from the failing cast is swallowed. A null argument passes both
        // casts as null and is reported as missing below.
        try
        {
            startCoordinates = (Coord3dDouble[]) startingCoordinates;
        }
        catch (Exception e1)
        {
        }
        try
        {
            Coord3dDouble coord = (Coord3dDouble) startingCoordinates;
            if (coord != null)
            {
                startCoordinates = new Coord3dDouble[] { coord };
            }
        }
        catch (Exception e1)
        {
        }
        if (startCoordinates == null)
        {
            Message.print(MODULE, "No starting point found.");
            return null;
        }

        ArrayList<DetectedFeature> detectedFeatures;

        try
        {
            // In command-line mode the pointClouds list is ignored, and the static path set by
            // main is processed instead.
            if (commandLineMode)
            {
                // Detection run through the command-line
                String pointcloudPath = TemplateDetector.commandLinePointCloudPath;
                // Runs before the loop below, which transforms each start point into DETECTOR_CRS;
                // when an array was passed, the caller's array is overwritten in place.
                setPointCloudAndLocalCRS(pointcloudPath);
                for (int i = 0; i < startCoordinates.length; i++)
                {
                    Coord3dDouble cd = startCoordinates[i];

                    startCoordinates[i] = CRSTransform.transformCoordinate(cd, pointClouds_CRS, DETECTOR_CRS);

                }
                startDetection(pointcloudPath, startCoordinates, pointClouds_CRS);
            }
            else
            {
                // Detection run on each given point cloud
                Coord3dDouble[] inputCoordinates = startCoordinates.clone();
                // Each cloud reads from inputCoordinates, the untransformed clone, so start points
                // are converted from the caller's CRS every time rather than from the previous
                // cloud's local frame.
                for (int i = 0; i < pointClouds.size(); i++)
                {
                    I_DataSet dataSet = pointClouds.get(i);
                    String pointcloudPath = dataSet.getDataSetName();
                    setPointCloudAndLocalCRS(pointcloudPath);
                    for (int j = 0; j < startCoordinates.length; j++)
                    {
                        Coord3dDouble cd = inputCoordinates[j];
                        startCoordinates[j] = CRSTransform.transformCoordinate(cd, pointClouds_CRS, DETECTOR_CRS);
                    }
                    // All clouds share detectedTemplates, so features from earlier clouds stay in
                    // the list and in later result files.
                    startDetection(pointcloudPath, startCoordinates, pointClouds_CRS);
                }
            }
            // A cancel after detection returns null instead of a partial list.
            if (monitorCancel())
            {
                return null;
            }
            detectedFeatures = collectDetectedFeatures();
            finishTaskMonitorFinal();
            return detectedFeatures;
        }
        finally
        {
            // Runs on every exit, including early cancel returns and exceptions thrown by
            // detection.
            closePointCloud();
        }
    }

    /**
     * Return the list of detected template3D features.
     */
    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet pointcloud, Object coordinates,
            String outputCRS, Map<String, Object> parameters, Map<String, Object> extraParameters,
            ProgressMonitor progress) throws Exception
    {
        // Same flow as the multi-cloud overload, but for one data set. outputCRS is used as the
        // CRS of the incoming coordinates, and there is no feature or detection type check.
        resetDetection();
        this.params.setDetectionParameters(parameters);
        setProgressMonitor(progress);

        // Import starting points
        Coord3dDouble[] startCoordinates = null;
        // Same cast pair as the other overload: an array is kept, a single coordinate is wrapped,
        // and null is reported as missing.
        try
        {
            startCoordinates = (Coord3dDouble[]) coordinates;
        }
        catch (Exception e1)
        {
        }
        try
        {
            Coord3dDouble coord = (Coord3dDouble) coordinates;
            if (coord != null)
            {
                startCoordinates = new Coord3dDouble[] { coord };
            }
        }
        catch (Exception e1)
        {
        }
        if (startCoordinates == null)
        {
            Message.print(MODULE, "No starting point found.");
            return null;
        }

        ArrayList<DetectedFeature> detectedFeatures;

        try
        {
        // Command-line mode again ignores the given data set and uses the static path.
        if (commandLineMode)
        {
            // Detection run through the command-line
            String pointcloudPath = TemplateDetector.commandLinePointCloudPath;
            setPointCloudAndLocalCRS(pointcloudPath);
            for (int i = 0; i < startCoordinates.length; i++)
            {
                Coord3dDouble cd = startCoordinates[i];
                
                startCoordinates[i] = CRSTransform.transformCoordinate(cd, outputCRS, DETECTOR_CRS);
            }
            startDetection(pointcloudPath, startCoordinates, outputCRS);
        }
        else
        {
            // Detection run on the given point cloud
            String pointcloudPath = pointcloud.getDataSetName();
            setPointCloudAndLocalCRS(pointcloudPath);
            // Only one cloud is processed, so transforming in place without a clone is enough.
            for (int j = 0; j < startCoordinates.length; j++)
            {
                Coord3dDouble cd = startCoordinates[j];
                startCoordinates[j] = CRSTransform.transformCoordinate(cd, outputCRS, DETECTOR_CRS);
            }
            startDetection(pointcloudPath, startCoordinates, outputCRS);
        }
        if (monitorCancel())
        {
            return null;
        }
        detectedFeatures = collectDetectedFeatures();
        finishTaskMonitorFinal();
        return detectedFeatures;
        }
        finally
        {
            // Runs on every exit, whether detection returns normally, is cancelled or throws.
            closePointCloud();
        }
    }

    private void resetDetection()
    {
        // Creates a fresh list for each call, so lists returned earlier are not changed by later
        // runs.
        detectedTemplates = new ArrayList<Template3D>();
        this.params.reset();
    }

    /* ---------------------------------------------------------------------------- */

    public AttributeDefinition[] getAttributeDefinitionList(int module)
    {
        return Template3D.getAttributeDefinitionList();
    }

    public String getFeatureType()
    {
        return DetectorManager.FEATURETYPE_TEMPLATE_3D;
    }

    /**
     * Return the CRS of the generated features
     */
    public String getIntermediateResults(ArrayList<DetectedFeature> autoDetectedFeatures,
            ArrayList<SpatialInformationObject> intermediateFeatures, ArrayList<SpatialPoint> vertices,
            ArrayList<SpatialLine> firstSectionLines, ArrayList<SpatialArea> shpPolygonList)
    {
        // Requires a prior detection, since detectedTemplates stays null until resetDetection
        // runs. A feature whose intermediate results throw is skipped, so the rest are still
        // collected.
        for (Template3D templateFeature : detectedTemplates)
        {
            try
            {
                templateFeature.getIntermediateResults(autoDetectedFeatures, intermediateFeatures, vertices,
                    firstSectionLines, shpPolygonList);
            }
            catch (Exception e)
            {
            }
        }
        // The returned CRS tells the caller that the filled lists are in the local detector frame.
        return DETECTOR_CRS;
    }
    

    public boolean displayProgressbar()
    {
        return false;
    }

    @Override
    public boolean detectObjects(String dataSetType, String extractionType, ArrayList<I_DataSet> dataSetsPtStat,
            Map<String, Object> params, Map<String, Object> featuresSelectList, ProgressMonitor progress)
            throws Exception
    {
        // Object detection, selection files and ground clearing are not provided here; each of
        // these methods returns false without using its arguments.
        return false;
    }

    public boolean createSelectionFile(I_DataSet dataSetPtStat, File selectionsFile, SpatialBox selectionBox,
            ViewDefinition viewDef, Map<String, Object> parameters, ProgressMonitor progress) throws Exception
    {
        return false;
    }

    @Override
    public boolean clearGround(File crsGroundPointsFile, File outputPointCloudFile, ViewDefinition viewDef,
            Map<String, Object> outputSettings, ProgressMonitor progress) throws Exception
    {
        return false;
    }

    public String getName()
    {
        return Settings.getLanguage("feature_detection.template3D.name", "Template 3D Detector");
    }

    public String getFeatureName()
    {
        return Settings.getLanguage("feature_detection.template3D.feature_name", "Template 3D");
    }

    public String getFeaturesName()
    {
        return Settings.getLanguage("feature_detection.template3D.features_name", "Templates 3D");
    }


    public ArrayList<AttachmentObject> getAttachments(File ovfPoints)
    {
        // Callers receive null rather than an empty list.
        return null;
    }

    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel()
    {
        // The preference panel and the detection dialog receive different property lists from
        // params.
        return this.params.getDetectionPropertyListMeasureFunction();
    }

    public DetectionPropertyDefinition[] getDetectionPropertyList()
    {
        return this.params.getDetectionPropertyList();
    }

    /* ---------------------------------------------------------------------------- */

    public static void main(String[] args)
    {
        try
        {
            // Start time for the total runtime printed at the end.
            long startTime = System.currentTimeMillis();
            Arguments arguments = new Arguments(args);
            Start.init(arguments);

            String pointcloudPath = null;
            String coordinate = null;

            try
            {
                // A missing source path is only logged; the run continues with a null path.
                pointcloudPath = arguments.getValue("templatedetector.source_filepath");
            }
            catch (Exception e)
            {
                Message.print(MODULE, "Error importing pointcloud file path.");
            }

            try
            {
                // This argument is a file path: coordinates are read from that file, and its CRS
                // is resolved from the same path below.
                coordinate = arguments.getValue("templatedetector.user_coordinate");
            }
            catch (Exception e)
            {
            }



            // Built from the results directory argument with result.ovf appended.
            resultsFilePath = arguments.getValue("detectedFeatures.results_target_dirpath") + "\\result.ovf";

            /* ------------------------- */

            TemplateDetector.commandLinePointCloudPath = pointcloudPath;
            // These static flags make detectFeatures use this path instead of its data set
            // argument, for every TemplateDetector in this JVM.
            TemplateDetector.commandLineMode = true;

            DetectorExtension template3DTest = new DetectorExtension();
            template3DTest.register();
            FeatureDetector detector = new TemplateDetector();
            Map<String, Object> parameters = Params.getParameters(arguments);

            // Sets detector.create_ops_each to true on top of whatever the arguments supplied.
            parameters.put("detector.create_ops_each", true);

            Coord3dDouble[] coord = FileUtils.getCoordinates3DFromFile(coordinate);

            String coordinate_zone = DataSetCRS.getResourceCRS(coordinate);
            // Calls the single data set overload. "semi_automated" is passed as the feature type,
            // the data set is null because command-line mode supplies the path, the coordinate
            // file's CRS is the input CRS for transforming start points, and no progress monitor
            // is given.
            detector.detectFeatures("semi_automated", null, coord, coordinate_zone, parameters, null, null);

            System.out.println(" Cheguei aqui!");

            long endTime = System.currentTimeMillis();
            long delay = endTime - startTime;

            // Converts milliseconds to seconds; for example, 12345 ms prints 12.345 sec.
            System.out.println(" Total time = " + delay / (1.0d * 1000.0d) + " sec");

            Start.exit(0);
        }
        catch (Exception e)
        {
            // Any failure prints the stack trace and exits with status 1.
            e.printStackTrace();
            Start.exit(1);
        }

    }

    /**
     * Set only by main, and they stay set for the life of the JVM.
     */
    private static boolean	commandLineMode				= false;
    private static String	commandLinePointCloudPath	= null;

    static String			resultsFilePath				= null;

    /* ---------------------------------------------------------------------------- */

    /**
     * Print projection lines.
     * @param projection
     */
    protected void print(Projection projection)
    {
        // Each line contributes its two endpoints in order, so 3 lines give 6 points.
        OLine3D[] lines = projection.getLines();
        List<Coord3dDouble> points = new ArrayList<Coord3dDouble>();
        for (OLine3D line : lines)
        {
            points.add(line.getPoint0().getCoordinate());
            points.add(line.getPoint1().getCoordinate());
        }
        Utils.print(points, this);
    }

    /**
     * Print list of points.
     * @param points
     */
    protected void print(List<Coord3dDouble> points)
    {
        // Hands the list straight to Utils.print along with this detector.
        Utils.print(points, this);
    }

}
