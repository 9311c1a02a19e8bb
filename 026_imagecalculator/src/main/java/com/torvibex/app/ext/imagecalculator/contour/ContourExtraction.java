/*
 * Traces contours through one band of a georeferenced raster image and returns them as vector
 * paths, one SPath per expression. getContours reads the image's pixel-to-world transform and
 * calls findEdges. findEdges sweeps the image one row at a time with three rolling row buffers,
 * turns each boundary between inside and outside pixels into a PixelEdge, and grows those edges
 * into chains per expression, merging chains with connectContourStrings after every row.
 * createPath then turns each expression's chains into an SPath, either following the pixel corners
 * as they are or interpolating points between pixel centers for the requested contour value.
 * Expressions and contour values are paired by index, and the stages exchange results keyed by the
 * expression text.
 */
package com.torvibex.app.ext.imagecalculator.contour;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.image.database.SingleImageDatabase;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.images.BandCachedImage;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.ExpressionParser;
import com.torvibex.tool.image.sample.SampleFunction;
import com.torvibex.tool.image.sample.SampleFunctionContext;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.timer.StopWatch;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides methods to extract contours from image files
 *
 * Current implementation requires continuous data in each pixel, and an
 * uninterrupted coverage of data. Empty (null) pixels can be introduced with
 * expressions and/or the use of samplefunctions.
 *
 */
public class ContourExtraction {
    /**
     * Tag passed to each Message call in this class, so its log lines can be told apart.
     */
    public static final String MODULE="ContourExtraction";
    /**
     * No cell interpolation. Results in a simple stair-step look.
     */
    public static final int INTERPOLATE_NONE = 10;
    /**
     * Linear centers interpolation.
     */
    public static final int INTERPOLATE_CENTERS = 20;
    /**
     * Linear centers and joints interpolation (most accurate)
     */
    public static final int INTERPOLATE_CENTERS_AND_JOINTS = 30;

    /**
     * Extract (smartly) a set of contours from an image file.
     *
     * Expressions can be added to exclude regions, or to include only one
     * category.
     *
     * Example functions:
     *
     * Ignore: Contour1 <= Contour2 Focus: Contour1 if( Contour1 >= 5, Null )
     *
     *
     * @param _fileImage
     * @param _band
     * @param cm CoordinateModel of the extracted contours.
     * @param pm
     * @param contourExpressions Array of expressions used for logical
     * selections in the search for contours
     * @param contours Array of double values that are the contour values
     * @param interpolationType
     * @return 
     * @throws java.lang.Exception
     */
    public static List<SPath> getContours(FileImage _fileImage,
            int _band, CoordinateModel cm, ProgressMonitor pm,
            String[] contourExpressions, Double[] contours, int interpolationType) throws Exception {

        // The monitor is optional, and every progress call in this class checks it for null first.
        // Clearing the cancel flag first keeps a cancel request left over from an earlier run from
        // aborting this one at once.
        if (pm != null) {
            pm.resetCancel();
        }

        // contourExpressions[i] selects the pixels whose boundary is traced, and contours[i] is
        // the value interpolated along that boundary. Unequal lengths are rejected before the
        // image is touched.
        if (contourExpressions.length != contours.length) {
            throw new RuntimeException("No matching values for all provided expressions.");
        }

        // Receives one SPath per expression, in the order of contourExpressions.
        List<SPath> lc = new ArrayList<>();

        Message.print(MODULE, "Image: " + _fileImage.getFileName());
        Message.print(MODULE, "Band: " + _band);
        // Used only for the log line. Any value other than the three constants is logged as
        // unknown, and createPath handles it like INTERPOLATE_NONE, because its interpolating
        // branch tests for the other two constants only.
        String istr = "unknown";
        switch (interpolationType) {
            case INTERPOLATE_NONE:
                istr = "None";
                break;
            case INTERPOLATE_CENTERS:
                istr = "Linear interpolation of centers";
                break;
            case INTERPOLATE_CENTERS_AND_JOINTS:
                istr = "Linear interpolation of centers and joints";
                break;
        }
        Message.print(MODULE, "Interpolation: " + istr);

        // One SpecialSamples instance is shared by the row reads and by both function contexts in
        // findEdges.
        SpecialSamples ss = new SpecialSamples();
        
        // Edges are found on this wrapper rather than on the file image itself; findEdges only
        // grabs one full-width row at a time from it.
        BandCachedImage bci = new BandCachedImage(_fileImage, 20, 2);

        // Pixel-to-world transform: findEdges uses it to place edge corners in world coordinates,
        // and createPath inverts it to work in pixel space again.
        AffineTransform at = _fileImage.getGeoTransform();
        // When the file carries no geo transform, the transform of the first image in the first
        // image space of a SingleImageDatabase opened on the same file name is used instead.
        if (at == null) {
            //try the old coordinate system
            SingleImageDatabase lsid = new SingleImageDatabase(_fileImage.getFileName());
            at = lsid.getImageSpace(0).getImage(0).getTransform();
        }

        // findEdges maps row progress onto the monitor's minimum..maximum range, so this task is
        // set up as 0..100 before the scan starts.
        if (pm != null) {
            pm.newTask("Connecting Edges (" + contourExpressions.length
                    + " contours)..", 0, 100);
        }

        // The result is keyed by expression text. Each value is a list of edge chains, and each
        // chain is an ordered list of PixelEdges: closed rings first, open chains after them.
        Map<String, List<List<PixelEdge>>> allEdges = findEdges(bci,
                at,
                _band, ss, contourExpressions, PixelEdge.CONNECT_CALCULATE,
                pm);
        // findEdges returns null only when the monitor's position call asks it to stop, so a
        // cancelled run yields null rather than a partial list.
        if (allEdges == null) {
            return null;
        }

        
        if (pm != null) {
            pm.newIndeterminateTask("Generating Dataset..");
        }
        // Chains are looked up by expression text, so two identical expression strings resolve to
        // the same entry and both build their path from that one combined list of chains.
        for (int i = 0; i < contourExpressions.length; i++) {
            String fs = contourExpressions[i];
            double cv = contours[i];
            List<List<PixelEdge>> lle = allEdges.get(fs);
            Message.print(MODULE, "Finished '" + fs + "'");
            Message.print(MODULE, "Found " + lle.size() + " edges.");

            // Checked once per expression here, in addition to the checks inside createPath;
            // either way a cancel ends the method with null.
            if (pm != null && pm.shouldCancel()) {
                return null;
            }

            // The same transform is used as for edge finding, so the pixel-space geometry rebuilt
            // in createPath lines up with the corners findEdges placed.
            lc.add(createPath(at, cm, lle, cv, interpolationType, pm));
        }
        return lc;
    }

