package com.torvibex.app.ext.feature_detection.ground;

import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.PlaneFinder;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.tool.tin.TIN;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Transforms;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.raster.DoubleRaster;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Class used to calculate a ground DEM and to separate ground from other
 * objects.
 * <p>A zmin grid and a z range grid are created from the point cloud. The
 * zmin grid cells are converted into a list of points. Optionally a ground
 * plane is detected and points lying more than the ground thickness below
 * that plane are ignored. Thereafter the points are sorted by z-value and the
 * first z gap greater than 1 m is searched. Grid cells with a z-value above the
 * point below that gap are cleared and the remaining holes are filled.</p>
 */
public final class RemoveGround {
    private RasterImage zMinDEM;
    private RasterImage rangeDEM;
    private RasterImage groundDEM;
    
    /**
     * Argument order is zmin, range, ground. The factory methods pass the untouched zmin copy
     * first and the filtered zMinGrid last.
     */
    public RemoveGround(RasterImage zMinDEM, RasterImage rangeDEM, 
            RasterImage groundDEM) {
        this.zMinDEM = zMinDEM;
        this.rangeDEM = rangeDEM;
        this.groundDEM = groundDEM;
    }
    
    /**
     * Turns every zmin cell that holds data into a point at the cell centre in geo coordinates.
     * buff must be row-major with at least width*height values. Cells equal to gridNodata are
     * skipped, so an all-nodata grid gives an empty list.
     */
    private static ArrayList<OPoint3D> toPointList(RasterImage zMinDEM, double[] buff, 
            double gridNodata) {
        final ArrayList<OPoint3D> pointList = new ArrayList<OPoint3D>();
        for(int y = 0; y < zMinDEM.getHeight(); ++y) {
            for(int x = 0; x < zMinDEM.getWidth(); ++x) {
                final double z;
                if((z = buff[y * zMinDEM.getWidth() + x]) == gridNodata) continue;
                final double gx, gy;
                // The 0.5 offset maps pixel (x, y) to its centre. With a 2 m cell, pixel 3 maps to
                // pixel coordinate 3.5, which is 7 m from the grid origin.
                gx = Transforms.transformX(zMinDEM.getGeoTransform(), x + 0.5, y + 0.5);
                gy = Transforms.transformY(zMinDEM.getGeoTransform(), x + 0.5, y + 0.5);
                pointList.add(new OPoint3D(gx, gy, z, false));
            }
        }
        return(pointList);
    }

    /**
     * Method to calculate the cut-off value for ground points. This is done by
     * identifying gap between ground and above-ground points. Note the point 
     * list given to this function is modified.
     * <p>We here define a significant z-gap as a z-gap greater than 1 meter.</p>
     * <p>Given the point list is modified. The point list is first sorted
     * based on z-value ,and it is looped from bottom to top. When a gap is 
     * identified, the point list is clipped at the point whose z-value is 
     * directly below the z-gap.</p>
     * 
     * @param pointList Point list to filter. NOTE: The point list may be
     * modified.
     * @param noData No-data value set for height value
     * @param detector Detector used to check for cancellation, may be null
     * @return Cut-off for ground points, or noData if no gap was found or the
     * operation was cancelled.
     */
    private static double findZGapCutoff(final ArrayList<OPoint3D> pointList, 
            double noData, GroundDetector detector) {
        // noData is the "nothing found" result. The caller tells a real cutoff from this by
        // comparing with noData, so a cutoff equal to noData would read as no gap.
        final double cutoff = noData;

        // Sort points
        Collections.sort(pointList, new Comparator<OPoint3D>(){
            @Override
            public int compare(OPoint3D o1, OPoint3D o2) {
                // Sorts ascending by z, so the scan below runs from the lowest point up. Equal z
                // values compare as 0.
                double diffZ;
                if((diffZ = o1.getZ() - o2.getZ()) < 0.0) return(-1);
                else if(diffZ > 0.0) return(1);
                else return(0);
            }
        });

        // Check for user cancellation after sorting point list
        if(detector != null && detector.monitorStopOrCancel()) return(cutoff);

        // Feedback - print point list
        for(int i = 0; i < pointList.size() - 1; ++i) {
            // i starts at 0, so the first check happens before any gap is printed. A list of fewer
            // than two points skips both loops and returns noData.
            if(i % 10 == 0) {
                // Check for user cancellation every 10th point
                if(detector != null && detector.monitorStopOrCancel()) return(cutoff);
            }
            final OPoint3D p1, p2;
            p1 = pointList.get(i);
            p2 = pointList.get(i + 1);
            Message.print("RemoveGround", "Z gap " + i + " = " + 
                    Numbers.doubleToString(p2.getZ() - p1.getZ(), 3));
        }

        // Find z gap greater than 1m and determine cutoff z height
        for(int i = 0; i < pointList.size() - 1; ++i) {
            if(i % 10 == 0) {
                // Check for user cancellation every 10th point
                if(detector != null && detector.monitorStopOrCancel()) return(cutoff);
            }

            final OPoint3D p1, p2;
            p1 = pointList.get(i);
            p2 = pointList.get(i + 1);

            // Only the first gap from the bottom counts, and it must be strictly greater than 1.0.
            // Example: z = 10.0, 10.4, 10.9, 12.5 gives gaps 0.4, 0.5 and 1.6. The cutoff is 10.9,
            // and the first three points remain in the list.
            double z;
            // If a z-gap greater than 1.0 m is found, remove to clip the current z-level
            if((z = p2.getZ() - p1.getZ()) > 1.0) {
                Message.print("RemoveGround", "Found z gap " + z + " at z value " + p1.getZ());
                Message.print("RemoveGround", "Point remaining " + i);
                Message.print("RemoveGround", "Point clipped " + (pointList.size() - i));
                // Clip points above the gap
                pointList.subList(i + 1, pointList.size()).clear();
                // p1 is the last point kept after the clear, so the cutoff is the highest z below
                // the gap.
                final double cutoffZ = p1.getZ();
                return(cutoffZ);
            }
        }
        Message.print("RemoveGround", "Found no z gap");

        return(cutoff);
    }

