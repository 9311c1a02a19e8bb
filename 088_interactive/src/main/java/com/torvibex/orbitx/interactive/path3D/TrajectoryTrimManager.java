package com.torvibex.orbitx.interactive.path3D;

import com.torvibex.detection.util.trim.TrajectoryAreas;
import com.torvibex.detection.util.trim.TrimDetection;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryTrimManagerListener;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * Trims a detection to bands on the left and right of the trajectory, and gives the vertical
 * ground offset of the detection. The trim values (distances in metres from the trajectory) are
 * kept in the settings per trim mode, so the {@link TrajectoryTrimComponent}s and managers of one
 * mode share them.
 */
public final class TrajectoryTrimManager {

    /** Start of the left band (distance to the trajectory). */
    public static final String LEFT_MIN = "LeftMin";
    /** End of the left band. */
    public static final String LEFT_MAX = "LeftMax";
    /** Start of the right band. */
    public static final String RIGHT_MIN = "RightMin";
    /** End of the right band. */
    public static final String RIGHT_MAX = "RightMax";
    /** Vertical offset of the detection above the ground. */
    public static final String GROUND_OFFSET = "GroundOffset";
    /** All trim values, in display order. */
    public static final String[] OPTIONS = {LEFT_MIN, LEFT_MAX, RIGHT_MIN, RIGHT_MAX, GROUND_OFFSET};
    /** Name of the left band. */
    public static final String BAND_LEFT = "Left";
    /** Name of the right band. */
    public static final String BAND_RIGHT = "Right";

    /** Prefix of the trim values in a project properties file. */
    private static final String PROPERTY_PREFIX = "Trim.";
    /** File name of the saved bands. */
    private static final String AREAS_FILE_NAME = "path_areas.ovf";

    private final int trimMode;
    private final ITrajectoryTrimManagerListener listener;
    /** Bands by name, in the CRS of the trajectory. */
    private final LinkedHashMap<String, CRSSpatialObject> bands;
    private String bandFocus;
    private String focusGained;
    /** Dataset with the saved bands (null when none was saved). */
    private File areasFile;

    /**
     * @param trimMode trim mode (the trim values of a mode are shared)
     * @param listener gives the trajectory
     */
    public TrajectoryTrimManager(int trimMode, ITrajectoryTrimManagerListener listener) {
        this.trimMode = trimMode;
        this.listener = listener;
        this.bands = new LinkedHashMap<String, CRSSpatialObject>();
    }

    /**
     * Get a trim value of a mode.
     * @param trimMode trim mode
     * @param option name of the value (see {@link #OPTIONS})
     * @return value (a band runs from 0 to 10 m and the offset is 0 when none was set)
     */
    public static double getTrimValue(int trimMode, String option) {
        double defaultValue = (LEFT_MAX.equals(option) || RIGHT_MAX.equals(option)) ? 10.0 : 0.0;
        return Numbers.getDouble(Settings.get(getSettingKey(trimMode, option), null), defaultValue);
    }

    /**
     * Set a trim value of a mode.
     * @param trimMode trim mode
     * @param option name of the value (see {@link #OPTIONS})
     * @param value the value
     */
    public static void setTrimValue(int trimMode, String option, double value) {
        Settings.set(getSettingKey(trimMode, option), Double.toString(value));
    }

    private static String getSettingKey(int trimMode, String option) {
        return "interactive.path3d.trim." + trimMode + "." + option;
    }

    /** Get the band a trim value belongs to (null for the ground offset). */
    private static String getBandName(String option) {
        if (option == null) {
            return null;
        }
        if (option.startsWith(BAND_LEFT)) {
            return BAND_LEFT;
        }
        if (option.startsWith(BAND_RIGHT)) {
            return BAND_RIGHT;
        }
        return null;
    }

    /** Get the bands by name (empty before they are calculated). */
    public HashMap<String, CRSSpatialObject> getBands() {
        return bands;
    }