    /**
     * Builds one SPath from the edge chains of one expression, with one SPart per chain. With
     * INTERPOLATE_NONE, or any unlisted type, a part follows the pixel corners stored in the
     * edges. With the interpolating types, each edge adds the point where _value falls on the line
     * between the two pixel centers it separates. INTERPOLATE_CENTERS_AND_JOINTS also adds a point
     * across each corner where consecutive edges meet. Returns null if the monitor reports a
     * cancel.
     */
    private static SPath createPath(AffineTransform _at,
            CoordinateModel cm, List<List<PixelEdge>> _listListEdges, double _value, int _interpolationType, ProgressMonitor pm) throws Exception {

        // start does not own a point: it aliases either start2D or end2D. The joint code later
        // writes into it, which does no harm only because both buffers are refilled at the top of
        // every edge.
        Point2D start = null;
        // Reusable point buffers, refilled for each edge so points are not allocated per edge.
        Point2D start2D = new Point2D.Double();
        Point2D end2D = new Point2D.Double();
        Point2D center2D = new Point2D.Double();
        Point2D center = new Point2D.Double();
        OPoint2D trans = null;
        OLine2D oe = null;
        // -1 is the value the center-point step treats as an unusable interpolation.
        double percentage = -1;
        SPart lsp;
       SPath lcomp = new SPath(cm);
        for (int sn = 0; sn < _listListEdges.size(); sn++) {
            // The cancel flag is polled only on chains 0, 10000, 20000 and so on, which keeps the
            // check cheap when there are very many small chains.
            if (sn % 10000 == 0 && pm != null && pm.shouldCancel()) {
                return null;
            }
            List<PixelEdge> lle = _listListEdges.get(sn);
            // An empty chain stops the loop, so no chain after it becomes a part.
            if (lle.size() == 0) {
                break;
            }

            // The first point emitted for each part must be a moveTo; every later one is a lineTo.
            boolean firstPoint = true;
            lsp = new SPart(cm);

            for (int ec = 0; ec < lle.size(); ec++) {
                PixelEdge lpe = lle.get(ec);
                if (_interpolationType == INTERPOLATE_CENTERS
                        || _interpolationType == INTERPOLATE_CENTERS_AND_JOINTS) {
                    //Handle in Pixelspace:
                    _at.inverseTransform(lpe.point1, start2D);
                    // Edge endpoints are stored in world space. Inverting the transform puts them
                    // back on integer pixel corners, so the offsets of 0.5 below land on pixel
                    // centers.
                    _at.inverseTransform(lpe.point2, end2D);
                    //Determine the percentage:
                    switch (lpe.type) {
                        // A TOP or BOTTOM edge is the horizontal boundary between the cursor pixel
                        // and the pixel above it; findEdges creates both kinds from (x, y) to (x +
                        // 1, y).
                        case PixelEdge.TOP:
                        case PixelEdge.BOTTOM:
                            //Edge lies along 'x'. So take the minimal 'x' value:
                            if (start2D.getX() > end2D.getX()) {
                                start = end2D;
                            } else {
                                start = start2D;
                            }

                            // The fraction used on the center-to-center line comes from the edge's
                            // own samples; a result of -1 is handled below as out of range.
                            percentage = lpe.getEdgeInterpolation(_value);

                            //Remake line:
                            OPoint2D p2d1 = new OPoint2D(start.getX() + 0.5,
                                    start.getY() - 0.5, false);
                            // For a horizontal edge starting at corner (3, 5), this gives the line
                            // from (3.5, 4.5), the center of the pixel above, to (3.5, 5.5), the
                            // center of the pixel below, crossing the edge at its midpoint.
                            OPoint2D p2d2 = new OPoint2D(start.getX() + 0.5,
                                    start.getY() + 0.5, false);
                            oe = new OLine2D(p2d1, p2d2, false);
                            break;

                        // A LEFT or RIGHT edge is the vertical boundary between the cursor pixel
                        // and its left neighbour, running from (x, y) to (x, y + 1).
                        case PixelEdge.LEFT:
                        case PixelEdge.RIGHT:
                            //Edge lies along 'y'. So take the minimal 'y' value:
                            if (start2D.getY() > end2D.getY()) {
                                start = end2D;
                            } else {
                                start = start2D;
                            }

                            percentage = lpe.getEdgeInterpolation(_value);

                            //Remake line:
                            p2d1 = new OPoint2D(start.getX() - 0.5,
                                    start.getY() + 0.5, false);
                            // For a vertical edge starting at (3, 5), the line runs from (2.5,
                            // 5.5), the left pixel's center, to (3.5, 5.5), the right pixel's
                            // center.
                            p2d2 = new OPoint2D(start.getX() + 0.5,
                                    start.getY() + 0.5, false);
                           
                            oe = new OLine2D(p2d1, p2d2, false);
                            break;
                    }


                    
                    
                    //Determine the new point:
                    trans = oe.getPoint(percentage);

                    // trans has already been computed from percentage, but it is used only when
                    // the interpolation is in range. An out-of-range edge adds no center point and
                    // is logged with both side values and the contour value.
                    if (percentage == -1) {
                        Message.printError(MODULE, "Dropped centerpoint : interpolation outside of "
                                + "expected range.");
                        Message.printDebug(MODULE, lpe.getLeftValue() + " / "
                                + lpe.getRightValue() + " == " + _value);
                    } else {
                        // Copied into a Point2D so the AffineTransform can map it back to world
                        // space.
                        center2D.setLocation(trans.getX(), trans.getY());

                        //Transform the new point from pixelspace to the world-space:
                        _at.transform(center2D, center);


                        // The first center point of a part opens it; every following center or
                        // joint point extends it.
                        if (firstPoint) {
                            lsp.moveTo(cm.createXY(center.getX(), center.getY()));
                            firstPoint = false;
                        } else {
                            lsp.lineTo(cm.createXY(center.getX(), center.getY()));
                        }
                    }

                    //Do the joints:
                    if (_interpolationType == INTERPOLATE_CENTERS_AND_JOINTS) {
                        
                        PixelEdge nextEdge;
                        // The last edge pairs with the first, so a ring also gets a joint at its
                        // closing corner; for other chains the wrap-around pairing is filtered by
                        // the isAfter check below.
                        if ((ec + 1) < lle.size()) {
                            nextEdge = lle.get(ec + 1);
                        } else {
                            nextEdge = lle.get(0);
                        }

                        //Check if nextEdge is connected to lpe:
                        if (!nextEdge.isAfter(lpe)) {
                            // An edge that does not follow on from lpe gets no joint point, and
                            // continue moves straight on to the next edge.
                            Message.printDebug(MODULE, "Breaking out, edges don't connect.");
                            continue;
                        }
                        // Only pairs that isJointWith accepts get a joint point; all other edges
                        // contribute just their center points.
                        if (lpe.isJointWith(nextEdge)) {
                            // start is set to the shared corner in pixel space, taking whichever
                            // endpoint of nextEdge also belongs to lpe. This writes into start2D
                            // or end2D, whichever one start currently points at.
                            if (lpe.has(nextEdge.point1)) {
                                _at.inverseTransform(nextEdge.point1, start);
                            } else {
                                _at.inverseTransform(nextEdge.point2, start);
                            }

                            // When the pair mixes directions, p1edge becomes the vertical
                            // LEFT/RIGHT edge and p2edge the horizontal TOP/BOTTOM one, whichever
                            // of the two comes first in the chain. The four branches below are
                            // written for that order.
                            PixelEdge p1edge, p2edge;
                            if (lpe.type == PixelEdge.LEFT
                                    || lpe.type == PixelEdge.RIGHT) {
                                p1edge = lpe;
                            } else {
                                p1edge = nextEdge;
                            }
                            if (lpe.type == PixelEdge.TOP
                                    || lpe.type == PixelEdge.BOTTOM) {
                                p2edge = lpe;
                            } else {
                                p2edge = nextEdge;
                            }

                            //Determine which edges are adjacent:
                            boolean narrowJoint = p1edge.isNarrowJoint(p2edge);
                            boolean olapaL = lpe.isConvex(nextEdge);
                            //Now determine the type on the center point:
                            double rl = 0, ll = 0, cv = 0;
                            // cv is the value placed at the shared corner: the midpoint of a full
                            // diagonal joint line, or its far end for a narrow one. rl is the
                            // value at the line's start p1, and ll is the value at its far end.
                            cv = p1edge.getCrossSample(p2edge);

                            //Check if it's a convex fold-over:
                            OPoint2D p1;
                            // Each branch builds a diagonal through the corner. It starts at one
                            // pixel center, the corner offset by 0.5 in x and y, and ends either
                            // at the corner (narrow, with ll = cv) or at the opposite pixel
                            // center, with ll taken from the diagonal neighbour sample there.
                            if (p1edge.type == PixelEdge.LEFT
                                    && p2edge.type == PixelEdge.BOTTOM) {
                                if (olapaL) {
                                    OPoint2D end;
                                    // Example with the corner at (4, 6): the line starts at (4.5,
                                    // 5.5) and ends at (4, 6) when narrow, or at (3.5, 6.5)
                                    // otherwise; rl is the vertical edge's right-hand sample.
                                    if (narrowJoint) {
                                        p1 = new OPoint2D(start.getX() + 0.5,
                                                start.getY() - 0.5, false);
                                        end = new OPoint2D(start.getX(),
                                                start.getY(), false);
                                        rl = p1edge.getRightValue();
                                        ll = cv;

                                    } else {
                                        p1 = new OPoint2D(start.getX() + 0.5,
                                                start.getY() - 0.5, false);
                                        end = new OPoint2D(start.getX() - 0.5, 
                                                start.getY() + 0.5, false);
                                        rl = p1edge.getRightValue();
                                        ll = p1edge.getBottomLeftValue();
                                    }
                                    oe = new OLine2D(p1, end, false);
                                } else {
                                    // The non-convex case starts from the mirrored center, at
                                    // corner x - 0.5 and y + 0.5, and takes rl from the vertical
                                    // edge's left-hand sample.
                                    OPoint2D end;
                                    if (narrowJoint) {
                                        p1 = new OPoint2D(start.getX() - 0.5, 
                                                start.getY() + 0.5, false);
                                        end = new OPoint2D(start.getX(),
                                                start.getY(), false);
                                        rl = p1edge.getLeftValue();
                                        ll = cv;

                                    } else {
                                        p1 = new OPoint2D(start.getX() - 0.5,
                                                start.getY() + 0.5, false);
                                        end = new OPoint2D(start.getX() + 0.5, 
                                                start.getY() - 0.5, false);
                                        rl = p1edge.getLeftValue();
                                        ll = p1edge.getTopRightValue();
                                    }
                                    oe = new OLine2D(p1, end, false);
                                }

                            } else if (p1edge.type == PixelEdge.LEFT
                                    && p2edge.type == PixelEdge.TOP) {
                                // Convex LEFT/TOP joints start at the center offset by +0.5, +0.5
                                // from the corner, with the right-hand sample as rl.
                                if (olapaL) {
                                    p1 = new OPoint2D(start.getX() + 0.5, 
                                            start.getY() + 0.5, false);
                                    OPoint2D end;
                                    if (narrowJoint) {
                                        end = new OPoint2D(
                                                start.getX(), start.getY(), false);
                                        rl = p1edge.getRightValue();
                                        ll = cv;

                                    } else {
                                        end = new OPoint2D(
                                                start.getX() - 0.5, start.getY() - 0.5, false);
                                        rl = p1edge.getRightValue();
                                        ll = p1edge.getTopLeftValue();
                                    }
                                    oe = new OLine2D(p1, end, false);
                                } else {
                                    // Otherwise the line starts at the center offset by -0.5, -0.5
                                    // and, when not narrow, ends at the one offset by +0.5, +0.5,
                                    // with the left-hand sample as rl.
                                    OPoint2D end;
                                    if (narrowJoint) {
                                        p1 = new OPoint2D(
                                                start.getX() - 0.5,
                                                start.getY() - 0.5, false);
                                        end = new OPoint2D(
                                                start.getX(), start.getY(), false);
                                        rl = p1edge.getLeftValue();
                                        ll = cv;

                                    } else {
                                        p1 = new OPoint2D(
                                                start.getX() - 0.5,
                                                start.getY() - 0.5, false);
                                        end = new OPoint2D(
                                                start.getX() + 0.5, start.getY() + 0.5, false);
                                        rl = p1edge.getLeftValue();
                                        ll = p1edge.getBottomRightValue();
                                    }
                                    oe = new OLine2D(p1, end, false);
                                }

                            } else if (p1edge.type == PixelEdge.RIGHT
                                    && p2edge.type == PixelEdge.BOTTOM) {
                                OPoint2D end;
                                // RIGHT/BOTTOM: the convex case starts at the center offset by
                                // -0.5, -0.5 with the left-hand sample as rl; the other case
                                // starts at +0.5, +0.5 with the right-hand sample.
                                if (olapaL) {
                                    if (narrowJoint) {
                                        p1 = new OPoint2D(
                                                start.getX() - 0.5, start.getY() - 0.5, false);
                                        end = new OPoint2D(
                                                start.getX(),
                                                start.getY(), false);
                                        rl = p1edge.getLeftValue();
                                        ll = cv;

                                    } else {
                                        p1 = new OPoint2D(
                                                start.getX() - 0.5, start.getY() - 0.5, false);
                                        end = new OPoint2D(
                                                start.getX() + 0.5,
                                                start.getY() + 0.5, false);
                                        rl = p1edge.getLeftValue();
                                        ll = p1edge.getBottomRightValue();
                                    }
                                    oe = new OLine2D(p1, end, false);
                                } else {
                                    if (narrowJoint) {
                                        p1 = new OPoint2D(
                                                start.getX() + 0.5,
                                                start.getY() + 0.5, false);
                                        end = new OPoint2D(
                                                start.getX(), start.getY(), false);
                                        rl = p1edge.getRightValue();
                                        ll = cv;

                                    } else {
                                        p1 = new OPoint2D(
                                                start.getX() + 0.5,
                                                start.getY() + 0.5, false);
                                        end = new OPoint2D(
                                                start.getX() - 0.5,
                                                start.getY() - 0.5, false);
                                        rl = p1edge.getRightValue();
                                        ll = p1edge.getTopLeftValue();
                                    }
                                    oe = new OLine2D(p1, end, false);
                                }

                            } else if (p1edge.type == PixelEdge.RIGHT
                                    && p2edge.type == PixelEdge.TOP) {
                                OPoint2D end;
                                // RIGHT/TOP: the convex case starts at the center offset by -0.5,
                                // +0.5 with the left-hand sample; the other case starts at +0.5,
                                // -0.5 with the right-hand sample. Each ends at the corner or at
                                // the opposite center.
                                if (olapaL) {
                                    if (narrowJoint) {
                                        p1 = new OPoint2D(
                                                start.getX() - 0.5, start.getY() + 0.5, false);
                                        end = new OPoint2D(
                                                start.getX(), start.getY(), false);
                                        rl = p1edge.getLeftValue();
                                        ll = cv;

                                    } else {
                                        p1 = new OPoint2D(
                                                start.getX() - 0.5, start.getY() + 0.5, false);
                                        end = new OPoint2D(
                                                start.getX() + 0.5,
                                                start.getY() - 0.5, false);
                                        rl = p1edge.getLeftValue();
                                        ll = p1edge.getTopRightValue();
                                    }
                                    oe = new OLine2D(p1, end, false);
                                } else {
                                    if (narrowJoint) {
                                        p1 = new OPoint2D(
                                                start.getX() + 0.5,
                                                start.getY() - 0.5, false);
                                        end = new OPoint2D(
                                                start.getX(), start.getY(), false);
                                        rl = p1edge.getRightValue();
                                        ll = cv;
                                    } else {
                                        p1 = new OPoint2D(
                                                start.getX() + 0.5,
                                                start.getY() - 0.5, false);
                                        end = new OPoint2D(
                                                start.getX() - 0.5,
                                                start.getY() + 0.5, false);
                                        rl = p1edge.getRightValue();
                                        ll = p1edge.getBottomLeftValue();
                                    }
                                    oe = new OLine2D(p1, end, false);
                                }
                            }

                            //Determine the percentage along the joint line:
                            if (ll == cv) {
                                //Across to cv:
                                percentage = (_value - rl) / (cv - rl);
                            } else if (_value == rl) {
                                // An exact hit on one of the three known values pins the point to
                                // the line's start (0), to the corner (0.5) or to the far end (1).
                                percentage = 0;
                            } else if (_value == cv) {
                                percentage = 0.5;
                            } else if (_value == ll) {
                                percentage = 1;
                            } else if ((_value >= rl && cv <= _value)
                                    || (_value <= cv && rl >= _value)) {
                                //On the right side:
                                double fulldist = Math.abs(_value - cv) / Math.abs(ll - cv);
                                // The value lies at or beyond cv as seen from rl, that is, at
                                // least both rl and cv or at most both, so it maps onto 0.5..1.
                                // Example: rl = 10, cv = 20, ll = 30 and _value = 25 give 0.5 + (5
                                // / 10) / 2 = 0.75.
                                percentage = 0.5 + (fulldist / 2.0);
                            } else {
                                //On the left side:
                                percentage = Math.abs(_value - rl) / Math.abs(cv - rl);
                                // The value lies strictly between rl and cv, so it maps onto the
                                // first half, 0..0.5. Example: rl = 10, cv = 20 and _value = 15
                                // give 5 / 10 = 0.5, halved to 0.25.
                                percentage /= 2;
                            }

                            // For a narrow joint (ll == cv), the fraction is linear from rl to cv
                            // over the whole line. For example, rl = 10, cv = 20 and _value = 15
                            // give 0.5, halfway from the pixel center to the corner.
                            trans = oe.getPoint(percentage);
                            center2D.setLocation(trans.getX(), trans.getY());
                            //Transform the new point from pixelspace to the world-space:
                            _at.transform(center2D, center);
                            // A joint point is always appended with lineTo, after lpe's center
                            // point and before the next edge's, so the part turns the corner
                            // through it.
                            lsp.lineTo(cm.createXY(center.getX(), center.getY()));
                        }
                    }


                    //End of interpolation stuff.
                } else {

                    //Create the beginning or end of the edge:
                    if (firstPoint) {
                        // Without interpolation, the part follows the world-space pixel corners.
                        // The first edge contributes both endpoints and each later edge only its
                        // point2, which relies on every edge's point1 matching the previous edge's
                        // point2.
                        lsp.moveTo(cm.createXY(lpe.point1.getX(), lpe.point1.getY()));
                        lsp.lineTo(cm.createXY(lpe.point2.getX(), lpe.point2.getY()));

                        firstPoint = false;
                    } else {
                        lsp.lineTo(cm.createXY(lpe.point2.getX(), lpe.point2.getY()));
                    }

                }
            }
            
                // A part with at most two coordinates is never closed.
                if (lsp.getCoordinateCount() > 2) {
                    //If the startpoint equals endpoint in image-space, create a ring
                    Coordinate cs = lsp.getStartCoordinate();
                    Coordinate ce = lsp.getEndCoordinate();
                    start2D.setLocation(cs.getX(), cs.getY());
                    end2D.setLocation(ce.getX(), ce.getY());
                    
                
                // The ends are compared in pixel space. AffineTransform allows the same point as
                // source and destination, so the buffers are converted in place.
                _at.inverseTransform(start2D, start2D);
                _at.inverseTransform(end2D, end2D);
                // 1.42 is just above the diagonal of one pixel, about 1.414, so ends up to one
                // pixel step apart, straight or diagonal, close the part into a ring.
                if (start2D.distance(end2D) < 1.42) {
                    lsp.close();
               }
            }
            // Every chain that gets this far is added, closed or open, even when all its center
            // points were dropped.
            lcomp.addPart(lsp);
        }

        return lcomp;
        
    }

