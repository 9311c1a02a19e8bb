package com.torvibex.orbit.tool.tin;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.image.database.ImageObject;
import com.torvibex.tool.image.WriteOptions;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Utility methods for triangulating and processing raster elevation data.
 */
public final class TIN
{

    /**
     * The invalid height used on map coordinates to indicate missing data.
     */
    public final static double INVALID_HEIGHT = WriteOptions.MISSING_VALUE_D;
    
    /**
     * A second invalid elevation sample.
     */
    public final static double INVALID_HEIGHT2 = -32768.f;
    
    /**
     * A third invalid elevation sample.
     */
    public final static double INVALID_HEIGHT3 = -3.4028234663852886e+38;
    
    /**
     * Utility constructor.
     */
    private TIN()
    {
    }

    /**
     * Creates a 3D model definition.
     *
     * @return A 3D model definition.
     */
    public static ModelDefinition createModelDefinition()
    {
        return new ModelDefinition(1L, "Model", CoordinateModel.CM_3D,
                6, 2);
    }
    
    /**
     * Converts a set of samples to a triangular mesh.
     * 
     * Each grid cell with at least three valid corners yields one or two triangles.
     * 
     * @param model Model to contain the geometry (may already have data in it)
     * @param samples Line-wise samples (the invalid elevation value represents missing data)
     * @param w Sample index width
     * @param h Sample index height
     * @param invalidValue Invalid elevation value (normally provided by the band, may be INVALID_HEIGHT, INVALID_HEIGHT2 or INVALID_HEIGHT3)
     * @param t Affine transform mapping sample indexes to world coordinates
     */
    public static void addTrianglesFromRaster (Model model,double[]samples,int w,int h,double invalidValue,AffineTransform t)
    {
        // One point object is reused for every corner. transform(p,p) overwrites it in place, so
        // each corner must be copied into its coordinate before p is set for the next corner.
        Point2D.Double p = new Point2D.Double();
        
        // Each cell reads the sample to its right and the one below, so the loops stop one short
        // of w and h. A grid with w or h below 2 adds no triangles, and samples must hold at least
        // w*h values.
        for (int y=0;y<h-1;y++)
        {
            for (int x=0;x<w-1;x++)
            {
                double tl = samples[y*w+x];
                double bl = samples[(y+1)*w+x];
                double br = samples[(y+1)*w+x+1];
                double tr = samples[y*w+x+1];
                
                // A corner is invalid only when it exactly equals invalidValue.
                int valid = 0;
                if (tl!=invalidValue) valid++;
                if (bl!=invalidValue) valid++;
                if (br!=invalidValue) valid++;
                if (tr!=invalidValue) valid++;
                
                // Cells with two or fewer valid corners add nothing.
                if (valid<3) continue;

                p.x = x;
                p.y = y;
                t.transform(p,p);

                // Only x and y pass through t; z is the raw sample value.
                Coord3dDouble loc_tl = new Coord3dDouble(p.x,p.y,tl);
                
                p.x = x;
                p.y = y+1;
                t.transform(p,p);
                Coord3dDouble loc_bl = new Coord3dDouble(p.x,p.y,bl);

                p.x = x+1;
                p.y = y+1;
                t.transform(p,p);
                Coord3dDouble loc_br = new Coord3dDouble(p.x,p.y,br);
                
                p.x = x+1;
                p.y = y;
                t.transform(p,p);
                Coord3dDouble loc_tr = new Coord3dDouble(p.x,p.y,tr);
                
                // A full cell is split along the bl to tr diagonal into tl-bl-tr and bl-br-tr, so
                // the two triangles share that edge.
                if (valid==4)
                {
                    SPart part = new SPart(CoordinateModel.CM_3D);
                    part.moveTo(loc_tl.copy());
                    part.lineTo (loc_bl.copy());
                    part.lineTo (loc_tr.copy());
                    part.close();
                    // The id is one more than the current object count, so in an empty model the
                    // first triangle gets id 1.
                    model.addObject(new SpatialInformationObject ( 1 + model.getObjectCount(), new SpatialArea(SPath.fromPart(part)),null),false);
                    
                    part = new SPart(CoordinateModel.CM_3D);
                    part.moveTo(loc_bl.copy());
                    part.lineTo (loc_br.copy());
                    part.lineTo (loc_tr.copy());
                    part.close();
                    model.addObject(new SpatialInformationObject ( 1 + model.getObjectCount(), new SpatialArea(SPath.fromPart(part)),null),false);
                }
                else if (valid==3)
                {
                    // With exactly three valid corners, the single triangle is built from the
                    // three corners other than the missing one.
                    if (tl==invalidValue)
                    {
                        SPart part = new SPart(CoordinateModel.CM_3D);
                        part.moveTo(loc_bl.copy());
                        part.lineTo (loc_br.copy());
                        part.lineTo (loc_tr.copy());
                        part.close();
                        model.addObject(new SpatialInformationObject ( 1 + model.getObjectCount(), new SpatialArea(SPath.fromPart(part)),null),false);

                    }
                    else if (bl==invalidValue)
                    {
                        SPart part = new SPart(CoordinateModel.CM_3D);
                        part.moveTo(loc_tl.copy());
                        part.lineTo (loc_br.copy());
                        part.lineTo (loc_tr.copy());
                        part.close();
                        model.addObject(new SpatialInformationObject ( 1 + model.getObjectCount(), new SpatialArea(SPath.fromPart(part)),null),false);

                    }
                    else if (br==invalidValue)
                    {
                        SPart part = new SPart(CoordinateModel.CM_3D);
                        part.moveTo(loc_tl.copy());
                        part.lineTo (loc_bl.copy());
                        part.lineTo (loc_tr.copy());
                        part.close();
                        model.addObject(new SpatialInformationObject ( 1 + model.getObjectCount(), new SpatialArea(SPath.fromPart(part)),null),false);
                    }
                    else if (tr==invalidValue)
                    {
                        SPart part = new SPart(CoordinateModel.CM_3D);
                        part.moveTo(loc_tl.copy());
                        part.lineTo (loc_bl.copy());
                        part.lineTo (loc_br.copy());
                        part.close();
                        model.addObject(new SpatialInformationObject ( 1 + model.getObjectCount(), new SpatialArea(SPath.fromPart(part)),null),false);
                    }
                }
            }
        }

    }