    /**
     * Method to neglect all ground points that are below the computed ground 
     * plane minus the ground thickness. Grid cells holding the z-value of such
     * a point are set to noData.
     * 
     * @param pointList
     * @param rangeData
     * @param noData
     * @param detector 
     * @return true if ground plane is detected
     */
    private static boolean detectGroundPlane(final ArrayList<OPoint3D> pointList,
            final double[] rangeData, double noData, 
            GroundDetector detector) {
        // detector is dereferenced here, so unlike findZGapCutoff this method needs a non-null
        // detector.
        final double groundThickness = detector.params._groundThickness;
        final double groundInclinationMax = detector.params._groundInclinationMax;

        Message.print(GroundDetector.MODULE, "Detect ground plane: Trying to get ground plane...");
        final OPlane3D groundPlane;
        if((groundPlane = PlaneFinder.getPlane(pointList)) == null) {
            Message.print(GroundDetector.MODULE, "Detect ground plane: Ground plane not found.");
            return(false);
        }
        else {
            Message.print(GroundDetector.MODULE, "Detect ground plane: Ground plane found.");
        }

        // Determine inclination of ground plane and report
        OPoint3D groundNormal = groundPlane.getNormal().copy(true);
        // Flipping a downward normal keeps its z non-negative. This keeps a flat plane whose
        // normal points down from being measured against the vertical as a steep angle.
        if(groundNormal.getZ() < 0.0) {
            groundNormal.setZ(-1.0 * groundNormal.getZ());
        }

        // Get angle between ground normal and vertical line (i.e. the inclination)
        final OPoint3D p = pointList.get(0);
        // The first point only anchors the two lines. The angle between them depends only on their
        // directions.
        final OLine3D groundNormalLine = new OLine3D(p, p.add(groundNormal), true);
        final OLine3D verticalLine = new OLine3D(p, new OPoint3D(p.getX(), p.getY(), 
                p.getZ() + 1.0, true), true);

        double inclination;
        try {
            inclination = groundNormalLine.getAngle(verticalLine);
        } catch (Exception ex) {
            Message.print(GroundDetector.MODULE, "Detect ground plane: Cannot use ground plane, "
                    + "could not identify ground inclination.");
            return(false);
        }
        // Both values are in radians; they are converted to degrees only for the messages. A plane
        // exactly at the maximum is rejected.
        if(inclination >= groundInclinationMax) {
            Message.print(GroundDetector.MODULE, "Detect ground plane: Ground plane is not valid. "
                    + "Plane inclination: " + Math.toDegrees(inclination) + " deg. "
                    + "Max inclination for ground plane: " + Math.toDegrees(groundInclinationMax) + " deg.");
            return(false);
        }
        else {
            Message.print(GroundDetector.MODULE, "Detect ground plane: Ground plane is valid. "
                    + "Plane inclination: " + Math.toDegrees(inclination) + " deg.");
        }

        // Points are collected here and removed after the loop, because removing from pointList
        // while iterating over it with a for-each loop throws ConcurrentModificationException.
        final List<OPoint3D> toRemove = new ArrayList<OPoint3D>();

        // Decide which ground points should be ignored (=added to toRemove list)
        for(OPoint3D pointI : pointList) {
            // Setting the z coordinate in the plane frame to 0 and converting back gives the plane
            // point matching pointI. Its z is the plane height compared against.
            final OPoint3D ppI = PlaneUtils.convertToPlanePoint(groundPlane, pointI);
            ppI.setZ(0);
            final OPoint3D pI =  PlaneUtils.convertFromPlanePoint(groundPlane, ppI);
            // Example: plane height 100.0 and ground thickness 0.3. A point at 99.6 is dropped,
            // while points at 99.7 or above are kept.
            if(pointI.getZ() < (pI.getZ() - groundThickness)) {
                // The point lies below the plane minus the ground thickness:
                // ignore it and clear the grid cells with its z-value
                toRemove.add(pointI);
                // Every cell whose value equals this z exactly is set to noData. That includes
                // cells of other points that share the same z.
                for(int i = 0 ; i < rangeData.length; ++i) {
                    if(rangeData[i] == pointI.getZ()) rangeData[i] = noData;
                }
            }
        }    	

        Message.print(GroundDetector.MODULE, "Detect ground plane: "
                + "Number of ground points to ignore: " + toRemove.size() + ".");

        // Ignore selected ground points (i.e. remove them from pointList)
        pointList.removeAll(toRemove);

        // Returns true once a valid plane is found, even when no point was dropped. On a false
        // return, neither the list nor the grid has been changed.
        return(true);
    }
        
