package com.torvibex.orbitx.photo.rendergl;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Rotation3D;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.GridCorrection;
import com.torvibex.orbitx.photo.photo.PhotoCamera;
import com.torvibex.orbitx.photo.photo.PhotoCameraFactory;
import com.torvibex.orbitx.photo.photo.PhotoProjection;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Creates the stages that map the directions of a view onto the image of a photo when it is
 * rendered: the photo shader (the camera model seen through the photo orientation) and the lens
 * distortion shader (the pixel grid correction of the camera, when it has one).
 */
public final class PhotoShaderFactory {

    private PhotoShaderFactory() {
    }

    /**
     * Maps world directions to the ideal pixels of a photo camera.
     */
    public static final class PhotoShader {
        private final PhotoProjection projection;
        private Rotation3D viewToCamera;

        private PhotoShader(PhotoProjection projection) {
            this.projection = projection;
            prepare();
        }

        /**
         * Takes the current orientation of the photo, before a frame is rendered.
         */
        void prepare() {
            this.viewToCamera = projection.getViewToCamera();
        }

        /**
         * @param direction The world direction (left unchanged).
         * @param pixel Receives the buffer and the ideal pixel.
         * @return False when the direction has no pixel.
         */
        boolean getIdealPixel(OPoint3D direction, BufferPixelPosition pixel) {
            final OPoint3D d = new OPoint3D(direction.getX(), direction.getY(), direction.getZ(), true);
            ViewProjection.swapPointYZ(d);
            viewToCamera.rotate(d);
            return projection.getCamera().directionToIdealPixel(d.getX(), d.getY(), d.getZ(), pixel);
        }

        /**
         * @return The camera image size.
         */
        Dimension getImageSize() {
            return new Dimension(projection.getCamera().getWidth(), projection.getCamera().getHeight());
        }
    }

    /**
     * Moves ideal pixels onto the real image with the pixel grid correction of a camera.
     */
    public static final class LensDistortionShader {
        private final GridCorrection correction;

        private LensDistortionShader(GridCorrection correction) {
            this.correction = correction;
        }

        /**
         * @param pixel The ideal pixel, replaced by the real one.
         */
        void distort(Point2D.Double pixel) {
            correction.correct(pixel);
        }
    }

    /**
     * @return The photo shader of a photo.
     */
    public static PhotoShader createPhotoShader(PhotoProjection projection) {
        return new PhotoShader(projection);
    }

    /**
     * @return The lens distortion shader of a photo, or null when its camera has no pixel grid
     *         correction.
     */
    public static LensDistortionShader createLensDistortionShader(PhotoProjection projection) {
        final GridCorrection correction = projection.getCamera().getPixelGridCorrection();
        return (correction != null) ? new LensDistortionShader(correction) : null;
    }

    /**
     * Creates a camera for rendering from photo attributes, its image reduced to fit a maximum
     * size (a texture limit) with the aspect ratio kept.
     *
     * @param maxWidth The maximum width, 0 for none.
     * @param maxHeight The maximum height, 0 for none.
     */
    public static PhotoCamera createFromObjectAttributes(AttributeDefinition[] definitions, Object[] values, int maxWidth, int maxHeight) {
        int width = 0, height = 0;
        final Dimension size = PhotoCamera.getImageSize(definitions, values);
        if (size != null) {
            double scale = 1.0;
            if ((maxWidth > 0) && (size.width > maxWidth)) scale = Math.min(scale, ((double) maxWidth) / size.width);
            if ((maxHeight > 0) && (size.height > maxHeight)) scale = Math.min(scale, ((double) maxHeight) / size.height);
            if (scale < 1.0) {
                width = Math.max(1, (int) Math.round(size.width * scale));
                height = Math.max(1, (int) Math.round(size.height * scale));
            }
        }
        return PhotoCameraFactory.createFromObjectAttributes(definitions, values, width, height, false);
    }
}
