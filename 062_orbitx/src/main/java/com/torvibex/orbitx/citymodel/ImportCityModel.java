/*
 * Streams a CityGML file with StAX, collects the exterior ring of each polygon as x, y, z triples,
 * triangulates each ring by ear clipping in its dominant plane, and packs all vertices and indices
 * into one glTF 2.0 model built in memory. readFile drives the steps: readExteriorRings calls
 * toRing for each LinearRing, then triangulate and isEar turn each ring into indices that are
 * shifted by the ring's first vertex in one shared point list. Vertices are stored as floats
 * relative to the first point, and that point becomes a translation of the model transform.
 */
package com.torvibex.orbitx.citymodel;

import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbitx.gltf.Model;
import com.torvibex.tool.buffer.ByteBufferRange;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.EndianWriter;
import com.torvibex.tool.update.ViewUpdateProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Imports the surfaces of a CityGML file as a glTF model: the exterior ring of every gml:Polygon
 * is triangulated. The coordinates are taken as they are (Z up, in the CRS of the model).
 */
public final class ImportCityModel {

    private ImportCityModel() {
    }

    /**
     * Read a CityGML file.
     * @param fileName the .gml file
     * @param transform the transform of the coordinates into the model CRS, or null
     * @param grayLevel the gray level of the surfaces, from 0 (black) to 255 (white)
     * @param updateProvider asked to update the views, or null
     * @return the model, or null when the file has no polygons
     */
    public static Model readFile(String fileName, Transform3D transform, int grayLevel, ViewUpdateProvider updateProvider)
            throws Exception {
        ArrayList<double[]> rings = readExteriorRings(fileName);
        ArrayList<double[]> points = new ArrayList<>();
        ArrayList<Integer> indices = new ArrayList<>();
        int skipped = 0;
        for (double[] ring : rings) {
            // Index of this ring's first vertex in the shared list; the indices from triangulate
            // are local to the ring and are shifted by it, e.g. after a 4-point ring the next
            // ring's index 0 becomes 4.
            int first = points.size();
            int[] triangles = triangulate(ring);
            // A ring with no area is counted and its points are not added, so the offsets of the
            // following rings stay right.
            if (triangles == null) {
                skipped++;
                continue;
            }
            for (int i = 0; i < ring.length / 3; i++) {
                points.add(new double[]{ring[3 * i], ring[3 * i + 1], ring[3 * i + 2]});
            }
            for (int index : triangles) {
                indices.add(first + index);
            }
        }
        Message.print("ImportCityModel", "Read " + rings.size() + " polygons (" + skipped + " degenerate), "
                + indices.size() / 3 + " triangles from '" + fileName + "'");
        // Every ring was degenerate, or the file had none.
        if (indices.isEmpty()) {
            return null;
        }

        // Coordinates are stored relative to the first point, so that floats keep their precision.
        double[] origin = points.get(0);
        // 12 bytes per vertex (three floats) followed by 4 bytes per index; the index block starts
        // at points.size() * 12, which the second buffer view uses as its byteOffset.
        byte[] data = new byte[points.size() * 12 + indices.size() * 4];
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        int offset = 0;
        for (double[] p : points) {
            for (int c = 0; c < 3; c++) {
                // The difference is taken in double before the cast, and min and max are taken on
                // the float value so they match the stored data given as the POSITION accessor
                // bounds.
                float value = (float) (p[c] - origin[c]);
                min[c] = Math.min(min[c], value);
                max[c] = Math.max(max[c], value);
                EndianWriter.LITTLE.writeBufferFloat(data, offset, value);
                offset += 4;
            }
        }
        for (int index : indices) {
            // Little-endian 32-bit index written byte by byte, matching componentType 5125 in the
            // JSON.
            data[offset] = (byte) index;
            data[offset + 1] = (byte) (index >> 8);
            data[offset + 2] = (byte) (index >> 16);
            data[offset + 3] = (byte) (index >> 24);
            offset += 4;
        }
        // Clamped to 0..255 then scaled to 0..1, e.g. 300 gives 1.0 and 128 gives about 0.502.
        double gray = Math.max(0, Math.min(255, grayLevel)) / 255.0;
        // One node, mesh and primitive: accessor 0 is the FLOAT VEC3 positions in view 0, accessor
        // 1 the UNSIGNED_INT indices in view 1, both in buffer 0.
        String json = "{\"asset\":{\"version\":\"2.0\"},\"scene\":0,\"scenes\":[{\"nodes\":[0]}],\"nodes\":[{\"mesh\":0}],"
                + "\"meshes\":[{\"primitives\":[{\"attributes\":{\"POSITION\":0},\"indices\":1,\"material\":0}]}],"
                + "\"materials\":[{\"pbrMetallicRoughness\":{\"baseColorFactor\":[" + gray + "," + gray + "," + gray + ",1.0]}}],"
                + "\"accessors\":[{\"bufferView\":0,\"componentType\":5126,\"count\":" + points.size() + ",\"type\":\"VEC3\","
                + "\"min\":[" + min[0] + "," + min[1] + "," + min[2] + "],\"max\":[" + max[0] + "," + max[1] + "," + max[2] + "]},"
                + "{\"bufferView\":1,\"componentType\":5125,\"count\":" + indices.size() + ",\"type\":\"SCALAR\"}],"
                + "\"bufferViews\":[{\"buffer\":0,\"byteOffset\":0,\"byteLength\":" + points.size() * 12 + "},"
                + "{\"buffer\":0,\"byteOffset\":" + points.size() * 12 + ",\"byteLength\":" + indices.size() * 4 + "}],"
                + "\"buffers\":[{\"uri\":\"_inline_citygml\",\"byteLength\":" + data.length + "}]}";
        // The buffer data is passed by its uri, so this key must equal the uri written in the
        // JSON.
        TreeMap<String, ByteBufferRange> bufferDatas = new TreeMap<>();
        bufferDatas.put("_inline_citygml", ByteBufferRange.wrap(data));
        Transform3D modelTransform = (transform == null) ? new Transform3D() : transform.copy();
        // The origin subtracted from every vertex goes back into the model as a translation.
        modelTransform.translate(origin[0], origin[1], origin[2]);
        return Model.fromData(fileName, null, JSON.decode(json), modelTransform, 1.0, "Z", updateProvider, bufferDatas);
    }

