package com.torvibex.orbitx.interactive.construction.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.interactive.MapFixture;
import com.torvibex.orbitx.interactive.construction.ConstructionDataSet;
import com.torvibex.orbitx.interactive.construction.Lines;
import com.torvibex.orbitx.interactive.construction.Points;
import com.torvibex.orbitx.interactive.construction.util.ConstructionLineUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

/**
 * Construction functions of the construction group, driven by clicks on a 2D viewport
 * component of a {@link MapFixture}: world (x, y) is pixel (x, 100 - y).
 */
class ConstructionFunctionTest {

    private MapFixture map;
    private ConstructionFunctionGroup group;

    @BeforeEach
    void openMap() throws Exception {
        map = new MapFixture(null);
        group = map.addConstructionGroup();
    }

    @AfterEach
    void close() throws Exception {
        map.close();
    }

    private void click(int x, int y) {
        map.click(x, y);
    }

    /** @return {x0, y0, x1, y1} of the last construction line */
    private double[] lastLine() {
        ConstructionDataSet data = group.getDataSet();
        return ConstructionLineUtil.getCoordinatesLine(data.getLine(data.getSizeLines() - 1));
    }

    @Test
    void drawsALineThenItsParallelPerpendicularAndCrossings() {
        /* A line through two clicked points: world (20, 20) to (120, 20), heading east. */
        group.getNewLine2Points().getStartAction().doAction();
        click(20, 80);
        click(120, 80);
        assertEquals(1, group.getDataSet().getSizeLines());

        /* Clicking it selects it. */
        group.getSelectConstructionFunction().getStartAction().doAction();
        click(60, 80);
        assertNotNull(group.getSelectedLine());

        /* The parallel at distance 10 lies to the left (north), at -10 to the right (south). */
        group.setDistance(10);
        group.getParallelDistanceLine().getStartAction().doAction();
        double[] left = lastLine();
        assertEquals(30, left[1], 1e-9);
        assertEquals(30, left[3], 1e-9);
        group.setDistance(-10);
        group.getParallelDistanceLine().getStartAction().doAction();
        assertEquals(10, lastLine()[1], 1e-9);

        /* The perpendicular through a clicked point (50, 50) is the vertical x = 50. */
        group.getPerpendicularLine().getStartAction().doAction();
        click(50, 50);
        double[] perpendicular = lastLine();
        assertEquals(50, perpendicular[0], 1e-9);
        assertEquals(50, perpendicular[2], 1e-9);
        assertEquals(4, group.getDataSet().getSizeLines());

        /* Shown across the view, a click 1 unit above the first line on the perpendicular selects
           the perpendicular, the nearest one. It crosses the three horizontal lines at y = 20, 30
           and 10. */
        map.paint();
        group.getSelectConstructionFunction().getStartAction().doAction();
        click(50, 79);
        assertEquals(group.getDataSet().getLine(3).getObjectId(), group.getSelectedLine().getObjectId());
        group.getIntersectionCLNPoint().getStartAction().doAction();
        assertEquals(3, group.getDataSet().getSizePoints());
        double sum = 0;
        for (int i = 0; i < 3; i++) {
            SpatialInformationObject point = group.getDataSet().getPoint(i);
            assertEquals(50, point.getSpatialObject().listCoordinates()[0].getX(), 1e-9);
            sum += point.getSpatialObject().listCoordinates()[0].getY();
        }
        assertEquals(60, sum, 1e-9);
    }

    @Test
    void aFileWithoutCircleModelTakesNewPointsAfterLoading(@TempDir Path dir) throws Exception {
        /* A construction file with only its point and line models, which load accepts. */
        String file = dir.resolve("points-and-lines.ocf").toString();
        OVFFile.writeFile(file, 1, false, false, false, new Model[] {
            Model.create(Points.createModelDefinition()), Model.create(Lines.createModelDefinition())});
        ConstructionDataSet data = group.getDataSet();
        data.setFileName(file);
        data.load();

        /* A clicked point is added, shown and saved. */
        group.getNewPoint().getStartAction().doAction();
        click(40, 50);
        assertEquals(1, data.getSizePoints());
        assertTrue(data.hasObjects());
        map.paint();
        data.save();
    }

    @Test
    void aNewDataSetAfterOpeningAFileAsksForANameOnSave(@TempDir Path dir) throws Exception {
        /* A construction file is opened, then a new data set is made. */
        String file = dir.resolve("opened.ocf").toString();
        ConstructionDataSet data = group.getDataSet();
        data.setFileName(file);
        data.save();
        data.load();
        group.getNewDataSetAction().doAction();

        /* The new data set has no file name, so saving it cannot overwrite the opened file. */
        assertNull(data.getFileName());
    }
}
