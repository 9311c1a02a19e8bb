/*
 * Checks three rules of the automated feature extraction extension without a real desktop. The
 * first test builds the application and workspace as proxies through
 * AutomatedFeatureExtractionTest.proxy, answering only getSidebarArea and getWorkspace. It expects
 * the opened extension to add nothing to any side bar list when there is no licence. The second
 * registers TemplateDetector and checks how the visibility setting filters the detector list, and
 * the third checks which legend file is chosen for a feature type.
 */
package com.torvibex.app.ext.automated_feature_extraction;

import com.torvibex.app.ext.automated_feature_extraction.datatype.AutomatedFeatureExtractionDataType;
import com.torvibex.app.ext.automated_feature_extraction.model.AutomatedDetector;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.resources.ResourceManager;
import com.torvibex.tool.setting.Settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The extension's licence gate, which automated detectors the list offers, and the legend files. */
class AutomatedFeatureExtractionRulesTest {

    /**
     * Serves as the extension directory of the legend test.
     */
    @TempDir
    Path dir;

    @Test
    void withoutLicenceTheExtensionAddsNoPanel() throws Exception {
        // After initialize, the extension's class name is expected among the names
        // AppExtensionManager knows, which the next line checks.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(AutomatedFeatureExtractionExtension.class.getName()));
        // A one-element array lets the workspace proxy return a side bar that is built only
        // afterwards: the side bar needs the workspace, and the workspace must answer with the
        // side bar.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        Workspace workspace = AutomatedFeatureExtractionTest.proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        Application application = AutomatedFeatureExtractionTest.proxy(Application.class, name -> name.equals("getWorkspace") ? workspace : null);
        AppExtensionManager manager = new AppExtensionManager(application);
        manager.createExtension(AutomatedFeatureExtractionExtension.class.getName(), null, "automated_feature_extraction", "ext", null, 0, null, null);
        manager.openExtensions();
        // Found under the name given at creation, so it did open, even though it added no panel.
        assertNotNull(manager.findExtension("automated_feature_extraction"));
        // No item in any of the three side bar lists: without a licence the panel is kept out.
        assertFalse(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
        manager.closeExtensions();
    }

    @Test
    void theListOffersTemplateDetectorsUnlessTheSettingLeavesThemOut() throws Exception {
        // Registers the detector of the template 2D type that the list is built from.
        DetectorManager.addDetector(TemplateDetector.class.getName());
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        String setting = "automated_feature_extraction.dropdown_list.visible";
        try {
            /* Without the setting: the template 2D detectors. */
            AutomatedDetector detector = AutomatedFeatureExtractionExtension.getAutomatedDetector(desktop, DetectorManager.FEATURETYPE_TEMPLATE_2D);
            assertNotNull(detector);
            assertEquals("template_2ds", detector.getDirectoryName());
            /* The setting lists the types shown (exact names between ';'). */
            Settings.set(setting, DetectorManager.FEATURETYPE_POLE + ";" + DetectorManager.FEATURETYPE_TEMPLATE_2D);
            assertNotNull(AutomatedFeatureExtractionExtension.getAutomatedDetector(desktop, DetectorManager.FEATURETYPE_TEMPLATE_2D));
            // With a space after ';' the second entry no longer equals the type exactly, so the
            // detector is left out and null is returned.
            Settings.set(setting, DetectorManager.FEATURETYPE_POLE + "; " + DetectorManager.FEATURETYPE_TEMPLATE_2D);
            assertNull(AutomatedFeatureExtractionExtension.getAutomatedDetector(desktop, DetectorManager.FEATURETYPE_TEMPLATE_2D));
        } finally {
            // Removed in finally so that the setting cannot leak into other tests, even when an
            // assertion fails.
            ResourceManager.getRuntimeProperties().remove(setting);
        }
    }

    @Test
    void aLegendOfTheFeatureTypeWinsOverTheGeneralOne() throws Exception {
        File extension = dir.toFile();
        // No legend exists yet, so null; the general legend is the results file name with .olg in
        // place of .ovf.
        assertNull(AutomatedFeatureExtractionDataType.getSourceLegendFile(extension, "detected_features.ovf", "pole"));
        File general = new File(extension, "detected_features.olg");
        assertTrue(general.createNewFile());
        assertEquals(general, AutomatedFeatureExtractionDataType.getSourceLegendFile(extension, "detected_features.ovf", "pole"));
        // The feature type and '_' in front of the general name make the type's own legend, which
        // then wins.
        File pole = new File(extension, "pole_detected_features.olg");
        assertTrue(pole.createNewFile());
        assertEquals(pole, AutomatedFeatureExtractionDataType.getSourceLegendFile(extension, "detected_features.ovf", "pole"));
        // The target legend is only the results file name with .olg, with no feature type
        // involved.
        assertEquals(new File(extension, "candidate_features.olg"),
                AutomatedFeatureExtractionDataType.getTargetLegendFile(extension, "candidate_features.ovf"));
    }
}
