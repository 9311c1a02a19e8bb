package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewClip;
import com.torvibex.orbit.core.render.ViewClipBox;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawGraphicsUtil;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawUtil;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.orbitx.uif.viewer.measure2.info.InfoProperty;
import com.torvibex.orbitx.uif.viewer.measure2.model.MetricLineSegment;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Linear referencing of measurements against the lines of a data set (such as road axes): the
 * nearest line of a position gives its distance along the line (from the start of the line) and
 * its distance to the line, in 3D, in XY and in Z. The lines are kept as segments in a local metric
 * CRS, grouped by object. The viewers' clip box can be moved along the reference line.
 */
public class MeasureLinearReference {

    /** Spatial type of the line models. */
    private static final int LINE_TYPE = 5;

    private final MeasureManager measureManager;
    private DataSet dataSet;
    /* Local metric CRS of the segments, dropped with the data set. */
    private String metricCRS;
    private final HashMap<String, ArrayList<MetricLineSegment>> lineReferences = new HashMap<String, ArrayList<MetricLineSegment>>();
    private final HashMap<String, TreeMap<String, Object>> lineAttributes = new HashMap<String, TreeMap<String, Object>>();
    /* The reference of the last measured position, null without one. */
    private Reference current;

    /* The reference of a position: the nearest point on a line and the distances. */
    private static final class Reference {
        private String group;
        private OPoint3D position;
        private OPoint3D foot;
        private double length;
        private double distanceXYZ;
        private double distanceXY;
        private double distanceZ;
    }

    /**
     * @param measureManager The measure manager
     */
    public MeasureLinearReference(MeasureManager measureManager) {
        this.measureManager = measureManager;
    }

    /**
     * Tells if a data set can be used for linear referencing: an open data set with a CRS and a
     * line model.
     */
    public static boolean checkDataSet(I_DataSet dataSet) {
        if (dataSet == null || dataSet.isClosed()) {
            return false;
        }
        try {
            if (dataSet.getDataSetDescription() == null || dataSet.getDataSetDescription().getCRS() == null) {
                return false;
            }
            for (ModelDefinition md : dataSet.getModelDefinitions()) {
                if (md.getSpatialObjectType() == LINE_TYPE) {
                    return true;
                }
            }
        } catch (Exception e) {
            Message.printError("MeasureLinearReference", e, "Error while checking data set");
        }
        return false;
    }

    /**
     * @return the data sets of a list that can be used for linear referencing
     */
    public static ArrayList<I_DataSet> getLinearReferenceDataSets(ArrayList<I_DataSet> dataSets) {
        ArrayList<I_DataSet> list = new ArrayList<I_DataSet>();
        for (I_DataSet dataSet : dataSets) {
            if (checkDataSet(dataSet)) {
                list.add(dataSet);
            }
        }
        return list;
    }

    /**
     * Read the lines of a model as segments in a local metric CRS, one group per object. The
     * offset of a segment is its gap from the end of the previous segment of the same object.
     *
     * @param lineReferences OUT: the segments by object id
     * @param dataSet        The data set
     * @param md             The line model
     * @param asd            The attribute set of the filter
     * @param z              The Z given to the lines (to every line when useDataZ is false)
     * @param useDataZ       true to keep the Z of 3D lines
     * @param filter         {attribute name, value}: only objects with that value, null for all
     * @return the code of the metric CRS (to drop with LocalGeoGraphicPlane.dropLocalCRS), null
     *         when the data set has no bounds
     */
    public static String fillInMetricLineSegments(HashMap<String, ArrayList<MetricLineSegment>> lineReferences, DataSet dataSet,
                                                  ModelDefinition md, AttributeSetDefinition asd, double z, boolean useDataZ,
                                                  String[] filter) throws Exception {
        return fillIn(lineReferences, null, dataSet, md, asd, z, useDataZ, filter, null);
    }

