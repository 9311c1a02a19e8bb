/*
 * Holds a named point cloud's path and its CRS-tagged bounding box, and derives a normalized CRS
 * code from that box. checkCRS reads the box's CRS, stores it as the original, and may rewrite it
 * into crs while setting converted. getCRS returns the rewritten code only after checkCRS has set
 * converted; otherwise it asks the bounding box. getOriginalCRS stays null until checkCRS has run.
 */
package com.torvibex.detection.insight.scene.model;

import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;

public final class ScenePointCloud {

    private String name;
    private String path;
    private CRSSpatialBounds boundingBox;
    private boolean converted;
    private String originalCRS;
    private String crs;

    public ScenePointCloud(String name, String path, CRSSpatialBounds boundingBox) {
        this.name = name;
        this.path = path;
        this.boundingBox = boundingBox;
    }

    public final String getName() {
        return name;
    }

    public final String getPath() {
        return path;
    }

    /**************/
    /* PART - CRS */
    /**************/

    public final String getCRS() {
        if (converted) {
            return crs;
        } else {
            return boundingBox.getCRS();
        }
    }

    public final CRSSpatialBounds getBoundingBoxCRS() {
        return boundingBox;
    }

    /**
     * Each call starts with converted reset to false. The first '+' and everything after it is
     * dropped. If the remaining text parses as an int strictly between 3000000 and 4000000,
     * 3000000 is subtracted. For example "3001234+567" becomes "3001234" and then "1234". "ABC+1"
     * stays "ABC", and a plain "1234" is left unconverted.
     */
    public final void checkCRS() {
        converted = false;
        originalCRS = boundingBox.getCRS();
        if (originalCRS.contains("+")) {
            crs = originalCRS.substring(0, originalCRS.indexOf("+"));
            converted = true;
        }
        String c = originalCRS;
        if (converted) {
            c = crs;
        }
        try {
            int i = Integer.parseInt(c);
            if ((i > 3000000) && (i < 4000000)) {
                crs = "" + (i - 3000000);
                converted = true;
            }
        } catch (Exception ex) {
            // no problem - simply not an int
        }
    }

    public final boolean isCRSConverted() {
        return converted;
    }

    public final String getOriginalCRS() {
        return originalCRS;
    }
}
