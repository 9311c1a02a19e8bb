/*
 * Converts 2D spatial data sets into 3D ones by giving objects height values, writing converted
 * objects to a target data set and objects without usable heights to a separate no-results data
 * set. convertData opens each source file through an Orbit client, builds a target and a
 * no-results model for every source model, and hands each object to one of four converters chosen
 * by the option constant: per-vertex Z, a box extruded from an area, vertical walls from line
 * segments, or vertical lines from points. The converters get Z values from resolveBaseZ,
 * resolveLowestZ or resolveHighestZ, which read a parameter map keyed by the PROPERTY_ constants.
 * Heights can come from attribute values, fixed numbers, the object's own coordinates or bounds,
 * DEM sampling, point-cloud searches around a coordinate or along a path, or a box feature
 * detector. getAttributeValues is a separate entry point that lists attribute names found in
 * candidate files.
 */
package com.torvibex.app.torvibex.tool.convert_2d_to_3d;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.dem.datatype.DEM;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Holds only static members and no static mutable fields, so calls share no state; each public
 * entry point creates, opens and closes its own client.
 */
public final class Convert2dTo3d {

    /**
     * Conversion modes for convertData. Inside the height helpers the same constants are reused as
     * selectors for selectRangeValue: OPTION_VERTEX picks the minimum, OPTION_3D_BOX the midpoint
     * and OPTION_3D_AREA the maximum of a sampled Z range.
     */
    public static final int OPTION_VERTEX = 0;
    public static final int OPTION_3D_BOX = 1;
    public static final int OPTION_3D_AREA = 2;
    public static final int OPTION_3D_LINE = 3;

    /**
     * Used as the parse default for the search radius keys, so a missing or non-numeric radius
     * becomes 0.1. The radius is used both to build metric search bounds and as a plain coordinate
     * difference in the working CRS.
     */
    public static final double DEFAULT_SEARCH_RADIUS = 0.1;

    /**
     * Keys read by resolveBaseZ for OPTION_VERTEX: an attribute name, a fixed number, a DEM
     * instance and an OPCReader for the averaged point-cloud height.
     */
    public static final String PROPERTY_ATTRIBUTE_VALUE = "attribute_value";
    public static final String PROPERTY_FIXED_HEIGHT = "fixed_height";
    public static final String PROPERTY_DEM = "dem";
    public static final String PROPERTY_POINT_CLOUD_AVERAGE = "point_cloud_average";
    /**
     * Search radius for every point-cloud lookup made through resolveBaseZ.
     */
    public static final String PROPERTY_SEARCH_RADIUS = "search_radius";

    /**
     * Keys read by resolveLowestZ. For the object Z, ground-height-free keys such as
     * OBJECT_Z_VALUE, OBJECT_CENTER and OBJECT_MIN only their presence matters; their values are
     * not read. LOWEST_POINT_CLOUD may hold an OPCReader or an I_DataSet used for box detection.
     */
    public static final String PROPERTY_LOWEST_ATTRIBUTE_VALUE = "lowest_attribute_value";
    public static final String PROPERTY_LOWEST_FIXED_HEIGHT = "lowest_fixed_height";
    public static final String PROPERTY_LOWEST_OBJECT_Z_VALUE = "lowest_object_z_value";
    public static final String PROPERTY_LOWEST_GROUND_HEIGHT = "lowest_ground_height";
    public static final String PROPERTY_LOWEST_OBJECT_CENTER = "lowest_object_center";
    public static final String PROPERTY_LOWEST_OBJECT_MIN = "lowest_object_min";
    public static final String PROPERTY_LOWEST_DEM = "lowest_dem";
    public static final String PROPERTY_LOWEST_POINT_CLOUD = "lowest_point_cloud";
    /**
     * Search radius for the lowest point-cloud lookup; resolveBaseZ does not read this key.
     */
    public static final String PROPERTY_LOWEST_SEARCH_RADIUS = "lowest_search_radius";

    /**
     * Keys read by resolveHighestZ, mirroring the lowest keys but taking maximums; there is no
     * highest counterpart of the ground-height key.
     */
    public static final String PROPERTY_HIGHEST_ATTRIBUTE_VALUE = "highest_attribute_value";
    public static final String PROPERTY_HIGHEST_FIXED_HEIGHT = "highest_fixed_height";
    public static final String PROPERTY_HIGHEST_OBJECT_Z_VALUE = "highest_object_z_value";
    public static final String PROPERTY_HIGHEST_OBJECT_CENTER = "highest_object_center";
    public static final String PROPERTY_HIGHEST_OBJECT_MAX = "highest_object_max";
    public static final String PROPERTY_HIGHEST_DEM = "highest_dem";
    public static final String PROPERTY_HIGHEST_POINT_CLOUD = "highest_point_cloud";
    public static final String PROPERTY_HIGHEST_SEARCH_RADIUS = "highest_search_radius";

    /**
     * Z used by convertVertices for a vertex whose height sources all failed; parsed with 0.0 as
     * the default.
     */
    public static final String PROPERTY_FALLBACK_VALUE = "fallback_value";

