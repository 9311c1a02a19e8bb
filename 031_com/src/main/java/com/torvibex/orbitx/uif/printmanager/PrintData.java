package com.torvibex.orbitx.uif.printmanager;

import com.torvibex.orbitx.uif.printlayout.PrintBlock;
import com.torvibex.orbitx.uif.printlayout.PrintBlockList;
import com.torvibex.orbitx.uif.printlayout.content.ViewportPrintBlock;
import com.torvibex.orbitx.uif.printmanager.layout.DynamicTemplate;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * A print to make: the template of the page, and the blocks for a portrait and a landscape page.
 * The page block places the blocks in the areas of the template with the same names.
 */
public final class PrintData {

    private final String name;
    private final DynamicTemplate template;
    private final PrintBlockList portraitBlocks;
    private final PrintBlockList landscapeBlocks;
    private final boolean followTemplate;
    private JComponent controlPanel;

    /**
     * @param name the name of the print (the print job name)
     * @param template the template of the page
     * @param portraitBlocks the blocks for a portrait page
     * @param landscapeBlocks the blocks for a landscape page
     * @param followTemplate true to take the blocks matching the orientation of the template,
     *        false to always take the portrait blocks
     */
    public PrintData(String name, DynamicTemplate template, PrintBlockList portraitBlocks,
            PrintBlockList landscapeBlocks, boolean followTemplate) {
        this.name = name;
        this.template = template;
        this.portraitBlocks = portraitBlocks;
        this.landscapeBlocks = landscapeBlocks;
        this.followTemplate = followTemplate;
    }

    public String getName() {
        return name;
    }

    public DynamicTemplate getTemplate() {
        return template;
    }

    /** Set the panel adjusting the print, shown beside its preview. */
    public void setControlPanel(JComponent controlPanel) {
        this.controlPanel = controlPanel;
    }

    public JComponent getControlPanel() {
        return controlPanel;
    }

    /** Get the blocks printed: those matching the page orientation. */
    private PrintBlockList getTargetBlocks() {
        boolean portrait = !followTemplate || template.getPageManager().isPortrait();
        return portrait ? portraitBlocks : landscapeBlocks;
    }

    /** Get the block of the whole page, drawn over the page area. */
    public PrintBlock getTargetPreviewPrintBlock() {
        return new PageBlock(template.getPageManager(), getTargetBlocks());
    }

    /**
     * The page: each block in the area of its name. The maps are drawn first, so that the scale
     * texts and bars show the scale they were drawn at.
     */
    private static final class PageBlock extends PrintBlock {

        private final PageManager page;
        private final PrintBlockList blocks;

        PageBlock(PageManager page, PrintBlockList blocks) {
            this.page = page;
            this.blocks = blocks;
        }

        @Override
        protected double getContentHeight(double width) {
            return width * page.getPageHeight() / page.getPageWidth();
        }

        @Override
        protected void renderContent(Graphics2D g, Rectangle2D area, boolean forPreview) throws Exception {
            double sx = area.getWidth() / page.getPageWidth();
            double sy = area.getHeight() / page.getPageHeight();
            ArrayList<PrintBlock> ordered = new ArrayList<PrintBlock>();
            for (int i = 0; i < blocks.size(); i++) {
                if (blocks.get(i) instanceof ViewportPrintBlock) {
                    ordered.add(blocks.get(i));
                }
            }
            for (int i = 0; i < blocks.size(); i++) {
                if (!(blocks.get(i) instanceof ViewportPrintBlock)) {
                    ordered.add(blocks.get(i));
                }
            }
            for (PrintBlock block : ordered) {
                Rectangle2D region = page.getRegion(block.getName());
                if (region == null) {
                    continue;
                }
                block.render(g, new Rectangle2D.Double(area.getX() + region.getX() * sx, area.getY() + region.getY() * sy,
                        region.getWidth() * sx, region.getHeight() * sy), forPreview);
            }
        }
    }

}
