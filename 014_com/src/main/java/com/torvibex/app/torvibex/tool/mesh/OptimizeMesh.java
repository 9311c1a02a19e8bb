/*
 * Turns mesh files into a streaming tile set: the extension of the first source decides whether
 * every source goes to the external level-of-detail tool or is converted here from OBJ. The OBJ
 * path reads each source into a Mesh with positions taken into the target CRS, cuts its triangles
 * into tiles on an XY grid of triangle centers, and writes each tile as a GLB file with
 * coordinates relative to a per-tile origin. The tile set JSON then places each tile by a
 * translation to that origin and is written twice: to the target file and to a JSON file with the
 * same base name.
 */
package com.torvibex.app.torvibex.tool.mesh;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.c3dtiles.tools.CCGenerateLOD;
import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.stream.EndianWriter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Optimizes meshes for streaming: the meshes are written as a W3SM tile set (a 3D Tiles tile set,
 * in the W3SM file and the JSON file beside it, whose tiles are binary glTF files in the same
 * folder). Wavefront OBJ meshes (one
 * file, or every file of a folder) are converted here: their triangles are split over a grid of
 * tiles of at most {@link #MAX_TILE_TRIANGLES} triangles, taken from the source CRS into the
 * target CRS. 3MX and 3SM meshes are handed to the external level-of-detail tool, which writes
 * the W3SM file next to the source.
 */
public class OptimizeMesh {

    /**
     * Tag passed with every log message of this class.
     */
    private static final String LOG = "OptimizeMesh";

    /** The most triangles written to one tile. */
    public static final int MAX_TILE_TRIANGLES = 50000;

    private final boolean directoryMode;
    /**
     * The extension of the first entry chooses the converter for all of them.
     */
    private final String[] sourceFiles;
    /**
     * Only the first entry is read, and only on the OBJ path.
     */
    private final String[] targetFiles;
    /**
     * Trimmed, or null when blank; with the target CRS it decides whether positions are
     * transformed.
     */
    private final String sourceCRS;
    /**
     * Never blank: a blank target falls back to the source CRS, so it is null only when both are
     * blank.
     */
    private final String targetCRS;
    /**
     * May be null; every use below checks for that first.
     */
    private final ProgressMonitor monitor;

    /**
     * Constructor.
     *
     * @param directoryMode true when the sources are the files of a folder, all written to one tile set
     * @param sourceFiles the mesh files
     * @param targetFiles the W3SM file to write (the first is used)
     * @param sourceCRS the CRS of the source coordinates (null or blank for none)
     * @param targetCRS the CRS of the tile set (null or blank for the source CRS)
     * @param monitor the progress monitor (may be null)
     */
    public OptimizeMesh(boolean directoryMode, String[] sourceFiles, String[] targetFiles, String sourceCRS,
                        String targetCRS, ProgressMonitor monitor) {
        this.directoryMode = directoryMode;
        this.sourceFiles = sourceFiles;
        this.targetFiles = targetFiles;
        this.sourceCRS = blankToNull(sourceCRS);
        // blankToNull runs before the fallback, so a target of only spaces takes the trimmed
        // source CRS.
        this.targetCRS = blankToNull(targetCRS) != null ? blankToNull(targetCRS) : blankToNull(sourceCRS);
        this.monitor = monitor;
    }

    /**
     * Trims as it tests: "  " gives null and " a " gives "a".
     */
    private static String blankToNull(String text) {
        return (text == null || text.trim().length() == 0) ? null : text.trim();
    }

    /**
     * Write the tile set.
     *
     * @throws Exception when a source cannot be read, the target cannot be written, or the format
     *                   has no converter
     */
    public void process() throws Exception {
        // Both arrays must be non-empty, because the first entry of each is read below.
        if (sourceFiles.length == 0 || targetFiles.length == 0) {
            throw new IllegalArgumentException("OptimizeMesh : No source or target file");
        }
        // The lower-case extension lets "OBJ" and "obj" take the same path.
        String format = FileSystem.getFileExtensionLC(sourceFiles[0]);
        Message.print(LOG, "Optimize " + sourceFiles.length + " " + format + " meshes (directory mode " + directoryMode
                + ") to '" + targetFiles[0] + "'");
        // Each source is run on its own and writes its own W3SM file next to itself, so
        // targetFiles is not written on this path.
        if (CCGenerateLOD.isFormatLinkedToThisTool(format)) {
            for (String source : sourceFiles) {
                runLevelOfDetailTool(source);
            }
        } else if (format.equals("obj")) {
            // Every source goes into one tile set at the first target.
            writeTileSet(targetFiles[0]);
        } else {
            throw new IllegalArgumentException("OptimizeMesh : No converter for '" + format + "' meshes; OBJ, 3MX and 3SM meshes are optimized");
        }
    }

    // -----------------------------------------------
    // External level-of-detail tool
    // -----------------------------------------------

    /* Run the configured tool on a source; it writes the W3SM file next to the source. */
    private void runLevelOfDetailTool(String source) throws Exception {
        // Checked before each run, so an unset tool fails before any process starts.
        if (!CCGenerateLOD.isAvailable()) {
            throw new IllegalStateException("OptimizeMesh : The level-of-detail tool is not configured (setting 'driver.gltf.generate.lod.tool')");
        }
        // The same setting that isAvailable refers to; the empty default is only reached if the
        // two disagree.
        String tool = Settings.get("driver.gltf.generate.lod.tool", "");
        Message.print(LOG, "Run '" + tool + "' on '" + source + "'");
        // Error output is merged into standard output, so one reader drains both streams.
        Process process = new ProcessBuilder(tool, source).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Message.print(LOG, line);
                // Cancelling is only checked after an output line; the process is destroyed and
                // the method returns without an error or a check of the W3SM file.
                if (monitor != null && monitor.shouldCancel()) {
                    process.destroy();
                    return;
                }
            }
        }
        // The read loop ends when the output stream closes, so waitFor here only collects the exit
        // code.
        int code = process.waitFor();
        String w3sm = CCGenerateLOD.returnW3SMFileName(source);
        // A zero exit code is not enough: the W3SM file must also exist.
        if (code != 0 || !new File(w3sm).isFile()) {
            throw new IllegalStateException("OptimizeMesh : The level-of-detail tool failed on '" + source + "' (exit code " + code + ")");
        }
    }

    // -----------------------------------------------
    // OBJ to W3SM
    // -----------------------------------------------

    /** A material: diffuse color (r,g,b text) and texture file (absolute), either may be null. */
    private static final class Material {
        /**
         * Kept as the text "r,g,b" from the MTL file, so it can be written straight into a JSON
         * array.
         */
        String color;
        String texture;
    }

    /** A triangle: its three corners as indices {position, uv, normal} (-1 for none) and material. */
    private static final class Triangle {
        /**
         * Each entry is {position, uv, normal}, 0-based; the arrays come from the face and may be
         * shared with the other triangles of the same fan.
         */
        final int[][] corners;
        final String material;
        /**
         * Center of the triangle in X and Y of the target CRS, used by splitTiles to choose a grid
         * cell.
         */
        final double cx;
        final double cy;

        Triangle(int[][] corners, String material, double cx, double cy) {
            this.corners = corners;
            this.material = material;
            this.cx = cx;
            this.cy = cy;
        }
    }

    /** The content of the OBJ files: vertices in the target CRS, triangles, materials. */
    private static final class Mesh {
        /**
         * One Mesh is read per source file, so triangle indices point into the lists of their own
         * file.
         */
        final ArrayList<double[]> positions = new ArrayList<double[]>();
        final ArrayList<double[]> uvs = new ArrayList<double[]>();
        final ArrayList<double[]> normals = new ArrayList<double[]>();
        final ArrayList<Triangle> triangles = new ArrayList<Triangle>();
        /**
         * Keyed by the name after newmtl; faces give the name after usemtl.
         */
        final HashMap<String, Material> materials = new HashMap<String, Material>();
    }

    /* Read every source and write the tiles and the tile set file. */
    private void writeTileSet(String target) throws Exception {
        File targetFile = new File(target);
        // Tiles and copied textures go into this folder, which is created if missing.
        File folder = targetFile.getAbsoluteFile().getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IllegalStateException("OptimizeMesh : Cannot create the folder '" + folder + "'");
        }
        // May be null; readOBJ then keeps positions as they are.
        CRSTransform transform = CRSTransform.isNeeded(sourceCRS, targetCRS);
        // Tile file names start with the target name without its extension.
        String base = Files.trimExtension(targetFile.getName());

        if (monitor != null) {
            // One step per source plus one more; finishTask closes the task after the tile set is
            // written.
            monitor.newTask("Optimize mesh", 0.0, sourceFiles.length + 1);
        }
        StringBuilder children = new StringBuilder();
        double[] rootMin = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] rootMax = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        // Counts tiles over all sources, so tile file names stay unique and the first child gets
        // no leading comma.
        int tileCount = 0;
        for (int s = 0; s < sourceFiles.length; s++) {
            if (monitor != null) {
                if (monitor.shouldCancel()) {
                    Message.print(LOG, "Cancelled by user");
                    // Returns with the tile files written so far on disk, but no tile set file.
                    return;
                }
                monitor.positionWithMessage(s, "Optimize mesh " + new File(sourceFiles[s]).getName());
            }
            Mesh mesh = readOBJ(sourceFiles[s], transform);
            // A source with no faces only gives a warning; the run fails only if no source gives a
            // tile.
            if (mesh.triangles.isEmpty()) {
                Message.printWarning(LOG, "No faces in '" + sourceFiles[s] + "'");
                continue;
            }
            for (ArrayList<Triangle> tile : splitTiles(mesh)) {
                String content = base + "_" + tileCount + ".glb";
                double[][] bounds = writeGLB(mesh, tile, new File(folder, content), folder);
                double[] origin = bounds[2];
                // The 3D Tiles transform is column-major, so the last column holds the translation
                // to the tile origin; the box is written relative to that origin.
                children.append(tileCount == 0 ? "" : ",").append("{\"transform\":[1,0,0,0,0,1,0,0,0,0,1,0,")
                        .append(number(origin[0])).append(",").append(number(origin[1])).append(",").append(number(origin[2]))
                        .append(",1],\"boundingVolume\":{\"box\":").append(box(bounds[0], bounds[1]))
                        .append("},\"geometricError\":0,\"content\":{\"uri\":\"").append(content).append("\"}}");
                // Adding the origin back gives absolute bounds for the root box.
                for (int c = 0; c < 3; c++) {
                    rootMin[c] = Math.min(rootMin[c], bounds[0][c] + origin[c]);
                    rootMax[c] = Math.max(rootMax[c], bounds[1][c] + origin[c]);
                }
                tileCount++;
            }
        }
        if (tileCount == 0) {
            throw new IllegalStateException("OptimizeMesh : No faces in the source meshes");
        }

        /* The root holds the tiles; its error lets the viewer pick them by their size on screen. */
        double diagonal = Math.sqrt(square(rootMax[0] - rootMin[0]) + square(rootMax[1] - rootMin[1]) + square(rootMax[2] - rootMin[2]));
        // The root error is half the diagonal of all tiles; for extents 30, 40 and 0 the diagonal
        // is 50, so the tile set error is 50, the root 25 and each child 0.
        String json = "{\"asset\":{\"version\":\"1.0\",\"gltfUpAxis\":\"Z\",\"generator\":\"OptimizeMesh\"},"
                + "\"geometricError\":" + number(diagonal) + ","
                + "\"root\":{\"boundingVolume\":{\"box\":" + box(rootMin, rootMax) + "},"
                + "\"geometricError\":" + number(diagonal / 2) + ",\"refine\":\"ADD\",\"children\":[" + children + "]}}";
        /* The viewer reads the tile set from the JSON file beside the W3SM file; both hold it. */
        java.nio.file.Files.write(targetFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // Files.replaceExtension gives the JSON name from the target path; both files get the same
        // bytes.
        java.nio.file.Files.write(new File(Files.replaceExtension(targetFile.getPath(), "json")).toPath(),
                json.getBytes(StandardCharsets.UTF_8));
        if (targetCRS != null) {
            // The CRS is recorded only when one is known.
            DataSetCRS.setResourceCRS(targetFile.getPath(), targetCRS);
        }
        if (monitor != null) {
            monitor.finishTask();
        }
        Message.print(LOG, "Written " + tileCount + " tiles to '" + targetFile + "'");
    }

    /* Read an OBJ file with its materials; positions are taken into the target CRS. */
    private static Mesh readOBJ(String fileName, CRSTransform transform) throws Exception {
        Mesh mesh = new Mesh();
        // Faces before any usemtl get the empty name, which a material map may not hold.
        String material = "";
        int lineNumber = 0;
        try (BufferedReader reader = FileSystem.readTextFile(fileName)) {
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                // A blank line splits to a single empty token and, like comments and unknown
                // keywords, falls to the default case.
                String[] t = line.trim().split("\\s+");
                switch (t[0]) {
                    case "v": {
                        // A missing or non-numeric coordinate throws, which ends the whole run.
                        double[] p = {Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3])};
                        if (transform != null) {
                            OPoint3D q = transform.pointTransform(new OPoint3D(p[0], p[1], p[2], false));
                            p = new double[] {q.getX(), q.getY(), q.getZ()};
                        }
                        mesh.positions.add(p);
                        break;
                    }
                    case "vt":
                        // A one-value texture coordinate gets V = 0.
                        mesh.uvs.add(new double[] {Double.parseDouble(t[1]), t.length > 2 ? Double.parseDouble(t[2]) : 0.0});
                        break;
                    case "vn":
                        mesh.normals.add(new double[] {Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3])});
                        break;
                    case "usemtl":
                        // The keyword is six characters long, so substring(6) keeps the whole
                        // name, spaces included.
                        material = t.length > 1 ? line.trim().substring(6).trim() : "";
                        break;
                    case "mtllib":
                        // Materials are read as soon as the library line is seen; faces only store
                        // the name, which writeGLB looks up later.
                        readMaterials(fileName, line.trim().substring(6).trim(), mesh.materials);
                        break;
                    case "f": {
                        // Each corner is resolved against the vertices read so far, so negative
                        // indices count back from that point.
                        int[][] face = new int[t.length - 1][];
                        for (int i = 1; i < t.length; i++) {
                            face[i - 1] = corner(mesh, t[i], lineNumber);
                        }
                        // Polygons are split into a fan of triangles.
                        for (int i = 2; i < face.length; i++) {
                            // A quad a b c d gives the triangles (a, b, c) and (a, c, d); a face
                            // of fewer than three corners gives none.
                            int[][] corners = {face[0], face[i - 1], face[i]};
                            // Mean of the three corner positions in X and Y, each term divided by
                            // three.
                            double cx = 0;
                            double cy = 0;
                            for (int[] corner : corners) {
                                cx += mesh.positions.get(corner[0])[0] / 3;
                                cy += mesh.positions.get(corner[0])[1] / 3;
                            }
                            mesh.triangles.add(new Triangle(corners, material, cx, cy));
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return mesh;
    }

    /* The indices of a face corner "v/vt/vn" (1-based, or negative from the end). */
    private static int[] corner(Mesh mesh, String reference, int lineNumber) {
        // The limit -1 keeps empty fields, so "5//2" gives ["5", "", "2"] and the empty UV is read
        // as none.
        String[] r = reference.split("/", -1);
        // The position part is required; an empty one fails to parse.
        int position = index(r[0], mesh.positions.size(), lineNumber);
        int uv = (r.length > 1 && r[1].length() > 0) ? index(r[1], mesh.uvs.size(), lineNumber) : -1;
        int normal = (r.length > 2 && r[2].length() > 0) ? index(r[2], mesh.normals.size(), lineNumber) : -1;
        return new int[] {position, uv, normal};
    }

    /**
     * Turns an OBJ index into a 0-based one: with 10 entries, 3 gives 2 and -1 gives 9; 0, or
     * anything past the end, throws.
     */
    private static int index(String text, int size, int lineNumber) {
        int i = Integer.parseInt(text);
        int index = i < 0 ? size + i : i - 1;
        if (index < 0 || index >= size) {
            throw new IllegalArgumentException("OptimizeMesh : Invalid index " + i + " on line " + lineNumber);
        }
        return index;
    }

    /* Read the diffuse color and texture of the materials of an MTL file. */
    private static void readMaterials(String objFile, String mtlFile, HashMap<String, Material> materials) {
        // A relative library path is taken from the folder of the OBJ file.
        File mtl = new File(mtlFile).isAbsolute() ? new File(mtlFile) : new File(new File(objFile).getAbsoluteFile().getParentFile(), mtlFile);
        try (BufferedReader reader = FileSystem.readTextFile(mtl.getPath())) {
            Material current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                String[] t = line.trim().split("\\s+");
                // Each newmtl starts a new material; a repeated name replaces the earlier one.
                if (t[0].equals("newmtl")) {
                    current = new Material();
                    materials.put(line.trim().substring(6).trim(), current);
                } else if (current != null && t[0].equals("Kd") && t.length >= 4) {
                    current.color = t[1] + "," + t[2] + "," + t[3];
                } else if (current != null && t[0].equals("map_Kd") && t.length >= 2) {
                    // The last token is taken as the file, so options written before it are
                    // skipped.
                    File texture = new File(t[t.length - 1]);
                    // A relative texture path is taken from the folder of the MTL file.
                    current.texture = (texture.isAbsolute() ? texture : new File(mtl.getParentFile(), texture.getPath())).getPath();
                }
            }
        } catch (Exception e) {
            // A missing or unreadable library is only logged, so the mesh is still written,
            // without those materials.
            Message.printError(LOG, e, "Failed to read materials '" + mtl + "'");
        }
    }

    /* Split the triangles over a square grid of cells by their centers, so no tile is too large. */
    private static ArrayList<ArrayList<Triangle>> splitTiles(Mesh mesh) {
        ArrayList<ArrayList<Triangle>> tiles = new ArrayList<ArrayList<Triangle>>();
        // The grid has cells × cells squares, enough that an even spread keeps each at or under
        // the limit: 120000 triangles give ceil(sqrt(2.4)) = 2, a 2 × 2 grid.
        int cells = (int) Math.ceil(Math.sqrt((double) mesh.triangles.size() / MAX_TILE_TRIANGLES));
        // Up to the limit, the triangle list itself is the only tile.
        if (cells <= 1) {
            tiles.add(mesh.triangles);
            return tiles;
        }
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (Triangle triangle : mesh.triangles) {
            minX = Math.min(minX, triangle.cx);
            minY = Math.min(minY, triangle.cy);
            maxX = Math.max(maxX, triangle.cx);
            maxY = Math.max(maxY, triangle.cy);
        }
        LinkedHashMap<Integer, ArrayList<Triangle>> grid = new LinkedHashMap<Integer, ArrayList<Triangle>>();
        // The lower limit keeps the division below finite when every center has the same X or Y.
        double width = Math.max(maxX - minX, 1e-9);
        double height = Math.max(maxY - minY, 1e-9);
        for (Triangle triangle : mesh.triangles) {
            // With 2 cells, minX 0 and width 10, a center at 4 falls in cell 0 and one at 10 would
            // give 2, so it is clamped to cell 1.
            int i = Math.min(cells - 1, (int) ((triangle.cx - minX) / width * cells));
            int j = Math.min(cells - 1, (int) ((triangle.cy - minY) / height * cells));
            // Cells are keyed by row times cells plus column and kept in order of their first
            // triangle; empty cells give no tile.
            grid.computeIfAbsent(j * cells + i, k -> new ArrayList<Triangle>()).add(triangle);
        }
        tiles.addAll(grid.values());
        return tiles;
    }

    /**
     * Write the triangles of a tile as a binary glTF file, one primitive for each material, with
     * positions relative to the center of the tile; textures are copied beside the file.
     *
     * @return {min, max, origin}: the bounds relative to the origin, and the origin
     */
    private static double[][] writeGLB(Mesh mesh, ArrayList<Triangle> tile, File file, File folder) throws Exception {
        /* The origin is the center of the tile, so the float coordinates keep their precision. */
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        // Bounds of the positions used by this tile, in the target CRS.
        for (Triangle triangle : tile) {
            for (int[] corner : triangle.corners) {
                double[] p = mesh.positions.get(corner[0]);
                for (int c = 0; c < 3; c++) {
                    min[c] = Math.min(min[c], p[c]);
                    max[c] = Math.max(max[c], p[c]);
                }
            }
        }
        double[] origin = new double[3];
        for (int c = 0; c < 3; c++) {
            // The origin is the floor of the center: bounds 1000.4 to 1003.9 give 1002.15, so the
            // origin is 1002.
            origin[c] = Math.floor((min[c] + max[c]) / 2);
        }

        /* Group the triangles by material, in order of appearance. */
        LinkedHashMap<String, ArrayList<Triangle>> parts = new LinkedHashMap<String, ArrayList<Triangle>>();
        for (Triangle triangle : tile) {
            // Each material name becomes one primitive; triangles with the empty name share one
            // too.
            parts.computeIfAbsent(triangle.material, k -> new ArrayList<Triangle>()).add(triangle);
        }

        // All primitives share one binary buffer, which becomes the binary chunk of the file.
        ByteArrayOutputStream binary = new ByteArrayOutputStream();
        StringBuilder views = new StringBuilder();
        StringBuilder accessors = new StringBuilder();
        StringBuilder primitives = new StringBuilder();
        StringBuilder materials = new StringBuilder();
        StringBuilder textures = new StringBuilder();
        StringBuilder images = new StringBuilder();
        // Each view gets exactly one accessor, in the same order, so this count is both the view
        // index and the accessor index.
        int viewCount = 0;
        int textureCount = 0;
        int partIndex = 0;
        for (String name : parts.keySet()) {
            ArrayList<Triangle> part = parts.get(name);
            // Cleared by any corner without the attribute, which then drops that attribute for the
            // whole primitive.
            boolean hasUV = true;
            boolean hasNormal = true;
            // Corners with the same position, UV and normal indices become one glTF vertex;
            // indices holds the vertex number for each triangle corner.
            HashMap<String, Integer> known = new HashMap<String, Integer>();
            ArrayList<int[]> vertices = new ArrayList<int[]>();
            int[] indices = new int[part.size() * 3];
            int n = 0;
            for (Triangle triangle : part) {
                for (int[] corner : triangle.corners) {
                    hasUV &= corner[1] >= 0;
                    hasNormal &= corner[2] >= 0;
                    String key = corner[0] + "/" + corner[1] + "/" + corner[2];
                    Integer index = known.get(key);
                    if (index == null) {
                        index = vertices.size();
                        known.put(key, index);
                        vertices.add(corner);
                    }
                    indices[n++] = index;
                }
            }

            /* Positions. */
            float[] pmin = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
            float[] pmax = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            // Three little-endian floats per vertex, 12 bytes each.
            byte[] data = new byte[vertices.size() * 12];
            for (int i = 0; i < vertices.size(); i++) {
                double[] p = mesh.positions.get(vertices.get(i)[0]);
                for (int c = 0; c < 3; c++) {
                    // Subtracting the origin before the float cast keeps the small differences
                    // that large coordinates would lose in float.
                    float value = (float) (p[c] - origin[c]);
                    pmin[c] = Math.min(pmin[c], value);
                    pmax[c] = Math.max(pmax[c], value);
                    EndianWriter.LITTLE.writeBufferFloat(data, i * 12 + c * 4, value);
                }
            }
            // Positions always come first, so this is the only accessor and view that may start
            // the lists without a comma.
            StringBuilder attributes = new StringBuilder("\"POSITION\":" + viewCount);
            // glTF requires min and max on the position accessor; 5126 is its code for 32-bit
            // float.
            accessors.append(viewCount == 0 ? "" : ",").append(accessor(viewCount, 5126, vertices.size(), "VEC3",
                    ",\"min\":[" + pmin[0] + "," + pmin[1] + "," + pmin[2] + "],\"max\":[" + pmax[0] + "," + pmax[1] + "," + pmax[2] + "]"));
            views.append(viewCount == 0 ? "" : ",").append(view(binary, data));
            viewCount++;

            /* Texture coordinates (V flipped, glTF images start at the top) and normals. */
            if (hasUV) {
                data = new byte[vertices.size() * 8];
                for (int i = 0; i < vertices.size(); i++) {
                    double[] uv = mesh.uvs.get(vertices.get(i)[1]);
                    EndianWriter.LITTLE.writeBufferFloat(data, i * 8, (float) uv[0]);
                    // A V of 0.25 is written as 0.75.
                    EndianWriter.LITTLE.writeBufferFloat(data, i * 8 + 4, (float) (1.0 - uv[1]));
                }
                attributes.append(",\"TEXCOORD_0\":").append(viewCount);
                accessors.append(",").append(accessor(viewCount, 5126, vertices.size(), "VEC2", ""));
                views.append(",").append(view(binary, data));
                viewCount++;
            }
            if (hasNormal) {
                data = new byte[vertices.size() * 12];
                for (int i = 0; i < vertices.size(); i++) {
                    double[] normal = mesh.normals.get(vertices.get(i)[2]);
                    for (int c = 0; c < 3; c++) {
                        EndianWriter.LITTLE.writeBufferFloat(data, i * 12 + c * 4, (float) normal[c]);
                    }
                }
                attributes.append(",\"NORMAL\":").append(viewCount);
                accessors.append(",").append(accessor(viewCount, 5126, vertices.size(), "VEC3", ""));
                views.append(",").append(view(binary, data));
                viewCount++;
            }
            // Indices are written as 32-bit integers, which suits vertex counts above 65535.
            data = new byte[indices.length * 4];
            for (int i = 0; i < indices.length; i++) {
                writeInt(data, i * 4, indices[i]);
            }
            // 5125 is the glTF code for unsigned 32-bit integers.
            accessors.append(",").append(accessor(viewCount, 5125, indices.length, "SCALAR", ""));
            views.append(",").append(view(binary, data));
            // Parts and materials are appended in the same order, so the part number is the
            // material index.
            primitives.append(partIndex == 0 ? "" : ",").append("{\"attributes\":{").append(attributes)
                    .append("},\"indices\":").append(viewCount).append(",\"material\":").append(partIndex).append("}");
            viewCount++;

            /* The material: diffuse color and texture, copied beside the tile. */
            Material material = mesh.materials.get(name);
            materials.append(partIndex == 0 ? "" : ",").append("{\"pbrMetallicRoughness\":{");
            if (material != null && material.color != null) {
                // The stored "r,g,b" text gets an alpha of 1.0.
                materials.append("\"baseColorFactor\":[").append(material.color).append(",1.0]");
            }
            // A texture is only used when the part has UVs for every corner and the file exists.
            if (material != null && material.texture != null && hasUV && new File(material.texture).isFile()) {
                File texture = new File(material.texture);
                File copy = new File(folder, texture.getName());
                // A texture already in the output folder is not copied onto itself.
                if (!copy.getAbsoluteFile().equals(texture.getAbsoluteFile())) {
                    java.nio.file.Files.copy(texture.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                materials.append(material.color != null ? "," : "").append("\"baseColorTexture\":{\"index\":").append(textureCount).append("}");
                textures.append(textureCount == 0 ? "" : ",").append("{\"source\":").append(textureCount).append("}");
                // The file name is escaped for backslashes and quotes so it stays a valid JSON
                // string.
                images.append(textureCount == 0 ? "" : ",").append("{\"uri\":\"").append(copy.getName().replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
                textureCount++;
            }
            materials.append("}}");
            partIndex++;
        }
        // The buffer has no URI, so a viewer reads it from the binary chunk of the GLB file.
        String json = "{\"asset\":{\"version\":\"2.0\",\"generator\":\"OptimizeMesh\"},\"scene\":0,\"scenes\":[{\"nodes\":[0]}],"
                + "\"nodes\":[{\"mesh\":0}],\"meshes\":[{\"primitives\":[" + primitives + "]}],\"materials\":[" + materials + "],"
                + (textureCount > 0 ? "\"textures\":[" + textures + "],\"images\":[" + images + "]," : "")
                + "\"accessors\":[" + accessors + "],\"bufferViews\":[" + views + "],"
                + "\"buffers\":[{\"byteLength\":" + binary.size() + "}]}";
        writeGLBFile(file, json, binary.toByteArray());

        // The bounds are returned relative to the origin, matching the coordinates written to the
        // file.
        for (int c = 0; c < 3; c++) {
            min[c] -= origin[c];
            max[c] -= origin[c];
        }
        return new double[][] {min, max, origin};
    }

    /* Write the glTF binary container: header, JSON chunk and binary chunk, both padded to 4 bytes. */
    private static void writeGLBFile(File file, String json, byte[] binary) throws Exception {
        byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
        // Rounds up to a multiple of 4: 101 bytes give 104.
        int jsonLength = (jsonBytes.length + 3) & ~3;
        int binaryLength = (binary.length + 3) & ~3;
        // The 12-byte header, then each chunk with its 8-byte length-and-type prefix.
        int total = 12 + 8 + jsonLength + 8 + binaryLength;
        byte[] header = new byte[12 + 8];
        // The header holds the GLB magic number, container version 2 and the total file length,
        // each little-endian.
        writeInt(header, 0, 0x46546C67);
        writeInt(header, 4, 2);
        writeInt(header, 8, total);
        writeInt(header, 12, jsonLength);
        // The first chunk prefix: the padded JSON length and the JSON chunk type.
        writeInt(header, 16, 0x4E4F534A);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(header);
            out.write(jsonBytes);
            // The JSON chunk is padded with spaces, which leaves the JSON valid.
            for (int i = jsonBytes.length; i < jsonLength; i++) {
                out.write(' ');
            }
            byte[] chunk = new byte[8];
            writeInt(chunk, 0, binaryLength);
            // The binary chunk type, after its padded length.
            writeInt(chunk, 4, 0x004E4942);
            out.write(chunk);
            out.write(binary);
            // The binary chunk is padded with zero bytes.
            for (int i = binary.length; i < binaryLength; i++) {
                out.write(0);
            }
        }
    }

    /* Append data to the binary buffer (at a 4 byte boundary) and give its buffer view. */
    private static String view(ByteArrayOutputStream binary, byte[] data) {
        // Each view starts on a 4-byte boundary, as float and integer accessors need.
        while (binary.size() % 4 != 0) {
            binary.write(0);
        }
        int offset = binary.size();
        binary.write(data, 0, data.length);
        // The length is that of the data without the alignment padding.
        return "{\"buffer\":0,\"byteOffset\":" + offset + ",\"byteLength\":" + data.length + "}";
    }

    /**
     * The caller passes the accessor's own index as the view, which works because each view has
     * one accessor.
     */
    private static String accessor(int view, int componentType, int count, String type, String more) {
        return "{\"bufferView\":" + view + ",\"componentType\":" + componentType + ",\"count\":" + count
                + ",\"type\":\"" + type + "\"" + more + "}";
    }

    /* A 3D Tiles box: center and half axes of bounds. */
    private static String box(double[] min, double[] max) {
        // The box is a center and three half axes along X, Y and Z: bounds 0 to 10 give center 5
        // and half axis 5.
        double[] center = new double[3];
        double[] half = new double[3];
        for (int c = 0; c < 3; c++) {
            center[c] = (min[c] + max[c]) / 2;
            // A flat mesh still gets a volume.
            half[c] = Math.max((max[c] - min[c]) / 2, 0.001);
        }
        // Twelve numbers: the center, then each half axis as a vector with zeros off the diagonal.
        return "[" + number(center[0]) + "," + number(center[1]) + "," + number(center[2]) + ","
                + number(half[0]) + ",0,0,0," + number(half[1]) + ",0,0,0," + number(half[2]) + "]";
    }

    private static String number(double value) {
        // Locale.ROOT keeps a dot as the decimal separator in any default locale, so the JSON
        // stays valid.
        return String.format(Locale.ROOT, "%.6f", value);
    }

    private static double square(double value) {
        return value * value;
    }

    private static void writeInt(byte[] data, int offset, int value) {
        // Little-endian: 0x01020304 is written as 04 03 02 01.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }
}
