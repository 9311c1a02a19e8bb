/*
 * Recolors the masked pixels of each input photo with colors taken from the point cloud or an
 * orthophoto, and writes the result next to the photo's depth rasters. optizeImages reads the mask
 * image into maskSize and maskPixels and loads the orthophoto if asked. It then walks each photo
 * on a pixelStep grid. For every masked sample, findPixelColor casts that pixel's ray into the
 * point cloud, and findClusterPoint and averagePoint turn the nearest cluster into a color that
 * fills the sample's block. Parameters, point cloud, CRS codes and the progress monitor all come
 * from the owning OptimizedPhotoCreator.
 */
package com.torvibex.app.ext.feature_detection.optimize_photo;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.detection.detector.model.DepthImage;
import com.torvibex.detection.util.mask.MaskParameters;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.Files;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Detector {

    /**
     * Owner that supplies params, the point cloud, both CRS codes and the progress monitor; every
     * method here reads them from it rather than taking them as arguments.
     */
    protected OptimizedPhotoCreator detector;

    // Background value passed when writing OMI rasters.
    protected static int BACKGROUND = 0;

    /**
     * Loaded only when _useOrthophoto is set, and read by findPixelColor only under the same flag.
     */
    private PhotoHolderOrtho orthoPhoto;
    /**
     * Size of the mask image; a photo whose size differs from it is skipped.
     */
    private Dimension maskSize;
    /**
     * Row-major flags, one per mask pixel at index y * width + x, true where that pixel's RGB
     * equals maskColor.
     */
    private boolean[] maskPixels;
    /**
     * Mask RGB with the alpha byte cleared, so the comparison with each mask pixel, also masked
     * with 0x00FFFFFF, ignores transparency.
     */
    private int maskColor;

    public Detector(OptimizedPhotoCreator detector) {
        this.detector = detector;
    }

    /**
     * Runs the whole recoloring for the current params. It returns early with a message when there
     * are no images or no mask. A photo that fails to load or does not match the mask size is
     * skipped without stopping the others.
     */
    protected void optizeImages() {
        DepthImage[] depthImages = detector.params._images;
        boolean useOrthophoto = detector.params._useOrthophoto;
        int pixelStep = detector.params._pixelStep;

        if (depthImages == null || depthImages.length == 0) {
            Message.print(OptimizedPhotoCreator.MODULE, "No images received.");
            return;
        }

        Message.print(OptimizedPhotoCreator.MODULE, "Number of images received: " + depthImages.length);

        try {
            String maskFilename = detector.params._maskFilename;
            Message.print(OptimizedPhotoCreator.MODULE, "Image mask filename is '" + maskFilename + "'");
            File maskFile = new File(maskFilename);
            // A missing mask file leaves the mask fields untouched; if they were never set, the
            // null check after the try block ends the run.
            if (maskFile.exists()) {
                BufferedImage maskImage = ImageReadManager.readBufferedImage(maskFilename);
                this.maskSize = new Dimension(maskImage.getWidth(), maskImage.getHeight());
                Color color = MaskParameters.getColorFromSettingsFile(maskFile);
                if (color != null) {
                    Message.print(OptimizedPhotoCreator.MODULE, "Mask color = " + color.toString());
                    this.maskColor = color.getRGB() & 0x00FFFFFF;
                } else {
                    this.maskColor = new Color(255, 255, 0).getRGB() & 0x00FFFFFF; //default is (255,255,0): yellow (r,g,b)
                }
                Message.print(OptimizedPhotoCreator.MODULE, "The mask color is " + this.maskColor);

                this.maskPixels = new boolean[this.maskSize.width * maskImage.getHeight()];
                int pixelCount = 0;
                for (int y = 0; y < this.maskSize.height; y++) {
                    for (int x = 0; x < this.maskSize.width; x++) {
                        int c = maskImage.getRGB(x, y) & 0x00FFFFFF;
                        boolean masked = c == this.maskColor;
                        this.maskPixels[y * this.maskSize.width + x] = masked;
                        if (masked) {
                            pixelCount++;
                        }
                    }
                }
                Message.print(OptimizedPhotoCreator.MODULE, "Read " + 
                    pixelCount + "/" + this.maskPixels.length +
                    " masked pixels (" + (int) (100.0 * pixelCount / this.maskPixels.length) + "%)");
            }
        } catch (Exception ex) {
            // Read errors are only printed; whether the run continues is decided by the null check
            // that follows.
            ex.printStackTrace();
        }

        if (this.maskSize == null || this.maskPixels == null) {
            Message.print(OptimizedPhotoCreator.MODULE, "Error: image mask could not be read.");
            return;
        }

        if (useOrthophoto) {
            String orthophotoFilename = detector.params._orthophotoFilename;
            this.orthoPhoto = PhotoHolderOrtho.getOrthoPhoto(orthophotoFilename);
        }

        // One task covers all photos, and the loop also stops between photos when the monitor asks
        // to stop or cancel.
        this.detector.startNewTaskMonitor("");
        for (int i = 0; i < depthImages.length && !this.detector.monitorStopOrCancel(); i++) {
            this.detector.updateMonitorTo(0, "Optimizing image " + (i + 1) +  " of " + depthImages.length);
            Message.print(OptimizedPhotoCreator.MODULE, "Optimizing image " + (i + 1) +  " of " + depthImages.length);
            DepthImage depthImage = depthImages[i];

            // The photo lies in the "original" folder of the camera folder that holds the
            // "depth" folder of the rasters.
            String imageFilename = new File(new File(depthImage.getRasterDistancePath()).getParentFile().getParentFile(),
                "original/" + depthImage.getPhotoName() + ".jpg").getPath();
            // A null result means the photo could not be read, so this photo is skipped.
            SourceImage sourceImage = SourceImage.loadImage(imageFilename);
            if (sourceImage == null) {
                continue;
            }
            int[][] imagePixels = sourceImage.getPixels2D();

            if (sourceImage.getWidth() != this.maskSize.width || 
                sourceImage.getHeight() != this.maskSize.height) {
                Message.print(OptimizedPhotoCreator.MODULE, "Error: image dimensions different from mask dimensions.");
                Message.print(OptimizedPhotoCreator.MODULE, "Image width: " + sourceImage.getWidth() + 
                    "; image height: " + sourceImage.getHeight() + ".");
                Message.print(OptimizedPhotoCreator.MODULE, "Mask width: " + this.maskSize.width + 
                    "; mask height: " + this.maskSize.height + ".");
                continue;
            }

            // Samples every pixelStep-th row and column, e.g. 0, 4, 8, ... for a step of 4;
            // pixelStep must be positive or the loops never advance.
            for (int y = 0; y < this.maskSize.height && !this.detector.monitorStopOrCancel(); y += pixelStep) {
                for (int x = 0; x < this.maskSize.width && !this.detector.monitorStopOrCancel(); x += pixelStep) {
                    // A block is filled only when its sample pixel is masked, so masked pixels
                    // reached only by unmasked samples keep their original color.
                    if (this.maskPixels[y * this.maskSize.width + x]) {

                        int oldColor = imagePixels[y][x];
                        // The original color is the fallback, so a sample whose ray finds no
                        // usable point stays unchanged.
                        int newColor = findPixelColor(depthImage.getProjection(), new OPoint2D(x, y, true), oldColor);

                        // Fills from (int)(y - step/2) to (int)(y + step/2) inclusive. With step 4
                        // and x = 8 that is columns 6 to 10, so neighboring blocks share edge
                        // columns and the later sample's color wins there. Only in-bounds masked
                        // pixels are overwritten.
                        for (int Y = (int) (y - 0.5 * pixelStep); Y <= (int) (y + 0.5 * pixelStep); Y++) {
                            if (this.detector.monitorStopOrCancel()) {
                                break;
                            }
                            for (int X = (int) (x - 0.5 * pixelStep); X <= (int) (x + 0.5 * pixelStep); X++) {
                                if (this.detector.monitorStopOrCancel()) {
                                    break;
                                }
                                if (X >= 0 && Y >= 0 && X < this.maskSize.width && Y < this.maskSize.height) {
                                    if (this.maskPixels[Y * this.maskSize.width + X]) {
                                        imagePixels[Y][X] = newColor;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            String newImageFilename = depthImage.getRasterDistancePath();
            // Replaces everything from the last underscore of the raster path with _Optimized.jpg,
            // e.g. .../depth/P1_d.omi becomes .../depth/P1_Optimized.jpg. The path must contain an
            // underscore.
            newImageFilename = newImageFilename.substring(0, newImageFilename.lastIndexOf("_")) + "_Optimized.jpg";
            Message.print(OptimizedPhotoCreator.MODULE, "Writting optimized image: " + newImageFilename);
            // OMI sources are written with writeRasterInt16 and PNG sources through writeImage; a
            // source of any other kind is processed but not written.
            if (sourceImage.isOMI()) {
                try {
                    ImageWriteManager.writeRasterInt16(
                        newImageFilename, 
                        sourceImage.getWidth(), 
                        sourceImage.getHeight(), 
                        Utils.convertFrom2D(imagePixels), 
                        BACKGROUND, 
                        null, 
                        this.detector.getProgressMonitor());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A write failure only moves on to the next photo.
                    continue;
                }
                new File(Files.replaceExtension(newImageFilename, "olg"));
                Message.print(OptimizedPhotoCreator.MODULE, "Written result file: " + newImageFilename);
            }
            else if (sourceImage.isPNG()) {
                writeImage(newImageFilename, imagePixels, sourceImage, this.detector.getProgressMonitor());
            }
        }
    }

    /**
     * Casts a ray from the camera position through pixel xy and returns the color of the first
     * usable point cluster along it. It returns defaultColor when the search passes searchDistMax
     * without a hit.
     */
    private int findPixelColor(PhotoProjection projection, OPoint2D xy, int defaultColor) {
        boolean usePointCloudColor = this.detector.params._usePointCloud;
        boolean useOrthophoto = this.detector.params._useOrthophoto;
        double searchDistMax = this.detector.params._searchDistMax;
        double searchThicknessStep = this.detector.params._searchThicknessStep;
        double clusterSize = this.detector.params._clusterSize;
        int clusterPtsMin = this.detector.params._clusterPtsMin;
        
        int x = (int) xy.getX();
        int y = (int) xy.getY();

        OPoint3D pixelVector = OPoint3D.create();
        projection.getDirectionWorld(0, x, y, pixelVector);

        CRSCoordinate crsCoordinate = projection.getCRSPosition();
        String crs = crsCoordinate.getCRS();
        Coord3dDouble position1 = crsCoordinate.getCoordinate();
        // A second point one direction vector from the camera fixes the ray. Both points are moved
        // from the photo's CRS to DETECTOR_CRS so the ray matches the point-cloud queries.
        Coord3dDouble position2 = new Coord3dDouble(
            position1.getX() + pixelVector.getX(),
            position1.getY() + pixelVector.getY(),
            position1.getZ() + pixelVector.getZ());

        OLine3D searchLine = OLine3D.fromCoordinates(
            CRSTransform.transformCoordinate(position1, crs, this.detector.DETECTOR_CRS),
            CRSTransform.transformCoordinate(position2, crs, this.detector.DETECTOR_CRS));

        // Step and maximum are converted by LineUtils into values measured along searchLine, the
        // form getPoint takes.
        double doubleSearchThickness = LineUtils.convertToLineDistance(searchLine, searchThicknessStep);
        double doubleSearchDistMax = LineUtils.convertToLineDistance(searchLine, searchDistMax);

        double dist1 = 0;
        // Start of the previously searched segment; the loop stops once it passes the maximum distance.
        double segmentStart = 0;
        // Traced with a maximum of 3 and a step of 1, segments [0,1], [1,2], [2,3] and [3,4] are
        // searched, because the test sees the start of the segment just finished. The step must be
        // positive for the loop to end.
        while (segmentStart < doubleSearchDistMax && !this.detector.monitorStopOrCancel()) {
            segmentStart = dist1;
            double dist2 = dist1 + doubleSearchThickness;
            Coord3dDouble point1 = searchLine.getPoint(segmentStart).getCoordinate();
            Coord3dDouble point2 = searchLine.getPoint(dist2).getCoordinate();
            dist1 += doubleSearchThickness;

            SpatialBounds searchBounds = SpatialBounds.fromCoordinateList(new Coord3dDouble[]{point1, point2});
            // The segment's bounds grow by clusterSize on each side, so points off the ray but
            // within cluster distance are fetched too.
            searchBounds.extendMargin(clusterSize, true);
            List<CloudPoint> cloudPointList = PointCloudUtils.getCloudPointsBounds3D(
                this.detector.pointCloud, 
                this.detector.POINTCLOUD_CRS, 
                this.detector.DETECTOR_CRS,
                searchBounds,
                0.0,
                this.detector.params.classificationInclude,
                this.detector.params.classificationExclude);

            // Segments with fewer than clusterPtsMin points cannot form a cluster and are passed
            // over.
            if (!cloudPointList.isEmpty() && cloudPointList.size() >= clusterPtsMin) {
                CloudPoint point = findClusterPoint(searchLine, cloudPointList, clusterPtsMin, clusterSize, this.detector);
                if (point != null) {
                    // Point-cloud color takes precedence over the orthophoto when both flags are
                    // set.
                    if (usePointCloudColor) {
                        return point.getColor();
                    }

                    if (useOrthophoto) {
                        OPoint3D point3d = CRSTransform.transformPoint(point.getOPoint3D(), this.detector.DETECTOR_CRS, this.orthoPhoto.getCRS());
                        BufferPixelPosition position = BufferPixelPosition.create();
                        this.orthoPhoto.getPixelPositionWorld(point3d, position);
                        // If the hit falls outside the orthophoto, or neither color source is
                        // enabled, the search carries on to the next segment.
                        if (this.orthoPhoto.isPixelPositionOk(position)) {
                            return this.orthoPhoto.getRGB(position.getXi(), position.getYi());
                        }
                    }
                }
            }
        }
        return defaultColor;
    }

    /**
     * Keeps points no farther than clusterPtsDist from the ray, clusters them and averages each
     * cluster. It returns the average with the smallest searchRay.getProjection value, or null
     * when nothing clusters. Ties keep the earlier cluster, and a stop or cancel ends the loops
     * early with what was found so far.
     */
    private static CloudPoint findClusterPoint(
        OLine3D searchRay,
        List<CloudPoint> cloudPoints,
        int clusterPtsMin,
        double clusterPtsDist,
        OptimizedPhotoCreator detector
        ) {
        if (cloudPoints.isEmpty()) {
            return null;
        }
        List<CloudPoint> pointList = new ArrayList<CloudPoint>();
        for (CloudPoint point1 : cloudPoints) {
            if (detector.monitorStopOrCancel()) {
                break;
            }
            // A point exactly at clusterPtsDist from the ray is kept.
            if (!(searchRay.getDistance(point1.getOPoint3D()) > clusterPtsDist)) {
                pointList.add(point1);
            }
        }

        List<List<CloudPoint>> clusterList = Clustering.getClusters3DPoints(pointList, clusterPtsDist, clusterPtsMin, null);

        if (clusterList == null || clusterList.isEmpty()) {
            return null;
        }
        double distMin = Double.MAX_VALUE;
        CloudPoint closestPoint = null;
        for (List<CloudPoint> cluster : clusterList) {
            if (detector.monitorStopOrCancel()) {
                break;
            }

            CloudPoint p = averagePoint(cluster, detector);
            if (p == null) {
                continue;
            }

            double dist = searchRay.getProjection(p.getOPoint3D());
            if (dist < distMin) {
                distMin = dist;
                closestPoint = p;
            }
        }

        return closestPoint;
    }

    /**
     * Returns a new point at the mean position and mean color of the list, or null for a null or
     * empty list. Channel means are truncated: reds 200 and 101 give 150. The color is rebuilt
     * with new Color(r, g, b), so it is fully opaque.
     */
    private static CloudPoint averagePoint(List<CloudPoint> cloudPoints, OptimizedPhotoCreator detector) {
        if (cloudPoints == null || cloudPoints.isEmpty()) {
            return null;
        }

        double x = 0;
        double y = 0;
        double z = 0;

        double r = 0;
        double g = 0;
        double b = 0;

        long id1 = 0;

        for (CloudPoint point : cloudPoints) {
            if (detector.monitorStopOrCancel()) {
                break;
            }
            id1 = point.getIndex();

            x += point.getX();
            y += point.getY();
            z += point.getZ();

            int[] color = Utils.getRGB(point.getColor());
            r += color[0];
            g += color[1];
            b += color[2];
        }

        int size = cloudPoints.size();
        return CloudPoint.create(
            (int) (id1 / (1.0 * size)),
            x / (1.0 * size),
            y / (1.0 * size),
            z / (1.0 * size),
            new Color((int) (r / (1.0 * size)), (int) (g / (1.0 * size)), (int) (b / (1.0 * size))).getRGB(),
            0);
    }

    /**
     * Copies the first three channels of each pixel into the source image's raster and writes it
     * with the source's color model, so the output keeps the source's layout. A stop or cancel
     * cuts rows short, leaving the remaining raster pixels as they were, and the image is still
     * written.
     */
    private static void writeImage(String fileName, int[][] pixels, SourceImage pattern, ProgressMonitor monitor) {
        WritableRaster raster = pattern.getRaster();
        ColorModel colorModel = pattern.getColorModel();

        for (int y = 0; y < pattern.getHeight(); y++) {
            for (int x = 0; x < pattern.getWidth() && (monitor == null || (!monitor.shouldStop() && !monitor.shouldCancel())); x++) {
                int[] rgb = Utils.getRGB(pixels[y][x]);
                raster.setSample(x, y, 0, rgb[0]);
                raster.setSample(x, y, 1, rgb[1]);
                raster.setSample(x, y, 2, rgb[2]);
            }
        }

        BufferedImage image = new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
        try {
            ImageWriteManager.write(fileName, image);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        Message.print(OptimizedPhotoCreator.MODULE, "Written result file: " + fileName);
    }
}
