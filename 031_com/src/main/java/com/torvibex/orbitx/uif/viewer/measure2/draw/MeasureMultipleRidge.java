package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

/**
 * Measure multiple parallel ridges: one start point per ridge line and one direction point, from
 * which the ridges are detected. It works as {@link MeasureMultipleRidgeSnap} under its own mode
 * and title.
 */
public class MeasureMultipleRidge extends MeasureMultipleRidgeSnap {

    /**
     * Constructor
     *
     * @param measureManager MeasureManager
     */
    public MeasureMultipleRidge(MeasureManager measureManager) {
        super(measureManager);
    }

    /**
     * Unique key for the measurement mode
     *
     * @return MeasureMode
     */
    @Override
    public int getMode() {
        return 48;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Return the name of the measure, used for the mode panel of the user interface.
     *
     * @return Name of the measure
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.multiple.ridge", "Multiple ridges");
    }

    /**
     * The attribute functions (attribute tags) available for this measurement: lengths XYZ, XY
     * and Z.
     *
     * @param type The measure type (not used: all types give the same functions)
     * @return measureAttributeFunctions
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions(int type) {
        return MeasureMultipleRidgeSnap.getMeasureAttributeFunctions();
    }
}