    // The "Gap Fill" modes control how Gaps are filled:
    // GAPS is the number of missing pixels found in the input
    
    /**
     * Don't do any gap filling.
     */
    public final static int FILL_MODE_0_NONE = 0;
    
    /**
     * Only fill single-pixel internal gaps by interpolation in both directions.
     */
    public final static int FILL_MODE_1_INTERNAL_PIXEL = 1;
    
    /**
     * Fill internal gaps spanning up to 5 samples horizontally and vertically.
     */
    public final static int FILL_MODE_2_SMALL_INTERNAL_GAP = 2;
    
    /**
     * Fill any internal gap by interpolation in both directions.
     */
    public final static int FILL_MODE_3_ANY_INTERNAL_GAP = 3;
    
    /**
     * Fill any gap by interpolation in at least one direction (GAPS = internal or edge).
     * Leave any remaining gaps (corners etc) as INVALID.
     */
    public final static int FILL_MODE_4_ANY_INTERPOLATED_GAP = 4;
    
    /**
     * Fill all gaps, using neighbourhood averaging where interpolation is not possible.
     */
    public final static int FILL_MODE_5_ALL_GAPS = 5;

    /**
     * Peak removal mode: remove all detected peaks.
     */
    public final static int REMOVE_MODE_ALL = 0;

    
    /**
     * Positions outside the grid and invalid samples are skipped, so a ring near an edge averages
     * fewer samples.
     */
    private static void accumulateNeighbour(double[]values,int w,int h,double invalidValue,int x,int y,MDouble accumulatedElevation,MInteger neighbourCount)
    {
        if (x<0 || x>=w) return;
        if (y<0 || y>=h) return;
        
        double value = values[y*w+x];
        if (value==invalidValue) return;
        
        accumulatedElevation.set(accumulatedElevation.get()+value);
        neighbourCount.increase(1);
    }
    
