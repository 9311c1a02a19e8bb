package com.torvibex.orbitx.photo.photo;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.geom.Rotation3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.tool.message.Message;

import java.util.HashMap;

/**
 * The projection of a photo: its camera placed in the world. The vehicle frame holds the position
 * and the pan, tilt and roll of the vehicle; the camera mount frame holds the camera offset (x
 * right, y forward, z up, in the vehicle) and its pan, tilt and roll relative to the vehicle. The
 * angles are in degrees and turn as those of a view (ViewProjection): pan clockwise from north,
 * tilt up from the horizon and roll around the view direction. World coordinates are x east, y
 * north and z up; the camera frame is x right, y up and z forward.
 */
public final class PhotoProjection {
    /** Footprint points per image edge. */
    private static final int FOOTPRINT_EDGE_POINTS = 8;
    /** Footprint rays are cut at this many times the height above the footprint plane. */
    private static final double FOOTPRINT_MAX_DISTANCE = 100.0;
    /** The radius used to move directions into a geographic CRS, in meters. */
    private static final double EARTH_RADIUS = 6378137.0;

    private final PhotoCamera camera;
    private String positionCRS;
    private ReferenceFrame vehicleFrame;
    private ReferenceFrame cameraMountFrame;
    private final String label;
    private final HashMap<String, Boolean> properties;

    // Derived from the frames
    private OPoint3D position;
    private Rotation3D cameraToView;
    private Rotation3D viewToCamera;
    private double pan, tilt, roll;

    /**
     * Creates the projection of a camera without mount offset.
     *
     * @param camera The camera.
     * @param crs The CRS of the position.
     * @param position The camera position.
     * @param pan The pan in degrees.
     * @param tilt The tilt in degrees.
     * @param roll The roll in degrees.
     */
    public PhotoProjection(PhotoCamera camera, String crs, OPoint3D position, double pan, double tilt, double roll) {
        this(camera, crs, new ReferenceFrame(position, pan, tilt, roll), null, null);
    }

    /**
     * Creates the projection of a camera on a vehicle.
     *
     * @param camera The camera.
     * @param crs The CRS of the vehicle position.
     * @param vehicleFrame The vehicle position and angles.
     * @param cameraMountFrame The camera offset and angles in the vehicle, or null for none.
     */
    public PhotoProjection(PhotoCamera camera, String crs, ReferenceFrame vehicleFrame, ReferenceFrame cameraMountFrame) {
        this(camera, crs, vehicleFrame, cameraMountFrame, null);
    }

    private PhotoProjection(PhotoCamera camera, String crs, ReferenceFrame vehicleFrame, ReferenceFrame cameraMountFrame, String label) {
        if (vehicleFrame == null) {
            throw new IllegalArgumentException("PhotoProjection : The vehicle frame is null");
        }
        this.camera = camera;
        this.positionCRS = crs;
        this.vehicleFrame = vehicleFrame;
        this.cameraMountFrame = (cameraMountFrame != null) ? cameraMountFrame : new ReferenceFrame(OPoint3D.ZERO, 0, 0, 0);
        this.label = label;
        this.properties = new HashMap<>();
        update();
    }

    // ***************************************************************************
    // Orientation

    /**
     * @return The rotation from the camera frame to world axes with y and z exchanged (x east, y
     *         up, z north), for pan, tilt and roll in degrees.
     */
    private static Rotation3D getRotation(double pan, double tilt, double roll) {
        final Rotation3D rotation = Rotation3D.getRotationY(pan);
        rotation.mul(Rotation3D.getRotationX(-tilt));
        rotation.mul(Rotation3D.getRotationZ(roll));
        return rotation;
    }

    /**
     * @return The inverse of getRotation.
     */
    private static Rotation3D getInverseRotation(double pan, double tilt, double roll) {
        final Rotation3D rotation = Rotation3D.getRotationZ(-roll);
        rotation.mul(Rotation3D.getRotationX(tilt));
        rotation.mul(Rotation3D.getRotationY(-pan));
        return rotation;
    }

