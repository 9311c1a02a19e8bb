package com.torvibex.orbitx.uif.datasetlist;

import static com.torvibex.orbitx.uif.MapWindow.drawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.MapWindow;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dataset list of a map viewer: datasets opened on the client are added on top, a row dragged
 * with the mouse onto another changes the order of the layers, and a click on the eye of a row hides
 * its dataset from the map. Needs a display (the list is a drag source).
 */
class DataSetListTest {

    @TempDir
    Path dir;

    private JComponent rows;

    /** Paint the rows, as the list is shown, so they know where they are. */
    private void paint(DataSetList list) {
        rows = (JComponent) ((JScrollPane) list.getComponent().getComponent(0)).getViewport().getView();
        rows.setSize(300, 200);
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        rows.paint(g);
        g.dispose();
    }

    private MouseEvent event(int id, int x, int y) {
        int modifiers = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        return new MouseEvent(rows, id, System.currentTimeMillis(), modifiers, x, y, 1, false,
                id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1);
    }

    private void mouse(int id, int x, int y) {
        rows.dispatchEvent(event(id, x, y));
    }

    private static String[] layerNames(DataSetList list) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getLayerList().size(); i++) {
            names.add(list.getLayerList().get(i).getDataSetName());
        }
        return names.toArray(new String[0]);
    }

    @Test
    void addsOrdersAndHidesDataSets() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        try (MapWindow map = new MapWindow(null, 0, 0)) {
            DataSetList list = new DataSetList(map.client, true);
            I_DataSet west = map.open(dir, "west.ovf", MapWindow.lines(1, 50, 0, 50, 100));
            I_DataSet east = map.open(dir, "east.ovf", MapWindow.lines(1, 150, 0, 150, 100));

            /* Added as they open, the last one on top; the map shows both. */
            assertEquals(2, list.size());
            assertSame(east, list.get(0).getDataSet());
            map.viewport.setLayerList(list.createLayerList(map.viewport.getViewDefinition()));
            BufferedImage image = map.paint();
            assertTrue(drawn(image, 50, 50) && drawn(image, 150, 50));

            /* Drag the lower row (west) onto the upper one: west comes first. */
            paint(list);
            int[] upper = list.get(0).getCachedBounds();
            int[] lower = list.get(1).getCachedBounds();
            mouse(MouseEvent.MOUSE_PRESSED, 100, lower[1] + lower[3] / 2);
            /* The drag and drop system hands the list the drag over a row and the drop. */
            list.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, 100, upper[1] + upper[3] / 2));
            list.mouseReleased(event(MouseEvent.MOUSE_RELEASED, 100, upper[1] + upper[3] / 2));
            assertSame(west, list.get(0).getDataSet());
            assertEquals(west.getDataSetName(), layerNames(list)[0]);
            assertEquals(east.getDataSetName(), layerNames(list)[1]);

            /* A click on the eye of the east row (now second) hides it from the map. */
            paint(list);
            int[] second = list.get(1).getCachedBounds();
            int eyeY = second[1] + UIManager.getDefaults().getFont("TextField.font").getSize() + 2 - 8;
            mouse(MouseEvent.MOUSE_PRESSED, 15 + 8, eyeY);
            mouse(MouseEvent.MOUSE_RELEASED, 15 + 8, eyeY);
            assertFalse(list.get(1).isVisible());
            assertEquals(1, layerNames(list).length);
            map.viewport.setLayerList(list.createLayerList(map.viewport.getViewDefinition()));
            image = map.paint();
            assertTrue(drawn(image, 50, 50));
            assertFalse(drawn(image, 150, 50));
        }
    }

    @Test
    void clearingTheRecordableModelTellsListenersThereIsNone() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        try (MapWindow map = new MapWindow(null, 0, 0)) {
            DataSetList list = new DataSetList(map.client, true);
            map.open(dir, "roads.ovf", MapWindow.lines(1, 50, 0, 50, 100));
            ArrayList<DataSetListItem> told = new ArrayList<DataSetListItem>();
            list.addListener(new AbstractDataSetListListener() {
                @Override
                public void changedRecordableItem(DataSetList l, DataSetListItem newItem) {
                    told.add(newItem);
                }
            });
            list.setSelected(list.get(0));
            ModelItem model = list.get(0).getModelItems()[0];

            /* Choosing the model again on the same dataset clears the recordable one. */
            list.setRecordable(model);
            list.setRecordable(model);
            assertNull(list.getRecordable());
            assertEquals(2, told.size());
            assertSame(model, told.get(0));
            assertNull(told.get(1));
        }
    }
}
