package com.torvibex.orbitx.tool_pointcloud.tin;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.driver.StandardDriversExtension;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.tool_pointcloud.TestClouds;
import com.torvibex.toolx.license.LicenseManager;
import com.torvibex.toolx.license.engine.StandardValidation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The TIN/DEM export of the point cloud tools. The selection panel offers it only with an in-house
 * licence, which this machine has not; behind that check the dialog's panel turns the points into
 * a height raster (highest sample per cell, gaps filled, heights exaggerated) and a TIN.
 */
class CreateTINPanelTest {

    private static void collect(Component component, List<Component> into) {
        into.add(component);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collect(child, into);
            }
        }
    }

    @Test
    void exportIsRefusedWithoutInhouseLicence() {
        assertFalse(StandardValidation.isInhouse());
        assertThrows(RuntimeException.class, LicenseManager::assertInhouse);
    }

    @Test
    void exportMakesRasterAndTINFromThePoints(@TempDir File dir) throws Exception {
        // A 6 x 6 grid 1 m apart on the plane z = 10 + x + 2y, without the point at (2, 3) and
        // with a second point 1 m higher at (1, 4).
        List<double[]> points = new ArrayList<double[]>();
        for (int x = 0; x <= 5; x++) {
            for (int y = 0; y <= 5; y++) {
                if (x != 2 || y != 3) {
                    points.add(new double[] {1000 + x, 2000 + y, 10 + x + 2 * y});
                }
            }
        }
        points.add(new double[] {1001, 2004, 20});
        File las = TestClouds.writeLas(new File(dir, "street.las"), points);
        PointCloudReader reader = StandardReaders.getReader(las.getPath());

        // The dialog's panel as the selection panel fills it, then the user's choices.
        CreateTINPanel panel = new CreateTINPanel(null);
        panel.setPointCloud(las.getPath(), "28992", reader);
        List<Component> components = new ArrayList<Component>();
        collect(panel.getComponent(), components);
        List<JTextField> fields = new ArrayList<JTextField>();
        AbstractButton export = null;
        for (Component c : components) {
            if (c instanceof JTextField) {
                fields.add((JTextField) c);
            } else if (c instanceof AbstractButton && "Export".equals(((AbstractButton) c).getText())) {
                export = (AbstractButton) c;
            } else if (c instanceof AbstractButton && "Highest".equals(((AbstractButton) c).getText())) {
                ((AbstractButton) c).setSelected(true);
            }
        }
        // Raster CRS, cell size, missing sample value and exaggeration.
        assertEquals(4, fields.size());
        assertEquals("-9999", fields.get(2).getText());
        fields.get(0).setText("28992");
        fields.get(1).setText("1");
        fields.get(3).setText("2");
        // The OVF driver, as the program registers it when it starts.
        StandardDriversExtension drivers = new StandardDriversExtension();
        drivers.register();
        try {
            export.doClick();
        } finally {
            reader.close();
        }

        assertTrue(new File(dir, "street.dem.omi").length() > 0);
        I_DataSet tin = OrbitClientFactory.openDataSet(new File(dir, "street.tin.ovf").getPath());
        Model model = tin.getModels()[0];
        // Cells are centred on whole metres from the west and north edges: 5 x 5 samples, 4 x 4
        // squares of two triangles.
        assertEquals(32, model.getObjectCount());
        TreeMap<String, Double> heights = new TreeMap<String, Double>();
        for (int id = 1; id <= 32; id++) {
            SpatialInformationObject triangle = model.findObject(id);
            for (int i = 0; i < triangle.getSpatialObject().getPath().getCoordinateCount(); i++) {
                Coordinate c = triangle.getSpatialObject().getPath().getCoordinate(i);
                heights.put(Math.round(c.getX()) + "," + Math.round(c.getY()), c.getZ());
            }
        }
        tin.close();
        drivers.unregister();
        // Heights are doubled above the lowest sample (12 at (0, 1)).
        assertEquals(12.0, heights.get("1000,2001"), 1e-6);
        assertEquals(2 * (10 + 3 + 2 * 5) - 12, heights.get("1003,2005"), 1e-6);
        // The higher of the two points at (1, 4) is kept.
        assertEquals(2 * 20 - 12, heights.get("1001,2004"), 1e-6);
        // The missing sample at (2, 3) is interpolated from its row and column: 18.
        assertEquals(2 * 18 - 12, heights.get("1002,2003"), 1e-6);
    }
}