    /**
     * Computes the camera position, rotations and angles from the frames.
     */
    private void update() {
        final ReferenceFrame v = vehicleFrame, m = cameraMountFrame;
        final Rotation3D vehicle = getRotation(v.getPan(), v.getTilt(), v.getRoll());

        // Position: the mount offset turned with the vehicle
        final OPoint3D offset = m.getOrigin().copy(true);
        ViewProjection.swapPointYZ(offset);
        vehicle.rotate(offset);
        ViewProjection.swapPointYZ(offset);
        offset._add(v.getOrigin());
        this.position = offset.asImmutable();

        // Rotations
        this.cameraToView = vehicle.copy();
        this.cameraToView.mul(getRotation(m.getPan(), m.getTilt(), m.getRoll()));
        this.viewToCamera = getInverseRotation(m.getPan(), m.getTilt(), m.getRoll());
        this.viewToCamera.mul(getInverseRotation(v.getPan(), v.getTilt(), v.getRoll()));

        // Angles
        if ((m.getPan() == 0.0) && (m.getTilt() == 0.0) && (m.getRoll() == 0.0)) {
            this.pan = v.getPan();
            this.tilt = v.getTilt();
            this.roll = v.getRoll();
        }
        else {
            final double[] angles = ViewProjection.fromForwardAndUpVectors(getForwardVector(), getUpVector());
            this.pan = angles[0];
            this.tilt = angles[1];
            this.roll = angles[2];
        }
    }

    /**
     * @return The world direction of a camera axis (x right, y up, z forward), as a new mutable
     *         unit vector.
     */
    private OPoint3D getAxis(double x, double y, double z) {
        final OPoint3D axis = new OPoint3D(x, y, z, true);
        cameraToView.rotate(axis);
        ViewProjection.swapPointYZ(axis);
        return axis;
    }

    /**
     * @return The viewing direction in the world, as a new mutable unit vector.
     */
    public OPoint3D getForwardVector() {
        return getAxis(0, 0, 1);
    }

    /**
     * @return The right direction of the image in the world, as a new mutable unit vector.
     */
    public OPoint3D getRightVector() {
        return getAxis(1, 0, 0);
    }

    /**
     * @return The up direction of the image in the world, as a new mutable unit vector.
     */
    public OPoint3D getUpVector() {
        return getAxis(0, 1, 0);
    }

    /**
     * @return The absolute pan of the camera in degrees.
     */
    public double getPan() {
        return pan;
    }

    /**
     * @return The absolute tilt of the camera in degrees.
     */
    public double getTilt() {
        return tilt;
    }

    /**
     * @return The absolute roll of the camera in degrees.
     */
    public double getRoll() {
        return roll;
    }

    /**
     * @return A copy of the rotation from the camera frame to world axes with y and z exchanged
     *         (x east, y up, z north).
     */
    public Rotation3D getCameraToView() {
        return cameraToView.copy();
    }

    /**
     * @return A copy of the inverse of getCameraToView.
     */
    public Rotation3D getViewToCamera() {
        return viewToCamera.copy();
    }

    /**
     * @return A new transform from the camera frame (x right, y up, z forward) to world
     *         coordinates, with the camera position as translation.
     */
    public Transform3D getViewToWorldTransform() {
        return Transform3D.createWithColumns(getRightVector(), getUpVector(), getForwardVector(), position);
    }

    /**
     * Gives the camera frame direction of a pan and tilt relative to the camera (x right, y up, z
     * forward).
     *
     * @param pan The pan in degrees, positive to the right.
     * @param tilt The tilt in degrees, positive up.
     * @param direction Receives the unit direction.
     */
    public static void getPanTiltDirectionView(double pan, double tilt, OPoint3D direction) {
        final double p = Math.toRadians(pan), t = Math.toRadians(tilt);
        direction.setXYZ(Math.cos(t) * Math.sin(p), Math.sin(t), Math.cos(t) * Math.cos(p));
    }

