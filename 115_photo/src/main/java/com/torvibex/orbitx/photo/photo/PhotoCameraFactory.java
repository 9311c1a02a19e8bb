package com.torvibex.orbitx.photo.photo;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.tool.Strings;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates cameras from photo attributes. The camera type is "Panorama" (subtype "Spherical",
 * "Cube" or "Cube2") or "Planar" ("Perspective" is read as planar). A planar camera takes its
 * focal length (millimeters) and pixel size (micrometers), else its focal in pixels, else its field
 * of view; its principal point is the distortion centre when given, else the image centre.
 */
public final class PhotoCameraFactory {
    static final String TYPE_PANORAMA = "Panorama";
    static final String TYPE_PLANAR = "Planar";
    static final String TYPE_PERSPECTIVE = "Perspective";
    /** Panorama subtypes, by panorama camera type. */
    static final String[] PANORAMA_SUBTYPES = { "Spherical", "Cube", "Cube2" };
    /** The pixel size given to a planar camera known by its focal in pixels, one micrometer. */
    private static final double DEFAULT_PIXEL_SIZE = 1.0e-6;
    /** The number of cameras kept by the cache. */
    private static final int CACHE_SIZE = 256;

    /** The attributes that define a camera, the key of the cache. */
    private static final AttributeDefinition[] CAMERA_ATTRIBUTES = {
        PhotoAttributes.CAMERA_NAME, PhotoAttributes.CAMERA_TYPE, PhotoAttributes.CAMERA_SUBTYPE, PhotoAttributes.CAMERA_FOV,
        PhotoAttributes.CAMERA_FOCAL_X, PhotoAttributes.CAMERA_WIDTH, PhotoAttributes.CAMERA_HEIGHT, PhotoAttributes.CAMERA_PIXELSIZE,
        PhotoAttributes.CAMERA_FOCAL_LENGTH, PhotoAttributes.CAMERA_DISTORTION_CX, PhotoAttributes.CAMERA_DISTORTION_CY,
        PhotoAttributes.IMAGE_ORIENTATION
    };

    private static final LinkedHashMap<String, PhotoCamera> CACHE = new LinkedHashMap<String, PhotoCamera>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, PhotoCamera> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    private PhotoCameraFactory() {
    }

    /**
     * Creates the camera of a photo.
     *
     * @param definitions The attribute definitions.
     * @param values The attribute values, in the order of the definitions.
     * @param width The width of the image, 0 to use the camera width attribute.
     * @param height The height of the image, 0 to use the camera height attribute.
     * @param cache True to share one camera among photos with the same camera attributes.
     * @return The camera.
     * @throws RuntimeException For an unknown camera type.
     */
    public static PhotoCamera createFromObjectAttributes(AttributeDefinition[] definitions, Object[] values, int width, int height, boolean cache) {
        if (!cache) {
            return create(definitions, values, width, height);
        }
        final Object[] key = new Object[CAMERA_ATTRIBUTES.length + 2];
        for (int i = 0; i < CAMERA_ATTRIBUTES.length; i++) {
            key[i] = PhotoAttributes.getString(definitions, values, CAMERA_ATTRIBUTES[i].getName(), null);
        }
        key[CAMERA_ATTRIBUTES.length] = width;
        key[CAMERA_ATTRIBUTES.length + 1] = height;
        final String keyText = Arrays.toString(key);
        synchronized (CACHE) {
            PhotoCamera camera = CACHE.get(keyText);
            if (camera == null) {
                camera = create(definitions, values, width, height);
                CACHE.put(keyText, camera);
            }
            return camera;
        }
    }

