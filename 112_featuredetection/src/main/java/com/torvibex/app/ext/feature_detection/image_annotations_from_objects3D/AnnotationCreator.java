package com.torvibex.app.ext.feature_detection.image_annotations_from_objects3D;

import com.torvibex.app.ext.feature_detection.boxes.BoxDetector;
import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.detector.model.DepthImage;
import com.torvibex.detection.detector.model.ImageAnnotation;
import com.torvibex.detection.detector.model.PixelObject;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.message.Message;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Creates image annotations from 3D objects: the 3D bounds of each object (the box of a point
 * cloud selection, or the bounds of a given point, line or area object) are projected into every
 * image; where the object is in view (and, when the image has a depth raster, not hidden behind
 * something nearer) the image gets a pixel object: the pixel of the object centre, the pixel
 * rectangle around its corners, or the outline of its corners (segmentation). The annotations are
 * put in the result map under {@link Params#ANNOTATIONS}.
 */
public class AnnotationCreator {

    /** Depths nearer than the object by more than this share of its size mean that it is hidden. */
    private static final double OCCLUSION_MARGIN = 0.5;

    private ImageAnnotationsFromObjects3D owner;

    /* The objects: their 3D bounds and the CRS of the bounds. */
    private final List<SpatialBounds> objectBounds = new ArrayList<>();
    private final List<String> objectCRS = new ArrayList<>();

    public AnnotationCreator(ImageAnnotationsFromObjects3D owner) {
        this.owner = owner;
    }

    /**
     * Collects the objects of the input type, then annotates the images.
     * @return the annotations, one per image in which at least one object is seen; empty when
     * there are no images or objects (reported)
     */
    protected ImageAnnotation[] createAnnotations() {
        Params params = owner.params;
        objectBounds.clear();
        objectCRS.clear();
        if (params._inputType == Params.INPUT_TYPE_SELECTION) {
            collectSelections(params._selectionPointers, params._pointCloudPath);
        } else {
            collectObjects(params._objects, params._pointCloudPath);
        }
        DepthImage[] images = params._images;
        if (images == null || images.length == 0) {
            Message.printError(ImageAnnotationsFromObjects3D.MODULE, "No images received.");
            return new ImageAnnotation[0];
        }
        if (objectBounds.isEmpty()) {
            Message.printError(ImageAnnotationsFromObjects3D.MODULE, "No 3D objects found.");
            return new ImageAnnotation[0];
        }
        List<ImageAnnotation> annotations = new ArrayList<>();
        for (int j = 0; j < images.length; j++) {
            Message.print(ImageAnnotationsFromObjects3D.MODULE, "Annotating image " + (j + 1) + " of " + images.length);
            float[] depths = readDepths(images[j].getRasterDistancePath());
            List<PixelObject> objects = new ArrayList<>();
            for (int i = 0; i < objectBounds.size(); i++) {
                PixelObject object = annotate(images[j].getProjection(), depths, objectBounds.get(i), objectCRS.get(i), params._outputType);
                if (object == null) continue;
                object.addAdditionalAttribute("object", i + 1);
                objects.add(object);
            }
            Message.print(ImageAnnotationsFromObjects3D.MODULE, "Objects seen: " + objects.size());
            if (!objects.isEmpty()) {
                annotations.add(new ImageAnnotation(images[j].getProjection(), objects.toArray(new PixelObject[objects.size()]),
                        images[j].getPhotoName(), params._outputType == Params.OUTPUT_TYPE_COORDINATE));
            }
        }
        return annotations.toArray(new ImageAnnotation[annotations.size()]);
    }

    /* The box of each point cloud selection. */
    private void collectSelections(PointCloudSelectionPointer[] pointers, String pointCloudPath) {
        if (pointers == null || pointers.length == 0 || pointCloudPath == null || !new File(pointCloudPath).exists()) {
            Message.printError(ImageAnnotationsFromObjects3D.MODULE, "Selections need selection pointers and an existing point cloud: '"
                    + pointCloudPath + "'");
            return;
        }
        for (int i = 0; i < pointers.length; i++) {
            Message.print(ImageAnnotationsFromObjects3D.MODULE, "Creating the box of selection " + (i + 1));
            DetectedFeature feature = BoxDetector.getBox(pointCloudPath, pointers[i], owner.getProgressMonitor());
            // A selection without a box is skipped; the others are still annotated.
            if (feature == null || feature.getObject() == null || feature.getObject().getSpatialObject() == null) {
                Message.print(ImageAnnotationsFromObjects3D.MODULE, "No box for selection " + (i + 1));
                continue;
            }
            objectBounds.add(feature.getObject().getSpatialObject().getBounds());
            objectCRS.add(feature.getObjectCRS());
        }
    }

    /* The bounds of point, line or area objects (spatial objects or objects holding one), in the point cloud CRS. */
    private void collectObjects(Object[] objects, String pointCloudPath) {
        if (objects == null || objects.length == 0) {
            Message.printError(ImageAnnotationsFromObjects3D.MODULE, "No 3D objects received.");
            return;
        }
        String crs = null;
        try {
            if (pointCloudPath != null) crs = DataSetCRS.getResourceCRS(pointCloudPath);
        } catch (Exception e) {
            Message.print(ImageAnnotationsFromObjects3D.MODULE, "No CRS for '" + pointCloudPath + "', the objects are taken in the photo CRS");
        }
        for (Object o : objects) {
            SpatialObject spatial = o instanceof SpatialInformationObject ? ((SpatialInformationObject) o).getSpatialObject()
                    : o instanceof SpatialObject ? (SpatialObject) o : null;
            if (spatial == null) continue;
            objectBounds.add(spatial.getBounds());
            objectCRS.add(crs);
        }
    }

    /*
     * The pixel object of 3D bounds in a photo, or null when they are not in view or hidden. The
     * corners behind the camera are left out; the rectangle is clipped to the image.
     */
    private static PixelObject annotate(PhotoProjection photo, float[] depths, SpatialBounds bounds, String crs, int outputType) {
        int width = photo.getCamera().getWidth(), height = photo.getCamera().getHeight();
        if (crs == null) crs = photo.getPositionCRS();
        List<Point2D.Double> corners = new ArrayList<>();
        for (int c = 0; c < 8; c++) {
            OPoint3D corner = new OPoint3D((c & 1) == 0 ? bounds.getMinX() : bounds.getMaxX(), (c & 2) == 0 ? bounds.getMinY() : bounds.getMaxY(),
                    (c & 4) == 0 ? bounds.getMinZ() : bounds.getMaxZ(), false);
            Point2D.Double pixel = MobileMapping.getPixelPosition(photo, crs, corner);
            if (pixel != null) corners.add(pixel);
        }
        OPoint3D centre = new OPoint3D(bounds.getCenterX(), bounds.getCenterY(), (bounds.getMinZ() + bounds.getMaxZ()) / 2, false);
        Point2D.Double centrePixel = MobileMapping.getPixelPosition(photo, crs, centre);
        if (corners.isEmpty() || centrePixel == null) return null;
        Rectangle2D.Double rectangle = new Rectangle2D.Double(corners.get(0).x, corners.get(0).y, 0, 0);
        for (Point2D.Double p : corners) rectangle.add(p);
        Rectangle2D clipped = rectangle.createIntersection(new Rectangle2D.Double(0, 0, width, height));
        if (clipped.getWidth() < 0 || clipped.getHeight() < 0) return null;
        if (isHidden(photo, depths, crs, centre, centrePixel, bounds, width, height)) return null;

        LinkedHashMap<String, Object> attributes = new LinkedHashMap<>();
        if (outputType == Params.OUTPUT_TYPE_COORDINATE) {
            if (centrePixel.x < clipped.getMinX() || centrePixel.y < clipped.getMinY()
                    || centrePixel.x > clipped.getMaxX() || centrePixel.y > clipped.getMaxY()) return null;
            return new PixelObject(centrePixel, attributes);
        }
        if (outputType == Params.OUTPUT_TYPE_SEGMENTATION) {
            return new PixelObject(outline(corners, height), attributes);
        }
        return new PixelObject(new Rectangle2D.Double(clipped.getX(), clipped.getY(), clipped.getWidth(), clipped.getHeight()), attributes);
    }

    /* True when the depth raster sees something nearer than the object at its centre pixel. */
    private static boolean isHidden(PhotoProjection photo, float[] depths, String crs, OPoint3D centre, Point2D.Double pixel,
                                    SpatialBounds bounds, int width, int height) {
        if (depths == null || depths.length != width * height) return false;
        int x = (int) pixel.x, y = (int) pixel.y;
        if (x < 0 || y < 0 || x >= width || y >= height) return false;
        float depth = depths[y * width + x];
        if (!(depth > 0)) return false;
        OPoint3D camera = CRSTransform.transformPoint(centre, crs, photo.getPositionCRS());
        Coordinate position = photo.getCRSPosition().getCoordinate();
        double distance = Math.sqrt(Math.pow(camera.getX() - position.getX(), 2) + Math.pow(camera.getY() - position.getY(), 2)
                + Math.pow(camera.getZ() - position.getZ(), 2));
        double size = Math.max(bounds.getMaxX() - bounds.getMinX(), Math.max(bounds.getMaxY() - bounds.getMinY(), bounds.getMaxZ() - bounds.getMinZ()));
        return depth < distance - OCCLUSION_MARGIN * size - 0.5;
    }

    /* The convex outline of the corner pixels as an area with its origin at the bottom left (y = height - row). */
    private static SpatialArea outline(List<Point2D.Double> pixels, int height) {
        List<Point2D.Double> sorted = new ArrayList<>(pixels);
        sorted.sort((a, b) -> a.x != b.x ? Double.compare(a.x, b.x) : Double.compare(a.y, b.y));
        List<Point2D.Double> hull = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            int start = hull.size();
            for (Point2D.Double p : sorted) {
                while (hull.size() >= start + 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 0) hull.remove(hull.size() - 1);
                hull.add(p);
            }
            hull.remove(hull.size() - 1);
            java.util.Collections.reverse(sorted);
        }
        Coordinate[] ring = new Coordinate[hull.size()];
        for (int i = 0; i < ring.length; i++) ring[i] = new Coord2dDouble(hull.get(i).x, height - hull.get(i).y);
        SPath path = new SPath(CoordinateModel.CM_2D);
        path.addPart(SPart.fromCoordinates(ring, true));
        return new SpatialArea(path);
    }

    private static double cross(Point2D.Double o, Point2D.Double a, Point2D.Double b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    /* The distance raster of an image, or null when it has none. */
    private static float[] readDepths(String path) {
        if (path == null || !new File(path).exists()) return null;
        try {
            FileImage image = new FileImage(path);
            try {
                return RasterImage.readFloatImage(image, 0);
            } finally {
                image.close(true);
            }
        } catch (Exception e) {
            Message.printError(ImageAnnotationsFromObjects3D.MODULE, e, "Depth raster not read: " + path);
            return null;
        }
    }

}
