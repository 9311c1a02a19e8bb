package com.torvibex.orbitx.uif.printsystem;

import com.torvibex.orbitx.uif.printlayout.PrintBlock;
import com.torvibex.orbitx.uif.printmanager.PageManager;
import com.torvibex.tool.message.Message;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * A print job: one page block printed on a printer the user chooses, on paper of the page size.
 */
public final class JobManager implements Printable {

    /** Points per millimetre */
    private static final double POINTS_PER_MM = 72.0 / 25.4;

    private final PageManager page;
    private PrintBlock pageBlock;

    /**
     * @param page the size of the page printed
     */
    public JobManager(PageManager page) {
        this.page = page;
    }

    /**
     * Print a page block after the user chose a printer.
     *
     * @param pageBlock the block of the whole page
     * @param jobName the name of the job
     * @return true if the page was sent to the printer, false when the user cancelled
     */
    public boolean print(PrintBlock pageBlock, String jobName) throws PrinterException {
        this.pageBlock = pageBlock;
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName(jobName);

        /* Paper of the page size; the page is drawn in landscape when wider than high. */
        PageFormat format = job.defaultPage();
        Paper paper = new Paper();
        double shortSide = Math.min(page.getPageWidth(), page.getPageHeight()) * POINTS_PER_MM;
        double longSide = Math.max(page.getPageWidth(), page.getPageHeight()) * POINTS_PER_MM;
        paper.setSize(shortSide, longSide);
        paper.setImageableArea(0, 0, shortSide, longSide);
        format.setPaper(paper);
        format.setOrientation(page.isPortrait() ? PageFormat.PORTRAIT : PageFormat.LANDSCAPE);
        job.setPrintable(this, job.validatePage(format));

        if (!job.printDialog()) {
            return false;
        }
        Message.print("JobManager", "Printing '" + jobName + "'");
        job.print();
        return true;
    }

    /** Draw the page, fitted in the printable area of the paper. */
    @Override
    public int print(Graphics graphics, PageFormat format, int pageIndex) throws PrinterException {
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g = (Graphics2D) graphics;
        g.translate(format.getImageableX(), format.getImageableY());
        double scale = Math.min(format.getImageableWidth() / (page.getPageWidth() * POINTS_PER_MM),
                format.getImageableHeight() / (page.getPageHeight() * POINTS_PER_MM)) * POINTS_PER_MM;
        g.scale(scale, scale);
        try {
            pageBlock.render(g, new Rectangle2D.Double(0, 0, page.getPageWidth(), page.getPageHeight()), false);
        } catch (Exception e) {
            throw new PrinterException("JobManager : " + e.getMessage());
        }
        return PAGE_EXISTS;
    }

}
