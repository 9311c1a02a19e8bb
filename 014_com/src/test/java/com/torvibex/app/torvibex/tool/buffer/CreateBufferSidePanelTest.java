/*
 * Runs CreateBufferSidePanel.doCreateBuffer on a point dataset that is open in the map's dataset
 * list, then checks the buffer file it writes. Each test writes a model with CRS "28992" and lists
 * it. It then hands the panel an Application proxy that answers only getDesktop and
 * getDataSetList, sets the panel's first combo box to index 1 and creates the buffer into
 * poles_buffer.ovf in the temporary directory.
 */
package com.torvibex.app.torvibex.tool.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.framework.Application;
import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.util.UIFDesktop;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The create buffer panel: with "Add result to Dataset List" ticked, as it is at first, the
 * written buffer is opened in the program's dataset list.
 */
class CreateBufferSidePanelTest {

    @TempDir
    Path dir;

    @Test
    void theBufferIsListed() throws Exception {
        // A single point whose CRS, given to writeDataSet, must come back on the buffer dataset.
        Model poles = Model.create(new ModelDefinition(1, "Poles", CoordinateModel.CM_2D, 1, ModelDefinition.POINT));
        poles.addObject(TestMaps.point(1, 155000, 463000), true);
        String source = TestMaps.writeDataSet(dir.resolve("poles.ovf").toString(), "28992", poles);

        try (TestMaps map = new TestMaps()) {
            I_DataSet dataSet = map.client.openDataSet(source);
            // The source has to be in the dataset list the proxy hands out, because the panel gets
            // only that list and the desktop from the application.
            map.dataSetList.add(new DataSetItem(map.dataSetList, dataSet, null));
            UIFDesktop desktop = new UIFDesktop();
            desktop.setViewportComponent2D(map.component);
            /* The application as the panel asks it: its desktop and dataset list. */
            Application application = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(),
                    new Class<?>[] {Application.class},
                    (proxy, method, args) -> method.getName().equals("getDesktop") ? desktop
                            : method.getName().equals("getDataSetList") ? map.dataSetList : null);

            // The proxy returns null for every method except the two it answers, so a call to any
            // other method with a primitive return type would throw a NullPointerException.
            CreateBufferSidePanel panel = new CreateBufferSidePanel(application);
            TestMaps.find(panel.getPanel(), JComboBox.class).get(0).setSelectedIndex(1);
            File target = new File(dir.toFile(), "poles_buffer.ovf");
            // doCreateBuffer reports success as a boolean and is given the monitor of the panel's
            // own progress bar.
            assertTrue(panel.doCreateBuffer(target, panel.progressBar.getMonitor()));

            // The buffer is looked up through the client by its absolute path, which shows it was
            // opened after writing, and it must carry the source's CRS.
            I_DataSet listed = map.client.findDataSet(target.getAbsolutePath());
            assertNotNull(listed);
            assertEquals("28992", listed.getDataSetDescription().getCRS());
        }
    }

    @Test
    void eachOfMoreThan32767BuffersHasItsOwnId() throws Exception {
        Model poles = Model.create(new ModelDefinition(1, "Poles", CoordinateModel.CM_2D, 1, ModelDefinition.POINT));
        // 32768 points is one more than 32767, the largest signed 16-bit value; they sit 1 apart
        // along x.
        for (int i = 1; i <= 32768; i++) {
            poles.addObject(TestMaps.point(i, 155000 + i, 463000), true);
        }
        String source = TestMaps.writeDataSet(dir.resolve("poles.ovf").toString(), "28992", poles);

        try (TestMaps map = new TestMaps()) {
            map.dataSetList.add(new DataSetItem(map.dataSetList, map.client.openDataSet(source), null));
            UIFDesktop desktop = new UIFDesktop();
            desktop.setViewportComponent2D(map.component);
            Application application = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(),
                    new Class<?>[] {Application.class},
                    (proxy, method, args) -> method.getName().equals("getDesktop") ? desktop
                            : method.getName().equals("getDataSetList") ? map.dataSetList : null);
            CreateBufferSidePanel panel = new CreateBufferSidePanel(application);
            TestMaps.find(panel.getPanel(), JComboBox.class).get(0).setSelectedIndex(1);
            File target = new File(dir.toFile(), "poles_buffer.ovf");
            assertTrue(panel.doCreateBuffer(target, panel.progressBar.getMonitor()));

            /* The last buffer is number 32768, not a negative short. */
            Model buffers = TestMaps.open(target.getPath()).getModels()[0];
            // The file is opened on its own with TestMaps.open, and the last buffer must have id
            // 32768.
            assertEquals(32768, buffers.getObjectCount());
            assertNotNull(buffers.findObject(32768));
        }
    }
}
