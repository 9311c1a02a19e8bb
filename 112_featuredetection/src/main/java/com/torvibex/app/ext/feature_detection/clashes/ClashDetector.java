/*
 * Runs clash detection over one or more point-cloud data sets and turns the hits found by a
 * Detector into either DetectedFeature lists or a project folder of written results. Each
 * detection entry point follows the same order: it replaces Params, stores the progress monitor,
 * loads the detection parameters and builds a fresh Detector bound to this instance. Then, for
 * each data set, it opens the point cloud and local CRS before calling detectClashes. Results are
 * read back through detector.getHits(). detectObjects hands them to returnObjectsByProject, which
 * writes objects, optional 2D/3D outlines and per-cluster selection files, then merges selections
 * by clash type. Normal and cancelled exits both close the point cloud after detection has run.
 */
package com.torvibex.app.ext.feature_detection.clashes;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.detection.multiset.publics.MultisetWriteUtil;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClashDetector extends StandardDetector implements FeatureDetector
{
    /**
     * Prefix passed to every Message.print in this class, so log lines can be traced to this
     * detector.
     */
    public static String MODULE = "ClashDetector";

    /**
     * Compared in canDetectFeatures and passed to every MultisetWriteAdvanced call, so written
     * results are filed under the clash-detection feature type.
     */
    public static String FEATURE_TYPE = DetectorManager.FEATURETYPE_CLASH_DETECTION; // String

    /**
     * The only detection method canDetectFeatures accepts; any other method string is rejected
     * even when the feature type matches.
     */
    public static String DETECTION_METHOD =  "automated"; // String

    // Names of the per-type selection files
    protected static String HITS_FILE = "hits.ops";
    /**
     * Each name is resolved through getProjectTypeSelectionFile. The cluster merges derive a
     * sibling path by swapping the extension, so "hits.ops" gives "hits_clusters.ops".
     */
    protected static String NEARHITS_FILE = "nearhits.ops";
    protected static String WATCHLIST_FILE = "watchlist.ops";

    /**
     * Replaced by a new Params in the constructor and at the start of every detection call, so
     * settings from one run never carry into the next.
     */
    protected Params params;

    /**
     * Null until the first detection call; getFeatures and getIntermediateResults check for null
     * before using it.
     */
    protected Detector detector;

    /**
     * Building Params here lets getAttributeDefinitionList and the property-list getters work
     * before any detection has run.
     */
    public ClashDetector()
    {
        initParams();
    }

    private void initParams()
    {
        this.params = new Params();
    }



    /*
     * Returns the list of detected and computed features based on the parameters.
     */
    protected ArrayList<DetectedFeature> getFeatures()
    {
        // The same flag drives getAttributeDefinitionList, so each feature's attributes match the
        // advertised definition list.
        boolean applyClassification = this.params._applyClassification;


        ArrayList<DetectedFeature> features = new ArrayList<DetectedFeature>();

        // Before any detection has run this returns an empty list, not null.
        if (this.detector == null)
            return features;

        List<Clash> list = this.detector.getHits();
        for (Clash object : list)
        {
            // Each hit builds its own feature from the detector CRS and the point-cloud CRS, using
            // the detector model type; list order follows getHits.
            features.add(object.getFeature(DETECTOR_CRS, POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_DETECTOR, applyClassification));
        }

        return features;
    }


    /*
     * Returns the name of this detector.
     */
    public String getName()
    {
        return Settings.getLanguage("feature_detection.clashes.name", "Clash Detector");
    }

    /*
     * Returns the name of the DetectedFeature.
     */
    public String getFeatureName()
    {
        return Settings.getLanguage("feature_detection.clashes.feature_name", "Clash");
    }

    /*
     * Returns the plural name of the DetectedFeature.
     */
    public String getFeaturesName()
    {
        return Settings.getLanguage("feature_detection.clashes.features_name", "Clashes");
    }

    /*
     * Returns the feature type that is associated to this detector.
     */
    public String getFeatureType()
    {
        return FEATURE_TYPE;
    }

    /**
     * featureType is not consulted. The result depends only on the classification flag of the
     * current Params, which is whatever the last detection call loaded.
     */
    public AttributeDefinition[] getAttributeDefinitionList(int featureType)
    {
        boolean applyClassification = this.params._applyClassification;
        return Clash.getAttributeDefinitionList(applyClassification);
    }

    /*
     * Returns true if this FeatureDetector can detect the given feature.
     */
    public boolean canDetectFeatures(String featureType, String detectionMethod)
    {
        // Both the feature type and the method must match; the method must be exactly "automated".
        if ( Strings.equals(featureType,  FEATURE_TYPE) && Strings.equals(DETECTION_METHOD, detectionMethod))
            return true;

        return false;
    }


    /*
     * Detects the given feature in this data set.
     */
    public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectionMethod, ArrayList<I_DataSet> dataSets, Object applicationControl, String saveDirectoryPath, Map<String, Object> detectionParameters, Map<String, Object> options, ProgressMonitor progressMonitor) throws Exception
    {
        // Init parameters
        this.initParams();

        // Set the progress monitor
        this.setProgressMonitor(progressMonitor);

        // Check that the given dataSets is correct.
        if (DEBUG == false && (dataSets == null || dataSets.size() == 0))
        {
            // Outside DEBUG mode, a null or empty list ends the call with null before any
            // parameters are loaded or a Detector is built.
            Message.print(MODULE,"No dataset found.");
            return null;
        }

        // Load the parameters
        this.params.setDetectionParameters(detectionParameters);

        // A new Detector per call, so hits from an earlier run are not returned. It is given this
        // instance, which owns the point cloud and CRS set just below.
        this.detector = new Detector(this);

        // Execute the algorithm for each dataset
        for (int i = 0; i < dataSets.size(); i++)
        {
            // Must come before detectClashes: it selects which data set's point cloud and local
            // CRS the single shared Detector works on during this pass.
            this.setPointCloudAndLocalCRS(dataSets.get(i).getDataSetName());
            this.detector.detectClashes();
        }

        // A cancel returns null, not an empty list, and closes the point cloud.
        if (monitorCancel())
        {
            closePointCloud();
            return null;
        }


        // Create features
        ArrayList<DetectedFeature> features = this.getFeatures();

        // Close the Point Cloud if it is opened
        closePointCloud();

        // After a normal run the features are built before the point cloud is closed, so
        // getFeatures runs while the cloud is still open.
        return features;
    }


    /*
     * Detects the given feature in this data set.
     */
    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataSet, Object applicationControl, String saveDirectoryPath, Map<String, Object> detectionParameters, Map<String, Object> options, ProgressMonitor progressMonitor) throws Exception
    {
        // Init parameters
        this.initParams();

        // Set the progress monitor
        this.setProgressMonitor(progressMonitor);

        // Check that the given dataSets is correct.
        if (dataSet == null)
        {
            Message.print(MODULE,"No dataset found.");
            return null;
        }

        // Load the parameters
        this.params.setDetectionParameters(detectionParameters);

        // Single-data-set variant: same order as the list version, but with no DEBUG bypass on the
        // null check.
        this.detector = new Detector(this);

        // Execute the algorithm
        this.setPointCloudAndLocalCRS(dataSet.getDataSetName());
        // detectClashes runs once, on the point cloud opened for this one data set.
        this.detector.detectClashes();

        // Like the list variant, a cancel returns null and closes the point cloud without building
        // features.
        if (monitorCancel())
        {
            closePointCloud();
            return null;
        }

        // Create features
        ArrayList<DetectedFeature> features = this.getFeatures();

        // Close the Point Cloud if it is opened
        closePointCloud();

        return features;
    }


    /**
     * Fills the caller's lists through the Detector when one exists. It returns POINTCLOUD_CRS
     * either way, so the caller knows which CRS the filled geometry uses.
     */
    public String getIntermediateResults(ArrayList<DetectedFeature> detectedFeatures, ArrayList<SpatialInformationObject> objects,
                                                  ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas)
    {
        if (this.detector != null)
            this.detector.getIntermediateResults(detectedFeatures, objects, points, lines, areas);

        // Returned even when no detection has run and the lists are left untouched.
        return POINTCLOUD_CRS;
    }

    public boolean displayProgressbar() {return true;}

    /**
     * No attachments are produced; callers receive null rather than an empty list.
     */
    public ArrayList<AttachmentObject> getAttachments(File propertiesFile) { return null; }


    @Override
    public boolean detectObjects(
            String featureType,
            String detectionMethod,
            ArrayList<I_DataSet> dataSets,
            Map<String, Object> detectionParameters,
            Map<String, Object> options,
            ProgressMonitor progressMonitor) throws Exception
    {
        // Start time for the summary printed at the end in seconds; for example, 2500 ms between
        // t1 and t2 prints 2.5.
        long t1 = System.currentTimeMillis();
        // Init parameters
        this.initParams();

        // Set the progress monitor
        this.setProgressMonitor(progressMonitor);

        // Check that the given dataSets is correct.
        if (DEBUG == false && (dataSets == null || dataSets.size() == 0))
        {
            Message.print(MODULE, "No dataset found.");
            return false;
        }

        // Load the parameters
        this.params.setDetectionParameters(detectionParameters);

        this.detector = new Detector(this);

        // Execute the algorithm for each dataset
        for (int i = 0; i < dataSets.size(); i++)
        {
            this.setPointCloudAndLocalCRS(dataSets.get(i).getDataSetName());
            this.detector.detectClashes();
        }


        // A cancel still returns true, but no results are written and the point cloud is closed.
        if (monitorCancel())
        {
            closePointCloud();
            return true;
        }

        // An indeterminate task stays shown while results are written. It is finished only when
        // the run was not cancelled during writing.
        this.startNewIndeterminateTaskMonitor("Creating results");

        List<Clash> hits = this.detector.getHits();
        // The hit count is logged before writing. Here getHits has already collected the hits of
        // all data sets processed in the loop above.
        Message.print(MODULE,"Number of hits detected: "+hits.size());

        // Save results
        // It can be done by project.
        this.returnObjectsByProject(DetectionFeature.MODEL_TYPE_ATTRIBUTES);

        // returnObjectsByProject can return early on cancel. This second check skips finishing the
        // task monitor but still closes the point cloud.
        if (monitorCancel())
        {
            closePointCloud();
            return true;
        }

        // Reached only when neither cancel check fired.
        this.finishTaskMonitorFinal();

        // Close the Point Cloud if it is opened
        closePointCloud();

        long t2 = System.currentTimeMillis();
        double totalTime = (t2 - t1) / 1000.0;
        Message.print(MODULE,"Execution time: "+totalTime);

        return true;
    }


    /**
     * Writes all hits into projectDir. Every hit goes into a model-type-1 project. Optional 2D and
     * 3D outlines go into combined projects and, if set, per-cluster projects. Optional
     * per-cluster selection files are saved, merged into a main selection and into per-type
     * cluster selections, and then per-type files are pruned. type is stamped on every object it
     * creates.
     */
    private void returnObjectsByProject(String type)
    {
        String projectPath          = this.params._targetDirPath;
        boolean _selectionPerCluster = this.params._selectionPerCluster;
        boolean _selectionPerType = this.params._selectionPerType;
        double _clusterDistance        = this.params._clusterDistance;
        boolean _flagAllHits       = this.params.flagAllHits;
        boolean _includeNearHits         = this.params.includeNearHits;
        boolean _includeWatchList         = this.params.includeWatchList;
        boolean _get2DOutline       = this.params._get2DOutline;
        boolean _get3DOutline       = this.params._get3DOutline;
        boolean _getOutlinePerCluster= this.params._getOutlinePerCluster;
        boolean _applyClassification = this.params._applyClassification;

        // Remembers whether a stop was already requested, then clears it so that writing and
        // merging are not cut short by it. The stop request is raised again at the end of a
        // complete run.
        boolean initialStopValue = false;
        ProgressMonitor progressMonitor = getProgressMonitor();
        if (progressMonitor != null)
        {
            initialStopValue = progressMonitor.shouldStop();
            progressMonitor.resetStop();
        }

        // With no target directory nothing is written, and detectObjects carries on as if writing
        // had finished.
        if (projectPath == null)
        {
            Message.print(MODULE,"Project location is null.");
            return;
        }

        File projectDir = new File(projectPath);
        // Missing parent directories are created too; a failure here is not checked before files
        // are written below.
        if (!projectDir.exists())
            projectDir.mkdirs();
        Message.print(MODULE,"Return objects by project. Project dir: "+projectDir.getAbsolutePath());
        Message.print(MODULE,"Project location: "+projectDir.getAbsolutePath());

        List<Clash> hits = this.detector.getHits();

        // Set attribute definition fields.
        AttributeSetDefinition attributeSet = MultisetWriteUtil.getProjectAttributeSetDefinition();
        // Clash attributes are appended to the project's default attribute set. That one set backs
        // all three model definitions, so hits and outlines share one schema.
        for (AttributeDefinition definition : Clash.getAttributeDefinitionList(_applyClassification))
            attributeSet.add(definition);

        // Model type 1 holds one object per hit.
        ModelDefinition modelType1Def = MultisetWriteUtil.getProjectModelDefinition(1, attributeSet,true);

        // The two outline definitions differ only in the final flag: false for the 2D definition
        // and true for the 3D one.
        ModelDefinition modelType6Def2D = MultisetWriteUtil.getProjectModelDefinition(6, attributeSet,false);
        ModelDefinition modelType6Def3D = MultisetWriteUtil.getProjectModelDefinition(6, attributeSet,true);

        // All three projects are written in the point-cloud CRS, not DETECTOR_CRS.
        String srs = POINTCLOUD_CRS;

        DetectedProject project1 = new DetectedProject(modelType1Def, srs);
        DetectedProject project6_2D = new DetectedProject(modelType6Def2D, srs);
        DetectedProject project6_3D = new DetectedProject(modelType6Def3D, srs);

        // Paths of per-cluster selection files, grouped by clash type. They feed the
        // *_clusters.ops merges after the loop.
        ArrayList<String> filesHits = new ArrayList<>();
        ArrayList<String> filesNearHits = new ArrayList<>();
        ArrayList<String> filesWatchList = new ArrayList<>();

        System.out.println(" ****** hey hey hey ");
        if (progressMonitor != null)
        {
            if (progressMonitor.shouldStop()) System.out.println(" ****** hey hey hey monitor should stop");
            else System.out.println(" ****** hey hey hey monitor should not stop");


            if (progressMonitor.shouldCancel()) System.out.println(" ****** hey hey hey monitor should cancel");
            else System.out.println(" ****** hey hey hey monitor should not cancel");
        }

        System.out.println(" ****** hey hey hey number of hits "+hits.size());

        for (int i=0; i<hits.size(); i++)
        {
            // Checked once per hit. Returning here writes none of the projects, not even for hits
            // already gathered.
            if (monitorCancel()) return;
            Clash hit = hits.get(i);
            // Every hit lands in project1, whatever its type or the selection and outline flags.
            SpatialInformationObject object = hit.getSpatialInformationObject(modelType1Def, type, _applyClassification);
            project1.addObject(object);

            if (_selectionPerCluster)
            {
                if (progressMonitor != null)
                    System.out.println(" ****** hey hey hey monitor should stop? "+progressMonitor.shouldStop());
                // One selection file per hit, named from its feature ID in projectDir.
                File file = MultisetWriteAdvanced.getProjectSelectionFile(projectDir, false, hit.getFeatureID());
                try
                {
                    // The selection is saved against the open point cloud using the cluster
                    // distance. If it throws, the path is not recorded, so that cluster is left
                    // out of its type's cluster merge, and the loop moves on to the next hit.
                    hit.saveSelection(file.getAbsolutePath(), pointCloud.getFileName(), DETECTOR_CRS, POINTCLOUD_CRS, _clusterDistance, progressMonitor);
                    // Only the three known types are recorded; a hit of any other type still has
                    // its file saved but is merged nowhere.
                    if (hit.getType() == Clash.TYPE_HIT)
                        filesHits.add(file.getAbsolutePath());
                    else if (hit.getType() == Clash.TYPE_NEAR_HIT)
                        filesNearHits.add(file.getAbsolutePath());
                    else if (hit.getType() == Clash.TYPE_WATCH_LIST)
                        filesWatchList.add(file.getAbsolutePath());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // The 2D outline always goes into the combined project. With per-cluster outlines on,
            // it is also written alone under the hit's feature ID.
            if (_get2DOutline)
            {
                SpatialInformationObject outline = hit.getSpatialInformationObjectOutline2D(modelType6Def2D, type, _applyClassification);
                project6_2D.addObject(outline);

                if (_getOutlinePerCluster)
                {
                    DetectedProject p = new DetectedProject(modelType6Def2D, srs);
                    p.addObject(outline);

                    // The two false flags here and in the 3D branch differ only in the fifth
                    // argument: false for 2D, true for 3D, matching the combined writes below.
                    MultisetWriteAdvanced.addOutlinesToProject(FEATURE_TYPE, projectDir, hit.getFeatureID(), false, false, p);
                }
            }

            // Same as the 2D branch, built from the 3D model definition and written with the 3D
            // flag set.
            if (_get3DOutline)
            {
                SpatialInformationObject outline = hit.getSpatialInformationObjectOutline3D(modelType6Def3D, type, _applyClassification);
                project6_3D.addObject(outline);

                if (_getOutlinePerCluster)
                {
                    DetectedProject p = new DetectedProject(modelType6Def3D, srs);
                    p.addObject(outline);

                    MultisetWriteAdvanced.addOutlinesToProject(FEATURE_TYPE, projectDir, hit.getFeatureID(), false, true, p);

                }
            }
        }

        // The combined projects are written after the loop. The outline projects are written even
        // when their flag is off, then holding no objects. -1 stands for the combined outlines,
        // where per-cluster writes use the hit's feature ID.
        MultisetWriteAdvanced.addResultsToProjectDataSet(FEATURE_TYPE, projectDir, false, project1);
        MultisetWriteAdvanced.addOutlinesToProject(FEATURE_TYPE, projectDir, -1, false, false,      project6_2D);
        MultisetWriteAdvanced.addOutlinesToProject(FEATURE_TYPE, projectDir, -1, false, true,      project6_3D);



        // Merge files
        File fileHits = MultisetWriteAdvanced.getProjectTypeSelectionFile(projectDir, false, HITS_FILE);
        // The per-type and main selection paths are resolved whether or not the files exist;
        // existence is tested before each use below.
        File fileHitsNears = MultisetWriteAdvanced.getProjectTypeSelectionFile(projectDir, false, NEARHITS_FILE);
        File fileWatchList = MultisetWriteAdvanced.getProjectTypeSelectionFile(projectDir, false, WATCHLIST_FILE);
        File fileMainSelection = MultisetWriteAdvanced.getProjectMainSelectionFile(projectDir, false);


        // The main selection merges only per-type files that exist and whose flag is on. For
        // example, flagAllHits true and includeNearHits false merges hits.ops alone.
        ArrayList<String> files = new ArrayList<>();
        if (fileHits.exists() && _flagAllHits)
            files.add(fileHits.getAbsolutePath());
        if (fileHitsNears.exists() && _includeNearHits)
            files.add(fileHitsNears.getAbsolutePath());
        if (fileWatchList.exists() && _includeWatchList)
            files.add(fileWatchList.getAbsolutePath());

        Message.print(MODULE, "Hits selection: "+fileHits.getAbsolutePath());
        Message.print(MODULE, "Near hits selection: "+fileHitsNears.getAbsolutePath());
        Message.print(MODULE, "Watch list selection: "+fileWatchList.getAbsolutePath());
        Message.print(MODULE, "Master selection: "+fileMainSelection.getAbsolutePath());


        if (monitorCancel()) return;

        // A failed main merge skips every deletion below, so the per-type files remain on disk.
        boolean mergeFailed = false;
        if (!files.isEmpty())
        {
            try
            {
                OPCFile.mergeSelectionFiles(pointCloud.getFileName(), files, fileMainSelection.getAbsolutePath(), progressMonitor);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mergeFailed = true;
            }
        }

        // Merge clusters
        if (monitorCancel()) return;

        // The per-type cluster merges are independent: each runs only if its list is non-empty,
        // and a failure is only logged.
        if (!filesHits.isEmpty())
        {
            String tempHits = fileHits.getAbsolutePath();
            // The path is cut at the last dot, so a directory name containing a dot is unaffected
            // as long as the file itself has its extension.
            String selectionHits = tempHits.substring(0, tempHits.lastIndexOf(".")) + "_clusters.ops";

            try
            {
                OPCFile.mergeSelectionFiles(pointCloud.getFileName(), filesHits, selectionHits, progressMonitor);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (monitorCancel()) return;
        if (!filesNearHits.isEmpty())
        {
            String tempNearHits = fileHitsNears.getAbsolutePath();
            String selectionNearHits = tempNearHits.substring(0, tempNearHits.lastIndexOf(".")) + "_clusters.ops";

            try
            {
                OPCFile.mergeSelectionFiles(pointCloud.getFileName(), filesNearHits, selectionNearHits, progressMonitor);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (monitorCancel()) return;
        if (!filesWatchList.isEmpty())
        {
            String tempWatchList = fileWatchList.getAbsolutePath();
            String selectionWatchList = tempWatchList.substring(0, tempWatchList.lastIndexOf(".")) + "_clusters.ops";

            try
            {
                OPCFile.mergeSelectionFiles(pointCloud.getFileName(), filesWatchList, selectionWatchList, progressMonitor);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // A cancel or a failed main merge ends here, before any file is deleted or the earlier
        // stop request is restored.
        if (monitorCancel() || mergeFailed) return;

        // Per-type files whose flag is off were not merged into the main selection, so they are
        // removed.
        if (!_flagAllHits && fileHits.exists())
        {
            try
            {
                FileSystem.deleteFile(fileHits.getAbsolutePath());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (!_includeNearHits && fileHitsNears.exists())
        {
            try
            {
                FileSystem.deleteFile(fileHitsNears.getAbsolutePath());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (!_includeWatchList && fileWatchList.exists())
        {
            try
            {
                FileSystem.deleteFile(fileWatchList.getAbsolutePath());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // With per-type selection off, all three per-type files are removed whatever their flags.
        // This leaves only the main selection and any *_clusters.ops files.
        if (!_selectionPerType)
        {
            if (fileHits.exists())
            {
                try
                {
                    FileSystem.deleteFile(fileHits.getAbsolutePath());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (fileHitsNears.exists())
            {
                try
                {
                    FileSystem.deleteFile(fileHitsNears.getAbsolutePath());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (fileWatchList.exists())
            {
                try
                {
                    FileSystem.deleteFile(fileWatchList.getAbsolutePath());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Raises again a stop request that was pending on entry; this is reached only at the end
        // of a complete run.
        if (initialStopValue && progressMonitor != null)
            progressMonitor.requestStop();
    }


    /** Create a selection File.
    * In this Detector, no selection file can be created.
    * @param dataSet to extract information from.
    * @param file
    * @param view
    * @param viewDefinition
    * @param parameters
    * @param progressMonitor
    * @return always false.
    * @throws Exception
    */
    public boolean createSelectionFile(
            I_DataSet dataSet,
            File file,
            SpatialBox view,
            ViewDefinition viewDefinition,
            Map<String, Object> parameters,
            ProgressMonitor progressMonitor) throws Exception
    {
        return false;
    }

    @Override
    public boolean clearGround(
            File inputFile,
            File outputFile,
            ViewDefinition viewDefinition,
            Map<String,Object> options,
            ProgressMonitor progressMonitor)
            throws Exception
    {
        // Ground clearing is not supported by this detector; it always reports false and never
        // touches either file.
        return false;
    }



    /*
     * Main programm for tests
     */
    public static void main0(String[] args) throws Exception
    {
        // Test entry: it starts the platform, registers DetectorExtension and runs detectObjects
        // with a parameter map but no data sets, options or monitor. It exits with status 0 on
        // return and 1 on any exception.
        System.out.println(" *********** HEY YOOO");
        try
        {
            // Initiate the argument list, register a few basic port
            // extensions
            Arguments arguments = new Arguments(args);
            Start.init(arguments);

            DetectorExtension ext = new DetectorExtension();
            ext.register();

            FeatureDetector pg = new ClashDetector();

            Map<String, Object> parameters = new HashMap<>();


            // Turning DEBUG on lets a null data set list pass the check in detectObjects.
            DEBUG = true;

            DEBUG_pointcloud = "D:\\DATA\\20210507_ClassifiedPointCloud_ClashDetection\\Model.opc";

            parameters.put(ParamsDefinition.FLAG_ALL_HITS,Boolean.TRUE);
                parameters.put(ParamsDefinition.NEAR_HITS_INCLUDE,Boolean.FALSE);
                parameters.put(ParamsDefinition.WATCH_LIST_INCLUDE,Boolean.FALSE);



            parameters.put(ParamsDefinition.OUTLINE_FIT_RECTANGLE,Boolean.FALSE);
            parameters.put(ParamsDefinition.SELECTION_PER_CLUSTER,Boolean.FALSE);

            parameters.put(ParamsDefinition.INTERPOLATE_ROLL,Boolean.TRUE);
            parameters.put(ParamsDefinition.INTERPOLATION_STEP,0.3);


            DEBUG_targetdir = "D:\\DEV\\39 clash detection\\1.2\\model\\result4";

            // Prints each parameter; an entry whose printing throws is skipped silently.
            for (String key : parameters.keySet())
            {
                try
                {
                    System.out.println(" *********** PARAM "+key+"   "+parameters.get(key).toString());

                }
                catch (Exception e) {

                }
            }

            System.out.println(" *********** START ");
            pg.detectObjects(DetectorManager.FEATURETYPE_CLASH_DETECTION, "automated", null, parameters, null, null);
            Start.exit(0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Start.exit(1);
        }
    }



    /**
     * Static, so DEBUG and the two paths below are shared by every ClashDetector in the process
     * once main0 sets them.
     */
    protected static boolean DEBUG = false;
    protected static String DEBUG_pointcloud;
    protected static String DEBUG_targetdir;




    /**
     * Read from the current Params, which each detection call replaces, so the list reflects
     * whichever instance is in place when this is asked.
     */
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel()
    {
        return params.getDetectionPropertyListMeasureFunction();
    }

    public DetectionPropertyDefinition[] getDetectionPropertyList()
    {
        return params.getDetectionPropertyList();
    }
}
