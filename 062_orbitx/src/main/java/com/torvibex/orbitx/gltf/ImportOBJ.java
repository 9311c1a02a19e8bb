/*
 * Reads a Wavefront OBJ text file line by line into file-wide position, texture-coordinate and
 * normal lists, and groups faces into one Part per "usemtl" name, where each distinct face
 * reference becomes one vertex of that part. MTL files named by "mtllib" are read into a table of
 * diffuse color and texture per material name. buildModel then packs every part's positions,
 * optional UVs and normals, and 32-bit indices into one byte array and writes matching glTF JSON
 * with one mesh whose primitive i uses material i. Model.fromData receives that array under the
 * buffer URI "_inline_obj", with the transform shifted by the first vertex.
 */
package com.torvibex.orbitx.gltf;

import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.tool.buffer.ByteBufferRange;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.EndianWriter;
import com.torvibex.tool.update.ViewUpdateProvider;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;

/**
 * Imports a Wavefront OBJ file (with its MTL materials: diffuse color and texture) as a glTF
 * model. The coordinates are taken as they are (Z up, in the CRS of the model).
 */
public final class ImportOBJ {

    private ImportOBJ() {
    }

    /** The triangles of one material. */
    private static final class Part {
        /**
         * Keyed by the face reference text, such as "3/1/2", so repeated text reuses the index;
         * the same vertex written differently, such as with a negative index, gets a new one.
         */
        final HashMap<String, Integer> vertexIndices = new HashMap<>();
        /**
         * Parallel lists indexed by the part's vertex index; uvs and normals hold null for
         * references that lack them.
         */
        final ArrayList<double[]> positions = new ArrayList<>();
        final ArrayList<double[]> uvs = new ArrayList<>();
        final ArrayList<double[]> normals = new ArrayList<>();
        final ArrayList<Integer> indices = new ArrayList<>();
        /**
         * Cleared by any vertex without the value, so the attribute is written only when every
         * vertex of the part has it.
         */
        boolean hasUV = true;
        boolean hasNormal = true;
    }