    /**
     * Method to create grid for ground DEM that filters out points that are not 
     * ground points.
     * <p>If enabled, a ground plane is first computed and points lying more
     * than the ground thickness below it are ignored. If no valid ground plane
     * is found, outlier points are removed and the detection is repeated.
     * Thereafter the gap detection is always done and grid cells above the
     * found cut-off are cleared.</p>
     * 
     * @param reader
     * @param srcEPSG
     * @param dstEPSG
     * @param gridSize Grid cell size, 0 to calculate it from the cloud size
     * @param noData 
     * @param removeZGaps 
     * @param include 
     * @param exclude 
     * @param detector
     * @return Result if grid is created successfully, null if operation failed
     * or was cancelled
     * @throws Exception 
     */
    protected static RemoveGround calculateGroundPlane(
            PointCloudReader reader, 
            String srcEPSG, String dstEPSG,
            double gridSize, double noData, boolean removeZGaps, 
            Integer[] include, Integer[] exclude, GroundDetector detector) throws Exception {
        // Get bounds
        SpatialBounds dstBounds;
        // Invalid transformed bounds end the run before any grid is built.
        if((dstBounds = reader.getPointBounds().transformToCRS(srcEPSG, 
                dstEPSG)).isInvalid()) return(null);
        
        final double elx = dstBounds.getSizeX();
        final double ely = dstBounds.getSizeY();
        Message.print("RemoveGround", "Cloud size is (" + elx + "," + ely + ")");
        
        double gridCellSize = gridSize;
        // A size of 0 aims at roughly 100 cells. Example: a 200 x 50 m cloud has area 10000 and a
        // cell of 10 m, giving a 20 x 5 grid. The clamp keeps at least one cell across the narrow
        // side: a 1000 x 1 m cloud gives sqrt(10) ≈ 3.16, which is reduced to 1.
        if(gridCellSize == 0) {
            // Calculate grid cell size using sqrt(total area/100)
            final double area = elx * ely;
            gridCellSize = Math.sqrt(area / 100.0);

            // Correct grid cell size if smallest dimension is less than grid
            // cell size.
            if(gridCellSize > Math.min(elx, ely)) gridCellSize = Math.min(elx, ely);
            Message.print("RemoveGround", "Grid cell size " + gridCellSize);
        }
        else {
            Message.print("RemoveGround", "Grid cell size " + gridCellSize);            
        }
        
        // The following creates two grids, zMin grid, and zRange grid, using
        // the points read from the point cloud and their surroundings.
        if(detector.monitorStopOrCancel()) return(null);

        // grids[0] is the zmin grid and grids[1] the range grid.
        final RasterImage[] grids = CreateTIN.createRasterZminAndZrange(reader, 
                srcEPSG, null, null, null, 
                dstEPSG, gridCellSize, false, 
                noData, 1.0, false, removeZGaps, 
                include, exclude, detector.getProgressMonitor());
        final RasterImage zMinGrid = grids[0];
        final RasterImage rangeGrid = grids[1];
        final double[] rangeData;
        
        double[] parr = ((DoubleRaster)
                zMinGrid.getRaster()).getDoubleBuffer();
	// rangeData is a separate copy of the zmin values, so groundDEM keeps the values from before
	// any cell in parr is cleared or filled.
	rangeData = new double[parr.length];
        for(int i = 0; i < parr.length; ++i) {
            rangeData[i] = parr[i];
        }
        
        // Create raster from an unmodified copy of the min z grid
        final RasterImage groundDEM = RasterImage.createImage(rangeData, 
                zMinGrid.getWidth(), zMinGrid.getHeight(), noData, 
                zMinGrid.getGeoTransform());
        Message.print("RemoveGround", "Grid pixel size " + zMinGrid.getWidth() + 
                "x" + zMinGrid.getHeight());
        
        // The point list and the cell values both come from parr. That way detectGroundPlane can
        // match points back to cells by their exact z.
        ArrayList<OPoint3D> tempPointList = toPointList(zMinGrid, parr, noData);
        // Stays true when plane detection is disabled, which also skips the outlier pass below.
        boolean groundPlaneWasFound = true;
        if(detector.params._detectGroundPlane) {
            // Try to detect ground plane
            groundPlaneWasFound = detectGroundPlane(tempPointList, parr, noData, detector);
        }

        // The result of the second detection is not used. Gap detection runs whether or not it
        // succeeds.
        if(!groundPlaneWasFound) {
            // Clear isolated points
            final int neighbourCount = 2;
            removeOutlierPoints(tempPointList, neighbourCount, gridCellSize);
            // Repeat ground plane detection with filtered list
            detectGroundPlane(tempPointList, parr, noData, detector);
        }

        // The gap detection is always done
        final double cutOff=findZGapCutoff(tempPointList, noData, detector);
        if(detector.monitorStopOrCancel()) return(null);

        // A cancellation inside findZGapCutoff is caught by the check above, so noData here means
        // no gap was found.
        if(cutOff !=noData){
            int clearedPoints = 0;
            for(int y = 0; y < zMinGrid.getHeight(); ++y) {
                if(detector.monitorStopOrCancel()) return(null);
                for(int x = 0; x < zMinGrid.getWidth(); ++x) {
                    final double z;
                    if((z = parr[y * zMinGrid.getWidth() + x]) == noData) continue;
                    // Cells exactly at the cutoff are kept, matching the point directly below the
                    // gap.
                    if(z > cutOff) {
                        parr[y * zMinGrid.getWidth() + x] = noData;
                        ++clearedPoints;
                    }
                }
            }
            Message.print("RemoveGround", "Cleared " + clearedPoints + " grid cells with z > " + cutOff);
        }

    //try to fill holes left by the cleared grid cells
    TIN.fillGaps(5,parr,zMinGrid.getWidth(),zMinGrid.getHeight(),noData);

    // The unmodified copy becomes the zmin DEM. zMinGrid, whose buffer parr was cleared and
    // gap-filled, becomes the ground DEM.
    return new RemoveGround(groundDEM, rangeGrid, zMinGrid);  

    }

