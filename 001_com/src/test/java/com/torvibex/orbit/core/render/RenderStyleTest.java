/*
 * Renders small models through the full layer pipeline into an in-memory image, then checks the
 * colours of chosen pixels. The render helper builds a Legend of LegendSetups inside a
 * DataSetUnit, a ViewDefinition that maps the world box onto the image, a LayerList with one
 * DataSetLayer naming that dataset, and a RenderManager that draws into a ViewGraphics wrapping
 * the image. The 3D test builds the same chain by hand, with a perspective projection and the
 * default models legend. The last two tests check a view clip box and the splitting of a rotation
 * into pan, tilt and roll, without drawing anything.
 */
package com.torvibex.orbit.core.render;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Rotation3D;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendFactory;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.AreaRenderer;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.renderer.Renderer;
import com.torvibex.orbit.core.render.renderer.TextRenderer;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.mutable.MInteger;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Styles drawn by the layers of a map view into an image, read back pixel by pixel. The view
 * shows the world box (0,0)-(200,100) on 200 x 100 pixels, so world (x, y) is pixel (x, 100 - y).
 */
class RenderStyleTest {

    /** Renders one dataset through a layer list into a white 200 x 100 image. */
    private static BufferedImage render(Model[] models, LegendSetup[] setups) throws Exception {
        // The name "map" given to the DataSetUnit must match the name in the DataSetLayer below,
        // or the layer has no dataset to draw.
        Legend legend = new Legend("legend", false, setups);
        DataSetUnit dataSet = new DataSetUnit("map", models, legend);
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        // With 200 x 100 pixels over a 200 x 100 world box, one world unit is one pixel.
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // A white background makes untouched pixels read 0xFFFFFF in the asserts.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 100);
        // The image's own graphics is released before ViewGraphics wraps the image for the
        // renderer.
        g.dispose();
        LayerList layers = new LayerList();
        layers.add(new DataSetLayer("map"));
        RenderManager manager = RenderManager.createForLayerList(dataSet, layers, view, null);
        ViewGraphics graphics = new ViewGraphics(image);
        // The try/finally releases the view graphics even when rendering throws.
        try {
            manager.render(dataSet, layers, graphics);
        } finally {
            graphics.dispose();
        }
        return image;
    }

    /**
     * Each model gets one object with id 1 and no attribute sets; the type number is passed to the
     * ModelDefinition as given.
     */
    private static Model model(long id, int type, int geometry, SpatialObject object) {
        Model model = Model.create(new ModelDefinition(id, "m" + id, CoordinateModel.CM_2D, type, geometry));
        model.addObject(SpatialInformationObject.create(1, object, null), false);
        return model;
    }

