/*
 * Plugs a ground detector into the detection framework. Of its detection entry points, only
 * clearGround does work. The others return null, false or fixed values. clearGround attaches the
 * monitor, loads the parameter map into Params, and hands itself to Detector.doClearGround, which
 * reads params and the monitor methods back from it. Two main methods run standalone: main0 clears
 * ground on fixed files with sectioning on, and main prints point bounds before and after clipping
 * to a selection.
 */
package com.torvibex.app.ext.feature_detection.ground;

import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GroundDetector extends StandardDetector implements FeatureDetector {
	/**
	 * MODULE tags every log message from this package.
	 */
	public static String MODULE = "GroundDetector";
	/**
	 * FEATURETYPE and DETECTIONMETHOD are the only pair that canDetectFeatures accepts.
	 */
	public static String FEATURETYPE = DetectorManager.FEATURETYPE_GROUND;
	public static String DETECTIONMETHOD = "automated";

	/**
	 * Read directly by Detector in the same package, so it must be filled before doClearGround
	 * runs.
	 */
	protected Params params;

	public GroundDetector() {
		super();
		params = new Params();
	}

	public String getName() {
		// Looks up a localized label by key and falls back to the given English text.
		return Settings.getLanguage("feature_detection.ground.name", "Ground Detector");
	}

	public String getFeatureName() {
		return Settings.getLanguage("feature_detection.ground.feature_name", "Ground");
	}

	public String getFeaturesName() {
		return Settings.getLanguage("feature_detection.ground.features_name", "Grounds");
	}

	public String getFeatureType() {
		return FEATURETYPE;
	}

	/**
	 * The preference panel gets the measure-function variant of the property list, not the one
	 * from getDetectionPropertyList.
	 */
	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
		return params.getDetectionPropertyListMeasureFunction();
	}

	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return params.getDetectionPropertyList();
	}

	public AttributeDefinition[] getAttributeDefinitionList(int detectionType) {
		// No attribute definitions are supplied for any detection type.
		return null;
	}

	public boolean canDetectFeatures(String featureType, String detectionMethod) {
		// Both feature type and detection method must match, for example FEATURETYPE with
		// "automated".
		if (Strings.equals(featureType, FEATURETYPE) && Strings.equals(detectionMethod, DETECTIONMETHOD))
			return true;
		else
			return false;
	}

	public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectionMethod, ArrayList<I_DataSet> dataSets,
	        Object optionalSettings, String parentTaskText, Map<String, Object> parameters, Map<String, Object> extraData, ProgressMonitor monitor) throws Exception {
		// This multi-dataset detection returns no features.
		return null;
	}
	
	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataSet, Object optionalSettings,
	        String parentTaskText, Map<String, Object> parameters, Map<String, Object> extraData, ProgressMonitor monitor) throws Exception {
		return null;
	}

	public String getIntermediateResults(ArrayList<DetectedFeature> featureList,
	        ArrayList<SpatialInformationObject> detectionLayer, ArrayList<SpatialPoint> pointList,
	        ArrayList<SpatialLine> lineList, ArrayList<SpatialArea> areaList) {
		return null;
	}

	/**
	 * Always asks the caller to show a progress bar.
	 */
	public boolean displayProgressbar() {
		return true;
	}

	public ArrayList<AttachmentObject> getAttachments(File dataSetFile) {
		return null;
	}

	@Override
	public boolean detectObjects(String dataSourceCode, String detectorCode, ArrayList<I_DataSet> dataSets,
	        Map<String, Object> parameters, Map<String, Object> extraData, ProgressMonitor monitor) throws Exception {
		// Object detection reports false and does nothing.
		return false;
	}

	public boolean createSelectionFile(I_DataSet pointCloudFile, File selectionFile, SpatialBox selectionBounds,
	        ViewDefinition viewDefinition, Map<String, Object> parameters, ProgressMonitor monitor) throws Exception {					

		// Selection-file creation is not handled here and returns false.
		return false;
	}
	
	@Override
	public boolean clearGround(File pointCloudFile, File selectionFile, ViewDefinition viewDefinition, Map<String, Object> parameters, ProgressMonitor monitor) throws Exception {
		// The monitor is set first so that the monitor calls inside doClearGround reach it. Params
		// must be loaded before the hand-off because Detector reads them straight from this
		// object.
		setProgressMonitor(monitor);
                this.params.setDetectionParameters(parameters);
		return Detector.doClearGround(pointCloudFile.getAbsolutePath(), selectionFile, this);
	}

	/**
	 * Standalone clear-ground run: it sets up the runtime, registers the extension, and calls
	 * clearGround with sectioning on.
	 */
	public static void main0(String[] szArgs) throws Exception {
		try {
			Arguments arguments = new Arguments(szArgs);
			Start.init(arguments);

			long timeStart = System.currentTimeMillis();

			//-------------------------------

			DetectorExtension ext = new DetectorExtension();
			// The extension is registered before any detector is used.
			ext.register();

			FeatureDetector detector = new GroundDetector();
			Map<String, Object> parameters = new HashMap<String, Object>();
			// These three flags go through Params.setDetectionParameters. Every other setting
			// comes from Params.
			parameters.put(ParamsDefinition.ADVANCED_SETTINGS, true);
			parameters.put(ParamsDefinition.DETECT_GROUND_PLANE, true);
			parameters.put(ParamsDefinition.DIVIDE_INTO_SECTIONS, true);
			
			//-------------------------------

			String pointCloudFileName;
			
			pointCloudFileName = "D:\\DATA\\DCW\\U300_Area9_Test\\pointcloud\\point_cloud.opc";
                        File ops = new File("D:\\DEV\\47 clear ground\\1.3\\dcw\\selection_0.ops");
                        // Passes no view definition and no progress monitor.
                        detector.clearGround(new File(pointCloudFileName), ops, null, parameters, (ProgressMonitor)null);

			//-------------------------------

			long timeFinish = System.currentTimeMillis();
			// Elapsed milliseconds divided by 1000 gives seconds, for example 2500 ms gives 2.5.
			System.out.println(" **** Execution time: " + ((timeFinish - timeStart) / (double)1000));

			//-------------------------------

			Start.exit(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any exception is printed and the process exits with code 1. A normal run exits with
			// code 0.
			Start.exit(1);
		}
	}
	
        /**
         * Diagnostic run that prints the X and Y extent of a cloud before and after clipping to a
         * selection file. These are the same bounds doClearGround checks for zero size.
         */
        public static void main(String[] szArgs) throws Exception {
                try {
                        Arguments arguments = new Arguments(szArgs);
                        Start.init(arguments);

                        long timeStart = System.currentTimeMillis();

                        //-------------------------------

                        DetectorExtension ext = new DetectorExtension();
                        ext.register();

                        String filename = "D:\\DATA\\CA Toronto Clip - Lynx by Optech - PRE\\pointcloud\\point_cloud.opc";
                        String selectionFile = "D:\\DEV\\47 clear ground\\2.0\\orbit.opc.selection.11470682817142497875.ops";

                        PointCloudReaderMR reader = OPCFile.createReader(filename);
                        SpatialBounds bounds = reader.getPointBounds();
                        System.out.println(" **** BEFORE bounds X = " + bounds.getSizeX() +  "  Y = " +  bounds.getSizeY());
                        // The clipped reader is a separate object, and its bounds are compared
                        // with the unclipped reader's.
                        PointCloudReaderMR readerClipped = reader.clipToSelection(new PointCloudSelectionParameters(selectionFile));
                        SpatialBounds bounds2 = readerClipped.getPointBounds();
                        System.out.println(" **** AFTER bounds X = " + bounds2.getSizeX() +  "  Y = " +  bounds2.getSizeY());
                        //-------------------------------

                        long timeFinish = System.currentTimeMillis();
                        System.out.println(" **** Execution time: " + ((timeFinish - timeStart) / (double)1000));

                        //-------------------------------

                        Start.exit(0);
                } catch (Exception ex) {
                        ex.printStackTrace();
                        // Exits with code 1 after printing the stack trace, like main0.
                        Start.exit(1);
                }
        }
}
