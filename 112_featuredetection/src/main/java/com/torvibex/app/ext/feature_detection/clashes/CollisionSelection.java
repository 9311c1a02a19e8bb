package com.torvibex.app.ext.feature_detection.clashes;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.parallel.Parallel;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.Grid3D;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.ArrayList;

/**
 * CollisionSelection detects if some point clouds points are too close to 
 * a track representing a moving vehicle. The vehicle outline, inflated by a margin,
 * is swept along the track segments.<br> 
 * If the point is in that shape, the point is 
 * selected (formula is true).<br>
 * Altitude and distance measures are performed using the metric CRS, to get results in meters.
 */
public final class CollisionSelection extends AttributeFormula {
    /** The boolean value of the selected points. */
    private static final AttributeValue TRUE = new AttributeValue(true);
    /** The boolean attribute of the selection: true for the points in the swept shape. */
    private static final PointAttribute ATTRIBUTE = new PointAttribute("collision", "", 1, FALSE);
    private AttributeFormula mask;
    private SPath outline;
    private Coordinate origin;
    private double margin;

    private String pointCloudCrs;
    private String metricCrs;
  
    /** true if we are in "oriented mode" */
    private boolean oriented;
    /** Outline anchor offset on the lateral axis (outline min X). Used if oriented is true. */
    private double anchorX;
    /** Outline anchor offset on the normal axis (outline min Y). Used if oriented is true. */
    private double anchorY;
    /** 
     * Maximal distance from the origin to the outline, used with the margin
     * to select all track segments that are close enough to the tile.
     */
    private double maxRadius; // will be computed in the constructor
    /** The CRS transform (point cloud, track) -> metric */
    private CRSTransform crsTransform;
    /** Level passed to the segments to build and query their shapes. */
    private int level;
    /** Track segments. */
    private TrackSegment[] segments;  
   
    /** The reader to access 3D information. */
    private PointCloudReaderMR reader;
    /** Segments that actually matter in the currently treated tile. */
    private ArrayList<TrackSegment> candidates;
    /** The currently treated tile. */
    private TileIndex currentTile;

    /* ALL THOSE FOLLOWING POINTS ARE IN METRIC CRS */
    /** Horizontal axis normal to the segment direction. */
    private OPoint3D lateral = OPoint3D.create();
    /** Unit direction of the current segment. */
    private OPoint3D direction = OPoint3D.create();
    /** Axis normal to both the lateral axis and the segment direction. */
    private OPoint3D normal = OPoint3D.create();
    /** Anchor position of the outline on the segment. */
    private OPoint3D anchorPoint = OPoint3D.create();
    
    private Grid3D blockGrid;
    private Grid3D tileGrid;

