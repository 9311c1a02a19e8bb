/*
 * Fills a container with toolbar buttons for six functions of the standard function group that the
 * viewport's function manager holds. Each function's action creates a button, which then gets zero
 * margins and centred vertical alignment before it is added.
 */
package com.torvibex.app.tool.scanviewer;

import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;

import java.awt.Container;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

class ActionCenter {

    private ScanViewer viewer;
    private ViewportFunctionManager functionManager;

    ActionCenter(ScanViewer viewer, ViewportFunctionManager functionManager) {
        this.viewer = viewer;
        this.functionManager = functionManager;
    }

    private static void addButton(Container container, AbstractButton button) {
        button.setMargin(new Insets(0,0,0,0));
        // Centred vertical alignment lines the buttons up on one axis when the container lays them
        // out in a row.
        button.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        container.add(button);
    }

    final void addToolButtons(Container container) {
        // The cast throws ClassCastException if the group registered under this name is not a
        // StandardFunctionGroup.
        StandardFunctionGroup sfg = (StandardFunctionGroup) functionManager.findFunctionGroup("StandardFunctionGroup");
        // The buttons are added in this fixed order, which sets their order in the container.
        addButton(container, sfg.getPrintFunction().getAction().createButton(false, true, true));
        addButton(container, sfg.getPanFunction().getAction().createButton(false, true, true));
        addButton(container, sfg.getZoomInFunction().getAction().createButton(false, true, true));
        addButton(container, sfg.getZoomOutFunction().getAction().createButton(false, true, true));
        addButton(container, sfg.getZoomDataSetFunction().getAction().createButton(false, true, true));
        addButton(container, sfg.getBackgroundColorFunction().getAction().createButton(false, true, true));
    }
}
