package com.torvibex.orbit.core.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import org.junit.jupiter.api.Test;

/**
 * The view of a dataset in another CRS than the view's: the view bounds are taken back from the
 * view's CRS to the dataset's with the reverse of the dataset-to-view transform.
 */
class ViewDefinitionTest {

    @Test
    void viewOfADataSetInAnotherCRSCoversTheSamePlace() {
        ViewDefinition view = ViewDefinition.createForBounds(SpatialBounds.fromXY(120770.9, 486990.0, 121429.1, 487210.0), "28992");
        DataSetDescription dataSet = new DataSetDescription("wgs84");
        dataSet.setCRS("4326");

        ViewDefinition dataSetView = ViewDefinition.forDataSet(view, dataSet);
        SpatialBounds bounds = dataSetView.getClip();

        assertEquals("4326", dataSetView.getCRS());
        assertEquals(4.88, bounds.getCenterX(), 0.02);
        assertEquals(52.37, bounds.getCenterY(), 0.02);
        assertEquals(0.0097, bounds.getSizeX(), 0.001);
    }

    @Test
    void viewOfADataSetInAnotherCRSLeavesTheViewClipAlone() {
        ViewDefinition view = ViewDefinition.createForBounds(SpatialBounds.fromXY(120770.9, 486990.0, 121429.1, 487210.0), "28992");
        view.setClip(SpatialBounds.fromXY(120770.9, 486990.0, 121429.1, 487210.0));
        DataSetDescription dataSet = new DataSetDescription("wgs84");
        dataSet.setCRS("4326");

        ViewDefinition.forDataSet(view, dataSet);

        assertEquals(121100.0, view.getClip().getCenterX(), 0.01);
        assertEquals(658.2, view.getClip().getSizeX(), 0.01);
    }
}
