/*
 * Checks that the part's three extensions are found through Java's ServiceLoader, as the program
 * finds them. Registering them must make the ground and ridge detectors and the DEM creator
 * findable by type, and unregistering must make lookups return null again.
 */
package com.torvibex.app.ext.feature_detection;

import com.torvibex.app.ext.feature_detection.detection.CreatorExtension;
import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.app.ext.feature_detection.ground.GroundDetector;
import com.torvibex.app.ext.feature_detection.insight_detectors.DetectorInsightExtension;
import com.torvibex.app.ext.feature_detection.ridges.RidgeDetector;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.creator.CreatorManager;
import com.torvibex.tool.extension.Extension;

import org.junit.jupiter.api.Test;

import java.util.ServiceLoader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The part's extensions, found as the program finds them (service declarations), register the
 * detectors and creators with their managers by type, and take them away again.
 */
class ExtensionsTest {

    @Test
    void theDetectorsAndCreatorsAreRegisteredAndRemoved() throws Exception {
        int found = 0;
        // ServiceLoader yields every declared Extension; only this part's three are registered,
        // and the count of 3 fails if a service declaration is lost.
        for (Extension extension : ServiceLoader.load(Extension.class))
            if (extension instanceof DetectorExtension || extension instanceof CreatorExtension || extension instanceof DetectorInsightExtension) {
                extension.register();
                found++;
            }
        assertEquals(3, found);
        assertInstanceOf(GroundDetector.class, DetectorManager.findDetector(DetectorManager.FEATURETYPE_GROUND));
        // The ridge detector is looked up by feature type together with the mode "semi_automated".
        assertInstanceOf(RidgeDetector.class, DetectorManager.findDetector(DetectorManager.FEATURETYPE_RIDGE, "semi_automated"));
        assertEquals("dem", CreatorManager.findCreator(CreatorManager.TYPE_DEM).getType());

        // Fresh instances unregister; the null checks below show that removal does not need the
        // instances that registered.
        new DetectorExtension().unregister();
        new CreatorExtension().unregister();
        new DetectorInsightExtension().unregister();
        assertNull(DetectorManager.findDetector(DetectorManager.FEATURETYPE_GROUND));
        assertNull(CreatorManager.findCreator(CreatorManager.TYPE_DEM));
    }
}
