/*
 * Marks each cloud point true when, converted to a metric CRS, it falls inside the vehicle outline
 * swept along a list of track segments, and false otherwise; an optional boolean mask can limit
 * the test to points where the mask is true. The constructor measures the outline's farthest
 * vertex from the origin, translates the outline so the origin is at zero, passes it through
 * Parallel.create with the margin and hands the result to every segment. prepareFor must run
 * first, because it supplies the block and tile grids that the skipping tests and the per-point
 * test use. The per-point test caches the segments near the current tile. For each cached segment
 * it projects the point onto the segment and checks the point's cross-section position against
 * that segment's shape.
 */
package com.torvibex.app.ext.feature_detection.clashes3D_RND;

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
 * Given a vehicle outline, and the trajectory corresponding to its
 * movement, this class validates points as having collided (true) or
 * not (false).
 */

public final class CollisionSelection extends AttributeFormula {
    /** The boolean value of the selected points. */
    private static final AttributeValue TRUE = new AttributeValue(true);
    /** The boolean attribute of the selection: true for the points in the swept shape. */
    private static final PointAttribute ATTRIBUTE = new PointAttribute("collision", "", 1, FALSE);
    
    /**
     * Optional boolean formula; where it yields false, the result is false without any geometry
     * test.
     */
    private AttributeFormula mask;
    /**
     * After construction, this is the outline translated so the origin is at zero and then
     * processed by Parallel.create with the margin.
     */
    private SPath outline;
    /**
     * Vehicle reference point in outline coordinates; it defaults to (0,0) when none is given.
     */
    private Coordinate origin;
    private double margin;
    private String pointCloudCrs;
    private String metricCrs;
    /**
     * When set, getFormulaValue skips a segment for any point lying below the height of the offset
     * reference point.
     */
    private boolean useReferenceOffset;
    private SPath referencePath;
    private double referenceOffsetX;
    private double referenceOffsetY;
    /**
     * Largest 2D distance from any outline vertex to the origin, measured before the margin is
     * applied; together with the margin it sets how far from a segment a point is still tested.
     */
    private double maxRadius;
    
    /**
     * Converts from the point cloud CRS to the metric CRS; every bounds and distance test runs in
     * the metric CRS.
     */
    private CRSTransform crsTransform;
    
    private int shapeResolution;
    
    /**
     * Each segment receives its shape in the constructor; their lines are tested against grown
     * tile bounds.
     */
    private TrackSegment[] trackSegments;
    
    private PointCloudReaderMR reader;
    
    /**
     * Segments near currentTile, rebuilt only when getFormulaValue receives a different tile
     * object.
     */
    private ArrayList<TrackSegment> selectedSegments;
    
    private TileIndex currentTile;
    
    /**
     * Scratch vectors for the reference offset frame, overwritten for every point, so an instance
     * serves one caller at a time.
     */
    private OPoint3D lateralAxis = OPoint3D.create();
    private OPoint3D directionAxis = OPoint3D.create();
    private OPoint3D normalAxis = OPoint3D.create();
    private OPoint3D shiftedPoint = OPoint3D.create();
    
    /**
     * Set by prepareFor for the requested depth and null until then.
     */
    private Grid3D blockGrid;
    private Grid3D tileGrid;
    
