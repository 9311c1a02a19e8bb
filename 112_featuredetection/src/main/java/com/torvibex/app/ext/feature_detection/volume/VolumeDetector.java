/*
 * Computes cut and fill volumes as a feature detector, and also runs as a command-line tool
 * through main. detectObjects first replaces the parameter holder and attaches the progress
 * monitor. It then loads the parameters from the inputs map and hands each dataset in turn to one
 * Detector, which writes results into the shared outputs map. main opens the source dataset
 * through a client and fills inputs with the target folder, an optional CRS and the reference
 * height. It runs detectObjects without a progress monitor and prints the positive and negative
 * volumes read back from outputs.
 */
package com.torvibex.app.ext.feature_detection.volume;

import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class VolumeDetector extends StandardDetector implements FeatureDetector {
  protected static String  MODULE         = "VolumeDetector";
  
  /**
   * Feature type compared in canDetectFeatures and passed by main to detectObjects.
   */
  protected static String  FEATURE_TYPE   = DetectorManager.FEATURETYPE_VOLUME;

  /**
   * Only method string that canDetectFeatures accepts; main passes it as the method.
   */
  private static String AUTOMATED = "automated";
  
  /**
   * Replaced by every reset, so parameters loaded in one detectObjects call never carry over into
   * the next.
   */
  protected Params         params;
  
  public VolumeDetector() {
    // Calling reset here makes sure params exists before getDetectionPropertyList is called on a
    // fresh detector.
    reset();
  }
  
  protected void reset() {
    params = new Params();
  }
  
  public String getName() {
    return Settings.getLanguage("feature_detection.volume.name", "Volume Detector");
  }
  
  public String getFeatureName() {
    return Settings.getLanguage("feature_detection.volume.feature_name", "Volume");
  }
  
  public String getFeaturesName() {
    return Settings.getLanguage("feature_detection.volume.features_name", "Volumes");
  }
  
  public String getFeatureType() {
    return FEATURE_TYPE;
  }
  
  public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
    return null;
  }
  
  public DetectionPropertyDefinition[] getDetectionPropertyList() {
    return params.getDetectionPropertyList();
  }

  public AttributeDefinition[] getAttributeDefinitionList(int type) {
    return null;
  }
  
  public boolean canDetectFeatures(String featureType, String method) {
    // True only when both the feature type and the method match; any other combination returns
    // false.
    if (Strings.equals(featureType, FEATURE_TYPE) && Strings.equals(method, AUTOMATED)) return true;
    return false;
  }
  
  public ArrayList<DetectedFeature> detectFeatures(String featureType, String method, ArrayList<I_DataSet> dataSets,
      Object source, String dir, Map<String, Object> inputs, Map<String, Object> outputs, 
      ProgressMonitor pm) throws Exception {
	  return null; 
  }
  
  @Override
  public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataSet, Object source, String dir,
      Map<String, Object> inputs, Map<String, Object> outputs, ProgressMonitor pm) throws Exception {
    return null;
  }
  
  public String getIntermediateResults(ArrayList<DetectedFeature> detectedFeatures,
      ArrayList<SpatialInformationObject> srootlist, ArrayList<SpatialPoint> spointlist,
      ArrayList<SpatialLine> slinelist, ArrayList<SpatialArea> sareaslist) {
    return null;
  }
  
  public boolean displayProgressbar() {
    return true;
  }
  
  public ArrayList<AttachmentObject> getAttachments(File tempDirectory) {
    return null;
  }
  
  @Override
  public boolean detectObjects(String featureType, String method, ArrayList<I_DataSet> dataSets,
      Map<String, Object> inputs, Map<String, Object> outputs, ProgressMonitor pm) throws Exception {
    // reset must come before setDetectionParameters, because reset swaps in a new Params and would
    // discard values loaded earlier.
    reset();
    setProgressMonitor(pm);
    params.setDetectionParameters(inputs);

    // One Detector serves every dataset, and each call receives the same inputs and outputs maps,
    // so all datasets write into one outputs map.
    Detector detector = new Detector(this);
    for (int i = 0; i < dataSets.size(); i++) {
      detector.calculateVolume(dataSets.get(i), inputs, outputs);
    }
    
    // Cancellation is checked only after all datasets are processed; a cancelled run returns true
    // without finishTaskMonitorFinal.
    if (monitorCancel()) return true;
    finishTaskMonitorFinal();
    return true;
    
  }
  
  public boolean createSelectionFile(I_DataSet dataSet, File ovaFile, SpatialBox selectionbox,
      ViewDefinition viewDef, Map<String, Object> inputs, ProgressMonitor pm) throws Exception {
    return false;
  }
  
  @Override
  public boolean clearGround(File groundFile, File outFile, ViewDefinition viewDef, Map<String, Object> inputs, 
      ProgressMonitor pm) throws Exception  {
	  return false;
  }
  
  /**
   * Main start
   */
  public static void main(String[] cmds) {
    try {
      Arguments arguments = new Arguments(cmds);
      Start.init(arguments);
      // The drivers of the datasets (OVF, point clouds) register with the extensions.
      ExtensionManager.initialize();
      // The timer starts after initialization, so the printed time covers opening the dataset and
      // detection only.
      long startTime = System.currentTimeMillis();
      VolumeDetector detector = new VolumeDetector();
      Map<String, Object> outputs = new TreeMap<String, Object>();
      Map<String, Object> inputs = new TreeMap<String, Object>();
      // The source dataset (point cloud, DEM, TIN or areas), the results folder and the height.
      String tinFile = arguments.getValue("source");
      String outFile = arguments.getValue("target");
      // A missing source or target, or a source path that does not exist, prints the usage and
      // exits with status 1; the return stops the method here even if Start.exit comes back.
      if (tinFile == null || outFile == null || !new File(tinFile).exists()) {
        System.out.println(" ***** Usage: -source:<dataset> -target:<results folder> [-height:<reference height>] [-crs:<target crs>]");
        Start.exit(1);
        return;
      }
      I_OrbitClient client = OrbitClientFactory.create();
      client.open();
      I_DataSet dataSet = client.openDataSet(tinFile);
      ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
      dataSets.add(dataSet);
      inputs.put(Params.TARGET_DIR, outFile);
      if (arguments.getValue("crs") != null) inputs.put(Params.TARGET_CRS, arguments.getValue("crs"));
      // Without a -height argument the reference height is the string "0".
      inputs.put(Params.REFERENCE_FIXED_HEIGHT, arguments.getValue("height", "0"));
      detector.detectObjects(FEATURE_TYPE, AUTOMATED, dataSets, inputs, outputs, null);
      client.close();
      // The volumes are read from the outputs map by key; a key that detection did not set prints
      // as "null".
      System.out.println(" ***** Positive volume: " + outputs.get(Params.RESPONSE_POSITIVE_VOLUME));
      System.out.println(" ***** Negative volume: " + outputs.get(Params.RESPONSE_NEGATIVE_VOLUME));
      // Milliseconds become seconds, e.g. 2500 ms prints 2.5.
      double time = (System.currentTimeMillis() - startTime) / 1000.0;
      System.out.println(" *** Execution time: " + time);
      Start.exit(0);
    }
    catch (Exception e) {
      e.printStackTrace();
      Start.exit(1);
    }
  }
  
}
