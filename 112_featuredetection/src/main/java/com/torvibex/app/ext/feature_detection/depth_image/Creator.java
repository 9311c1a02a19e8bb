package com.torvibex.app.ext.feature_detection.depth_image;

import static com.torvibex.app.ext.feature_detection.depth_image.DepthImageCreator.MODULE;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.detector.model.DepthImage;
import com.torvibex.detection.write_options.WriteOptionsUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.tool.tin.TIN;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * For each DepthImage, builds a per-pixel depth raster from the point cloud, and optionally X, Y
 * and Z rasters. It casts a ray through sampled pixels and takes the nearest qualifying point
 * cluster along it.
 */
public class Creator {

    private DepthImageCreator depthImageCreator;
    private static double missingValue = FeatureAttributes.MISSING_VALUE;


    public Creator (DepthImageCreator depthImageCreator) {
        this.depthImageCreator = depthImageCreator;
    }


    protected void createDepthImages() {
        DepthImage[] images = depthImageCreator.params._images;
        int numImages;
        if (images == null || (numImages = images.length) == 0) {
            Message.print(MODULE, "No images received.");
            return;
        }
        Message.print(MODULE, "Number of images received: " + numImages);

        depthImageCreator.startNewTaskMonitor("");
        for (int imageIndex = 0; imageIndex < numImages; imageIndex++) {
            // Stopping ends the loop, and the images after the current one are not processed.
            if (depthImageCreator.monitorStopOrCancel()) {
                break;
            }
            // Progress is reset to 0 for each image; fillDepthGrid then advances it for each
            // assigned pixel.
            depthImageCreator.updateMonitorTo(0,"Creating image " + (imageIndex + 1) + " of " + numImages);
            Message.print(MODULE, "Creating image " + (imageIndex + 1) + " of " + numImages);
            long time0 = System.currentTimeMillis();
            createImage(images[imageIndex]);
            long time1 = System.currentTimeMillis();
            double timeInSeconds = (time1 - time0) / 1000.0;
            Message.print(MODULE, "   Processing time: " + timeInSeconds + " seconds.");
        }
    }