    private static double interpolateGap (int mode,double[]values,int w,int h,double invalidValue,int x,int y,MDouble accumulatedElevation,MInteger neighbourCount)
    {
        // The loop body runs once. Every break means no fill value was found, and the method then
        // returns invalidValue.
        for (;;)
        {
            
            // Nearest valid sample to the west
            int x0 = x-1;
            while (x0>=0 && (values[y*w+x0]==invalidValue)) x0--;

            // Nearest valid sample to the east
            int x1 = x+1;
            while (x1<w && (values[y*w+x1]==invalidValue)) x1++;
            
            boolean hOK = true;
            
            // No valid sample on one side means the gap touches the left or right edge, so it
            // cannot be interpolated across.
            if (x0<0 || x1>=w)
            {
                hOK = false;
            }
            else if ((mode==FILL_MODE_1_INTERNAL_PIXEL) && ( x1-x0 > 2 ))
            {
                hOK = false;
            }
            else if ((mode==FILL_MODE_2_SMALL_INTERNAL_GAP) && (x1-x0) > 5)
            {
                hOK = false;
            }

            double H = 0;
            if (hOK)
            {
                double valueAtX0 = values[y*w+x0];
                // Linear interpolation along the row. For example, x0=2 with value 10, x1=5 with
                // value 40 and x=3 give 10 + 1/3*30 = 20.
                H = valueAtX0 + ((double)(x-x0)/(double)(x1-x0)) * (values[y*w+x1]-valueAtX0);
            }
            
            // Nearest valid sample to the north
            int y0 = y-1;
            while (y0>=0 && (values[y0*w+x]==invalidValue)) y0--;

            // Nearest valid sample to the south
            int y1 = y+1;
            while (y1<h && (values[y1*w+x]==invalidValue)) y1++;
            
            boolean vOK = true;
            
            if (y0<0 || y1>=h)
            {
                vOK = false;
            }
            else if ((mode==FILL_MODE_1_INTERNAL_PIXEL) && ( y1-y0 > 2 ))
            {
                vOK = false;
            }
            else if ((mode==FILL_MODE_2_SMALL_INTERNAL_GAP) && (y1-y0) > 5)
            {
                vOK = false;
            }

            double V = 0;
            if (vOK)
            {
                double valueAtY0 = values[y0*w+x];
                // Same interpolation along the column, using the nearest valid samples above and
                // below.
                V = valueAtY0 + ((double)(y-y0)/(double)(y1-y0)) * (values[y1*w+x]-valueAtY0);
            }
            
            // Fill modes 1 and 2 must achieve both an H and a V
            if ((mode==FILL_MODE_1_INTERNAL_PIXEL) && (!hOK || !vOK)) break;
            // Modes 1 to 3 give up unless both directions succeeded.
            if ((mode==FILL_MODE_2_SMALL_INTERNAL_GAP) && (!hOK || !vOK)) break;
            
            // Fill mode 3 also needs both an H and a V
            if ((mode==FILL_MODE_3_ANY_INTERNAL_GAP) && (!hOK || !vOK)) break;
            
            if (hOK && vOK)
            {
                // Both directions succeeded, so their results are averaged. The 2.f is promoted to
                // double.
                return (H+V)/2.f;
            }
            
            // Mode 4 gives up when neither direction could be interpolated
            if ((mode==FILL_MODE_4_ANY_INTERPOLATED_GAP) && (!hOK && !vOK)) break;
            
            // Modes 4,5 (all modes that get here) just use the non-missing V or H
            if (hOK) return H;
            // Only modes 4 and 5 reach this point, and they accept a single direction.
            if (vOK) return V;

            // Items remaining here are only in mode 5.
            // They are "all" gaps - so we use neighbourhood averaging
            
            int r = 1;
            // The ring radius grows from 1 up to max(h,w)-1. That is far enough for the last ring
            // to reach every cell of the grid from any position.
            int border = Math.max(h,w);

            while (r<border)
            {
                
                // Reset for each ring, so the average uses only the current ring and not the inner
                // ones already tried.
                accumulatedElevation.set(0);
                neighbourCount.set(0);
                
                // Iterate pixels around the border
                
                // North and south rows
                for (int sx=x-r;sx<x-r+2*r+1;sx++)
                {
                    // Top row y-r and bottom row y+r, each spanning x-r to x+r inclusive. For r=1
                    // that is 3 cells per row.
                    accumulateNeighbour(values,w,h,invalidValue,sx,y-r,accumulatedElevation,neighbourCount);
                    accumulateNeighbour(values,w,h,invalidValue,sx,y-r+2*r,accumulatedElevation,neighbourCount);
                }
                
                // East and west columns
                for (int sy=y-r+1;sy<y-r+2*r;sy++)
                {
                    // Columns run from y-r+1 to y+r-1, skipping the corners the rows already
                    // counted. For r=1 the ring totals 8 cells.
                    accumulateNeighbour(values,w,h,invalidValue,x-r,sy,accumulatedElevation,neighbourCount);
                    accumulateNeighbour(values,w,h,invalidValue,x-r+2*r,sy,accumulatedElevation,neighbourCount);
                }
                
                double av;
                if (neighbourCount.get()==0)
                    av = invalidValue;
                else
                    av = accumulatedElevation.get()/(double)neighbourCount.get();
                
                // An average that happens to equal invalidValue is treated as no result, and the
                // next ring is tried.
                if (av!=invalidValue)
                    return av;
                
                r++;
            }
            // No ring held a valid sample. Because fillGaps returns early when every sample is
            // missing, mode 5 reaches this only through that equal-average case.
            break;
       }

       return invalidValue;
    }
    