    protected CollisionSelection(AttributeFormula mask, 
                                 SPath outline, 
                                 OPoint2D pcCenter,
                                 Coordinate origin,
                                 double margin,
                                 int shapeResolution,
                                 TrackSegment[] trackSegments,
                                 String pointCloudCrs,
                                 String metricCrs,
                                 boolean useReferenceOffset,
                                 SPath referencePath) {
        super();
        // A non-boolean mask is rejected because its value is compared with FALSE.
        if(mask != null && !mask.isBoolean()) {
            throw new RuntimeException(
                    "CollisionSelection : The mask should be "
                            + "a boolean formula, not "+mask);
        }
        if(origin == null) {
            origin = new Coord2dDouble(0,0);
        }
        this.mask = mask;
        this.outline = outline;
        this.origin = origin;
        this.margin = margin;
        this.pointCloudCrs = pointCloudCrs;
        this.metricCrs = metricCrs;
        this.useReferenceOffset = useReferenceOffset;
        this.referencePath = referencePath;
        this.crsTransform = new CRSTransform(this.pointCloudCrs,this.metricCrs);
        
        Message.print("CollisionSelection", 
                "Pointcloud crs is "+this.pointCloudCrs);
        Message.print("CollisionSelection", 
                "Metric crs is "+this.metricCrs);
        Message.print("CollisionSelection", 
                "Using "+trackSegments.length+" track segments");
        Message.print("CollisionSelection", 
                "Vehicle outline is "+this.outline);
        Message.print("CollisionSelection", 
                "Vehicle origin is "+this.origin);
        
        
        // maxRadius starts at 0 and grows to the farthest vertex; for the rectangle from
        // createRectangularVehicle(2, 3, 1) with origin (0,0), the farthest corners are sqrt(1+9),
        // about 3.16, away.
        CoordinateIterator coordinates = this.outline.getCoordinateIterator();
        while(coordinates.hasNext()) {
            this.maxRadius = Math.max(
                    maxRadius, CoordinateUtils.distance2D(coordinates.next(), 
                            this.origin));
        }
        
        Message.print("CollisionSelection", 
                "Vehicle max radius is "+this.maxRadius);
        Message.print("CollisionSelection", 
                "Vehicle margin is "+this.margin);
        
        this.outline = this.outline.copy(true);        
        if(this.origin != null) {
            // Translating by minus the origin puts the reference point at (0,0), so outline
            // coordinates become offsets from it.
            this.outline.transformAffine(
                    AffineTransform.getTranslateInstance(
                            -this.origin.getX(),-this.origin.getY()));
        }
        this.outline = Parallel.create(this.outline, true, this.margin, 
                2);
            
        
        this.shapeResolution = shapeResolution;
        
        this.trackSegments = trackSegments;
        // Segments must receive the final outline, after translation and margin, because
        // getFormulaValue tests cross-section positions against the shapes they build.
        for(TrackSegment s : this.trackSegments) {
            s.setShape(this.outline,pcCenter,this.shapeResolution);
        }
        
        this.selectedSegments = new ArrayList<TrackSegment>();
        
        this.currentTile = null;
        
        Message.print("CollisionSelection", 
                "Vehicle outline (metric+margin) is "+this.outline);
        
        // referencePath must be non-null when useReferenceOffset is set; the minimum corner of its
        // 2D bounds becomes the lateral and normal offsets used for each point.
        if(useReferenceOffset) {
            referenceOffsetX = referencePath.getBounds2D().getMinX();
            referenceOffsetY = referencePath.getBounds2D().getMinY();
        }
    }
    
    @Override
    public final void prepareFor(PointCloudReaderMR reader, int depth) 
    throws Exception {
        // The mask is prepared for the same reader and depth so its block and tile tests line up
        // with these.
        if(mask!=null) {
            mask.prepareFor(reader, depth);
        }
        
        this.reader = reader;
        
        // Clearing the cached tile forces the segment list to be rebuilt for the new reader or
        // depth.
        this.currentTile = null;
        this.blockGrid = reader.getLevelBlockGrid(depth);
        this.tileGrid = reader.getLevelTileGrid(depth);
    }
    
