/*
 * Runs the vector conversion and optimization tools end to end on datasets that the network helper
 * writes into a JUnit temporary folder, then reads the written files back to check them. Each
 * dataset holds a one-object, two-part road model and a one-point pole model. The conversion test
 * checks the output folder layout, the split parts, the projected coordinates and the CRS, then
 * the results of processFiles for an unreadable source and for a cancel. The merge test opens the
 * OVT written by run. The panel test needs a display and a proxy Application.
 */
package com.torvibex.app.torvibex.tool.vector_data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.torvibex.app.framework.Application;
import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.app.torvibex.tool.util.BrowseManagePanel;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.driver.ovt.OVTDataSet;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Converting and optimizing vector data, as their panels run them: a folder of datasets
 * converted into another folder (CRS changed, multi-part lines exploded), and datasets merged
 * into one OVT.
 */
class VectorDataToolsTest {

    @TempDir
    Path dir;

    /* A road of two parts (x 0..10 and x 20..30 at latitude 0) and a point at longitude 10. */
    private String network(String folder, String crs) throws Exception {
        // The folder is created first, so that it already exists when the dataset file is written
        // inside it.
        Files.createDirectories(dir.resolve(folder));
        Model roads = Model.create(new ModelDefinition(1, "Roads", CoordinateModel.CM_2D, 5, ModelDefinition.LINE));
        SPath path = TestMaps.path(new double[] {0, 0, 10, 0}, false);
        // Only the second path's first part is moved into the first path, so the road stays one
        // object with two parts, which are split later.
        path.addPart(TestMaps.path(new double[] {20, 0, 30, 0}, false).getPart(0));
        roads.addObject(new SpatialInformationObject(4, new SpatialLine(path), new AttributeSet[0]), true);
        Model poles = Model.create(new ModelDefinition(2, "Poles", CoordinateModel.CM_2D, 1, ModelDefinition.POINT));
        poles.addObject(TestMaps.point(1, 10, 0), true);
        // Both models go into a single network.ovf file inside the folder, and the returned path
        // is the source that the tests pass on.
        return TestMaps.writeDataSet(dir.resolve(folder).resolve("network.ovf").toString(), crs, roads, poles);
    }

    @Test
    void convertsAFolderOfDatasetsIntoAnotherCrsAndExplodesParts() throws Exception {
        String a = network("in/a", "4326");
        String b = network("in/b", "4326");
        File target = dir.resolve("out").toFile();
        // The base folder "in" is passed here, and the output is then looked up under out/a and
        // out/b, so each source's subfolder relative to that base is recreated under the target.
        ConvertVectorData task = new ConvertVectorData(null, new String[] {a, b}, null, "3857", "ovf", target.getPath(),
                dir.resolve("in").toFile(), false, false, true, true, new ProgressMonitor());
        // A null result means that processFiles finished without an error to report.
        assertNull(task.processFiles());

        /* The subfolders are kept; the road is two objects, the first with its id. */
        I_DataSet result = TestMaps.open(new File(target, "b/network.ovf").getPath());
        assertTrue(new File(target, "a/network.ovf").isFile());
        Model roads = result.getModel(1L);
        // The two-part road comes back as two objects: the first keeps id 4 and the second gets id
        // 5.
        assertEquals(2, roads.getObjectCount());
        assertEquals(4, roads.getObject(0).getObjectId());
        assertEquals(5, roads.getObject(1).getObjectId());
        /* Longitude 10 on the equator is 1113194.9 m east in web mercator. */
        assertEquals(1113194.91, result.getModel(2L).getObject(0).getSpatialObject().listCoordinates()[0].getX(), 0.01);
        assertEquals("3857", result.getDataSetDescription().getCRS());

        /* A source that cannot be read gives a message for the user; a cancel stops first. */
        java.nio.file.Files.write(dir.resolve("in/broken.ovf"), "not a vector file".getBytes("UTF-8"));
        // The file holds plain text, so it cannot be read as a dataset, and the returned result
        // carries identifier 2.
        assertEquals(2, new ConvertVectorData(null, new String[] {dir.resolve("in/broken.ovf").toString()}, null, null, "ovf",
                dir.resolve("x.ovf").toString(), null, true, false, false, false, null).processFiles().getIdentifier());
        ProgressMonitor cancelled = new ProgressMonitor();
        cancelled.requestCancel();
        // Cancel is requested before processFiles starts, and assertSame checks that the shared
        // CANCELLED_BY_USER instance is returned.
        assertSame(ConvertVectorData.CANCELLED_BY_USER, new ConvertVectorData(null, new String[] {a}, null, null, "ovf",
                dir.resolve("y.ovf").toString(), null, true, false, false, false, cancelled).processFiles());
    }

    @Test
    void mergesDatasetsIntoOneOvt() throws Exception {
        String target = dir.resolve("network.ovt").toString();
        OptimizeVectorData tool = new OptimizeVectorData(new String[] {network("a", "28992"), network("b", "28992")}, null, null,
                target, new ProgressMonitor());
        tool.run();
        tool.disposeProgressMonitor();
        OVTDataSet merged = OVTDataSet.openRemoteFile(target, false);
        // Two datasets, each with one road and one pole, give 4 objects, while their two model
        // definitions give 2 in the merged file.
        assertEquals(4, merged.getObjectCount());
        assertEquals(2, merged.getModelDefinitions().length);
        merged.close();

        ProgressMonitor cancelled = new ProgressMonitor();
        cancelled.requestCancel();
        OptimizeVectorData stopped = new OptimizeVectorData(new String[] {network("c", null)}, null, null,
                dir.resolve("stopped.ovt").toString(), cancelled);
        stopped.run();
        assertTrue(stopped.isCancelled());
        // A run that was cancelled from the start must leave no target file behind.
        assertTrue(Files.notExists(dir.resolve("stopped.ovt")));
    }

    @Test
    void aDroppedFolderIsOptimizedIntoAnOvtInsideIt() throws Exception {
        // The test is skipped, not failed, on a machine without a display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the panel's drop targets need a display");
        network("roads", "28992");
        File folder = dir.resolve("roads").toFile();
        try (TestMaps map = new TestMaps()) {
            UIFDesktop desktop = new UIFDesktop();
            desktop.setViewportComponent2D(map.component);
            // The proxy returns the desktop for getDesktop and null for every other method; that
            // is all the panel's constructor and dropText need in this test.
            Application application = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(),
                    new Class<?>[] {Application.class}, (proxy, method, args) -> method.getName().equals("getDesktop") ? desktop : null);
            OptimizeVectorDataSidePanel panel = new OptimizeVectorDataSidePanel(new BrowseManagePanel(application, "none"));
            List<JTextField> fields = TestMaps.find(panel.getPanel(), JTextField.class);
            fields.get(1).setText(folder.getPath());
            assertTrue(panel.dropText(fields.get(1)));
            // Dropping a folder into the second text field fills the fifth field with an OVT named
            // after the folder and placed inside it.
            assertEquals(new File(folder, "roads.ovt").getPath(), fields.get(4).getText());
        }
    }
}
