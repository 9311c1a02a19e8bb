package com.torvibex.app.ext.feature_detection.cross_sections;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.spatial.area.Areas;

import java.util.List;

public class ProfileComparison {

    /**
     * Sets the area of the profile and its difference to the reference area;
     * the reference area is loaded once from the comparison path and kept in the parameters.
     */
    protected static void compare(CrossSectionProfile crossSectionProfile, CrossSectionsDetector detector) {

        String profilePath = detector.params._profileComparisonPath;

        // load area from reference shape, in case it was previously loaded, use it directly
        Double rArea = detector.params.referenceArea;
        // The reference area is cached in the parameters, so the file is read only until one load
        // succeeds. A failed or empty load caches nothing and leaves the profile's area fields
        // unset.
        if (rArea == null && profilePath != null) {
            try {
                DataSetCRS.getResourceCRS(null);
            } catch (Exception e) {
            }
            List<SpatialArea> referenceAreas = null;
            try {
                // Exceptions are swallowed, so a failed load ends the same way as an empty result.
                referenceAreas = FileUtils.getAreas(CrossSectionsDetector.MODULE, profilePath);
            } catch (Exception e) {
            }
            if (referenceAreas == null || referenceAreas.isEmpty()) {
                return;
            }
            // area of the first reference shape
            rArea = Areas.calculateSurfaceArea(referenceAreas.get(0).getPath());
            detector.params.referenceArea = rArea;
        }
        if (rArea == null) {
            return;
        }
        double referenceArea = rArea;

        // calculate surface area
        double area = Areas.calculateSurfaceArea(SPath.fromPart(SPart.fromCoordinates(crossSectionProfile.getCoordinatesProfilePlane(), true)));
        crossSectionProfile.setArea(area);
        // Signed difference: positive when the profile is larger, for example 12.5 - 10.0 = 2.5.
        crossSectionProfile.setRelativeArea(area - referenceArea);
    }

}
