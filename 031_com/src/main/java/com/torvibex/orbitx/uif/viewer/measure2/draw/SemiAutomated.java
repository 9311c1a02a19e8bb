package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.info.InfoProperty;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * SemiAutomated is a class used to detect features using a specific detector.
 * It allows to stop features detection in progress or to draw intermediate results.
 */
public class SemiAutomated implements Runnable {

    private MeasureManager manager;

    private String detectorName;

    private String requestParametersName;

    private DrawIntermediateResults intermediateResults;

    /**
     * Non-null only while a detection is running. busy() and drawIntermediateResults() depend on
     * it, and run() sets it back to null when detection ends.
     */
    private volatile Thread thread;

    private Coord3dDouble position;

    private Coord3dDouble[] positions;

    private SpatialArea searchArea;
    private String crs;

    private TreeMap<String,Object> extraRequestParameters;

    private volatile String pointCloudFileName; // name of the point cloud dataset used for the feature detection
    private volatile MeasureObject[] measureObjects; // detected features
    private TreeMap<String,Object> responseValues; // response parameters

    private volatile String featureDetectedValue; // value of the 'featureDetected' of first feature

    /**
     * Constructor of the SemiAutomated class for specific detector.
     * @param manager the MeasureManager who manages all the semi-automated process.
     * @param detectorName name of the detector.
     * @param requestParametersName name of the list of parameter to give to the detector.
     */
    public SemiAutomated(MeasureManager manager,String detectorName,String requestParametersName) {
        this.manager = manager;
        this.detectorName = detectorName;
        this.requestParametersName = requestParametersName;
        // Created once here and only ever cleared, never replaced. The same map is therefore never
        // null, and it is the one getResponseValue() reads; each detection copies its responses here.
        responseValues = new TreeMap<String, Object>();
    }

    /**
     * Constructor of the SemiAutomated class for specific detector.
     * @param manager the MeasureManager who manages all the semi-automated process.
     * @param name name of the detector and of the list of parameter to give to the detector.
     */
    public SemiAutomated(MeasureManager manager,String name) {
        this(manager,name,name);
    }

    ///////////////////////////////////////////////////////////////////////
    // Manage the detection and the results of the SemiAutomated process //
    ///////////////////////////////////////////////////////////////////////

    /**
     * Get the name of the point cloud dataset used to detect features.
     * @return the name of the point cloud dataset or null if no feature
     * was detected.
     */
    public String getPointCloudFileName() {
        return pointCloudFileName;
    }

    /**
     * Detected features are store in a MeasureObject. The detected features cannot
     * be available. This test avoid reading the array containing MeasureObject if
     * there are no features.
     * @return true if features are available otherwise false.
     */
    public boolean hasResults() {
        if( (measureObjects == null) || (measureObjects.length == 0) ) {
            return false;
        }
        return true;
    }

    /**
     * Get the first MeasureObject detected.
     * @return the first MeasureObject or null if there is no MeasureObject available.
     */
    public MeasureObject getMeasureObject() {
        if( (measureObjects == null) || (measureObjects.length == 0) ) {
            return null;
        }
        return measureObjects[0];
    }

    /**
     * The test allows you to know if the MeasureObject array of feature
     * exists.
     * @return true if the array where measure objects are store is not null.
     */
    public boolean hasResultsNull() {
        if( measureObjects == null ) {
            return false;
        }
        return true;
    }

    /**
     * Get the array of MeasureObject containing the detected features.
     * @return the array containing features.
     */
    public MeasureObject[] getMeasureObjects() {
        return measureObjects;
    }

    /**
     * Get the list of extra request parameters given at the start of the detection.
     * @return the list of extra request parameters (key and value).
     */
    public TreeMap<String,Object> getExtraRequestParameters() {
        return extraRequestParameters;
    }

    /**
     * Get a specific response parameter.
     * @param key key associated to the value.
     * @return null if the response is not available or the value of the response.
     */
    public synchronized Object getResponseValue(String key) {
        if( responseValues == null ) {
            return null;
        }
        return responseValues.get(key);
    }

    /**
     * Add to the list the InfoProperty telling whether the feature was
     * detected or not.
     * @param infoList list where the InfoProperty will be add.
     * @param measurementUndone set to true to add an empty InfoProperty.
     */
    public void addFeatureDetectedInfoProperty(ArrayList<InfoProperty> infoList,boolean measurementUndone) {
        // An undone measurement gets an empty property under the same label instead of a Yes/No
        // value.
        if( measurementUndone ) {
            InfoProperty infoProperty = InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.feature_detected", "Detected"));
            infoList.add(infoProperty);
            return;
        }
        // the feature was found but what is its value?
        String info = "Yes";
        // A null value, for example before any detection has finished, is reported as Yes. Only
        // the exact string "0" gives No.
        if( featureDetectedValue != null ) {
            // the default value is 'yes', it becomes 'no' only for '0'.
            if( featureDetectedValue.equals("0") ) {
                info = "No";
            }
        }
        InfoProperty infoProperty = new InfoProperty("featureDetected",
                Settings.getLanguage("ext_panorama.measure.control.panel.label.feature_detected", "Detected"),
                info, "");
        infoList.add(infoProperty);
    }

