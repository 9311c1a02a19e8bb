package com.torvibex.app.ext.feature_detection.light_cones;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

import java.util.List;

/**
 * The light of the detected cones on the points: as colours (a warm light fading with the
 * distance from the lamp, dark grey outside every cone) or as a selection of the lit points.
 */
public class LightConeFormula extends AttributeFormula {

    /** The selection attribute of the lit points. */
    public static final PointAttribute LIT = new PointAttribute("LightCone", "Points lit by a light cone", 1, AttributeValue.FALSE);

    /** The colour of the points outside every cone. */
    protected static final int DARK = 0x404040;

    private final List<LightCone> cones;
    private final boolean colors;
    private final String pointCloudCRS;
    private final String detectorCRS;

    /**
     * @param cones the cones, in the detector CRS
     * @param colors true for colours, false for a selection
     * @param pointCloudCRS the CRS of the point cloud
     * @param detectorCRS the CRS of the cones
     */
    public LightConeFormula(List<LightCone> cones, boolean colors, String pointCloudCRS, String detectorCRS) {
        this.cones = cones;
        this.colors = colors;
        this.pointCloudCRS = pointCloudCRS;
        this.detectorCRS = detectorCRS;
    }

    @Override
    public PointAttribute getFormulaAttribute() {
        return colors ? StandardAttributes.COLOR : LIT;
    }

    @Override
    public AttributeValue getDefaultAttributeValue() {
        return colors ? AttributeValue.createColor(DARK) : FALSE;
    }

    @Override
    public void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
    }

    @Override
    public boolean needsGeometry() {
        return true;
    }

    @Override
    public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
        return false;
    }

    @Override
    public boolean isDefaultBlock(BlockIndex blockIndex) throws Exception {
        return cones.isEmpty();
    }

    @Override
    public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
        return cones.isEmpty();
    }

    @Override
    public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value) throws Exception {
        Coord3dDouble c = CRSTransform.transformCoordinate(point.getCoordinate(), pointCloudCRS, detectorCRS);
        double light = getLight(c);
        if (colors) value.setColor(getColor(light));
        else value.setBoolean(light > 0);
    }

    /**
     * The light on a point: 1 right below a lamp, falling to 0 at the edge of its cone (the
     * strongest cone counts).
     * @param c the point in the detector CRS
     * @return the light, 0 outside every cone
     */
    protected double getLight(Coord3dDouble c) {
        double light = 0;
        for (LightCone cone : cones) {
            if (!cone.contains(c.getX(), c.getY(), c.getZ())) continue;
            Coord3dDouble apex = cone.getApex();
            double below = apex.getZ() - c.getZ();
            double r = below * Math.tan(Math.toRadians(0.5 * cone.getFov()));
            double off = Math.hypot(c.getX() - apex.getX(), c.getY() - apex.getY());
            light = Math.max(light, r == 0 ? 1 : 1 - off / r);
        }
        return light;
    }

    /**
     * The colour of a light: dark grey for none, to a warm white for full light.
     * @param light the light, 0 to 1
     * @return the RGB colour
     */
    protected static int getColor(double light) {
        if (light <= 0) return DARK;
        int r = 0x40 + (int) Math.round(light * (0xff - 0x40));
        int g = 0x40 + (int) Math.round(light * (0xe0 - 0x40));
        int b = 0x40 + (int) Math.round(light * (0x90 - 0x40));
        return (r << 16) | (g << 8) | b;
    }
}
