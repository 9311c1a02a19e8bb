package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Provides the points of a reader that lie inside a 2D area given in another CRS. Only the full
 * resolution tiles that overlap the area bounds are read.
 */
public final class AreaClipProvider2 extends StandardProvider {

    private final String pointCRS;
    private final PointCloudReader reader;
    private final String areaCRS;
    private final Area area;

    /** Transform from the point CRS to the area CRS (null if the same). */
    private final CRSTransform transform;

    private final Coord3dDouble position = new Coord3dDouble(0, 0, 0);

    /** Clips the points of a reader (left open) to an area. */
    public AreaClipProvider2(String pointCRS, PointCloudReader reader, String areaCRS, Area area) {
        super(reader, false, ReadRequest.getGeometryAndAttributes());
        this.pointCRS = pointCRS;
        this.reader = reader;
        this.areaCRS = areaCRS;
        this.area = area;
        this.transform = CRSTransform.createIfNeeded(pointCRS, areaCRS);
    }

    /** The base level tiles that overlap the area bounds. */
    @Override
    protected Iterator<TileIndex> startTiles() throws Exception {
        Rectangle2D r = area.getBounds2D();
        SpatialBounds bounds = SpatialBounds.fromXY(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY());
        return Arrays.asList(reader.getTileIndexesBox2D(pointCRS, areaCRS, bounds, 0)).iterator();
    }

    @Override
    public CloudPoint nextPoint() throws Exception {
        CloudPoint point;
        while ((point = super.nextPoint()) != null) {
            position.setX(point.getX());
            position.setY(point.getY());
            position.setZ(point.getZ());
            if (transform != null) transform.transformTo(position, position);
            if (area.contains(position.getX(), position.getY())) return point;
        }
        return null;
    }

    @Override
    public long skipPoints(long skip) throws Exception {
        return doLazySkipPoints(this, skip);
    }

    /** The reader's count (an upper bound). */
    @Override
    public long getPointCountEstimate() throws Exception {
        return reader.getPointCount();
    }
}