    /**
     * Calculate the bands beside the trajectory of the listener and save them when the listener
     * gives a directory. A band whose end does not exceed its start is left out.
     */
    public void calculateTrajectoryBands() {
        bands.clear();
        areasFile = null;
        try {
            SpatialLine line = listener.getTrajectoryLine();
            String crs = listener.getTrajectoryCRS();
            if (line == null || crs == null) {
                return;
            }
            /* Distances are metres: work in a metric plane around the trajectory. */
            String metricCRS = LocalGeoGraphicPlane.createMetricCRS(crs, line.getBounds().getCenter3D());
            try {
                SpatialLine metricLine = new SpatialLine(ControlManager.contourTo(line.getPath(), crs, metricCRS));
                SpatialLine[] lines = new SpatialLine[] {metricLine};
                addBand(BAND_LEFT, TrajectoryAreas.getTrajectoryAreas(null, lines, metricCRS,
                        getTrimValue(trimMode, LEFT_MIN), getTrimValue(trimMode, LEFT_MAX), 0, 0), metricCRS, crs);
                addBand(BAND_RIGHT, TrajectoryAreas.getTrajectoryAreas(null, lines, metricCRS, 0, 0,
                        getTrimValue(trimMode, RIGHT_MIN), getTrimValue(trimMode, RIGHT_MAX)), metricCRS, crs);
            } finally {
                LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(metricCRS), true);
            }
            saveBands(crs);
        } catch (Exception e) {
            Message.printError("TrajectoryTrimManager", e, "Error while calculate the trajectory bands");
        }
    }

    /** Merge the areas of one band into one area in the CRS of the trajectory. */
    private void addBand(String name, SpatialArea[] areas, String metricCRS, String crs) {
        if (areas.length == 0) {
            return;
        }
        SPath path = new SPath(areas[0].getPath().getCoordinateModel());
        for (SpatialArea area : areas) {
            path.addParts(area.getPath().copy(true));
        }
        bands.put(name, new CRSSpatialObject(crs, new SpatialArea(ControlManager.contourTo(path, metricCRS, crs))));
    }

    /** Write the bands as areas into the directory of the listener. */
    private void saveBands(String crs) throws Exception {
        File directory = listener.getDirectoryToSaveAreas();
        if (directory == null || bands.isEmpty()) {
            return;
        }
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(directory, AREAS_FILE_NAME);
        ModelDefinition modelDefinition = new ModelDefinition(1, "Model", CoordinateModel.CM_3D, 6, 2);
        Model model = Model.create(modelDefinition);
        long id = 1;
        for (CRSSpatialObject band : bands.values()) {
            model.addObject(new SpatialInformationObject(id++, band.getObject(), null), true);
        }
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            if (client.findDataSet(file.getPath()) != null) {
                client.closeDataSet(file.getPath());
            }
            I_DataSet dataSet = client.openDataSet(file.getPath());
            dataSet.setModels(new Model[] {model});
            dataSet.save();
            client.closeDataSet(file.getPath());
        } finally {
            client.close();
        }
        DataSetDescription description = new DataSetDescription(file.getPath());
        description.setUserName("Trajectory areas");
        description.setCRS(crs);
        ResourceDescriptor.writeFile(Files.replaceExtension(file.getPath(), "ord"), description,
                new ModelDefinition[] {modelDefinition});
        areasFile = file;
    }

    /**
     * Calculate the bands again after a trim value changed, and put the focus on its band.
     * @param option name of the changed value (may be null)
     */
    public void refreshTrajectoryBands(String option) {
        calculateTrajectoryBands();
        setBandFocus(option);
    }

    /**
     * Get the trim of the detection: the saved bands (none when they were not saved) and the
     * ground offset.
     */
    public TrimDetection getTrimDetection() {
        return new TrimDetection(areasFile, getTrimValue(trimMode, GROUND_OFFSET));
    }

    /**
     * Put the focus on a band.
     * @param name band name or name of one of its trim values (null or another name clears it)
     */
    public void setBandFocus(String name) {
        String band = getBandName(name);
        this.bandFocus = (band != null) ? band : (bands.containsKey(name) ? name : null);
    }

    /** Get the band with the focus (null for none). */
    public String getBandFocus() {
        return bandFocus;
    }

    /** Set the trim value whose control has the focus. */
    public void setFocusGained(String option) {
        this.focusGained = option;
        setBandFocus(option);
    }

    /** Get the trim value whose control has the focus (null for none). */
    public String getFocusGained() {
        return focusGained;
    }

    /**
     * Write the trim values of a mode into project properties.
     * @param trimMode trim mode
     * @param properties properties to add to
     */
    public void getTrimProperties(int trimMode, Properties properties) {
        properties.setProperty(PROPERTY_PREFIX + "Mode", Integer.toString(trimMode));
        for (String option : OPTIONS) {
            properties.setProperty(PROPERTY_PREFIX + option, Double.toString(getTrimValue(trimMode, option)));
        }
    }

    /**
     * Read the trim values from project properties into the mode of this manager; missing
     * values are left as they are.
     * @param properties project properties
     */
    public void setTrimProperties(Properties properties) {
        for (String option : OPTIONS) {
            String value = properties.getProperty(PROPERTY_PREFIX + option);
            if (value != null) {
                setTrimValue(trimMode, option, Numbers.getDouble(value, getTrimValue(trimMode, option)));
            }
        }
    }
}
