package com.torvibex.orbitx.uif.crschooser;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

/**
 * Helpers for coordinate reference systems in the user interface.
 */
public final class CRSUtil {

    private CRSUtil() {
    }

    /**
     * Describe a CRS for the user: "code - name", the code alone when it is unknown, or a
     * "none" text when there is no CRS.
     */
    public static String describeCRS(String code) {
        if (code == null || code.trim().length() == 0) {
            return Settings.getLanguage("uif.crschooser.none", "(none)");
        }
        CRS crs = CRS.findCRS(code);
        if (crs == null) {
            return code;
        }
        return code + " - " + crs.getName();
    }

    /**
     * Change the CRS of the map of a viewport. The view centre is converted to the new CRS, so
     * the map keeps showing the same place, and the viewport is drawn again. Nothing happens when
     * the new CRS is empty or the same as the old one.
     *
     * @param viewportComponent the viewport
     * @param oldCRS the CRS of the map now (may be null)
     * @param newCRS the new CRS
     */
    public static void setMapCRS(I_ViewportComponent viewportComponent, String oldCRS, String newCRS) {
        if (newCRS == null || newCRS.trim().length() == 0 || newCRS.equals(oldCRS)) {
            return;
        }
        ViewDefinition view = viewportComponent.getViewport().getViewDefinition();
        if (oldCRS != null && oldCRS.trim().length() > 0) {
            try {
                Coordinate center = CRSTransform.transformCoordinate(view.getOrigin(), oldCRS, newCRS);
                view.setOrigin(center.getX(), center.getY());
            } catch (RuntimeException e) {
                Message.printError("CRSUtil", e, "Unable to move the map centre from CRS " + oldCRS + " to " + newCRS);
            }
        }
        view.setCRS(newCRS);
        viewportComponent.getViewport().setViewDefinition(view);
        Message.print("CRSUtil", "The map CRS is now " + describeCRS(newCRS));
        viewportComponent.render(true);
    }

}