    /**
     * Scans the image one row at a time and returns, per expression text, the chains of PixelEdges
     * around the pixels the expression accepts. Each pixel is compared only with its top and left
     * neighbours, so every boundary between two pixels inside the image is examined exactly once.
     * Corners are world coordinates when _at is not null. Returns null if the monitor's position
     * call reports a stop.
     */
    private static Map<String, List<List<PixelEdge>>> findEdges(StandardImage _sci, AffineTransform _at,
            int _band, SpecialSamples _specialSamples, String[] _contourExpressions, 
            int _connectMode, ProgressMonitor _pm) throws Exception {
        
        Map<String,List<List<PixelEdge>>> finalEdges = new HashMap<>();

        List<PixelEdge> tempList = new ArrayList<>();

        // listContours collects finished chains: rings during the scan, with the remaining open
        // chains appended at the end. workContours holds the chains that are still open and can
        // grow as later rows add edges.
        Map<String,List<List<PixelEdge>>> listContours = new HashMap<>();
        Map<String,List<List<PixelEdge>>> workContours = new HashMap<>();

        // Keys are the expression texts, so a repeated expression shares one entry in each map.
        for (String s : _contourExpressions) {
            finalEdges.put(s, new ArrayList<>());
            listContours.put(s, new ArrayList<>());
            workContours.put(s, new ArrayList<>());
        }

        StopWatch lsw = StopWatch.startTiming();

        //Parse the logical expressions:
        SampleFunction[] sampleFunctions = new SampleFunction[_contourExpressions.length];
        for (int i = 0; i < _contourExpressions.length; i++) {
            // Wrapping the expression in If(...,1,0) makes each evaluation give 1 for pixels the
            // expression accepts and 0 otherwise. The int value of that result decides inside (>
            // 0) or outside.
            String func = "If(" + _contourExpressions[i] + ",1,0)";
            sampleFunctions[i] = ExpressionParser.parse(func);
        }

        // Working values for the neighbourhood of the cursor pixel: sample values, and the 1/0
        // results of the current expression.
        boolean bottomNormal, cursorNormal;
        bottomNormal = cursorNormal = false;

        double bottomValue, cursorValue, leftValue, topValue, topLeftValue, bottomLeftValue, topRightValue, rightValue;
        bottomValue = cursorValue = leftValue = topValue = topLeftValue = bottomLeftValue = topRightValue = rightValue = 0;

        double bottomInt, leftInt, topInt, topLeftInt, bottomLeftInt, topRightInt, rightInt;
        bottomInt = leftInt = topInt = topLeftInt = bottomLeftInt = topRightInt = rightInt = 0;

        // cursorInt holds the cursor pixel's result per expression. nextBottomInts collects the
        // bottom row's results for the current column, so they can be stored once all expressions
        // have run.
        double[] cursorInt = new double[_contourExpressions.length];
        double[] nextBottomInts = new double[_contourExpressions.length];

        SampleValue svl = SampleValue.create(0.0);
        // Three rolling row buffers, each as wide as the image: top holds row y - 1, cursor holds
        // row y and bottom holds row y + 1. Results are kept per pixel and per expression; sample
        // values and normal flags are kept per pixel.
        List<double[]> topInts = new ArrayList<>(_sci.getWidth());
        List<double[]> cursorInts = new ArrayList<>(_sci.getWidth());
        List<double[]> bottomInts = new ArrayList<>(_sci.getWidth());
        for (int i = 0; i < _sci.getWidth(); i++) {
            topInts.add(new double[_contourExpressions.length]);
            cursorInts.add(new double[_contourExpressions.length]);
            bottomInts.add(new double[_contourExpressions.length]);
        }

        double[] topValues = new double[_sci.getWidth()];
        double[] cursorValues = new double[_sci.getWidth()];
        double[] bottomValues = new double[_sci.getWidth()];

        // Normal flags mark samples that hold data. Edges are only made between two normal pixels,
        // so null pixels and the image border leave contours open.
        boolean[] topNormals = new boolean[_sci.getWidth()];
        boolean[] cursorNormals = new boolean[_sci.getWidth()];
        boolean[] bottomNormals = new boolean[_sci.getWidth()];

        ImageSampleRaster isr = null;
       
        // rc is created once from the first row's raster and reused with every later row raster.
        // Every grab is a single row, so the cursor's y position is always 0.
        RasterCursor rc = null;
        SampleFunctionContext sfc = null;

        // A separate context over a single-sample raster. It is handed to canConnectTo together
        // with that raster's sample reference, independently of the row rasters read here.
        OneSampleRaster fixedSample = new OneSampleRaster();
        SampleFunctionContext pfc = new SampleFunctionContext(new ImageSampleRaster[]{fixedSample},
                new RasterCursor[]{fixedSample.createCursor()}, _specialSamples);
        
        for (int y = 0; y < _sci.getHeight(); y++) {
            // Progress is logged every 20 rows and reported to the monitor on every row as min +
            // (y / height) * (max - min); row 50 of 200 on a 0..100 task reports 25.
            if (y % 20 == 0) {
                Message.print(MODULE, "Processed " + y + " of " + _sci.getHeight());
            }
            if (_pm != null) {
                // A true return from position is taken as a stop request and ends the scan with
                // null.
                if (_pm.position(_pm.getMinimum() + ((double) y / (double) _sci.getHeight())
                        * (_pm.getMaximum() - _pm.getMinimum()))) {
                    return null;
                }
            }

            // Row 0 is read up front into the cursor buffers. Every later row arrives as the
            // bottom row of the previous pass and reaches the cursor slot through the roll at the
            // end of the loop.
            if (y == 0) {
                isr = _sci.grab(0, y, _sci.getWidth(), 1);

                rc = isr.createCursor();
                sfc = new SampleFunctionContext(new ImageSampleRaster[]{isr},
                        new RasterCursor[]{rc}, _specialSamples);

                for (int x = 0; x < _sci.getWidth(); x++) {
                    rc.setPosition(x, 0);
                    isr.getSample(rc, _band, svl, _specialSamples);

                    //Only concatenate values of not on last line, the rest will
                    //be calculated during 'sweep'
                    if (y + 1 < _sci.getHeight()) {
                        // For a single-row image nothing is stored here, so the cursor stays
                        // non-normal and no edges are made.
                        cursorValues[x] = svl.getValue();
                        cursorNormals[x] = svl.isNormal();
                        for (int esn = 0; esn < sampleFunctions.length; esn++) {
                            SampleFunction fsf = sampleFunctions[esn];
                            // rc was just positioned on x, so sfc evaluates the expression at this
                            // pixel; the 1/0 result is read from svl.
                            fsf.evaluate(sfc, svl);
                            cursorInts.get(x)[esn] = svl.getInt1Value();
                        }
                    }
                }
            }
            // The next row is grabbed as the bottom row, and the context is rebuilt around the new
            // raster while keeping the same cursor.
            if (y + 1 < _sci.getHeight()) {
                isr = _sci.grab(0, y + 1, _sci.getWidth(), 1);

                sfc = new SampleFunctionContext(new ImageSampleRaster[]{isr},
                        new RasterCursor[]{rc}, _specialSamples);
            }
            for (int x = 0; x < _sci.getWidth(); x++) {
                for (int esn = 0; esn < sampleFunctions.length; esn++) {
                    SampleFunction fsf = sampleFunctions[esn];

                    //Load the value below the cursor:
                    if (y + 1 < _sci.getHeight()) {
                        // The bottom sample is read once per column, for the first expression, and
                        // reused for the others.
                        if (esn == 0) {
                            rc.setPosition(x, 0);
                            isr.getSample(rc, _band, svl, _specialSamples);
                            bottomValue = svl.getValue();
                            bottomNormal = svl.isNormal();
                        }

                        // svl also receives each evaluation result, so it is reset to the bottom
                        // sample before every expression.
                        svl.setValue(bottomValue);
                        fsf.evaluate(sfc, svl);
                        bottomInt = svl.getInt1Value();
                    } else {
                        // On the last row there is no row below, which counts as non-normal.
                        bottomNormal = false;
                    }

                    // Cursor values come from the buffers filled while this row was the bottom
                    // row, or from the row-0 read.
                    cursorInt[esn] = cursorInts.get(x)[esn];
                    cursorValue = cursorValues[x];
                    cursorNormal = cursorNormals[x];

                    boolean topNormal;
                    if (y == 0) {
                        // Row 0 has no row above. Treating it as non-normal means no TOP or BOTTOM
                        // edge is made along the image's upper border.
                        topNormal = false;
                    } else {
                        topValue = topValues[x];
                        topInt = topInts.get(x)[esn];
                        topNormal = topNormals[x];
                    }

                    boolean leftNormal;
                    if (x == 0) {
                        // In the same way, no LEFT or RIGHT edge is made along the left border.
                        leftNormal = false;
                    } else {
                        leftValue = cursorValues[x - 1];
                        leftInt = cursorInts.get(x - 1)[esn];
                        leftNormal = cursorNormals[x - 1];

                    }

                    // tempList collects only this pixel's new edges for the current expression.
                    tempList.clear();
                    // Left diagonal neighbours are refreshed only when x > 0. bottomValues[x - 1]
                    // and bottomInts[x - 1] already hold the bottom row, because the previous
                    // column stored them at the end of its iteration.
                    if (x != 0) {
                        topLeftValue = topValues[x - 1];
                        topLeftInt = topInts.get(x - 1)[esn];
                        bottomLeftValue = bottomValues[x - 1];
                        bottomLeftInt = bottomInts.get(x - 1)[esn];
                    }

                    // Right-hand neighbours come from the top and cursor rows, which are complete.
                    // The bottom row is only filled up to x, so no bottom-right value is used.
                    if (x < _sci.getWidth() - 1) {
                        topRightValue = topValues[x + 1];
                        topRightInt = topInts.get(x + 1)[esn];
                        rightValue = cursorValues[x + 1];
                        rightInt = cursorInts.get(x + 1)[esn];
                    }
                    // Only if the cursor is inside, create edges
                    //for neighbouring pixels that lie outside:
                    if (cursorNormal && cursorInt[esn] > 0) {

                        // Cursor inside, pixel above outside: a TOP edge from (x, y) to (x + 1,
                        // y). It carries the row above and the cursor row as its six neighbouring
                        // samples and results.
                        if (topNormal && !(topInt > 0)) {

                            Point2D.Double p1 = new Point2D.Double(x, y);

                            // Corners are turned into world coordinates when a transform is given;
                            // otherwise they stay in pixel units.
                            if (_at != null) {
                                _at.transform(p1, p1);
                            }

                            Point2D.Double p2 = new Point2D.Double(x + 1, y);
                            if (_at != null) {
                                _at.transform(p2, p2);
                            }

                            PixelEdge lpe = new PixelEdge(p1, p2,
                       PixelEdge.TOP);
                            lpe.setNeighbouringSamples(topLeftValue, topValue,
                                    topRightValue, leftValue, cursorValue, rightValue);
                            lpe.setNeighbouringActivationValues(topLeftInt,
                                    topInt, topRightInt, leftInt, cursorInt[esn], rightInt);

                            tempList.add(lpe);
                        }
                        // Cursor inside, left pixel outside: a LEFT edge from (x, y) to (x, y +
                        // 1). It carries the left column and the cursor column.
                        if (leftNormal && !(leftInt > 0)) {
                            Point2D.Double p1 = new Point2D.Double(x, y);

                            if (_at != null) {
                                _at.transform(p1, p1);
                            }

                            Point2D.Double p2 = new Point2D.Double(x, y + 1);
                            if (_at != null) {
                                _at.transform(p2, p2);
                            }

                            PixelEdge lpe = new PixelEdge(p1, p2,
                                     PixelEdge.LEFT);
                            lpe.setNeighbouringSamples(topLeftValue, leftValue,
                                    bottomLeftValue, topValue, cursorValue, bottomValue);
                            lpe.setNeighbouringActivationValues(topLeftInt,
                                    leftInt, bottomLeftInt, topInt, cursorInt[esn], bottomInt);

                            tempList.add(lpe);
                        }
                    }

                    // Pixel above inside, cursor outside: the same horizontal boundary becomes a
                    // BOTTOM edge, so the edge type records which side is inside.
                    if (topNormal && topInt > 0 && cursorNormal && !(cursorInt[esn] > 0)) {

                        Point2D.Double p1 = new Point2D.Double(x, y);
                        if (_at != null) {
                            _at.transform(p1, p1);
                        }

                        Point2D.Double p2 = new Point2D.Double(x + 1, y);
                        if (_at != null) {
                            _at.transform(p2, p2);
                        }

                        PixelEdge lpe = new PixelEdge(p1, p2,
                                 PixelEdge.BOTTOM);
                        lpe.setNeighbouringSamples(topLeftValue, topValue, topRightValue,
                                leftValue, cursorValue, rightValue);
                        lpe.setNeighbouringActivationValues(topLeftInt, topInt,
                                topRightInt, leftInt, cursorInt[esn], rightInt);

                        tempList.add(lpe);
                    }

                    // Left pixel inside, cursor outside: the vertical boundary becomes a RIGHT
                    // edge.
                    if (leftNormal && leftInt > 0 && cursorNormal && !(cursorInt[esn] > 0)) {

                        Point2D.Double p1 = new Point2D.Double(x, y);

                        if (_at != null) {
                            _at.transform(p1, p1);
                        }

                        Point2D.Double p2 = new Point2D.Double(x, y + 1);
                        if (_at != null) {
                            _at.transform(p2, p2);
                        }

                        PixelEdge lpe = new PixelEdge(p1, p2,
                                 PixelEdge.RIGHT);
                        lpe.setNeighbouringSamples(topLeftValue, leftValue,
                                bottomLeftValue, topValue, cursorValue, bottomValue);
                        lpe.setNeighbouringActivationValues(topLeftInt,
                                leftInt, bottomLeftInt, topInt, cursorInt[esn], bottomInt);

                        tempList.add(lpe);
                    }


                    //Attach the new edges to the open contours, or start new ones:
                    List<List<PixelEdge>> tmpWorkContours = workContours.get(_contourExpressions[esn]);

                    // Each pass offers every open chain at most one new edge. A matching edge is
                    // prepended if it comes before the chain's first edge or appended if it comes
                    // after its last, and c = -1 ends the scan for that chain. If edges remain
                    // after a pass, the first one starts a new chain, so each pass removes at
                    // least one edge and the loop ends.
                    while (tempList.size() > 0) {
                        for (int b = 0; b < tmpWorkContours.size(); b++) {
                            List<PixelEdge> gotLine = tmpWorkContours.get(b);
                            PixelEdge startEdge = gotLine.get(0);
                            PixelEdge endEdge = gotLine.get(gotLine.size() - 1);
                            for (int c = tempList.size() - 1; c >= 0; c--) {
                                PixelEdge sEdge = tempList.get(c);
                                if (sEdge.isBefore(startEdge)) {
                                    if (sEdge.canConnectTo(_connectMode, startEdge, pfc, fsf,
                                            fixedSample.getSampleReference(), svl)) {
                                        sEdge.setBefore(startEdge);
                                        gotLine.add(0, sEdge);
                                        tempList.remove(sEdge);
                                        startEdge = gotLine.get(0);
                                        c = -1;
                                    }
                                } else if (sEdge.isAfter(endEdge)) {
                                    if (sEdge.canConnectTo(_connectMode, endEdge, pfc, fsf,
                                            fixedSample.getSampleReference(), svl)) {
                                        sEdge.setAfter(endEdge);
                                        gotLine.add(sEdge);
                                        endEdge = gotLine.get(gotLine.size() - 1);
                                        tempList.remove(sEdge);
                                        c = -1;
                                    }
                                }
                            }
                        }
                        if (tempList.size() > 0) {
                            List<PixelEdge> addEdges = new ArrayList<PixelEdge>();
                            PixelEdge neEdge = tempList.get(0);
                            addEdges.add(neEdge);
                            tmpWorkContours.add(addEdges);
                            tempList.remove(neEdge);
                        }
                    }
                    // Saved per expression, so this column's bottom results can be written to the
                    // buffer after the expression loop.
                    nextBottomInts[esn] = bottomInt;

                   
                }
                
                // Stores the current column back. Later columns read these bottom values as
                // bottom-left, and after the roll the next row reads them as its cursor.
                for (int esn = 0; esn < sampleFunctions.length; esn++) cursorInts.get(x)[esn] = cursorInt[esn];
                for (int esn = 0; esn < sampleFunctions.length; esn++) bottomInts.get(x)[esn] = nextBottomInts[esn];

                cursorNormals[x] = cursorNormal;
                cursorValues[x] = cursorValue;

                bottomNormals[x] = bottomNormal;
                bottomValues[x] = bottomValue;

            }
            
            //Roll the rows: cursor becomes top, bottom becomes cursor:
            List<double[]> temp = bottomInts;
            // After the swap, top holds row y and cursor holds row y + 1. The old top array is
            // reused as the bottom buffer and is overwritten on the next row.
            bottomInts = topInts;
            topInts = cursorInts;
            cursorInts = temp;

            boolean[] tempb = bottomNormals;
            bottomNormals = topNormals;
            topNormals = cursorNormals;
            cursorNormals = tempb;

            double[] tempv = bottomValues;
            bottomValues = topValues;
            topValues = cursorValues;
            cursorValues = tempv;

            // After each row, the open chains of every expression are merged where their ends
            // meet. Chains whose first point equals their last point are then moved to the
            // finished list as rings.
            for (int esn = 0; esn < sampleFunctions.length; esn++) {
                //Get current workcontours:
                List<List<PixelEdge>> lle = listContours.get(_contourExpressions[esn]);
                List<List<PixelEdge>> tmpWorkContours = workContours.get(_contourExpressions[esn]);
                connectContourStrings(_connectMode, tmpWorkContours, pfc, sampleFunctions[esn],
                        fixedSample.getSampleReference(), svl);
                //Check if the first point == the last point, if yes: it's a ring:
               for (int c = tmpWorkContours.size() - 1; c >= 0; c--) {
                    List<PixelEdge> used = tmpWorkContours.get(c);
                    PixelEdge start = used.get(0);
                    PixelEdge end = used.get(used.size() - 1);
                    // A ring is recognised when the first edge's point1 equals the last edge's
                    // point2, an exact Point2D comparison of the stored coordinates.
                    if (start.point1.equals(end.point2)) {
                        lle.add(used);
                        tmpWorkContours.remove(used);
                    }
                }
            }
        }

        //Add the leftover open contours:
        for (int b = 0; b < sampleFunctions.length; b++) {
            // Chains still open after the last row are appended after the rings.
            listContours.get(_contourExpressions[b]).addAll(workContours.get(_contourExpressions[b]));
        }
        // Logs the elapsed time together with the pixel count, width * height.
        StopWatch.stopTiming(lsw, "Find Edges (" + sampleFunctions.length + " functions)",
                _sci.getWidth() * _sci.getHeight(), "pixels");

        // Per expression, the returned map holds the rings found during the scan followed by the
        // open chains.
        return listContours;
    }

