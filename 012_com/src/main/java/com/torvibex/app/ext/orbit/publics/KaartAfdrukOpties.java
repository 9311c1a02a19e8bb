/*
 * Wraps a ViewportPrintBlockControlPanel for the given PrintManager in a BorderLayout panel that
 * callers embed through getComponent. The constructor builds both once, and prepareForPrint
 * reloads the control panel with a main and an overview print block before each print.
 */
package com.torvibex.app.ext.orbit.publics;

import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.printlayout.content.ViewportPrintBlock;
import com.torvibex.orbitx.uif.printlayout.content.ViewportPrintBlockControlPanel;
import com.torvibex.orbitx.uif.printmanager.PrintManager;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public final class KaartAfdrukOpties  {

    private ViewportPrintBlockControlPanel viewportControlPanel;
    private JPanel panel;
    private I_ViewportOverlay[] overlays;


    /**
     * Spawns a new KaartAfdrukOpties
     */
    public KaartAfdrukOpties(PrintManager printManager) {
        this.viewportControlPanel = new ViewportPrintBlockControlPanel(printManager);

        this.panel = OrbitComponents.createPanel(new BorderLayout());
        // The control panel's component fills the center, so the returned panel shows only that
        // control panel.
        panel.add(viewportControlPanel.getComponent(), BorderLayout.CENTER);

    }
   
    public final ViewportPrintBlockControlPanel getViewportControlPanel() {
        return viewportControlPanel;
    }


    public final JComponent getComponent() {
        return panel;
    }


    public final void prepareForPrint(
            ViewportPrintBlock vpMain,
            ViewportPrintBlock vpOverview,
            I_ViewportOverlay[] overlays) {

        // Clearing first means repeated calls replace the previous pair of views instead of piling
        // them up; the main view is always added before the overview.
        viewportControlPanel.clearViews();
        viewportControlPanel.addView(vpMain);
        viewportControlPanel.addView(vpOverview);


        this.overlays = overlays;
    }


}