    ///////////////////////////////////////////////////////////
    // Start, stop or draw intermediate works of SemiAutomated
    ///////////////////////////////////////////////////////////
    
    /**
     * Test if the detection process is running.
     * @return true if the detection search process is running.
     */
    public boolean busy() {
        return (thread!=null);
    }

    /**
     * Stop any detection process in progress and destroy the thread
     * which made the job.
     */
    public void stop() {
        stopIntermediateResults();
        // Only the reference is dropped, so busy() returns false at once. The worker then finds
        // itself replaced and keeps none of its results.
        thread = null;
        clearResults();
    }

    /**
     * Start the process of detection searching.
     * @param pos the starting positions of valid points calculated for features where the
     * click as been done by the user.
     * @param crs the coordinate reference code.
     * @param extraRequestParameters request parameters used to configure the
     * start of the run method.
     */
    public void start(OPoint3D[] pos, String crs, Map<?, ?> extraRequestParameters) {
        // The results of the previous search are dropped before the new thread exists, so readers
        // never see old features alongside new input.
        synchronized( this ) {
            thread = null;
        }
        clearResults();

        // reset the 'feature detected' value of the previous search
        featureDetectedValue = null;

        // A single point selects the single-position detector call. Any other count, including
        // zero, uses the array form with position left null, and detectFeatures() tests position
        // to choose the call. pos must not be null.
        if( pos.length == 1 ) {
            position = pos[0].getCoordinate();
            positions = null;
        }
        else {
            position = null;
            positions = new Coord3dDouble[pos.length];
            for(int i=0;i<positions.length;i++) {
                positions[i] = pos[i].getCoordinate();
            }
        }

        // a search area is not used with a position
        searchArea = null;

        this.crs = crs;
        // Keys are taken as text. A null map gives an empty one so detectFeatures() can iterate it
        // without a null check.
        this.extraRequestParameters = toParameters(extraRequestParameters);
        // create the thread and start it
        thread = new Thread(this, "SemiAutomatedMeasure");
        thread.start();
    }

    /**
     * Start the process of detection searching.
     * @param area the spatial area used to find features.
     * @param crs the coordinate reference code.
     * @param extraRequestParameters request parameters used to configure the
     * start of the run method.
     */
    public void start(SpatialArea area, String crs, Map<?, ?> extraRequestParameters) {
        synchronized( this ) {
            thread = null;
        }
        clearResults();

        // reset the 'feature detected' value of the previous search
        featureDetectedValue = null;

        // a position is not used with a search area
        position = null;
        positions = null;

        // Setting the area and clearing both position fields makes detectFeatures() take the
        // search-area branch, whatever the previous start call used.
        searchArea = area;
        this.crs = crs;
        this.extraRequestParameters = toParameters(extraRequestParameters);
        // create the thread and start it
        thread = new Thread(this, "SemiAutomatedMeasure");
        thread.start();
    }

    /**
     * Clear all information about the results.
     */
    public synchronized void clearResults() {
        pointCloudFileName = null;
        measureObjects = null;
        responseValues.clear();
    }

    /**
     * Stop the drawing of intermediate results of the detection search.
     */
    private void stopIntermediateResults() {
        if( intermediateResults != null ) {
            intermediateResults.stopTimer();
            intermediateResults = null;
        }
        // clear the 'stop' feature
        if( manager.getCancelStopProgressMonitor() != null ) {
            manager.setCancelStopOption(false, false);
        }
    }

