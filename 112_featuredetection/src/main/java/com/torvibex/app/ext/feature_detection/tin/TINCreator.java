package com.torvibex.app.ext.feature_detection.tin;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.creator.CreatorManager;
import com.torvibex.detection.creator.FeatureCreator;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.earcut.EarcutMethod;
import com.torvibex.orbit.tool.tin.TIN;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class creates a TIN from areas.
 *
 * @see TIN
 */
public class TINCreator implements FeatureCreator {

    public static String MODULE = "TINCreator";

    /** TIN creator type name. */
    protected static String TYPE = CreatorManager.TYPE_TIN;

    private Params params = new Params();

    public TINCreator() {
        this.params.reset();
    }

    public String getName() {
        return Settings.getLanguage("feature_detection.tin.name","TIN Creator");
    }

    public String getType() {
        return TYPE;
    }

    public DetectionPropertyDefinition[] getDetectionPropertySourceList(String type) {
        // not implemented
        return null;
    }

    public DetectionPropertyDefinition[] getDetectionPropertyTargetList(String type) {
        return this.params.getDetectionPropertyList();
    }

    /**
     * Create a TIN from areas and create a file with the TIN.
     * @param sourceProperties Areas to create TIN, output file and CRS.
     * @param targetProperties Not used.
     * @param pm Progress monitor.
     * @return Always null.
     * @throws Exception If an error occurs.
     */
    public String doAction(Map<String, Object> sourceProperties, Map<String, Object> targetProperties, ProgressMonitor pm) throws Exception {
        this.params.setDetectionParameters(sourceProperties);
        // A target filename or CRS absent from this call is null, not the value from an earlier
        // call on the same instance. A missing areas key sets the areas to null.
        createFromAreas(this.params._areasFilenames, this.params._targetFilename, this.params._targetCRS, pm);
        return null;
    }

    /**
     * Write triangles to a TIN file.
     * @param areas Areas received to convert to TINs.
     * @param initialCRS CRS code of the areas.
     * @param fileName Target filename where to store the TINs created.
     * @param targetCRS CRS code to use on the target.
     * @param pm Progress monitor.
     * @throws Exception If an error occurs.
     */
    private static void writeTinFile(SpatialArea[] areas, String initialCRS, String fileName, String targetCRS, ProgressMonitor pm) throws Exception {

        Message.print(MODULE, "Create TIN from areas.");
        Message.print(MODULE, "Number of areas received: " + areas.length);
        // Without a source CRS the triangles cannot be transformed, so nothing is written.
        if (initialCRS==null) {
            Message.print(MODULE, "Error: areas CRS is null.");
            return;
        }
        // A null target keeps the triangles in the source CRS.
        if (targetCRS == null) {
            targetCRS = initialCRS;
        }
        Model targetModel = Model.create(TIN.createModelDefinition());
        boolean isZ = false;
        for (int a=0; a<areas.length; a++) {
            // Only the first area decides whether the output is typed TIN3D or TIN.
            if (a == 0) isZ = areas[a].getCoordinateModel().hasComponentZ();
            // Stop or cancel is checked for every area and for every triangle, and the partially
            // built model is then dropped at the check after the loop, so no file is written.
            if (pm != null && (pm.shouldStop() || pm.shouldCancel())) break;
            for (SPart part : EarcutMethod.triangulatePolygon(areas[a].getPath())) {
                if (pm != null && (pm.shouldStop() || pm.shouldCancel())) break;
                SpatialArea triangle = new SpatialArea(SPath.fromPart(part));
                triangle = triangle.transformCRS(initialCRS, targetCRS);
                // Ids are one more than the current object count, so they run 1, 2, 3 in insertion
                // order.
                SpatialInformationObject obj = new SpatialInformationObject(1+targetModel.getObjectCount(), triangle, null);
                targetModel.addObject(obj, false);
            }
        }
        if (pm != null && (pm.shouldStop() || pm.shouldCancel())) return;
        // save triangles to file
        Message.print(MODULE, "Printing TINs created to file: " + fileName);
        MemoryDataSet dataSet = new MemoryDataSet(new DataSetDescription(fileName), DataSetPermissions.FULL_EDITING, new Model[]{ targetModel }, null);
        // The CRS and data type are set on the description after the data file is saved. They
        // reach disk only through ResourceDescriptor.writeFile below.
        dataSet.saveFile(fileName, false, false);
        DataSetDescription datasetDescription = dataSet.getDataSetDescription();
        datasetDescription.setCRS(targetCRS);
        if (isZ) {
            datasetDescription.setDataType("TIN3D");
        } else {
            datasetDescription.setDataType("TIN");
        }
        ResourceDescriptor.writeFile(fileName, datasetDescription, new ModelDefinition[]{ targetModel.getDefinition() });
        // Closed only after the descriptor is written, because that step still reads the model
        // definition.
        dataSet.close();
    }