    /**
     * This constructor creates a formula that evaluates the collision of point cloud points
     * with a vehicle moving along the track segments.<br>
     * The vehicle is represented by its flat outline, inflated by the margin.
     * @param mask
     *        Boolean selection mask that is used to remove some point clouds points from the 
     *        process (optional: can be null).
     * @param outline
     *        The outline of the vehicle given in 2D.
     * @param point
     *        Not used.
     * @param origin
     *        Reference point of the outline, moved to 0,0.
     *        If it is null, this point is assumed to be 0,0.
     * @param margin
     *        Margin, in meters, around the vehicle outline.
     * @param level
     *        Level passed to the segments to build and query their shapes.
     * @param segments
     *        Track segments, in metric CRS.
     * @param pointCloudCrs
     *        CRS of the point cloud coordinates.
     * @param metricCrs
     *        Metric CRS used for distance measures.
     * @param oriented
     *        true to skip the points lying below the outline anchor.
     */
    protected CollisionSelection(AttributeFormula mask, SPath outline, OPoint2D point, 
                                 Coordinate origin, double margin,
                                 int level, TrackSegment[] segments,
                                 String pointCloudCrs, String metricCrs,
                                 boolean oriented) {
        // The mask's value is compared with FALSE and copied into this formula's boolean result,
        // so only boolean masks are accepted.
        if (mask != null && !mask.isBoolean()) {
            throw new RuntimeException(
                "CollisionSelection : The mask should be a boolean formula, not "+mask
            );
        }

      
        // With no origin given, the outline is used as drawn and maxRadius is measured from 0,0.
        if (origin == null) {
            origin = new Coord2dDouble(0d, 0d);
        }
        
        this.mask = mask;
        this.outline = outline;
        this.origin = origin;
        this.margin = margin;
        this.pointCloudCrs = pointCloudCrs;
        this.metricCrs = metricCrs;
        this.oriented = oriented;
        if (this.oriented) {
            // The anchor is read from the outline as passed in, shifted by the origin translation
            // below, and taken before the margin inflation below.
            anchorX = this.outline.getBounds2D().getMinX() - this.origin.getX();
            anchorY = this.outline.getBounds2D().getMinY() - this.origin.getY();
        }
        /* Transformation from point cloud coordinates to track coordinates */
        crsTransform = new CRSTransform(this.pointCloudCrs, this.metricCrs);
        
        Message.print("CollisionSelection", "Pointcloud crs is "+this.pointCloudCrs);
        Message.print("CollisionSelection", "Metric crs is "+this.metricCrs);
        Message.print("CollisionSelection", "Using "+segments.length+" track segments");
        Message.print("CollisionSelection", "Vehicle outline is "+this.outline);
        Message.print("CollisionSelection", "Vehicle origin is "+this.origin);

        CoordinateIterator ci = this.outline.getCoordinateIterator();
        while (ci.hasNext()) {
            // The radius is measured before the margin is applied. For example,
            // createRectangularVehicle(2, 4, 1) with origin 0,0 gives corners (±1,4) and (±1,-1),
            // so maxRadius is sqrt(17), about 4.12.
            maxRadius = Math.max(maxRadius,
                                 CoordinateUtils.distance2D(ci.next(), this.origin));            
        }
        Message.print("CollisionSelection", "Vehicle max radius is "+maxRadius);
        Message.print("CollisionSelection", "Vehicle margin is "+this.margin);
        this.outline = outline.copy(true);

        if (this.origin != null) { 
            /* Move the outline so that the origin is at 0,0 */
            this.outline.transformAffine(
                AffineTransform.getTranslateInstance(-this.origin.getX(), -this.origin.getY()));            
        }
        /* Inflate the outline by the margin. */                
        this.outline = Parallel.create(this.outline, true, this.margin, 2);
        this.level = level;
        this.segments = segments;

        // This must run after the translation and inflation so that each segment builds its shape
        // from the final outline.
        for (TrackSegment segment : this.segments) {
            segment.setShape(this.outline, this.level);
        }
      
        candidates = new ArrayList<TrackSegment>();
        currentTile = null;
        
        Message.print("CollisionSelection", "Vehicle outline (metric+margin) is "+this.outline);

    }

    /** If a mask is passed, we prepare it. */
    @Override
    public final void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
        if (mask != null) {
            mask.prepareFor(reader, level);
        }                
        this.reader = reader;

        // This clears the cached tile so the candidate list is rebuilt against the grids of the
        // new reader and level.
        currentTile = null;
                