    private static String fillIn(HashMap<String, ArrayList<MetricLineSegment>> lineReferences,
                                 HashMap<String, TreeMap<String, Object>> attributes, DataSet dataSet, ModelDefinition md,
                                 AttributeSetDefinition asd, double z, boolean useDataZ, String[] filter, String metricCRS)
            throws Exception {
        String crs = dataSet.getDataSetDescription().getCRS();
        if (metricCRS == null) {
            SpatialBounds bounds = dataSet.getBounds();
            if (bounds == null || !bounds.isValid()) {
                return null;
            }
            metricCRS = LocalGeoGraphicPlane.createMetricCRS(crs, new Coord3dDouble(bounds.getCenterX(), bounds.getCenterY(), 0));
        }
        CRSTransform transform = new CRSTransform(crs, metricCRS);
        boolean threeD = md.getCoordinateModel() != null && md.getCoordinateModel().hasComponentZ();
        ModelIterator iterator = dataSet.getModel(md.getId(), null, true, true, null);
        if (iterator == null) {
            return metricCRS;
        }
        try {
            Model model;
            while ((model = iterator.nextBlock()) != null) {
                for (int i = 0; i < model.getObjectCount(); i++) {
                    SpatialInformationObject object = model.getObject(i);
                    if (!(object.getSpatialObject() instanceof SpatialLine) || !accepts(md, asd, object, filter)) {
                        continue;
                    }
                    String group = "" + object.getObjectId();
                    ArrayList<MetricLineSegment> segments = lineReferences.get(group);
                    if (segments == null) {
                        segments = new ArrayList<MetricLineSegment>();
                        lineReferences.put(group, segments);
                    }
                    addSegments(segments, object.getSpatialObject(), transform, z, useDataZ && threeD);
                    if (attributes != null && asd != null) {
                        TreeMap<String, Object> values = new TreeMap<String, Object>();
                        for (AttributeDefinition ad : asd.list()) {
                            values.put(ad.getName(), object.getAttribute(md, asd.getName(), ad.getName()));
                        }
                        attributes.put(group, values);
                    }
                }
            }
        } finally {
            iterator.close();
        }
        return metricCRS;
    }

    private static boolean accepts(ModelDefinition md, AttributeSetDefinition asd, SpatialInformationObject object, String[] filter) {
        if (filter == null || filter.length < 2 || filter[0] == null) {
            return true;
        }
        if (Strings.equals(filter[0], ModelDefinition.META_OBJECT_ID.getName())) {
            return Strings.equals(filter[1], "" + object.getObjectId());
        }
        if (asd == null) {
            return false;
        }
        Object value = object.getAttribute(md, asd.getName(), filter[0]);
        return value != null && Strings.equalsIgnoreCase(filter[1], value.toString());
    }

    private static void addSegments(ArrayList<MetricLineSegment> segments, SpatialObject line, CRSTransform transform, double z,
                                    boolean keepZ) {
        OPoint3D previousEnd = segments.isEmpty() ? null : segments.get(segments.size() - 1).getMetricLine().getPoint1();
        for (SPart part : line.getPath().listParts()) {
            Coordinate[] coordinates = part.listCoordinates();
            OPoint3D previous = null;
            for (Coordinate c : coordinates) {
                Coord3dDouble c3 = Coord3dDouble.fromCoordinate(c);
                if (!keepZ) {
                    c3.setZ(z);
                }
                Coord3dDouble m = transform.transform(c3);
                OPoint3D point = new OPoint3D(m.getX(), m.getY(), m.getZ(), false);
                if (previous != null && !previous.isEqual(point)) {
                    double gap = previousEnd == null ? 0.0 : previousEnd.getDistance(previous);
                    segments.add(new MetricLineSegment(OLine3D.fromPoints(previous, point), gap));
                    previousEnd = point;
                }
                previous = point;
            }
        }
    }

