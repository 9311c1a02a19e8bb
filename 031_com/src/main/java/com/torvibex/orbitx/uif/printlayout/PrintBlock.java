package com.torvibex.orbitx.uif.printlayout;

import com.torvibex.orbitx.uif.printlayout.border.LineBorder;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A part of a printed page, such as a map, a title or a legend. A block draws itself in an area
 * given by the page layout; all sizes are in millimetres and the graphics draw in millimetres.
 * A named block can be found by the other blocks of its list.
 */
public abstract class PrintBlock {

    /** Millimetres per typographic point */
    public static final double MM_PER_POINT = 25.4 / 72.0;

    private String name;
    private Margins margins = new Margins(0, 0, 0, 0);
    private LineBorder border;
    /** The list holding the block (null when it is inside another block) */
    PrintBlockList list;
    /** The block holding this block (null when it is in a list) */
    PrintBlock parent;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Margins getMargins() {
        return margins;
    }

    public void setMargins(Margins margins) {
        this.margins = (margins == null) ? new Margins(0, 0, 0, 0) : margins;
    }

    /** Set the line drawn along the edges (null for none). */
    public void setBorder(LineBorder border) {
        this.border = border;
    }

    /** Get the height the block needs for a width, margins included. */
    public double getPreferredHeight(double width) {
        return margins.getTop() + margins.getBottom() + getContentHeight(width - margins.getLeft() - margins.getRight());
    }

    /** Get the height the content needs for a width. */
    protected abstract double getContentHeight(double width);

    /**
     * Draw the block: its border along the area, its content inside the margins.
     *
     * @param g the graphics, drawing in millimetres
     * @param area the area of the block in millimetres
     * @param forPreview true when drawn on screen, where a lower resolution will do
     */
    public void render(Graphics2D g, Rectangle2D area, boolean forPreview) throws Exception {
        if (border != null) {
            border.paint(g, area);
        }
        Rectangle2D inner = margins.shrink(area);
        if (inner.getWidth() <= 0 || inner.getHeight() <= 0) {
            return;
        }
        Graphics2D content = (Graphics2D) g.create();
        try {
            content.clip(inner);
            renderContent(content, inner, forPreview);
        } finally {
            content.dispose();
        }
    }

    /** Draw the content in the area inside the margins. */
    protected abstract void renderContent(Graphics2D g, Rectangle2D area, boolean forPreview) throws Exception;

    /** Find a block by name among the blocks of the list holding this block (null when none). */
    protected PrintBlock findBlock(String blockName) {
        if (list != null) {
            return list.find(blockName);
        }
        return (parent != null) ? parent.findBlock(blockName) : null;
    }

    /** Make this block the holder of a block drawn inside it, so that it finds the blocks of this list. */
    protected final void adopt(PrintBlock child) {
        child.parent = this;
    }

    /** Get a font scaled to draw in millimetres. */
    protected static Font toMillimetres(Font font) {
        return font.deriveFont((float) (font.getSize2D() * MM_PER_POINT));
    }

}
