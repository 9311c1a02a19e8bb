/*
 * Converts a generated grid file to an OPC file, opens that file as a data set and draws its first
 * model with the point cloud style into a white 200 x 100 image. It then checks that every blue
 * pixel lies around the square and that there are at least as many blue pixels as points. The grid
 * provider, the OPC writer, the data set and the style run in that order. The data set and the
 * view are both given the same CRS code, 28992.
 */
package com.torvibex.orbitx.pointcloud.datatype;

import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudRenderer;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudStyle;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.orbit.PointCloudDataSet;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A point cloud file drawn by its style into a map image. The view shows the world box
 * (0,0)-(200,100) on 200 x 100 pixels, so world (x, y) is pixel (x, 100 - y).
 */
class PointCloudViewRendererTest {

    @Test
    void pointsOfTheFileAreDrawnInTheFixedColor(@TempDir File dir) throws Exception {
        // 11 x 11 points, 2 m apart, covering (40,20)-(60,40).
        File grid = new File(dir, "square.testgrid");
        // The standard readers take this description as a grid of points: 11 points at spacing 2
        // from origin 40 give x from 40 to 60, and from 20 at the same spacing give y from 20 to
        // 40.
        Files.write(grid.toPath(), "origin.x=40\norigin.y=20\ncount.x=11\ncount.y=11\nspacing=2\n".getBytes("UTF-8"));
        File opc = new File(dir, "square.opc");
        PointCloudProvider source = StandardReaders.getProvider(grid.getPath(), null);
        // The test expects null from writeFile. The source provider is closed only after the
        // writer has consumed it.
        assertNull(OPCFile.writeFile(opc.getPath(), "28992", source, new Properties(), null));
        source.close();
        PointCloudDataSet dataSet = new PointCloudDataSet(opc.getPath());
        dataSet.getDataSetDescription().setCRS("28992");

        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setCRS("28992");
        // The world box 0..200 by 0..100 on the 200 x 100 image makes one world unit one pixel,
        // with y flipped: the square's y range 20..40 becomes rows 60..80.
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 100);
        g.dispose();
        PointCloudRenderer renderer = new PointCloudRenderer();
        ModifierSet modifiers = new ModifierSet();
        // The fixed blue color and a pixel size of 2 make each point cover more than its own
        // pixel, which is why the bounds check below allows one pixel of margin.
        modifiers.add(Modifier.create(renderer.getParameterManager().get("PointCloud.Color1"), Color.BLUE));
        modifiers.add(Modifier.create(renderer.getParameterManager().get("PointCloud.PixelSize"), 2));
        LegendSetup setup = new LegendSetup(1, renderer, modifiers);
        RenderManager manager = RenderManager.createForLayerList(null, new LayerList(), view, null);
        ViewGraphics graphics = new ViewGraphics(image);

        // The render manager has an empty layer list, so the data set, its first model definition
        // and the layer are all handed to the style directly.
        new PointCloudStyle().renderModel(manager, dataSet, dataSet.getModelDefinitions()[0], null, graphics, setup,
                                          modifiers, new DataSetLayer(opc.getPath()));
        graphics.dispose();
        dataSet.close();

        int blue = 0;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 200; x++) {
                // Masking off the alpha byte compares only the RGB part against pure blue.
                if ((image.getRGB(x, y) & 0xffffff) == 0x0000ff) {
                    blue++;
                    // Within the square (rows 60..80, columns 40..60, one pixel of point size around).
                    assertEquals(true, x >= 38 && x <= 62 && y >= 58 && y <= 82, "pixel " + x + "," + y);
                }
            }
        }
        // 121 is the 11 x 11 points. Marks 2 pixels wide at a spacing of 2 pixels can touch or
        // merge, so only a lower bound is checked.
        assertEquals(true, blue >= 121, "blue pixels " + blue);
    }
}