    /**
     * Returns the names of attributes whose type code is 3 through 7 across all models and
     * attribute sets of all given files, each name once, in order of first appearance. Files whose
     * data set cannot be opened are skipped. An empty array creates no client and yields an empty
     * list. On an exception the error is logged, the data set open at that moment and the client
     * are closed, and the names collected so far are returned.
     */
    public static ArrayList<String> getAttributeValues(File[] files) {
        ArrayList<String> attributeNames = new ArrayList<>();
        I_OrbitClient client = null;
        // Tracks the data set currently open so the error path can close exactly that one; it is
        // reset to null after each normal close.
        String openPath = null;
        try {
            if (files.length > 0) {
                client = OrbitClientFactory.create();
                client.open();
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    I_DataSet dataSet = client.openDataSet(file.getAbsolutePath());
                    if (dataSet != null) {
                        openPath = file.getAbsolutePath();
                        Model[] models = dataSet.getModels();
                        if (models != null && models.length > 0) {
                            for (int j = 0; j < models.length; j++) {
                                Model model = models[j];
                                ModelDefinition definition = model.getDefinition();
                                for (int h = 0; h < definition.getAttributeSetCount(); h++) {
                                    AttributeSetDefinition setDefinition = definition.getAttributeSet(h);
                                    for (int k = 0; k < setDefinition.size(); k++) {
                                        AttributeDefinition attributeDefinition = setDefinition.get(k);
                                        boolean flag = false;
                                        // Only type codes 3, 4, 5, 6 and 7 set the flag; codes 1,
                                        // 2, 8 and any other value leave the attribute out.
                                        switch (attributeDefinition.getType()) {
                                            case 1:
                                                break;
                                            case 2:
                                                break;
                                            case 3:
                                                flag = true;
                                                break;
                                            case 4:
                                                flag = true;
                                                break;
                                            case 5:
                                                flag = true;
                                                break;
                                            case 6:
                                                flag = true;
                                                break;
                                            case 7:
                                                flag = true;
                                                break;
                                            case 8:
                                                break;
                                            default:
                                                break;
                                        }
                                        if (flag) {
                                            // Duplicate names coming from several files, models or
                                            // sets are dropped with a linear contains check, which
                                            // keeps the first-seen order.
                                            if (!attributeNames.contains(attributeDefinition.getName())) {
                                                attributeNames.add(attributeDefinition.getName());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        client.closeDataSet(file.getAbsolutePath());
                        openPath = null;
                    }
                }
                // Closing happens here only on the normal path; the catch block uses closeQuietly
                // instead.
                client.close();
            }
        } catch (Exception ex) {
            Message.printError("Convert2dTo3d", ex, "Error while get attribute values.");
            closeQuietly(client, new String[]{openPath});
        }
        return attributeNames;
    }

    /**
     * Closes each non-null path, then the client, each in its own try so that one failing close
     * does not stop the remaining ones. A null client means nothing was opened and the method
     * returns at once.
     */
    private static void closeQuietly(I_OrbitClient client, String[] paths) {
        if (client == null) {
            return;
        }
        for (String path : paths) {
            try {
                if (path != null) {
                    client.closeDataSet(path);
                }
            } catch (Exception ex) {
                Message.printError("Convert2dTo3d", ex, "Error while closing data set.");
            }
        }
        try {
            client.close();
        } catch (Exception ex) {
            Message.printError("Convert2dTo3d", ex, "Error while closing client.");
        }
    }

    /**
     * Removes the temporary local CRS created by the point-cloud lookups; a null argument means
     * the source CRS was not geographic and no local CRS exists.
     */
    private static void dropLocalCRSQuietly(CRS localGeographicCRS) {
        if (localGeographicCRS == null) {
            return;
        }
        try {
            LocalGeoGraphicPlane.dropLocalCRS(localGeographicCRS, true);
        } catch (Exception ex) {
            Message.printError("Convert2dTo3d", ex, "Error while dropping local CRS.");
        }
    }

    /**
     * Reduces a collected Z range to one value: minimum for OPTION_VERTEX, midpoint for
     * OPTION_3D_BOX, maximum for OPTION_3D_AREA, and null for OPTION_3D_LINE, an unknown option or
     * an invalid range. Example with a range from 10 to 14: OPTION_VERTEX gives 10, OPTION_3D_BOX
     * gives 12, OPTION_3D_AREA gives 14.
     */
    private static Double selectRangeValue(Range range, int option) {
        if (range.isValid()) {
            if (option == OPTION_VERTEX) {
                return range.getMin();
            } else if (option == OPTION_3D_BOX) {
                double min = range.getMin();
                double max = range.getMax();
                // Midpoint written as min plus half the width; for min 10 and max 14 this gives 10
                // + 4 / 2 = 12.
                return min + (max - min) / 2.0;
            } else if (option == OPTION_3D_AREA) {
                return range.getMax();
            } else if (option == OPTION_3D_LINE) {
                return null;
            }
        }
        return null;
    }

    /**
     * Asks the DEM for the height at the coordinate, tagged with the source CRS so the DEM can
     * interpret it, and returns null when the DEM reports no valid height.
     */
    private static Double sampleDemHeight(DEM dem, String sourceCRS, Coordinate coordinate) {
        // Output holder filled by getHeightValue; its initial 0.0 is not returned when the lookup
        // is invalid.
        MDouble height = new MDouble(0.0);
        boolean valid = dem.getHeightValue(new CRSCoordinate(sourceCRS, coordinate), height, true);
        if (!valid) {
            return null;
        }
        return height.doubleValue();
    }

    /**
     * Samples the DEM at every coordinate of the path, skips positions without a valid height, and
     * lets selectRangeValue pick min, midpoint or max of the valid samples. Example: samples 3,
     * invalid, 7 give 3 for OPTION_VERTEX and 7 for OPTION_3D_AREA.
     */
    private static Double demValueOnPath(DEM dem, String sourceCRS, SPath path, int option) {
        Range range = new Range();
        CoordinateIterator iterator = path.getCoordinateIterator();
        while (iterator.hasNext()) {
            Coordinate coordinate = iterator.next();
            Double z = sampleDemHeight(dem, sourceCRS, coordinate);
            if (z != null) {
                range.add(z);
            }
        }
        return selectRangeValue(range, option);
    }

    /**
     * Collects the Z values of cloud points lying inside a square of half-width searchRadius
     * around one coordinate and reduces them with selectRangeValue. The square test runs in a
     * working CRS: the source CRS itself, or a temporary local CRS centred on the coordinate when
     * the source CRS is geographic. Returns null for a null reader, an unknown cloud CRS or any
     * exception.
     */
    private static Double pointCloudZAtCoordinate(OPCReader pointCloudReader, String sourceCRS, double searchRadius, Coordinate coordinate, int option) {
        if (pointCloudReader == null) {
            return null;
        }
        CRS localGeographicCRS = null;
        try {
            String fileName = pointCloudReader.getFileName();
            // The cloud's CRS is read from its resource descriptor via the file name; without it
            // no transform to the working CRS can be built, so the method gives up with null.
            String pointCloudCRS = DataSetCRS.getResourceCRS(pointCloudReader.getFileName());

            if (pointCloudCRS == null) {
                Message.print("Convert2dTo3d", "Failed to get CRS of pointcloud file '" + fileName + "'");
                return null;
            }

            double searchR = searchRadius;
            Range range = new Range();

            //Prepare
            String crs = sourceCRS;
            Coordinate coordCopy = coordinate.copy();
            CRS sourceCrs = CRS.getCRS(sourceCRS);
            // Distances in a geographic CRS are angles, while the radius test needs planar
            // offsets, so the coordinate is moved into a local CRS built around it.
            if (sourceCrs.isGeoGraphic()) {
                // geographic CRS: create a local coordinate system around the source point
                double lon = coordinate.getX();
                double lat = coordinate.getY();

                // The reference name embeds the longitude and latitude, so points at different
                // origins get differently named local CRSs.
                String ref = "LocalCRS:" + lon + ";" + lat;
                // The origin is passed to createLocalCRS as the longitude and latitude multiplied
                // by this constant.
                double originLng = lon * 0.017453292519943295;
                double originLat = lat * 0.017453292519943295;

                localGeographicCRS = LocalGeoGraphicPlane.createLocalCRS(ref, CRSFactory.getCRS("4326"), originLng, originLat, true);
                // From here on the working CRS is referred to by the local CRS code, turned into a
                // string for CRSTransform.
                crs = "" + localGeographicCRS.getCode();
                CRSTransform toLocal = new CRSTransform(sourceCRS, crs);
                coordCopy = toLocal.transform(coordinate);
            }

            CRSTransform transform = null;
            // CRS codes are compared as strings; when the cloud is already in the working CRS no
            // transform is created and points are used as read.
            if (!pointCloudCRS.equals(crs)) {
                transform = new CRSTransform(pointCloudCRS, crs);
            }

            double x = coordCopy.getX();
            double y = coordCopy.getY();

            // Search bounds are the working coordinate grown by searchR; they only select which
            // tiles to read, the exact filtering is the square test below.
            SpatialBounds spatialBounds = CoordinateUtils.addMetricBounds(crs, coordCopy, searchR);

            // One list is reused for all tiles and cleared before each read, so points of earlier
            // tiles are not counted again.
            CloudPointList cloudPointList = new CloudPointList(null);
            TileIndex[] tileIndexes = pointCloudReader.getTileIndexesBox2D(pointCloudCRS, crs, spatialBounds, 0.0);
            for (int l = 0; l < tileIndexes.length; l++) {
                TileIndex tileIndex = tileIndexes[l];
                cloudPointList.getList().clear();
                pointCloudReader.readTilePoints(tileIndex, ReadRequest.READ_GEOMETRY, cloudPointList);
                // Raw cast that lets the list's elements be used as CloudPoint.
                ArrayList<CloudPoint> pointList = (ArrayList<CloudPoint>) (ArrayList) cloudPointList.getList();
                for (CloudPoint point : pointList) {
                    Coord3dDouble coordinate1;
                    if (transform != null) {
                        coordinate1 = transform.transform(point.getCoordinate());
                    } else {
                        coordinate1 = point.getCoordinate();
                    }

                    // Strict comparisons on both axes make a square, not a circle, and exclude
                    // points exactly at the edge. Example with x = 100 and radius 0.1: X values
                    // strictly between 99.9 and 100.1 pass.
                    if (Math.abs(coordinate1.getX() - x) < (searchR) && Math.abs(coordinate1.getY() - y) < (searchR)) {
                        // Adds the Z of the point as read from the tile; duplicates do not change
                        // the min, midpoint or max taken later.
                        range.add(point.getCoordinate().getZ());
                    }
                }
            }

            return selectRangeValue(range, option);

        } catch (Exception ex) {
            // Errors are logged and turned into null, so callers treat them like a lookup that
            // found no height.
            Message.printError("Convert2dTo3d", ex, "Error while get Z-range with source coordinate.");
            return null;
        } finally {
            // The temporary local CRS is removed once the search ends.
            dropLocalCRSQuietly(localGeographicCRS);
        }
    }

    /**
     * Same search as pointCloudZAtCoordinate, but runs it around every vertex of the path and
     * pools all accepted Z values into one range before selectRangeValue. A single local CRS,
     * centred on the path's first vertex, is shared by all vertices when the source CRS is
     * geographic. Returns null for a null reader, an unknown cloud CRS or any exception.
     */
    private static Double pointCloudZOnPath(OPCReader pointCloudReader, String sourceCRS, double searchRadius, SPath path, int option) {
        if (pointCloudReader == null) {
            return null;
        }
        CRS localGeographicCRS = null;
        try {
            String fileName = pointCloudReader.getFileName();
            String pointCloudCRS = DataSetCRS.getResourceCRS(pointCloudReader.getFileName());

            if (pointCloudCRS == null) {
                Message.print("Convert2dTo3d", "Failed to get CRS of pointcloud file '" + fileName + "'");
                return null;
            }

            double searchR = searchRadius;
            Range range = new Range();

            //Prepare
            String crs = sourceCRS;
            // The in-place transform below acts on this copy, leaving the caller's path in the
            // source CRS for later bounds and segment calculations.
            SPath coordCopy = path.copy(true);
            CRS sourceCrs = CRS.getCRS(sourceCRS);
            if (sourceCrs.isGeoGraphic()) {
                // geographic CRS: create a local coordinate system around the first path point
                Coordinate coordinate = path.getCoordinate(0);

                double lon = coordinate.getX();
                double lat = coordinate.getY();

                String ref = "LocalCRS:" + lon + ";" + lat;
                double originLng = lon * 0.017453292519943295;
                double originLat = lat * 0.017453292519943295;

                localGeographicCRS = LocalGeoGraphicPlane.createLocalCRS(ref, CRSFactory.getCRS("4326"), originLng, originLat, true);
                crs = "" + localGeographicCRS.getCode();
                CRSTransform toLocal = new CRSTransform(sourceCRS, crs);
                // Moves every vertex of the copy into the local CRS in place.
                coordCopy.transform(toLocal, false);
            }

            CRSTransform transform = null;
            if (!pointCloudCRS.equals(crs)) {
                transform = new CRSTransform(pointCloudCRS, crs);
            }


            // Each vertex gets its own search square; points falling into squares of neighbouring
            // vertices are added more than once, which leaves min, midpoint and max unchanged.
            CoordinateIterator iterator = coordCopy.getCoordinateIterator();
            while (iterator.hasNext()) {

                Coordinate coordCopy2 = iterator.next();

                double x = coordCopy2.getX();
                double y = coordCopy2.getY();

                SpatialBounds spatialBounds = CoordinateUtils.addMetricBounds(crs, coordCopy2, searchR);

                CloudPointList cloudPointList = new CloudPointList(null);
                // Tiles are looked up and read again for every vertex, so a tile shared by several
                // vertices is read several times.
                TileIndex[] tileIndexes = pointCloudReader.getTileIndexesBox2D(pointCloudCRS, crs, spatialBounds, 0.0);
                for (int l = 0; l < tileIndexes.length; l++) {
                    TileIndex tileIndex = tileIndexes[l];
                    cloudPointList.getList().clear();
                    pointCloudReader.readTilePoints(tileIndex, ReadRequest.READ_GEOMETRY, cloudPointList);
                    ArrayList<CloudPoint> pointList = (ArrayList<CloudPoint>) (ArrayList) cloudPointList.getList();
                    for (CloudPoint point : pointList) {
                        Coord3dDouble coordinate1;
                        if (transform != null) {
                            coordinate1 = transform.transform(point.getCoordinate());
                        } else {
                            coordinate1 = point.getCoordinate();
                        }

                        if (Math.abs(coordinate1.getX() - x) < (searchR) && Math.abs(coordinate1.getY() - y) < (searchR)) {
                            range.add(point.getCoordinate().getZ());
                        }
                    }
                }
            }

            return selectRangeValue(range, option);

        } catch (Exception ex) {
            Message.printError("Convert2dTo3d", ex, "Error while get Z-range with source path.");
            return null;
        } finally {
            // Runs on both normal return and exception, so the local CRS exists only for the
            // duration of this call.
            dropLocalCRSQuietly(localGeographicCRS);
        }
    }

    /**
     * Runs the semi-automated box feature detector over the object's area and returns the Z of the
     * single coordinate of the first detected point feature; the option string passed in selects
     * what the detector returns. Returns null for a null data set, no detector, an object that is
     * not an area, no features, a non-point result, a coordinate count other than one, or an
     * exception.
     */
    private static Double detectBoxZ(I_DataSet boxResources, SpatialInformationObject sio, String sourceCRS, String option) {
        if (boxResources == null) {
            return null;
        }
        try {
            String featureType = DetectorManager.FEATURETYPE_BOX;
            String detectionMode = "semi_automated";
            FeatureDetector featureDetector = DetectorManager.getFeatureDetector(featureType, detectionMode);
            if (featureDetector == null) {
                return null;
            }

            SpatialObject spatialObject = sio.getSpatialObject();
            if (spatialObject == null || !(spatialObject instanceof SpatialArea)) {
                Message.printWarning("Convert2dTo3d", "Failed to get spatial area");
                return null;
            }
            // The detector gets a 3D copy of the area, so the source object's coordinate model
            // stays unchanged.
            SpatialObject copy = spatialObject.copy();
            copy.changeCoordinateModel(CoordinateModel.CM_3D);
            SpatialArea spatialObjectCopy = (SpatialArea) copy;

            // Starts from the default request parameters of the box feature type and adds the
            // option string under the boxdetector.option key.
            TreeMap<String, Object> params = PropertiesUtils.getRequestParameters(featureType);
            params.put("boxdetector.option", option);

            ArrayList<DetectedFeature> detectedFeatures = featureDetector.detectFeatures(detectionMode, boxResources, spatialObjectCopy, sourceCRS, params, new TreeMap<>(), null);
            if (detectedFeatures == null || detectedFeatures.size() == 0) {
                Message.printWarning("Convert2dTo3d", "Failed to detect features");
                return null;
            }

            // Only the first detected feature is used; any further features are ignored.
            DetectedFeature detectedFeature = detectedFeatures.get(0);
            SpatialInformationObject sio2 = detectedFeature.getObject();
            SpatialObject spatialObject2 = sio2.getSpatialObject();
            if (!(spatialObject2 instanceof SpatialPoint)) {
                Message.printWarning("Convert2dTo3d", "Detected feature is no spatial point");
                return null;
            }

            SpatialPoint spatialPoint = (SpatialPoint) spatialObject2;
            if (spatialPoint.getCoordinateCount() != 1) {
                Message.printWarning("Convert2dTo3d", "No detected coordinate found!");
                return null;
            }
            Coordinate coordinate = spatialPoint.getCoordinate(0);
            Message.print("Convert2dTo3d", "Detected feature from Box detector = " + coordinate.toString());

            return coordinate.getZ();

        } catch (Exception ex) {
            Message.printError("Convert2dTo3d", ex, "Error while get Z-value with Box detector.");
            return null;
        }
    }

    /**
     * Walks the attribute sets in definition order and returns the first non-null value of the
     * named attribute, parsed as a double with 0.0 as the default. Example: a stored value "12.5"
     * gives 12.5, a non-numeric text gives 0.0, and no set holding the attribute gives null.
     */
    private static Double readAttributeValue(ModelDefinition modelDefinition, SpatialInformationObject sio, String attributeName) {
        for (int i = 0; i < modelDefinition.getAttributeSetCount(); i++) {
            AttributeSetDefinition setDefinition = modelDefinition.getAttributeSet(i);
            String attributeSetName = setDefinition.getName();
            Object attributeValue = sio.getAttribute(modelDefinition, attributeSetName, attributeName);
            if (attributeValue != null) {
                return Numbers.getDouble("" + attributeValue, 0.0);
            }
        }
        return null;
    }

    /**
     * Presence test only: a key counts as set when its mapped value is not null, whatever that
     * value is.
     */
    private static boolean hasProperty(TreeMap<String, Object> parameters, String option) {
        Object object = parameters.get(option);
        if (object != null) {
            return true;
        }
        return false;
    }

    /**
     * Tries the sources in a fixed order: attribute, fixed height, DEM, lowest point cloud
     * (minimum), highest point cloud (maximum), averaged point cloud (midpoint). Each present key
     * overwrites z, so the last present key decides, even when its lookup returns null. Example:
     * with a fixed height of 5 and a DEM that has no value at the coordinate, the result is null.
     * A null result makes convertVertices use the fallback value.
     */
    private static Double resolveBaseZ(ModelDefinition modelDefinition, SpatialInformationObject sio, TreeMap<String, Object> parameters, String sourceCRS, Coordinate coordinate) {
        Double z = null;
        if (hasProperty(parameters, PROPERTY_ATTRIBUTE_VALUE)) {
            String attributeName = "" + parameters.get(PROPERTY_ATTRIBUTE_VALUE);
            z = readAttributeValue(modelDefinition, sio, attributeName);
        }
        if (hasProperty(parameters, PROPERTY_FIXED_HEIGHT)) {
            // A fixed height that does not parse becomes 0.0.
            z = Numbers.getDouble("" + parameters.get(PROPERTY_FIXED_HEIGHT), 0.0);
        }
        if (hasProperty(parameters, PROPERTY_DEM)) {
            DEM dem = (DEM) parameters.get(PROPERTY_DEM);
            z = sampleDemHeight(dem, sourceCRS, coordinate);
        }

        // The OPCReader stored under the lowest key is used here with PROPERTY_SEARCH_RADIUS and
        // OPTION_VERTEX, so the lowest point found in the square becomes the height; a value that
        // is not an OPCReader leaves z unchanged.
        if (hasProperty(parameters, PROPERTY_LOWEST_POINT_CLOUD)) {
            Object pointCloudResources = parameters.get(PROPERTY_LOWEST_POINT_CLOUD);
            if (pointCloudResources instanceof OPCReader) {
                // A missing radius key turns into the text "null" through the concatenation, which
                // is then parsed with DEFAULT_SEARCH_RADIUS as the default.
                double searchRadius = Numbers.getDouble("" + parameters.get(PROPERTY_SEARCH_RADIUS), DEFAULT_SEARCH_RADIUS);
                z = pointCloudZAtCoordinate((OPCReader) pointCloudResources, sourceCRS, searchRadius, coordinate, OPTION_VERTEX);
            }
        }

        if (hasProperty(parameters, PROPERTY_HIGHEST_POINT_CLOUD)) {
            Object pointCloudResources = parameters.get(PROPERTY_HIGHEST_POINT_CLOUD);
            if (pointCloudResources instanceof OPCReader) {
                double searchRadius = Numbers.getDouble("" + parameters.get(PROPERTY_SEARCH_RADIUS), DEFAULT_SEARCH_RADIUS);
                z = pointCloudZAtCoordinate((OPCReader) pointCloudResources, sourceCRS, searchRadius, coordinate, OPTION_3D_AREA);
            }
        }

        // The midpoint of the Z values found around the coordinate becomes the height; the value
        // is cast to OPCReader without a type check.
        if (hasProperty(parameters, PROPERTY_POINT_CLOUD_AVERAGE)) {
            Object cloudToUse = parameters.get(PROPERTY_POINT_CLOUD_AVERAGE);
            double searchRadius = Numbers.getDouble("" + parameters.get(PROPERTY_SEARCH_RADIUS), DEFAULT_SEARCH_RADIUS);
            z = pointCloudZAtCoordinate((OPCReader) cloudToUse, sourceCRS, searchRadius, coordinate, OPTION_3D_BOX);
        }

        return z;
    }

    /**
     * Resolves the bottom height with the same last-present-key-wins rule, in this order:
     * attribute, fixed height, object Z, ground height, object bounds centre, object bounds
     * minimum, DEM, point cloud or box detector. The coordinate is the object's point of interest;
     * path is given only by convertToBoxArea and is null for walls and vertical lines. With a path
     * the DEM and point-cloud lookups take the minimum along the path, without one they sample
     * just the coordinate.
     */
    private static Double resolveLowestZ(ModelDefinition modelDefinition, SpatialInformationObject sio, TreeMap<String, Object> parameters, String sourceCRS, Coordinate coordinate, SPath path) {
        Double z = null;
        if (hasProperty(parameters, PROPERTY_LOWEST_ATTRIBUTE_VALUE)) {
            String attributeName = "" + parameters.get(PROPERTY_LOWEST_ATTRIBUTE_VALUE);
            z = readAttributeValue(modelDefinition, sio, attributeName);
        }
        if (hasProperty(parameters, PROPERTY_LOWEST_FIXED_HEIGHT)) {
            z = Numbers.getDouble("" + parameters.get(PROPERTY_LOWEST_FIXED_HEIGHT), 0.0);
        }
        // The Z of the given coordinate is used; for box conversion that is the Z of the area's 3D
        // bounds centre.
        if (hasProperty(parameters, PROPERTY_LOWEST_OBJECT_Z_VALUE)) {
            z = coordinate.getZ();
        }
        if (hasProperty(parameters, PROPERTY_LOWEST_GROUND_HEIGHT)) {
            z = Numbers.getDouble("" + parameters.get(PROPERTY_LOWEST_GROUND_HEIGHT), 0.0);
        }

        // Bounds are rebuilt from the full path and their centre Z taken; for a flat path this
        // equals the path's single Z.
        if (hasProperty(parameters, PROPERTY_LOWEST_OBJECT_CENTER)) {
            SpatialBounds spatialBounds = new SpatialBounds();
            path.addBounds(spatialBounds);
            z = spatialBounds.getCenterZ();
        }
        if (hasProperty(parameters, PROPERTY_LOWEST_OBJECT_MIN)) {
            SpatialBounds spatialBounds = new SpatialBounds();
            path.addBounds(spatialBounds);
            z = spatialBounds.getMinZ();
        }

        // Here OPTION_VERTEX acts as the minimum selector, so the lowest valid DEM sample along
        // the path wins.
        if (hasProperty(parameters, PROPERTY_LOWEST_DEM)) {
            DEM dem = (DEM) parameters.get(PROPERTY_LOWEST_DEM);
            if (path == null) {
                z = sampleDemHeight(dem, sourceCRS, coordinate);
            } else {
                z = demValueOnPath(dem, sourceCRS, path, OPTION_VERTEX);
            }
        }
        if (hasProperty(parameters, PROPERTY_LOWEST_POINT_CLOUD)) {
            Object pointCloudResources = parameters.get(PROPERTY_LOWEST_POINT_CLOUD);
            if (pointCloudResources instanceof OPCReader) {

                OPCReader pointCloudReader = (OPCReader) pointCloudResources;

                // Reads the lowest-specific radius key, falling back to DEFAULT_SEARCH_RADIUS when
                // it is missing or non-numeric.
                double searchRadius = Numbers.getDouble("" + parameters.get(PROPERTY_LOWEST_SEARCH_RADIUS), DEFAULT_SEARCH_RADIUS);
                if (path == null) {
                    z = pointCloudZAtCoordinate(pointCloudReader, sourceCRS, searchRadius, coordinate, OPTION_VERTEX);
                } else {
                    z = pointCloudZOnPath(pointCloudReader, sourceCRS, searchRadius, path, OPTION_VERTEX);
                }

            } else if (pointCloudResources instanceof I_DataSet) {
                // A data set under the lowest point-cloud key switches to the box detector, asked
                // for the bottom coordinate of the object's area.
                I_DataSet boxResources = (I_DataSet) pointCloudResources;
                z = detectBoxZ(boxResources, sio, sourceCRS, "get_bottom_coord");
            }
        }


        return z;
    }

    /**
     * Mirror of resolveLowestZ for the top height: the same last-present-key-wins rule, maximum
     * instead of minimum for bounds, DEM and point cloud, and the box detector asked for the top
     * coordinate. Order: attribute, fixed height, object Z, bounds centre, bounds maximum, DEM,
     * point cloud or box detector.
     */
    private static Double resolveHighestZ(ModelDefinition modelDefinition, SpatialInformationObject sio, TreeMap<String, Object> parameters, String sourceCRS, Coordinate coordinate, SPath path) {
        Double z = null;
        if (hasProperty(parameters, PROPERTY_HIGHEST_ATTRIBUTE_VALUE)) {
            String attributeName = "" + parameters.get(PROPERTY_HIGHEST_ATTRIBUTE_VALUE);
            z = readAttributeValue(modelDefinition, sio, attributeName);
        }
        if (hasProperty(parameters, PROPERTY_HIGHEST_FIXED_HEIGHT)) {
            z = Numbers.getDouble("" + parameters.get(PROPERTY_HIGHEST_FIXED_HEIGHT), 0.0);
        }
        if (hasProperty(parameters, PROPERTY_HIGHEST_OBJECT_Z_VALUE)) {
            z = coordinate.getZ();
        }

        if (hasProperty(parameters, PROPERTY_HIGHEST_OBJECT_CENTER)) {
            SpatialBounds spatialBounds = new SpatialBounds();
            path.addBounds(spatialBounds);
            z = spatialBounds.getCenterZ();
        }
        // Bounds maximum Z of the path; for a flat 2D-derived path this equals the minimum, which
        // isValidZRange later rejects if both ends use it.
        if (hasProperty(parameters, PROPERTY_HIGHEST_OBJECT_MAX)) {
            SpatialBounds spatialBounds = new SpatialBounds();
            path.addBounds(spatialBounds);
            z = spatialBounds.getMaxZ();
        }


        if (hasProperty(parameters, PROPERTY_HIGHEST_DEM)) {
            DEM dem = (DEM) parameters.get(PROPERTY_HIGHEST_DEM);
            if (path == null) {
                z = sampleDemHeight(dem, sourceCRS, coordinate);
            } else {
                // OPTION_3D_AREA makes selectRangeValue return the highest valid DEM sample along
                // the path.
                z = demValueOnPath(dem, sourceCRS, path, OPTION_3D_AREA);
            }
        }
        if (hasProperty(parameters, PROPERTY_HIGHEST_POINT_CLOUD)) {
            Object pointCloudResources = parameters.get(PROPERTY_HIGHEST_POINT_CLOUD);
            if (pointCloudResources instanceof OPCReader) {

                OPCReader pointCloudReader = (OPCReader) pointCloudResources;

                // Uses the highest-specific radius key with the same default as the other lookups.
                double searchRadius = Numbers.getDouble("" + parameters.get(PROPERTY_HIGHEST_SEARCH_RADIUS), DEFAULT_SEARCH_RADIUS);
                if (path == null) {
                    z = pointCloudZAtCoordinate(pointCloudReader, sourceCRS, searchRadius, coordinate, OPTION_3D_AREA);
                } else {
                    z = pointCloudZOnPath(pointCloudReader, sourceCRS, searchRadius, path, OPTION_3D_AREA);
                }

            } else if (pointCloudResources instanceof I_DataSet) {
                // A data set under the highest point-cloud key asks the box detector for the top
                // coordinate instead.
                I_DataSet boxResources = (I_DataSet) pointCloudResources;
                z = detectBoxZ(boxResources, sio, sourceCRS, "get_top_coord");
            }
        }

        return z;
    }

    /**
     * Accepts a Z range only when both ends exist and lowest is strictly below highest; each
     * rejection is logged with its reason. Examples: null/5 and 3/3 and 5/2 are rejected, 2/5 is
     * accepted.
     */
    private static boolean isValidZRange(Double lowest, Double highest, long sourceObjectID) {
        if (lowest == null || highest == null) {
            Message.printWarning("Convert2dTo3d", "No Z values! (source object id = " + sourceObjectID + ")");
            return false;
        } else if (lowest.doubleValue() == highest.doubleValue()) {
            Message.printWarning("Convert2dTo3d", "Same Z values! (" + lowest + "/" + highest + ")");
            return false;
        } else if (lowest > highest) {
            Message.printWarning("Convert2dTo3d", "Highest Z value is smaller then lowest Z value! (" + lowest + "/" + highest + ")");
            return false;
        }
        return true;
    }

    /**
     * A missing key becomes the text "null" through the concatenation, which then parses to the
     * 0.0 default.
     */
    private static Double getFallbackValue(TreeMap<String, Object> parameters) {
        return Numbers.getDouble("" + parameters.get(Convert2dTo3d.PROPERTY_FALLBACK_VALUE), 0.0);
    }

    /**
     * Gives every vertex a Z from resolveBaseZ and rebuilds the point, line or area in 3D with the
     * same part structure and attributes. A vertex without Z gets the fallback value and is also
     * reported on its own as a negative point result. The returned list holds zero or more
     * negative points followed by one positive object; the 0L object ids are placeholders that
     * convertData replaces. Example: a three-vertex line with one unresolvable vertex yields one
     * negative point and one 3D line with three vertices.
     */
    private static ArrayList<Convert2dTo3DResult> convertVertices(ModelDefinition modelDefinition, String sourceCRS, SpatialInformationObject sio, TreeMap<String, Object> parameters) {
        ArrayList<Convert2dTo3DResult> results = new ArrayList<>();
        SpatialObject spatialObject = sio.getSpatialObject();

        if (spatialObject instanceof SpatialPoint) {
            ArrayList<Coord3dDouble> vertices = new ArrayList<>();
            CoordinateIterator iterator = spatialObject.getCoordinateIterator();
            while (iterator.hasNext()) {
                Coordinate coordinate = iterator.next();
                Double z = resolveBaseZ(modelDefinition, sio, parameters, sourceCRS, coordinate);
                if (z == null) {
                    Message.printWarning("Convert2dTo3d", "No Z value! (source object id = " + sio.getObjectId() + ")");
                    // Using the fallback keeps the converted geometry's vertex count equal to the
                    // source's.
                    z = getFallbackValue(parameters);
                    //A point with no third dimension => add the point to the "no-results"-table
                    SpatialPoint negpoint = new SpatialPoint(modelDefinition.getCoordinateModel(), new Coordinate[]{coordinate});
                    SpatialInformationObject negativeSio = new SpatialInformationObject(0L, negpoint, sio.listAttributeSets());
                    results.add(new Convert2dTo3DResult(false, negativeSio));
                }
                Coord3dDouble coord = new Coord3dDouble(coordinate.getX(), coordinate.getY(), z);
                vertices.add(coord);
            }
            //accept multipoint to be converted
            SpatialPoint point = new SpatialPoint(CoordinateModel.CM_3D, vertices.toArray(new Coordinate[0]));

            SpatialInformationObject newSio = new SpatialInformationObject(0L, point, sio.listAttributeSets());
            results.add(new Convert2dTo3DResult(true, newSio));

        } else {

            ArrayList<SPart> paths = new ArrayList<>();
            // Parts are converted one by one so multi-part lines and areas keep their part
            // boundaries.
            SPath path = spatialObject.getPath();
            for (int i = 0; i < path.getPartCount(); i++) {
                SPart part = path.getPart(i);

                ArrayList<Coord3dDouble> vertices = new ArrayList<>();
                CoordinateIterator iterator = part.getCoordinateIterator();
                while (iterator.hasNext()) {
                    Coordinate coordinate = iterator.next();
                    Double z = resolveBaseZ(modelDefinition, sio, parameters, sourceCRS, coordinate);
                    if (z == null) {
                        Message.printWarning("Convert2dTo3d", "No Z value! (source object id = " + sio.getObjectId() + ")");
                        z = getFallbackValue(parameters);
                        //A vertex with no third dimension => add it as point to the "no-results"-table
                        SpatialPoint negpoint = new SpatialPoint(modelDefinition.getCoordinateModel(), new Coordinate[]{coordinate});
                        SpatialInformationObject negativeSio = new SpatialInformationObject(0L, negpoint, sio.listAttributeSets());
                        results.add(new Convert2dTo3DResult(false, negativeSio));
                    }
                    Coord3dDouble coord = new Coord3dDouble(coordinate.getX(), coordinate.getY(), z);
                    vertices.add(coord);
                }
                if (spatialObject instanceof SpatialLine) {
                    SPart p = new SPart(CoordinateModel.CM_3D);
                    for (int j = 0; j < vertices.size(); j++) {
                        // The first vertex of each part starts the part and every later one
                        // extends it.
                        if (p.isEmpty()) {
                            p.moveTo(vertices.get(j));
                        } else {
                            p.lineTo(vertices.get(j));
                        }
                    }
                    paths.add(p);
                } else if (spatialObject instanceof SpatialArea) {
                    SPart p = new SPart(CoordinateModel.CM_3D);
                    for (int j = 0; j < vertices.size(); j++) {
                        if (p.isEmpty()) {
                            p.moveTo(vertices.get(j));
                        } else {
                            p.lineTo(vertices.get(j));
                        }
                    }
                    // Area parts are closed after their last vertex, giving 3D rings.
                    p.close();
                    paths.add(p);
                }
            }

            // The source path is no longer needed, so the variable now holds the new 3D path
            // assembled from the converted parts.
            path = new SPath(CoordinateModel.CM_3D);
            for (int i = 0; i < paths.size(); i++) {
                path.addPart(paths.get(i));
            }
            // Only lines and areas produce a positive result in this branch; other geometry types
            // leave just their negative points, if any.
            if (spatialObject instanceof SpatialLine) {
                SpatialLine spatialArea = new SpatialLine(path);
                SpatialInformationObject newSio = new SpatialInformationObject(0L, spatialArea, sio.listAttributeSets());
                results.add(new Convert2dTo3DResult(true, newSio));
            } else if (spatialObject instanceof SpatialArea) {
                SpatialArea spatialArea = new SpatialArea(path);
                SpatialInformationObject newSio = new SpatialInformationObject(0L, spatialArea, sio.listAttributeSets());
                results.add(new Convert2dTo3DResult(true, newSio));
            }
        }

        return results;
    }

    /**
     * Extrudes an area into a closed 3D box between one lowest and one highest Z: a bottom face, a
     * top face and one vertical wall per boundary segment, all as parts of a single area. Heights
     * are resolved once per object, using the centre of the area's bounds as the coordinate and
     * the area path for path-based sources. An invalid Z range sends a copy of the source object
     * to the no-results side; objects that are not areas produce an empty list and are written
     * nowhere.
     */
    private static ArrayList<Convert2dTo3DResult> convertToBoxArea(ModelDefinition modelDefinition, String sourceCRS, SpatialInformationObject sio, TreeMap<String, Object> parameters) {
        ArrayList<Convert2dTo3DResult> results = new ArrayList<>();
        SpatialObject spatialObject = sio.getSpatialObject();

        if (spatialObject instanceof SpatialArea) {
            SpatialArea spatialArea = (SpatialArea) spatialObject;
            Coordinate coordinate = spatialArea.getBounds().getCenter3D();
            SPath path = spatialArea.getPath();
            Double lowest = resolveLowestZ(modelDefinition, sio, parameters, sourceCRS, coordinate, path);
            Double highest = resolveHighestZ(modelDefinition, sio, parameters, sourceCRS, coordinate, path);
            if (isValidZRange(lowest, highest, sio.getObjectId())) {
                ArrayList<SPath> walls = new ArrayList<>();
                ArrayList<Coord3dDouble> coordsTop = new ArrayList<>();
                ArrayList<Coord3dDouble> coordsBottom = new ArrayList<>();

                LineSegment[] segments = LineSegmentIterator.getPathSegments(path);
                for (int j = 0; j < segments.length; j++) {
                    LineSegment segment = segments[j];
                    Coordinate coord1 = segment.getPoint0();
                    Coordinate coord2 = segment.getPoint1();

                    // c1 and c3 are the segment's start and end at the bottom, c2 and c4 the same
                    // positions at the top. Example: segment (0,0)-(10,0) with Z 2 to 5 gives c1
                    // (0,0,2), c2 (0,0,5), c3 (10,0,2), c4 (10,0,5).
                    Coord3dDouble c1 = new Coord3dDouble(coord1.getX(), coord1.getY(), lowest);
                    Coord3dDouble c2 = new Coord3dDouble(coord1.getX(), coord1.getY(), highest);
                    Coord3dDouble c3 = new Coord3dDouble(coord2.getX(), coord2.getY(), lowest);
                    Coord3dDouble c4 = new Coord3dDouble(coord2.getX(), coord2.getY(), highest);

                    //create wall
                    SPath p = new SPath(CoordinateModel.CM_3D);
                    // The wall is traced bottom-start, top-start, top-end, bottom-end and then
                    // closed, so consecutive corners share an edge.
                    p.moveTo(c1);
                    p.lineTo(c2);
                    p.lineTo(c4);
                    p.lineTo(c3);
                    p.close();
                    walls.add(p);

                    // Each segment contributes only its start point to the bottom and top faces;
                    // adding its end too would repeat every shared corner.
                    coordsBottom.add(c1);
                    coordsTop.add(c2);

                    //close area
                    if (segments.length - 1 == j) {
                        // The last segment also contributes its end point, so n segments give n +
                        // 1 face coordinates.
                        coordsBottom.add(c3);
                        coordsTop.add(c4);
                    }
                }

                //create bottom and top-side
                SPath sideBottom = new SPath(CoordinateModel.CM_3D);
                for (int j = 0; j < coordsBottom.size(); j++) {
                    if (sideBottom.isEmpty()) {
                        sideBottom.moveTo(coordsBottom.get(j));
                    } else {
                        sideBottom.lineTo(coordsBottom.get(j));
                    }
                }
                // Closing adds the edge from the last face coordinate back to the first.
                sideBottom.close();
                SPath sideTop = new SPath(CoordinateModel.CM_3D);
                for (int j = 0; j < coordsTop.size(); j++) {
                    if (sideTop.isEmpty()) {
                        sideTop.moveTo(coordsTop.get(j));
                    } else {
                        sideTop.lineTo(coordsTop.get(j));
                    }
                }
                sideTop.close();

                //assemble
                SPath sidePath = new SPath(CoordinateModel.CM_3D);
                // Parts are stored as bottom, top and then the walls in segment order.
                sidePath.addParts(sideBottom);
                sidePath.addParts(sideTop);
                for (int j = 0; j < walls.size(); j++) {
                    sidePath.addParts(walls.get(j));

                }
                SpatialArea spatialAreaNew = new SpatialArea(sidePath);
                SpatialInformationObject newSio = new SpatialInformationObject(0L, spatialAreaNew, sio.listAttributeSets());
                results.add(new Convert2dTo3DResult(true, newSio));
            } else {
                // The copied source object keeps its original 2D geometry, which fits the
                // no-results model built as a copy of the source definition.
                results.add(new Convert2dTo3DResult(false, sio.copy(true)));
            }
        }
        return results;
    }

    /**
     * Turns every segment of a line into its own vertical quadrilateral, resolving lowest and
     * highest Z separately at both segment ends, so a wall can slope when the heights differ. A
     * line with n segments yields n positive objects. If any end has an invalid Z range, the walls
     * already built are discarded and only a copy of the source line is returned as a negative
     * result; objects that are not lines give an empty list.
     */
    private static ArrayList<Convert2dTo3DResult> convertLinesToWalls(ModelDefinition modelDefinition, String sourceCRS, SpatialInformationObject sio, TreeMap<String, Object> parameters) {
        ArrayList<Convert2dTo3DResult> results = new ArrayList<>();

        SpatialObject spatialObject = sio.getSpatialObject();
        if (spatialObject instanceof SpatialLine) {
            SpatialLine spatialLine = (SpatialLine) spatialObject;
            SPath path = spatialLine.getPath();
            LineSegment[] segments = LineSegmentIterator.getPathSegments(path);
            for (int j = 0; j < segments.length; j++) {
                LineSegment segment = segments[j];
                Coordinate coord1 = segment.getPoint0();
                Coordinate coord2 = segment.getPoint1();

                // A null path makes the DEM and point-cloud lookups sample only this endpoint.
                Double lowest1 = resolveLowestZ(modelDefinition, sio, parameters, sourceCRS, coord1, null);
                Double highest1 = resolveHighestZ(modelDefinition, sio, parameters, sourceCRS, coord1, null);
                if (!isValidZRange(lowest1, highest1, sio.getObjectId())) {
                    // Clearing drops earlier walls, so a line is either converted completely or
                    // written whole to the no-results side.
                    results.clear();
                    results.add(new Convert2dTo3DResult(false, sio.copy(true)));
                    return results;
                }

                // Ends shared by consecutive segments are resolved twice, once as an end and once
                // as the next start.
                Double lowest2 = resolveLowestZ(modelDefinition, sio, parameters, sourceCRS, coord2, null);
                Double highest2 = resolveHighestZ(modelDefinition, sio, parameters, sourceCRS, coord2, null);
                if (!isValidZRange(lowest2, highest2, sio.getObjectId())) {
                    results.clear();
                    results.add(new Convert2dTo3DResult(false, sio.copy(true)));
                    return results;
                }

                Coord3dDouble c1 = new Coord3dDouble(coord1.getX(), coord1.getY(), lowest1);
                Coord3dDouble c2 = new Coord3dDouble(coord1.getX(), coord1.getY(), highest1);
                Coord3dDouble c3 = new Coord3dDouble(coord2.getX(), coord2.getY(), lowest2);
                Coord3dDouble c4 = new Coord3dDouble(coord2.getX(), coord2.getY(), highest2);

                // Overwriting the path variable is harmless here, since the segments array was
                // computed before the loop.
                path = new SPath(CoordinateModel.CM_3D);
                path.moveTo(c1);
                path.lineTo(c2);
                path.lineTo(c4);
                path.lineTo(c3);
                path.close();

                // Each wall becomes its own area object carrying the source attributes.
                SpatialArea spatialAreaNew = new SpatialArea(path);
                SpatialInformationObject newSio = new SpatialInformationObject(0L, spatialAreaNew, sio.listAttributeSets());
                results.add(new Convert2dTo3DResult(true, newSio));
            }
        }
        return results;
    }

    /**
     * Turns every coordinate of a point or multipoint into a vertical two-vertex line from its
     * lowest to its highest Z. Any coordinate with an invalid range discards the lines built so
     * far and returns only a copy of the source object as a negative result; objects that are not
     * points give an empty list.
     */
    private static ArrayList<Convert2dTo3DResult> convertPointsToLines(ModelDefinition modelDefinition, String sourceCRS, SpatialInformationObject sio, TreeMap<String, Object> parameters) {
        ArrayList<Convert2dTo3DResult> results = new ArrayList<>();

        SpatialObject spatialObject = sio.getSpatialObject();
        if (spatialObject instanceof SpatialPoint) {
            SpatialPoint spatialPoint = (SpatialPoint) spatialObject;

            for (int i = 0; i < spatialPoint.getCoordinateCount(); i++) {
                Coordinate coordinate = spatialPoint.getCoordinate(i);

                Double lowest = resolveLowestZ(modelDefinition, sio, parameters, sourceCRS, coordinate, null);
                Double highest = resolveHighestZ(modelDefinition, sio, parameters, sourceCRS, coordinate, null);
                if (!isValidZRange(lowest, highest, sio.getObjectId())) {
                    results.clear();
                    results.add(new Convert2dTo3DResult(false, sio.copy(true)));
                    return results;
                }

                Coord3dDouble c1 = new Coord3dDouble(coordinate.getX(), coordinate.getY(), lowest);
                Coord3dDouble c2 = new Coord3dDouble(coordinate.getX(), coordinate.getY(), highest);

                // The path is left open, giving a line from the bottom vertex to the top vertex at
                // the same X and Y.
                SPath path = new SPath(CoordinateModel.CM_3D);
                path.moveTo(c1);
                path.lineTo(c2);

                SpatialLine spatialLine = new SpatialLine(path);
                SpatialInformationObject newSio = new SpatialInformationObject(0L, spatialLine, sio.listAttributeSets());
                results.add(new Convert2dTo3DResult(true, newSio));
            }
        }
        return results;
    }

    /**
     * For each file triple it opens the source, requires a source CRS, builds a target and a
     * no-results model per source model, converts every object with the converter chosen by
     * option, saves the target and, when it holds objects, the no-results data set, then writes
     * .ord descriptors and copies the .olg file when the source has them. Returns true when the
     * file loop ends, including after cancellation; on an exception it logs, closes the current
     * file's data sets and the client, and returns false.
     */
    public static boolean convertData(UIFDesktop desktop, Convert2dTo3DFiles[] listFiles, int option, TreeMap<String, Object> parameters, ProgressMonitor progressMonitor) throws Exception {
        I_OrbitClient client = null;
        // Updated for every file so the error path closes the target, no-results and source data
        // sets of the file being processed.
        String[] openPaths = new String[0];
        try {
            client = OrbitClientFactory.create();
            client.open();

            for (int i = 0; i < listFiles.length; i++) {
                Convert2dTo3DFiles files = listFiles[i];
                File fileSource = files.getSourceFile();
                File fileTarget = files.getTargetFileWithResults();
                File fileNoResults = files.getTargetFileWithNoResults();
                openPaths = new String[]{fileTarget.getAbsolutePath(), fileNoResults.getAbsolutePath(), fileSource.getAbsolutePath()};

                I_DataSet sourceDataSet;
                // A source that cannot be opened is skipped without a message and nothing is
                // written for it.
                if ((sourceDataSet = client.openDataSet(fileSource.getAbsolutePath())) != null) {

                    String sourceCRS = sourceDataSet.getDataSetDescription().getCRS();
                    // Without a source CRS the height lookups and the descriptors cannot be
                    // handled, so the file is skipped after an error message.
                    if (sourceCRS != null) {

                        Model[] sourceModels = sourceDataSet.getModels();

                        ArrayList<Model> targetModels = new ArrayList<>();
                        ArrayList<Model> targetWithNoResultsModels = new ArrayList<>();
                        if (sourceModels != null && sourceModels.length > 0) {
                            for (int j = 0; j < sourceModels.length; j++) {
                                Model sourceModel = sourceModels[j];

                                //create model with results
                                ModelDefinition modelDefinition = null;
                                ModelDefinition sourceModelDefinition = sourceModel.getDefinition();
                                // Every target definition keeps the source model's id, name and
                                // attribute sets with a 3D coordinate model; OPTION_VERTEX also
                                // keeps the spatial type and geometry, the other options set fixed
                                // codes because their output geometry differs from the input.
                                if (option == OPTION_VERTEX) {
                                    //keep all
                                    modelDefinition = ModelDefinition.create(sourceModelDefinition.getId(), sourceModelDefinition.getName(),
                                            CoordinateModel.CM_3D, sourceModelDefinition.getSpatialObjectType(), sourceModelDefinition.getSpatialGeometry(),
                                            sourceModelDefinition.listAttributeSets());
                                } else if (option == OPTION_3D_BOX) {
                                    //New spatial object type
                                    modelDefinition = ModelDefinition.create(sourceModelDefinition.getId(), sourceModelDefinition.getName(),
                                            CoordinateModel.CM_3D, 6, 2,
                                            sourceModelDefinition.listAttributeSets());
                                } else if (option == OPTION_3D_AREA) {
                                    //New spatial object type
                                    modelDefinition = ModelDefinition.create(sourceModelDefinition.getId(), sourceModelDefinition.getName(),
                                            CoordinateModel.CM_3D, 6, 2,
                                            sourceModelDefinition.listAttributeSets());
                                } else if (option == OPTION_3D_LINE) {
                                    //New spatial object type
                                    modelDefinition = ModelDefinition.create(sourceModelDefinition.getId(), sourceModelDefinition.getName(),
                                            CoordinateModel.CM_3D, 5, 1,
                                            sourceModelDefinition.listAttributeSets());
                                }
                                Model targetModel = Model.create(modelDefinition);

                                //create model with no results
                                ModelDefinition noResultsModelDefinition = null;
                                // For OPTION_VERTEX the negatives are single vertices, so the
                                // no-results model uses the source coordinate model with fixed
                                // type codes; the other options store unchanged source objects, so
                                // a copy of the source definition fits.
                                if (option == OPTION_VERTEX) {
                                    AttributeSetDefinition[] attributeSetDefinitions = sourceModelDefinition.listAttributeSets();
                                    noResultsModelDefinition = ModelDefinition.create(sourceModelDefinition.getId(), sourceModelDefinition.getName(),
                                            sourceModelDefinition.getCoordinateModel(), 1, 0,
                                            attributeSetDefinitions);
                                } else if (option == OPTION_3D_BOX) {
                                    //original model definition
                                    noResultsModelDefinition = sourceModelDefinition.copy();
                                } else if (option == OPTION_3D_AREA) {
                                    //original model definition
                                    noResultsModelDefinition = sourceModelDefinition.copy();
                                } else if (option == OPTION_3D_LINE) {
                                    //original model definition
                                    noResultsModelDefinition = sourceModelDefinition.copy();
                                }
                                Model targetModelNoResults = Model.create(noResultsModelDefinition);

                                // Ids restart at 0 for every model and run independently in the
                                // target and no-results models, so both hold consecutive ids.
                                long objectId = 0; //first objectId starts with 0
                                long objectIdNoResults = 0; //first objectId starts with 0

                                int objectCount = sourceModel.getObjectCount();
                                if (progressMonitor != null) {
                                    // The progress range is set per model, so a multi-model file
                                    // restarts progress at 0 for each model.
                                    progressMonitor.newTask("Converting...", 0.0, objectCount);
                                }
                                for (int k = 0; k < objectCount; k++) {

                                    // Cancellation is checked before each object; the partly
                                    // filled models are still added and saved below.
                                    if (progressMonitor != null && progressMonitor.shouldCancel()) {
                                        //operation was canceled
                                        break;
                                    }

                                    if (progressMonitor != null) {
                                        progressMonitor.positionWithMessage(k, "Converting " + (k + 1) + "/" + objectCount + " object(s)");
                                    }

                                    //get object in store to get the geometry
                                    SpatialInformationObject sio = sourceModel.getObject(k);

                                    if (option == OPTION_VERTEX) {
                                        // Converters get the source definition, needed for
                                        // attribute lookups and for the coordinate model of
                                        // negative points.
                                        ArrayList<Convert2dTo3DResult> newSios = convertVertices(sourceModelDefinition, sourceCRS, sio, parameters);
                                        for (int l = 0; l < newSios.size(); l++) {
                                            Convert2dTo3DResult newSio = newSios.get(l);
                                            SpatialInformationObject singleSio = newSio.getSio();
                                            if (newSio.hasResults()) {
                                                // Replaces the 0L placeholder with the next target
                                                // id before the object is stored.
                                                singleSio.setObjectId(objectId);
                                                targetModel.addNewObject(singleSio, true); //NEW object
                                                objectId++;
                                            } else {
                                                singleSio.setObjectId(objectIdNoResults);
                                                targetModelNoResults.addNewObject(singleSio, true); //NEW object
                                                objectIdNoResults++;
                                            }
                                        }
                                    } else if (option == OPTION_3D_BOX) {
                                        ArrayList<Convert2dTo3DResult> newSios = convertToBoxArea(sourceModelDefinition, sourceCRS, sio, parameters);
                                        for (int l = 0; l < newSios.size(); l++) {
                                            Convert2dTo3DResult newSio = newSios.get(l);
                                            SpatialInformationObject singleSio = newSio.getSio();
                                            if (newSio.hasResults()) {
                                                singleSio.setObjectId(objectId);
                                                targetModel.addNewObject(singleSio, true); //NEW object
                                                objectId++;
                                            } else {
                                                singleSio.setObjectId(objectIdNoResults);
                                                targetModelNoResults.addNewObject(singleSio, true); //NEW object
                                                objectIdNoResults++;
                                            }
                                        }
                                    } else if (option == OPTION_3D_AREA) {
                                        ArrayList<Convert2dTo3DResult> newSios = convertLinesToWalls(sourceModelDefinition, sourceCRS, sio, parameters);
                                        for (int l = 0; l < newSios.size(); l++) {
                                            Convert2dTo3DResult newSio = newSios.get(l);
                                            SpatialInformationObject singleSio = newSio.getSio();
                                            if (newSio.hasResults()) {
                                                singleSio.setObjectId(objectId);
                                                targetModel.addNewObject(singleSio, true); //NEW object
                                                objectId++;
                                            } else {
                                                singleSio.setObjectId(objectIdNoResults);
                                                targetModelNoResults.addNewObject(singleSio, true); //NEW object
                                                objectIdNoResults++;
                                            }
                                        }
                                    } else if (option == OPTION_3D_LINE) {
                                        ArrayList<Convert2dTo3DResult> newSios = convertPointsToLines(sourceModelDefinition, sourceCRS, sio, parameters);
                                        for (int l = 0; l < newSios.size(); l++) {
                                            Convert2dTo3DResult newSio = newSios.get(l);
                                            SpatialInformationObject singleSio = newSio.getSio();
                                            if (newSio.hasResults()) {
                                                singleSio.setObjectId(objectId);
                                                targetModel.addNewObject(singleSio, true); //NEW object
                                                objectId++;
                                            } else {
                                                singleSio.setObjectId(objectIdNoResults);
                                                targetModelNoResults.addNewObject(singleSio, true); //NEW object
                                                objectIdNoResults++;
                                            }
                                        }
                                    }
                                }

                                // Models are added even when empty, so the target data set gets
                                // one model per processed source model.
                                targetModels.add(targetModel);
                                targetWithNoResultsModels.add(targetModelNoResults);

                                // After cancellation the remaining source models are skipped, but
                                // the models built so far are still saved.
                                if (progressMonitor != null && progressMonitor.shouldCancel()) {
                                    //operation was canceled
                                    break;
                                }
                            }
                        }

                        //save target models
                        I_DataSet targetDataSet = client.openDataSet(fileTarget.getAbsolutePath());
                        // The target is written whether or not any object converted, so a file
                        // with no successes still produces an empty target.
                        targetDataSet.setModels(targetModels.toArray(new Model[0]));
                        targetDataSet.save();

                        I_DataSet noResultsTargetDS = null;
                        //check if models with no results contain any objects
                        boolean hasNegativeResults = false;
                        // The scan stops at the first model holding any object.
                        for (int j = 0; j < targetWithNoResultsModels.size(); j++) {
                            Model model = targetWithNoResultsModels.get(j);
                            if (model.getObjectCount() > 0) {
                                hasNegativeResults = true;
                                break;
                            }
                        }
                        if (hasNegativeResults) {
                            // The no-results file is created only when at least one object failed,
                            // so fully successful runs produce no such file.
                            noResultsTargetDS = client.openDataSet(fileNoResults.getAbsolutePath());
                            noResultsTargetDS.setModels(targetWithNoResultsModels.toArray(new Model[0]));
                            noResultsTargetDS.save();
                        }

                        //check if for source data set exists a ord file
                        File ordSource = new File(Files.replaceExtension(fileSource.getAbsolutePath(), ".ord"));
                        // When the source has an .ord descriptor, the target gets one built from
                        // its own model definitions but carrying the source CRS, and so does the
                        // no-results data set if it was written.
                        if (FileSystem.exists(ordSource.getPath())) {
                            //when source file exists => generate for target files a ord file
                            File ordTarget = new File(Files.replaceExtension(fileTarget.getAbsolutePath(), ".ord"));
                            DataSetDescription desc = targetDataSet.getDataSetDescription();
                            desc.setCRS(sourceCRS); //set same CRS
                            ResourceDescriptor.writeFile(ordTarget.getAbsolutePath(), desc,  targetDataSet.getModelDefinitions());
                            if(noResultsTargetDS != null){
                                File ordTarget2 = new File(Files.replaceExtension(fileNoResults.getAbsolutePath(), ".ord"));
                                DataSetDescription desc2 = noResultsTargetDS.getDataSetDescription();
                                desc2.setCRS(sourceCRS); //set same CRS
                                ResourceDescriptor.writeFile(ordTarget2.getAbsolutePath(), desc2,  noResultsTargetDS.getModelDefinitions());
                            }
                        }
                        //copy olg file for objects with result
                        File olgSource = new File(Files.replaceExtension(fileSource.getAbsolutePath(), ".olg"));
                        // With OPTION_VERTEX the target receives the .olg copy and the no-results
                        // file does not; with other options only the no-results file can receive
                        // it.
                        if (option == OPTION_VERTEX) {
                            if (FileSystem.exists(olgSource.getPath())) {
                                File olgtarget = new File(Files.replaceExtension(fileTarget.getAbsolutePath(), ".olg"));
                                Files.copyFile(olgSource, olgtarget, null);
                            }
                        }
                        //copy olg file for objects with no result - but only if other options than conversion of vertices were used
                        if (noResultsTargetDS != null) {
                            if (option != OPTION_VERTEX) {
                                if (FileSystem.exists(olgSource.getPath())) {
                                    File olgtarget = new File(Files.replaceExtension(fileNoResults.getAbsolutePath(), ".olg"));
                                    Files.copyFile(olgSource, olgtarget, null);
                                }
                            }
                        }

                        // Data sets are closed in target, no-results, source order before the next
                        // file is opened.
                        client.closeDataSet(fileTarget.getAbsolutePath());
                        client.closeDataSet(fileNoResults.getAbsolutePath());
                        client.closeDataSet(fileSource.getAbsolutePath());

                        // Cancellation also stops the file loop; the client is still closed and
                        // true returned.
                        if (progressMonitor != null && progressMonitor.shouldCancel()) {
                            //operation was canceled
                            break;
                        }
                    } else {
                        // no source crs
                        Message.printError("Convert2dTo3d", "NO SOURCE CRS AVAILABLE!");
                        client.closeDataSet(fileSource.getAbsolutePath());
                    }
                }
            }

            // Reached after every file was handled or after cancellation.
            client.close();

            return true;

        } catch (Exception ex) {
            Message.printError("Convert2dTo3d", ex, "Error while converting 2D data to 3D data");
            // Closes the data sets of the file that was being processed and the client; earlier
            // files were already closed and remain saved.
            closeQuietly(client, openPaths);
        }
        return false;
    }

}
