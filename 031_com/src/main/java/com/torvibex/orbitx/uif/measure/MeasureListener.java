package com.torvibex.orbitx.uif.measure;

import com.torvibex.orbitx.uif.viewport.ViewportFunction;

/**
 * Listener of the 2D measure functions.
 */
public interface MeasureListener {

    /**
     * The measurement changed. Lengths are in metres, areas in square metres and angles in
     * degrees; a value is null when it is not measured.
     *
     * @param function      The measure function, null when the measurement was cleared
     * @param lengthMeasure The length
     * @param areaMeasure   The area
     * @param angleMeasure  The angle
     */
    void measureStateChanged(ViewportFunction function, Double lengthMeasure, Double areaMeasure, Double angleMeasure);
}
