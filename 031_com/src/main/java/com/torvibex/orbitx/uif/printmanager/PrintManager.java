package com.torvibex.orbitx.uif.printmanager;

import com.torvibex.orbitx.uif.printsystem.JobManager;

/**
 * The page settings used to print layouts, and the printing of a layout on them.
 */
public final class PrintManager {

    private final PageManager pageManager = new PageManager();

    /** Get the page settings prints are made with; a template copies its page into them. */
    public PageManager getPageManager() {
        return pageManager;
    }

    /**
     * Print the page of a print data on a printer the user chooses, with the page settings of
     * this manager.
     *
     * @return true if the page was sent to the printer
     */
    public boolean print(PrintData printData) throws Exception {
        return new JobManager(pageManager).print(printData.getTargetPreviewPrintBlock(), printData.getName());
    }

}
