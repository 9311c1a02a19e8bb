package com.torvibex.app.ext.feature_detection.pixel_coordinate_convert;

import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the pixel to coordinate conversion.
 */
public class Utils {

    /** @return true when the debug output (the cluster points) is offered, in a debug run */
    protected static boolean systemDebug() {
        return PixelToCoordinateConverter.DEBUG;
    }

    /**
     * A model definition for a spatial type the result writer does not know: 7 (a 3D box) is an
     * area, any other type a point.
     * @param spatialType the spatial type
     * @param attributes the attributes
     * @return the model definition
     */
    protected static ModelDefinition getProjectModelDefinition(int spatialType, AttributeSetDefinition attributes) {
        boolean area = spatialType == 7 || spatialType == 6;
        ModelDefinition definition = ModelDefinition.create(ModelDefinition.DEFAULT_MODEL_ID, ModelDefinition.DEFAULT_MODEL_NAME,
                CoordinateModel.CM_3D, area ? 6 : 1, area ? ModelDefinition.AREA : ModelDefinition.POINT,
                new AttributeSetDefinition[] {attributes});
        definition.setUserName(area ? "Model Area" : "Model Point");
        return definition;
    }

    /**
     * The photos of a photo data set of a project near a position, of one camera or of all.
     * @param project the project
     * @param dataSet the photo data set
     * @param cameraName the camera, null for every camera
     * @param position the position
     * @param crs the CRS of the position
     * @param radius the radius (m)
     * @return the photos
     * @throws Exception when the photos cannot be read
     */
    protected static List<PhotoImage> getImages(Project project, I_DataSet dataSet, String cameraName, OPoint3D position, String crs,
                                                double radius) throws Exception {
        List<PhotoImage> images = new ArrayList<>();
        for (ObjectWrapper wrapper : MobileMapping.findPhotos(dataSet, crs, position, radius)) {
            PhotoImage image = project.getType().getPhotoImage(null, wrapper, null, null, null, null);
            if (image == null) continue;
            if (cameraName == null || image.getCamera().getName().equalsIgnoreCase(cameraName)) images.add(image);
        }
        return images;
    }

    /**
     * Logs a line when asked to.
     * @param display whether to log it
     * @param text the line
     */
    protected static void print(boolean display, String text) {
        if (display) Message.print(PixelToCoordinateConverter.MODULE, text);
    }
}
