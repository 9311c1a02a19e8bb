package com.torvibex.orbitx.interactive.construction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.interactive.MapFixture;
import com.torvibex.orbitx.interactive.construction.function.ConstructionFunctionGroup;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The constructions drawn over the program's buffered 2D map of a {@link MapFixture}: world (x, y) is
 * pixel (x, 100 - y).
 */
class ConstructionRendererTest {

    @TempDir
    Path dir;

    private static Coordinate xy(double x, double y) {
        return CoordinateModel.CM_2D.createXY(x, y);
    }

    /**
     * Paint the map at (150, 120) in a window, as Swing paints it there.
     *
     * @return the columns of the map where row 30 is not the background
     */
    private static List<Integer> paintInWindow(MapFixture map) {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.translate(150, 120);
        map.component.paint(g);
        g.dispose();
        List<Integer> columns = new ArrayList<>();
        for (int x = 0; x < 200; x++) {
            if (image.getRGB(150 + x, 150) != image.getRGB(152, 150)) {
                columns.add(x);
            }
        }
        return columns;
    }

    @Test
    void theMapDrawsItsDataSetAtItsPlaceAfterAConstructionWasDrawn() throws Exception {
        Model lines = Model.create(new ModelDefinition(1, "Lines", CoordinateModel.CM_2D, 5, ModelDefinition.LINE));
        SPath path = new SPath(CoordinateModel.CM_2D);
        path.addPart(SPart.fromCoordinates(new Coordinate[] {xy(120, 10), xy(120, 90)}, false));
        lines.addObject(new SpatialInformationObject(7, new SpatialLine(path), new AttributeSet[0]), true);
        try (MapFixture map = new MapFixture(dir, true, lines)) {
            ConstructionFunctionGroup group = map.addConstructionGroup();
            assertEquals(List.of(120), paintInWindow(map));

            /* A construction point is drawn over the map; then the map renders its data again, as after a pan. */
            group.getNewPoint().getStartAction().doAction();
            map.click(40, 50);
            paintInWindow(map);
            map.component.render(true);
            assertEquals(List.of(120), paintInWindow(map));
        }
    }
}
