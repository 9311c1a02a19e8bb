/*
 * Exercises the feature extraction registration wizard on a desktop assembled from real UI
 * managers and interface proxies. Desktop writes an OVF dataset with a descriptor and marks its
 * model recordable. It also creates the extension and puts the measure manager into it directly.
 * The first two tests then feed measured points, areas and lines through MeasureManager. They
 * check how many objects the dataset's model holds after Next, Clear, finish and cancel. The third
 * test goes through ExtensionManager and AppExtensionManager the way the program does. It checks
 * that the registered extension is dropped before it can add a procedure to the wizard group.
 */
package com.torvibex.app.ext.feature_extraction;

import com.torvibex.app.ext.feature_extraction.steps.RegistrationStep;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControlPanel;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.wizard2.tree.WizardGroup;

import java.awt.event.ActionEvent;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Function;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The registration wizard of feature extraction as the program runs it: a point measured in the
 * viewer becomes a new object of the recordable dataset, Next keeps it and starts a new one, Clear
 * deletes the one being registered; a line dataset takes measured lines only.
 * Without a licence the extension declares no wizard. Needs a display (the dataset list).
 */
class RegistrationTest {

    @TempDir
    Path dir;

    @Test
    void measuredPointsBecomeObjectsOfTheRecordableDataset() throws Exception {
        // The OVF driver is needed for writing and opening the dataset, and is removed again in
        // the finally block.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            Desktop desktop = new Desktop(client);
            // A point model, so that a measured position can become an object of it.
            I_DataSet signs = desktop.record(dir.resolve("signs.ovf").toString(),
                    new ModelDefinition(1, "Signs", CoordinateModel.CM_3D, 1, ModelDefinition.POINT));
            FeatureExtractionClient extension = desktop.extension();

            /* The wizard started on the point dataset. */
            extension.activateWizard(FeatureExtractionClient.WIZARD_REGISTRATION);
            // The registration step exists only once the wizard has been activated on the line
            // above.
            RegistrationStep step = extension.getRegistrationWizard().getRegistrationStep();
            assertNotNull(step);

            /* A measured position: a new object with the default attributes. */
            desktop.measures.setMeasurePosition(new MeasureObject("32631",
                    new SpatialPoint(CoordinateModel.CM_3D, new Coordinate[] {new Coord3dDouble(5, 6, 7)})));
            // The measurement alone, with no button pressed, already added the object to the
            // recordable model.
            Model model = signs.getModels()[0];
            assertEquals(1, model.getObjectCount());
            // xyz joins the doubles with spaces, so the coordinate (5, 6, 7) reads back as "5.0
            // 6.0 7.0".
            assertEquals("5.0 6.0 7.0", xyz(model.getObject(0).getSpatialObject().getPath().getCoordinate(0)));

            /* Next keeps it: the next measurement adds a second object. */
            JButton next = button(step, "Next Object");
            assertTrue(next.isEnabled());
            // The event carries the button as its source and its text as the command, like a real
            // click.
            step.actionPerformed(new ActionEvent(next, 0, next.getText()));
            // After Next the button is disabled until a new object is being registered.
            assertFalse(next.isEnabled());
            desktop.measures.setMeasurePosition(new MeasureObject("32631",
                    new SpatialPoint(CoordinateModel.CM_3D, new Coordinate[] {new Coord3dDouble(1, 1, 1)})));
            // The second position made a new object instead of replacing the first, so the count
            // went from 1 to 2.
            assertEquals(2, signs.getModels()[0].getObjectCount());

            /* Clear deletes the object being registered. */
            JButton clear = button(step, "Clear Object");
            step.actionPerformed(new ActionEvent(clear, 0, clear.getText()));
            // Clear removed only the second object; the first, kept by Next, stays, leaving 1.
            assertEquals(1, signs.getModels()[0].getObjectCount());
            // deleteObject returns false here, since Clear has already deleted the object being
            // registered.
            assertFalse(step.deleteObject());
            extension.getRegistrationWizard().finish();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    @Test
    void aLineDatasetTakesMeasuredLinesOnly() throws Exception {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            Desktop desktop = new Desktop(client);
            // A line model; the other arguments follow the same constructor as the point dataset
            // above.
            I_DataSet kerbs = desktop.record(dir.resolve("kerbs.ovf").toString(),
                    new ModelDefinition(1, "Kerbs", CoordinateModel.CM_3D, 5, ModelDefinition.LINE));
            FeatureExtractionClient extension = desktop.extension();
            extension.activateWizard(FeatureExtractionClient.WIZARD_REGISTRATION);

            /* A point and an area are not lines: nothing added. */
            desktop.measures.setMeasurePosition(new MeasureObject("32631",
                    new SpatialPoint(CoordinateModel.CM_3D, new Coordinate[] {new Coord3dDouble(5, 6, 7)})));
            // path(true) is closed, so this SpatialArea is built from the same three coordinates
            // as the line below.
            desktop.measures.setMeasureObject(new MeasureObject("32631", new SpatialArea(path(true))));
            // Neither the point nor the area was added, so the line model is still empty.
            assertEquals(0, kerbs.getModels()[0].getObjectCount());

            /* A measured line is added; cancelling the wizard deletes it again. */
            desktop.measures.setMeasureObject(new MeasureObject("32631", new SpatialLine(path(false))));
            assertEquals(1, kerbs.getModels()[0].getObjectCount());
            // The stored line keeps all three coordinates of path(false).
            assertEquals(3, kerbs.getModels()[0].getObject(0).getSpatialObject().getPath().getCoordinateCount());
            // Cancel, unlike finish in the test above, removes the object added during the wizard,
            // back to 0.
            extension.getRegistrationWizard().cancel();
            assertEquals(0, kerbs.getModels()[0].getObjectCount());
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    @Test
    void withoutLicenceNoWizardIsDeclared() throws Exception {
        // After initialize, the feature extraction class name is in the application extension
        // list, which is what ExtensionRegistration.register adds.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(FeatureExtractionClient.class.getName()));
        WizardGroup group = new WizardGroup(null, null, "Wizards");
        // The workspace proxy hands out only the wizard group, so any procedure the extension
        // declared would show up in it.
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getDefaultWizardGroup") ? group : null);
        AppExtensionManager manager = new AppExtensionManager(proxy(Application.class, name -> name.equals("getWorkspace") ? workspace : null));
        /* As the program creates extensions: no service, no settings, no language texts. */
        manager.createExtension(FeatureExtractionClient.class.getName(), null, "feature_extraction", dir.toString(), null, 0, null, null);
        // Opening is the step where the licence check drops the extension.
        manager.openExtensions();
        /* Module 261 needs a licence, which no test has: the extension is dropped before its wizard is declared. */
        assertNull(manager.findExtension("feature_extraction"));
        // The wizard group has no procedures, so nothing was declared before the extension was
        // dropped.
        assertTrue(group.getProcedures().isEmpty());
        // Closing the extensions ends the manager's cycle of create, open and close.
        manager.closeExtensions();
    }

    /** The desktop of the program: a map, a 3D view that only renders, the measures, the editor. */
    private static final class Desktop {
        /**
         * The client is owned by the caller, which opens and closes it.
         */
        final I_OrbitClient client;
        final UIFDesktop desktop = new UIFDesktop();
        /**
         * The dataset list is kept so that record can find a dataset and mark its model
         * recordable.
         */
        final DataSetList list;
        /**
         * The measure manager is kept both for the tests to feed measurements and for extension to
         * inject.
         */
        final MeasureManager measures;
        final Application application;

        /**
         * The managers are set in an order in which each one's dependencies are on the desktop
         * before it is built; for example, SelectionManager and MeasureManager receive the desktop
         * only after its editor and viewports are set.
         */
        Desktop(I_OrbitClient client) throws Exception {
            this.client = client;
            desktop.setPreferenceManager(new PreferenceManager());
            desktop.setKeyboardManager(new KeyboardManager(desktop));
            desktop.setMappingManager(new com.torvibex.orbitx.uif.mapping.MappingManager());
            list = new DataSetList(client, true);
            desktop.setDataSetList(list);
            ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
            // The box area covers the same 200 by 100 as the view definition.
            view.setBoxSystemArea(0, 0, 200, 100, 0.0);
            ViewportComponent map = new ViewportComponent(client.openViewport("map", view), false, false);
            ViewportFunctionManager functions = new ViewportFunctionManager(map);
            desktop.setViewportComponent2D(map);
            desktop.setViewportFunctionManager2D(functions);
            // The 3D viewer is a proxy whose every method gets the proxy defaults.
            desktop.setViewerComponent3D(proxy(ViewerComponent.class, name -> null));
            desktop.setDataSetEditor(new DataSetEditor(functions, client, ObjectList.forView("selection", map, null, null)));
            desktop.setSelectionManager(new SelectionManager(desktop));
            measures = new MeasureManager(new BasicViewerGroup(), new StandardFunctionGroup(functions, null), desktop, null);
            desktop.setMeasureManager(measures);
            /* The measure panel of the program gives the measure buttons. */
            new MeasureControlPanel(desktop);
            Workspace workspace = proxy(Workspace.class, name -> null);
            // Both getWorkspace and getToolWorkspace return the same empty workspace proxy.
            application = proxy(Application.class, name -> name.equals("getWorkspace") || name.equals("getToolWorkspace") ? workspace
                    : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
        }

        /** A new dataset of one model with attributes, opened and made recordable. */
        I_DataSet record(String file, ModelDefinition definition) throws Exception {
            // Every dataset gets one attribute set with a "Name" attribute, so a new object has
            // attributes to fill with defaults.
            AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
            set.add(new AttributeDefinition("Name", null, 8, null));
            definition.addAttributeSet(set);
            Model[] models = {Model.create(definition)};
            // The models are written first, and then ResourceDescriptor adds the description
            // carrying the CRS and the model definitions.
            OVFFile.writeFile(file, 1, false, false, false, models);
            DataSetDescription description = new DataSetDescription(file);
            description.setCRS("32631");
            ResourceDescriptor.writeFile(file, description, Model.getDefinitions(models));
            I_DataSet dataSet = client.openDataSet(file);
            // findModelItem(1) looks up the number that both tests pass first to ModelDefinition,
            // so that model is the one that becomes recordable.
            list.setRecordable(list.find(dataSet.getDataSetName()).findModelItem(1));
            return dataSet;
        }

        /** The extension created by the program; its licensed opening takes the measure manager. */
        FeatureExtractionClient extension() throws Exception {
            // No opening is run here, so the licence check of the third test is not reached.
            FeatureExtractionClient extension = new FeatureExtractionClient();
            extension.createExtension(application, null, "feature_extraction", null, null, 0, null, null);
            // The field is set by reflection; a renamed field makes getDeclaredField throw
            // NoSuchFieldException.
            java.lang.reflect.Field field = FeatureExtractionClient.class.getDeclaredField("measureManager");
            field.setAccessible(true);
            field.set(extension, measures);
            return extension;
        }
    }

    private static SPath path(boolean closed) {
        // The same three points, (0,0,1), (4,0,1) and (4,4,1), serve as either a closed part for
        // the area or an open part for the line.
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.addPart(SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(0, 0, 1), new Coord3dDouble(4, 0, 1),
                new Coord3dDouble(4, 4, 1)}, closed));
        return path;
    }

    private static String xyz(Coordinate c) {
        return c.getX() + " " + c.getY() + " " + c.getZ();
    }

    private static JButton button(RegistrationStep step, String text) throws Exception {
        // Looks only at the nextButton and clearButton fields and returns the one whose text
        // matches; any other text ends in an AssertionError naming it.
        for (String name : new String[] {"nextButton", "clearButton"}) {
            java.lang.reflect.Field field = RegistrationStep.class.getDeclaredField(name);
            field.setAccessible(true);
            JButton button = (JButton) field.get(step);
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError(text);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        // Null answers become an empty array for array results, Boolean.FALSE for boolean results,
        // and null otherwise; other primitive results need a non-null answer.
        return (T) Proxy.newProxyInstance(RegistrationTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            if (value == null && method.getReturnType().isArray()) {
                return java.lang.reflect.Array.newInstance(method.getReturnType().getComponentType(), 0);
            }
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
