package com.torvibex.orbitx.photo.photo;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbitx.photo.project.PhotoAttributes;

/**
 * A panorama camera. Type 0 is a spherical (equirectangular) image: the columns cover 360 degrees
 * of pan and the rows use the same pixels per degree for the tilt, with the camera forward
 * direction at the origin (given as fractions of the width and height). Types 1 (cube) and 2
 * (cube, second numbering of the subtype) have six square buffers of width x height pixels, each
 * seeing 90 degrees: 0 front, 1 left, 2 right, 3 back, 4 up (its top row towards the back) and 5
 * down (its top row towards the front), with the face centre at the origin.
 */
public final class PanoramaCamera extends PhotoCamera {
    /** The face buffers of a cube panorama. */
    static final int FRONT = 0, LEFT = 1, RIGHT = 2, BACK = 3, UP = 4, DOWN = 5;

    private final int type;
    private final double originX;
    private final double originY;

    /**
     * @param name The camera name.
     * @param type 0 spherical, 1 or 2 cube.
     * @param width The image (or face) width.
     * @param height The image (or face) height.
     * @param originX The column of the forward direction, as a fraction of the width.
     * @param originY The row of the horizon, as a fraction of the height.
     */
    public PanoramaCamera(String name, int type, int width, int height, double originX, double originY) {
        super(name, width, height);
        if ((type < 0) || (type > 2)) {
            throw new IllegalArgumentException("PanoramaCamera : Invalid panorama type " + type);
        }
        this.type = type;
        this.originX = originX;
        this.originY = originY;
    }

    /**
     * @return 0 for a spherical panorama, 1 or 2 for a cube panorama.
     */
    public int getType() {
        return type;
    }

    public double getOriginX() {
        return originX;
    }

    public double getOriginY() {
        return originY;
    }

    /**
     * @return A copy of the camera, without the pixel grid correction.
     */
    public PanoramaCamera copy() {
        return new PanoramaCamera(name, type, width, height, originX, originY);
    }

    /**
     * @return 360 for a spherical panorama, 90 (one face) for a cube.
     */
    @Override
    public double getFOV() {
        return (type == 0) ? 360.0 : 90.0;
    }

    @Override
    int getBufferCount() {
        return (type == 0) ? 1 : 6;
    }

    @Override
    public boolean directionToIdealPixel(double x, double y, double z, BufferPixelPosition position) {
        if (type == 0) {
            final double pan = Math.toDegrees(Math.atan2(x, z));
            final double tilt = Math.toDegrees(Math.atan2(y, Math.hypot(x, z)));
            final double pixelsPerDegree = width / 360.0;
            double px = originX * width + pan * pixelsPerDegree;
            // Columns wrap around the sphere
            px = px - Math.floor(px / width) * width;
            position.set(0, px, originY * height - tilt * pixelsPerDegree);
            return true;
        }
        // Cube: the face of the largest component, and the position on it in [-1, 1]
        final double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        final int face;
        final double u, v;
        if ((az >= ax) && (az >= ay)) {
            face = (z > 0) ? FRONT : BACK;
            u = (z > 0) ? x / az : -x / az;
            v = y / az;
        }
        else if (ax >= ay) {
            face = (x > 0) ? RIGHT : LEFT;
            u = (x > 0) ? -z / ax : z / ax;
            v = y / ax;
        }
        else {
            face = (y > 0) ? UP : DOWN;
            u = x / ay;
            v = (y > 0) ? -z / ay : z / ay;
        }
        position.set(face, originX * width + 0.5 * u * width, originY * height - 0.5 * v * height);
        return true;
    }

    @Override
    void idealPixelToDirection(int buffer, double px, double py, OPoint3D direction) {
        if (type == 0) {
            final double pixelsPerDegree = width / 360.0;
            final double pan = (px - originX * width) / pixelsPerDegree;
            final double tilt = (originY * height - py) / pixelsPerDegree;
            PhotoProjection.getPanTiltDirectionView(pan, tilt, direction);
            return;
        }
        final double u = (px - originX * width) / (0.5 * width);
        final double v = (originY * height - py) / (0.5 * height);
        switch (buffer) {
            case FRONT: direction.setXYZ(u, v, 1); break;
            case BACK: direction.setXYZ(-u, v, -1); break;
            case RIGHT: direction.setXYZ(1, v, -u); break;
            case LEFT: direction.setXYZ(-1, v, u); break;
            case UP: direction.setXYZ(u, 1, -v); break;
            case DOWN: direction.setXYZ(u, -1, v); break;
            default: throw new IllegalArgumentException("PanoramaCamera : Invalid cube face " + buffer);
        }
        direction._normalize();
    }

    @Override
    void setTypeAttributes(AttributeDefinition[] definitions, Object[] values) {
        setAttribute(definitions, values, PhotoAttributes.CAMERA_TYPE, PhotoCameraFactory.TYPE_PANORAMA);
        setAttribute(definitions, values, PhotoAttributes.CAMERA_SUBTYPE, PhotoCameraFactory.PANORAMA_SUBTYPES[type]);
    }

    @Override
    public String toString() {
        return "[PanoramaCamera:'" + name + "',type=" + type + "," + width + "x" + height + ",origin=" + originX + "," + originY + "]";
    }
}
