/*
 * Drives the attribute filter extension end to end through its Swing interface. A query is typed
 * into a QueryBuilder, and the extension is created on an AppExtensionManager whose Application
 * and Workspace are dynamic proxies. The extension's side bar menu item opens the wizard, whose
 * controls are then clicked on the event thread, and the result dataset is checked row by row.
 * parcels and owners also serve OperationsTest as its fixture and row reader; find, button and
 * indexOf locate components by type, text or item text.
 */
package com.torvibex.app.ext.attributefilter;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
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
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.uif.querybuilder.QueryBuilder;
import com.torvibex.tool.extension.ExtensionManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Query post processing as the program runs it: with a query in the query builder, the side bar
 * action opens the wizard, the attribute set is chosen and Execute makes a new dataset holding
 * only the rows of that set that match the query; objects left without a row are dropped. Needs a
 * display (the wizard's dialog).
 */
class PostProcessQueryTest {

    @TempDir
    Path dir;

    @Test
    void reducesTheRowsOfAnAttributeSetToTheQuery() throws Exception {
        // Initializing the extension manager must register the class name of the attribute filter
        // extension before the application manager can create it.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames())
                .contains(com.torvibex.app.ext.attributefilter.ExtensionManager.class.getName()));
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            /* Parcels with their owners: parcel 1 Ann and Bob, parcel 2 Carl. */
            String parcels = dir.resolve("parcels.ovf").toString();
            OrbitClientFactory.writeDataSet(parcels, new MemoryDataSet(new DataSetDescription(parcels),
                    DataSetPermissions.NO_EDITING, new Model[] {parcels()}, null));
            client.openDataSet(parcels);

            /* The query: owner name IN Ann; Carl. */
            QueryBuilder builder = new QueryBuilder(client, null);
            // The first text field in component order takes the list of values, with ';'
            // separating Ann and Carl.
            find(builder.getComponent(), JTextField.class).get(0).setText("Ann;Carl");
            button(builder.getComponent(), "Add").doClick();

            /* The extension on the side bar opens the wizard. */
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
            sidebar[0] = new DefaultSideBarArea(workspace);
            // The application answers only for the workspace, the client and the query builder;
            // every other call gets null, or false for boolean methods.
            Application application = proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                    : name.equals("getOrbitClient") ? client : name.equals("getComponent") ? builder : null);
            AppExtensionManager manager = new AppExtensionManager(application);
            manager.createExtension(com.torvibex.app.ext.attributefilter.ExtensionManager.class.getName(), null,
                    "attributefilter", null, null, 0, null, null);
            manager.openExtensions();
            // Opening the extensions puts its item in the side bar's popup menu; the first item
            // with this text is taken, and a missing item throws.
            JMenuItem open = Arrays.stream(sidebar[0].getPopupMenuExtensions().getComponents())
                    .filter(c -> c instanceof JMenuItem && "Open Query Post Processing".equals(((JMenuItem) c).getText()))
                    .map(c -> (JMenuItem) c).findFirst().orElseThrow();
            // invokeAndWait returns only after the click has run on the event thread, so the
            // wizard dialog is showing when it is looked up.
            SwingUtilities.invokeAndWait(open::doClick);
            Window wizard = Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && "Process Query".equals(title(w)))
                    .findFirst().orElseThrow();

            /* The attribute set chosen, Execute makes the processed dataset. */
            @SuppressWarnings("unchecked")
            JComboBox<Object> sets = (JComboBox<Object>) find(wizard, JComboBox.class).get(0);
            // Selects the first set offered whose text contains Owners.
            SwingUtilities.invokeAndWait(() -> sets.setSelectedIndex(indexOf(sets, "Owners")));
            // The Next button is found by its tooltip, not by its text.
            SwingUtilities.invokeAndWait(() -> find(wizard, AbstractButton.class).stream()
                    .filter(b -> "Next".equals(b.getToolTipText())).findFirst().orElseThrow().doClick());
            SwingUtilities.invokeAndWait(() -> button(wizard, "Execute").doClick());
            // Execute opens the result on the same client under this name.
            I_DataSet processed = client.findDataSet("Processed Dataset.ovf");
            Model result = processed.getModels()[0];
            // With Ann and Carl matching, parcel 1 keeps Ann and parcel 2 keeps Carl, so both
            // objects remain.
            assertEquals(2, result.getObjectCount());
            assertEquals(List.of("Ann"), owners(result.getObject(0)));
            assertEquals(List.of("Carl"), owners(result.getObject(1)));
            manager.closeExtensions();
            wizard.dispose();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
            /* The processed dataset is named in the working directory. */
            java.nio.file.Files.deleteIfExists(Path.of("Processed Dataset.ovf"));
        }
    }

    static Model parcels() {
        // Owners is attribute set 2 with a single Name attribute; the definition id 1 is the model
        // id that OperationsTest changes.
        AttributeSetDefinition owners = new AttributeSetDefinition(2, "Owners");
        owners.add(new AttributeDefinition("Name", null, 8, null));
        ModelDefinition definition = new ModelDefinition(1, "Parcels", CoordinateModel.CM_2D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(owners);
        Model model = Model.create(definition);
        // Each owner is a separate row of set 2: parcel 1 gets Ann and Bob, and parcel 2 gets
        // Carl.
        model.addObject(new SpatialInformationObject(1, new SpatialPoint(CoordinateModel.CM_2D, new com.torvibex.orbit.core.coordinate.Coordinate[] {new Coord2dDouble(0, 0)}),
                new AttributeSet[] {new AttributeSet(2, 1, new Object[] {"Ann"}), new AttributeSet(2, 2, new Object[] {"Bob"})}), true);
        model.addObject(new SpatialInformationObject(2, new SpatialPoint(CoordinateModel.CM_2D, new com.torvibex.orbit.core.coordinate.Coordinate[] {new Coord2dDouble(5, 5)}),
                new AttributeSet[] {new AttributeSet(2, 3, new Object[] {"Carl"})}), true);
        return model;
    }

    static List<Object> owners(SpatialInformationObject object) {
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < object.getAttributeSetCount(); i++) {
            // Reads the first value of every row in order; String.valueOf turns a null value into
            // "null".
            names.add(String.valueOf(object.getAttributeSetAt(i).getRawObject(0)));
        }
        return names;
    }

    private static int indexOf(JComboBox<Object> box, String text) {
        for (int i = 0; i < box.getItemCount(); i++) {
            // Matches by containment, so the first item whose text includes the given text wins.
            if (String.valueOf(box.getItemAt(i)).contains(text)) return i;
        }
        throw new IllegalStateException(text + " not offered");
    }

    private static String title(Window w) {
        // Only dialogs give a title here; any other window gives null and never matches.
        return w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : null;
    }

    private static AbstractButton button(Container container, String text) {
        // Takes the first button in component order with exactly this text, and throws
        // NoSuchElementException when there is none.
        return find(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /**
     * Walks the tree depth first and lists a component before the components inside it, so get(0)
     * is the first match in that order.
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
    static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        // Every call is answered from the method name alone, whatever the arguments; a null answer
        // becomes false for boolean methods, while a method with another primitive return type
        // that gets no answer throws NullPointerException.
        return (T) Proxy.newProxyInstance(PostProcessQueryTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
