package com.torvibex.app.ext.feature_detection.antennas;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.message.Message;

import java.util.Collections;
import java.util.List;

/**
 * Selects the points of a detected antenna: the points within its bounds that match the profile
 * of the slice nearest in height, within a point cloud selection when one is given.
 */
public class AntennaClassifier extends AttributeFormula {

    /** The selection attribute of the antenna points. */
    public static final PointAttribute ATTRIBUTE = new PointAttribute("Antenna", "Points of an antenna", 1, AttributeValue.FALSE);

    private final Antenna antenna;
    private final SpatialBounds bounds;
    private final double[] profileZ;
    private final String detectorCRS;
    private final String pointCloudCRS;
    private AttributeFormula selection;
    private final AttributeValue selectionValue = new AttributeValue();

    /**
     * @param antenna the antenna, in the detector CRS
     * @param selectionPath a selection file (.ops) that limits the points, or null
     * @param detectorCRS the CRS of the antenna
     * @param pointCloudCRS the CRS of the point cloud
     */
    public AntennaClassifier(Antenna antenna, String selectionPath, String detectorCRS, String pointCloudCRS) {
        this.antenna = antenna;
        this.bounds = antenna.getBounds().copy();
        if (!bounds.isInvalid()) bounds.extendMargin(antenna.getProximityDistance(), true);
        List<SPath> profiles = antenna.getProfiles();
        this.profileZ = new double[profiles.size()];
        for (int i = 0; i < profileZ.length; i++) {
            Coordinate[] v = profiles.get(i).listCoordinates();
            profileZ[i] = v.length == 0 ? Double.NaN : v[0].getZ();
        }
        this.detectorCRS = detectorCRS;
        this.pointCloudCRS = pointCloudCRS;
        if (selectionPath != null) {
            try {
                selection = OPCFile.openSelectionFile(selectionPath);
            } catch (Exception ex) {
                Message.printError(AntennaDetector.MODULE, ex, "Failed to open the selection '" + selectionPath + "'");
            }
        }
    }

    /** @return the selection attribute written for the antenna points */
    public PointAttribute getAttribute() {
        return ATTRIBUTE;
    }

    /**
     * Whether a coordinate of the detector CRS is an antenna point.
     * @param c the coordinate
     * @return true for an antenna point
     */
    protected boolean isAntennaPoint(Coord3dDouble c) {
        if (bounds.isInvalid() || !bounds.contains3D(c) || profileZ.length == 0) return false;
        int nearest = 0;
        for (int i = 1; i < profileZ.length; i++) {
            if (Math.abs(profileZ[i] - c.getZ()) < Math.abs(profileZ[nearest] - c.getZ())) nearest = i;
        }
        return Utils.getPathMatch(antenna.getProfiles().get(nearest), Collections.singletonList(c), antenna.getProximityDistance()) > 0;
    }

    @Override
    public PointAttribute getFormulaAttribute() {
        return ATTRIBUTE;
    }

    @Override
    public AttributeValue getDefaultAttributeValue() {
        return FALSE;
    }

    @Override
    public void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
        if (selection != null) selection.prepareFor(reader, level);
    }

    @Override
    public boolean needsGeometry() {
        return true;
    }

    @Override
    public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
        return selection != null && selection.needsAttribute(attributeIndex, readAttribute);
    }

    @Override
    public boolean isDefaultBlock(BlockIndex blockIndex) throws Exception {
        return bounds.isInvalid() || (selection != null && selection.isDefaultBlock(blockIndex));
    }

    @Override
    public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
        return bounds.isInvalid() || (selection != null && selection.isDefaultTile(blockIndex, tileIndex));
    }

    @Override
    public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value) throws Exception {
        Coord3dDouble c = CRSTransform.transformCoordinate(point.getCoordinate(), pointCloudCRS, detectorCRS);
        boolean inside = isAntennaPoint(c);
        if (inside && selection != null) {
            selection.getFormulaValue(blockIndex, tileIndex, point, selectionValue);
            inside = selectionValue.getBoolean();
        }
        value.setBoolean(inside);
    }

    /** Closes the selection file that limits the points. */
    public void closePointCloudSelectionFormula() {
        if (selection != null) selection.close();
        selection = null;
    }

    @Override
    public void close() {
        closePointCloudSelectionFormula();
    }
}