    /**
     * @return True for a missing frame or a frame without offset and angles.
     */
    public static boolean isZero(ReferenceFrame frame) {
        if (frame == null) return true;
        return frame.getOrigin().isZero() && (frame.getPan() == 0.0) && (frame.getTilt() == 0.0) && (frame.getRoll() == 0.0);
    }

    // ***************************************************************************
    // Position and frames

    public PhotoCamera getCamera() {
        return camera;
    }

    public String getPositionCRS() {
        return positionCRS;
    }

    /**
     * Changes the CRS the position is given in, without moving the position.
     */
    public void setPositionCRS(String crs) {
        this.positionCRS = crs;
    }

    /**
     * @return The camera position (vehicle position plus mount offset).
     */
    public OPoint3D getPosition() {
        return position;
    }

    /**
     * @return The camera position with its CRS.
     */
    public CRSCoordinate getCRSPosition() {
        return new CRSCoordinate(positionCRS, position.getCoordinate());
    }

    /**
     * Moves the camera to a position; the vehicle moves with it and keeps its angles.
     */
    public void setPosition(OPoint3D newPosition) {
        final OPoint3D origin = vehicleFrame.getOrigin().copy(true);
        origin._add(newPosition)._subtract(position);
        this.vehicleFrame = new ReferenceFrame(origin, vehicleFrame.getPan(), vehicleFrame.getTilt(), vehicleFrame.getRoll());
        update();
    }

    public ReferenceFrame getVehicleFrame() {
        return vehicleFrame;
    }