    /**
     * Reads the values in x, y pairs; with an odd count, integer division drops the last value.
     */
    private static SPath path(boolean close, double... xy) {
        Coordinate[] coordinates = new Coordinate[xy.length / 2];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = new Coord2dDouble(xy[2 * i], xy[2 * i + 1]);
        }
        return SPath.fromPart(SPart.fromCoordinates(coordinates, close));
    }

    /**
     * Takes name/value pairs and resolves each name through the renderer's parameter manager; an
     * odd count would index past the end.
     */
    private static ModifierSet modifiers(Renderer renderer, Object... nameValues) {
        ModifierSet set = new ModifierSet();
        for (int i = 0; i < nameValues.length; i += 2) {
            set.add(Modifier.create(renderer.getParameterManager().get((String) nameValues[i]), nameValues[i + 1]));
        }
        return set;
    }

    private static int rgb(BufferedImage image, int x, int y) {
        // The mask drops alpha, so colours compare as 0xRRGGBB.
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    void areaFillAndLineOutlineLandWhereTheViewPutsThem() throws Exception {
        AreaRenderer area = new AreaRenderer();
        PathRenderer line = new PathRenderer();
        // The area is filled red with its outline hidden; the line is drawn green with its fill
        // hidden, so each shape shows only one colour.
        LegendSetup areaSetup = new LegendSetup(1, area, modifiers(area, "Fill.Color", Color.RED, "Outline.Visibility", 0));
        LegendSetup lineSetup = new LegendSetup(2, line, modifiers(line, "Outline.Color", Color.GREEN, "Fill.Visibility", 0));
        // The square spans world x 10..50 and y 60..90, which is pixel columns 10..50 and rows
        // 10..40.
        Model areas = model(1, 6, ModelDefinition.AREA, new SpatialArea(path(true, 10, 60, 50, 60, 50, 90, 10, 90)));
        Model lines = model(2, 5, ModelDefinition.LINE, new SpatialLine(path(false, 100, 20, 190, 20)));

        BufferedImage image = render(new Model[] {areas, lines}, new LegendSetup[] {areaSetup, lineSetup});

        // The square lies in the upper left of the world, hence of the image.
        assertEquals(0xFF0000, rgb(image, 30, 25));
        // Pixel (30, 75) is world y 25, below the square, and pixel (60, 25) is world x 60, right
        // of it; both stay white.
        assertEquals(0xFFFFFF, rgb(image, 30, 75));
        assertEquals(0xFFFFFF, rgb(image, 60, 25));
        // The line runs along pixel row 80, from column 100 to 190.
        assertEquals(0x00FF00, rgb(image, 145, 80));
        assertEquals(0xFFFFFF, rgb(image, 145, 20));
        // Column 60 lies left of the line's start at 100.
        assertEquals(0xFFFFFF, rgb(image, 60, 80));
    }

    /** The pixel of a world point in a view. */
    private static OPoint3D pixel(ViewDefinition view, double x, double y, double z) {
        OPoint3D pixel = OPoint3D.create();
        // Fails the test whenever worldToPixel reports that it could not map the point.
        assertTrue(view.getProjection().worldToPixel(new OPoint3D(x, y, z, false), pixel));
        return pixel;
    }

    /** True when a pixel or one of its neighbours has another color than those given. */
    private static boolean drawnNear(BufferedImage image, OPoint3D pixel, int... others) {
        // Scans the 3 x 3 block around the pixel to absorb rounding of the projected position;
        // there is no bounds check, so the pixel must be at least one pixel inside the image.
        for (int y = (int) pixel.getY() - 1; y <= (int) pixel.getY() + 1; y++) {
            for (int x = (int) pixel.getX() - 1; x <= (int) pixel.getX() + 1; x++) {
                int c = rgb(image, x, y);
                boolean other = true;
                for (int o : others) {
                    // other stays true only if the colour differs from every listed colour.
                    other &= c != o;
                }
                if (other) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void defaultLegendShowsAreaLineAndPointWithZInA3DViewOnItsBlackBackground() throws Exception {
        /* A GeoJSON file's models, in the driver's order: a point and a line above an area. */
        Model points = Model.create(new ModelDefinition(1, "Points", CoordinateModel.CM_3D, 1, ModelDefinition.POINT));
        // The point lies at z 15, the line rises from z 10 to 20, and the area sits at z 5, so the
        // point and line lie above the area.
        points.addObject(SpatialInformationObject.create(1, SpatialPoint.create(CoordinateModel.CM_3D, new Coord3dDouble(100, 50, 15)), null), false);
        Model lines = Model.create(new ModelDefinition(2, "Lines", CoordinateModel.CM_3D, 5, ModelDefinition.LINE));
        lines.addObject(SpatialInformationObject.create(1, new SpatialLine(SPath.fromPart(SPart.fromCoordinates(
            new Coordinate[] {new Coord3dDouble(40, 20, 10), new Coord3dDouble(160, 80, 20)}, false))), null), false);
        Model areas = Model.create(new ModelDefinition(3, "Areas", CoordinateModel.CM_3D, 6, ModelDefinition.AREA));
        areas.addObject(SpatialInformationObject.create(1, new SpatialArea(SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {
            new Coord3dDouble(70, 35, 5), new Coord3dDouble(130, 35, 5), new Coord3dDouble(130, 65, 5), new Coord3dDouble(70, 65, 5)}, true))), null), false);
        Model[] models = {points, lines, areas};
        // The legend comes from LegendFactory; the test expects it to fill areas with 0xC0C0C0 and
        // draw the point symbol in white.
        DataSetUnit dataSet = new DataSetUnit("z", models, LegendFactory.createDefaultModelsLegend(new DataSetDescription("z"), models));

        /* Seen from 100 m above, as Map 3D shows it: a perspective top view on black. */
        ViewDefinition view = ViewDefinition.createFromProjection(new ViewProjection(new OPoint3D(100, 50, 105, false), null, 0.0, -90.0, 0.0,
            new ViewRasterPerspective(1.0, 200, 100, 100, 50, 0.01)));
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 200, 100);
        g.dispose();
        LayerList layers = new LayerList();
        layers.add(new DataSetLayer("z"));
        ViewGraphics graphics = new ViewGraphics(image);
        try {
            RenderManager.createForLayerList(dataSet, layers, view, null).render(dataSet, layers, graphics);
        } finally {
            graphics.dispose();
        }

        /* The area is filled, the line shows on the background and over the area, the point's symbol on top. */
        int fill = 0xC0C0C0;
        // (80, 60) lies inside the area and away from the line, so it shows the plain fill.
        assertEquals(fill, rgb(image, (int) pixel(view, 80, 60, 5).getX(), (int) pixel(view, 80, 60, 5).getY()));
        // The z values follow the line from (40,20,10) to (160,80,20). At x 50, t = 10/120 and z ≈
        // 10.8; at x 120, t = 2/3, y = 60 and z ≈ 16.7. Both points then project onto the drawn
        // line.
        assertTrue(drawnNear(image, pixel(view, 50, 25, 10.8), 0x000000), "line on the background");
        assertTrue(drawnNear(image, pixel(view, 120, 60, 16.7), fill), "line over the area");
        OPoint3D point = pixel(view, 100, 50, 15);
        // The point's pixel must show the white symbol, not the grey fill under it.
        assertEquals(0xFFFFFF, rgb(image, (int) point.getX(), (int) point.getY()), "symbol of the point over the area");
    }

    @Test
    void textLabelIsCenteredOnItsPoint() throws Exception {
        TextRenderer text = new TextRenderer();
        // Draws the text "HH" in blue, anchored at its centre, on the point.
        LegendSetup setup = new LegendSetup(1, text, modifiers(text, "Text.Visibility", 1, "Text.Text", "HH", "Text.Color", Color.BLUE,
            "Text.Hotspot", "Center-Center"));
        // World (50, 75) is pixel (50, 25), the expected centre of the text.
        Model points = model(1, 1, ModelDefinition.POINT, SpatialPoint.create(CoordinateModel.CM_2D, new Coord2dDouble(50, 75)));

        BufferedImage image = render(new Model[] {points}, new LegendSetup[] {setup});

        // The bounds start inverted so that the first matching pixel sets them; maxX >= minX then
        // holds only if some pixel matched.
        int minX = 200, maxX = -1, minY = 100, maxY = -1;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 200; x++) {
                int c = rgb(image, x, y);
                // bluish: blue well above red and green (anti-aliased edges included)
                if ((c & 0xFF) - ((c >> 16) & 0xFF) > 60) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        assertTrue(maxX >= minX, "no text drawn");
        // The box of blue pixels must be centred within 3 pixels of (50, 25).
        assertEquals(50.0, (minX + maxX) / 2.0, 3.0);
        assertEquals(25.0, (minY + maxY) / 2.0, 3.0);
        assertTrue(maxX - minX > 8 && maxY - minY > 5, "text too small: " + (maxX - minX) + " x " + (maxY - minY));
    }

    @Test
    void clipBoxShowsHidesAndGraysPointsByMode() {
        SpatialBox box = new SpatialBox(null, new OPoint3D(0, 0, 0, false), 10, 5, 5);
        // The box turned by 45 degrees: its X axis points north-east.
        box.setDirections(new OPoint3D(1, 1, 0, false), new OPoint3D(-1, 1, 0, false), new OPoint3D(0, 0, 1, false));
        ViewClipBox clip = ViewClipBox.createViewClipBox(box, 12, 23);
        int red = 0xFFFF0000;

        MInteger color = new MInteger(red);
        // (6, 6) lies on the box's north-east axis, inside the box, so it stays visible and its
        // colour is unchanged.
        assertTrue(clip.isVisible(new Coord3dDouble(6, 6, 0), color));
        assertEquals(red, color.get());
        // (6, -6) is 8.5 m along the box Y axis, outside its 5 m: gray, faded halfway to white.
        color.set(red);
        assertTrue(clip.isVisible(new Coord3dDouble(6, -6, 0), color));
        assertEquals(0xFFA5A5A5, color.get());

        // After this mode change, a point above the box at z 6 is hidden, while one at z 4 is
        // still shown.
        clip.setOutsideMode(21);
        assertFalse(clip.isVisible(new Coord3dDouble(0, 0, 6), new MInteger(red)));
        assertTrue(clip.isVisible(new Coord3dDouble(0, 0, 4), new MInteger(red)));
    }

    @Test
    void poseRotationGivesPanTiltRollAndSwapsItsAxes() {
        // Pan 30 (clockwise from north), tilt 10 up, then a turn of the up axis to the right.
        Rotation3D pose = Rotation3D.getRotationZ(-30);
        // The rotations are multiplied in the order Z, X, Y; the Y turn of 5 is expected to read
        // back as a roll of -5.
        pose.mul(Rotation3D.getRotationX(10));
        pose.mul(Rotation3D.getRotationY(5));
        OPoint3D angles = ViewProjection.getPanTiltRollAngles(pose);
        assertEquals(30.0, angles.getX(), 1e-9);
        assertEquals(10.0, angles.getY(), 1e-9);
        assertEquals(-5.0, angles.getZ(), 1e-9);

        // Works on a copy, so the original pose stays for comparison.
        Rotation3D swapped = pose.copy();
        ViewProjection.swapRotationYZ(swapped);
        // Element (i, j) of the swapped matrix must equal element (swap[i], swap[j]) of the
        // original, which means rows and columns 1 and 2 are exchanged.
        int[] swap = {0, 2, 1};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                assertEquals(pose.getElement(swap[i], swap[j]), swapped.getElement(i, j), 1e-12, "element " + i + "," + j);
            }
        }
    }
}
