/*
 * Writes a textured OBJ square and runs OptimizeMesh to turn it into a W3SM tile set. It parses
 * the tile set JSON to find the single child tile and its content file. It then converts the tiles
 * into a point cloud of triangle centers to check their position and texture color. A second test
 * checks the exceptions for an OBJ without faces and for an SLPK input.
 */
package com.torvibex.app.torvibex.tool.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbitx.c3dtiles.MeshProcessor3DT;
import com.torvibex.orbitx.c3dtiles.tools.MeshToPointCloud;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Optimizing a mesh, as the optimize mesh panel runs it: an OBJ file becomes a W3SM tile set
 * whose tiles hold its triangles, read back here through the mesh processor of the 3D tiles (textured triangles).
 */
class OptimizeMeshTest {

    @TempDir
    Path dir;

    @Test
    void writesTheTrianglesOfAnObjFileAsATileSet() throws Exception {
        /* Two triangles of a square with a red texture, far from the origin, 10 m high. */
        BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        // Fills all 16 pixels: i % 4 is the column and i / 4 the row.
        for (int i = 0; i < 16; i++) {
            red.setRGB(i % 4, i / 4, 0xFF0000);
        }
        ImageIO.write(red, "png", dir.resolve("red.png").toFile());
        // The material file names red.png as the diffuse map; the OBJ links to it with mtllib and
        // usemtl.
        Files.write(dir.resolve("square.mtl"), List.of("newmtl red", "map_Kd red.png"));
        Path obj = dir.resolve("square.obj");
        // The square spans x 1000..1030 and y 2000..2030 at z 10; faces 1-2-3 and 1-3-4 split it
        // along the diagonal from vertex 1 to vertex 3.
        Files.write(obj, List.of("mtllib square.mtl", "v 1000 2000 10", "v 1030 2000 10", "v 1030 2030 10", "v 1000 2030 10",
                "vt 0 0", "vt 1 0", "vt 1 1", "vt 0 1", "usemtl red", "f 1/1 2/2 3/3", "f 1/1 3/3 4/4"));
        // The target has its own folder, so resolveSibling finds the tile content and the copied
        // texture next to the tile set file.
        Path target = dir.resolve("square").resolve("square.w3sm");
        new OptimizeMesh(false, new String[] {obj.toString()}, new String[] {target.toString()}, "", "", new ProgressMonitor())
                .process();

        DataKey tileset = JSON.decode(Files.readString(target));
        // This small mesh gives the root exactly one child tile, and the content uri of that tile
        // resolves relative to the tile set file.
        DataKey[] tiles = tileset.getChildWithPath("root").getChildren("children");
        assertEquals(1, tiles.length);
        assertTrue(Files.isRegularFile(target.resolveSibling(tiles[0].getChild("content").getChildValue("uri", null))));
        // The texture is copied next to the tile set.
        assertTrue(Files.isRegularFile(target.resolveSibling("red.png")));

        /* The triangle centers, in place and in the color of the material. */
        Path points = dir.resolve("points.xyz");
        // MODE_CENTER writes one point per triangle, at its center, with the color taken from the
        // texture.
        new MeshProcessor3DT(target.toString(), new MeshToPointCloud(MeshToPointCloud.MODE_CENTER, false, points.toString(), 1), true)
                .process(null);
        List<String> lines = Files.readAllLines(points);
        assertEquals(2, lines.size());
        for (String line : lines) {
            String[] v = line.split(" ");
            double x = Double.parseDouble(v[0]);
            double y = Double.parseDouble(v[1]);
            assertEquals(10.0, Double.parseDouble(v[2]), 1e-3, line);
            // The first triangle has its center at ((1000+1030+1030)/3, (2000+2000+2030)/3) =
            // (1020, 2010) and the second at (1010, 2020); the two lines may come in either order.
            assertTrue(Math.abs(x - 1020) < 1e-3 && Math.abs(y - 2010) < 1e-3 || Math.abs(x - 1010) < 1e-3 && Math.abs(y - 2020) < 1e-3, line);
            // The red texture gives 255 0 0 in the fourth to sixth columns.
            assertEquals("255 0 0", v[3] + " " + v[4] + " " + v[5]);
        }
    }

    @Test
    void refusesMeshesWithoutFacesAndFormatsWithoutConverter() throws Exception {
        Path obj = dir.resolve("points.obj");
        Files.write(obj, List.of("v 0 0 0", "v 1 0 0"));
        Path target = dir.resolve("points.w3sm");
        // The file has only vertex lines and no f lines, so process throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new OptimizeMesh(false, new String[] {obj.toString()},
                new String[] {target.toString()}, null, null, null).process());
        Path slpk = dir.resolve("scene.slpk");
        Files.write(slpk, new byte[0]);
        // An empty .slpk source makes process throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new OptimizeMesh(false, new String[] {slpk.toString()},
                new String[] {target.toString()}, null, null, null).process());
    }
}
