package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Makes a construction point at a longitude and latitude (WGS 84) typed by the user, placed in
 * the coordinate system of the view.
 */
public final class XYPointFunction extends ConstructionFunction {

    /** The code of the coordinate system of typed positions. */
    static final String WGS84 = "4326";

    /**
     * @param group the group of the function
     */
    public XYPointFunction(ConstructionFunctionGroup group) {
        super(group, "XYPoint", "point.xy", "Point at longitude/latitude",
                "Make a construction point at a typed longitude and latitude", 0);
    }

    @Override
    protected void perform(List<Point2D.Double> clicked) throws Exception {
        double[] typed = XYViewPointFunction.askXY(group,
                Settings.getLanguage("interactive.constructioneditor.point.xy.prompt", "Longitude and latitude (WGS 84)"));
        if (typed == null) {
            return;
        }
        Coordinate c = new Coord2dDouble(typed[0], typed[1]);
        String viewCRS = group.getViewport().getViewDefinition().getCRS();
        CRSTransform transform = CRSTransform.isNeeded(WGS84, viewCRS);
        if (transform != null) {
            c = transform.transform(c);
            if (c == null) {
                Message.printWarning(getName(), "The position cannot be placed in the coordinate system of the view");
                return;
            }
        }
        addPoint(c.getX(), c.getY());
    }
}
