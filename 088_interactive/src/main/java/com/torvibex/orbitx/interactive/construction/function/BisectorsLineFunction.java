package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbitx.interactive.construction.util.ConstructionLineUtil;
import com.torvibex.tool.message.Message;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the bisectors of the selected construction line and a clicked construction line: the
 * two lines halving the angles where they cross, or the middle line of two parallel lines.
 */
public final class BisectorsLineFunction extends ConstructionFunction {

    /**
     * @param group the group of the function
     */
    public BisectorsLineFunction(ConstructionFunctionGroup group) {
        super(group, "BisectorsLine", "line.bisectors", "Bisectors",
                "Make the bisectors of the selected construction line and another one", 1);
    }

    @Override
    protected void perform(List<Point2D.Double> clicked) {
        OLine2D selected = selectedLine();
        if (selected == null) {
            return;
        }
        /* The other line: the construction line nearest to the click. */
        OPoint2D p = new OPoint2D(clicked.get(0).x, clicked.get(0).y, false);
        OLine2D other = null;
        double bestDistance = Double.MAX_VALUE;
        ObjectReference selectedRef = group.getSelectedLine();
        for (int i = 0; i < dataSet().getSizeLines(); i++) {
            if (dataSet().getLine(i).getObjectId() == selectedRef.getObjectId()) {
                continue;
            }
            OLine2D line = ConstructionLineUtil.toLine(dataSet().getLine(i));
            double d = line.getProjectionPoint(p).getDistance(p);
            if (d < bestDistance) {
                bestDistance = d;
                other = line;
            }
        }
        if (other == null || bestDistance > pixels(2 * group.getPreferences().getSnapProximity())) {
            Message.printWarning(getName(), "Click on another construction line");
            return;
        }
        for (OLine2D bisector : bisectors(selected, other)) {
            addLine(bisector);
        }
    }

    /** @return the two bisectors of crossing lines, or the middle line of parallel ones */
    static List<OLine2D> bisectors(OLine2D a, OLine2D b) {
        List<OLine2D> result = new ArrayList<OLine2D>();
        OPoint2D cross = a.getIntersectionPoint(b);
        OPoint2D da = a.getDirection();
        OPoint2D db = b.getDirection();
        if (cross == null) {
            OPoint2D foot = b.getProjectionPoint(a.getPoint0());
            double mx = (a.getPoint0().getX() + foot.getX()) / 2, my = (a.getPoint0().getY() + foot.getY()) / 2;
            result.add(OLine2D.fromXY(mx, my, mx + da.getX(), my + da.getY()));
            return result;
        }
        result.add(OLine2D.fromXY(cross.getX(), cross.getY(), cross.getX() + da.getX() + db.getX(), cross.getY() + da.getY() + db.getY()));
        result.add(OLine2D.fromXY(cross.getX(), cross.getY(), cross.getX() + da.getX() - db.getX(), cross.getY() + da.getY() - db.getY()));
        return result;
    }
}