    /**
     * Fill gaps in a line-wise elevation sample map.
     * 
     * @param gapFillMode (see FILL_MODE_* constants)
     * @param samples Line-wise elevation samples (updated in place by this call).
     * @param w Sample index width
     * @param h Sample index height
     * @param invalid The invalid elevation value (see INVALID_HEIGHT)
     */
    public static void fillGaps (int gapFillMode,double[]samples,int w,int h,double invalid)
    {
        // No monitor is passed, so this overload cannot be cancelled.
        fillGaps(gapFillMode,samples,w,h,invalid,null);
    }
    
    /**
     * Fill gaps in a line-wise elevation sample map.
     * 
     * @param gapFillMode (see FILL_MODE_* constants)
     * @param samples Line-wise elevation samples (updated in place by this call).
     * @param w Sample index width
     * @param h Sample index height
     * @param invalid The invalid elevation value (see INVALID_HEIGHT)
     * @param progress Progress monitor to control operation and display progress
     */
    public static void fillGaps (int gapFillMode,double[]samples,int w,int h,double invalid,ProgressMonitor progress)
    {
        Message.print("TIN","Filling pixel gaps in ("+w+"x"+h+") raster, mode "+gapFillMode);
        Message.print("TIN","The invalid sample is "+invalid);

        // Modes outside 1 to 5 do nothing beyond logging.
        if (gapFillMode<=FILL_MODE_0_NONE) return;
        if (gapFillMode>FILL_MODE_5_ALL_GAPS) return;
        if (w<=0) return;
        if (h<=0) return;

        // Count the missing pixels
        
        int gapCount = 0;
        
        for (int i=w*h-1;i>=0;i--)
        {
            if (samples[i]==invalid) gapCount++;
        }
        
        Message.print("TIN","Found "+gapCount+" gaps");
        if (gapCount==0) return;
        
        // Nothing to fill from if every sample is missing
        if (gapCount==w*h) return;
        
        // Fill values go into a separate array, so each gap is computed from the original samples
        // only. Filled values never feed later gaps, and the result does not depend on scan order.
        double[]dup = new double[w*h];
        
        MDouble accumulatedElevation = new MDouble(0);
        MInteger  neighbourCount = new MInteger(0);
        
        int filled = 0;
        int d = 0;
        for (int y=0;y<h;y++)
        {
            for (int x=0;x<w;x++)
            {
                if (progress!=null)
                {
                    // Cancelling returns before the copy-back, so samples is left completely
                    // unchanged.
                    if (progress.shouldCancel())
                    {
                        Message.printWarning("TIN","Cancel filling pixel gaps");
                        return;
                    }
                }

                if (samples[d]==invalid)
                {
                    double gapFill = interpolateGap(gapFillMode,samples,w,h,invalid,x,y,accumulatedElevation,neighbourCount);
                    dup[d] = gapFill;
                    // Gaps that could not be filled receive invalid in dup, so they stay invalid
                    // after the copy-back.
                    if (gapFill!=invalid) filled++;
                }

                d++;
            }
        }

        d = 0;
        for (int y=0;y<h;y++)
        {
            for (int x=0;x<w;x++)
            {
                // Only gap positions are copied back; dup holds 0 everywhere else.
                if (samples[d]==invalid)
                {
                    samples[d] = dup[d];
                }
                d++;
            }
        }
        
        Message.print("TIN","Filled "+filled+" gaps");
    }
    
    
    /**
     * Calculate the maximum downward slope angle from a given pixel towards the neighbourhood pixels (optionally only considering some neighbours).
     * 
     * @param samples Elevation samples
     * @param w Sample width
     * @param h Sample height
     * @param invalid Invalid value
     * @param x Sample x index of location to assess
     * @param y Sample y index of location to assess
     * @param pixelSize Pixel size (in world coordinates)
     * @param xOffsetMin X offset (from x) with minimum offset (inclusive) - allows to e.g cover only the neighbourhood to the east and/or west of x,y
     * @param xOffsetMax X offset (from x) with maximum offset (exclusive) - allows to e.g cover only the neighbourhood to the east and/or west of x,y
     * @param yOffsetMin Y offset (from y) with minimum offset (inclusive) - allows to e.g cover only the neighbourhood to the north and/or south of x,y
     * @param yOffsetMax Y offset (from y) with maximum offset (exclusive) - allows to e.g cover only the neighbourhood to the north and/or south of x,y
     * @return The maximum slope angle in degrees, or -90 if the sample is invalid or has no lower valid neighbour.
     */
    private static double maxSlopeAngle (double[]samples,int w,int h,double invalid,int x,int y,double pixelSize,int xOffsetMin,int xOffsetMax,int yOffsetMin,int yOffsetMax)
    {
        double e = samples[y*w+x];
        
        // -90 means "no drop found". It is below any real angle, so isPeak rejects such a sample.
        if (e==invalid)
            return -90.f;
        
        // The window is clamped to the grid. Minimum offsets are inclusive and maximum offsets
        // exclusive, so -5 to 0 covers x-5 to x-1.
        int sx0 = Math.max(0,x+xOffsetMin);
        int sy0 = Math.max(0,y+yOffsetMin);
        int sx1 = Math.min(w,x+xOffsetMax);
        int sy1 = Math.min(h,y+yOffsetMax);

        double maxAngle = -90.f;
        
        for (int sy=sy0;sy<sy1;sy++)
        {
            for (int sx=sx0;sx<sx1;sx++)
            {
                if (sx==x && sy==y) continue;
                
                double e0 = samples[sy*w+sx];
                // Invalid neighbours and neighbours not lower than the centre never count, so any
                // angle found lies between 0 and 90 degrees.
                if (e0==invalid) continue;

                // Ignore neighbours not lower than the core
                if (e0 >= e) continue;
                
                // The x and y steps are both scaled by the same pixelSize.
                double ex = pixelSize*(double)(sx-x);
                double ey = pixelSize*(double)(sy-y);

                // The drop over the horizontal distance, in degrees. With pixelSize 1 and a
                // diagonal neighbour, the distance is about 1.414, so the drop must be at least
                // about 2.45 to reach 60 degrees.
                double slopeAngle = 180.f/Math.PI * Math.atan2(e-e0,Math.sqrt(ex*ex+ey*ey));

                if (slopeAngle>maxAngle)
                {
                    maxAngle = slopeAngle;
                }
            }
        }
        
        return maxAngle;
    }
    