    /**
     * Merges open chains of one expression whose end points coincide and which canConnectTo
     * accepts, trying four ways to line them up. The merged chain absorbs the later one, which is
     * removed from the list. Chains whose first edge isAfter their last are skipped on both sides.
     */
    public static void connectContourStrings(int _connectMode, List<List<PixelEdge>> _tmpWorkContours,
            SampleFunctionContext _pfc, SampleFunction _sampleFunction, SampleValue _fixedSample, SampleValue _sv) throws Exception {
        // The bound is re-read on every pass because merges shrink the list.
        for (int c = 0; c < _tmpWorkContours.size() - 1; c++) {
            List<PixelEdge> used = _tmpWorkContours.get(c);
            PixelEdge start = used.get(0);
            PixelEdge end = used.get(used.size() - 1);
            if (start.isAfter(end)) {
                continue;
            }
            for (int d = c + 1; d < _tmpWorkContours.size(); d++) {
                List<PixelEdge> used2 = _tmpWorkContours.get(d);
                PixelEdge start2 = used2.get(0);
                PixelEdge end2 = used2.get(used2.size() - 1);
                if (start2.isAfter(end2)) {
                    continue;
                }
                // End to start: the second chain continues this one in its own direction, so it is
                // appended unchanged.
                if (end.point2.equals(start2.point1)) {
                    //BASIC CHECK: is value equal?
                    if (end.canConnectTo(_connectMode, start2, _pfc, _sampleFunction, _fixedSample, _sv)) {
                        used.addAll(used2);
                        // Removing used2 shifts the later indices, which is why the inner loop
                        // breaks at once; c-- then makes the outer loop retry the grown chain, so
                        // several chains can join it in one call.
                        _tmpWorkContours.remove(used2);
                        //Maybe another one:
                        c--;
                        break;
                    }
                } else if (end.point2.equals(end2.point2)) {
                    //Invert second set:
                    if (end.canConnectTo(_connectMode, end2, _pfc, _sampleFunction, _fixedSample, _sv)) {
                        // End to end: the second chain runs the other way, so its order and each
                        // edge's point direction are reversed before appending; [a, b, c] is
                        // appended as c', b', a'.
                        Collections.reverse(used2);
                        for (PixelEdge pe : used2) {
                            pe.reversePoints();

                            used.add(pe);
                        }

                        _tmpWorkContours.remove(used2);
                        c--;
                        break;
                    }
                } else if (start.point1.equals(start2.point1)) {
                    if (start.canConnectTo(_connectMode, start2, _pfc, _sampleFunction, _fixedSample, _sv)) {
                        //Reverse the 2nd list and add:
                        for (PixelEdge pe : used2) {
                            // Start to start: each edge's points are reversed and the edges are
                            // prepended one by one, which also reverses their order; [a, b, c]
                            // ends up in front as c', b', a'.
                            pe.reversePoints();
                            used.add(0, pe);
                        }

                        _tmpWorkContours.remove(used2);
                        c--;
                        break;
                    }
                } else if (start.point1.equals(end2.point2)) {
                    //Prepend the now current line:
                    if (start.canConnectTo(_connectMode, end2, _pfc, _sampleFunction, _fixedSample, _sv)) {
                        // Start to end: reversing first and then prepending one by one puts the
                        // second chain in front in its original order, [a, b, c] followed by the
                        // current chain, with its points already running the right way.
                        Collections.reverse(used2);
                        for (PixelEdge pe : used2) {
                            used.add(0, pe);
                        }

                        _tmpWorkContours.remove(used2);
                        c--;
                        break;
                    }
                }
            }
        }
    }



