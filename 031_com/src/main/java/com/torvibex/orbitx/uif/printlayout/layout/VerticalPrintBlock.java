/*
 * Stacks child blocks from top to bottom. The preferred height is the sum of the children's
 * preferred heights at the given width. When rendering, each child gets its preferred height at
 * the area width, cut to what is left of the area.
 */
package com.torvibex.orbitx.uif.printlayout.layout;

import com.torvibex.orbitx.uif.printlayout.PrintBlock;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Blocks drawn one below the other, each as high as it needs.
 */
public final class VerticalPrintBlock extends PrintBlock {

    private final ArrayList<PrintBlock> children = new ArrayList<PrintBlock>();

    /** Add a block below the others. */
    public void add(PrintBlock block) {
        adopt(block);
        children.add(block);
    }

    @Override
    protected double getContentHeight(double width) {
        double height = 0;
        for (PrintBlock child : children) {
            height += child.getPreferredHeight(width);
        }
        return height;
    }

    @Override
    protected void renderContent(Graphics2D g, Rectangle2D area, boolean forPreview) throws Exception {
        double y = area.getY();
        for (PrintBlock child : children) {
            // The height is cut to what remains of the area. For example, in an area 50 high with
            // children preferring 30 each, the first child gets 30 and the second gets the
            // remaining 20. A third child would get 0, which stops the loop.
            double height = Math.min(child.getPreferredHeight(area.getWidth()), area.getMaxY() - y);
            if (height <= 0) {
                break;
            }
            child.render(g, new Rectangle2D.Double(area.getX(), y, area.getWidth(), height), forPreview);
            y += height;
        }
    }

}