    private static PhotoCamera create(AttributeDefinition[] definitions, Object[] values, int width, int height) {
        final String name = PhotoAttributes.getString(definitions, values, PhotoAttributes.CAMERA_NAME.getName(), "");
        final String type = Strings.trim(PhotoAttributes.getString(definitions, values, PhotoAttributes.CAMERA_TYPE.getName(), ""));
        final String subtype = Strings.trim(PhotoAttributes.getString(definitions, values, PhotoAttributes.CAMERA_SUBTYPE.getName(), ""));
        final int cameraWidth = PhotoAttributes.getInt(definitions, values, PhotoAttributes.CAMERA_WIDTH.getName(), 0);
        final int cameraHeight = PhotoAttributes.getInt(definitions, values, PhotoAttributes.CAMERA_HEIGHT.getName(), 0);
        // The image size wins over the size of the attributes
        final int w = (width > 0) ? width : cameraWidth;
        final int h = (height > 0) ? height : cameraHeight;

        if (TYPE_PANORAMA.equalsIgnoreCase(type)) {
            int panoramaType = 0;
            for (int i = 1; i < PANORAMA_SUBTYPES.length; i++) {
                if (PANORAMA_SUBTYPES[i].equalsIgnoreCase(subtype)) panoramaType = i;
            }
            return new PanoramaCamera(name, panoramaType, w, h, 0.5, 0.5);
        }

        if (TYPE_PLANAR.equalsIgnoreCase(type) || TYPE_PERSPECTIVE.equalsIgnoreCase(type)) {
            // Size of the attributes, which the focal and principal point refer to
            final int aw = (cameraWidth > 0) ? cameraWidth : w;
            final int ah = (cameraHeight > 0) ? cameraHeight : h;
            final double focalLength = PhotoAttributes.getDouble(definitions, values, PhotoAttributes.CAMERA_FOCAL_LENGTH.getName(), 0.0);
            final double pixelSizeMicrometer = PhotoAttributes.getDouble(definitions, values, PhotoAttributes.CAMERA_PIXELSIZE.getName(), 0.0);
            final double focalPixels = PhotoAttributes.getDouble(definitions, values, PhotoAttributes.CAMERA_FOCAL_X.getName(), 0.0);
            final double fov = PhotoAttributes.getDouble(definitions, values, PhotoAttributes.CAMERA_FOV.getName(), 0.0);
            double focal, pixelSize;
            if ((focalLength > 0) && (pixelSizeMicrometer > 0)) {
                focal = focalLength * 1.0e-3;
                pixelSize = pixelSizeMicrometer * 1.0e-6;
            }
            else if (focalPixels > 0) {
                pixelSize = DEFAULT_PIXEL_SIZE;
                focal = focalPixels * pixelSize;
            }
            else if ((fov > 0) && (fov < 180) && (aw > 0)) {
                pixelSize = DEFAULT_PIXEL_SIZE;
                focal = 0.5 * aw * pixelSize / Math.tan(Math.toRadians(0.5 * fov));
            }
            else {
                throw new RuntimeException("PhotoCameraFactory : No focal for planar camera '" + name + "'");
            }
            final double cx = PhotoAttributes.getDouble(definitions, values, PhotoAttributes.CAMERA_DISTORTION_CX.getName(), 0.5 * aw);
            final double cy = PhotoAttributes.getDouble(definitions, values, PhotoAttributes.CAMERA_DISTORTION_CY.getName(), 0.5 * ah);
            final double originX = (aw > 0) ? cx / aw : 0.5;
            final double originY = (ah > 0) ? cy / ah : 0.5;
            // An image of another size than the attributes has larger or smaller pixels
            if ((aw > 0) && (w > 0) && (aw != w)) {
                pixelSize *= ((double) aw) / w;
            }
            final Integer orientation = PlanarCamera.parseImageOrientation(PhotoAttributes.getString(definitions, values, PhotoAttributes.IMAGE_ORIENTATION.getName(), null));
            return new PlanarCamera(name, w, h, originX, originY, focal, pixelSize, orientation);
        }

        throw new RuntimeException("PhotoCameraFactory : Unknown camera type '" + type + "' of camera '" + name + "'");
    }
}
