/*
 * Builds the compare extension's sidebar content and passes its Done button on to the extension.
 * The constructor makes a ComparePanel tied to the application's data set list. It then stacks
 * that panel's right data set list above its sidebar panel and a row holding the Done button. The
 * extension reads getComponent for its sidebar panel and getViewPanel for the view it swaps in. It
 * calls showArea before that swap and gets changePanels(true) when Done is pressed.
 */
package com.torvibex.app.ext.compare.control;

import com.torvibex.app.ext.compare.CompareExtension;
import com.torvibex.app.ext.compare.panel.ComparePanel;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.datasetlist.state.DataSetListState;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public final class ControlCenter implements ActionListener {

    private CompareExtension extension;
    private JPanel panel;
    private ComparePanel comparePanel;
    private JButton closeButton;

    /**
     * The extension must already return its application from getApplication, since
     * createComparePanel reads it; CompareExtension sets its application field before it builds
     * this object.
     */
    public ControlCenter(CompareExtension extension) {
        this.extension = extension;
        // The compare panel is built first because the layout below takes its sidebar panel and
        // its right data set list.
        createComparePanel();
        closeButton = OrbitComponents.createButton(Settings.getLanguage("ext.compare.button.close", "Done"));
        closeButton.addActionListener(this);
        JPanel panel1 = OrbitComponents.createPanel(new FlowLayout());
        panel1.add(closeButton);
        JPanel panel2 = OrbitComponents.createPanel(new BorderLayout());
        panel2.add(comparePanel.getSideBarPanel(), BorderLayout.CENTER);
        panel2.add(panel1, BorderLayout.SOUTH);
        JPanel panel3 = OrbitComponents.createPanel(new BorderLayout());
        panel3.add(comparePanel.getDataSetListRight(), BorderLayout.CENTER);
        panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
        //put the panel.
        panel.add(panel3, VerticalLayout.place(0, 0.5f, true, true));
        panel.add(panel2, VerticalLayout.place(5, 0.5f, true, false));

    }

    public Application getApplication() {
        return extension.getApplication();
    }

    public JComponent getComponent() {
        return panel;
    }

    public JPanel getViewPanel() {
        return comparePanel.getViewPanel();
    }

    /**
     * Show an area (of the map) in the compare views.
     *
     * @param viewDefinition The view whose area is shown.
     */
    public void showArea(ViewDefinition viewDefinition) {
        comparePanel.showArea(viewDefinition);
    }

    /**
     * Exceptions thrown while building the panel or its list state are logged and not rethrown, so
     * the constructor carries on.
     */
    private void createComparePanel() {
        try {
            comparePanel = new ComparePanel(getApplication());
            comparePanel.setListState(new DataSetListState(getApplication().getDesktop().getDataSetList(), "state snapshot"));
        } catch (Exception e) {
            Message.printError("ControlCenter", e, "Error while create compare panel");
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Identity check against the Done button, the only component this listener is added to; a
        // click asks the extension to bring the map back.
        if (closeButton == e.getSource()) {
            extension.changePanels(true);
        }
    }
}