    /**
     * Command-line demo: takes an image path from the "image" argument and extracts four contours
     * of band 0 at 30, 31, 32 and 33 with centers and joints interpolated. The result is not used
     * further.
     */
    public static void main(String[] _args) {
         Arguments arguments = new Arguments(_args);
         Start.init(arguments);

        CoordinateModel cm = CoordinateModel.CM_2D;
        Double kick = 30d;
        Double kick2 = 31d;
        Double kick3 = 32d;
        Double kick4 = 33d;
        Double[] kickXX = new Double[]{
            kick, kick2, kick3, kick4
        };
        // Each expression applies IsGreater to [Image0:0] and the paired threshold, which string
        // concatenation writes as 30.0, 31.0 and so on.
        String[] func =
                new String[]{
            "IsGreater([Image0:0]," + kick + ")",
            "IsGreater([Image0:0]," + kick2 + ")",
            "IsGreater([Image0:0]," + kick3 + ")",
            "IsGreater([Image0:0]," + kick4 + ")"
        };
        try {
            FileImage ltc = new FileImage(arguments.getValue("image"));
            // With no progress monitor, none of the progress or cancel paths run.
            ContourExtraction.getContours(ltc, 0, cm, null, func, kickXX,
                    INTERPOLATE_CENTERS_AND_JOINTS);
            ltc.close(true);
        } catch (Exception ex) {
            // Any exception from opening or processing the image is logged, not rethrown.
            Message.printError(MODULE, ex, "Error!");
        }
 
    }
    
}