    /**
     * Use the lines of a data set as reference; null stops linear referencing.
     *
     * @param dataSet The data set
     * @param z       The height given to 2D lines
     */
    public void tryToUseThisDataSet(DataSet dataSet, double z) {
        clearLines();
        if (dataSet == null) {
            return;
        }
        try {
            String metric = null;
            for (ModelDefinition md : dataSet.getModelDefinitions()) {
                if (md.getSpatialObjectType() != LINE_TYPE) {
                    continue;
                }
                AttributeSetDefinition asd = md.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
                metric = fillIn(lineReferences, lineAttributes, dataSet, md, asd, z, true, null, metric);
            }
            if (metric == null || lineReferences.isEmpty()) {
                Message.printWarning("MeasureLinearReference", "No reference lines in '" + dataSet.getDataSetName() + "'");
                if (metric != null) {
                    LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(metric), false);
                }
                lineReferences.clear();
                lineAttributes.clear();
                return;
            }
            this.dataSet = dataSet;
            this.metricCRS = metric;
            Message.print("MeasureLinearReference", "Reference lines : " + lineReferences.size());
        } catch (Exception e) {
            Message.printError("MeasureLinearReference", e, "Error while reading reference lines");
            clearLines();
        }
    }

    private void clearLines() {
        if (metricCRS != null) {
            LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(metricCRS), false);
        }
        metricCRS = null;
        dataSet = null;
        current = null;
        lineReferences.clear();
        lineAttributes.clear();
    }

    /** @return true when reference lines are in use */
    public boolean hasReferenceLine() {
        return dataSet != null && !lineReferences.isEmpty();
    }

    /** @return the data set of the reference lines, null when none */
    public DataSet getDataSet() {
        return dataSet;
    }

    /** @return the name of the data set of the reference lines, null when none */
    public String getDataSetName() {
        return dataSet == null ? null : dataSet.getDataSetName();
    }

    /** @return the user name of the data set of the reference lines, null when none */
    public String getDataSetUserName() {
        if (dataSet instanceof I_DataSet) {
            return ((I_DataSet) dataSet).getUserName();
        }
        return getDataSetName();
    }

    /* The reference of a position on the nearest line, null without lines. */
    private Reference findReference(CRSCoordinate position) {
        if (!hasReferenceLine() || position == null) {
            return null;
        }
        Coord3dDouble m = position.transformTo(metricCRS).getCoordinate();
        OPoint3D p = new OPoint3D(m.getX(), m.getY(), m.getZ(), false);
        Reference best = null;
        for (String group : lineReferences.keySet()) {
            double along = 0;
            for (MetricLineSegment segment : lineReferences.get(group)) {
                OLine3D line = segment.getMetricLine();
                along += segment.getOffset();
                double t = Math.max(0, Math.min(1, line.getProjection(p)));
                OPoint3D foot = line.getPoint(t);
                double d = foot.getDistance(p);
                if (best == null || d < best.distanceXYZ) {
                    best = new Reference();
                    best.group = group;
                    best.position = p;
                    best.foot = foot;
                    best.length = along + t * line.getLength();
                    best.distanceXYZ = d;
                    best.distanceXY = foot.getDistance2D(p);
                    best.distanceZ = p.getZ() - foot.getZ();
                }
                along += line.getLength();
            }
        }
        return best;
    }

    /**
     * The reference of a position: {the line from the position to its nearest point on a reference
     * line (a CRSSpatialObject in the intern CRS), the distance along the line, the distances XYZ, XY
     * and Z to it}; null without reference lines.
     */
    public Object[] getLinearReferenceObject(CRSCoordinate position) {
        Reference r = findReference(position);
        if (r == null) {
            return null;
        }
        return new Object[]{new CRSSpatialObject(MeasureManager.INTERN_CRS, toIntern(perpendicular(r))), Double.valueOf(r.length),
                Double.valueOf(r.distanceXYZ), Double.valueOf(r.distanceXY), Double.valueOf(r.distanceZ)};
    }

    /**
     * Reference the measured position (null when there is none).
     */
    public void setLinearReferenceObject(CRSCoordinate position) {
        current = findReference(position);
    }

    /** @return the distance along the reference line, in metres, null without reference */
    public Double getAttributeFormulaLength() {
        return current == null ? null : Double.valueOf(current.length);
    }

    /** @return the distance to the reference line, in metres, null without reference */
    public Double getAttributeFormulaDistanceXYZ() {
        return current == null ? null : Double.valueOf(current.distanceXYZ);
    }

    /** @return the horizontal distance to the reference line, in metres, null without reference */
    public Double getAttributeFormulaDistanceXY() {
        return current == null ? null : Double.valueOf(current.distanceXY);
    }

    /** @return the height above the reference line, in metres, null without reference */
    public Double getAttributeFormulaDistanceZ() {
        return current == null ? null : Double.valueOf(current.distanceZ);
    }

    /** @return the attributes of the nearest reference line, null without reference */
    public TreeMap<String, Object> getAttributes() {
        return current == null ? null : lineAttributes.get(current.group);
    }

    /**
     * Add the rows of the reference (distance along the line, distances to it) to the measure
     * results, when reference lines are in use.
     *
     * @param list     The rows
     * @param noResult true when there is no measurement yet (the rows stay empty)
     */
    public void addInfoProperty(ArrayList<InfoProperty> list, boolean noResult) {
        if (!hasReferenceLine()) {
            return;
        }
        String[] keys = {"linearReferenceLength", "linearReferenceXYZ", "linearReferenceXY", "linearReferenceZ"};
        String[] labels = {
                Settings.getLanguage("ext_panorama.measure.control.panel.label.linear_reference.length", "Distance along line"),
                Settings.getLanguage("ext_panorama.measure.control.panel.label.linear_reference.xyz", "Offset XYZ"),
                Settings.getLanguage("ext_panorama.measure.control.panel.label.linear_reference.xy", "Offset XY"),
                Settings.getLanguage("ext_panorama.measure.control.panel.label.linear_reference.z", "Offset Z")};
        for (int i = 0; i < keys.length; i++) {
            if (noResult || current == null) {
                list.add(InfoProperty.createEmpty(labels[i]));
            } else {
                double[] values = {current.length, current.distanceXYZ, current.distanceXY, current.distanceZ};
                list.add(new InfoProperty(keys[i], labels[i], measureManager.getUnitValue1(values[i], 3, true),
                        UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            }
        }
    }

    /**
     * Draw the referenced line and the perpendicular from the measured position in a 3D viewer.
     */
    public void drawMeasurement(Graphics2D g, ViewProjection projection, String crs, GraphicAttributes attributes) {
        if (current == null) {
            return;
        }
        DrawGraphicsUtil.drawSpatialLine(toCRS(referenceLine(current.group), crs), projection, g,
                GraphicAttributes.COLOR_REF_LINEAR, GraphicAttributes.COMPOSITE_REF_LINEAR, GraphicAttributes.STROKE_REF_LINEAR);
        DrawGraphicsUtil.drawSpatialLineDashed(toCRS(perpendicular(current), crs), projection, g,
                GraphicAttributes.COLOR_PERPENDICULAR, GraphicAttributes.COMPOSITE_PERPENDICULAR, GraphicAttributes.STROKE_PERPENDICULAR);
    }

    /**
     * Draw the referenced line and the perpendicular from the measured position on the 2D map.
     */
    public void drawOnMap2D(Graphics2D g, ViewDefinition view, AffineTransform transform, GraphicAttributes attributes) {
        if (current == null) {
            return;
        }
        String crs = view.getCRS();
        DrawGraphicsUtil.drawSpatialLineOnMap2D(toCRS(referenceLine(current.group), crs), transform, g,
                GraphicAttributes.COLOR_REF_LINEAR, GraphicAttributes.COMPOSITE_REF_LINEAR, GraphicAttributes.STROKE_REF_LINEAR);
        DrawGraphicsUtil.drawSpatialLineOnMap2D(toCRS(perpendicular(current), crs), transform, g,
                GraphicAttributes.COLOR_PERPENDICULAR, GraphicAttributes.COMPOSITE_PERPENDICULAR, GraphicAttributes.STROKE_PERPENDICULAR);
    }

    /**
     * Move the clip boxes of the viewers along the reference line.
     *
     * @param range The distance in metres (negative to move backwards along the line)
     */
    public void setClipBox(double range) {
        if (!hasReferenceLine()) {
            return;
        }
        for (MapViewer viewer : measureManager.getViewers()) {
            ViewClip clip = viewer.getViewClip();
            if (!(clip instanceof ViewClipBox)) {
                continue;
            }
            SpatialBox box = ((ViewClipBox) clip).getBox();
            CRSCoordinate center = new CRSCoordinate(box.getCRS(), box.getOrigin().getCoordinate());
            Reference r = findReference(center);
            if (r == null) {
                continue;
            }
            OPoint3D direction = direction(r);
            if (direction == null) {
                continue;
            }
            // The box keeps its offset from the line and moves along it.
            OPoint3D moved = r.position.add(direction.scale(range));
            Coord3dDouble c = new CRSCoordinate(metricCRS, moved.getCoordinate()).transformTo(box.getCRS()).getCoordinate();
            box.setOrigin(new OPoint3D(c.getX(), c.getY(), c.getZ(), false));
            ((ViewClipBox) clip).boxChanged();
            viewer.getViewComponent().render(true);
        }
    }

    /* The unit direction of the segment holding the foot of a reference. */
    private OPoint3D direction(Reference r) {
        for (MetricLineSegment segment : lineReferences.get(r.group)) {
            OLine3D line = segment.getMetricLine();
            if (line.getDistance(r.foot) < 1.0e-6 && line.getLength() > 0) {
                return line.getDirection();
            }
        }
        return null;
    }

    /* The perpendicular of a reference, in the metric CRS. */
    private SpatialLine perpendicular(Reference r) {
        return DrawUtil.createSpatialLineFromPointPair(r.position, r.foot);
    }

    /* The segments of a reference line as one line, in the metric CRS. */
    private SpatialLine referenceLine(String group) {
        SPath path = new SPath(CoordinateModel.CM_3D);
        for (MetricLineSegment segment : lineReferences.get(group)) {
            OLine3D line = segment.getMetricLine();
            path.addPart(SPart.fromCoordinates(new Coordinate[]{line.getPoint0().getCoordinate(), line.getPoint1().getCoordinate()}, false));
        }
        return new SpatialLine(path);
    }

    private SpatialObject toCRS(SpatialLine line, String crs) {
        return line.transformCRS(metricCRS, crs);
    }

    private SpatialObject toIntern(SpatialLine line) {
        return line.transformCRS(metricCRS, MeasureManager.INTERN_CRS);
    }
}