    /**
     * Same steps as the overload above. Here the cloud size comes from box, which is also passed
     * to the grid creation, and the class filters come from detector.params.
     */
    protected static RemoveGround calculateGroundPlane(
            PointCloudReader reader, 
            String srcEPSG, String dstEPSG, SpatialBounds box, 
            double gridSize, double noData, 
            GroundDetector detector) throws Exception {
        // Get classification filters
        final Integer[] include = detector.params._classificationInclude;
        final Integer[] exclude = detector.params._classificationExclude;
        
        final double elx = box.getSizeX();
        final double ely = box.getSizeY();
        Message.print("RemoveGround", "Cloud size is (" + elx + "," + ely + ")");
        
        double gridCellSize = gridSize;
        if(gridCellSize == 0) {
            // Calculate grid cell size using sqrt(total area/100)
            final double area = elx * ely;
            gridCellSize = Math.sqrt(area / 100.0);

            // Correct grid cell size if smallest dimension is less than grid
            // cell size.
            if(gridCellSize > Math.min(elx, ely)) gridCellSize = Math.min(elx, ely);
            Message.print("RemoveGround", "Grid cell size " + gridCellSize);
        }
        else {
            Message.print("RemoveGround", "Grid cell size " + gridCellSize);            
        }
        
        // The following creates two grids, zMin grid, and zRange grid, using
        // the points read from the point cloud and their surroundings.
        if(detector.monitorStopOrCancel()) return(null);

        // Instead of a removeZGaps flag, this passes whether any classification filter is set.
        final RasterImage[] grids = CreateTIN.createRasterZminAndZrange(reader, 
                srcEPSG, box, null, null, 
                dstEPSG, gridCellSize, false, 
                noData, 1.0, false, 
                include != null || exclude != null, include, exclude, 
                detector.getProgressMonitor());
        final RasterImage zMinGrid = grids[0];
        final RasterImage rangeGrid = grids[1];
        final double[] rangeData;
        
        double[] parr = ((DoubleRaster)
                zMinGrid.getRaster()).getDoubleBuffer();
	rangeData = new double[parr.length];
        for(int i = 0; i < parr.length; ++i) {
            rangeData[i] = parr[i];
        }
        
        // Create raster from an unmodified copy of the min z grid
        final RasterImage groundDEM = RasterImage.createImage(rangeData, 
                zMinGrid.getWidth(), zMinGrid.getHeight(), noData, 
                zMinGrid.getGeoTransform());
        Message.print("RemoveGround", "Grid pixel size " + zMinGrid.getWidth() + 
                "x" + zMinGrid.getHeight());
        
        ArrayList<OPoint3D> tempPointList = toPointList(zMinGrid, parr, noData);
        boolean groundPlaneWasFound = true;
        if(detector.params._detectGroundPlane) {
            // Try to detect ground plane
            groundPlaneWasFound = detectGroundPlane(tempPointList, parr, noData, detector);
        }

        if(!groundPlaneWasFound) {
            // Clear isolated points
            final int neighbourCount = 2;
            removeOutlierPoints(tempPointList, neighbourCount, gridCellSize);
            // Repeat ground plane detection with filtered list
            detectGroundPlane(tempPointList, parr, noData, detector);
        }

        // The gap detection is always done
        final double cutOff=findZGapCutoff(tempPointList, noData, detector);
        if(detector.monitorStopOrCancel()) return(null);

        if(cutOff !=noData){
            int clearedPoints = 0;
            for(int y = 0; y < zMinGrid.getHeight(); ++y) {
                if(detector.monitorStopOrCancel()) return(null);
                for(int x = 0; x < zMinGrid.getWidth(); ++x) {
                    final double z;
                    if((z = parr[y * zMinGrid.getWidth() + x]) == noData) continue;
                    if(z > cutOff) {
                        parr[y * zMinGrid.getWidth() + x] = noData;
                        ++clearedPoints;
                    }
                }
            }
            Message.print("RemoveGround", "Cleared " + clearedPoints + " grid cells with z > " + cutOff);
        }

    //try to fill holes left by the cleared grid cells
    TIN.fillGaps(5,parr,zMinGrid.getWidth(),zMinGrid.getHeight(),noData);

    return new RemoveGround(groundDEM, rangeGrid, zMinGrid);  

    }
    
