/*
 * Fine-tunes a photo's camera model so that known control points project onto the pixels where
 * they were observed. Photo and ControlPoint wrap project data, Measurement pairs one of each with
 * an observed pixel, and Parameters holds offsets that adjust turns into a new PhotoProjection.
 * averageError projects each measurement through the adjusted projection and returns the
 * root-mean-square pixel distance, and optimise searches the offsets enabled in Settings to lower
 * it. Call transformToPhotoCrs on every Measurement before scoring, because scoring reads
 * pointInPhotoCrs. writeDebug logs a worked reprojection of one measurement.
 */
package com.torvibex.orbitx.tool_photo.adjustments;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.geom.Rotation3D;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoCamera;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.photo.PlanarCamera;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedWriter;
import java.util.ArrayList;

/**
 * Fine tuning of photos
 */
final class PhotoAdjustment {

    /**
     * Chooses which parameter groups optimise searches; a group whose flag is false keeps a zero
     * offset.
     */
    static class Settings {
        String name;
        boolean adjustFocal;
        boolean adjustPrincipalPoint;
        boolean adjustLeverArm;
        boolean adjustRotation;
    }

    /**
     * Offsets added to an existing projection by adjust, not absolute values; a new instance is
     * all zeros and reproduces the source projection's camera, mount origin and angles.
     */
    static class Parameters {
        double focal;
        double ppx;
        double ppy;
        double leverX;
        double leverY;
        double leverZ;
        double pan;
        double tilt;
        double roll;

        /**
         * Field-by-field copy, so optimise can try one changed offset without altering the current
         * best set.
         */
        protected Parameters copy() {
            Parameters p = new Parameters();
            p.focal = focal;
            p.ppx = ppx;
            p.ppy = ppy;
            p.leverX = leverX;
            p.leverY = leverY;
            p.leverZ = leverZ;
            p.pan = pan;
            p.tilt = tilt;
            p.roll = roll;
            return p;
        }
    }

    /**
     * A surveyed point whose position is given in the CRS named by crs.
     */
    static final class ControlPoint {
        private int id;
        String crs;
        private SpatialInformationObject spatialInformation;
        String name;
        OPoint3D position;

        ControlPoint(int _id, String _crs, SpatialInformationObject _spatialInformation) {
            id = _id;
            crs = _crs;
            spatialInformation = _spatialInformation;
            // Only the first coordinate of the spatial object is used, so a line or polygon is
            // reduced to its first vertex.
            position = OPoint3D.fromCoordinate(spatialInformation.getSpatialObject().listCoordinates()[0],false);
            // String concatenation turns a null first attribute into the text "null" instead of
            // failing.
            name = "" + spatialInformation.getAttributeSetAt(0).getRawObject(0);
        }
    }

    /**
     * A photo whose projection is expressed in a projected CRS, so that lever-arm offsets and
     * point differences are planar.
     */
    static final class Photo {
        int index;
        DataSetObject dataObject;
        String id;
        PhotoProjection projection;
        
        Photo(int index, DataSetObject dataObject) throws Exception {
            this.index = index;
            this.dataObject = dataObject;
            id = PhotoProject.getPhotoId(dataObject);
            Dimension d = new Dimension(PhotoProject.getCameraWidth(dataObject), PhotoProject.getCameraHeight(dataObject));
            // The camera size read from the data object sets the pixel plane of the projection.
            projection = PhotoProject.createPhotoProjection(dataObject, d, null);
            final String photoId = "" + id;
            final PhotoProjection p = projection;
            final String pcrs = p.getPositionCRS();
            CRS crs = CRS.getCRS(pcrs);
            if (!crs.isProjected()) {
                // geographic position: move the photo into a local plane around the camera
                final String newname = "AdjustmentPhoto:" + photoId;
                final Coord3dDouble c = p.getPosition().getCoordinate();
                // The camera position is taken into CRS "4326", whose X and Y are then used as
                // longitude and latitude in degrees.
                final Coordinate gc = new CRSTransform(pcrs, "4326").transform(c);
                final double lon = gc.getX();
                final double lat = gc.getY();
                // The degree values are converted to radians to place the local plane's origin at
                // the camera.
                final CRS localCrs = LocalGeoGraphicPlane.createLocalCRS(newname, CRSFactory.getCRS("4326"), lon * 0.017453292519943295, lat * 0.017453292519943295, true);
                Message.print("PhotoAdjustment", "Created photo local CRS for photo '"+photoId+"' at ("+lon+","+lat+")");
                // The plane is recreated for each photo under a name that includes the photo id,
                // and the projection is replaced by one in that plane.
                projection = p.transformToCRS(""+localCrs.getCode());
            }
        }
    }

