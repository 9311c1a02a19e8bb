/*
 * Static helpers that manage shape files (.ovf) under a user-data "shape_creator" directory,
 * together with their settings directories, the settings.ini of each "shapes_" directory and a
 * per-shape .ini sidecar holding a position offset. checkShapesDirectories copies "shapes_*"
 * directories out of "ext_*" service folders into the user directory. getListShapesDirectories and
 * getShapesDirectory search only that user directory, so bundled shapes resolve by name only after
 * that copy has run. getVerticalShapePath and getHorizontalShapePath read detector attributes of a
 * point object, load the first object's path from an Orbit data set, centre it and map it onto a
 * plane through the point. A static listener list, locked on itself, lets callers announce that a
 * shape file changed through fireShapeListeners.
 */
package com.torvibex.detection.util.shape;

import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.Angles;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * All members are static, and the listener list is the only state shared between calls.
 */
public final class ShapeParameters {

    /**
     * Shared by every caller in the process. Each of the three listener methods locks on this list
     * object before touching it.
     */
    private static ArrayList<IShapeParametersListener> listeners = new ArrayList<IShapeParametersListener>();


    /**
     * Null is ignored, and so is a listener already present by equals(). Adding the same listener
     * twice therefore still gives a single callback per fire.
     */
    public static void addShapeListener(IShapeParametersListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Null is ignored. Removing a listener that was never added leaves the list unchanged.
     */
    public static void removeShapeListener(IShapeParametersListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Listeners are called in registration order while the lock is held. Another thread that adds
     * or removes a listener waits until every changeShape call has returned.
     */
    public static void fireShapeListeners(File shapeFile) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).changeShape(shapeFile);
            }
        }
    }

    /**
     * Only builds the path and checks nothing on disk; for example, shape "arrow" gives
     * "<parent>/arrow.ovf".
     */
    public static File getShapeFile(File parentDirectory,
                                    String __shape) {
        return new File(parentDirectory, __shape + ".ovf");
    }

    /**
     * Returns null for any name not ending in ".ovf", and callers use that null to mean "not a
     * shape file". String.replace removes every occurrence, so "arrow.ovf" gives "arrow" and
     * "a.ovf.ovf" gives "a".
     */
    public static String getShortName(File shapeFile) {
        String filename = shapeFile.getName();
        if (filename.endsWith(".ovf")) {
            return filename.replace(".ovf", "");
        } else {
            return null;
        }
    }

    /**
     * Fixed name of the direction file inside a shape's settings directory, which is named after
     * the shape.
     */
    private static File directionFileIn(File parentDirectory) {
        return new File(parentDirectory, "direction.ovf");
    }

    /**
     * Fixed name of the anchor point file inside the same settings directory.
     */
    private static File anchorpointFileIn(File parentDirectory) {
        return new File(parentDirectory, "anchorpoint.ovf");
    }


    /**
     * Creates the settings directory as a side effect but never the file. mkdir makes only the
     * last level and its result is ignored, so the returned path may point into a directory that
     * does not exist.
     */
    public static File getDirectionLocation(File parentDirectory,
                                            String __shape) {
        File settingsDirectory = new File(parentDirectory, __shape);
        if (!settingsDirectory.exists()) {
            settingsDirectory.mkdir();
        }
        return directionFileIn(settingsDirectory);
    }

    /**
     * Same steps as getDirectionLocation, ending at anchorpoint.ovf instead of direction.ovf.
     */
    public static File getAnchorpointLocation(File parentDirectory,
                                              String __shape) {
        File settingsDirectory = new File(parentDirectory, __shape);
        if (!settingsDirectory.exists()) {
            settingsDirectory.mkdir();
        }
        return anchorpointFileIn(settingsDirectory);
    }

    /**
     * Derives the settings directory from an existing .ovf file next to it; for example,
     * /d/arrow.ovf gives /d/arrow/direction.ovf. It creates /d/arrow when missing and returns null
     * for a missing file or a non-.ovf name.
     */
    public static File getDirectionFile(File animationFile) {
        if (animationFile == null || (!animationFile.exists())) {
            return null;
        }
        String shortName = getShortName(animationFile);
        if (shortName == null) {
            return null;
        }
        File parentDirectory = animationFile.getParentFile();
        File settingsDirectory = new File(parentDirectory, shortName);
        if (!settingsDirectory.exists()) {
            settingsDirectory.mkdir();
        }
        return directionFileIn(settingsDirectory);
    }

    /**
     * Same derivation as getDirectionFile, for example /d/arrow.ovf gives
     * /d/arrow/anchorpoint.ovf, with the same directory creation.
     */
    public static File getAnchorpointFile(File animationFile) {
        if (animationFile == null || (!animationFile.exists())) {
            return null;
        }
        String shortName = getShortName(animationFile);
        if (shortName == null) {
            return null;
        }
        File parentDirectory = animationFile.getParentFile();
        File settingsDirectory = new File(parentDirectory, shortName);
        if (!settingsDirectory.exists()) {
            settingsDirectory.mkdir();
        }
        return anchorpointFileIn(settingsDirectory);
    }

    /**
     * Read-only counterpart of getDirectionLocation: it creates nothing. It returns a file only
     * when the parent, the settings directory and direction.ovf all exist.
     */
    public static File getExistingDirectionFile(File parentDirectory,
                                                String __shape) {

        if (parentDirectory == null || (!parentDirectory.exists())) {
            return null;
        }
        if (__shape == null) {
            return null;
        }

        File settingsDirectory = new File(parentDirectory, __shape);
        if (!settingsDirectory.exists()) {
            return null;
        }

        File directionFile = directionFileIn(settingsDirectory);
        if (directionFile.exists()) {
            return directionFile;
        }
        return null;
    }

    /**
     * Read-only lookup of anchorpoint.ovf with the same three existence checks. The local named
     * directionFile holds the anchor point file.
     */
    public static File getExistingAnchorpointFile(File parentDirectory,
                                                  String __shape) {
        if (parentDirectory == null || (!parentDirectory.exists())) {
            return null;
        }
        if (__shape == null) {
            return null;
        }

        File settingsDirectory = new File(parentDirectory, __shape);
        if (!settingsDirectory.exists()) {
            return null;
        }

        File directionFile = anchorpointFileIn(settingsDirectory);
        if (directionFile.exists()) {
            return directionFile;
        }
        return null;
    }


    /**
     * Settings expands the "<USERDATAPATH>" meta mapping to a path, and "shape_creator" is
     * appended to it. mkdir creates only that last level, so the returned directory can still be
     * missing if the expanded path does not exist.
     */
    public static File getUserDataPathDirectory() {
        String userDataPath = Settings
                .replaceMetaMappings("<USERDATAPATH>");
        File userDirectory = new File(userDataPath, "shape_creator");
        if (!userDirectory.exists()) {
            userDirectory.mkdir();
        }
        return userDirectory;
    }

    /**
     * Looks exactly two levels deep. Entries at the first level that are not directories are
     * skipped. At the second level only regular files are skipped, and subdirectories whose names
     * start with "shapes_" are kept in listFiles order.
     */
    private static File[] collectShapesDirectories(File[] __files) {

        ArrayList<File> dirList = new ArrayList();

        for (int i = 0; i < __files.length; i++) {
            File file = __files[i];
            if (file.isDirectory() == false) {
                continue;
            }
            File[] subFiles = file.listFiles();
            for (int j = 0; j < subFiles.length; j++) {
                File subFile = subFiles[j];
                if (subFile.isFile() == true) {
                    continue;
                }
                String name = subFile.getName();
                if (name.startsWith("shapes_")) {
                    dirList.add(subFile);
                }
            }
        }

        return dirList.toArray(new File[0]);
    }

    /**
     * Copies a "shapes_" directory only when no directory of that name exists yet in the user
     * directory. Existing user copies are therefore never refreshed, and when two "ext_" folders
     * hold the same name, the first one listed wins. Any exception is logged and not rethrown.
     */
    public static void checkShapesDirectories() {
        try {
            File userDirectory = getUserDataPathDirectory();
            Message.print("ShapeParameters", "Check the shapes directories on location : "
                    + userDirectory.getAbsolutePath());

            File loaderDirectory = new File(Settings
                    .replaceMetaMappings("<SYSTEMPATH>/services"));

            // listFiles returns null when the services directory is missing or cannot be read, and
            // that case is treated as having no entries.
            File[] files = loaderDirectory.listFiles();
            if (files == null) {
                files = new File[0];
            }

            // Only entries whose names start with "ext_" are passed on to
            // collectShapesDirectories.
            ArrayList<File> filesList = new ArrayList<File>();
            for (File file : files) {
                String name = file.getName();
            	if (name.startsWith("ext_")) {
            		filesList.add(file);
                }
            }
            files = filesList.toArray(new File[0]);

            File[] files2 = collectShapesDirectories(files);
            Message.print("ShapeParameters","Number of shapes directories to check = " + files2.length);
            for (int j = 0; j < files2.length; j++) {
                File collectedFile = files2[j];
                String directoryName = collectedFile.getName();

                // The target is keyed by directory name alone, so the "ext_" folder the directory
                // came from is not part of the user-side path.
                File loadDirectory = new File(userDirectory, directoryName);
                if (!loadDirectory.exists()) {
                	Message.print("ShapeParameters", "Copy source directory '"+collectedFile.getAbsolutePath()+"' to target directory '"+loadDirectory.getAbsolutePath()+"'");
                    loadDirectory.mkdir();
                    Files.copyDirectory(collectedFile, loadDirectory, true, null);
                }
            }
            
        } catch (Exception e) {
        	Message.printError("ShapeParameters",e, "Error while check shapes directories in USERDATA-directory.");
        }
    }


    /**
     * Only direct subdirectories named "shapes_*" count. The exists check covers the case where
     * getUserDataPathDirectory could not create the directory.
     */
    public static File[] getListShapesDirectories() {
        ArrayList<File> filesList = new ArrayList<File>();
        File loadDirectory = getUserDataPathDirectory();
        if (loadDirectory.exists() == true) {
            File[] loadDirFiles = loadDirectory.listFiles();
            for (int i = 0; i < loadDirFiles.length; i++) {
                File loadDirFile = loadDirFiles[i];
                if (loadDirFile.isDirectory() == false) {
                    continue;
                }
                String name = loadDirFile.getName();
                if (name.startsWith("shapes_") == false) {
                    continue;
                }
                filesList.add(loadDirFile);
            }
        }
        return filesList.toArray(new File[0]);
    }

    /**
     * Takes DisplayName from settings.ini when the key is present. Otherwise it strips "shapes_"
     * from the directory name, so "shapes_doors" gives "doors".
     */
    public static String getDisplayName(File shapesDirectory)
            throws Exception {
        File settingsFile = new File(shapesDirectory, "settings.ini");
        if (settingsFile.exists() == true) {
            Properties properties = Resources.getProperties(settingsFile
                    .getAbsolutePath());
            String s = properties
                    .getProperty("DisplayName", null);
            if (s != null) {
                return s;
            }
        }
        String name = shapesDirectory.getName();
        name = name.replace("shapes_", "");
        return name;
    }

    /**
     * The lookup default is "false", so s is never null here. Missing file, missing key and values
     * that Numbers cannot read as a boolean all give false.
     */
    public static boolean getSetDirection(File directory) throws Exception {

        File settingsFile = new File(directory, "settings.ini");
        if (settingsFile.exists() == true) {
            Properties properties = Resources.getProperties(settingsFile
                    .getAbsolutePath());
            String s = properties
                    .getProperty("SetDirection", "false");
            if (s != null) {
                return Numbers.getBoolean(s, false);
            }
        }

        return false;
    }

    /**
     * Reads the SetAnchorpoint key with the same defaults and fallbacks as getSetDirection.
     */
    public static boolean getSetAnchorpoint(File directory) throws Exception {
        File settingsFile = new File(directory, "settings.ini");
        if (settingsFile.exists() == true) {
            Properties properties = Resources.getProperties(settingsFile
                    .getAbsolutePath());
            String s = properties.getProperty("SetAnchorpoint", "false");
            if (s != null) {
                return Numbers.getBoolean(s, false);
            }
        }

        return false;
    }

    /**
     * Both branches write the same keys. The first merges into the properties already in
     * settings.ini; the second starts from an empty set when the file is missing.
     */
    public static void saveSettings(File shapesDirectory, String displayName,
                                    boolean setDirection, boolean setAnchorpoint)
            throws Exception {
        File settingsFile = new File(shapesDirectory, "settings.ini");
        if (settingsFile.exists() == true) {
            Properties _properties = Resources.getProperties(settingsFile
                    .getAbsolutePath());
            // A null or blank display name leaves any stored DisplayName unchanged, or omits the
            // key in a new file, so getDisplayName then falls back to the directory name.
            if (displayName != null) {
                if (displayName.trim().length() != 0) {
                    _properties.put("DisplayName", displayName);
                }
            }
            // Booleans are stored as the strings "true" and "false", which getSetDirection and
            // getSetAnchorpoint read back.
            _properties.put("SetDirection", "" + setDirection);
            _properties.put("SetAnchorpoint", "" + setAnchorpoint);
            Resources.setProperties(settingsFile.getAbsolutePath(),
                    _properties, "Shape Creator");
        } else {
            Properties _properties = new Properties();
            if (displayName != null) {
                if (displayName.trim().length() != 0) {
                    _properties.put("DisplayName", displayName);
                }
            }
            _properties.put("SetDirection", "" + setDirection);
            _properties.put("SetAnchorpoint", "" + setAnchorpoint);
            Resources.setProperties(settingsFile.getAbsolutePath(),
                    _properties, "Shape Creator");
        }
    }

    /**
     * Matches exact names only, so "doors" finds ".../shape_creator/shapes_doors". Null input, or
     * no such directory in the user directory, gives null.
     */
    public static String getShapesDirectory(String shapeName) {
        if (shapeName == null) {
            return null;
        }

        String directoryName = "shapes_" + shapeName;
        File[] allDirectories = getListShapesDirectories();
        for (int i = 0; i < allDirectories.length; i++) {
            File shapesDirectory = allDirectories[i];
            String name = shapesDirectory.getName();
            if (name.equals(directoryName) == false) {
                continue;
            }
            return shapesDirectory.getAbsolutePath();
        }
        return null;
    }


    /**
     * Rebuilds the plane so that its two in-plane directions are fixed, not only its normal.
     * Normals within 10 degrees of straight up or down count as horizontal. A tilted or vertical
     * plane gets a horizontal first direction and a second direction that runs up or down within
     * the plane.
     */
    public static OPlane3D normalizePlane(OPlane3D plane, OPoint3D normAxesDirection) {

        OPoint3D point0 = plane.getPoint0();
        OPoint3D normal = plane.getNormal();

        // getAngle gives radians, which the next line converts to degrees; for example, π/2
        // becomes 90.
        double angle = OPoint3D.getAngle(normal, OPoint3D.UNIT_Z);
        angle = (angle / Math.PI) * 180;
        boolean isPlaneVertical = true;
        // For a normal (0,0,1) the angle is 0, so the plane counts as horizontal. For a normal
        // (1,0,0) it is 90, so the plane counts as vertical.
        if ((angle < 10) | (angle > 170)) {
            isPlaneVertical = false;
        }

        if (isPlaneVertical == false) {
            // A near-horizontal plane is replaced by one through point0 with the global X and Y
            // axes as its directions.
            return new OPlane3D(point0, point0.add(OPoint3D.UNIT_X), point0
                    .add(OPoint3D.UNIT_Y));
        }


        // The line where the plane cuts the horizontal plane through point0 is horizontal and lies
        // in the original plane. Its direction becomes the first axis.
        OLine3D intersectionLine = plane.getPlaneIntersection(OPlane3D
                .createHorizontal(point0));

        OPoint3D direction = intersectionLine.getDirection().setLength(1);

        // This copy is taken before the possible sign flip below, so the cross product that
        // follows does not change sign when the first axis is flipped.
        OPoint3D yLineDir = direction.copy(false);

        OLine3D line0 = OLine3D.fromPoints(point0, point0.add(direction));
        // The sign of the dot product tells whether the horizontal axis points along the reference
        // direction. With UNIT_Z as the reference, as getVerticalShapePath passes, the product is
        // zero apart from rounding.
        double yAngle = line0.getDirection().dotProduct(normAxesDirection);

        if (yAngle < 0) {
            direction = direction.scale(-1);
        }

        // The cross product of the normal with an in-plane horizontal direction is perpendicular
        // to both. It therefore lies in the plane and points up or down in it, and it is scaled to
        // unit length.
        normal = normal.crossProduct(yLineDir).setLength(1);

        // The plane is built from point0 and the points one unit along each chosen direction.
        return new OPlane3D(point0, point0.add(direction), point0.add(normal));

    }

    /**
     * Return the shape path placed on the vertical plane at the object's position
     */
    public static SPath getVerticalShapePath(String shapeName,
                                             ModelDefinition definition, SpatialInformationObject objectWithAttributes) {
        // Every missing prerequisite returns null instead of throwing. Exceptions raised while
        // reading or transforming are logged and also lead to null.
        try {
            if (shapeName == null) {
                return null;
            }
            // shapeName only picks the "shapes_" directory. The file inside it is chosen by the
            // object's SHAPE attribute below.
            String shapesPath = getShapesDirectory(shapeName);
            if (shapesPath == null) {
                return null;
            }
            File shapesDir = new File(shapesPath);
            if (shapesDir.exists() == false) {
                return null;
            }

            if (definition == null || objectWithAttributes == null) {
                return null;
            }
            SpatialObject spatialObject = objectWithAttributes.getSpatialObject();
            if (spatialObject == null) {
                return null;
            }
            // Only point objects are accepted, and their first coordinate becomes the origin of
            // the plane.
            if (!(spatialObject instanceof SpatialPoint)) {
        		return null;
        	}
            SpatialPoint startPoint = (SpatialPoint) spatialObject;
            
            if (startPoint.getCoordinateCount() == 0) {
                return null;
            }
            Coordinate startPointCoordinate = startPoint.getCoordinate(0);

            //Select the shape file to get the shape path
            HashMap<String, Object> dan = DetectionAttributes
                    .getDetectorList(definition, objectWithAttributes);
            // The map holds the object's detector attributes, keyed by the names that
            // DetectionAttributes.getFD returns.
            if (dan.isEmpty()) {
                return null;
            }

            String fd = DetectionAttributes.getFD(FeatureAttributes.SHAPE);
            Object shapeValue = dan.get(fd);
            if (shapeValue == null) {
                return null;
            }
            String shapeFilename = shapeValue.toString();
            // A SHAPE value of "door" selects "<shapesDir>/door.ovf", and the method stops when
            // that file is absent.
            File shapeFile = new File(shapesDir, shapeFilename + ".ovf");
            if (shapeFile.exists() == false) {
                return null;
            }

            fd = DetectionAttributes.getFD(FeatureAttributes.NORMAL_X);
            Object normalXValue = dan.get(fd);
            if (normalXValue == null) {
                return null;
            }
            // Numbers.getDouble falls back to 0 for text it cannot parse, and 0 aborts the method.
            // A normal with any zero component, for example (1,0,0), therefore returns null just
            // like a missing attribute.
            double normalX = Numbers.getDouble(normalXValue + "",
                    0);
            if (normalX == 0) {
                return null;
            }

            fd = DetectionAttributes.getFD(FeatureAttributes.NORMAL_Y);
            Object normalYValue = dan.get(fd);
            if (normalYValue == null) {
                return null;
            }
            double normalY = Numbers.getDouble(normalYValue + "",
                    0);
            if (normalY == 0) {
                return null;
            }

            fd = DetectionAttributes.getFD(FeatureAttributes.NORMAL_Z);
            Object normalZValue = dan.get(fd);
            if (normalZValue == null) {
                return null;
            }
            double normalZ = Numbers.getDouble(normalZValue + "",
                    0);
            if (normalZ == 0) {
                return null;
            }

            OPoint3D normAxesDirection = new OPoint3D(normalX, normalY,
                    normalZ, false);

            // The plane passes through the object's point and is perpendicular to the normal read
            // from the attributes.
            OPlane3D verticalShapePlane = OPlane3D.create(OPoint3D
                    .fromCoordinate(startPointCoordinate, false),
                    normAxesDirection);
            verticalShapePlane = normalizePlane(verticalShapePlane, OPoint3D.UNIT_Z);

            // A client is opened for each call and closed in the finally block even when reading
            // fails. closeDataSet is reached only when reading succeeds.
            I_OrbitClient orbitClient = OrbitClientFactory.create();
            orbitClient.open();
            SPath shapePath;
            try {
                I_DataSet dataSet = orbitClient.openDataSet(shapeFile
                        .getAbsolutePath());
                // Only model 1 and its object at index 0 are read, and any further objects in the
                // shape file are ignored.
                Model model = dataSet.getModel(1L);
                SpatialInformationObject infoObject = model.getObject(0);
                SpatialObject sp = infoObject.getSpatialObject();
                shapePath = sp.getPath().copy(true);
                orbitClient.closeDataSet(shapeFile.getAbsolutePath());
            } finally {
                orbitClient.close();
            }

            // Translating by the negated bounds centre puts the centre of the shape at (0,0). For
            // bounds x 0..4 and y 0..2 the shift is (-2,-1), so the shape ends up centred on the
            // object's point.
            AffineTransform translateTransform = new AffineTransform();
            Rectangle2D bounds2D = shapePath.getBounds2D();
            translateTransform.translate(-bounds2D.getCenterX(),
                    -bounds2D.getCenterY());

            shapePath.transformAffine(translateTransform);

            CoordinateIterator coordinateIterator = shapePath
                    .getCoordinateIterator();
            SPath resultPath = new SPath(CoordinateModel.CM_3D);
            // Coordinates are walked one by one. Only the first starts a new sub-path and each
            // later one adds a straight segment, so separate sub-paths in the source become one
            // connected outline.
            while (coordinateIterator.hasNext()) {
                Coordinate c = coordinateIterator.next();
                OPoint3D o = verticalShapePlane.getPlanePoint(c.getX(),
                        c.getY(), c.getZ());

                if (resultPath.isEmpty()) {
                    resultPath.moveTo(o.getCoordinate());
                } else {
                    resultPath.lineTo(o.getCoordinate());
                }
            }

            // Closing joins the last mapped point back to the first.
            resultPath.close();

            return resultPath;

        } catch (Exception e) {
        	Message.printError("ShapeParameters", e, "Error while get vertical  shape path.");
        }
        return null;
    }


    /**
     * Return the shape path placed on the horizontal plane at the object's position
     */
    public static SPath getHorizontalShapePath(String shapeName,
                                               ModelDefinition definition, SpatialInformationObject objectWithAttributes) {
        // Uses the same checks and null returns as getVerticalShapePath. The file is chosen by
        // TEMPLATE_ID, and the plane is always horizontal, so no normal attributes are read.
        try {
            if (shapeName == null) {
                return null;
            }
            String shapesPath = getShapesDirectory(shapeName);
            if (shapesPath == null) {
                return null;
            }
            File shapesDir = new File(shapesPath);
            if (shapesDir.exists() == false) {
                return null;
            }

            if (definition == null || objectWithAttributes == null) {
                return null;
            }
            SpatialObject spatialObject = objectWithAttributes.getSpatialObject();
            if (spatialObject == null) {
                return null;
            }
            if (!(spatialObject instanceof SpatialPoint)) {
        		return null;
        	}
            SpatialPoint startPoint = (SpatialPoint) spatialObject;
            
            if (startPoint.getCoordinateCount() == 0) {
                return null;
            }
            Coordinate startPointCoordinate = startPoint.getCoordinate(0);

            //Select the shape file to get the shape path
            HashMap<String, Object> dan = DetectionAttributes
                    .getDetectorList(definition, objectWithAttributes);
            if (dan.isEmpty()) {
                return null;
            }

            String fd = DetectionAttributes.getFD(FeatureAttributes.TEMPLATE_ID);
            Object templateIDValue = dan.get(fd);
            if (templateIDValue == null) {
                return null;
            }
            String templateID = templateIDValue.toString();
            // A TEMPLATE_ID of "t12" selects "<shapesDir>/t12.ovf".
            File shapeFile = new File(shapesDir, templateID + ".ovf");
            if (shapeFile.exists() == false) {
                return null;
            }

            fd = DetectionAttributes
                    .getFD(FeatureAttributes.ORIENTATION_FROM_TEMPLATE);
            Object orientationValue = dan.get(fd);
            if (orientationValue == null) {
                return null;
            }
            // A missing key returns null, but text that cannot be parsed falls back to 0, which
            // leaves the shape unrotated. Unlike the normal components, 0 is accepted here.
            double orientation = Numbers.getDouble(orientationValue + "",
                    0);


            OPlane3D horizontalShapePlane = OPlane3D.createHorizontal(OPoint3D
                    .fromCoordinate(startPointCoordinate, false));
            horizontalShapePlane = horizontalShapePlane.normalizeAxes();

            // The client is closed in the finally block. Only model 1, object 0 is read, the same
            // as in getVerticalShapePath.
            I_OrbitClient orbitClient = OrbitClientFactory.create();
            orbitClient.open();
            SPath shapePath;
            try {
                I_DataSet dataSet = orbitClient.openDataSet(shapeFile
                        .getAbsolutePath());
                Model model = dataSet.getModel(1L);
                SpatialInformationObject infoObject = model.getObject(0);
                SpatialObject sp = infoObject.getSpatialObject();
                shapePath = sp.getPath().copy(true);
                orbitClient.closeDataSet(shapeFile.getAbsolutePath());
            } finally {
                orbitClient.close();
            }

            AffineTransform translateTransform = new AffineTransform();
            Rectangle2D bounds2D = shapePath.getBounds2D();

            // Degrees to radians; 90 becomes π/2. AffineTransform applies the most recently added
            // operation first to each point, so this rotation acts on the coordinates after the
            // translation below.
            translateTransform.rotate(
                    Angles.degToRad(orientation));
            translateTransform.translate(-bounds2D.getCenterX(),
                    -bounds2D.getCenterY());

            // With bounds centre (2,1) and orientation 90, the point (4,1) is first shifted to
            // (2,0) and then rotated to (0,2). The bounds centre itself stays at the origin.
            shapePath.transformAffine(translateTransform);

            CoordinateIterator coordinateIterator = shapePath
                    .getCoordinateIterator();
            SPath resultPath = new SPath(CoordinateModel.CM_3D);
            // Uses the same single-move and line-segment rebuild as the vertical variant, here
            // mapped onto the horizontal plane through the object's point.
            while (coordinateIterator.hasNext()) {
                Coordinate c = coordinateIterator.next();
                OPoint3D o = horizontalShapePlane.getPlanePoint(c.getX(),
                        c.getY(), c.getZ());

                if (resultPath.isEmpty()) {
                    resultPath.moveTo(o.getCoordinate());
                } else {
                    resultPath.lineTo(o.getCoordinate());
                }
            }

            resultPath.close();

            return resultPath;

        } catch (Exception e) {
        	Message.printError("ShapeParameters", e, "Error while get horizontal shape path.");
        }
        return null;
    }

    
    
    
    
    /**
     * Returns the raw path of the first object with no centring or stored offset applied. A
     * missing file, a non-ovf extension, a null data set, an empty model or an object without a
     * spatial object all give null.
     */
    public static SPath getShapePath(File f) {
        try {
            if (f == null || (!f.exists())) {
                return null;
            }

            if (!Files.hasExtension(f.getAbsolutePath(), "ovf")) {
                return null;
            }

            I_OrbitClient orbitClient = OrbitClientFactory.create();
            orbitClient.open();
            SPath sp = null;
            try {

            I_DataSet currentDataSet = orbitClient.openDataSet(f.getPath());
            if (currentDataSet != null) {
                Model m = currentDataSet.getModel(1L);

                if (m.getObjectCount() > 0) {

                    SpatialInformationObject objectWithAttributes = m
                            .getObjects()[0];

                    SpatialObject so = objectWithAttributes.getSpatialObject();
                    if (so != null) {
                        sp = so.getPath();
                    }
                }
                // The data set is closed only when it was opened; the client is closed in every
                // case by the finally block.
                orbitClient.closeDataSet(f.getPath());
            }
            } finally {
                orbitClient.close();
            }


            return sp;
        } catch (Exception e) {
            Message.printError("ShapeParameters", e, "Error while get shape path.");
        }
        return null;
    }


    /**
     * The sidecar shares the shape file's path with an ".ini" extension; for example, arrow.ovf
     * pairs with arrow.ini. It is not the directory-wide settings.ini.
     */
    public static void deleteShapeIniFile(File f) throws Exception {
        //Remove the shape's sidecar properties file
        String sidecarFile = Files.replaceExtension(f.getPath(), "ini");
        // A missing sidecar makes the call a no-op instead of an error.
        if (FileSystem.exists(sidecarFile)) {
            FileSystem.deleteFile(sidecarFile);
        }
    }

    /**
     * Reads the offset saved by setPositionOnPath. Both keys must be present; a value that cannot
     * be parsed becomes 0 instead of failing.
     */
    public static Coord2dDouble getPositionOnPath(File f) {
        try {
            if (f == null || (!f.exists())) {
                return null;
            }
            File properiesFile = new File(Files.replaceExtension(f.getPath(),
                    "ini"));
            if (properiesFile.exists() == false) {
                return null;
            }

            Properties settings = Resources.getProperties(properiesFile
                    .getAbsolutePath());
            if (settings == null) {
                return null;
            }

            String posX = settings.getProperty("PositionX", null);

            if (posX == null) {
                return null;
            }

            String posY = settings.getProperty("PositionY", null);

            if (posY == null) {
                return null;
            }

            double dX = Numbers.getDouble(posX, 0);
            double dY = Numbers.getDouble(posY, 0);

            return new Coord2dDouble(dX, dY);

        } catch (Exception e) {
        	Message.printError("ShapeParameters", e, "Error while get position on path.");
        }
        return null;
    }

    /**
     * Needs only the shape file to exist, and it creates the sidecar when missing or merges into
     * it otherwise. A null c throws inside the try and is only logged.
     */
    public static void setPositionOnPath(File f, Coord2dDouble c) {
        try {
            if (f == null || (!f.exists())) {
                return;
            }

            File propertiesFile = new File(Files.replaceExtension(f.getPath(),
                    "ini"));

            Properties settings = null;

            if (propertiesFile.exists() == false) {
                settings = new Properties();
            } else {
                settings = Resources.getProperties(propertiesFile
                        .getAbsolutePath());
            }

            // Values are stored as Java double text, so 1.5 is written as "1.5", and
            // getPositionOnPath and getShapePathAndCheckPosition parse them back.
            settings.setProperty("PositionX", c.getX() + "");
            settings.setProperty("PositionY", c.getY() + "");

            Resources.setProperties(propertiesFile.getAbsolutePath(), settings,
                    "Shape Creator Settings");

        } catch (Exception e) {
        	Message.printError("ShapeParameters", e, "Error while set position on path.");
        }
    }

    /**
     * Loads the raw path and adds the stored sidecar offset to every coordinate. A missing sidecar
     * or a missing key returns the path unshifted instead of null.
     */
    public static SPath getShapePathAndCheckPosition(File f) {
        try {
            SPath sp = ShapeParameters.getShapePath(f);
            if (sp == null) {
                return null;
            }

            // f cannot be null here, because getShapePath returned a path only for an existing
            // file.
            File propertiesFile = new File(Files.replaceExtension(f.getPath(),
                    "ini"));
            if (propertiesFile.exists() == false) {
                return sp;
            }

            Properties settings = Resources.getProperties(propertiesFile
                    .getAbsolutePath());
            if (settings == null) {
                return sp;
            }

            String posX = settings.getProperty("PositionX", null);

            if (posX == null) {
                return sp;
            }

            String posY = settings.getProperty("PositionY", null);

            if (posY == null) {
                return sp;
            }

            double dX = Numbers.getDouble(posX, 0);
            double dY = Numbers.getDouble(posY, 0);

            //change the position of the shape
            CoordinateIterator coordinateIterator = sp.getCoordinateIterator();

            // The coordinates are changed in place through the iterator, and the same path object
            // is returned. With offset (10,-2), the point (1,1) becomes (11,-1).
            while (coordinateIterator.hasNext()) {
                Coordinate coordinate = coordinateIterator.next();
                coordinate.setX(coordinate.getX() + dX);
                coordinate.setY(coordinate.getY() + dY);
            }

            return sp;
        } catch (Exception e) {
        	Message.printError("ShapeParameters", e, "Error while get shape path and check position.");
        }
        return null;
    }

    /**
     * Return a message when the shape has not a correct geometry, null otherwise
     */
    public static String correctShape(File shapeFile) {
        // Returns the message of the first failing check. Null means every check passed, and it is
        // also returned when openDataSet gives null, because then no check runs.
        try {
            if (shapeFile == null || (false == shapeFile.exists())) {
                return "Shape not exists";
            }

            if (!Files.hasExtension(shapeFile.getAbsolutePath(), "ovf")) {
                return "Shape has no correct format";
            }

            I_OrbitClient orbitClient = OrbitClientFactory.create();
            orbitClient.open();
            
            // No finally block surrounds this section, so each early return closes the data set
            // and the client itself before returning.
            I_DataSet currentDataSet = orbitClient.openDataSet(shapeFile.getPath());
            if (currentDataSet != null) {
                Model m = currentDataSet.getModel(1L);

                // Exactly one object is required; files with zero objects or with two or more are
                // rejected.
                if (m == null || (m.getObjectCount() != 1)) {
                    orbitClient.closeDataSet(shapeFile.getPath());
                    orbitClient.close();
                    return "Select file with 1 object";
                }

                ModelDefinition md = m.getDefinition();
                if (md == null) {
                    orbitClient.closeDataSet(shapeFile.getPath());
                    orbitClient.close();
                    return "No model structure found";
                }

                // 6 is the spatial area object type
                int spatialObjectType = md.getSpatialObjectType();
                if (spatialObjectType != 6) {
                    orbitClient.closeDataSet(shapeFile.getPath());
                    orbitClient.close();
                    return "No spatial area found";
                }

                CoordinateModel cm = md.getCoordinateModel();
                // Only a plain 2D coordinate model passes; any other model returns "No 2D
                // structure found".
                if (cm.same(CoordinateModel.CM_2D) == false) {
                    orbitClient.closeDataSet(shapeFile.getPath());
                    orbitClient.close();
                    return "No 2D structure found";
                }
                orbitClient.closeDataSet(shapeFile.getPath());

            }
            orbitClient.close();
        } catch (Exception e) {
        	Message.printError("ShapeParameters", e, "Error while check correct shape.");
            return "Error";
        }
        return null;
    }

    /**
     * Lists the .ovf files directly inside the resolved directory. Settings subdirectories are
     * skipped, and the suffix match is case-sensitive. An unknown or null shape name gives an
     * empty list, and the log message then shows "null".
     */
    public static ArrayList<File> getShapesFiles(String __shape) {
        String shapesDirectory = getShapesDirectory(__shape);
        String fileExtension = ".ovf";
        ArrayList<File> shapeFiles = new ArrayList<File>();
        if (shapesDirectory != null) {
            File[] files = new File(shapesDirectory).listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (!file.isDirectory() && file.getAbsolutePath().endsWith(fileExtension)) {
                    shapeFiles.add(file);
                }
            }
        }
        Message.print("ShapeParameters",
                "Shape directory '" + shapesDirectory + "' has " + shapeFiles.size() + " shape files");
        return shapeFiles;
    }
    
    
    /**
     * Convenience form of getExistingDirectionFile: for /d/arrow.ovf it looks for
     * /d/arrow/direction.ovf without creating any directory.
     */
    public static File getExistingDirectionFile(File shapeFile) {

        if (shapeFile == null || (!shapeFile.exists())) {
            return null;
        }

        String shapeName = getShortName(shapeFile);
        if (shapeName == null) {
            return null;
        }
        File shapesDirectory = shapeFile.getParentFile();

        return ShapeParameters.getExistingDirectionFile(shapesDirectory,
                shapeName);
    }

    /**
     * Convenience form of getExistingAnchorpointFile: for /d/arrow.ovf it looks for
     * /d/arrow/anchorpoint.ovf and creates nothing.
     */
    public static File getExistingAnchorpointFile(File shapeFile) {

        if (shapeFile == null || (!shapeFile.exists())) {
            return null;
        }

        String shapeName = getShortName(shapeFile);
        if (shapeName == null) {
            return null;
        }
        File shapesDirectory = shapeFile.getParentFile();

        return ShapeParameters.getExistingAnchorpointFile(shapesDirectory,
                shapeName);
    }

}
