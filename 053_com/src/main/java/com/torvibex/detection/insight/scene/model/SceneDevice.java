/*
 * Holds the calibration of one camera as read from a scene: name, type, image size, band,
 * principal point, focal length, radial and tangential distortion, aspect ratio and skew. Every
 * value is kept as the text given to the constructor, unparsed and unchecked, and it never changes
 * afterwards. Values that belong together are tested together by the has methods, which report a
 * group only when every member of it is present.
 */
package com.torvibex.detection.insight.scene.model;

/**
 * A camera of the photos of a context scene. All values are texts as written in the scene; a
 * value (or pair, triple) that is not known is null.
 */
public final class SceneDevice {

    private final String cameraName;
    private final String type;
    private final String dimensionsWidth, dimensionsHeight;
    private final String band;
    private final String principalPointX, principalPointY;
    private final String focalLength;
    private final String radialDistortionK1, radialDistortionK2, radialDistortionK3;
    private final String tangentialDistortionP1, tangentialDistortionP2;
    private final String aspectRatio;
    private final String skew;

    /**
     * Stores each argument as given; any of them may be null, and no group is checked for
     * completeness here.
     */
    public SceneDevice(String cameraName, String type, String dimensionsWidth, String dimensionsHeight, String band,
                       String principalPointX, String principalPointY, String focalLength,
                       String radialDistortionK1, String radialDistortionK2, String radialDistortionK3,
                       String tangentialDistortionP1, String tangentialDistortionP2, String aspectRatio, String skew) {
        this.cameraName = cameraName;
        this.type = type;
        this.dimensionsWidth = dimensionsWidth;
        this.dimensionsHeight = dimensionsHeight;
        this.band = band;
        this.principalPointX = principalPointX;
        this.principalPointY = principalPointY;
        this.focalLength = focalLength;
        this.radialDistortionK1 = radialDistortionK1;
        this.radialDistortionK2 = radialDistortionK2;
        this.radialDistortionK3 = radialDistortionK3;
        this.tangentialDistortionP1 = tangentialDistortionP1;
        this.tangentialDistortionP2 = tangentialDistortionP2;
        this.aspectRatio = aspectRatio;
        this.skew = skew;
    }

    public final String getCameraName() {
        return cameraName;
    }

    public final String getType() {
        return type;
    }

    /**
     * Needs both width and height; with only one of them set this is false, though that one's
     * getter still returns its text.
     */
    public final boolean hasDimensions() {
        return dimensionsWidth != null && dimensionsHeight != null;
    }

    public final String getDimensionsWidth() {
        return dimensionsWidth;
    }

    public final String getDimensionsHeight() {
        return dimensionsHeight;
    }

    public final String getBand() {
        return band;
    }

    /**
     * True only when both coordinates are present.
     */
    public final boolean hasPrincipalPoint() {
        return principalPointX != null && principalPointY != null;
    }

    public final String getPrincipalPointX() {
        return principalPointX;
    }

    public final String getPrincipalPointY() {
        return principalPointY;
    }

    /**
     * Focal length, band, aspect ratio and skew stand alone and have no has method, so callers
     * test them for null directly.
     */
    public final String getFocalLength() {
        return focalLength;
    }

    /**
     * All three coefficients must be present; K1 and K2 without K3 count as no radial distortion.
     */
    public final boolean hasRadialDistortion() {
        return radialDistortionK1 != null && radialDistortionK2 != null && radialDistortionK3 != null;
    }

    public final String getRadialDistortionK1() {
        return radialDistortionK1;
    }

    public final String getRadialDistortionK2() {
        return radialDistortionK2;
    }

    public final String getRadialDistortionK3() {
        return radialDistortionK3;
    }

    /**
     * Both P1 and P2 must be present; one alone counts as none.
     */
    public final boolean hasTangentialDistortion() {
        return tangentialDistortionP1 != null && tangentialDistortionP2 != null;
    }

    public final String getTangentialDistortionP1() {
        return tangentialDistortionP1;
    }

    public final String getTangentialDistortionP2() {
        return tangentialDistortionP2;
    }

    public final String getAspectRatio() {
        return aspectRatio;
    }

    public final String getSkew() {
        return skew;
    }
}