    /**
     * One observation of a control point in a photo; pointInPhotoCrs holds the point in the
     * photo's position CRS.
     */
    static final class Measurement {
        ControlPoint controlPoint;
        OPoint3D pointInPhotoCrs;
        Photo photo;
        Point pixelOrigin = new Point();
        Point pixelReference = new Point();
        /**
         * An observed pixel of (0,0) marks a measurement as not observed, both here and in
         * averageError.
         */
        Point observedPixel = new Point();
        int error;
        int spare;
        
        /**
         * Label of the form control point name, slash, photo id, used in log lines.
         */
        final String label() {
            return (controlPoint.name + '/' + photo.id);
        }
     
        /**
         * Must run before averageError or writeDebug, which read pointInPhotoCrs; the control
         * point's own position is copied first, so it keeps its original CRS values.
         */
        final void transformToPhotoCrs() {
            pointInPhotoCrs = controlPoint.position.copy(true);
            CRSTransform.transformPointTo(pointInPhotoCrs, pointInPhotoCrs, controlPoint.crs, photo.projection.getPositionCRS());
        }

        /**
         * Integer error between the observed pixel and pixelOrigin, set to 0 for an unobserved
         * measurement.
         */
        final void computeError() {
            if (observedPixel.x==0 && observedPixel.y==0) {
                    error = 0;
            }
            else {
                final int dpx = observedPixel.x - pixelOrigin.x;
                final int dpy = observedPixel.y - pixelOrigin.y;
                // Rounded Euclidean distance: observed (103,104) against origin (100,100) gives
                // dpx 3 and dpy 4, so error is 5.
                error = (int)Math.round(Math.sqrt(dpx*dpx+dpy*dpy));
            }
        }
    }

    private PhotoAdjustment() {
    }

