/*
 * Static helpers for the depth-image code. They find photos near a position and keep those from a
 * named camera, average coordinate lists into a centroid (as either point type), and narrow double
 * arrays to float.
 */
package com.torvibex.app.ext.feature_detection.depth_image;

import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoCamera;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * Photos found within radius of position are converted through the project's type. Any that
     * convert to null are skipped. A null cameraName keeps every image, otherwise the camera name
     * must match ignoring case. Exceptions from the lookup propagate to the caller.
     */
    public static List<PhotoImage> getImages(Project project, I_DataSet database, String cameraName, OPoint3D position, String crs, double radius) throws Exception {
        // Get nearby images
        ObjectWrapper[] images = MobileMapping.findPhotos(database, crs, position, radius);

        List<PhotoImage> photoImages = new ArrayList<PhotoImage>();
        for (int i=0; i<images.length; i++) {
            ObjectWrapper imgWrapper = images[i];
            PhotoImage img = project.getType().getPhotoImage(null, imgWrapper, null, null, null, null);
            if (img==null) {
                continue;
            }
            PhotoCamera camera = img.getCamera();
            if (cameraName==null || camera.getName().equalsIgnoreCase(cameraName)) {
                photoImages.add(img);
            }
        }
        return photoImages;
    }

    /**
     * Returns null for a null or empty list, otherwise the arithmetic mean per axis; (0,0,0) and
     * (2,4,6) give (1,2,3).
     */
    protected static OPoint3D getCenterPoint(List<Coord3dDouble> coordinates) {
        if (coordinates==null || coordinates.isEmpty()) {
            return null;
        }
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (Coord3dDouble coordinate : coordinates) {
            x += coordinate.getX();
            y += coordinate.getY();
            z += coordinate.getZ();
        }
        x /= (1.0 * coordinates.size());
        y /= (1.0 * coordinates.size());
        z /= (1.0 * coordinates.size());
        return new OPoint3D(x, y, z, true);
    }

    /**
     * Same mean as getCenterPoint, returned as a Coord3dDouble instead of an OPoint3D.
     */
    protected static Coord3dDouble getCenterCoordinate(List<Coord3dDouble> coordinates) {
        if (coordinates==null || coordinates.isEmpty()) {
            return null;
        }
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (Coord3dDouble coordinate : coordinates) {
            x += coordinate.getX();
            y += coordinate.getY();
            z += coordinate.getZ();
        }
        x /= (1.0 * coordinates.size());
        y /= (1.0 * coordinates.size());
        z /= (1.0 * coordinates.size());
        return new Coord3dDouble(x, y, z);
    }

    /**
     * Each value is cast to float, losing precision; magnitudes beyond float range become
     * infinity.
     */
    protected static float[] getFloatArray(double[] array) {
        float[] arrayF = new float[array.length];
        for (int i=0; i<array.length; i++) {
            arrayF[i] = (float)array[i];
        }
        return arrayF;
    }


}