    @Override
    public final AttributeValue getDefaultAttributeValue() {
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

    /**
     * Point coordinates are always needed because the test is spatial.
     */
    public final boolean needsGeometry() {
        return true;
    }
    
    @Override
    public final boolean isDefaultBlock(BlockIndex blockIndex) 
    throws Exception {
        // The block is skipped when the mask defaults to false and reports the whole block as
        // default, which leaves every point false; otherwise it is skipped when no segment comes
        // near it.
        if(mask != null) {
            if(mask.getDefaultAttributeValue().same(FALSE)) {
                if(mask.isDefaultBlock(blockIndex)) {
                    return true;
                }
            }
        }
        
        if(!intersectsTrack(blockIndex, null)) {
            return true;
        }
        
        return false;
    }
    
    @Override
    public final boolean isDefaultTile(BlockIndex blockIndex, 
                                       TileIndex tileIndex) 
            throws Exception {
        // Same reasoning as isDefaultBlock, applied to a single tile.
        if(mask != null) {
            if(mask.getDefaultAttributeValue().same(FALSE)) {
                if(mask.isDefaultTile(blockIndex, tileIndex)) {
                    return true;
                }
            }
        }
        
        if(!intersectsTrack(null, tileIndex)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Callers pass null for the index they do not use, and the tile index wins when given. The
     * bounds are moved to the metric CRS and grown by maxRadius plus margin, because a vehicle on
     * a segment just outside the bounds can still cover points inside them.
     */
    private boolean intersectsTrack(BlockIndex blockIndex,
                                    TileIndex tileIndex) 
            throws Exception {
        
        SpatialBounds tileBounds;
        if(tileIndex != null) {
            tileBounds = this.tileGrid.getTileBounds(tileIndex.getGridIndex());
        }
        else {
            tileBounds = this.blockGrid.getTileBounds(blockIndex.getGridIndex());
        }

        tileBounds.transform(crsTransform, false);
        tileBounds.extendMargin(maxRadius+this.margin,true);
        OBounds3D bounds3D = OBounds3D.fromBounds(tileBounds);
        
        boolean intersectsTracks = false;
        // Stops at the first segment whose line meets the grown bounds.
        for(int i=0; i<this.trackSegments.length; i++) {
            if(bounds3D.hasIntersection(this.trackSegments[i].getLine())) {
                intersectsTracks = true;
                break;
            }
       }
       
       if(intersectsTracks) {
           return true;
       }

       return false;
    }
    
    @Override
    public final void getFormulaValue(BlockIndex blockIndex,
                                      TileIndex tileIndex, 
                                      CloudPoint cloudPoint,
                                      AttributeValue ioValue) 
    throws Exception {
        // Starting from false makes every early return leave false in ioValue.
        FALSE.copyTo(ioValue);
        
        // The mask writes its value into ioValue; a false mask ends the test, and a true one is
        // reset to false before the geometry test.
        if(mask!=null) {
            mask.getFormulaValue(blockIndex, tileIndex, cloudPoint, ioValue);
            if(ioValue.same(FALSE)) {
                return;
            }
            FALSE.copyTo(ioValue);
        }
        
        // This is a reference comparison, so the list is rebuilt only when a different TileIndex
        // object arrives, and consecutive points of one tile share the work.
        if(tileIndex != currentTile) {
            currentTile = tileIndex;
            
            selectedSegments.clear();
            
            SpatialBounds tileBounds;
            tileBounds = this.tileGrid.getTileBounds(tileIndex.getGridIndex());

            
            tileBounds.transform(crsTransform, false);
            
            // Uses the same growth as intersectsTrack, so the segments kept here are exactly those
            // the tile test found near this tile.
            tileBounds.extendMargin(maxRadius+this.margin,true);
            
            OBounds3D bounds3D = OBounds3D.fromBounds(tileBounds);
            
            for(TrackSegment trackSegment : this.trackSegments) {
                if(bounds3D.hasIntersection(trackSegment.getLine())) {
                    selectedSegments.add(trackSegment);
                }
            }
        }
        
        // No segment near this tile means the point stays false.
        if(selectedSegments.size() == 0) {
            return;
        }
        
        Coord3dDouble coordinate = new Coord3dDouble(0, 0, 0);
        coordinate.setX(cloudPoint.getX());
        coordinate.setY(cloudPoint.getY());
        coordinate.setZ(cloudPoint.getZ());
        
        // The point is converted in place to the metric CRS to match the segments.
        crsTransform.transformTo(coordinate, coordinate);
        
        OPoint3D point3D = OPoint3D.fromCoordinate(coordinate, false);
        
        double radius = maxRadius+this.margin;
        double radiusSqr = radius*radius;
                
        OPoint3D op = OPoint3D.create();
        
        for(int i=0; i<selectedSegments.size(); i++) {
            OLine3D segment = this.selectedSegments.get(i).getLine();
            // Only points whose projection lands between the segment start (0) and end (1) are
            // tested against it; any other point is left to other segments.
            double param = segment.getProjection(point3D);
            if(param < 0) {
                continue;
            }
            else if(param > 1) {
                continue;
            }
                    
            segment.getPointTo(param, op);
            
            // This builds a frame at the foot point: a unit direction, a unit lateral axis from
            // direction times Z, and a normal axis from lateral times direction. Moving the foot
            // by the reference offsets along lateral and normal gives a height, and the segment is
            // skipped for points below it.
            if(useReferenceOffset) {
                OLine3D trackSegment = segment;
                
                this.directionAxis.set(trackSegment.getDirection());
                directionAxis._setLength(1);
                
                lateralAxis.set(directionAxis);
                lateralAxis._crossProduct(OPoint3D.UNIT_Z);
                lateralAxis._setLength(1);
                
                normalAxis.set(lateralAxis);
                normalAxis._crossProduct(directionAxis);
                
                this.shiftedPoint.set(op);
                shiftedPoint._addScaled(lateralAxis, referenceOffsetX);
                shiftedPoint._addScaled(normalAxis, referenceOffsetY);
                
                double shiftedZ = this.shiftedPoint.getZ();
                if(shiftedZ > point3D.getZ()) {
                    continue;
                }
            }
            
            
            // Squared distances avoid a square root; with maxRadius 3.16 and margin 0.5, points at
            // 3.66 or more from the foot (squared about 13.4) are rejected before the shape test.
            double distanceSqr = point3D.getSquaredDistance(op);
            
            if(distanceSqr >= radiusSqr) {
                continue;
            }

            // Position of the point in the cross-section plane of the segment:
            // x is the signed horizontal offset, y the vertical offset.
            op._subtract(point3D);
            // op now holds the foot minus the point, so y is the point's height above the foot.
            double y = -op.getZ();

            // x is the horizontal distance between point and foot; the sign of the z component of
            // the cross product of that horizontal offset with the segment direction decides which
            // side gets a negative x.
            double x = Math.sqrt(op.getX()*op.getX()+op.getY()*op.getY());
            op.setZ(0);
            op._crossProduct(segment.getDirection());
            if(op.getZ() > 0) {
                x = -x;
            }
                     
            // The shape is taken at the projection parameter; a null shape skips this segment, and
            // the first shape that contains the point sets true and ends the search.
            Area shape = selectedSegments.get(i).getShape(param, shapeResolution);
            if(shape != null) {
                if(shape.contains(x, y)) {
                    TRUE.copyTo(ioValue);
                    return;
                }
            }
        }
    }
    
   /**
    * Creates the rectangle of size (maxLeft,maxFront+maxRear), centred
    * horizontally on the origin.
    * @param maxLeft total width of the vehicle
    * @param maxFront maximum distance from origin to the front
    * @param maxRear maximum distance from origin to the rear
    * @return the closed vehicle outline
    */
   public static SPath createRectangularVehicle(double maxLeft,double maxFront,
                                                double maxRear) {
       // For maxLeft 2, maxFront 3 and maxRear 1, the corners are (-1,3), (1,3), (1,-1) and
       // (-1,-1), so +y points to the front.
       double halfWidth = maxLeft*0.5;
       SPath path = new SPath(CoordinateModel.CM_2D);
       path.moveTo(new Coord2dDouble(-halfWidth,maxFront));
       path.lineTo(new Coord2dDouble(halfWidth,maxFront));
       path.lineTo(new Coord2dDouble(halfWidth,-maxRear));
       path.lineTo(new Coord2dDouble(-halfWidth,-maxRear));
       path.close();
       return path;
   }

}