    /**
     * Writes every message to Message and, when a writer is given, also to debugOut.
     */
    private static void log(String msg, BufferedWriter debugOut) {
        Message.print("PhotoAdjustment", msg);
        if (debugOut!=null) {
            try {
                // Any write failure is ignored, so losing the debug file does not stop the
                // adjustment.
                debugOut.write(msg);
                debugOut.newLine();
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Builds a new projection from source with each offset of a added: principal point and focal
     * on the camera, lever arm on the mount origin, and pan, tilt and roll on the mount angles;
     * the position CRS and vehicle frame are kept.
     */
    static PhotoProjection adjust(PhotoProjection source, Parameters a) {
        // A null parameter set means no adjustment, and the source itself is returned.
        if (a==null)
            return source;
        PhotoCamera camera;
        if (source.getCamera() instanceof PanoramaCamera) {
            PanoramaCamera c = (PanoramaCamera)source.getCamera();
            // A panorama camera takes only the principal point offsets; focal is not applied to
            // it.
            camera = new PanoramaCamera(c.getName(), c.getType(), c.getWidth(), c.getHeight(), c.getOriginX()+a.ppx, c.getOriginY()+a.ppy);
        }
        else if (source.getCamera() instanceof PlanarCamera) {
            PlanarCamera c = (PlanarCamera)source.getCamera();
            // Camera origins are fractions of width and height, as writeDebug multiplies them by
            // the size, so a ppx offset of 0.002 on a 4000-pixel width moves the point 8 pixels.
            camera = new PlanarCamera(c.getName(), c.getWidth(), c.getHeight(), c.getOriginX() + a.ppx, c.getOriginY() + a.ppy, c.getFocal() + a.focal, c.getPixelSize(), c.getImageOrientation());
        }
        else
            throw new RuntimeException("PhotoAdjustment : Cannot adjust camera " + source.getCamera().getClass().getName());
        final ReferenceFrame oldCameraMount = source.getCameraMountFrame();
        final OPoint3D o = oldCameraMount.getOrigin();
        // The lever arm moves the mount origin, and the rotation offsets add directly to its pan,
        // tilt and roll.
        final ReferenceFrame newCameraMount = new ReferenceFrame(o.move(a.leverX, a.leverY, a.leverZ), oldCameraMount.getPan()+a.pan,oldCameraMount.getTilt()+a.tilt,oldCameraMount.getRoll()+a.roll);
        final PhotoProjection projection = new PhotoProjection(camera, source.getPositionCRS(), source.getVehicleFrame(), newCameraMount);
        return projection;
    }

    /**
     * Returns the root-mean-square distance in pixels between each projected control point and its
     * observed pixel, under projections adjusted by a.
     */
    static double averageError(ArrayList<Measurement> measurements, Parameters a, boolean logging, BufferedWriter debugOut) {
        double sum = 0;
        int count = 0;

        for (Measurement m : measurements) {
            // Adjusts from the photo's stored projection, so every call starts from the same
            // source.
            PhotoProjection p = adjust(m.photo.projection, a);
            double dist = -1;
            if (m.observedPixel.x==0 && m.observedPixel.y==0) {
                // no observed pixel: the measurement is skipped
            }
            else {
                if (p==null) p=m.photo.projection;
                BufferPixelPosition pp = BufferPixelPosition.create();
                // The stored point is passed as a copy, so the projection call does not receive
                // pointInPhotoCrs itself.
                final boolean visible = p.getPixelPositionWorld(m.pointInPhotoCrs.copy(true), pp, true);
                if (!visible)
                    dist = -1;
                else
                    dist = Math.hypot(pp.fx-m.observedPixel.x, pp.fy-m.observedPixel.y);
            }
            if (logging)
                log("P " + m.label() + " has error " + Numbers.doubleToString(dist, 3), debugOut);
            // Unobserved and not-visible measurements are logged with distance -1 and then left
            // out of both sum and count.
            if (dist < 0)
                continue;
            // Squared distances: errors of 3 and 4 pixels give sqrt((9+16)/2), about 3.536.
            sum += dist * dist;
            ++count;
        }
        // When no measurement counts, this is 0/0, which yields NaN.
        return Math.sqrt(sum / count);
    }

    /**
     * Each step tries every enabled parameter on its own and keeps the single change
     * that lowers the average error most; the step sizes shrink after every step.
     */
    static Parameters optimise(Settings settings, ArrayList<Measurement> measurements, BufferedWriter debugOut) {
        // The search starts from zero offsets, the source projection's own values.
        Parameters s = new Parameters();
        
        log("Initial errors:", debugOut);
        double avgError = averageError(measurements, s, true, debugOut);
        log("Average initial error " + avgError, debugOut);
        
        // Starting step sizes: focal and the principal point in the camera's units, lever arm in
        // the units of the photo CRS, rotations in the units of the mount angles.
        double focal_increment = 0.001;
        double ppx_increment = 0.002;
        double lever_increment = 0.01;
        double rotation_increment = 0.1;
        
        // Twenty steps; in each, every enabled group is tried around the current set s, and at
        // most one group's change is kept.
        for (int retries=0;retries<20;++retries) {
            log("Step " + retries, debugOut);
            // Reference error for this step; each candidate must be strictly lower than it to be
            // kept.
            final double currentError = averageError(measurements, s, false, debugOut);
            double bestError = currentError;

            double focalError = currentError;
            Parameters focalOption = null;
            if (settings.adjustFocal) {
                // 201 trial offsets from -100 to +100 steps, so the first step spans ±0.1 around
                // the current focal; offset 0 repeats the current error and is never kept.
                for (int focal=-100;focal<=100;++focal) {
                    Parameters option = s.copy();
                    option.focal += focal*focal_increment;
                    final double foundError = averageError(measurements, option, false, debugOut);
                    if (foundError < focalError) {
                        focalOption = option;
                        focalError = foundError;
                    }
                }
            }
            // A disabled group keeps currentError here, so it can never become the best.
            if (focalError < bestError) {
                bestError = focalError;
            }

            double ppxError = currentError;
            Parameters ppxOption = null;
            if (settings.adjustPrincipalPoint) {
                for (int ppx=-100;ppx<=100;++ppx) {
                    Parameters option = s.copy();
                    option.ppx += ppx*ppx_increment;
                    final double foundError = averageError(measurements, option, false, debugOut);
                    if (foundError < ppxError) {
                        ppxOption = option;
                        ppxError = foundError;
                    }
                }
            }
            if (ppxError < bestError) {
                bestError = ppxError;
            }

            double ppyError = currentError;
            Parameters ppyOption = null;
            if (settings.adjustPrincipalPoint){ 
                for (int ppy=-100;ppy<=100;++ppy) {
                    Parameters option = s.copy();
                    // The ppy search uses the same step size as ppx.
                    option.ppy += ppy*ppx_increment;
                    final double foundError = averageError(measurements, option, false, debugOut);
                    if (foundError < ppyError) {
                        ppyOption = option;
                        ppyError = foundError;
                    }
                }
            }
            if (ppyError < bestError) {
                bestError = ppyError;
            }

            double panError = currentError;
            Parameters panOption = null;
            if (settings.adjustRotation){
                for (int pan=-100;pan<=100;++pan) {
                    Parameters option = s.copy();
                    option.pan += pan*rotation_increment;
                    final double foundError = averageError(measurements, option, false, debugOut);
                    if (foundError < panError) {
                        panOption = option;
                        panError = foundError;
                    }
                }
            }
            if (panError < bestError) {
                bestError = panError;
            }

            double tiltError = currentError;
            Parameters tiltOption = null;
            if (settings.adjustRotation){
                for (int tilt=-100;tilt<=100;++tilt) {
                    Parameters option = s.copy();
                    option.tilt += tilt*rotation_increment;
                    final double foundError = averageError(measurements, option, false, debugOut);
                    if (foundError < tiltError) {
                        tiltOption = option;
                        tiltError = foundError;
                    }
                }
            }
            if (tiltError < bestError) {
                bestError = tiltError;
            }

            double rollError = currentError;
            Parameters rollOption = null;
            if (settings.adjustRotation){
                for (int roll=-100;roll<=100;++roll) {
                    Parameters option = s.copy();
                    option.roll += roll*rotation_increment;
                    final double foundError = averageError(measurements, option, false, debugOut);
                    if (foundError < rollError) {
                        rollOption = option;
                        rollError = foundError;
                    }
                }
            }
            if (rollError < bestError) {
                bestError = rollError;
            }

            double lxError = currentError;
            Parameters lxOption = null;
            if (settings.adjustLeverArm){
                // Each enabled group costs 201 calls to averageError per step; with all nine
                // searched, a step makes 1809 calls plus one for the reference.
                for (int lx=-100;lx<=100;++lx) {
                    Parameters option = s.copy();
                    option.leverX += lx*lever_increment;
                    final double foundError = averageError(measurements, option, false, debugOut);
                    if (foundError < lxError) {
                        lxOption = option;
                        lxError = foundError;
                    }
                }
            }
            if (lxError < bestError) {
                bestError = lxError;
            }

            double lyError = currentError;
            Parameters lyOption = null;
            if (settings.adjustLeverArm){
                for (int ly=-100;ly<=100;++ly) {
                    Parameters option = s.copy();
                    option.leverY += ly*lever_increment;
                    final double foundError = averageError(measurements, option, false, debugOut);
                    if (foundError < lyError) {
                        lyOption = option;
                        lyError = foundError;
                    }
                }
            }
            if (lyError < bestError) {
                bestError = lyError;
            }

            double lzError = currentError;
            Parameters lzOption = null;
            if (settings.adjustLeverArm){
                for (int lz=-100;lz<=100;++lz) {
                    Parameters option = s.copy();
                    option.leverZ += lz*lever_increment;
                    final double foundError = averageError(measurements, option, false, debugOut);
                    if (foundError < lzError) {
                        lzOption = option;
                        lzError = foundError;
                    }
                }
            }
            if (lzError < bestError) {
                bestError = lzError;
            }

            // When nothing improved, s stays unchanged and only the step sizes shrink.
            if (bestError!=currentError) {
                // bestError is assigned from one of these exact values, so == finds the group that
                // won; on equal values the earlier group in this chain is chosen.
                if (bestError==focalError) {
                    s = focalOption;
                    log("Better Focal (d:"+Numbers.doubleToString(focalOption.focal, 6)+") error "+Numbers.doubleToString(bestError, 3), debugOut);
                }
                else if (bestError==ppxError) {
                    s = ppxOption;
                    log("Better PPX (d:"+Numbers.doubleToString(ppxOption.ppx, 6)+") error "+Numbers.doubleToString(bestError, 3), debugOut);
                }
                else if (bestError==ppyError) {
                    s = ppyOption;
                    log("Better PPY (d:"+Numbers.doubleToString(ppyOption.ppy, 6)+") error "+Numbers.doubleToString(bestError, 3), debugOut);
                }
                else if (bestError==panError) {
                    s = panOption;
                    log("Better Lever P (d:"+Numbers.doubleToString(panOption.pan, 6)+") error "+Numbers.doubleToString(bestError, 3), debugOut);
                }
                else if (bestError==tiltError) {
                    s = tiltOption;
                    log("Better Lever T (d:"+Numbers.doubleToString(tiltOption.tilt, 6)+") error "+Numbers.doubleToString(bestError, 3), debugOut);
                }
                else if (bestError==rollError) {
                    s = rollOption;
                    log("Better Lever R (d:"+Numbers.doubleToString(rollOption.roll, 6)+") error "+Numbers.doubleToString(bestError, 3), debugOut);
                }
                else if (bestError==lxError) {
                    s = lxOption;
                    log("Better Lever X (d:"+Numbers.doubleToString(lxOption.leverX, 6)+") error "+Numbers.doubleToString(bestError, 3), debugOut);
                }
                else if (bestError==lyError) {
                    s = lyOption;
                    log("Better Lever Y (d:"+Numbers.doubleToString(lyOption.leverY, 6)+") error "+Numbers.doubleToString(bestError, 3), debugOut);
                }
                else if (bestError==lzError) {
                    s = lzOption;
                    log("Better Lever Z (d:"+lzOption.leverZ+") error "+Numbers.doubleToString(bestError, 3), debugOut);
                }
            }
            // Dividing by 1.5 each step makes the last step about 2217 times finer than the first,
            // for example a focal step of about 0.00000045.
            focal_increment /= 1.5;
            ppx_increment /= 1.5;
            lever_increment /= 1.5;
            rotation_increment /= 1.5;
        }
        
        log("Lowest errors:", debugOut);
        // The final RMS error is logged per measurement to show the result of the chosen offsets.
        double lowestAvgError = averageError(measurements, s, true, debugOut);
        log("Average lowest error " + lowestAvgError, debugOut);

        return s;
    }

    /**
     * Logs, line by line, a manual reprojection of one control point through the photo's stored
     * projection: camera-relative vector, rotation, then camera-specific mapping to pixels.
     */
    static void writeDebug(Measurement m, PhotoProjection p, BufferedWriter debugOut) {
        final PhotoProjection oldPhoto = m.photo.projection;
        log("Control point:", debugOut);
        log("name: " + m.controlPoint.name, debugOut);
        log("crs: " + m.controlPoint.crs, debugOut);
        log("px: " + m.controlPoint.position.getX(), debugOut);
        log("py: " + m.controlPoint.position.getY(), debugOut);
        log("pz: " + m.controlPoint.position.getZ(), debugOut);
        // The transformed point is only logged when the CRS names differ, compared without regard
        // to case.
        final boolean controlInPhotoCrs = m.controlPoint.crs.equalsIgnoreCase(oldPhoto.getPositionCRS());
        if (!controlInPhotoCrs) {
            log("crs: " + oldPhoto.getPositionCRS(), debugOut);
            log("px: " + m.pointInPhotoCrs.getX(), debugOut);
            log("py: " + m.pointInPhotoCrs.getY(), debugOut);
            log("pz: " + m.pointInPhotoCrs.getZ(), debugOut);
        }
        log("Photo:", debugOut);
        log("name: " + m.photo.id, debugOut);
        log("Camera position:", debugOut);
        log("crs: " + oldPhoto.getPositionCRS(), debugOut);
        log("cx: " + oldPhoto.getPosition().getX(), debugOut);
        log("cy: " + oldPhoto.getPosition().getY(), debugOut);
        log("cz: " + oldPhoto.getPosition().getZ(), debugOut);
        log("Control point relative to camera:", debugOut);
        // Vector from the camera position to the control point, both in the photo's position CRS.
        OPoint3D delta = m.pointInPhotoCrs.copy(true);
        delta._subtract(oldPhoto.getPosition());
        log("px=px-cx: " + delta.getX(), debugOut);
        log("py=py-cy: " + delta.getY(), debugOut);
        log("pz=pz-cz: " + delta.getZ(), debugOut);
        log("Camera rotation matrix:", debugOut);
        // Rotation from view to camera, copied before its Y and Z axes are swapped so the
        // projection's own matrix is not altered.
        Rotation3D r = (oldPhoto.getViewToCamera().copy());
        ViewProjection.swapRotationYZ(r);
        log("r00: " + r.getElement(0, 0), debugOut);
        log("r01: " + r.getElement(0, 1), debugOut);
        log("r02: " + r.getElement(0, 2), debugOut);
        log("r10: " + r.getElement(1, 0), debugOut);
        log("r11: " + r.getElement(1, 1), debugOut);
        log("r12: " + r.getElement(1, 2), debugOut);
        log("r20: " + r.getElement(2, 0), debugOut);
        log("r21: " + r.getElement(2, 1), debugOut);
        log("r22: " + r.getElement(2, 2), debugOut);
        // After rotation, Y is the viewing depth, X the horizontal offset and Z the vertical
        // offset used by both mappings below.
        r.rotate(delta);
        log("Control point after rotation:", debugOut);
        log("rx=r00*px+r01*py+r02*pz: " + delta.getX(), debugOut);
        log("ry=r10*px+r11*py+r22*pz: " + delta.getY(), debugOut);
        log("rz=r20*px+r21*py+r22*pz: " + delta.getZ(), debugOut);
        if (oldPhoto.getCamera() instanceof PanoramaCamera) {
            PanoramaCamera c = (PanoramaCamera)oldPhoto.getCamera();
            // Angles are converted from radians to degrees; pan is measured from the Y axis
            // towards X.
            double p_ppx = 57.29577951308232 * Math.atan2(delta.getX(), delta.getY());
            double p_ppy = 57.29577951308232 * Math.atan2(delta.getZ(), Math.sqrt(delta.getX()*delta.getX() + delta.getY()*delta.getY()));
            log("Control point angles:", debugOut);
            log("pan=atan(rx/ry): " + p_ppx + " (deg)", debugOut);
            log("tilt=atan(rz/sqrt(rx*rx+ry*ry)): " + p_ppy + " (deg)", debugOut);
            log("Pixel plane:", debugOut);
            log("width: " + c.getWidth() + " (pix)", debugOut);
            log("height: " + c.getHeight() + " (pix)", debugOut);
            log("ppx: " + c.getOriginX()*c.getWidth() + " (pix)", debugOut);
            log("ppy: " + c.getOriginY()*c.getHeight() + " (pix)", debugOut);
            // The same pixels-per-degree serves both axes, taken from a full 360-degree width: a
            // 3600-pixel width gives 10, so a pan of 15 degrees lands 150 pixels right of ppx.
            final double pixelsPerDeg = c.getWidth() / 360.0;
            log("pixelsPerDeg=width/360: " + pixelsPerDeg, debugOut);
            double px = c.getOriginX()*c.getWidth() + p_ppx*pixelsPerDeg;
            // Image rows grow downward, so a positive tilt moves the pixel up.
            double py = c.getOriginY()*c.getHeight() - p_ppy*pixelsPerDeg;
            log("pixelX=ppx+pan*pixelsPerDeg: " + px + " (pix)", debugOut);
            log("pixelY=ppy-tilt*pixelsPerDeg: " + py + " (pix)", debugOut);
        }
        if (oldPhoto.getCamera() instanceof PlanarCamera) {
            PlanarCamera c = (PlanarCamera)(oldPhoto.getCamera());
            // Perspective scale from focal over depth; a point at depth 0 gives infinite or NaN
            // values.
            double k = c.getFocal() / delta.getY();
            double fx = k * delta.getX();
            double fy = k * delta.getZ();
            log("Control point in focal plane:", debugOut);
            log("focal: " + c.getFocal() + " (meter)",debugOut);
            log("fx=focal*rx/ry: " + fx + " (meter)", debugOut);
            log("fy=focal*rz/ry: " + fy + " (meter)", debugOut);
            log("Pixel plane:", debugOut);
            log("pixelsize: " + c.getPixelSize() + " (meter)", debugOut);
            log("width: " + c.getWidth() + " (pix)", debugOut);
            log("height: " + c.getHeight() + " (pix)", debugOut);
            log("ppx: " + c.getOriginX()*c.getWidth() + " (pix)", debugOut);
            log("ppy: " + c.getOriginY()*c.getHeight() + " (pix)", debugOut);
            // For example focal 0.01, rx 2 and ry 10 give fx 0.002, which with pixel size 0.00001
            // lies 200 pixels right of ppx.
            double px = c.getOriginX()*c.getWidth() + fx / c.getPixelSize();
            double py = c.getOriginY()*c.getHeight() - fy / c.getPixelSize();
            log("pixelX=ppx+fx/pixelsize: " + px + " (pix)", debugOut);
            log("pixelY=ppy-fy/pixelsize: " + py + " (pix)", debugOut);
        }
    }

}