    // A peak falls off steeply towards all four diagonal quadrants
    private static boolean isPeak (double[]samples,int w,int h,double invalid,int x,int y,double p)
    {
        double a;
        final double MIN_ANGLE = 60;
        
        // Each quadrant window covers offsets 1 to 5 away from the pixel, so samples in its own
        // row and column are never compared. On an edge row or column one window is empty and
        // returns -90, so edge samples are never peaks.
        a = maxSlopeAngle(samples,w,h,invalid,x,y,p,-5,0,-5,0);
        if (a<MIN_ANGLE) return false;
        
        a = maxSlopeAngle(samples,w,h,invalid,x,y,p,1,6,-5,0);
        if (a<MIN_ANGLE) return false;
        
        a = maxSlopeAngle(samples,w,h,invalid,x,y,p,-5,0,1,6);
        if (a<MIN_ANGLE) return false;
        
        a = maxSlopeAngle(samples,w,h,invalid,x,y,p,1,6,1,6);
        if (a<MIN_ANGLE) return false;
        
        return true;
    }
    
    
    /**
     * Find and remove peak outliers in the input raster.
     * @param removeMode (REMOVE_MODE_*)
     * @param samples Line-wise elevation samples (updated in place by this call).
     * @param w Sample grid width
     * @param h Sample grid height
     * @param invalid The invalid elevation value (see INVALID_HEIGHT)
     * @param gridToWorld Affine transform which converts grid indexes to world coordinates
     */
    public static void removePeaks (int removeMode,double[]samples,int w,int h,double invalid,AffineTransform gridToWorld)
    {
        Message.print("TIN","Removing pixel peaks in ("+w+"x"+h+") raster, mode "+removeMode);

        ArrayList<Integer>peakPixels = new ArrayList<Integer>();
        
        double pixelSize = ImageObject.getPixelSize(gridToWorld);
        
        // Removing a peak can expose a neighbour as a new peak, so detection repeats up to 5
        // times. It stops early once a pass finds none.
        final int MAX_PEAK_ITERATIONS = 5;
        
        for (int iteration=0;iteration<MAX_PEAK_ITERATIONS;iteration++)
        {
            peakPixels.clear();
            
            int d = 0;
            for (int y=0;y<h;y++)
            {
                for (int x=0;x<w;x++)
                {
                    double s = samples[d];
                    // d is advanced by hand, so it must also be incremented before continue.
                    if (s==invalid) {d++;continue;}
                        
                    // All peaks in a pass are found before any is removed, so removals within one
                    // pass do not affect detection in that same pass.
                    if (isPeak(samples,w,h,invalid,x,y,pixelSize))
                    {
                        peakPixels.add(d);
                        Message.print("TIN","Found peak at ("+x+","+y+")");
                    }
                    
                    d++;
                }
            }
            
            Message.print("TIN","Found "+peakPixels.size()+" peaks in iteration "+iteration);
            
            for (int dot: peakPixels)
            {
                // Removed peaks become invalid samples, which the gap filling can then handle.
                samples[dot] = invalid;
            }
            
            if (peakPixels.size()==0) break;
        }
        

        
    }

