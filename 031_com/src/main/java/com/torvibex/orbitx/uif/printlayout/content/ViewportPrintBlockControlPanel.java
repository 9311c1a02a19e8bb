package com.torvibex.orbitx.uif.printlayout.content;

import com.torvibex.orbitx.uif.printmanager.PrintManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Adjusts the maps of a print before printing: the scale they are printed at (left as it is, the
 * maps keep the scale of the viewport or the area they were fitted to). The page size of the print manager is shown.
 */
public final class ViewportPrintBlockControlPanel {

    private final PrintManager printManager;
    private final ArrayList<ViewportPrintBlock> views = new ArrayList<ViewportPrintBlock>();
    private final JPanel panel;
    private final JTextField scaleField;
    private final JLabel pageLabel;
    /** The scale text filled in from the maps; the maps change only when the user changed it */
    private String initialScaleText = "";

    /**
     * @param printManager the print manager whose page is printed on
     */
    public ViewportPrintBlockControlPanel(PrintManager printManager) {
        this.printManager = printManager;
        scaleField = OrbitComponents.createTextField(8);
        scaleField.setToolTipText(Settings.getLanguage("uif.printlayout.control.scale.tooltip",
                "The scale number of the printed map; empty keeps the scale of the map view."));
        pageLabel = OrbitComponents.createLabel("");
        panel = OrbitComponents.createPanel(new TableLayout(2));
        panel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.printlayout.control.scale", "Scale") + " 1 : "));
        panel.add(scaleField);
        panel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.printlayout.control.page", "Page") + " : "));
        panel.add(pageLabel);
        updatePageLabel();
    }

    public JComponent getComponent() {
        return panel;
    }

    /** Add a map adjusted by the panel; the scale field starts with its scale. */
    public void addView(ViewportPrintBlock view) {
        views.add(view);
        if (scaleField.getText().trim().length() == 0 && view.getPrintView().getScale() > 0) {
            initialScaleText = Numbers.doubleToString(1.0 / view.getPrintView().getScale(), 0);
            scaleField.setText(initialScaleText);
        }
    }

    /** Remove the maps and empty the scale field. */
    public void clearViews() {
        views.clear();
        initialScaleText = "";
        scaleField.setText("");
    }

    /**
     * Give the maps the scale entered. A field left as filled in, empty or invalid leaves them as
     * they are (a map fitted to an area stays fitted).
     */
    public void preparePrint() {
        updatePageLabel();
        String text = scaleField.getText().trim();
        if (text.equals(initialScaleText)) {
            return;
        }
        double number = Numbers.getDouble(text, -1);
        if (number <= 0) {
            return;
        }
        for (ViewportPrintBlock view : views) {
            view.getPrintView().setScale(1.0 / number);
        }
    }

    private void updatePageLabel() {
        pageLabel.setText(Numbers.doubleToString(printManager.getPageManager().getPageWidth(), 0) + " x "
                + Numbers.doubleToString(printManager.getPageManager().getPageHeight(), 0) + " mm");
    }

}