    /**
     * Read an OBJ file.
     * @param fileName the .obj file
     * @param transform the transform of the coordinates into the model CRS, or null
     * @param updateProvider asked to update the views once the textures are decoded, or null
     * @return the model, or null when the file has no faces
     */
    public static Model readFile(String fileName, Transform3D transform, ViewUpdateProvider updateProvider)
            throws Exception {
        // Shared by all parts, since OBJ indices count over the whole file.
        ArrayList<double[]> v = new ArrayList<>();
        ArrayList<double[]> vt = new ArrayList<>();
        ArrayList<double[]> vn = new ArrayList<>();
        // Keeps the order in which materials first get a face, so primitive and material indices
        // line up in buildModel.
        LinkedHashMap<String, Part> parts = new LinkedHashMap<>();
        TreeMap<String, String[]> materials = new TreeMap<>();
        // Faces before any "usemtl" go to the part keyed by the empty name.
        String material = "";
        int lineNumber = 0;
        try (BufferedReader reader = FileSystem.readTextFile(fileName)) {
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                // A blank line splits to a single empty token and falls to the default case.
                String[] t = line.trim().split("\\s+");
                switch (t[0]) {
                    // A "v" line with fewer than three numbers throws out of readFile.
                    case "v": v.add(new double[]{Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3])}); break;
                    // A one-value "vt" gets a V of 0.
                    case "vt": vt.add(new double[]{Double.parseDouble(t[1]), (t.length > 2) ? Double.parseDouble(t[2]) : 0.0}); break;
                    case "vn": vn.add(new double[]{Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3])}); break;
                    // Takes the whole rest of the line after the six letters of the keyword, so a
                    // name with spaces stays one name.
                    case "usemtl": material = (t.length > 1) ? line.trim().substring(6).trim() : ""; break;
                    // Materials are read at once but looked up only in buildModel, so "mtllib" may
                    // come after the faces that use it; several libraries fill the same table,
                    // later names replacing earlier ones.
                    case "mtllib": readMaterials(fileName, line.trim().substring(6).trim(), materials); break;
                    case "f": {
                        Part part = parts.computeIfAbsent(material, k -> new Part());
                        // A face of fewer than three references adds its vertices but no triangle,
                        // as the fan loop below does not run.
                        int[] face = new int[t.length - 1];
                        for (int i = 1; i < t.length; i++) {
                            face[i - 1] = addVertex(part, t[i], v, vt, vn, lineNumber);
                        }
                        // Polygons are split into a fan of triangles.
                        for (int i = 2; i < face.length; i++) {
                            part.indices.add(face[0]);
                            part.indices.add(face[i - 1]);
                            part.indices.add(face[i]);
                        }
                        break;
                    }
                    default: break;
                }
            }
        }
        if (parts.isEmpty()) {
            Message.printWarning("ImportOBJ", "No faces in '" + fileName + "'");
            return null;
        }
        return buildModel(fileName, v, parts, materials, transform, updateProvider);
    }

    private static int addVertex(Part part, String reference, ArrayList<double[]> v, ArrayList<double[]> vt,
                                 ArrayList<double[]> vn, int lineNumber) {
        Integer known = part.vertexIndices.get(reference);
        if (known != null) {
            return known;
        }
        // The limit of -1 keeps empty fields, so "3//5" gives ["3", "", "5"] and the UV is
        // skipped, while "3" gives one field.
        String[] r = reference.split("/", -1);
        double[] position = get(v, r[0], lineNumber);
        double[] uv = (r.length > 1 && r[1].length() > 0) ? get(vt, r[1], lineNumber) : null;
        double[] normal = (r.length > 2 && r[2].length() > 0) ? get(vn, r[2], lineNumber) : null;
        part.hasUV &= (uv != null);
        part.hasNormal &= (normal != null);
        // The new vertex takes the next free index, the current size of the part.
        int index = part.positions.size();
        part.positions.add(position);
        part.uvs.add(uv);
        part.normals.add(normal);
        part.vertexIndices.put(reference, index);
        return index;
    }

    /** Get an element by its OBJ index: 1-based, or negative from the end. */
    private static double[] get(ArrayList<double[]> list, String index, int lineNumber) {
        int i = Integer.parseInt(index);
        // With 10 elements, 1 maps to 0 and -1 to 9; 0 maps to -1 and throws.
        int position = (i < 0) ? list.size() + i : i - 1;
        if (position < 0 || position >= list.size()) {
            throw new IllegalArgumentException("ImportOBJ : Invalid index " + i + " on line " + lineNumber);
        }
        return list.get(position);
    }

    /**
     * Read the diffuse color and texture of the materials of an MTL file; the texture paths are
     * made relative to the OBJ file.
     */
    private static void readMaterials(String objFile, String mtlFile, TreeMap<String, String[]> materials) {
        String parent = FileSystem.getParentFile(objFile);
        // The MTL path is taken relative to the folder of the OBJ file.
        String mtlPath = (parent.length() == 0) ? mtlFile : parent + "/" + mtlFile;
        // Texture paths in the MTL are relative to its own folder; for mtllib "mat/x.mtl" and
        // map_Kd "t.png" the result is "mat/t.png", relative to the OBJ folder.
        String mtlFolder = FileSystem.getParentFile(mtlFile);
        try (BufferedReader reader = FileSystem.readTextFile(mtlPath)) {
            String[] current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                String[] t = line.trim().split("\\s+");
                if (t[0].equals("newmtl")) {
                    // Slot 0 holds the Kd color as "r,g,b" text, ready for a JSON array; slot 1
                    // holds the texture path.
                    current = new String[]{null, null};
                    materials.put(line.trim().substring(6).trim(), current);
                } else if (current != null && t[0].equals("Kd") && t.length >= 4) {
                    current[0] = t[1] + "," + t[2] + "," + t[3];
                } else if (current != null && t[0].equals("map_Kd") && t.length >= 2) {
                    // The last token is the file, so options written before it are skipped.
                    String map = t[t.length - 1];
                    // A leading slash or a drive letter such as "C:" marks an absolute path, which
                    // is kept as it is.
                    boolean absolute = map.startsWith("/") || (map.length() > 1 && map.charAt(1) == ':');
                    current[1] = (absolute || mtlFolder.length() == 0) ? map : mtlFolder + "/" + map;
                }
            }
        } catch (Exception e) {
            // A missing or broken MTL is only reported, so the faces are still imported with plain
            // materials.
            Message.printError("ImportOBJ", e, "Failed to read materials '" + mtlPath + "'");
        }
    }

    private static Model buildModel(String fileName, ArrayList<double[]> v, LinkedHashMap<String, Part> parts,
                                    TreeMap<String, String[]> materials, Transform3D transform,
                                    ViewUpdateProvider updateProvider) throws Exception {
        // Coordinates are stored relative to the first vertex, so that floats keep their precision.
        double[] origin = v.get(0);
        int size = 0;
        for (Part part : parts.values()) {
            // Each vertex takes 12 bytes of position, 8 of UV and 12 of normal when present, and
            // each index 4; 4 vertices with UVs and 6 indices give 4 * 20 + 6 * 4 = 104 bytes.
            size += part.positions.size() * (12 + (part.hasUV ? 8 : 0) + (part.hasNormal ? 12 : 0)) + part.indices.size() * 4;
        }
        byte[] data = new byte[size];
        int offset = 0;
        StringBuilder views = new StringBuilder();
        StringBuilder accessors = new StringBuilder();
        StringBuilder primitives = new StringBuilder();
        StringBuilder materialList = new StringBuilder();
        StringBuilder images = new StringBuilder();
        int viewCount = 0;
        int textureCount = 0;
        int partIndex = 0;
        for (String name : parts.keySet()) {
            Part part = parts.get(name);
            int count = part.positions.size();
            // The bounds are taken on the float values actually written, as the accessor min and
            // max of the position.
            double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
            double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            StringBuilder attributes = new StringBuilder();

            /* Positions, texture coordinates (V flipped, glTF images start at the top) and normals. */
            int start = offset;
            for (double[] p : part.positions) {
                for (int c = 0; c < 3; c++) {
                    float value = (float) (p[c] - origin[c]);
                    min[c] = Math.min(min[c], value);
                    max[c] = Math.max(max[c], value);
                    EndianWriter.LITTLE.writeBufferFloat(data, offset, value);
                    offset += 4;
                }
            }
            attributes.append("\"POSITION\":").append(viewCount);
            // Each accessor has its own view, so viewCount is both the accessor and the view
            // index; the first accessor of all has no leading comma.
            accessors.append(viewCount == 0 ? "" : ",").append(accessor(viewCount, 5126, count, "VEC3",
                    ",\"min\":[" + min[0] + "," + min[1] + "," + min[2] + "],\"max\":[" + max[0] + "," + max[1] + "," + max[2] + "]"));
            views.append(viewCount == 0 ? "" : ",").append(view(start, offset - start));
            viewCount++;
            if (part.hasUV) {
                start = offset;
                for (double[] uv : part.uvs) {
                    EndianWriter.LITTLE.writeBufferFloat(data, offset, (float) uv[0]);
                    // An OBJ V of 0.25 is stored as 0.75.
                    EndianWriter.LITTLE.writeBufferFloat(data, offset + 4, (float) (1.0 - uv[1]));
                    offset += 8;
                }
                attributes.append(",\"TEXCOORD_0\":").append(viewCount);
                accessors.append(",").append(accessor(viewCount, 5126, count, "VEC2", ""));
                views.append(",").append(view(start, offset - start));
                viewCount++;
            }
            if (part.hasNormal) {
                start = offset;
                for (double[] n : part.normals) {
                    for (int c = 0; c < 3; c++) {
                        EndianWriter.LITTLE.writeBufferFloat(data, offset, (float) n[c]);
                        offset += 4;
                    }
                }
                attributes.append(",\"NORMAL\":").append(viewCount);
                accessors.append(",").append(accessor(viewCount, 5126, count, "VEC3", ""));
                views.append(",").append(view(start, offset - start));
                viewCount++;
            }
            start = offset;
            for (int index : part.indices) {
                writeInt(data, offset, index);
                offset += 4;
            }
            // 5125 is the glTF unsigned int component type and 5126 the float type.
            accessors.append(",").append(accessor(viewCount, 5125, part.indices.size(), "SCALAR", ""));
            views.append(",").append(view(start, offset - start));
            primitives.append(partIndex == 0 ? "" : ",").append("{\"attributes\":{").append(attributes)
                    .append("},\"indices\":").append(viewCount).append(",\"material\":").append(partIndex).append("}");
            viewCount++;

            /* The material: diffuse color and texture. */
            String[] mtl = materials.get(name);
            materialList.append(partIndex == 0 ? "" : ",").append("{\"pbrMetallicRoughness\":{");
            if (mtl != null && mtl[0] != null) {
                materialList.append("\"baseColorFactor\":[").append(mtl[0]).append(",1.0]");
            }
            // A texture is attached only when the part has UVs; texture i uses image i, as the
            // list built below states.
            if (mtl != null && mtl[1] != null && part.hasUV) {
                materialList.append((mtl[0] != null) ? "," : "").append("\"baseColorTexture\":{\"index\":").append(textureCount).append("}");
                images.append(textureCount == 0 ? "" : ",").append(JSON.encode(imageKey(mtl[1])));
                textureCount++;
            }
            materialList.append("}}");
            partIndex++;
        }
        StringBuilder textureList = new StringBuilder();
        for (int i = 0; i < textureCount; i++) {
            textureList.append(i == 0 ? "" : ",").append("{\"source\":").append(i).append("}");
        }
        // The buffer URI "_inline_obj" is found in the buffer data given to the model before any
        // file is looked for.
        String json = "{\"asset\":{\"version\":\"2.0\"},\"scene\":0,\"scenes\":[{\"nodes\":[0]}],\"nodes\":[{\"mesh\":0}],"
                + "\"meshes\":[{\"primitives\":[" + primitives + "]}],\"materials\":[" + materialList + "],"
                + ((textureCount > 0) ? "\"textures\":[" + textureList + "],\"images\":[" + images + "]," : "")
                + "\"accessors\":[" + accessors + "],\"bufferViews\":[" + views + "],"
                + "\"buffers\":[{\"uri\":\"_inline_obj\",\"byteLength\":" + data.length + "}]}";
        TreeMap<String, ByteBufferRange> bufferDatas = new TreeMap<>();
        bufferDatas.put("_inline_obj", ByteBufferRange.wrap(data));
        Transform3D modelTransform = (transform == null) ? new Transform3D() : transform.copy();
        // The translation by the first vertex puts the stored relative coordinates back at their
        // place in the model CRS.
        modelTransform.translate(origin[0], origin[1], origin[2]);
        return Model.fromData(fileName, null, JSON.decode(json), modelTransform, 1.0, "Z", updateProvider, bufferDatas);
    }

    /** The image document of a texture file, with the URI escaped for JSON. */
    private static DataKey imageKey(String uri) {
        DataKey key = new DataKey("", "");
        key.addChild(new DataKey("uri", uri));
        return key;
    }

    /**
     * The extra text is placed inside the object, so it must be empty or start with a comma.
     */
    private static String accessor(int view, int componentType, int count, String type, String more) {
        return "{\"bufferView\":" + view + ",\"componentType\":" + componentType + ",\"count\":" + count
                + ",\"type\":\"" + type + "\"" + more + "}";
    }

    private static String view(int offset, int length) {
        return "{\"buffer\":0,\"byteOffset\":" + offset + ",\"byteLength\":" + length + "}";
    }

    /**
     * Little-endian, low byte first: 258 is written as 02 01 00 00.
     */
    private static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }
}
