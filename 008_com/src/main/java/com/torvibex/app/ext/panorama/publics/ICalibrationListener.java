package com.torvibex.app.ext.panorama.publics;

import com.torvibex.orbitx.tool_photo.debugger.PhotoDebugger;

/**
 * A listener told about the photos shown while a camera calibration is being checked.
 */
public interface ICalibrationListener {

    /**
     * A photo was shown in a viewer; the debugger holds the photo and the viewer showing it.
     * @param photoDebugger the debugger of the shown photo
     */
    public void addPhotoDebugger(PhotoDebugger photoDebugger);
}