    /**
     * Draw intermediate result of detection search.
     * @param longGraphics the Graphics2D instance to use to draw the intermediate results in a viewer.
     * @param viewProjection the view projection values.
     * @return true while the detection is running otherwise false.
     */
    public boolean drawIntermediateResults(Graphics2D longGraphics,ViewProjection viewProjection) {
        // Returns true as long as the thread reference is set, even before the intermediate
        // results object exists, so callers keep repainting until run() clears it.
        if( thread != null ) {
            if( intermediateResults != null ) {
                intermediateResults.draw(longGraphics,viewProjection);
            }
            return true;
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////
    // Detection of features in a separate thread.
    ////////////////////////////////////////////////////////////////////////

    /**
     * Try to detect features with the semi-automated process. The first step is to
     * get the currently selected point cloud dataset. Then the detector is initialized.
     * The list of parameters is initialized and extra parameters
     * are added to it. After possible point cloud limitation allowed with point
     * cloud selection, the properly call to the detector is done.
     * @return true if features are found.
     */
    private boolean detectFeatures() {
        // Runs on the worker thread. Every exception is logged and turned into false, so run()
        // always reaches its cleanup and resets the thread field.
        try {
            // stop intermediate results and clear them
            stopIntermediateResults();

            // 1. get and show the point cloud dataset is use
            I_DataSet pointCloudDataSet = manager.getPointCloudDataSet();
            if( pointCloudDataSet == null ) {
                Message.print("SemiAutomated", "No point cloud dataset found");
                return false;
            }
            String dataSetName = pointCloudDataSet.getDataSetName();
            Message.print("SemiAutomated", "Point cloud dataset to use : "+dataSetName);

            // 2. check if the detector exists
            FeatureDetector detector = DetectorManager.getFeatureDetector(detectorName,"semi_automated");
            if( detector == null ) {
                return false;
            }

            // 3. configure the stop and intermediate results for the detection
            if( manager.getCancelStopProgressMonitor() != null ) {
                // Enables stopping for the duration of the detection. The progress bar is shown
                // only if the detector asks for it.
                manager.setCancelStopOption(true,detector.displayProgressbar());
            }
            intermediateResults = new DrawIntermediateResults(manager.getViewers(),detector);

            // 4. use request parameters for the detector
            Message.print("SemiAutomated", "Find request parameters with name : "+requestParametersName);
            TreeMap<String,Object> requestParams = PropertiesUtils.getRequestParameters(requestParametersName);

            // adding extra parameter if existing (user information)
            Message.print("SemiAutomated", "Add "+extraRequestParameters.size()+" extra request parameter(s).");
            // Parameters from the named list take precedence. An extra parameter is added only
            // when its key is absent there or maps to null.
            Iterator<String> it = extraRequestParameters.keySet().iterator();
            while( it.hasNext() ) {
                String key = it.next();
                Object value = requestParams.get(key);
                if( value != null ) {
                    Message.print("SemiAutomated", "  - "+key+" --> this extra parameter is already in the list!");
                }
                else {
                    value = extraRequestParameters.get(key);
                    Message.print("SemiAutomated", "  - "+key+" --> "+value);
                    requestParams.put(key, value);
                }
            }

            // 5. test if the point cloud selection can be set in request parameters
            if( manager.getLimitToPointCloudSelection() ) {
                Message.print("SemiAutomated", "We can limit measurements to point cloud selection");
                String selectionFile = manager.getPointCloudSelectionFile();
                if( selectionFile == null ) {
                    Message.printWarning("SemiAutomated", "No point cloud selection available!");
                }
                else {
                    Message.print("SemiAutomated", "Limit point cloud selection with file : "+selectionFile);
                    // This is written after the extra parameters, so it replaces any value already
                    // stored under this key.
                    requestParams.put("detector.point_cloud_selection", selectionFile);
                }
            }
            PropertiesUtils.printParameters(requestParams);
            
            // 6. call the start of the generic detection method
            Message.print("SemiAutomated", "- START DETECT FEATURES -");
            Message.print("SemiAutomated", "SEARCH AREA  : "+searchArea);
            Message.print("SemiAutomated", "POSITION  : "+position);
            if( positions != null ) {
                Message.print("SemiAutomated", "POSITIONS  : "+positions.length);
                for(int i=0;i<positions.length;i++) {
                    Message.print("SemiAutomated", (i+1)+") : "+positions[i]);
                }
            }
            Message.print("SemiAutomated", "CRS : "+crs);
            ArrayList<DetectedFeature> features;
            TreeMap<String,Object> responses = new TreeMap<String, Object>();
            ProgressMonitor progressMonitor = manager.getCancelStopProgressMonitor();
            // Only one input is used, and a search area takes priority over positions. The start
            // methods clear the other inputs, so the branch follows the last start call.
            if( searchArea != null ) {
                // The detector writes its response parameters into a map of its own, copied into
                // responseValues below for getResponseValue() and run().
                features = detector.detectFeatures("semi_automated",
                        pointCloudDataSet,searchArea,crs,requestParams,responses,progressMonitor);
            }
            else {
                if( position == null ) {
                    features = detector.detectFeatures("semi_automated",
                            pointCloudDataSet,positions,crs,requestParams,responses,progressMonitor);
                }
                else {
                    features = detector.detectFeatures("semi_automated",
                            pointCloudDataSet,position,crs,requestParams,responses,progressMonitor);
                }
            }
            synchronized( this ) {
                if( thread != Thread.currentThread() ) {
                    return false;
                }
                pointCloudFileName = dataSetName;
                responseValues.putAll(responses);
            }
            // Returning false makes run() clear the viewer measurements.
            if( (features == null) || (features.size() == 0) ) {
                Message.print("SemiAutomated", "No features found");

                // stop intermediate results and clear them
                stopIntermediateResults();
                return false;
            }
            int nbFeatures = features.size();
            Message.print("SemiAutomated", "* Detected features : "+nbFeatures);

            // 7. save the feature detected value of the first feature
            String featureDetected = DetectionAttributes.getFD(FeatureAttributes.FEATURE_DETECTED);
            // information is given only for debugging
            boolean debug = Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN2,"false"),false) |
                    Numbers.getBoolean(Settings.get(Settings.DEBUG_KAREN,"false"),false);
            if( debug ) {
                Message.print("SemiAutomated", "---------GET INFORMATION FROM DETECTORS----------");
            }
            MeasureObject[] objects = new MeasureObject[nbFeatures];
            String detectedValue = null;
            for(int i=0;i<nbFeatures;i++) {
                DetectedFeature feature = features.get(i);
                SpatialInformationObject object = feature.getObject();
                SpatialObject spatialObject = object.getSpatialObject();
                // Each feature is converted in list order, so measureObjects[0] is the first
                // detected feature and is what getMeasureObject() returns.
                MeasureObject measureObject = new MeasureObject(feature.getObjectCRS(),spatialObject.copy());

                // get information about the detector which detect the feature
                // the user can find it easily in the measure panel
                measureObject.setAttributes(DetectionAttributes.getDetectorAttributes(feature.getModel(),object));
                measureObject.setProperties(feature.getProperties());
                objects[i] = measureObject;
                if( debug ) {
                    // print result
                    objects[i].print(true);
                }
                // get the 'feature detected' value if not already got
                if( detectedValue == null ) {
                    detectedValue = DetectionAttributes.getDetectorAttributeValue(feature.getModel(),feature.getObject(),featureDetected);
                }
            }
            if( debug ) {
                Message.print("SemiAutomated", "---------GETTING INFORMATION IS DONE----------");
            }

            // set value
            if( detectedValue == null ) {
                detectedValue = "1";
            }
            Message.print("SemiAutomated", FeatureAttributes.FEATURE_DETECTED+" = "+detectedValue);

            // print response parameters
            Message.print("SemiAutomated", "*** Print response parameters : ");
            Iterator<String> itResponse = responses.keySet().iterator();
            while( itResponse.hasNext() ) {
                String key = itResponse.next();
                Object value = responses.get(key);
                Message.print("SemiAutomated", "  - Response : "+key+" --> "+value);
            }

            synchronized( this ) {
                if( thread != Thread.currentThread() ) {
                    return false;
                }
                measureObjects = objects;
                featureDetectedValue = detectedValue;
            }
            // add detected features to the measure manager
            if( features.size() > 0 ) {
                manager.addDetectedFeatures(detectorName,features,null);
            }

            // stop intermediate results and clear them
            stopIntermediateResults();
            
            return true;
        }
        catch(Exception ex) {
            Message.printError("SemiAutomated", ex, "Error while detect features");
            stopIntermediateResults();
            return false;
        }
    }

