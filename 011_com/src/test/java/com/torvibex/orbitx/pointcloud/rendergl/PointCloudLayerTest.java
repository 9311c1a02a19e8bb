package com.torvibex.orbitx.pointcloud.rendergl;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerList;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A point cloud layer drawn by the 3D render manager into a frame, seen from straight above: its
 * tiles load once the view has been still for the load delay, then its points are drawn.
 */
class PointCloudLayerTest {

    private static final String CRS = "32631";

    /** The number of pixels drawn on the white background. */
    private static int countLit(BufferedImage frame) {
        int n = 0;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if ((frame.getRGB(x, y) & 0xffffff) != 0xffffff) n++;
            }
        }
        return n;
    }

    @Test
    void pointsAppearAfterLoading(@TempDir File dir) throws Exception {
        // 20 x 20 points, 1 m apart, at (500000, 5500000) on height 0.
        File grid = new File(dir, "flat.testgrid");
        Files.write(grid.toPath(), "origin.x=500000\norigin.y=5500000\ncount.x=20\ncount.y=20\nspacing=1\n".getBytes("UTF-8"));
        File opc = new File(dir, "flat.opc");
        PointCloudProvider source = StandardReaders.getProvider(grid.getPath(), null);
        assertNull(OPCFile.writeFile(opc.getPath(), CRS, source, new Properties(), null));
        source.close();

        PointCloudLayer layer = new PointCloudLayer(new PointCloudDataModel(opc.getPath()));
        ViewLayerList layers = new ViewLayerList();
        layers.addLayer(layer);
        ViewRenderManager manager = new ViewRenderManager(null, layers);
        manager.setRenderMode("3d");
        manager.setBackground(Color.WHITE);
        ViewProjection projection = new ViewProjection(new OPoint3D(500010, 5500010, 100, false), CRS, 0.0, -90.0, 0.0,
                new ViewRasterParallel(100, 100, 50, 50, 1.0));
        ViewDefinition view = ViewDefinition.createFromProjection(projection);

        // Nothing is loaded while the view has just moved.
        assertEquals(0, countLit(manager.render(view, 100, 100)));
        Thread.sleep(1200);
        BufferedImage frame = null;
        for (int i = 0; i < 6 && (frame == null || countLit(frame) == 0); i++) {
            frame = manager.render(view, 100, 100);
        }
        int lit = countLit(frame);
        assertTrue(lit >= 100, "lit pixels " + lit);
        // The points cover the 20 x 20 m square in the middle of the 100 x 100 m view only.
        assertEquals(0xffffff, frame.getRGB(10, 10) & 0xffffff);
        assertEquals(0xffffff, frame.getRGB(90, 50) & 0xffffff);
        assertTrue(frame.getRGB(50, 50) != frame.getRGB(10, 10) || frame.getRGB(49, 49) != frame.getRGB(10, 10));
        layer.close(null);
    }
}
