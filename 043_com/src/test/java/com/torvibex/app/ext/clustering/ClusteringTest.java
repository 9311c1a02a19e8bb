/*
 * Runs both clustering wizards through the side bar against an in-memory trees dataset written to
 * OVF. The test builds an Orbit client, a dataset list and a viewport manager, and hands them to
 * the extension through a proxied Application whose workspace holds a real side bar. The overlay
 * wizard must run first: the clustering wizard then picks the overlay dataset it created, looked
 * up by name on the client. Wizard pages are driven on the event thread by choosing combo box
 * items by text, pressing Next by its tooltip and pressing the create button by its label. The
 * cell names and species read back are compared with values worked out from the tree positions.
 */
package com.torvibex.app.ext.clustering;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.extension.ExtensionManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The two clustering tools as the program runs them from the side bar: the cluster overlay is a
 * grid of cells of the typed size over the chosen dataset, keeping the cells with objects; the
 * clustering tool gives each overlay cell the attribute rows of the objects inside it. Needs a
 * display (the wizards' dialogs).
 */
class ClusteringTest {

    /**
     * The trees dataset is written here. The datasets the wizards create go to the working
     * directory and are deleted in the finally block.
     */
    @TempDir
    Path dir;

    @Test
    void makesAnOverlayAndClustersTreesIntoIt() throws Exception {
        // The general ExtensionManager imported above loads the registrations, while the
        // clustering ExtensionManager is named in full.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames())
                .contains(com.torvibex.app.ext.clustering.ExtensionManager.class.getName()));
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            String trees = dir.resolve("trees.ovf").toString();
            // Written as an OVF file through the client factory and then opened on the client, so
            // it can be offered in the wizard's dataset combo box.
            OrbitClientFactory.writeDataSet(trees, new MemoryDataSet(new DataSetDescription(trees),
                    DataSetPermissions.NO_EDITING, new Model[] {trees()}, null));
            client.openDataSet(trees);
            DataSetList list = new DataSetList(client, true);
            ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
            ViewportFunctionManager viewManager = new ViewportFunctionManager(
                    new ViewportComponent(client.openViewport("map", view), false, false));

            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
            // The proxy's lambda reads the array when called, so the side bar built here is what
            // getSidebarArea returns.
            sidebar[0] = new DefaultSideBarArea(workspace);
            // Four Application methods are answered. Anything else gets null, or false for boolean
            // results.
            Application application = proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                    : name.equals("getOrbitClient") ? client : name.equals("getDataSetList") ? list
                    : name.equals("getViewManager") ? viewManager : null);
            AppExtensionManager manager = new AppExtensionManager(application);
            // Created by class name with the id clustering. openExtensions then puts its menu
            // items on the side bar.
            manager.createExtension(com.torvibex.app.ext.clustering.ExtensionManager.class.getName(), null, "clustering",
                    null, null, 0, null, null);
            manager.openExtensions();

            /* The overlay: cells of 8 over the trees' extent (0,0)-(20,20), centred: 3 x 3 from -2. */
            Window overlay = open(sidebar[0], "Make Cluster Overlay Dataset ...", "Create Cluster Overlay");
            // The first combo box on this page chooses the dataset the overlay will cover.
            choose(overlay, 0, "trees");
            next(overlay);
            // The first text field on the next page takes the cell size, 8 world units.
            find(overlay, JTextField.class).get(0).setText("8");
            // Pressed on the event thread. The new dataset is then looked up on the client by its
            // file name.
            SwingUtilities.invokeAndWait(() -> button(overlay, "Create Cluster Overlay").doClick());
            Model cells = client.findDataSet("Cluster Overlay.ovf").getModels()[0];
            // The extent is 20 wide, and three cells of 8 cover 24, so centring starts at -2 with
            // cells -2..6, 6..14 and 14..22 on each axis. Oak (0,0) falls in 1,1, ash (18,2) and
            // yew (19,3) in 3,1, and elm (20,20) in 3,3. The six empty cells are dropped.
            assertEquals(List.of("1,1", "3,1", "3,3"), cellNames(cells));
            overlay.dispose();

            /* The clusters: each cell gets the survey rows of the trees inside it. */
            Window clustering = open(sidebar[0], "Open Clustering Tool ...", "Create Clusters");
            choose(clustering, 0, "trees");
            // The second and third boxes choose the Trees model and its Survey attribute set,
            // whose rows are copied into the cells.
            choose(clustering, 1, "Trees");
            choose(clustering, 2, "Survey");
            next(clustering);
            // The second page chooses the overlay dataset made above and its model.
            choose(clustering, 0, "Cluster Overlay");
            choose(clustering, 1, "Model");
            next(clustering);
            SwingUtilities.invokeAndWait(() -> button(clustering, "Create Cluster").doClick());
            Model clusters = client.findDataSet("Clusters.ovf").getModels()[0];
            TreeMap<String, List<String>> species = new TreeMap<>();
            for (int i = 0; i < clusters.getObjectCount(); i++) {
                SpatialInformationObject cell = clusters.getObject(i);
                List<String> names = new ArrayList<>();
                for (int s = 0; s < cell.getAttributeSetCount(); s++) {
                    // Set definition 2 is the Survey set, so other attribute sets on a cell are
                    // skipped.
                    if (cell.getAttributeSetAt(s).getSetDefinitionId() == 2) {
                        names.add(String.valueOf(cell.getAttributeSetAt(s).getRawObject(0)));
                    }
                }
                // cellNames reads each object's first attribute set, so index i names object i.
                // The TreeMap sorts the keys to give the fixed string below.
                species.put(cellNames(clusters).get(i), names);
            }
            // Ash and yew share cell 3,1 in the order they are listed in the cell. Each other cell
            // holds one tree.
            assertEquals("{1,1=[oak], 3,1=[ash, yew], 3,3=[elm]}", species.toString());
            clustering.dispose();
            manager.closeExtensions();
        } finally {
            // The finally block runs even when a wizard step throws, so the client is closed and
            // the driver and working-directory files are removed.
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
            /* The new datasets are named in the working directory. */
            Files.deleteIfExists(Path.of("Cluster Overlay.ovf"));
            Files.deleteIfExists(Path.of("Clusters.ovf"));
        }
    }

    /** Trees with a survey row each: oak at the origin, ash and yew to the east, elm north-east. */
    private static Model trees() {
        // Set definition id 2, which is the id checked when the cluster rows are read back.
        AttributeSetDefinition survey = new AttributeSetDefinition(2, "Survey");
        survey.add(new AttributeDefinition("Species", null, 8, null));
        ModelDefinition definition = new ModelDefinition(1, "Trees", CoordinateModel.CM_2D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(survey);
        Model model = Model.create(definition);
        // Rows of x, y and species: oak at the origin, ash and yew in the lower right, and elm at
        // the top right of the 20 x 20 extent.
        Object[][] trees = {{0, 0, "oak"}, {18, 2, "ash"}, {19, 3, "yew"}, {20, 20, "elm"}};
        for (int i = 0; i < trees.length; i++) {
            // The boxed Integers are unboxed and widened to the double coordinates.
            Coordinate at = new Coord2dDouble((Integer) trees[i][0], (Integer) trees[i][1]);
            // Object ids start at 1, and each object gets one Survey row carrying the same id.
            model.addObject(new SpatialInformationObject(i + 1, new SpatialPoint(CoordinateModel.CM_2D, new Coordinate[] {at}),
                    new AttributeSet[] {new AttributeSet(2, i + 1, new Object[] {trees[i][2]})}), true);
        }
        return model;
    }

    /** The CellX,CellY of each cell. */
    private static List<String> cellNames(Model cells) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cells.getObjectCount(); i++) {
            // The first attribute set's first two values are read as the cell's X and Y.
            AttributeSet set = cells.getObject(i).getAttributeSetAt(0);
            names.add(set.getRawObject(0) + "," + set.getRawObject(1));
        }
        return names;
    }

    private static Window open(DefaultSideBarArea sidebar, String item, String title) throws Exception {
        JMenuItem menuItem = Arrays.stream(sidebar.getPopupMenuExtensions().getComponents())
                .filter(c -> c instanceof JMenuItem && item.equals(((JMenuItem) c).getText()))
                .map(c -> (JMenuItem) c).findFirst().orElseThrow();
        SwingUtilities.invokeAndWait(menuItem::doClick);
        // The dialog is picked from the showing windows by its exact title, so it must be showing
        // once invokeAndWait returns.
        return Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof java.awt.Dialog
                && title.equals(((java.awt.Dialog) w).getTitle())).findFirst().orElseThrow();
    }

    /** Choose the item of the n-th combo box of the window whose text holds a name. */
    @SuppressWarnings("unchecked")
    private static void choose(Window window, int n, String name) throws Exception {
        // Combo boxes are counted in depth-first order on the window's current page, so the same
        // index means a different box after Next.
        JComboBox<Object> box = (JComboBox<Object>) find(window, JComboBox.class).get(n);
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < box.getItemCount(); i++) {
                // The first item whose text contains the name is chosen. For example, "trees"
                // matches any item whose text includes it.
                if (String.valueOf(box.getItemAt(i)).contains(name)) {
                    box.setSelectedIndex(i);
                    return;
                }
            }
            // Thrown on the event thread, where invokeAndWait wraps it in an
            // InvocationTargetException for the test.
            throw new IllegalStateException(name + " not offered");
        });
    }

    private static void next(Window window) throws Exception {
        // Next is found by its tooltip, not its text, and clicked on the event thread.
        SwingUtilities.invokeAndWait(() -> find(window, AbstractButton.class).stream()
                .filter(b -> "Next".equals(b.getToolTipText())).findFirst().orElseThrow().doClick());
    }

    private static AbstractButton button(Container container, String text) {
        // Matches the button's text exactly. orElseThrow fails the step when no such button is on
        // the page.
        return find(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /**
     * Every matching component, depth-first. A matching container is listed before its own
     * matching children.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) list.add(type.cast(c));
            if (c instanceof Container) list.addAll(find((Container) c, type));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        return (T) Proxy.newProxyInstance(ClusteringTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            // A null answer becomes false for boolean methods, because a proxy may not return null
            // for a primitive result.
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
