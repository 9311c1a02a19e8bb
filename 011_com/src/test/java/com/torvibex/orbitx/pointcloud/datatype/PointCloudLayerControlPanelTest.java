package com.torvibex.orbitx.pointcloud.datatype;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The point cloud style panel shows the render parameters of its layer, and showing them again
 * keeps them.
 */
class PointCloudLayerControlPanelTest {

    @Test
    void refreshKeepsTheTimeFilter() throws Exception {
        PointCloudLayer.RenderParameters parameters = new PointCloudLayer.RenderParameters();
        PointCloudLayerControlPanel panel = new PointCloudLayerControlPanel(PointCloudLayerControlPanel.TYPE_DEFAULT, null,
                parameters, null, true, true);
        parameters.setTimeFilterSize(5);
        panel.refreshComponents();
        assertEquals(5.0, parameters.getTimeFilterSize());

        /* A legend with a time filter of 3 s is loaded while the slider shows 5 s. */
        parameters.setTimeFilterSize(3);
        panel.refreshComponents();
        assertEquals(3.0, parameters.getTimeFilterSize());
    }

    @Test
    void refreshKeepsTheTransparency() throws Exception {
        PointCloudLayer.RenderParameters parameters = new PointCloudLayer.RenderParameters();
        PointCloudLayerControlPanel panel = new PointCloudLayerControlPanel(PointCloudLayerControlPanel.TYPE_DEFAULT, null,
                parameters, null, true, true);
        /* 100 * 0.29 is 28.999999999999996. */
        parameters.setTransparency(0.29);
        panel.refreshComponents();
        assertEquals(0.29, parameters.getTransparency());
    }
}
