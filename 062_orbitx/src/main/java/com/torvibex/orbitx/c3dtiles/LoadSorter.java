package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.data.DataModelBlock;
import com.torvibex.tool.Strings;
import com.torvibex.tool.setting.Settings;

import java.util.Comparator;

/**
 * Relatively sort two tiles to be loaded by a layer. The goal is to favor
 * larger tiles that are closer to the camera. This is done by projecting their
 * 3d bounds into the camera screen and finding out how large is the projected
 * area.
 *
 * At init, it checks a setting to determine the mode used by the sort.
 *  - setting 3dtiles.load.sort.legacy:
 *    when true, sorts tiles by projected area,
 *    when false, sorts tiles by distance to camera.
 *
 */
final class LoadSorter implements Comparator<DataModelBlock> {

    /** Used sort algorithm: true when sort by projected area, false when sort by distance to camera*/
    private boolean legacySort;

    /** A reference to the projection. */
    private ViewDefinition viewDefinition;

    /**
     * Create a new global data load sorter.
     *
     * @param viewDefinition the view definition used by the camera.
     */
    LoadSorter(ViewDefinition viewDefinition) {
        // The sort mode is read once, here. A later change of the setting only affects sorters
        // created after it. Only the value "true", in any letter case, selects the area sort. A
        // missing or other value selects the distance sort.
        this.viewDefinition = viewDefinition;

        // get sort mode to use from setting
        legacySort = Strings.equalsIgnoreCase(Settings.get("3dtiles.load.sort.legacy", "false"), "true");
    }

    /**
     * Get a tile projected area on screen.
     *
     * @param tile the tile to process.
     */
    private double getScreenArea(Tile tile) {
        // get world bounds of the tile
        SpatialBounds bounds = tile.getSpatialBounds();
        // Missing or invalid bounds give an area of 0, so in the area sort such tiles come after
        // every tile with a visible area.
        if (bounds == null) {
            return 0.0;
        }
        if (bounds.isInvalid()) {
            return 0.0;
        }
        // One buffer is reused for all eight corners.
        Coord3dDouble coord3D = new Coord3dDouble(0, 0, 0);

        // if the bounds of the object contain the viewpoint,
        // the projected area is totally filling the viewport.
        if (bounds.contains3D(CRSTransform.transformCoordinate(
                viewDefinition.getOrigin3D(), viewDefinition.getCRS(), tile.getTileSet().getCRS()))) {
            // Every clamped screen box fits inside the viewport, so width * height is the largest
            // possible area. A 1920x1080 view gives 2073600.
            return viewDefinition.getViewWidth() * viewDefinition.getViewHeight();
        }

        // build 2d screen boxes of the object after projection
        SpatialBounds sbounds = new SpatialBounds();

        // get all corners
        OPoint3D corner = OPoint3D.create();
        // Corners for which worldToPixel returns false are left out. The box is built only from
        // the corners that projected.
        for (int i = 0; i < 8; i++) {
            // get a corner point
            bounds.getCorner(i, coord3D);

            // transform it
            corner.setCoordinate(CRSTransform.transformCoordinate(coord3D, tile.getTileSet().getCRS(), viewDefinition.getCRS()));

            // project it to the screen
            if (viewDefinition.getProjection().worldToPixel(corner, corner)) {
                // get projected coords
                double vx = corner.getX();
                double vy = corner.getY();

                // clamp the point to the screen
                if (vx < 0.0) {
                    // Clamping keeps only the on-screen part. On a 1000 px wide view, corners at x
                    // = -200 and x = 300 count as 0..300.
                    vx = 0.0;
                }
                if (vx > viewDefinition.getViewWidth()) {
                    vx = viewDefinition.getViewWidth();
                }
                if (vy < 0.0) {
                    vy = 0.0;
                }
                if (vy > viewDefinition.getViewHeight()) {
                    vy = viewDefinition.getViewHeight();
                }

                // add projection point to screen bounds
                sbounds.addXY(vx,vy);
            }
        }

        // check if there is no intersection with the screen
        if (sbounds.isInvalid()) {
            // No corner projected, so the box got no points and the tile counts as off-screen.
            return 0.0;
        }

        // return the projected screen surface of the object
        return sbounds.getSizeX() * sbounds.getSizeY();
    }

    /**
     * Get the projected distance of a tile.
     *
     * @param tile the tile
     */
    private double getViewDistance(Tile tile) {
        // get the tile bounds
        SpatialBounds bounds = tile.getSpatialBounds();
        // Missing or invalid bounds count as a distance of 1e6. Tiles whose real distance is above
        // that still sort after them.
        if (bounds == null) {
            return 1e6;
        }
        if (bounds.isInvalid()) {
            return 1e6;
        }

        // project it to view coords
        OPoint3D corner = CRSTransform.transformPoint(bounds.getCenterPoint3D(), tile.getTileSet().getCRS(), viewDefinition.getCRS());
        // Only the centre is used, so the distance does not depend on the tile's size.
        viewDefinition.getProjection().worldToView(corner, corner);

        // get suitable information
        return corner.getLength();
    }

    /**
     * Compare two tiles based on their projected surface in the view port,
     * or on their distance to the camera when the legacy sort is disabled.
     *
     * @param blockObject1 the first tile
     * @param blockObject2 the second tile
     */
    @Override
    public int compare(DataModelBlock blockObject1, DataModelBlock blockObject2) {

        // Both arguments must be Tile instances, or the cast throws ClassCastException.
        if (legacySort) {

            // cast data block objects, they should be tiles
            Tile topo1 = (Tile)blockObject1;
            Tile topo2 = (Tile)blockObject2;

            // get the projected area difference
            double areaDiff = getScreenArea(topo1) - getScreenArea(topo2);
            // A larger area sorts first. A negative difference means the first tile is smaller, so
            // it goes after.
            if (areaDiff < 0.0) {
                return 1;
            }
            if (areaDiff > 0.0) {
                return -1;
            }

            // assuming that the data bounds of the sub blocks are included in the parent ones,
            // the larger blocks are closer to the root.
            // the order of the closest blocks is the best choice to load first.
            int depthDiff = topo1.getDepth() - topo2.getDepth();
            // On equal area, a smaller depth sorts first.
            if (depthDiff != 0) {
                return depthDiff;
            }

            // get data block data bounds
            SpatialBounds subBoxSize1 = topo1.getSpatialBounds();
            SpatialBounds subBoxSize2 = topo2.getSpatialBounds();

            // get bounds volume
            double boundsVolumeDiff = (subBoxSize1 == null ? 0.0 : subBoxSize1.getVolume())
                    - (subBoxSize2 == null ? 0.0 : subBoxSize2.getVolume());
            // On equal depth, a larger bounds volume sorts first.
            if (boundsVolumeDiff > 0.0) {
                return -1;
            }
            if (boundsVolumeDiff < 0.0) {
                return 1;
            }

            // equal
            return 0;

        } else {

            // cast data block objects, they should be tiles
            Tile tile1 = (Tile)blockObject1;
            Tile tile2 = (Tile)blockObject2;

            // compute distance of each tiles to camera
            final double tile1Dist = getViewDistance(tile1);
            final double tile2Dist = getViewDistance(tile2);

            // sort them by their distance
            final double dist = tile1Dist - tile2Dist;
            // Nearer tiles sort first.
            if(dist > 0.0) {
                return 1;
            }
            if(dist < 0.0) {
                return -1;
            }

            return 0;
        }
    }

}