    public void setVehicleFrame(ReferenceFrame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("PhotoProjection : The vehicle frame is null");
        }
        this.vehicleFrame = frame;
        update();
    }

    /**
     * @return The camera mount frame (a frame without offset and angles when there is no mount).
     */
    public ReferenceFrame getCameraMountFrame() {
        return cameraMountFrame;
    }

    /**
     * @param frame The camera mount frame, or null for none.
     */
    public void setCameraMountFrame(ReferenceFrame frame) {
        this.cameraMountFrame = (frame != null) ? frame : new ReferenceFrame(OPoint3D.ZERO, 0, 0, 0);
        update();
    }

    /**
     * @return A flag of the projection, or the default when it is not set.
     */
    public Boolean getProperty(String name, Boolean defaultValue) {
        final Boolean value = properties.get(name);
        return (value != null) ? value : defaultValue;
    }

    public void setProperty(String name, Boolean value) {
        properties.put(name, value);
    }

    // ***************************************************************************
    // World and pixels

    /**
     * Gives the world direction seen by a pixel.
     *
     * @param buffer The pixel buffer (the cube face, 0 for other photos).
     * @param px The pixel column.
     * @param py The pixel row.
     * @param direction Receives the unit world direction.
     */
    public void getDirectionWorld(int buffer, double px, double py, OPoint3D direction) {
        camera.pixelToDirection(buffer, px, py, direction);
        cameraToView.rotate(direction);
        ViewProjection.swapPointYZ(direction);
    }

    /**
     * Gives the pixel that sees a world point. The position is valid when the pixel lies on the
     * image.
     *
     * @param world The world point, in the position CRS (left unchanged).
     * @param position Receives the buffer and pixel.
     * @param inside True to also answer false for a pixel off the image.
     * @return False when the point has no pixel (behind a planar camera).
     */
    public boolean getPixelPositionWorld(OPoint3D world, BufferPixelPosition position, boolean inside) {
        final OPoint3D direction = new OPoint3D(world.getX() - this.position.getX(), world.getZ() - this.position.getZ(), world.getY() - this.position.getY(), true);
        viewToCamera.rotate(direction);
        if (!camera.directionToPixel(direction.getX(), direction.getY(), direction.getZ(), position)) {
            return false;
        }
        return !inside || position.isValid();
    }

    /**
     * Gives the area of a horizontal plane that a planar photo sees: the rays through the image
     * border cut with the plane. Rays that do not reach the plane within a hundred times the camera
     * height above it are cut at that distance.
     *
     * @param z The height of the plane.
     * @return The closed footprint in the position CRS, or null for a panorama or a camera on the
     *         plane.
     */
    public SPart getFootprintArea(double z) {
        if (!(camera instanceof PlanarCamera)) return null;
        final double height = position.getZ() - z;
        if (height == 0.0) return null;
        final double maxDistance = FOOTPRINT_MAX_DISTANCE * Math.abs(height);
        final int w = camera.getWidth(), h = camera.getHeight();
        final Coord3dDouble[] coordinates = new Coord3dDouble[4 * FOOTPRINT_EDGE_POINTS];
        final OPoint3D direction = OPoint3D.create();
        for (int i = 0; i < coordinates.length; i++) {
            // Walk the border from the top left corner down the left edge, counterclockwise on the
            // ground below a camera looking down
            final int edge = i / FOOTPRINT_EDGE_POINTS;
            final double f = ((double) (i % FOOTPRINT_EDGE_POINTS)) / FOOTPRINT_EDGE_POINTS;
            final double px = (edge == 0) ? 0 : (edge == 1) ? f * w : (edge == 2) ? w : (1 - f) * w;
            final double py = (edge == 0) ? f * h : (edge == 1) ? h : (edge == 2) ? (1 - f) * h : 0;
            getDirectionWorld(0, px, py, direction);
            double distance = maxDistance;
            if (direction.getZ() * height < 0) {
                distance = Math.min(distance, -height / direction.getZ());
            }
            coordinates[i] = new Coord3dDouble(position.getX() + distance * direction.getX(), position.getY() + distance * direction.getY(),
                    (distance < maxDistance) ? z : position.getZ() + distance * direction.getZ());
        }
        return SPart.fromCoordinates(coordinates, true);
    }

    /**
     * Moves the projection into another CRS: the vehicle position is transformed and its axes are
     * turned with the local change of the CRS; the camera and its mount stay.
     *
     * @param crs The target CRS.
     * @return A new projection.
     */
    public PhotoProjection transformToCRS(String crs) {
        if ((positionCRS == null) || (crs == null) || positionCRS.equalsIgnoreCase(crs)) {
            final PhotoProjection copy = new PhotoProjection(camera, (crs != null) ? crs : positionCRS, vehicleFrame, cameraMountFrame, label);
            copy.properties.putAll(properties);
            return copy;
        }
        final CRSTransform transform = new CRSTransform(positionCRS, crs);
        final OPoint3D origin = vehicleFrame.getOrigin();
        final OPoint3D newOrigin = transform.pointTransform(origin.copy(false));
        final Transform3D local = CRSTransform.createTransform3D(positionCRS, origin, crs).clearTranslation();

        // The vehicle axes in the target CRS
        final Rotation3D vehicle = getRotation(vehicleFrame.getPan(), vehicleFrame.getTilt(), vehicleFrame.getRoll());
        final OPoint3D forward = new OPoint3D(0, 0, 1, true), up = new OPoint3D(0, 1, 0, true);
        final boolean sourceGeographic = transform.getSource().isGeoGraphic(), targetGeographic = transform.getTarget().isGeoGraphic();
        for (OPoint3D axis : new OPoint3D[] { forward, up }) {
            vehicle.rotate(axis);
            ViewProjection.swapPointYZ(axis);
            if (sourceGeographic) toDegrees(axis, origin.getY());
            local.transform(axis, axis);
            if (targetGeographic) toMeters(axis, newOrigin.getY());
        }
        final double[] angles = ViewProjection.fromForwardAndUpVectors(forward, up);
        final PhotoProjection result = new PhotoProjection(camera, crs, new ReferenceFrame(newOrigin, angles[0], angles[1], angles[2]), cameraMountFrame, label);
        result.properties.putAll(properties);
        return result;
    }

    /**
     * Gives the projection of the normalized panorama of this photo, as the photo processing
     * writes it: a spherical camera of the same size, centred (0.5, 0.5), at the same position and
     * without rotation.
     *
     * @return A new projection.
     */
    public PhotoProjection toNormalizedPanorama() {
        final PanoramaCamera normalized = new PanoramaCamera(camera.getName(), 0, camera.getWidth(), camera.getHeight(), 0.5, 0.5);
        return new PhotoProjection(normalized, positionCRS, position, 0, 0, 0);
    }

    /**
     * Turns a direction in meters (east, north, up) into degrees of longitude and latitude.
     */
    private static void toDegrees(OPoint3D direction, double latitude) {
        final double r = Math.toDegrees(1.0 / EARTH_RADIUS);
        direction.setXYZ(direction.getX() * r / Math.cos(Math.toRadians(latitude)), direction.getY() * r, direction.getZ());
    }

    /**
     * Turns a direction in degrees of longitude and latitude into meters (east, north, up).
     */
    private static void toMeters(OPoint3D direction, double latitude) {
        final double r = Math.toRadians(EARTH_RADIUS);
        direction.setXYZ(direction.getX() * r * Math.cos(Math.toRadians(latitude)), direction.getY() * r, direction.getZ());
    }

    // ***************************************************************************
    // Photo attributes

    /**
     * Writes the vehicle angles and the camera mount into photo attributes; attributes missing from
     * the definitions are skipped.
     */
    public void setObjectAttributes(AttributeDefinition[] definitions, Object[] values) {
        PhotoCamera.setAttribute(definitions, values, PhotoAttributes.ORIENTATION_PAN, vehicleFrame.getPan());
        PhotoCamera.setAttribute(definitions, values, PhotoAttributes.ORIENTATION_TILT, vehicleFrame.getTilt());
        PhotoCamera.setAttribute(definitions, values, PhotoAttributes.ORIENTATION_ROLL, vehicleFrame.getRoll());
        PhotoCamera.setAttribute(definitions, values, PhotoAttributes.CAMERA_DELTA_X, cameraMountFrame.getOrigin().getX());
        PhotoCamera.setAttribute(definitions, values, PhotoAttributes.CAMERA_DELTA_Y, cameraMountFrame.getOrigin().getY());
        PhotoCamera.setAttribute(definitions, values, PhotoAttributes.CAMERA_DELTA_Z, cameraMountFrame.getOrigin().getZ());
        PhotoCamera.setAttribute(definitions, values, PhotoAttributes.CAMERA_DELTA_PAN, cameraMountFrame.getPan());
        PhotoCamera.setAttribute(definitions, values, PhotoAttributes.CAMERA_DELTA_TILT, cameraMountFrame.getTilt());
        PhotoCamera.setAttribute(definitions, values, PhotoAttributes.CAMERA_DELTA_ROLL, cameraMountFrame.getRoll());
    }

    /**
     * @return The camera mount of photo attributes; missing values are 0.
     */
    private static ReferenceFrame getMountFrame(AttributeDefinition[] definitions, Object[] values) {
        return new ReferenceFrame(new OPoint3D(
                PhotoAttributes.getDouble(definitions, values, PhotoAttributes.CAMERA_DELTA_X.getName(), 0.0),
                PhotoAttributes.getDouble(definitions, values, PhotoAttributes.CAMERA_DELTA_Y.getName(), 0.0),
                PhotoAttributes.getDouble(definitions, values, PhotoAttributes.CAMERA_DELTA_Z.getName(), 0.0), false),
                PhotoAttributes.getDouble(definitions, values, PhotoAttributes.CAMERA_DELTA_PAN.getName(), 0.0),
                PhotoAttributes.getDouble(definitions, values, PhotoAttributes.CAMERA_DELTA_TILT.getName(), 0.0),
                PhotoAttributes.getDouble(definitions, values, PhotoAttributes.CAMERA_DELTA_ROLL.getName(), 0.0));
    }

    /**
     * @return The vehicle angles of photo attributes, or null when one is missing.
     */
    private static double[] getVehicleAngles(AttributeDefinition[] definitions, Object[] values) {
        final double[] angles = {
            PhotoAttributes.getDouble(definitions, values, PhotoAttributes.ORIENTATION_PAN.getName(), Double.NaN),
            PhotoAttributes.getDouble(definitions, values, PhotoAttributes.ORIENTATION_TILT.getName(), Double.NaN),
            PhotoAttributes.getDouble(definitions, values, PhotoAttributes.ORIENTATION_ROLL.getName(), Double.NaN) };
        for (double angle : angles) {
            if (Double.isNaN(angle)) return null;
        }
        return angles;
    }

    /**
     * Creates the projection of a photo from its attributes.
     *
     * @param crs The CRS of the observer.
     * @param observer The vehicle position.
     * @param definitions The attribute definitions.
     * @param values The attribute values, in the order of the definitions.
     * @param camera The camera, or null to create it from the attributes.
     * @param label A label shown with the projection, or null.
     * @return The projection, or null when the attributes have no vehicle angles or (without a
     *         camera) no valid camera.
     */
    public static PhotoProjection createFromObjectAttributes(String crs, OPoint3D observer, AttributeDefinition[] definitions, Object[] values, PhotoCamera camera, String label) {
        final double[] angles = getVehicleAngles(definitions, values);
        if (angles == null) {
            Message.printWarning("PhotoProjection", "The photo attributes have no orientation");
            return null;
        }
        if (camera == null) {
            try {
                camera = PhotoCameraFactory.createFromObjectAttributes(definitions, values, 0, 0, true);
            }
            catch (RuntimeException e) {
                Message.printError("PhotoProjection", e, "No camera in the photo attributes");
                return null;
            }
        }
        return new PhotoProjection(camera, crs, new ReferenceFrame(observer, angles[0], angles[1], angles[2]), getMountFrame(definitions, values), label);
    }

    /**
     * Gives the absolute pan, tilt and roll of a photo object (its vehicle angles turned by its
     * camera mount).
     *
     * @return The angles in degrees as x, y and z, or null without orientation attributes.
     */
    public static OPoint3D getOrientation(ModelDefinition model, SpatialInformationObject object) {
        final AttributeSetDefinition set = model.findAttributeSet(PhotoAttributes.ATTRIBUTESET_NAME);
        if (set == null) return null;
        final AttributeDefinition[] definitions = set.list();
        final Object[] values = object.getAttributeSetAt(0).getObjects(object, set);
        final double[] angles = getVehicleAngles(definitions, values);
        if (angles == null) return null;
        final PhotoProjection projection = new PhotoProjection(null, null, new ReferenceFrame(OPoint3D.ZERO, angles[0], angles[1], angles[2]), getMountFrame(definitions, values), null);
        return new OPoint3D(projection.getPan(), projection.getTilt(), projection.getRoll(), false);
    }

    /**
     * Prints the projection, its frames and its camera.
     */
    public void printInfo() {
        Message.print("PhotoProjection", "Projection " + ((label != null) ? "'" + label + "'" : "") + " in CRS " + positionCRS);
        Message.print("PhotoProjection", "  Position " + position);
        Message.print("PhotoProjection", "  Pan " + pan + ", tilt " + tilt + ", roll " + roll + " (deg)");
        Message.print("PhotoProjection", "  Vehicle frame " + vehicleFrame);
        Message.print("PhotoProjection", "  Camera mount frame " + cameraMountFrame);
        Message.print("PhotoProjection", "  Camera " + camera);
    }

    @Override
    public String toString() {
        return "[PhotoProjection:" + ((label != null) ? "'" + label + "'," : "") + "crs=" + positionCRS + ",position=" + position
                + ",pan=" + pan + ",tilt=" + tilt + ",roll=" + roll + "," + camera + "]";
    }
}
