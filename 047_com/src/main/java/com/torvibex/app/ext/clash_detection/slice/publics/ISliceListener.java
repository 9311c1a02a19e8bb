package com.torvibex.app.ext.clash_detection.slice.publics;

import com.torvibex.app.ext.clash_detection.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection.manager.TrajectManager;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.spath.SPath;

/**
 * Interface for classes that want to listen at what is happening at the slice viewer.
 */
public interface ISliceListener {
    /**
     * Method called when the display shape/marker availability is changed.
     * @param state New state of availability.
     */
    void activatedPositionShape(boolean state);
    /**
     * Asks for the trajectManager
     * @return The trajectManager
     */
    TrajectManager getTrajectManager();
    /**
     * Asks for the SelectedShape
     * @return The SelectedShape
     */
    SPath getSelectedShape();
    /**
     * Asks for the ClashDetectionDataType
     * @return The ClashDetectionDataType
     */
    ClashDetectionDataType getClashDetectionDataType();
    /**
     * Asks to refresh the SelectedShape
     */
    void refreshSelectedShape();
    /**
     * Asks for a new displayed shape/marker.
     * @param pt
     */
    void setNewPointOnPath(CRSCoordinate pt);
}