    /**
     * Shells of searchDistanceSection width are processed from the camera outward up to
     * distanceMax, and sample pixels keep the first cluster found. The grid is then flattened,
     * gaps are optionally filled, and the rasters are written.
     */
    private void createImage(DepthImage image) {

        double searchDistanceSection = depthImageCreator.params._searchDistanceSection;
        double distanceMax  = depthImageCreator.params._distanceMax;
        boolean fillGaps = depthImageCreator.params._fillGaps;
        String targetCRS = depthImageCreator.params._targetCRS;

        boolean createXYZFiles = depthImageCreator.params._createXYZFiles;
        double clusterSize = depthImageCreator.params._clusterSize;
        double pointCloudPixelSize = depthImageCreator.params._pixelSize;

        Message.print(MODULE, "Creating depth image for image: " + image.getPhotoName());

        PhotoHolder photoHolder = new PhotoHolder(image);
        int width, height;
        width = photoHolder.getWidth();
        height = photoHolder.getHeight();
        Message.print(MODULE,"Image width: " + width + ", height: " + height);

        photoHolder.getPhotoLimits(distanceMax, depthImageCreator.DETECTOR_CRS);
        String crsToSaveCoordinates = targetCRS == null ? depthImageCreator.POINTCLOUD_CRS : targetCRS;

        //Set up image grid
        Coord3dDouble[][] imageCoordinates = new Coord3dDouble[height][width];
        for (int i = 0; i < height; i++) {
            depthImageCreator.monitorStopOrCancel();
            imageCoordinates[i] = new Coord3dDouble[width];
            Arrays.fill(imageCoordinates[i], null);
        }

        Coord3dDouble cameraPosition = photoHolder.getCameraPosition(depthImageCreator.DETECTOR_CRS);

        if (clusterSize < pointCloudPixelSize) {
            Message.print(MODULE, "Cluster size is smaller than point cloud pixel size.");
            Message.print(MODULE, "Setting cluster size equal to point cloud pixel size and minimum number of points per cluster to one.");
            // The adjusted values are written back into params, which is where fillDepthGrid reads
            // _clusterSize and _clusterPtsMin. They also stay in force for the images that follow.
            depthImageCreator.params._clusterSize = pointCloudPixelSize;
            depthImageCreator.params._clusterPtsMin = 1;
            clusterSize = depthImageCreator.params._clusterSize;
        }

        // Each pixel assignment in fillDepthGrid advances the monitor by this fraction. With 4000
        // x 2000 pixels that is 1.25e-7 per pixel.
        double incrementSize = 1.0d / ((double) (width * height));

        //Update grid section by section
        for (double distance = 0; distance < distanceMax; distance += searchDistanceSection) {

            if (depthImageCreator.monitorStopOrCancel()) {
                break;
            }

            List<Coord3dDouble> coordinates = null;
            double innerDistance = distance;
            // Adding clusterSize makes consecutive shells overlap, so clusters near a shell
            // boundary keep their points. With section 10 and cluster 0.5 the shells are 0 to
            // 10.5, 10 to 20.5 and so on.
            double outerDistance = distance + searchDistanceSection + clusterSize;
            Coord3dDouble cameraPositionLocal = cameraPosition;
            double pixelSize = depthImageCreator.params._pixelSize;
            Integer[] classificationInclude = depthImageCreator.params._classificationInclude;
            Integer[] classificationExclude = depthImageCreator.params._classificationExclude;

            //Cut out a sub cloud
            SpatialBounds searchBounds = SpatialBounds.fromCoordinate(cameraPositionLocal, outerDistance, outerDistance, outerDistance);

            List<Coord3dDouble> coordinatesLocal = PointCloudUtils.getCoordinatesBounds3D(depthImageCreator.pointCloud, depthImageCreator.POINTCLOUD_CRS, depthImageCreator.DETECTOR_CRS, searchBounds, pixelSize, classificationInclude, classificationExclude);
            coordinates = new ArrayList<Coord3dDouble>();

            //Remove coordinates that are closer than 'innerDistance' and further than outerDistance'
            for (Coord3dDouble coordinate : coordinatesLocal) {
                double distanceFromCamera = CoordinateUtils.distance3D(coordinate, cameraPositionLocal);
                if (distanceFromCamera < innerDistance || distanceFromCamera > outerDistance) {
                    continue;
                }
                coordinates.add(coordinate);
            }

            // An empty shell is skipped; the loop still advances to the next distance.
            if (coordinates.isEmpty()) {
                continue;
            }

            //For panoramic photos, create image in four iterations
            if (photoHolder.isPanorama()) {
                // Panoramas are split into four projections. The grid is shared, so a sample pixel
                // set for one projection is skipped by the later ones.
                for (int projectionIndex = 0; projectionIndex < 4; projectionIndex++) {
                    List<Coord3dDouble> coordinatesProjection = photoHolder.limitCoordinatesToPhoto(coordinates, projectionIndex, depthImageCreator.DETECTOR_CRS);
                    if (coordinatesProjection.isEmpty()) {
                        continue;
                    }

                    fillDepthGrid(photoHolder, imageCoordinates, coordinatesProjection, incrementSize);
                }

            } else {
                //For regular images, create image in one iteration
                coordinates = photoHolder.limitCoordinatesToPhoto(coordinates);
                if (coordinates.isEmpty()) {
                    continue;
                }

                fillDepthGrid(photoHolder, imageCoordinates, coordinates, incrementSize);
            }

        }

        //Create image matrix with distance in meters (float) and x, y, z coordinates in crs (float)
        double[] distanceValues = new double[width * height];
        double[] xValues = new double[width * height];
        double[] yValues = new double[width * height];
        double[] zValues = new double[width * height];

        int valueIndex = 0;
        // Values are laid out row by row, valueIndex = i * width + j, the order fillRasterGaps and
        // fillCoordinateValues rely on.
        for (int i = 0; i < imageCoordinates.length; i++) {
            if (depthImageCreator.monitorStopOrCancel()) {
                break;
            }
            for (int j = 0; j < imageCoordinates[i].length; j++) {
                if (depthImageCreator.monitorStopOrCancel()) {
                    break;
                }

                Coord3dDouble coordinate = imageCoordinates[i][j];
                if (coordinate != null) {
                    // The distance is measured in DETECTOR_CRS, the CRS the grid coordinates are
                    // held in, before the copy is transformed for the X, Y, Z rasters.
                    double distance = CoordinateUtils.distance3D(cameraPosition, coordinate);
                    distanceValues[valueIndex] = distance;
                    Coord3dDouble transformedCoordinate = CRSTransform.transformCoordinate(coordinate, depthImageCreator.DETECTOR_CRS, crsToSaveCoordinates);
                    xValues[valueIndex] = transformedCoordinate.getX();
                    yValues[valueIndex] = transformedCoordinate.getY();
                    zValues[valueIndex] = transformedCoordinate.getZ();
                } else {
                    distanceValues[valueIndex] = FeatureAttributes.MISSING_VALUE;
                    xValues[valueIndex] = FeatureAttributes.MISSING_VALUE;
                    yValues[valueIndex] = FeatureAttributes.MISSING_VALUE;
                    zValues[valueIndex] = FeatureAttributes.MISSING_VALUE;
                }
                valueIndex++;
            }
        }

        //Fill gaps.
        //Only gaps up to the maximum interpolated value are filled.
        if (fillGaps) {
            fillRasterGaps(distanceValues, width, height);

            //CRS coordinates are filled based on the distance.
            fillCoordinateValues(distanceValues, xValues, yValues, zValues, photoHolder, crsToSaveCoordinates);
        }

        //Create transform with pixel size 0.001 into lower right quadrant to align raster with photo.
        AffineTransform transform = new AffineTransform(0.001, 0, 0, -0.001, 0, 0);

        //Create raster and write to disk, using single precision floating point (32-bit)
        String outFile = image.getRasterDistancePath();
        // A failed write is only printed, so the remaining rasters and the write-options file are
        // still produced.
        try {
            ImageWriteManager.writeRasterFloat32(outFile, width, height, Utils.getFloatArray(distanceValues), missingValue, transform, depthImageCreator.getProgressMonitor());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (createXYZFiles) {
            //Create raster and write to disk, using single precision floating point (32-bit)
            outFile = image.getRasterXPath();
            try {
                ImageWriteManager.writeRasterFloat32(outFile, width, height, Utils.getFloatArray(xValues), missingValue, transform, depthImageCreator.getProgressMonitor());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //Create raster and write to disk, using single precision floating point (32-bit)
            outFile = image.getRasterYPath();
            try {
                ImageWriteManager.writeRasterFloat32(outFile, width, height, Utils.getFloatArray(yValues), missingValue, transform, depthImageCreator.getProgressMonitor());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //Create raster and write to disk, using single precision floating point (32-bit)
            outFile = image.getRasterZPath();
            try {
                ImageWriteManager.writeRasterFloat32(outFile, width, height, Utils.getFloatArray(zValues), missingValue, transform, depthImageCreator.getProgressMonitor());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        //Create the write options default file in current write options target directory
        File writeOptionsTargetDirectory = image.getWriteOptionsTargetDirectory();
        if (writeOptionsTargetDirectory != null) {
            WriteOptionsUtils.createWriteOptionsFile(writeOptionsTargetDirectory, depthImageCreator.params.getAlgorithmParameters());
        }
    }

    /**
     * Fills the depth grid: for every sampled grid pixel without a value, the cluster of point cloud
     * coordinates nearest to the camera along the viewing ray is assigned to the pixel and to its
     * neighbouring pixels within the depth pixel window.
     */
    private void fillDepthGrid(PhotoHolder photoHolder, Coord3dDouble[][] gridPointCoordinates, List<Coord3dDouble> coordinates, double incrementSize) {
        double distanceMax = depthImageCreator.params._distanceMax;
        double clusterSize = depthImageCreator.params._clusterSize;
        int clusterPtsMin = depthImageCreator.params._clusterPtsMin;
        int depthPixelSize = depthImageCreator.params._depthPixelSize;
        PhotoProjection photoProjection = photoHolder.getProjection();
        Coord3dDouble cameraPosition = photoHolder.getCameraPosition(null);
        String crs = photoHolder.getCameraCRS();

        //create spatial bounds
        SpatialBounds coordinateBounds = new SpatialBounds();
        for (Coord3dDouble coordinate : coordinates) {
            coordinateBounds.addCoordinate(coordinate);
        }
        //determine corresponding bounds in photo (might be larger!); add 3D bounds to avoid distortions
        SpatialBounds photoGridBounds = new SpatialBounds();

        Point2D.Double point2D = MobileMapping.getPixelPosition(photoProjection, depthImageCreator.DETECTOR_CRS, new OPoint3D(coordinateBounds.getMinX(), coordinateBounds.getMinY(), coordinateBounds.getMinZ(),true));
        photoGridBounds.addXY(point2D.x, point2D.y);
        point2D = MobileMapping.getPixelPosition(photoProjection, depthImageCreator.DETECTOR_CRS, new OPoint3D(coordinateBounds.getMinX(), coordinateBounds.getMaxY(), coordinateBounds.getMinZ(),true));
        photoGridBounds.addXY(point2D.x, point2D.y);
        point2D = MobileMapping.getPixelPosition(photoProjection, depthImageCreator.DETECTOR_CRS, new OPoint3D(coordinateBounds.getMaxX(), coordinateBounds.getMinY(), coordinateBounds.getMinZ(),true));
        photoGridBounds.addXY(point2D.x, point2D.y);
        point2D = MobileMapping.getPixelPosition(photoProjection, depthImageCreator.DETECTOR_CRS, new OPoint3D(coordinateBounds.getMaxX(), coordinateBounds.getMaxY(), coordinateBounds.getMinZ(),true));
        photoGridBounds.addXY(point2D.x, point2D.y);
        point2D = MobileMapping.getPixelPosition(photoProjection, depthImageCreator.DETECTOR_CRS, new OPoint3D(coordinateBounds.getMinX(), coordinateBounds.getMinY(), coordinateBounds.getMaxZ(),true));
        photoGridBounds.addXY(point2D.x, point2D.y);
        point2D = MobileMapping.getPixelPosition(photoProjection, depthImageCreator.DETECTOR_CRS, new OPoint3D(coordinateBounds.getMinX(), coordinateBounds.getMaxY(), coordinateBounds.getMaxZ(),true));
        photoGridBounds.addXY(point2D.x, point2D.y);
        point2D = MobileMapping.getPixelPosition(photoProjection, depthImageCreator.DETECTOR_CRS, new OPoint3D(coordinateBounds.getMaxX(), coordinateBounds.getMinY(), coordinateBounds.getMaxZ(),true));
        photoGridBounds.addXY(point2D.x, point2D.y);
        point2D = MobileMapping.getPixelPosition(photoProjection, depthImageCreator.DETECTOR_CRS, new OPoint3D(coordinateBounds.getMaxX(), coordinateBounds.getMaxY(), coordinateBounds.getMaxZ(),true));
        photoGridBounds.addXY(point2D.x, point2D.y);

        int x, y;
        int x0, y0;
        // Integer half of the window size: size 3 covers x0-1 to x0+1, but size 4 covers x0-2 to
        // x0+2. That window is five wide, so with even sizes neighbouring windows overlap by one
        // pixel.
        int halfPixelSize = (int) (0.5 * depthPixelSize);
        y0 = 0;
        y = -halfPixelSize - 1;
        //The column counter is reset for each row
        x = -1;
        while (y0 < gridPointCoordinates.length) {
            if (depthImageCreator.monitorStopOrCancel()) break;
            y++;
            // y is always y0 - halfPixelSize when tested, so only rows where that difference is
            // divisible by depthPixelSize are sampled. With depthPixelSize 3 (half 1) these are rows
            // 1, 4, 7 and so on, and each window covers the row above and below. depthPixelSize must be at
            // least 1, since 0 makes the modulo throw ArithmeticException.
            if (y % depthPixelSize != 0 || y0 < 0) {
                y0++;
                continue;
            }
            x0 = 0;
            x = -halfPixelSize - 1;
            while (x0 < gridPointCoordinates[y0].length) {
                if (depthImageCreator.monitorStopOrCancel()) break;
                x++;
                // x is reset for each row, so the same columns are sampled in every row. With
                // depthPixelSize 3 these are columns 1, 4, 7 and so on.
                if (x % depthPixelSize != 0 || x0 < 0) {
                    x0++;
                    continue;
                }

                // Shells are processed outward from the camera, so a sample pixel set by a nearer
                // shell is kept. Only still empty sample pixels take values from farther points.
                if (gridPointCoordinates[y0][x0] != null) {//Already established, skip it
                    x0++;
                    continue;
                }

                int x1 = x0;
                int y1 = y0;

                //Get a 3D line representing direction from camera
                OPoint3D direction = OPoint3D.create();
                photoProjection.getDirectionWorld(0, x1, y1, direction);
                Coord3dDouble to = new Coord3dDouble(cameraPosition.getX() + direction.getX(), cameraPosition.getY() + direction.getY(), cameraPosition.getZ() + direction.getZ());
                // The ray end is formed in the camera CRS, and both ends are then transformed to
                // DETECTOR_CRS, the CRS the coordinates were fetched in. This way distances to the
                // line are measured in one system.
                OLine3D line3D = OLine3D.fromCoordinates(CRSTransform.transformCoordinate(cameraPosition, crs, depthImageCreator.DETECTOR_CRS), CRSTransform.transformCoordinate(to, crs, depthImageCreator.DETECTOR_CRS));
                List<Coord3dDouble> pointsNearLine = getCoordinatesNearLine(coordinates, line3D, clusterSize, distanceMax);
                if (pointsNearLine.isEmpty()) {
                    x0++;
                    continue;
                }

                Coord3dDouble center2 = findClusterCenter(line3D, pointsNearLine, clusterPtsMin, clusterSize);
                if (center2 == null) {
                    x0++;
                    continue;
                }

                gridPointCoordinates[y0][x0] = center2;
                depthImageCreator.updateMonitorBy(incrementSize);

                //Assign the same value to the neighboring pixels within the window
                for (int xw = (x0 - halfPixelSize); xw <= (x0 + halfPixelSize); xw++) {
                    for (int yw = (y0 - halfPixelSize); yw <= (y0 + halfPixelSize); yw++) {
                        if (yw == y0 && xw == x0) {
                            continue;
                        }
                        try {
                            if (yw < 0 || xw < 0) {
                                continue;
                            }
                            if (yw >= gridPointCoordinates.length || xw >= gridPointCoordinates[yw].length) {
                                continue;
                            }

                            // Neighbours already set by a nearer shell keep their values.
                            if (gridPointCoordinates[yw][xw] != null) {
                                continue;
                            }
                            gridPointCoordinates[yw][xw] = center2;
                            depthImageCreator.updateMonitorBy(incrementSize);
                        } catch (Exception ex) {
                            continue;
                        }
                    }
                }

                x0++;
            }
            y0++;
        }
    }

    /**
     * Retrieves point cloud coordinates in searchBounds
     * that are no more than 'tolerance' meter(s) from the given 3D line.
     */
    private static List<Coord3dDouble> getCoordinatesNearLine(List<Coord3dDouble> coordinates, OLine3D line3D, double tolerance, double length) {
        List<Coord3dDouble> result = new ArrayList<Coord3dDouble>();

        //Create spatial bounds
        SpatialBounds searchBounds = new SpatialBounds();
        searchBounds.addCoordinate(line3D.getPoint0().getCoordinate());
        // Points outside the box around the ray segment, grown by tolerance, are rejected by the
        // cheap contains3D test before the exact distance to the line is computed.
        double lineDistance = LineUtils.convertToLineDistance(line3D, length);
        searchBounds.addCoordinate(line3D.getPoint(lineDistance).getCoordinate());
        searchBounds.extendMargin(tolerance, true);

        for (Coord3dDouble coordinate : coordinates) {
            //Check if within search bounds;
            if (!searchBounds.contains3D(coordinate)) {
                continue;
            }

            //Add if within distance from the ray (the line is only one direction long, so the
            //distance is to the infinite line; the bounds above keep the part ahead of the camera)
            OPoint3D point = OPoint3D.fromCoordinate(coordinate, true);
            if (point.getDistance(line3D.getProjectionPoint(point)) <= tolerance) {
                result.add(coordinate);
            }
        }
        return result;
    }

    /**
     * Finds the cluster coordinate (centre) located nearest to the start of the 3D line.
     * Each cluster must have at least 'clusterPtsMin' points within a sphere of 'depthValue' radius.
     */
    private static Coord3dDouble findClusterCenter(OLine3D line3D, List<Coord3dDouble> coordinates, int clusterPtsMin, double depthValue) {
        // With clusterPtsMin of 0 or less, the first nearest point always yields a cluster.
        if (coordinates.isEmpty() || coordinates.size() < clusterPtsMin) {
            return null;
        }

        Coord3dDouble lineStart = line3D.getPoint0().getCoordinate();
        List<Coord3dDouble> pointsLeft = new ArrayList<Coord3dDouble>(coordinates);

        Coord3dDouble center = null; //centre coordinate within found cluster
        // Each pass removes at least the nearest point, which lies at distance 0 from itself, so
        // the loop ends. A cluster whose sphere holds fewer than clusterPtsMin points is dropped
        // and the next nearest remaining point is tried. With clusterPtsMin 3, a nearest point
        // with one neighbour is discarded along with that neighbour.
        while (!pointsLeft.isEmpty()) {
            //Find point nearest to camera, create bounds around it, and get points within distance;
            double minDistance = Double.MAX_VALUE;
            for (Coord3dDouble coordinate : pointsLeft) {
                double d = CoordinateUtils.distance3D(lineStart, coordinate);
                if (d < minDistance) {
                    minDistance = d;
                    center = coordinate;
                }
            }

            //Get points within distance;
            SpatialBounds searchBounds = SpatialBounds.fromCoordinate(center, depthValue, depthValue, depthValue);
            List<Coord3dDouble> closePoints = new ArrayList<Coord3dDouble>();
            for (Coord3dDouble coordinate : pointsLeft) {
                //Check if within search bounds;
                if (!searchBounds.contains3D(coordinate)) {
                    continue;
                }

                if (CoordinateUtils.distance3D(center, coordinate) <= depthValue) {
                    closePoints.add(coordinate);
                }
            }

            if (closePoints.size() >= clusterPtsMin) { //Condition to be fulfilled
                // The returned value is the centre computed by Utils.getCenterCoordinate over the
                // close points, not the nearest point itself.
                Coord3dDouble clusterCenter = Utils.getCenterCoordinate(closePoints);
                return clusterCenter;
            }

            pointsLeft.removeAll(closePoints);
        }

        return null;
    }


    /**
     * Fills gaps in the distance raster by triangulation and removes filled values
     * at or beyond the maximum interpolated value.
     */
    private void fillRasterGaps(double[] distanceValues, int width, int height) {

        double maxInterpolatedValue = depthImageCreator.params._maxInterpolatedValue;

        Message.print(MODULE, "Filling raster gaps.");

        //Distance image grid with gaps (no interpolated values)
        boolean[] missingValues = new boolean[distanceValues.length];
        for (int i = 0; i < distanceValues.length; i++) {
            // missingValues records which pixels had no measured distance before triangulation.
            // Only those interpolated values are then checked against maxInterpolatedValue;
            // measured distances beyond it are kept.
            if (distanceValues[i] == FeatureAttributes.MISSING_VALUE) {
                missingValues[i] = true; //no interpolated value
            } else {
                missingValues[i] = false; //existing or interpolated value
            }
        }

        //Fill surface with triangulation: Note that some filled values might be very unrealistic!
        TIN.fillGaps(5, distanceValues, width, height, missingValue, depthImageCreator.getProgressMonitor());

        //Remove values where gaps were too large
        for (int index = 0; index < distanceValues.length; index++) {
            if (depthImageCreator.monitorStopOrCancel()) {
                break;
            }
            if (!missingValues[index]) {
                continue;
            }

            double distanceValue = distanceValues[index];
            // The limit applies to the interpolated distance itself. With a limit of 30, an
            // interpolated 30.0 is removed and 29.9 is kept.
            if (distanceValue >= maxInterpolatedValue) {
                //Remove value past maxInterpolatedValue distance meters
                distanceValues[index] = missingValue;
            }
        }
    }

    /**
     * Fills in the coordinate values (CRS coordinates, chosen by user) that were not known previously.
     */
    private void fillCoordinateValues(double[] distanceValues, double[] xValues, double[] yValues, double[] zValues, PhotoHolder photoHolder, String crsToSaveCoordinates) {
        int width = photoHolder.getWidth();
        int height = photoHolder.getHeight();
        PhotoProjection photoProjection = photoHolder.getProjection();
        Coord3dDouble cameraPosition = photoHolder.getCameraPosition(null);
        String crs = photoHolder.getCameraCRS();

        for (int index = 0; index < distanceValues.length; index++) {
            if (depthImageCreator.monitorStopOrCancel()) {
                break;
            }
            // Pixels with a measured point already have coordinates from createImage and are left
            // as they are. Pixels still without a distance after gap filling stay missing.
            if (xValues[index] != missingValue) {
                continue;
            }
            if (distanceValues[index] == missingValue) {
                continue;
            }

            if (depthImageCreator.monitorStopOrCancel()) {
                break;
            }
            //Values are stored row by row
            int y = index / width;
            int x = index - (y * width);

            //Get a 3D line representing direction from camera to found 3D point.
            OPoint3D direction = OPoint3D.create();
            photoProjection.getDirectionWorld(0, x, y, direction);
            Coord3dDouble to = new Coord3dDouble(cameraPosition.getX() + direction.getX(), cameraPosition.getY() + direction.getY(), cameraPosition.getZ() + direction.getZ());
            OLine3D line3D = OLine3D.fromCoordinates(CRSTransform.transformCoordinate(cameraPosition, crs, depthImageCreator.DETECTOR_CRS), CRSTransform.transformCoordinate(to, crs, depthImageCreator.DETECTOR_CRS));
            // getPoint takes the value from convertToLineDistance, not the raw distance;
            // getCoordinatesNearLine sizes its search segment the same way.
            double lineDistance = LineUtils.convertToLineDistance(line3D, distanceValues[index]);
            OPoint3D point = line3D.getPoint(lineDistance);

            Coordinate coordinate3D = CRSTransform.transformCoordinate(point.getCoordinate(), depthImageCreator.DETECTOR_CRS, crsToSaveCoordinates);
            xValues[index] = coordinate3D.getX();
            yValues[index] = coordinate3D.getY();
            zValues[index] = coordinate3D.getZ();
        }
    }
}
