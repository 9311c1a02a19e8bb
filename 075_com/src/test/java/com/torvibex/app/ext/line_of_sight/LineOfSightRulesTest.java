/*
 * Two checks on the line-of-sight extension and its detector. The first registers extensions,
 * builds a workspace and an application from the proxies of LineOfSightTest, then creates and
 * opens the extension and checks that the side bar gained no items. The second wraps SightDetector
 * in a LineOfSightDetector and checks that listing, sorting, edit modes and panels follow
 * SightDetector's four parameter definitions.
 */
package com.torvibex.app.ext.line_of_sight;

import com.torvibex.app.ext.line_of_sight.model.LineOfSightDetector;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The extension's licence gate and the detector's parameter rules. */
class LineOfSightRulesTest {

    @Test
    void withoutLicenceTheExtensionAddsNoPanel() throws Exception {
        // Initializing must come first: the assertion after it checks that the registration put
        // LineOfSightExtension's class name into AppExtensionManager's list.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(LineOfSightExtension.class.getName()));
        // A one-element array lets the workspace proxy return a side bar that is built only
        // afterwards, since DefaultSideBarArea needs the workspace in its constructor and a lambda
        // cannot capture a local variable that is assigned later.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        Workspace workspace = LineOfSightTest.proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        Application application = LineOfSightTest.proxy(Application.class, name -> name.equals("getWorkspace") ? workspace : null);
        AppExtensionManager manager = new AppExtensionManager(application);
        // The id "line_of_sight" given here is the one findExtension looks up below.
        manager.createExtension(LineOfSightExtension.class.getName(), null, "line_of_sight", "ext", null, 0, null, null);
        manager.openExtensions();
        assertNotNull(manager.findExtension("line_of_sight"));
        // All three item groups being empty means the extension opened but added nothing to the
        // side bar.
        assertFalse(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
        manager.closeExtensions();
    }

    @Test
    void parametersAreTheEditableAutomatedOnesInTheEditableOrder() {
        LineOfSightDetector detector = new LineOfSightDetector(new SightDetector(), new PreferenceDetector(new PreferenceManager()));
        assertTrue(detector.isFeatureType("line_of_sight"));
        // The parameter lists are filled from SightDetector's definitions here, so this call must
        // precede every getAllParameters call below.
        detector.createParameterListFromDetector();
        /* Fixed parameters and those of another method are left out. */
        assertEquals(List.of("line_of_sight_radius", "line_of_sight_step"), detector.getAllParameters("automated"));
        // line_of_sight_semi is defined with the semi_automated method, yet this query is empty
        // too.
        assertEquals(List.of(), detector.getAllParameters("semi_automated"));

        /* Listed names first in their order, unknown names ignored; the unlisted are not editable. */
        detector.sortParameterList(new ArrayList<>(List.of("line_of_sight_step", "unknown")));
        assertEquals(List.of("line_of_sight_step", "line_of_sight_radius"), detector.getAllParameters("automated"));
        IParameterListener listener = new IParameterListener() {
            public void change(String name) { }
            public void enabledComponentsWithDependentParameterNames(String name) { }
            public void selectComponentsWithDependentParameterNames(String name) { }
        };
        // Only the step is named editable, so the radius alone is reported as not editable.
        detector.setEditModes(listener, new ArrayList<>(List.of("line_of_sight_step")));
        assertEquals(List.of("line_of_sight_radius"), detector.getNotEditableParameters("automated"));
        // With null, every automated parameter is reported as not editable, in the order the sort
        // left them.
        detector.setEditModes(listener, null);
        assertEquals(List.of("line_of_sight_step", "line_of_sight_radius"), detector.getNotEditableParameters("automated"));

        /* The tables: one per category with an editable parameter (the step is an output). */
        detector.createPanels();
        // The automated parameters fall into two categories, algorithm for the radius and output
        // for the step; this count is taken after the edit modes were reset with null.
        assertEquals(1, detector.getParameterPanel().getComponentCount());
    }
}
