/*
 * Registers a feature detector for the snapshot feature type and runs it through detectObjects,
 * which resets the parameters, binds the progress monitor, loads the run's options and hands the
 * detector to a Detector whose getSnapshots call does the work. Several interface methods are
 * stubs that return null or false, so detectObjects is the method that runs a detection. The two
 * static entry points are manual test harnesses. One computes view angles for a fixed 3D segment
 * and writes a direction line to a file. The other opens a project, finds a named photo near a
 * point and prints its snapshot pixel bounds from Utils.
 */
package com.torvibex.app.ext.feature_detection.snapshots;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnapshotDetector extends StandardDetector implements FeatureDetector {

    /**
     * Shared by getFeatureType and canDetectFeatures, so both report and accept the same snapshot
     * type constant.
     */
    private static String featureType = DetectorManager.FEATURETYPE_SNAPSHOT;

    /**
     * Used by Utils.debugprint as the source tag of its messages.
     */
    public static String MODULE = "SnapshotDetector";

    /**
     * Calls initParams so params is non-null before any property-list getter reads it.
     */
    public SnapshotDetector() {
        initParams();
    }
    private void initParams() {
        this.params = new Params();
    }
    /**
     * Replaced by a fresh Params at the start of each detectObjects run, so values set by one
     * run's options do not carry into the next.
     */
    protected Params params;

    public String getName() {return Settings.getLanguage("feature_detection.snapshots.name", "Snapshot Detector");}
    public String getFeatureName() {return Settings.getLanguage("feature_detection.snapshots.feature_name", "Snapshot");}
    public String getFeaturesName() {return Settings.getLanguage("feature_detection.snapshots.features_name", "Snapshots");}
    public String getFeatureType() {return featureType;}
    /**
     * The preference panel gets the measure-function property list, not the full list that
     * getDetectionPropertyList returns.
     */
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {return params.getDetectionPropertyListMeasureFunction();}
    public DetectionPropertyDefinition[] getDetectionPropertyList() {return params.getDetectionPropertyList();}
    public AttributeDefinition[] getAttributeDefinitionList(int modelIndex) {return null;}
    /**
     * Both strings must match: with the snapshot type and the detector name "automated" this
     * returns true, and with any other detector name it returns false.
     */
    public boolean canDetectFeatures(String s, String detectorName) {return (Strings.areEqual(featureType, s) && Strings.areEqual("automated", detectorName));}
    /**
     * Returns null. Feature lists are not produced through either detectFeatures overload;
     * detectObjects is the entry that runs a detection.
     */
    public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectorName, ArrayList<I_DataSet> dataSets, Object parent, String itemName, Map<String,Object> options, Map<String,Object> config, ProgressMonitor pm) throws Exception {return null;}
    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet parent, Object referenceCRS, String itemName, Map<String,Object> options, Map<String,Object> config, ProgressMonitor pm) throws Exception {return null;}
    public String getIntermediateResults(ArrayList<DetectedFeature> detectedFeatures, ArrayList<SpatialInformationObject> selectedObjects, ArrayList<SpatialPoint> selectedPoints, ArrayList<SpatialLine> selectedLines, ArrayList<SpatialArea> selectedAreas) {return null;}
    /**
     * Always true, so callers show a progress bar during detection.
     */
    public boolean displayProgressbar() {return true;}
    public ArrayList<AttachmentObject> getAttachments(File f) {return null;}
    @Override
    public boolean detectObjects(String featureType, String detectorName, ArrayList<I_DataSet> datasets, Map<String,Object> options, Map<String,Object> config, ProgressMonitor pm) throws Exception {
        // Reset parameters for this run
        initParams();
        setProgressMonitor(pm);
        // Options are applied after the reset above, so only this run's options fill the new
        // Params.
        params.setDetectionParameters(options);

        // Do the work
        Detector m = new Detector(this);
        // Receives this detector, so the Detector can reach its params and progress monitor.
        m.getSnapshots();

        // Clean-up and exit
        if (monitorCancel()) return true;
        // Reached only when the run was not cancelled; a cancelled run returns true above without
        // this final monitor step, so both outcomes return true.
        finishTaskMonitorFinal();
        return true;
    }
    public boolean createSelectionFile(I_DataSet dataSet, File outputFile, SpatialBox selectionBox, ViewDefinition referenceCRS, Map<String,Object> config, ProgressMonitor pm) throws Exception {return false;}
    @Override
    public boolean clearGround(File inputFile, File outputFile, ViewDefinition referenceCRS, Map<String,Object> config, ProgressMonitor pm) throws Exception {return false;}

    /**
     * Switched on by main0. Together with DEBUG_targetpath it is static, so it is shared by every
     * instance in the process.
     */
    protected static boolean DEBUG = false;
    protected static String DEBUG_targetpath = null;

    /**
     * Test harness: computes pan and tilt angles for the direction between two fixed coordinates,
     * then writes the endpoints of a 2D line drawn from the first coordinate to a file.
     */
    public static void main0(String[] args) throws Exception {
        try {
            DEBUG = true;
            Start.init(args);

            SnapshotDetector sd = new SnapshotDetector();
            Map<String, Object> options = new HashMap<>();

            double x0 =  146129.844103240;
            double y0 =  426270.202240360;
            double z0 =  16.027317;
            Coord3dDouble coord1 = new Coord3dDouble(x0, y0, z0);

            double x1 =  146128.684318930;
            double y1 =  426273.510562270;
            double z1 =  16.009054;
            Coord3dDouble coord2 = new Coord3dDouble(x1, y1, z1);

            OLine3D line3D = OLine3D.fromCoordinates(coord1, coord2);
            // Both angles come from the same direction vector of the segment from coord1 to
            // coord2.
            double panAngle = ViewProjection.getPanAngle(line3D.getDirection());
            double tiltAngle = ViewProjection.getTiltAngle(line3D.getDirection());

            // Prints the pan angle and its complement to a full turn, for example 100 and 260.
            System.out.println(" ***** pan = " + panAngle +
                    "   or " + (360. - panAngle));

            double direction = -250;

            // Builds a 2D line starting at coord1 and following the fixed direction value.
            OLine2D line = LineUtils.getLineFromAngle(coord1, direction);
            
            List c = new ArrayList<>();
            // Each endpoint is lifted to 3D with z set to 0 before its coordinate is taken, so the
            // written line lies at height zero.
            c.add(line.getPoint0().to3D(0.).getCoordinate());
            c.add(line.getPoint1().to3D(0.).getCoordinate());
                                
            // Writes the two coordinates tagged with the given CRS code; the last argument is
            // passed as null.
            FileUtils.printCoordinates(c,  "D:\\DEV\\20 snapshots\\2.6\\testuser\\debug_test_line_from_dir.ovf", "28992", null);

            Start.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Test harness: collects photos around a fixed point, picks the one whose description contains
     * photopath and prints the snapshot rectangle that Utils computes for it.
     */
    public static void main(String[] args) {
        try {
            
            Arguments argue = new Arguments(args);
            Start.init(argue);
            
            long init = System.currentTimeMillis();
                           
            String projectpath = "D:\\DATA\\CA Toronto Clip - Lynx by Optech - PRE\\orbit_mm_run.omr";
            // Matched as a substring of each image's toString, not as an exact name.
            String photopath = "LB_PANORAMIC_155036285900";            
            OPoint3D coord = new OPoint3D(616693.158, 4850372.622, 161.851, true); 
            
            // Pixel position of the snapshot centre in the selected image, passed unchanged to
            // getSnapshotDimension2.
            OPoint2D centerPoint = new OPoint2D(84, 2069, true); 
            double azimuth = 97.7;            
            double sizeSnapshotCm = 800.;
            double sizeSnapshotPixel = 800.;       
            double scale = 10.;
            String crs = "32617";

            Project project = MobileMapping.openProject(projectpath);
            List<PhotoImage> images = new ArrayList<>();
            
            // Each dataset lookup has its own try, so a failure in "Planar" still lets "Panorama"
            // images be collected.
            try {
                images.addAll(com.torvibex.app.ext.feature_detection.depth_image.Utils.getImages(project, project.getDataSet("Planar"), null, coord, crs, scale));
            } catch(Exception e) {
                System.out.println("*******");
                e.printStackTrace();
            }
            
            try {
                images.addAll(com.torvibex.app.ext.feature_detection.depth_image.Utils.getImages(project, project.getDataSet("Panorama"), null, coord, crs, scale));
            } catch(Exception e) {
                System.out.println("*******");
                e.printStackTrace();
            }

            System.out.println(" *** Number of images = " + images.size());            
            PhotoImage selectedImage = null;
            // Stops at the first matching image. If none matches, selectedImage stays null, the
            // call below throws, and the outer catch exits with code 1.
            for(PhotoImage image : images) {
                String current = image.toString();                
                System.out.println(" **** " + current);                
                if(Strings.contains(current, photopath)) {
                    System.out.println("**** Found photo");
                    selectedImage = image;
                    break;
                }
            }
            
            Rectangle2D.Double bounds = Utils.getSnapshotDimension2(selectedImage, centerPoint, azimuth, sizeSnapshotPixel, sizeSnapshotCm);
            System.out.println(" **** SNAP BOUNDS MIN X " + bounds.getMinX() + "    MAX X  " + (bounds.getMaxX()));
            System.out.println(" **** SNAP BOUNDS MIN Y " + bounds.getMinY() + "    MAX Y  " + (bounds.getMaxY()));
            
            // Elapsed milliseconds divided by 1000., printed as fractional seconds.
            System.out.println(" *** Execution time: " + (System.currentTimeMillis() - init)/1000.);

            Start.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            Start.exit(1);
        }
    }
}