    /**
     * The extra request parameters as a map keyed by text; null gives an empty map.
     */
    private static TreeMap<String,Object> toParameters(Map<?, ?> parameters) {
        TreeMap<String,Object> map = new TreeMap<String, Object>();
        if( parameters != null ) {
            for( Map.Entry<?, ?> entry : parameters.entrySet() ) {
                map.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return map;
    }

    /**
     * Run the features detection. If no features are found the viewer
     * measurements are cleared.
     */
    public void run() {
        // Runs on the thread created by start(). Any failure, including finding no feature, shows
        // up here as false.
        boolean detect = detectFeatures();
        Message.print("SemiAutomated", "-Found? "+detect);
        synchronized( this ) {
            if( thread != Thread.currentThread() ) {
                return;
            }
        }
        if( detect == false ) {
            // The stop option is reset here even when the manager has no progress monitor.
            manager.clearViewerMeasurements();
            // stop & clear stop parameter
            manager.setCancelStopOption(false, false);
        }
        // The field is cleared before the repaint, so drawIntermediateResults() already returns
        // false during that repaint.
        synchronized( this ) {
            if( thread == Thread.currentThread() ) {
                thread = null;
            }
        }
        // repaint all viewers
        manager.repaintAllViewers(false,true);

        // test if detection was done within selection of point cloud
        Object limitToSelection = getResponseValue("limit_point_cloud_selection");
        Message.print("SemiAutomated", "Response parameter 'limit_point_cloud_selection' : "+limitToSelection);
        if( limitToSelection != null ) {
            if( limitToSelection instanceof Boolean ) {
                if( (Boolean)limitToSelection ) {
                    // warn the user
                    manager.showWarningLimitToPointCloudSelection();
                }
            }
        }
    }
}
