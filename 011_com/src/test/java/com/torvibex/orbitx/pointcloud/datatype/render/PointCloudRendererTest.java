/*
 * Builds an in-memory model of three colored points, wraps it in a data set with a legend made
 * from name/value modifier pairs, renders it through the render manager into a white 200 x 100
 * image and reads pixels back. render is the single path for every case. When given a path, it
 * first writes the legend to a file and reads it back, so the same pixel checks cover both
 * in-memory and stored legends. The points sit at x = 20, 100 and 180 on world y = 50, which is
 * pixel row 50.
 */
package com.torvibex.orbitx.pointcloud.datatype.render;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.tool.mutable.MInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Point cloud points drawn by a map view with the point cloud legend into an image. The view shows
 * the world box (0,0)-(200,100) on 200 x 100 pixels, so world (x, y) is pixel (x, 100 - y).
 */
class PointCloudRendererTest {

    /** Three points with their own colors, on the row y = 50. */
    private static Model points() {
        // One attribute set holds a single Color attribute. Each object's attribute set stores its
        // color as an MInteger holding 0xRRGGBB.
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        set.add(new AttributeDefinition("Color", null, 4, null));
        ModelDefinition definition = new ModelDefinition(1, "PointCloud", CoordinateModel.CM_2D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(set);
        Model model = Model.create(definition);
        int[] colors = { 0xFF0000, 0x00FF00, 0x0000FF };
        for (int i = 0; i < 3; i++) {
            // Object ids and attribute row ids run from 1 to 3, and x = 20 + 80 * i places the
            // points at 20, 100 and 180.
            model.addObject(new SpatialInformationObject(i + 1,
                    SpatialPoint.create(CoordinateModel.CM_2D, CoordinateModel.CM_2D.createXY(20 + 80 * i, 50)),
                    new AttributeSet[] { new AttributeSet(1, i + 1, new Object[] { new MInteger(colors[i]) }) }), true);
        }
        return model;
    }

    /** Draws with a legend of the modifiers; with a file, the legend is the one read back from it. */
    private static BufferedImage render(Path olg, Object... nameValues) throws Exception {
        PointCloudRenderer renderer = new PointCloudRenderer();
        ModifierSet modifiers = new ModifierSet();
        // The arguments alternate a parameter name and its value, so an odd count fails on
        // nameValues[i + 1]. Each name is looked up in the renderer's parameter manager.
        for (int i = 0; i < nameValues.length; i += 2) {
            modifiers.add(Modifier.create(renderer.getParameterManager().get((String) nameValues[i]), nameValues[i + 1]));
        }
        Legend legend = new Legend("legend", false, new LegendSetup[] { new LegendSetup(1, renderer, modifiers) });
        // With a path, the legend is replaced by the one read back, so drawing depends only on
        // what the file stores.
        if (olg != null) {
            LegendStore.writeLegend(olg.toString(), "Point cloud", legend, false);
            legend = LegendStore.readLegend(olg.toString());
        }
        DataSetUnit dataSet = new DataSetUnit("cloud", new Model[] { points() }, legend);
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 100);
        g.dispose();
        LayerList layers = new LayerList();
        layers.add(new DataSetLayer("cloud"));
        RenderManager manager = RenderManager.createForLayerList(dataSet, layers, view, null);
        ViewGraphics graphics = new ViewGraphics(image);
        // The graphics are disposed in finally, so a render that throws still releases them.
        try {
            manager.render(dataSet, layers, graphics);
        } finally {
            graphics.dispose();
        }
        return image;
    }

    /**
     * The alpha byte is dropped so that colors compare as plain 0xRRGGBB.
     */
    private static int rgb(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    void pointsAreDrawnInTheirColorOrTheFixedColor() throws Exception {
        // Point colors, 3 pixels wide.
        BufferedImage image = render(null, "PointCloud.ColorType", "Color", "PointCloud.PixelSize", 3);
        // With pixel size 3, each point covers its own pixel and one pixel on each side. (101,51)
        // and (180,49) are diagonal neighbours and take the point color. (20,53) is three rows
        // away and stays white, as does (60,50) between two points.
        assertEquals(0xFF0000, rgb(image, 20, 50));
        assertEquals(0x00FF00, rgb(image, 101, 51));
        assertEquals(0x0000FF, rgb(image, 180, 49));
        assertEquals(0xFFFFFF, rgb(image, 60, 50));
        assertEquals(0xFFFFFF, rgb(image, 20, 53));

        // The fixed first color, one pixel wide; an invisible legend draws nothing.
        image = render(null, "PointCloud.Color1", Color.MAGENTA);
        // At the default size only pixel (100,50) itself turns magenta, and its neighbour (101,50)
        // stays white.
        assertEquals(0xFF00FF, rgb(image, 100, 50));
        assertEquals(0xFFFFFF, rgb(image, 101, 50));
        // Visibility 0 suppresses all drawing even though the model and view are unchanged.
        image = render(null, "PointCloud.Visibility", 0);
        assertEquals(0xFFFFFF, rgb(image, 100, 50));
    }

    @Test
    void modifiersReadFromALegendFileAreUsed(@TempDir Path dir) throws Exception {
        // A legend file holds the modifiers without their parameter descriptions.
        BufferedImage image = render(dir.resolve("cloud.olg"), "PointCloud.Visibility", 1, "PointCloud.Color1", Color.MAGENTA);
        assertEquals(0xFF00FF, rgb(image, 100, 50));
        image = render(dir.resolve("hidden.olg"), "PointCloud.Visibility", 0);
        assertEquals(0xFFFFFF, rgb(image, 100, 50));
    }
}
