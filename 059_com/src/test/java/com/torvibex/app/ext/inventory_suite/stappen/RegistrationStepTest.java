/*
 * Checks that RegistrationStep.measuredObject, when the client fails to create the measured line,
 * keeps no inventory object and leaves the clear action disabled. The wizard, the panels, the step
 * and the measure manager are made without running their constructors, and only the fields this
 * path reads are set by reflection. The client is an anonymous InventorySuiteClient whose
 * createItemLine returns false and whose getters hand back those bare objects.
 */
package com.torvibex.app.ext.inventory_suite.stappen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.FastInventoryWizard;
import com.torvibex.app.ext.inventory_suite.panels.DetailPanel;
import com.torvibex.app.ext.inventory_suite.panels.UpdatePanel;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

/**
 * The registration step: what a measured object that could not be registered leaves behind.
 */
class RegistrationStepTest {

    /** An object made without running its constructor, which needs the running program. */
    private static <T> T bare(Class<T> type) throws Exception {
        // ReflectionFactory is loaded by name, and the test fails with an exception if the running
        // JDK does not offer it.
        Class<?> factoryClass = Class.forName("sun.reflect.ReflectionFactory");
        Object factory = factoryClass.getMethod("getReflectionFactory").invoke(null);
        // The constructor returned allocates an instance of type but runs only Object's
        // no-argument constructor, so every field of the new object keeps its default null, zero
        // or false.
        Method forSerialization = factoryClass.getMethod("newConstructorForSerialization", Class.class, Constructor.class);
        return type.cast(((Constructor<?>) forSerialization.invoke(factory, type, Object.class.getDeclaredConstructor())).newInstance());
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only in the object's own class, so each name must be declared
        // there and not in a superclass.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    void lineThatIsNotCreatedLeavesNoObjectToClear() throws Exception {
        // Only nextObjectAction is set on the wizard; the path under test reaches no other wizard
        // field.
        FastInventoryWizard wizard = bare(FastInventoryWizard.class);
        set(wizard, "nextObjectAction", ToolActionFactory.create("", "next", (ToolAction.Listener) null));
        DetailPanel detailPanel = bare(DetailPanel.class);
        set(detailPanel, "updatePanel", bare(UpdatePanel.class));
        // createItemLine returns false, which stands for a line the server could not create. The
        // two getters hand over the bare wizard and detail panel.
        InventorySuiteClient client = new InventorySuiteClient() {
            @Override
            public boolean createItemLine(String sourceCRS, SPath contour, LinkedHashMap<String, String> functionValues) {
                return false;
            }

            @Override
            public FastInventoryWizard getFastInventoryWizard() {
                return wizard;
            }

            @Override
            public DetailPanel getDetailPanel() {
                return detailPanel;
            }
        };
        // The step gets the client, the wizard, a checkbox and three actions; the actions are made
        // with a null listener, so enabling or firing them runs no code.
        RegistrationStep step = bare(RegistrationStep.class);
        set(step, "client", client);
        set(step, "wizard", wizard);
        set(step, "measureAttributeCheckBox", new JCheckBox());
        // The clear action starts disabled, so the final assert shows that the failed registration
        // did not enable it.
        ToolAction clearObjectAction = ToolActionFactory.create("", "clear", (ToolAction.Listener) null);
        clearObjectAction.setEnabled(false);
        set(step, "clearObjectAction", clearObjectAction);
        set(step, "verifyAction", ToolActionFactory.create("", "verify", (ToolAction.Listener) null));
        set(step, "measureAttributeAction", ToolActionFactory.create("", "attribute", (ToolAction.Listener) null));

        // A two-point 3D line of 10 m along x, starting at the origin.
        SPart part = new SPart(CoordinateModel.CM_3D);
        part.moveTo(CoordinateModel.CM_3D.createXYZ(0, 0, 0));
        part.lineTo(CoordinateModel.CM_3D.createXYZ(10, 0, 0));
        // The measure manager carries only the measured object, a line in the CRS given by its
        // code.
        MeasureManager measureManager = bare(MeasureManager.class);
        set(measureManager, "measureObject", new MeasureObject("28992", new SpatialLine(SPath.fromPart(part))));

        // The step receives the measure as the program would hand it over after a measurement.
        step.measuredObject(measureManager);
        assertNull(step.getInventoryObject());
        assertFalse(clearObjectAction.isEnabled());
    }
}
