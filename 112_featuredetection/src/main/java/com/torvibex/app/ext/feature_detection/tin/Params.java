package com.torvibex.app.ext.feature_detection.tin;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;

import java.util.Map;

/**
 * Reads the TIN creator settings from a property map under the three "creator." keys below.
 */
public class Params implements Parameters {

    /** Areas to create TIN. **/
    protected String[] _areasFilenames;
    /** Target filename to generate. **/
    protected String _targetFilename;
    /** Target CRS code to generate. **/
    protected String _targetCRS;

    protected static String AREAS_FILENAMES = "creator.areas_paths";
    protected static String TARGET_FILENAME = "creator.target_filename";
    protected static String TARGET_CRS = "creator.target_crs";

    public Params() {
        // Every field starts as null until setDetectionParameters supplies it.
        reset();
    }

    /**
     * Update the detection properties.
     * @param properties The detection properties.
     */
    @Override
    public void setDetectionParameters(Map<String, Object> properties) {
        // An absent key sets the field to null, but a value that is not a String[] is ignored and
        // the previous value stays.
        try {_areasFilenames = (String[]) properties.get(AREAS_FILENAMES);} catch (Exception e) {}
        // An absent key makes toString throw, which is caught, and the field becomes null rather
        // than keeping its previous value.
        try {_targetFilename = properties.get(TARGET_FILENAME).toString();} catch (Exception e) {_targetFilename = null;}
        try {_targetCRS = properties.get(TARGET_CRS).toString();} catch (Exception e) {_targetCRS = null;}
    }

    /**
     * Get the configurable parameters for the detection procedure.
     * @return A {@link DetectionPropertyDefinition} array.
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return null;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        return null;
    }

    @Override
    public void reset() {
        _areasFilenames = null;
        _targetFilename = null;
        _targetCRS = null;
    }

}
