/*
 * Turns a segmentation image into pixel objects, one for each 8-connected group of pixels that
 * share a value. getPixelObjects loads the image and, for each value in the array from
 * Utils.getClasses, builds a boolean mask and passes it to findClusters. findClusters calls
 * buildCluster to flood-fill from each set pixel, clearing the pixels it takes. Each PixelCluster
 * turns its row and column points into a SpatialArea whose y counts up from the bottom, built by
 * joining one shape per horizontal run of pixels. The PixelObjects, tagged with class and pixel
 * count, go into the supplied map under Params.PIXEL_OBJECTS.
 */
package com.torvibex.app.ext.feature_detection.image_segmentation_edit;

import com.torvibex.detection.detector.model.PixelObject;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Detector {

    /**
     * The result is written into detectionParameters, which the caller passes as its result map,
     * instead of being returned. A stop or cancel request ends the work early, but the objects
     * collected up to that point are still stored.
     */
    protected static void getPixelObjects(ImageSegmentationEditor segmentationEditor, Map<String, Object> detectionParameters) {

        String sourceImageFile = segmentationEditor.params._sourceFile;

        Message.print(ImageSegmentationEditor.MODULE, "Getting pixel objects from segmentation image... ");

        ProgressMonitor monitor = segmentationEditor.getProgressMonitor();

        SourceImage sourceImage = SourceImage.loadImage(sourceImageFile);

        int[][] sourceImagePixels2D = sourceImage.getPixels2D();

        int[] classes = Utils.getClasses(sourceImagePixels2D, segmentationEditor.getProgressMonitor());

        List<PixelObject> pixelObjectList = new ArrayList<PixelObject>();

        for (int i = 0; i < classes.length; i++) {

            int classX = classes[i];

            // A fresh mask is built for each class and is true where the pixel equals classX.
            // findClusters clears it as it goes, so one mask cannot serve two classes.
            boolean[][] pixelsOfx = new boolean[sourceImagePixels2D.length][];

            int pixelsOfxCount = 0;

            for (int j = 0; j < sourceImagePixels2D.length; j++) {

                pixelsOfx[j] = new boolean[sourceImagePixels2D[j].length];

                Arrays.fill(pixelsOfx[j], false);

                if (monitor != null) {

                    if (monitor.shouldStop() || monitor.shouldCancel())
                        break;

                }

                for (int k = 0; k < sourceImagePixels2D[j].length; k++) {

                    if (monitor != null) {

                        if (monitor.shouldStop() || monitor.shouldCancel())
                            break;

                    }

                    if (sourceImagePixels2D[j][k] == classX) {

                        pixelsOfx[j][k] = true;

                        pixelsOfxCount++;

                    }

                }

            }

            // The row and column checks above only leave their own loops. This check leaves the
            // class loop, so a partly filled mask is never clustered.
            if (monitor != null) {

                if (monitor.shouldStop() || monitor.shouldCancel())
                    break;

            }

            // Find all the clusters of this class

            Message.print(ImageSegmentationEditor.MODULE, "Clustering " + pixelsOfxCount + " pixels with class " + classX);

            List<PixelCluster> clusterList = findClusters(pixelsOfx);

            Message.print(ImageSegmentationEditor.MODULE, "Number of clusters created: " + clusterList.size());

            for (PixelCluster cluster : clusterList) {

                if (monitor != null) {
                    if (monitor.shouldStop() || monitor.shouldCancel())
                        break;
                }

                // The image height is passed so that row indices can be flipped into y values that
                // grow upward, which is the convention Editor reverses.
                PixelObject pixelObject = new PixelObject(cluster.getSpatialObject(sourceImage.getHeight()), null);

                // The class value is boxed as an Integer. Editor and main read it back under the
                // same key and cast it to Integer.
                pixelObject.addAdditionalAttribute(Params.SEGMENTATION_CLASS_NEW, classX);

                pixelObject.addAdditionalAttribute(Params.PIXEL_OBJECT_SIZE, cluster.getPixelSize());

                pixelObjectList.add(pixelObject);

            }

        }

        Message.print(ImageSegmentationEditor.MODULE, "Number og pixel objetcs detected: " + pixelObjectList.size());

        detectionParameters.put(Params.PIXEL_OBJECTS, pixelObjectList.toArray(new PixelObject[pixelObjectList.size()]));

    }

    /**
     * Scans the mask row by row. Each pixel still set starts a new cluster through buildCluster,
     * which clears every pixel it reaches, so other pixels of the same group are already false
     * when the scan arrives at them. The method repeats the scan while any pixel stays set, and
     * the mask is all false on return.
     */
    private static List<PixelCluster> findClusters(boolean[][] pixels) {

        List<PixelCluster> clusterList = new ArrayList<PixelCluster>();

        boolean hasElements = true;

        while (hasElements) {

            for (int i = 0; i < pixels.length; i++) {

                for (int j = 0; j < pixels[i].length; j++) {

                    if (pixels[i][j]) {

                        PixelCluster cluster = buildCluster(pixels, i, j);

                        clusterList.add(cluster);

                    }

                }

            }

            hasElements = false;

            for (boolean[] ba : pixels) {

                if (hasElements)
                    break;

                for (boolean b : ba) {

                    if (b) {

                        hasElements = true;
                        break;

                    }

                }

            }

        }

        return clusterList;

    }

    /**
     * Breadth-first flood fill over the eight neighbours. The caller must pass a set pixel. Pixels
     * are cleared as they join, so each is added once even when neighbour lists overlap. Example:
     * in a 2x2 mask with only (0,0) and (1,1) set, the start (0,0) lists (1,1) as a diagonal
     * neighbour, so the cluster holds 2 pixels.
     */
    private static PixelCluster buildCluster(boolean[][] pixels, int i, int j) {

        // Remove this pixel from the matrix

        pixels[i][j] = false;

        // These are the last valid row and column. Row 0's length is used for every row, so the
        // rows are expected to have equal length. Neighbours outside this range, such as -1 at the
        // image edge, are dropped by the range check in the loop below.
        int finalI = pixels.length - 1;
        int finalJ = pixels[0].length - 1;

        // Points are stored as (row, column) in the x and y of Point2D. getSpatialObject swaps
        // them into image x and y.
        PixelCluster cluster = new PixelCluster(new Point2D.Double(i, j));

        List<int[]> neighbors = new ArrayList<int[]>();

        neighbors.addAll(neighbors(i, j));

        while (!neighbors.isEmpty()) {

            List<int[]> noWhiteNeighbors = new ArrayList<int[]>();

            for (int[] point : neighbors) {

                int k = point[0];
                int l = point[1];

                if (k >= 0 && k <= finalI && l >= 0 && l <= finalJ)
                    if (pixels[k][l]) {

                        cluster.addPixel(new Point2D.Double(k, l));

                        // neighbors to visit in the next round

                        noWhiteNeighbors.addAll(neighbors(k, l));

                        // Remove this pixel from the matrix

                        pixels[k][l] = false;

                    }

            }

            // The next round visits only the neighbours of pixels added in this round. The fill
            // ends when a round adds nothing.
            neighbors = new ArrayList<int[]>(noWhiteNeighbors);

        }

        return cluster;

    }

    /**
     * Returns all eight surrounding positions without a range check, so indices of -1 or one past
     * the end occur at the edges. buildCluster filters them out.
     */
    private static List<int[]> neighbors(int i, int j) {

        List<int[]> neighbors = new ArrayList<int[]>();

        neighbors.add(new int[]{i, j - 1});
        neighbors.add(new int[]{i, j + 1});

        neighbors.add(new int[]{i - 1, j});
        neighbors.add(new int[]{i + 1, j});
        neighbors.add(new int[]{i - 1, j - 1});

        neighbors.add(new int[]{i - 1, j + 1});
        neighbors.add(new int[]{i + 1, j + 1});
        neighbors.add(new int[]{i + 1, j - 1});

        return neighbors;

    }

    /**
     * Collects the pixel positions of one cluster together with their bounds. getSpatialObject
     * replaces both with flipped copies, which leaves the pixel count unchanged.
     */
    static class PixelCluster {

        private List<Point2D.Double> points;
        private SpatialBounds bounds;

        public PixelCluster(Point2D.Double point) {

            this.points = new ArrayList<Point2D.Double>();

            this.points.add(point);

            bounds = new SpatialBounds();

            bounds.addXY(point.x, point.y);

        }

        protected void addPixel(Point2D.Double point) {

            points.add(point);

            bounds.addXY(point.x, point.y);

        }

        /**
         * Maps each (row, column) to x = column and y = yImageLength - row. For a height of 100,
         * row 0 at column 5 becomes (5, 100) and row 99 becomes y = 1. Each row is then split into
         * runs of consecutive x. Each run is widened by h into a closed four-corner part, and
         * Areas.join merges all the parts into one path.
         */
        protected SpatialArea getSpatialObject(int yImageLength) {

            // flip the points in the Y axes to have correctly points

            List<Point2D.Double> flippedPoints = new ArrayList<Point2D.Double>();

            SpatialBounds flippedBounds = new SpatialBounds();

            for (Point2D.Double point : points) {

                flippedPoints.add(new Point2D.Double(point.y, yImageLength - point.x));

                flippedBounds.addXY(point.y, yImageLength - point.x);

            }

            points = flippedPoints;

            bounds = flippedBounds;

            // Create the objects for all pixels in the same Y

            List<SpatialBounds> pixelObjects = new ArrayList<SpatialBounds>();

            // The y values are whole numbers stored as doubles, so stepping by 1 from the minimum
            // hits each row exactly and the equality test below matches.
            for (double i = bounds.getMinY(); i <= bounds.getMaxY(); i = i + 1) {

                List<Point2D.Double> pointsInI = new ArrayList<Point2D.Double>();

                for (Point2D.Double point : points) {

                    if (point.y == i)
                        pointsInI.add(point);

                }

                // Sort according to x, to detect breaks in the line and generate a feature per broken features

                pointsInI.sort(new PixelComparator());

                SpatialBounds currentSpatialBounds = null;

                double lastX = -1;

                for (int j = 0; j < pointsInI.size(); j++) {

                    Point2D.Double point = pointsInI.get(j);

                    // A gap of more than one x value starts a new run. For example, x values 3, 4
                    // and 6 give the runs [3, 4] and [6].
                    if (currentSpatialBounds == null || point.x - lastX > 1) {

                        if (currentSpatialBounds != null) {

                            pixelObjects.add(currentSpatialBounds.copy());

                        }

                        currentSpatialBounds = new SpatialBounds();

                    }

                    currentSpatialBounds.addXY(point.x, point.y);

                    lastX = point.x;

                }

                // Stores the row's last run. currentSpatialBounds is not null here, because an
                // 8-connected cluster has at least one pixel in every row between its minimum and
                // maximum y.
                pixelObjects.add(currentSpatialBounds.copy());

            }

            List<SPath> sPathList = new ArrayList<SPath>();

            // Pixel centres lie on whole-number coordinates, so a half-pixel offset moves each
            // run's outline out to the cell edges. Runs in neighbouring rows then meet and can be
            // joined.
            double h = 0.5;

            for (SpatialBounds spatialBounds : pixelObjects)
                sPathList.add(
                        SPath.fromPart(
                                SPart.fromCoordinates(
                                        new Coord3dDouble[]{
                                                new Coord3dDouble(
                                                        spatialBounds.getMinX() - h,
                                                        spatialBounds.getMinY() - h,
                                                        0),
                                                new Coord3dDouble(
                                                        spatialBounds.getMaxX() + h,
                                                        spatialBounds.getMinY() - h,
                                                        0),
                                                new Coord3dDouble(
                                                        spatialBounds.getMaxX() + h,
                                                        spatialBounds.getMaxY() + h,
                                                        0),
                                                new Coord3dDouble(
                                                        spatialBounds.getMinX() - h,
                                                        spatialBounds.getMinY() + h,
                                                        0),
                                        },
                                        true)));

            SPath sPath = Areas.join(sPathList.toArray(new SPath[0]));

            return new SpatialArea(sPath);

        }

        /**
         * This is the number of pixels in the cluster, which is the same before and after the
         * flip.
         */
        protected int getPixelSize() {

            return points.size();

        }

    }

    /**
     * Orders points by x only. Within one row every point has a different x, so ties do not occur
     * there.
     */
    static class PixelComparator implements Comparator<Point2D.Double> {
        @Override
        public int compare(Point2D.Double o1, Point2D.Double o2) {

            if (o1.x == o2.x)
                return 0;
            else if (o1.x > o2.x)
                return 1;
            else
                return -1;

        }
    }

}