        // These grids are used by intersectsSegments and getFormulaValue, so prepareFor must be
        // called before either of them.
        blockGrid = reader.getLevelBlockGrid(level);
        tileGrid = reader.getLevelTileGrid(level);
    }

    /** The "default" value of this formula is false (the point are not selected). */
    @Override
    public final AttributeValue getDefaultAttributeValue() {
        // Blocks and tiles reported as default are assumed to hold only unselected points.
        return FALSE;
    }

    /** The selection attribute, true for the points inside the swept vehicle shape. */
    @Override
    public final PointAttribute getFormulaAttribute() {
        return ATTRIBUTE;
    }

    /** Only the attributes the mask reads are needed. */
    @Override
    public final boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
        return mask != null && mask.needsAttribute(attributeIndex, readAttribute);
    }

    public final boolean needsGeometry() {
        // Point X, Y and Z are needed to place each point relative to the track.
        return true;
    }

    /**
     * A block is default if the mask is default for it, or if there are no
     * intersections with the track segments.
     */
    @Override
    public final boolean isDefaultBlock(BlockIndex blockIndex) throws Exception {
        if (mask != null) {
            /* If a generic formula is passed as mask */
            boolean defaultMask = mask.getDefaultAttributeValue().same(FALSE) && 
                                  mask.isDefaultBlock(blockIndex);
            if (defaultMask) {
                return true;
            }
        }                
        
        if (!intersectsSegments(blockIndex, null)) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
        if (mask != null) {
            /* If a generic formula is passed as mask */
            boolean defaultMask = mask.getDefaultAttributeValue().same(FALSE) && 
                                  mask.isDefaultTile(blockIndex, tileIndex);
            if (defaultMask) {
                return true;
            }
        }                
        
        if (!intersectsSegments(null, tileIndex)) {
            return true;
        }
        return false;
    }

    private boolean intersectsSegments(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
        SpatialBounds tb;
        if (tileIndex != null) {
            // With a tile index the tile grid is used; otherwise the block grid is used, and
            // blockIndex must then be non-null.
            tb = tileGrid.getTileBounds(tileIndex.getGridIndex());
        } else {
            tb = blockGrid.getTileBounds(blockIndex.getGridIndex());
        }
        // Bounds are converted to metric first so that the metric radius and margin are added in
        // the same units as the segments.
        tb.transform(crsTransform, false); //Convert to metric
        // This must stay equal to the extension used in getFormulaValue, so that tiles kept here
        // still find their candidate segments.
        tb.extendMargin(this.maxRadius+this.margin, true);
        OBounds3D bounds = OBounds3D.fromBounds(tb);
        
        for (int i=0; i<segments.length; ++i) {
            if (bounds.hasIntersection(segments[i].getLine())) {
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    public final void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point,
                                      AttributeValue value) throws Exception {
        FALSE.copyTo(value);
        if (mask != null) {
            mask.getFormulaValue(blockIndex, tileIndex, point, value);
            if (value.same(FALSE)) {
                return;
            }
            FALSE.copyTo(value);
        }        
      
        
        /* Step 1 - All track segments that intersect the current tile */
        if (tileIndex != currentTile) { /* If we change tile */
            currentTile = tileIndex;
            candidates.clear();
        
            SpatialBounds tb = tileGrid.getTileBounds(currentTile.getGridIndex());
            tb.transform(crsTransform, false); //Convert to metric
            tb.extendMargin(this.maxRadius+this.margin, true);
            OBounds3D bounds = OBounds3D.fromBounds(tb);
        
            for (TrackSegment segment : this.segments) {
                if (bounds.hasIntersection(segment.getLine())) {
                    candidates.add(segment);
                }
            }
        }

        // When no segment comes near the tile, the point keeps the value already written.
        if (candidates.size() == 0) {
            return;
        }        

        /* The point... Convert it to metric CRS */
        Coord3dDouble pt = new Coord3dDouble(0, 0, 0);
        pt.setX(point.getX());
        pt.setY(point.getY());
        pt.setZ(point.getZ());
        crsTransform.transformTo(pt, pt);
        
        OPoint3D point3D = OPoint3D.fromCoordinate(pt, false);
        
        // This local margin hides the field and holds the full search radius, outline reach plus
        // margin.
        double margin = this.maxRadius + this.margin;
        double marginSq = margin*margin;

        OPoint3D identifiedProjection = OPoint3D.create();

        for (int i=0; i < candidates.size(); ++i) {
            /* Step 2 - if the point projects on a segment. */
            OLine3D candidate = candidates.get(i).getLine();
            double offset = candidate.getProjection(point3D);
            // Only projections within the segment, with parameter between 0 and 1, are tested;
            // points beyond either end are not checked against this segment.
            if (!(offset < 0) && !(offset > 1)) {
                candidate.getPointTo(offset, identifiedProjection);
                
                if (oriented) {
                    /* Step 3 - if the outline anchor is above the point, then skip */
                    this.direction.set(candidate.getDirection());
                    // This builds a frame on the segment: lateral is the horizontal axis across
                    // it, and normal is perpendicular to both lateral and direction.
                    this.direction._setLength(1.0);
                    this.lateral.set(this.direction);
                    this.lateral._crossProduct(OPoint3D.UNIT_Z);
                    this.lateral._setLength(1.0);
                    this.normal.set(this.lateral);
                    this.normal._crossProduct(this.direction);
                    this.anchorPoint.set(identifiedProjection);
                    // The anchor is the outline's min corner placed on that frame at the projected
                    // point.
                    this.anchorPoint._addScaled(this.lateral, this.anchorX);
                    this.anchorPoint._addScaled(this.normal, this.anchorY);
                    
                    double zRef = this.anchorPoint.getZ();
                    if (zRef > point3D.getZ()) {
                        continue;
                    }
                }

                double distSq = point3D.getSquaredDistance(identifiedProjection);

                // A point farther than the search radius from its projection cannot lie inside the
                // inflated outline, so the shape test is skipped.
                if (!(distSq >= marginSq)) {
                    /* Vector from the point to its projection on the segment */
                    identifiedProjection._subtract(point3D); 

                    // This is the point's height relative to its projection on the segment, which
                    // is the vertical coordinate in the shape.
                    double zOffsetInShape = -identifiedProjection.getZ();
                    // This is the horizontal distance from the point to the segment, used as the
                    // shape's horizontal coordinate.
                    double tangentInterorientedOffset = Math.sqrt(identifiedProjection.getX() * identifiedProjection.getX()
                                                                  + identifiedProjection.getY() * identifiedProjection.getY());                
                    identifiedProjection.setZ(0);
                    identifiedProjection._crossProduct(candidate.getDirection());

                    // The sign of the vertical component of the cross product tells which side of
                    // the segment the point lies on; one side gets a negative offset.
                    if (identifiedProjection.getZ() > 0) {
                        tangentInterorientedOffset = -tangentInterorientedOffset;
                    }

                    /* Step 4 - if the relative point in the shape. */
                    Area area = candidates.get(i).getShape(offset, level);

                    /* Step 5 - Yes : result is true. */
                    if (area != null && area.contains(tangentInterorientedOffset, 
                                                      zOffsetInShape)) {
                        TRUE.copyTo(value);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Creates a standard rectangular outline to pass to the constructor.
     * The result is the rectangle
     * {@code [-width*0.5,+width*0.5] x [-back,forward]}.
     *
     * @param width : the vehicle width.
     * @param forward : the vehicle length between origin (0,0) and the front of the vehicle.
     * @param back : the vehicle length between origin (0,0) and the rear of the vehicle.
     * @return  a rectangular vehicule outline
     */
    public static SPath createRectangularVehicle(final double width, final double forward, final double back) {
        // For example, width 2, forward 4 and back 1 give corners (-1,4), (1,4), (1,-1) and
        // (-1,-1).
        double h = width*0.5;
        SPath vehicleShape = new SPath(CoordinateModel.CM_2D);
        vehicleShape.moveTo(new Coord2dDouble(-h, forward));
        vehicleShape.lineTo(new Coord2dDouble(h, forward));
        vehicleShape.lineTo(new Coord2dDouble(h, -back));
        vehicleShape.lineTo(new Coord2dDouble(-h, -back));
        vehicleShape.close();
        return vehicleShape;
    }
   
}
