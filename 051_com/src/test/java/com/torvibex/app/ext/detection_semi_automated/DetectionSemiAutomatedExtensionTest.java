package com.torvibex.app.ext.detection_semi_automated;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.DetectorManager;
import com.torvibex.tool.extension.ExtensionManager;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The semi-automated detection extension joins the program through its registration; it is a
 * licensed module (289): with no licence it is created and opened but turns nothing on and leaves
 * the measure and detection tools of the desktop alone.
 */
class DetectionSemiAutomatedExtensionTest {

    @Test
    void opensBehindItsLicence() throws Exception {
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames())
                .contains(DetectionSemiAutomatedExtension.class.getName()));

        /* The application records what the extension asks of it. */
        List<String> asked = new ArrayList<>();
        Application application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Application.class}, (proxy, method, args) -> {
                    asked.add(method.getName());
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        AppExtensionManager manager = new AppExtensionManager(application);
        DetectionSemiAutomatedExtension extension = (DetectionSemiAutomatedExtension) manager.createExtension(
                DetectionSemiAutomatedExtension.class.getName(), null, "detection_semi_automated", null, null, 0, null, null);
        manager.openExtensions();

        /* Opened, yet without a licence nothing is switched on and the desktop is not asked for. */
        assertNotNull(manager.findExtension("detection_semi_automated"));
        assertEquals("detection_semi_automated", extension.getExtensionName());
        assertNull(DetectorManager.getSemiAutomatedLicenseRequest());
        assertFalse(DetectorManager.CAN_USE_SEMI_AUTOMATED);
        assertFalse(DetectorManager.isSemiAutomatedAvailable());
        assertFalse(asked.contains("getDesktop"));
        assertNull(extension.doAction("any"));
        manager.closeExtensions();
    }
}