    /**
     * Get areas from files and create a TIN file.
     * @param files Files with areas.
     * @param targetFileName Target filename where to store the TINs created.
     * @param targetCRS CRS code to use on the target.
     * @param pm Progress monitor.
     * @throws Exception If an error occurs.
     */
    public static void createFromAreas(String[] files, String targetFileName, String targetCRS, ProgressMonitor pm) throws Exception {
        Message.print(MODULE, "Create TIN from areas.");
        // files must not be null.
        Message.print(MODULE, "Getting areas from " + files.length + " files.");
        // find crs
        if (targetCRS == null) {
            // When no target CRS is given, the first file that reports a CRS provides it. If none
            // does, targetCRS stays null and writeTinFile stops with its CRS error.
            for (String file : files) {
                String crs = DataSetCRS.getResourceCRS(file);
                if (crs != null) {
                    targetCRS = crs;
                    break;
                }
            }
        }
        // get areas
        List<SpatialArea> areas = new ArrayList<>();
        for (String file : files) {
            if (pm != null && (pm.shouldStop() || pm.shouldCancel())) return;
            Message.print(MODULE, "Getting areas from file: " + file);
            List<SpatialArea> file_areas = null;
            String crs = null;
            // A file that fails to load is reported and skipped. A file without a CRS or without
            // areas is also skipped.
            try {
                file_areas = FileUtils.getAreas(MODULE, file);
                crs = DataSetCRS.getResourceCRS(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (file_areas != null && crs != null && !file_areas.isEmpty()) {
                // transform crs
                for (SpatialArea a : file_areas) {
                    // Areas are reprojected here, so writeTinFile receives targetCRS as both
                    // source and target.
                    a = a.transformCRS(crs, targetCRS);
                    areas.add(a);
                }
            }
        }
        if (areas.isEmpty()) {
            Message.print(MODULE, "No areas received.");
            return;
        }
        Message.print(MODULE, "Number of areas received: " + areas.size());
        // create tin
        writeTinFile(areas.toArray(new SpatialArea[areas.size()]), targetCRS, targetFileName, targetCRS, pm);
    }

    /**
     * Main method to test the TIN creator.
     * @param args Program arguments.
     */
    public static void main(String[] args) {
        try {
            Start.init(new Arguments(args));
            long t1 = System.currentTimeMillis();
            // create parameters
            Map<String, Object> sources = new TreeMap<>();
            sources.put(Params.AREAS_FILENAMES, new String[] {"D:\\DEV\\issues\\20220912_tin_creator\\area0.ovf"});
            sources.put(Params.TARGET_FILENAME, "D:\\DEV\\issues\\20220912_tin_creator\\tin.ovf");
            sources.put(Params.TARGET_CRS, "32617");
            Map<String, Object> targets = new TreeMap<>();
            // call TIN creator
            TINCreator tinCreator = new TINCreator();
            tinCreator.doAction(sources, targets, null);
            // Elapsed milliseconds divided by 1e3, e.g. 2500 ms prints 2.5 seconds.
            System.out.println(" *** Execution time: " + ((System.currentTimeMillis() - t1) / 1e3));
            Start.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            Start.exit(1);
        }
    }

}
