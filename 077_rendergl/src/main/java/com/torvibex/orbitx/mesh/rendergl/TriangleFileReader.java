package com.torvibex.orbitx.mesh.rendergl;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.OTriangle3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Reads the triangles of a triangle file (a TIN such as a .drapemesh.ovf or .heightmesh.ovf): a
 * vector dataset, opened through the resource drivers, whose area objects hold the triangles as
 * closed parts of three corners. A part of more corners is split into a fan of triangles around
 * its first corner; points and lines are skipped. The CRS is that of the dataset.
 */
public final class TriangleFileReader {

    private TriangleFileReader() {
    }

    /**
     * Read the triangles of a triangle file.
     * @param fileName The triangle file
     * @param triangles Receives the triangles, in file order
     * @return The CRS of the triangles
     * @throws Exception The file is missing, cannot be read or has no CRS
     */
    public static String readTriangleFile(String fileName, ArrayList<OTriangle3D> triangles) throws Exception {
        ArrayList<Model> models = new ArrayList<Model>();
        String crs = readModels(fileName, models);
        int count = triangles.size();
        ArrayList<OPoint3D[]> corners = new ArrayList<OPoint3D[]>();
        for (Model model : models) {
            boolean hasZ = model.getDefinition().getCoordinateModel().hasComponentZ();
            for (int i = 0; i < model.getObjectCount(); i++) {
                corners.clear();
                addObjectTriangles(model.getObject(i), hasZ, corners);
                for (OPoint3D[] c : corners)
                    triangles.add(new OTriangle3D(c[0], c[1], c[2]));
            }
        }
        Message.print("TriangleFileReader", "Read " + (triangles.size() - count) + " triangles from '" + fileName + "' (crs " + crs + ")");
        return crs;
    }

    /**
     * Read the models of a triangle file through the resource drivers.
     * @param fileName The triangle file
     * @param models Receives the models
     * @return The CRS of the dataset
     * @throws Exception The file is missing, cannot be read or has no CRS
     */
    static String readModels(String fileName, ArrayList<Model> models) throws Exception {
        /* The resource drivers give an empty dataset for a missing file, so it is checked here. */
        if (!FileSystem.fileExists(fileName))
            throw new RuntimeException("TriangleFileReader : Triangle file '" + fileName + "' not found");
        ResourceDataSet dataSet = new ResourceDataSet(fileName);
        String crs;
        try {
            Model[] buffer = dataSet.getModelBuffer();
            if (buffer != null)
                for (Model model : buffer)
                    models.add(model);
            crs = dataSet.getDataSetDescription().getCRS();
        }
        finally {
            dataSet.close();
        }
        /* Triangles without a CRS cannot be placed in a view or on a georeferenced image. */
        if (crs == null)
            throw new RuntimeException("TriangleFileReader : Triangle file '" + fileName + "' has no CRS");
        return crs;
    }

    /**
     * Add the triangles of the area of an object, three corners each.
     * @param object The object
     * @param hasZ Whether the coordinates have a Z (else Z is 0)
     * @param corners Receives the corners of each triangle
     */
    static void addObjectTriangles(SpatialInformationObject object, boolean hasZ, ArrayList<OPoint3D[]> corners) {
        SpatialObject spatialObject = object.getSpatialObject();
        if (!(spatialObject instanceof SpatialArea))
            return;
        SPath path = ((SpatialArea)spatialObject).getPath();
        for (int p = 0; p < path.getPartCount(); p++)
            addPartTriangles(path.getPart(p), hasZ, corners);
    }

    /**
     * Add the triangles of a part: its corners (without the closing one) as a fan around the first.
     */
    private static void addPartTriangles(SPart part, boolean hasZ, ArrayList<OPoint3D[]> corners) {
        Coordinate[] coordinates = part.listCoordinates();
        int n = coordinates.length;
        /* A closed part repeats its first corner at the end. */
        if (n > 1 && coordinates[0].getX() == coordinates[n - 1].getX() && coordinates[0].getY() == coordinates[n - 1].getY()
            && (!hasZ || coordinates[0].getZ() == coordinates[n - 1].getZ()))
            n--;
        for (int i = 2; i < n; i++)
            corners.add(new OPoint3D[] {point(coordinates[0], hasZ), point(coordinates[i - 1], hasZ), point(coordinates[i], hasZ)});
    }

    private static OPoint3D point(Coordinate c, boolean hasZ) {
        return new OPoint3D(c.getX(), c.getY(), hasZ ? c.getZ() : 0.0, false);
    }
}
