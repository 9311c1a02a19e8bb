package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbitx.uif.application.UIFApplication;
import com.torvibex.orbitx.uif.printmanager.PrintManager;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints the 2D view as it is shown, scaled to fit the page. The print manager of the desktop
 * holds the page settings for printing layouts.
 */
public final class PrintFunction extends AbstractFunction implements ViewportFunction, ToolAction.Listener {

    /** The name of this function */
    public static final String NAME = "Print";

    private ViewportFunctionGroup group;
    private I_ViewportComponent viewportComponent;
    private ToolAction printAction;

    /**
     * Create the print function.
     * @param group - the group of the function
     * @param viewportComponent - the viewport component
     */
    public PrintFunction(ViewportFunctionGroup group, I_ViewportComponent viewportComponent) {
        this.group = group;
        this.viewportComponent = viewportComponent;
        printAction = ToolActionFactory.create("", "function.print", this);
    }

    /** Get the action that prints the view. */
    @Override
    public ToolAction getAction() {
        return printAction;
    }

    /** Get the print manager of the desktop (null when the manager has no application). */
    public PrintManager getPrintManager() {
        UIFApplication application = group.getManager().getApplication();
        if (application == null || application.getDesktop() == null) {
            return null;
        }
        return application.getDesktop().getPrintManager();
    }

    /** See {@link ViewportFunction#getGroup()} */
    @Override
    public ViewportFunctionGroup getGroup() {
        return group;
    }

    /** See {@link ViewportFunction#getName()} */
    @Override
    public String getName() {
        return NAME;
    }

    /** See {@link ViewportFunction#setEnabled(boolean)} */
    @Override
    public void setEnabled(boolean enabled) {
        printAction.setEnabled(enabled);
    }

    /** Print the view when the action is started. */
    @Override
    public void actionPerformed(ToolAction action) {
        if (action == printAction) {
            print();
        }
    }

    /** Ask the user for a printer and print the view on one page. */
    private void print() {
        final Component component = viewportComponent.getComponent();
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName(NAME);
        job.setPrintable(new Printable() {
            @Override
            public int print(java.awt.Graphics graphics, PageFormat format, int pageIndex) throws PrinterException {
                if (pageIndex > 0 || component.getWidth() <= 0 || component.getHeight() <= 0) {
                    return NO_SUCH_PAGE;
                }
                Graphics2D g = (Graphics2D) graphics;
                g.translate(format.getImageableX(), format.getImageableY());
                double scale = Math.min(format.getImageableWidth() / component.getWidth(),
                        format.getImageableHeight() / component.getHeight());
                g.scale(scale, scale);
                component.printAll(g);
                return PAGE_EXISTS;
            }
        });
        try {
            if (job.printDialog()) {
                job.print();
            }
        } catch (PrinterException e) {
            Message.printError("PrintFunction", e, "Error while printing the view");
        }
    }
}
