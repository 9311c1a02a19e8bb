/*
 * Runs a semi-automated feature detection on a point cloud in a background thread and records what
 * it finds. startExtract starts a thread that calls run; run updates the control panel, deletes
 * earlier results, calls the static extract, then refreshes the panel again, also when an
 * exception escapes. extract collects paths, the point-cloud CRS and the user coordinates from the
 * data type, saves the project, looks up a detector for the feature type, and turns each detected
 * feature into a CRSCoordinate. It then stores the template name and fills the detected points.
 * Every exit of extract finishes the monitor's task.
 */
package com.torvibex.app.ext.template_extraction.extract;

import com.torvibex.app.ext.template_extraction.control.ControlPanel;
import com.torvibex.app.ext.template_extraction.datatype.TemplateExtractionDataType;
import com.torvibex.app.ext.template_extraction.model.TemplateDataSet;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

public final class ExtractTemplate implements Runnable {
    private ControlPanel panel;
    private TemplateExtractionDataType type;
    private TemplateDataSet set;
    private ProgressMonitor monitor;
    /**
     * Set and cleared on the worker thread and read by extracting() from other threads; volatile
     * makes each write visible to those readers.
     */
    private volatile boolean running;

    public ExtractTemplate(ControlPanel panel){
        this.panel = panel;
    }

    /**
     * Must be called before startExtract, because run reads these three fields on the worker
     * thread.
     */
    public final void setParameters(TemplateExtractionDataType type, TemplateDataSet set, ProgressMonitor monitor){
        this.type = type;
        this.set = set;
        this.monitor = monitor;
    }

