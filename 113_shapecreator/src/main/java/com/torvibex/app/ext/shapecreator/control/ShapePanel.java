/*
 * The side bar shown while a shape is being designed: a label with the shape's name, plus Save and
 * Cancel buttons. Both buttons end the design through the ControlPanel's ShapeDesignWindow; Save
 * keeps the changes and Cancel drops them.
 */
package com.torvibex.app.ext.shapecreator.control;

import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The side bar while a shape is designed: the name of the shape, Save and Cancel.
 */
public final class ShapePanel implements ActionListener {

    private final ControlPanel controlPanel;
    private final JPanel panel;
    private final JLabel nameLabel;
    private final JButton saveButton;
    private final JButton cancelButton;

    /**
     * @param controlPanel the panel of the extension
     */
    public ShapePanel(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        nameLabel = OrbitComponents.createLabel("");
        saveButton = OrbitComponents.createButton(Settings.getLanguage("shape_creator.button.save", "Save"));
        saveButton.addActionListener(this);
        cancelButton = OrbitComponents.createButton(Settings.getLanguage("shape_creator.button.cancel", "Cancel"));
        cancelButton.addActionListener(this);
        JPanel buttons = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 3, 0));
        buttons.add(saveButton);
        buttons.add(cancelButton);
        JPanel content = OrbitLookAndFeel.createSideBarPanel();
        content.add(nameLabel, VerticalLayout.place(0, true));
        content.add(buttons, VerticalLayout.place(5, true));
        panel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("shape_creator.label.design", "Design"),
                new JComponent[] {content});
    }

    /** @return the side bar component, showing the shape designed */
    public JComponent getComponent() {
        // The name is read from the design window each time the panel is fetched, so it shows the
        // shape currently being designed.
        String name = controlPanel.getShapeDesignWindow().getShapeName();
        // A null name, when no shape is being designed, is shown as empty text.
        nameLabel.setText(name == null ? "" : name);
        return panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == saveButton) {
            // finishShape(true) saves the shape; finishShape(false) drops the changes.
            controlPanel.getShapeDesignWindow().finishShape(true);
        } else if (e.getSource() == cancelButton) {
            controlPanel.getShapeDesignWindow().finishShape(false);
        }
    }
}
