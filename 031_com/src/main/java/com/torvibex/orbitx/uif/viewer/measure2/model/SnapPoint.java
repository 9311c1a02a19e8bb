package com.torvibex.orbitx.uif.viewer.measure2.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OPoint3D;

/**
 * A position snapped to a vector object: the coordinate of the object (in the CRS of its data set),
 * the same position in the world CRS of the viewer and its pixel in the viewer.
 */
public class SnapPoint {

    private CRSCoordinate coordinate;
    private final String worldCRS;
    private OPoint3D worldPosition;
    private final OPoint3D pixel;
    private boolean zChanged;

    /**
     * @param coordinate    The snapped coordinate
     * @param worldCRS      The CRS of the viewer
     * @param worldPosition The snapped position in the CRS of the viewer
     * @param pixel         The pixel of the snapped position in the viewer
     * @param zChanged      true when the snap gives the Z too (3D snapping)
     */
    public SnapPoint(CRSCoordinate coordinate, String worldCRS, OPoint3D worldPosition, OPoint3D pixel, boolean zChanged) {
        this.coordinate = coordinate;
        this.worldCRS = worldCRS;
        this.worldPosition = worldPosition;
        this.pixel = pixel;
        this.zChanged = zChanged;
    }

    /** @return the snapped coordinate */
    public CRSCoordinate getCoordinate() {
        return coordinate;
    }

    /** @return the snapped position in the CRS of the viewer */
    public OPoint3D getWorldPosition() {
        return worldPosition;
    }

    /** @return the pixel of the snapped position */
    public OPoint3D getPixel() {
        return pixel;
    }

    /** @return true when the snap gives the Z of the position */
    public boolean isZChanged() {
        return zChanged;
    }

    /**
     * Keep only the plan position of the snap: its Z becomes the Z of a measured world position.
     *
     * @param position The measured world position
     */
    public void setZ(CRSCoordinate position) {
        CRSCoordinate c = coordinate.copy();
        c.getCoordinate().setZ(position.transformTo(coordinate.getCRS()).getCoordinate().getZ());
        coordinate = c;
        if (worldPosition != null) {
            OPoint3D w = worldPosition.copy(true);
            w.setZ(position.transformTo(worldCRS).getCoordinate().getZ());
            worldPosition = w.asImmutable();
        }
        zChanged = false;
    }
}
