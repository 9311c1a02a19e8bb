package com.torvibex.orbitx.mesh.rendergl;

import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.rendergl.mesh.TexturePoint;
import com.torvibex.orbit.core.rendergl.mesh.TextureTriangle;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.gltf.GLTFRenderer;
import com.torvibex.orbitx.gltf.ImportOBJ;
import com.torvibex.tool.collection.IntegerMap;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Reads texture triangles from a texture triangle file: a Wavefront OBJ file (.texmesh.obj) with
 * its texture positions and normals, or a TIN vector dataset (.texmesh.ovf) as
 * {@link TextureTriangleFileWriter} writes it. A triangle of a TIN without the texture attributes
 * gets its face normal, texture position (0,0) and no color. The CRS comes from the resource
 * descriptor of the file.
 */
public final class TextureTriangleFileReader {

    private TextureTriangleFileReader() {
    }

    /**
     * Read the texture triangles of a file.
     * @param fileName The file (.obj, or a vector format of the resource drivers such as .ovf)
     * @param triangles Receives the triangles
     * @return The CRS of the triangles
     * @throws Exception The file is missing, cannot be read or has no CRS
     */
    public static String readTriangleFile(String fileName, ArrayList<TextureTriangle> triangles) throws Exception {
        if (fileName.toLowerCase().endsWith(".obj"))
            return readOBJFile(fileName, triangles);
        return readVectorFile(fileName, triangles);
    }

    /**
     * Read the triangles of an OBJ file, with the positions as they are in the file.
     */
    private static String readOBJFile(String fileName, ArrayList<TextureTriangle> triangles) throws Exception {
        if (!FileSystem.fileExists(fileName))
            throw new RuntimeException("TextureTriangleFileReader : Triangle file '" + fileName + "' not found");
        String crs = DataSetCRS.getResourceCRS(fileName);
        if (crs == null)
            throw new RuntimeException("TextureTriangleFileReader : Triangle file '" + fileName + "' has no CRS");
        com.torvibex.orbitx.gltf.Model model = ImportOBJ.readFile(fileName, null, null);
        /* A file without faces has no triangles. */
        if (model == null)
            return crs;
        try {
            new GLTFRenderer(crs, model, new IntegerMap<>()).getMeshTriangles(null, triangles, null);
        }
        finally {
            model.close();
        }
        Message.print("TextureTriangleFileReader", "Read " + triangles.size() + " triangles from OBJ file '" + fileName + "'");
        return crs;
    }

    /**
     * Read the triangles of a TIN vector dataset with their texture attributes.
     */
    private static String readVectorFile(String fileName, ArrayList<TextureTriangle> triangles) throws Exception {
        ArrayList<Model> models = new ArrayList<Model>();
        String crs = TriangleFileReader.readModels(fileName, models);
        ArrayList<OPoint3D[]> corners = new ArrayList<OPoint3D[]>();
        for (Model model : models) {
            ModelDefinition definition = model.getDefinition();
            boolean hasTexture = definition.findAttributeSet(TextureTriangleFileWriter.TEXTURE_SET) != null;
            boolean hasZ = definition.getCoordinateModel().hasComponentZ();
            for (int i = 0; i < model.getObjectCount(); i++) {
                SpatialInformationObject object = model.getObject(i);
                corners.clear();
                TriangleFileReader.addObjectTriangles(object, hasZ, corners);
                /* The texture attributes belong to an object of exactly one triangle. */
                boolean useAttributes = hasTexture && corners.size() == 1;
                for (OPoint3D[] c : corners) {
                    TexturePoint[] points = new TexturePoint[3];
                    OPoint3D faceNormal = getFaceNormal(c[0], c[1], c[2]);
                    for (int k = 0; k < 3; k++)
                        points[k] = useAttributes ? readPoint(definition, object, k, c[k]) : new TexturePoint(c[k], faceNormal, new OPoint2D(0.0, 0.0, false), 0);
                    TextureTriangle triangle = new TextureTriangle(points[0], points[1], points[2]);
                    if (useAttributes) {
                        Object material = object.getAttribute(definition, TextureTriangleFileWriter.TEXTURE_SET, TextureTriangleFileWriter.MATERIAL);
                        if (material != null && material.toString().length() > 0)
                            triangle.setMaterial(material.toString());
                    }
                    triangles.add(triangle);
                }
            }
        }
        Message.print("TextureTriangleFileReader", "Read " + triangles.size() + " triangles from '" + fileName + "'");
        return crs;
    }

    /**
     * Read the texture data of a corner of a triangle object.
     */
    private static TexturePoint readPoint(ModelDefinition definition, SpatialInformationObject object, int corner, OPoint3D position) {
        String[] names = TextureTriangleFileWriter.cornerAttributes(corner);
        double[] values = new double[6];
        for (int i = 0; i < names.length; i++) {
            Object value = object.getAttribute(definition, TextureTriangleFileWriter.TEXTURE_SET, names[i]);
            values[i] = (value instanceof Number) ? ((Number)value).doubleValue() : 0.0;
        }
        return new TexturePoint(position, new OPoint3D(values[2], values[3], values[4], false),
            new OPoint2D(values[0], values[1], false), (int)(long)values[5]);
    }

    /**
     * Get the unit normal of a triangle by its winding (up for a degenerate triangle).
     */
    static OPoint3D getFaceNormal(OPoint3D p0, OPoint3D p1, OPoint3D p2) {
        OPoint3D normal = p1.subtract(p0).crossProduct(p2.subtract(p0));
        if (normal.getLength() == 0.0)
            return OPoint3D.UNIT_Z;
        return normal.setLength(1.0);
    }
}
