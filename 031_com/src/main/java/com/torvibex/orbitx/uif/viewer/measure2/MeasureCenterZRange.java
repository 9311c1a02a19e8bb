package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.viewer.measure2.info.InfoProperty;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

/**
 * The Z range of the point cloud around the center of a measurement: when calculating is on, the
 * lowest and highest points of the primary point cloud in a square (of the box size) around the
 * center are found, in the CRS used to show Z values.
 */
public class MeasureCenterZRange {

    private final MeasureManager measureManager;
    private boolean calculating;
    /* Size of the square side, in metres. */
    private double boxSize;
    private Range range;

    /**
     * @param measureManager The measure manager
     */
    public MeasureCenterZRange(MeasureManager measureManager) {
        this.measureManager = measureManager;
        this.boxSize = 1.0;
    }

    /**
     * Switch the calculation on or off; switching it off forgets the range.
     */
    public void setCalculating(boolean calculating) {
        this.calculating = calculating;
        if (!calculating) {
            range = null;
        }
    }

    /**
     * @param boxSize The side of the square around the center, in metres
     */
    public void setBoxSize(double boxSize) {
        this.boxSize = boxSize;
    }

    /**
     * Compute the Z range around the center of the measurement (when calculating is on).
     *
     * @param position The center, null when there is no measurement
     */
    public void setCenterZRange(CRSCoordinate position) {
        range = null;
        if (!calculating || position == null) {
            return;
        }
        String crs = measureManager.getCRSForCheckZValue();
        if (crs == null) {
            crs = position.getCRS();
        }
        OPoint3D point = OPoint3D.fromCoordinate(position.transformTo(crs).getCoordinate(), false);
        range = getZRangeXY(measureManager.getDataSetList(), crs, point, boxSize / 2.0);
    }

    /** @return the height of the range, null without range */
    public Double getAttributeFormulaRange() {
        return range == null ? null : Double.valueOf(range.getMax() - range.getMin());
    }

    /** @return the lowest Z, null without range */
    public Double getAttributeFormulaMin() {
        return range == null ? null : Double.valueOf(range.getMin());
    }

    /** @return the highest Z, null without range */
    public Double getAttributeFormulaMax() {
        return range == null ? null : Double.valueOf(range.getMax());
    }

    /**
     * Add the rows of the range (lowest Z, highest Z, height) to the measure results, while
     * calculating is on.
     *
     * @param list     The rows
     * @param noResult true when there is no measurement yet (the rows stay empty)
     */
    public void addInfoProperty(ArrayList<InfoProperty> list, boolean noResult) {
        if (!calculating) {
            return;
        }
        String minLabel = Settings.getLanguage("ext_panorama.measure.control.panel.label.center_z_min", "Z min");
        String maxLabel = Settings.getLanguage("ext_panorama.measure.control.panel.label.center_z_max", "Z max");
        String rangeLabel = Settings.getLanguage("ext_panorama.measure.control.panel.label.center_z_range", "Z range");
        if (noResult || range == null) {
            list.add(InfoProperty.createEmpty(minLabel));
            list.add(InfoProperty.createEmpty(maxLabel));
            list.add(InfoProperty.createEmpty(rangeLabel));
            return;
        }
        list.add(new InfoProperty("centerZMin", minLabel, measureManager.formatOrdinate(range.getMin(), 3), ""));
        list.add(new InfoProperty("centerZMax", maxLabel, measureManager.formatOrdinate(range.getMax(), 3), ""));
        list.add(new InfoProperty("centerZRange", rangeLabel,
                measureManager.getUnitValue1(range.getMax() - range.getMin(), 3, false), ""));
    }

    /**
     * The Z range of the primary point cloud of a data set list in a square around a point.
     *
     * @param dataSetList The data sets
     * @param crs         The CRS of the point and of the result
     * @param point       The center of the square
     * @param halfSize    Half the side of the square, in metres
     * @return the range, null when no point is found
     */
    public static Range getZRangeXY(DataSetList dataSetList, String crs, OPoint3D point, double halfSize) {
        if (dataSetList == null) {
            return null;
        }
        I_DataSet dataSet = dataSetList.findPrimaryPointCloudDataSet();
        if (dataSet == null) {
            return null;
        }
        return getZRange(new String[]{dataSet.getDataSetName()}, crs, point, halfSize);
    }

    /**
     * The Z range of point cloud files in a square around a point.
     *
     * @param files      The point cloud files
     * @param projection The projection giving the CRS of the point and of the result
     * @param point      The center of the square
     * @param halfSize   Half the side of the square, in metres
     * @return the range, null when no point is found
     */
    public static Range getZRangeXYWithFiles(String[] files, ViewProjection projection, OPoint3D point, double halfSize) {
        return getZRange(files, projection.getCRS(), point, halfSize);
    }

    /*
     * The square is taken in a metric plane around the point; the points of the files inside it
     * give their Z in crs.
     */
    private static Range getZRange(String[] files, String crs, OPoint3D point, double halfSize) {
        if (files == null || crs == null || point == null) {
            return null;
        }
        String metric = LocalGeoGraphicPlane.createMetricCRS(crs, point);
        try {
            Coord3dDouble center = new CRSCoordinate(crs, point.getCoordinate()).transformTo(metric).getCoordinate();
            // The square in crs, from its corners.
            SpatialBounds area = new SpatialBounds();
            for (int i = 0; i < 4; i++) {
                double dx = (i & 1) == 0 ? -halfSize : halfSize;
                double dy = (i & 2) == 0 ? -halfSize : halfSize;
                Coord3dDouble corner = new CRSCoordinate(metric,
                        new Coord3dDouble(center.getX() + dx, center.getY() + dy, center.getZ())).transformTo(crs).getCoordinate();
                area.add(SpatialBounds.fromXY(corner.getX(), corner.getY(), corner.getX(), corner.getY()));
            }
            Range range = new Range();
            for (String file : files) {
                addZRange(file, crs, metric, center, halfSize, area, range);
            }
            return range.isValid() ? range : null;
        } finally {
            LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(metric), false);
        }
    }

    private static void addZRange(String file, String crs, String metric, Coord3dDouble center, double halfSize,
                                  SpatialBounds area, Range range) {
        OPCReader reader = null;
        try {
            reader = OPCReader.openFile(file, true);
            String cloudCRS = reader.getFileCRS() == null ? crs : reader.getFileCRS();
            CRSTransform toMetric = new CRSTransform(cloudCRS, metric);
            CRSTransform toCRS = cloudCRS.equals(crs) ? null : new CRSTransform(cloudCRS, crs);
            CloudPointList points = new CloudPointList(null);
            for (TileIndex tile : reader.getTileIndexesBox2D(cloudCRS, crs, area, 0.0)) {
                points.clear();
                reader.readTilePoints(tile, ReadRequest.READ_GEOMETRY, points);
                for (CloudPoint p : points.getList()) {
                    Coord3dDouble m = toMetric.transform(p.getCoordinate());
                    if (Math.abs(m.getX() - center.getX()) <= halfSize && Math.abs(m.getY() - center.getY()) <= halfSize) {
                        range.add(toCRS == null ? p.getZ() : toCRS.transform(p.getCoordinate()).getZ());
                    }
                }
            }
        } catch (Exception e) {
            Message.printError("MeasureCenterZRange", e, "Error while reading the Z range of '" + file + "'");
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