    protected final RasterImage getZMinDEM() {
        return(this.zMinDEM);
    }
    
    protected final RasterImage getRangeDEM() {
        return(this.rangeDEM);
    }
    
    protected final RasterImage getGroundDEM() {
        return(this.groundDEM);
    }

    /**
     * Drops points that have fewer than expectedNeighbours other points inside a box of
     * filterRadius around them. Each point is tested against every other point, so the cost grows
     * with the square of the list size. Every test uses the full list, so the result does not
     * depend on the order in which points are visited.
     */
    private static void removeOutlierPoints(ArrayList<OPoint3D> pointList, 
            int expectedNeighbours, double filterRadius) {
        Message.print(GroundDetector.MODULE, "Filter ground points for outliers.");
        final List<OPoint3D> toRemove = new ArrayList<OPoint3D>();
        for(OPoint3D pointI : pointList) {
            final SpatialBounds box = SpatialBounds.fromCoordinate(
                    pointI.getCoordinate(), filterRadius, 
                    filterRadius, filterRadius);

	    int neighbours = 0;
	    final Iterator<OPoint3D> itj = pointList.iterator();
	    while(itj.hasNext()) {
		final OPoint3D pointJ = itj.next();
                // Points are compared by identity, so another point at the same coordinate still
                // counts as a neighbour.
                if(pointJ == pointI) continue;
                if(box.contains3D(pointJ.getCoordinate())) ++neighbours;
                // Counting stops once enough neighbours are found, because only the threshold
                // matters.
                if(neighbours == expectedNeighbours) break;
	    }
            
	    if(neighbours < expectedNeighbours) 
                toRemove.add(pointI);
        }
        Message.print(GroundDetector.MODULE, "Filtered " + toRemove.size() + 
                " points from ground points.");
        // Points are removed after both loops have finished, for the same iteration reason as in
        // detectGroundPlane.
        pointList.removeAll(toRemove);
        return;
    }
}