    /**
     * Elevation exaggeration.
     * 
     * @param samples The samples at data coordinates
     * @param w The number of samples wide (x dimension)
     * @param h The number of samples high (y dimension)
     * @param invalid The value to use as "no data"
     * @param factor The exaggeration factor (1.0 means no exaggeration, 1.5 means 50% exaggeration).
     *          The minimum elevation is not changed, the other samples are scaled away from it.
     *          Values of 0 or below are ignored, as is 1.0.
     */
    public static void doExaggeration (double[]samples,int w,int h,double invalid,double factor)
    {
        // A factor of 0 or below, or exactly 1, leaves samples untouched.
        if (factor<=0.f)
            return;
        if (factor==1.0)
            return;
        
        double minElevation = 0;
        double maxElevation = 0;
        boolean none = true;
        
        int c = 0;
        
        for (int y=0;y<h;y++)
        {
            for (int x=0;x<w;x++)
            {
                double s = samples[c];
                if (s!=invalid)
                {
                    // The first valid sample seeds the minimum, so the result does not depend on
                    // the initial 0.
                    if (none)
                    {
                        minElevation = s;
                        maxElevation = s;
                        none = false;
                    }
                    minElevation = Math.min(minElevation,s);
                    maxElevation = Math.max(maxElevation,s);
                }
                
                c++;
            }
        }
        
        // With no valid sample there is no minimum to scale from.
        if (none)
        {
            // No valid samples
            return;
        }
        
        c = 0;
        
        for (int y=0;y<h;y++)
        {
            for (int x=0;x<w;x++)
            {
                double s = samples[c];
                if (s!=invalid)
                {
                    // Scales the height above the minimum. For example, with a minimum of 100,
                    // s=150 and factor 1.5 the result is 175. A factor below 1 pulls samples
                    // towards the minimum.
                    samples[c] = ((s-minElevation)*factor+minElevation);
                }
                c++;
            }
        }
    }
    
}
