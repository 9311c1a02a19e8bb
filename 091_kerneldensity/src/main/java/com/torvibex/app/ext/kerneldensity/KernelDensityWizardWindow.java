package com.torvibex.app.ext.kerneldensity;

import com.torvibex.app.framework.Application;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.tool.setting.Settings;

import java.awt.BorderLayout;
import java.awt.Frame;

/**
 * The window of the kernel density wizard, owned by the application frame.
 */
public class KernelDensityWizardWindow {

    private final ChildWindow window;
    private final KernelDensityWizard wizard;

    /**
     * Create the window and its wizard (not shown).
     *
     * @param frame       the application frame (null for the default frame)
     * @param dataSetList the dataset list of the application (may be null)
     * @param application the application
     * @throws Exception when the wizard cannot be made
     */
    public KernelDensityWizardWindow(Frame frame, DataSetList dataSetList, Application application) throws Exception {
        window = new ChildWindow(frame, Settings.getLanguage("kerneldensity.window.title", "Kernel Density"));
        wizard = new KernelDensityWizard(window, false, dataSetList, application);
        window.getContentPane().setLayout(new BorderLayout());
        window.getContentPane().add(wizard.getComponent(), BorderLayout.CENTER);
        window.setSize(720, 480);
        window.setLocationRelativeTo(frame);
    }

    /**
     * @return the wizard of the window
     */
    public KernelDensityWizard getKernelDensityWizard() {
        return wizard;
    }

    /**
     * @return the window
     */
    public ChildWindow getWindow() {
        return window;
    }
}
