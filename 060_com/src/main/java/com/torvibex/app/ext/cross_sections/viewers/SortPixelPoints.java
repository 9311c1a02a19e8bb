package com.torvibex.app.ext.cross_sections.viewers;

import com.torvibex.app.ext.cross_sections.tab.models.PixelPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Orders pixel points by ascending length along the section. The constructor sorts the given list
 * in place.
 */
public class SortPixelPoints implements Comparator<PixelPoint> {
    private ArrayList<PixelPoint> pixelPoints;

    public SortPixelPoints(ArrayList<PixelPoint> pixelPoints) {
        this.pixelPoints = pixelPoints;
        // The list is sorted in place; getSortList returns that same list object.
        Collections.sort(pixelPoints, this);
    }
    /**
     * get the sort list of received data
     * @return the sort list received data
     */
    public ArrayList<PixelPoint> getSortList() {
        return pixelPoints;
    }
    /**
     * compare the two received PixelPoints by their x length
     * @return -1 if pixelPoint1 < pixelPoint2, 1 if greater, else 0
     */
    @Override
    public int compare(PixelPoint pixelPoint1, PixelPoint pixelPoint2) {
        // A null argument fails instanceof and compares as equal. A NaN length also compares equal
        // to every point.
        if(pixelPoint1 instanceof PixelPoint == true &&
                pixelPoint2 instanceof PixelPoint == true) {
            PixelPoint pp1 = pixelPoint1;
            PixelPoint pp2 = pixelPoint2;
            double X1 = pp1.getXLength();
            double X2 = pp2.getXLength();
            if(X1 > X2) {
                return 1;
            } else if(X1 < X2) {
                return -1;
            }
        }
        return 0;
    }
}
