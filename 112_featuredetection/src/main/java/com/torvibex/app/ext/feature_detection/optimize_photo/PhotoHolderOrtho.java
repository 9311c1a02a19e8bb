package com.torvibex.app.ext.feature_detection.optimize_photo;

import com.torvibex.app.ext.feature_detection.dem.DEM;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.tool.Files;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * Ortho photo backed by a DEM raster, giving its position and the
 * mapping between world coordinates and pixels.
 *
 */
public class PhotoHolderOrtho {

    public static String MODULE = "PhotoHolderOrtho";
    /**
     * The filename of the ortho photo.
     */
    private String filename;

    private DEM dem;
    /**
     * The overall spatial bounds.
     */
    private SpatialBounds bounds;
    /**
     * The position of this photo.
     */
    protected Coord3dDouble position;

    /**
     * Cached transformation from world coordinates to pixels.
     */
    private AffineTransform worldToPixels;

    // ---------------------------------------------------------------------------
    // Constructor and setup methods.
    // ---------------------------------------------------------------------------

    /**
     * Construct a photo, specifying the photo filename and its related DEM.
     *
     * @param filename
     * @param dem
     */
    public PhotoHolderOrtho(String filename, DEM dem) {
        this.filename = filename;
        this.dem = dem;
        // Bounds and position are computed eagerly, so dem must be non-null and already hold its
        // raster size and transform.
        getDimensions();
    }

    /**
     * Computes the bounds and the center position of this photo from the raster corners.
     */
    public void getDimensions() {

        // All four corners are transformed because a rotated or flipped transform can put the
        // world minimum or maximum at any corner. The bounds are the union of the four points.
        AffineTransform trans = dem.getPixelsToWorldTransformation();
        //test bounds at corners
        int width = dem.getRasterWidth();
        int height = dem.getRasterHeight();

        bounds = new SpatialBounds();
        Point2D.Double res = new Point2D.Double();
        Point2D.Double in = new Point2D.Double(0, 0);
        trans.transform(in, res);
        bounds.addXY(res.x, res.y);

        in = new Point2D.Double(0, height);
        trans.transform(in, res);
        bounds.addXY(res.x, res.y);

        in = new Point2D.Double(width, 0);
        trans.transform(in, res);
        bounds.addXY(res.x, res.y);


        in = new Point2D.Double(width, height);
        trans.transform(in, res);
        bounds.addXY(res.x, res.y);

        position = bounds.getCenterPoint3D().getCoordinate();

    }

    // ---------------------------------------------------------------------------
    // Photo, position & pixel calculation methods.
    // ---------------------------------------------------------------------------

    public void getPixelPositionWorld(OPoint3D coord, BufferPixelPosition bufferPixelPosition) {
        // The world-to-pixel transform is fetched once and cached for all later lookups.
        if (worldToPixels == null) {
            this.worldToPixels = dem.getWorldToPixelsTransformation();

        }
        Point2D.Double res = new Point2D.Double();
        worldToPixels.transform(new Point2D.Double(coord.getX(), coord.getY()), res);
        // The value is floored: 12.7 becomes 12, and -0.4 becomes -1, which counts as off the
        // photo.
        bufferPixelPosition.ix = (int) Math.floor(res.x);
        bufferPixelPosition.iy = (int) Math.floor(res.y);
    }

    /**
     * Is this pixel position on the photo?
     */
    public boolean isPixelPositionOk(BufferPixelPosition bufferPixelPosition) {
        // Valid positions are 0..width-1 and 0..height-1 of the DEM raster.
        if (bufferPixelPosition.getXi() < 0) {
            return false;
        }
        if (bufferPixelPosition.getYi() < 0) {
            return false;
        }
        if (bufferPixelPosition.getXi() >= dem.getRasterWidth()) {
            return false;
        }
        if (bufferPixelPosition.getYi() >= dem.getRasterHeight()) {
            return false;
        }
        return true;
    }

    /**
     * The RGB colour value for the pixel at the specified position.
     */
    public int getRGB(int w, int h) {
        return dem.getPixelColor(w, h);
    }

    public String getCRS() {
        return dem.getCRS();
    }


    /**
     * Get the ortho photo for the specified file.
     *
     * @param filename
     * @return the ortho photo, or null if it could not be loaded or the format is not supported
     */
    public static PhotoHolderOrtho getOrthoPhoto(String filename) {
        Message.print(MODULE, "Getting orthophoto from " + filename);
        PhotoHolderOrtho photoOrtho = null;
        //if format is omi
        String format = "omi";
        // Only .omi files are handled. Any other extension prints a message and returns null.
        if (Files.hasExtension(filename, format)) {
            //use DEM as a getter filling a matricial structure
            DEM dem = null;
            // A DEM that cannot be read also yields null.
            if ((dem = DEM.getDEM3(MODULE, filename)) != null) {
                photoOrtho = new PhotoHolderOrtho(filename, dem);
            }
        } else {
            Message.print(MODULE, "Photo format not supported yet. ");
        }
        return photoOrtho;
    }

    public BufferedImage getImage() throws Exception {
        // Reads the image file again, independently of the DEM, on every call.
        BufferedImage image = ImageReadManager.readBufferedImage(filename);
        Message.print(MODULE, "Loaded image " + filename);
        return image;
    }


}
