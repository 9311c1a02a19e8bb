/*
 * Checks that a vector layer holding one area is filled when the render manager draws it in a 2D
 * top-down view, and that hiding the layer removes it. areaModel builds an in-memory data set
 * around one rectangle, wraps it as a vector data set and reads all of its data. render puts the
 * layer into its own layer list and renders a 100 x 100 frame.
 */
package com.torvibex.orbit.core.rendergl.vector;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerList;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A vector layer of areas drawn by the render manager into a frame, seen from straight above.
 */
class VectorLayerTest {

    private static final String CRS = "32631";

    /** A data set with one area model holding a 40 x 20 m rectangle at (500000, 5500000). */
    private static VectorDataModel areaModel() throws Exception {
        // Definition id 1 is the id that getModel(1) later uses to fetch the model.
        ModelDefinition definition = new ModelDefinition(1, "areas", CoordinateModel.CM_2D, 6, ModelDefinition.AREA);
        Model model = Model.create(definition);
        // Four corners of a closed ring, 40 m east and 20 m north of (500000, 5500000).
        SPart part = SPart.fromCoordinates(new Coordinate[] {
            new Coord2dDouble(500000, 5500000), new Coord2dDouble(500040, 5500000),
            new Coord2dDouble(500040, 5500020), new Coord2dDouble(500000, 5500020)}, true);
        model.addObject(new SpatialInformationObject(1, new SpatialArea(SPath.fromPart(part)), null), false);
        DataSetDescription description = new DataSetDescription("areas");
        // The data set uses the same CRS as the projection in render.
        description.setCRS(CRS);
        Legend legend = Legend.create();
        MemoryDataSet dataSet = new MemoryDataSet(description, DataSetPermissions.NO_EDITING, new Model[] {model}, legend);
        VectorDataSet vectorDataSet = new VectorDataSet("areas.ovf", null, dataSet, new CRSSpatialBounds(CRS, dataSet.getBounds()), null, legend, null, null);
        VectorDataModel vectorModel = vectorDataSet.getModel(1);
        // All data is read before any render, so the layer has the object to draw.
        vectorModel.readAllData();
        return vectorModel;
    }

    /** Render a 100 x 100 m view (1 m pixels) centered on the rectangle, looking down. */
    private static BufferedImage render(VectorLayer layer) {
        ViewLayerList layers = new ViewLayerList();
        layers.addLayer(layer);
        // A new manager is built on each call, so the second render in the test starts with no
        // earlier frame state.
        ViewRenderManager manager = new ViewRenderManager(null, layers);
        manager.setRenderMode("2d");
        // The view is centered on the rectangle's middle (500020, 5500010), with raster center
        // (50, 50) and 1 m pixels. x 500000 maps to column 50 - 20 = 30 and x 500040 to column 70.
        // y 5500020 maps to row 50 - 10 = 40 and y 5500000 to row 60.
        ViewProjection projection = new ViewProjection(new OPoint3D(500020, 5500010, 500, false), CRS, 0.0, -90.0, 0.0,
            new ViewRasterParallel(100, 100, 50, 50, 1.0));
        return manager.render(ViewDefinition.createFromProjection(projection), 100, 100);
    }

    /** The area is filled with the default fill color; outside it the background stays. */
    @Test
    void areaIsFilled() throws Exception {
        VectorLayer layer = new VectorLayer(areaModel(), null, null);
        BufferedImage frame = render(layer);
        // The rectangle spans columns 30..70 and rows 40..60 (north up).
        assertEquals(Color.GREEN.getRGB(), frame.getRGB(50, 50));
        // (35, 55) lies inside, near the southwest corner.
        assertEquals(Color.GREEN.getRGB(), frame.getRGB(35, 55));
        // Column 20 is 10 pixels west of the left edge at 30.
        assertEquals(Color.BLACK.getRGB(), frame.getRGB(20, 50));
        // Row 30 is 10 pixels north of the top edge at 40.
        assertEquals(Color.BLACK.getRGB(), frame.getRGB(50, 30));
        // A hidden layer draws nothing.
        layer.setVisible(false);
        assertEquals(Color.BLACK.getRGB(), render(layer).getRGB(50, 50));
    }
}
