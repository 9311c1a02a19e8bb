package com.torvibex.orbitx.uif.printmanager;

import java.awt.geom.Rectangle2D;
import java.util.LinkedHashMap;

/**
 * The page of a print: its size and the named areas where print blocks are placed, all in
 * millimetres from the top left corner of the page.
 */
public final class PageManager {

    private double pageWidth = 210;
    private double pageHeight = 297;
    private final LinkedHashMap<String, Rectangle2D> regions = new LinkedHashMap<String, Rectangle2D>();

    public double getPageWidth() {
        return pageWidth;
    }

    public double getPageHeight() {
        return pageHeight;
    }

    /** Set the size of the page in millimetres. */
    public void setPageSize(double width, double height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("PageManager : Invalid page size " + width + " x " + height);
        }
        pageWidth = width;
        pageHeight = height;
    }

    /** Return true if the page is higher than wide. */
    public boolean isPortrait() {
        return pageHeight >= pageWidth;
    }

    /** Place the block of a name in an area of the page. */
    public void setRegion(String name, Rectangle2D area) {
        regions.put(name, area);
    }

    /** Get the area of the block of a name (null when it is not placed). */
    public Rectangle2D getRegion(String name) {
        return regions.get(name);
    }

    /** Make another page the same as this one. */
    public void copyTo(PageManager target) {
        target.pageWidth = pageWidth;
        target.pageHeight = pageHeight;
        target.regions.clear();
        for (String name : regions.keySet()) {
            target.regions.put(name, (Rectangle2D) regions.get(name).clone());
        }
    }

}
