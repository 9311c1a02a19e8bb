package com.torvibex.detection.insight.scene.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OPoint3D;

public final class ScenePhoto {

    private final String cameraName;
    private final String imagePath;
    private CRSCoordinate center;
    private OPoint3D rotation;
    private String deviceId;
    private String poseId;

    /**
     * A photo without pose.
     */
    public ScenePhoto(String cameraName, String imagePath) {
        this(cameraName, imagePath, null, null);
    }

    /**
     * A photo with its pose: the center and the rotation (omega, phi, kappa as x, y, z).
     */
    public ScenePhoto(String cameraName, String imagePath, CRSCoordinate center, OPoint3D rotation) {
        this.cameraName = cameraName;
        this.imagePath = imagePath;
        this.center = center;
        this.rotation = rotation;
    }

    public final String getCameraName() {
        return cameraName;
    }

    public final String getImagePath() {
        return imagePath;
    }

    /**
     * A photo has a pose when its center or its rotation is known.
     */
    public final boolean hasPose() {
        return center != null || rotation != null;
    }

    public final CRSCoordinate getCenter() {
        return center;
    }

    public final OPoint3D getRotation() {
        return rotation;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public final String getPoseId() {
        return poseId;
    }

    public final void setPoseId(String poseId) {
        this.poseId = poseId;
    }
}