    public static boolean extract(ControlPanel panel, TemplateExtractionDataType type,
            TemplateDataSet set, ProgressMonitor monitor) {
        try {
            Message.print("ExtractTemplate", "-- Start extracting the template --");

            //get the target directory
            File targetDir = type.getResultsDirectory();
            String targetDirPath = targetDir.getAbsolutePath();
            Message.print("ExtractTemplate", "Target Directory = "+targetDirPath);

            //get the point-cloud
            I_DataSet pointCloud = type.getPointCloudDataSet();
            String pointCloudName = pointCloud.getDataSetName();
            Message.print("ExtractTemplate", "Point Cloud = "+pointCloudName);

            String pointCloudCRS = type.getPointCloudCRS();
            Message.print("ExtractTemplate", "Target CRS = "+pointCloudCRS);

            //get the template directory
            String templateDirPath = set.getTemplateDir();
            Message.print("ExtractTemplate", "Template Directory = "+templateDirPath);

            //get names
            String opsFilename = TemplateExtractionDataType.getOPSFileName();
            String xmlFilename = TemplateExtractionDataType.getResultsFileName();

            //get the user-coordinates
            ArrayList userCoordinates = type.getTransformedUserCoordinates(pointCloudCRS);
            // Each element is cast to OPoint3D. Any other element type throws ClassCastException,
            // which the outer catch turns into a false result.
            Coord3dDouble[] coords = new Coord3dDouble[userCoordinates.size()];
            for (int i = 0; i < coords.length; i++)
                coords[i] = ((OPoint3D)userCoordinates.get(i)).getCoordinate();
            Message.print("ExtractTemplate", "We have "+coords.length+" user-coordinates.");

            //save project file
            type.saveProjectFile(true);

            String extDirPath = type.getExtensionDirectory().getPath();

            monitor.newIndeterminateTask("Extracting...");

            //detect points
            CRSCoordinate[] detectedPoints;
            String featureType = type.getFeatureType();
            String type_ = "semi_automated";
            FeatureDetector detector = DetectorManager.getFeatureDetector(featureType, type_);
            // With no detector for this feature type the result is an empty array, so the code
            // still takes the success branch and reports 0 points.
            if (detector == null)
                detectedPoints = new CRSCoordinate[0];
            else{
                //Set parameters values

                //get values of parameters
                TreeMap<String, Object> parametersValues1 = PropertiesUtils.getRequestParameters(featureType);

                //Put OPS path and results path into parameters values1
                parametersValues1.put("detector.templates_directory", templateDirPath);
                parametersValues1.put("detectedFeatures.results_target_dirpath", targetDirPath);
                parametersValues1.put("detector.ops_all_path", opsFilename);
                parametersValues1.put("detector.results_path", xmlFilename);
                parametersValues1.put("detector.extension_directory", extDirPath);
                PropertiesUtils.printParameters(parametersValues1);

                //a set of parameters values that are not came from the properties can also be given
                TreeMap<String, Object> parametersValues2 = new TreeMap<String, Object>();

                //detect the features
                Message.print("ExtractTemplate", "-- Detect features --");
                ArrayList<DetectedFeature> detectedFeatures =
                        detector.detectFeatures(type_, pointCloud, coords, pointCloudCRS,
                        parametersValues1, parametersValues2, monitor);

                //get the coordinates
                ArrayList<CRSCoordinate> list = new ArrayList<CRSCoordinate>();
                // A null list from the detector counts as no features.
                if (detectedFeatures != null){
                    for (int i =0; i <detectedFeatures.size(); i++){
                        DetectedFeature f = detectedFeatures.get(i);
                        SpatialInformationObject object = f.getObject();
                        // Each feature's spatial object is cast to SpatialPoint. Only its first
                        // coordinate is kept, paired with the feature's own CRS rather than
                        // pointCloudCRS.
                        SpatialPoint p = (SpatialPoint)object.getSpatialObject();
                        list.add(new CRSCoordinate(f.getObjectCRS(), p.getCoordinate(0)));
                    }
                }
                detectedPoints = list.toArray(new CRSCoordinate[] {});
            }
            Message.print("ExtractTemplate", "Detected points : "+detectedPoints);

            //print
            if (detectedPoints != null){
                int nbPoints = detectedPoints.length;
                Message.print("ExtractTemplate", "Number of detected points : "+nbPoints);

                //save the template name
                type.saveTemplateName(set.getTemplateName());
                type.fillDetectedPoints();

                // All three exits reset the cancel and stop state before the task is finished,
                // each with its own final message.
                monitor.resetCancel();
                monitor.resetStop();
                monitor.finishTaskWithMessage(nbPoints+" detected point(s)");
                return true;
            } else{
                monitor.resetCancel();
                monitor.resetStop();
                monitor.finishTaskWithMessage("No detected points");
                return false;
            }
        } catch(Exception e){
            Message.printError("ExtractTemplate", e, "Error while extracting template");
            monitor.resetCancel();
            monitor.resetStop();
            monitor.finishTaskWithMessage("Error");
            return false;
        }


    }

    public final boolean extracting(){
        return running;
    }

    @Override
    public final void run(){
        try {
            running = true;
            panel.clearPointcloudParameters();
            panel.enabledComponents();
            panel.setProcessPanel();

            //delete results
            type.deleteResultsDirectory();
            panel.setDetectedPoints();

            // The boolean result is ignored. extract catches its own exceptions, so this try
            // mainly covers the panel calls and deleteResultsDirectory.
            extract(panel, type, set, monitor);

            // The panel is refreshed after running is cleared, and the catch block repeats these
            // same steps.
            running = false;
            panel.enabledComponents();
            panel.setPointcloudParameters();
            panel.setProcessPanel();
            panel.setDetectedPoints();
        } catch (Exception ex) {
            Message.printError("ExtractTemplate", ex, "Error while extracting");
            running = false;
            panel.enabledComponents();
            panel.setPointcloudParameters();
            panel.setProcessPanel();
            panel.setDetectedPoints();
        }

    }

    /**
     * Each call starts a new thread running this instance and returns at once.
     */
    public final void startExtract(){
        Thread thread = new Thread(this);
        thread.start();
    }

}
