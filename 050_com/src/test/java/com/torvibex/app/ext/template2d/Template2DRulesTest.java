/*
 * Checks two rules without any data: the template 2D extension, found and opened through the
 * extension manager with proxied Application and Workspace, adds no side bar items without a
 * licence; and Template2DDetector builds, orders and limits its parameter list from
 * TemplateDetector's four property definitions. The proxy helper comes from Template2DTest, so
 * unanswered calls return null, false or an empty array.
 */
package com.torvibex.app.ext.template2d;

import com.torvibex.app.ext.template2d.model.Template2DDetector;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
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
class Template2DRulesTest {

    @Test
    void withoutLicenceTheExtensionAddsNoPanel() throws Exception {
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(Template2DExtension.class.getName()));
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        Workspace workspace = Template2DTest.proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        Application application = Template2DTest.proxy(Application.class, name -> name.equals("getWorkspace") ? workspace : null);
        AppExtensionManager manager = new AppExtensionManager(application);
        // Uses the relative folder "ext" and null properties; unlike Template2DTest, no detector
        // settings are given here.
        manager.createExtension(Template2DExtension.class.getName(), null, "template2d", "ext", null, 0, null, null);
        // Opening performs the licence check; the extension is still found afterwards but adds
        // nothing to any of the three side bar groups.
        manager.openExtensions();
        assertNotNull(manager.findExtension("template2d"));
        assertFalse(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
        manager.closeExtensions();
    }

    @Test
    void parametersAreTheEditableAutomatedOnesInTheEditableOrder() {
        // Wraps TemplateDetector directly, with a PreferenceDetector on a new preference manager,
        // so no registration with the detector manager is needed.
        Template2DDetector detector = new Template2DDetector(new TemplateDetector(), new PreferenceDetector(new PreferenceManager()));
        assertTrue(detector.isFeatureType(DetectorManager.FEATURETYPE_TEMPLATE_2D));
        // Of TemplateDetector's four definitions, only threshold and cell size are both automated
        // and editable, which is why the automated list has two entries and the semi-automated
        // list is empty.
        detector.createParameterListFromDetector();
        /* Fixed parameters and those of another method are left out. */
        assertEquals(List.of("template2d_threshold", "template2d_cell_size"), detector.getAllParameters("automated"));
        assertEquals(List.of(), detector.getAllParameters("semi_automated"));

        /* Listed names first in their order, unknown names ignored; the unlisted are not editable. */
        detector.sortParameterList(new ArrayList<>(List.of("template2d_cell_size", "unknown")));
        // With the order [cell_size, unknown], cell size moves to the front, the unknown name is
        // skipped, and the unlisted threshold follows.
        assertEquals(List.of("template2d_cell_size", "template2d_threshold"), detector.getAllParameters("automated"));
        IParameterListener listener = new IParameterListener() {
            public void change(String name) { }
            public void enabledComponentsWithDependentParameterNames(String name) { }
            public void selectComponentsWithDependentParameterNames(String name) { }
        };
        // Only cell size is named as editable, so threshold is the single parameter that is not
        // editable; passing null afterwards makes both not editable, in list order.
        detector.setEditModes(listener, new ArrayList<>(List.of("template2d_cell_size")));
        assertEquals(List.of("template2d_threshold"), detector.getNotEditableParameters("automated"));
        detector.setEditModes(listener, null);
        assertEquals(List.of("template2d_cell_size", "template2d_threshold"), detector.getNotEditableParameters("automated"));

        /* The tables: one per category with an editable parameter (the cell size is an output). */
        detector.createPanels();
        // Of the two categories, algorithm and output, only one produces a table, so the parameter
        // panel holds a single component.
        assertEquals(1, detector.getParameterPanel().getComponentCount());
    }
}