    /**
     * Read the exterior rings of the polygons (x, y, z triples, without the closing point).
     */
    private static ArrayList<double[]> readExteriorRings(String fileName) throws Exception {
        ArrayList<double[]> rings = new ArrayList<>();
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // DTD support is turned off, so DOCTYPE declarations in the file are not processed.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        try (InputStream in = FileSystem.openInputStream(fileName)) {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            // LinearRing elements are only read while this is above zero, so rings outside
            // exterior or outerBoundaryIs elements, such as interior rings, are ignored.
            int exteriorDepth = 0;
            int dimension = 3;
            StringBuilder coordinates = null;
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    // Local names are compared, so any namespace prefix matches.
                    String name = reader.getLocalName();
                    if (name.equals("exterior") || name.equals("outerBoundaryIs")) {
                        exteriorDepth++;
                    } else if (exteriorDepth > 0 && name.equals("LinearRing")) {
                        coordinates = new StringBuilder();
                        // Each ring starts back at 3 values per point unless one of its pos or
                        // posList elements sets srsDimension.
                        dimension = 3;
                    } else if (coordinates != null && (name.equals("posList") || name.equals("pos"))) {
                        String srsDimension = reader.getAttributeValue(null, "srsDimension");
                        if (srsDimension != null) {
                            dimension = Integer.parseInt(srsDimension.trim());
                        }
                        // getElementText reads up to the end of the element, so several pos
                        // elements add their values to one buffer, separated by a space; the last
                        // srsDimension seen applies to the whole ring.
                        coordinates.append(' ').append(reader.getElementText());
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    String name = reader.getLocalName();
                    if (name.equals("exterior") || name.equals("outerBoundaryIs")) {
                        exteriorDepth--;
                    } else if (name.equals("LinearRing") && coordinates != null) {
                        double[] ring = toRing(coordinates.toString().trim(), dimension);
                        // At least three points remain after the closing point is removed.
                        if (ring.length >= 9) {
                            rings.add(ring);
                        }
                        coordinates = null;
                    }
                }
            }
            reader.close();
        }
        return rings;
    }

    private static double[] toRing(String text, int dimension) {
        String[] values = text.isEmpty() ? new String[0] : text.split("\\s+");
        // Values that don't fill a whole point are dropped; each point keeps only its first three
        // values, and with dimension 2 its z is 0.
        int count = values.length / dimension;
        double[] ring = new double[count * 3];
        for (int i = 0; i < count; i++) {
            for (int c = 0; c < 3; c++) {
                ring[3 * i + c] = (c < dimension) ? Double.parseDouble(values[i * dimension + c]) : 0.0;
            }
        }
        // The closing point repeats the first one.
        if (count > 1 && ring[0] == ring[3 * count - 3] && ring[1] == ring[3 * count - 2] && ring[2] == ring[3 * count - 1]) {
            count--;
        }
        // Copies the kept points, e.g. a closed square of 5 points and 15 values gives 12 values;
        // the closing point is only dropped when it equals the first exactly.
        double[] result = new double[count * 3];
        System.arraycopy(ring, 0, result, 0, result.length);
        return result;
    }

    /**
     * Triangulate a planar ring by ear clipping in the plane of its largest normal component.
     * @return the vertex indices of the triangles, or null when the ring has no area
     */
    private static int[] triangulate(double[] ring) {
        // At least 3 points, since readExteriorRings keeps only rings of 9 values or more.
        int n = ring.length / 3;
        // Newell's normal of the ring.
        double nx = 0, ny = 0, nz = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            nx += (ring[3 * i + 1] - ring[3 * j + 1]) * (ring[3 * i + 2] + ring[3 * j + 2]);
            ny += (ring[3 * i + 2] - ring[3 * j + 2]) * (ring[3 * i] + ring[3 * j]);
            nz += (ring[3 * i] - ring[3 * j]) * (ring[3 * i + 1] + ring[3 * j + 1]);
        }
        double ax = Math.abs(nx), ay = Math.abs(ny), az = Math.abs(nz);
        // A near zero normal means collinear points or no area, and the ring is reported as
        // degenerate.
        if (ax + ay + az < 1e-12) {
            return null;
        }
        // Project on the plane of the two other axes, keeping the ring counterclockwise.
        int axis = (ax >= ay && ax >= az) ? 0 : (ay >= az) ? 1 : 2;
        // The dominant normal axis is dropped: axis 0 keeps y and z, axis 1 keeps x and z, axis 2
        // keeps x and y.
        int u = (axis == 0) ? 1 : 0;
        int v = (axis == 2) ? 1 : 2;
        // The x, z plane is oriented against +y, hence -ny; when sign is negative the second
        // coordinate is mirrored so the projected ring turns counterclockwise, which isEar needs.
        double sign = (axis == 0) ? nx : (axis == 2) ? nz : -ny;
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = ring[3 * i + u];
            y[i] = (sign >= 0) ? ring[3 * i + v] : -ring[3 * i + v];
        }
        ArrayList<Integer> remaining = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            remaining.add(i);
        }
        // A ring of n points gives at most n - 2 triangles, both by clipping and by the fan.
        int[] triangles = new int[3 * (n - 2)];
        int t = 0;
        int guard = 0;
        // Each pass clips at most one ear, and the guard caps the passes at n * n.
        while (remaining.size() > 3 && guard < n * n) {
            guard++;
            boolean clipped = false;
            for (int k = 0; k < remaining.size() && !clipped; k++) {
                // a and c are the neighbours of b in the remaining ring, wrapping around at both
                // ends.
                int a = remaining.get((k + remaining.size() - 1) % remaining.size());
                int b = remaining.get(k);
                int c = remaining.get((k + 1) % remaining.size());
                if (isEar(x, y, a, b, c, remaining)) {
                    triangles[t++] = a;
                    triangles[t++] = b;
                    triangles[t++] = c;
                    // Removing b makes a and c adjacent; the next pass scans again from the first
                    // remaining point.
                    remaining.remove(k);
                    clipped = true;
                }
            }
            if (!clipped) {
                // A self-intersecting ring: the rest is split as a fan.
                for (int k = 1; k + 1 < remaining.size(); k++) {
                    triangles[t++] = remaining.get(0);
                    triangles[t++] = remaining.get(k);
                    triangles[t++] = remaining.get(k + 1);
                }
                remaining.clear();
            }
        }
        // The last three points form the final triangle.
        if (remaining.size() == 3) {
            triangles[t++] = remaining.get(0);
            triangles[t++] = remaining.get(1);
            triangles[t++] = remaining.get(2);
        }
        // Trimmed to the number of indices written.
        int[] result = new int[t];
        System.arraycopy(triangles, 0, result, 0, t);
        return result;
    }

    private static boolean isEar(double[] x, double[] y, int a, int b, int c, ArrayList<Integer> remaining) {
        // A positive cross product is a left turn at b in the counterclockwise ring, so b is
        // convex; e.g. a=(0,0), b=(1,0), c=(0,1) gives 1, while collinear points give 0 and are
        // rejected.
        double cross = (x[b] - x[a]) * (y[c] - y[a]) - (y[b] - y[a]) * (x[c] - x[a]);
        if (cross <= 0) {
            return false;
        }
        for (int p : remaining) {
            if (p == a || p == b || p == c) {
                continue;
            }
            // d1, d2 and d3 give the side of p against each edge; all three non-negative means p
            // lies inside the triangle or on its border, which blocks the ear.
            double d1 = (x[b] - x[a]) * (y[p] - y[a]) - (y[b] - y[a]) * (x[p] - x[a]);
            double d2 = (x[c] - x[b]) * (y[p] - y[b]) - (y[c] - y[b]) * (x[p] - x[b]);
            double d3 = (x[a] - x[c]) * (y[p] - y[c]) - (y[a] - y[c]) * (x[p] - x[c]);
            if (d1 >= 0 && d2 >= 0 && d3 >= 0) {
                return false;
            }
        }
        return true;
    }
}
