/*
 * A side bar panel with four option buttons in a two-column table, a message label and a Close
 * button, all handled by this one listener. Each button is passed on to the ShapeDesignWindow held
 * by the ControlPanel. getComponent sets the buttons' enabled state from the current ShapeLocation
 * each time the panel is fetched, and it clears the message.
 */
package com.torvibex.app.ext.shapecreator.control;

import com.torvibex.app.ext.shapecreator.model.ShapeLocation;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.torvibex.tool.layout.TableLayout;

/**
 * The side bar while the options of a shape are set: its direction (the selected line) and its
 * anchor points (the selected points), as far as its location takes them.
 */
public final class OptionsPanel implements ActionListener {

    private final ControlPanel controlPanel;
    private final JPanel panel;
    private final JLabel messageLabel;
    private final JButton directionButton;
    private final JButton removeDirectionButton;
    private final JButton anchorpointsButton;
    private final JButton removeAnchorpointsButton;
    private final JButton closeButton;

    /**
     * @param controlPanel the panel of the extension
     */
    public OptionsPanel(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        // Every button is created through button(), so each one is registered with this listener.
        directionButton = button("shape_creator.button.direction", "Direction from selection");
        removeDirectionButton = button("shape_creator.button.remove_direction", "Remove direction");
        anchorpointsButton = button("shape_creator.button.anchorpoints", "Anchor points from selection");
        removeAnchorpointsButton = button("shape_creator.button.remove_anchorpoints", "Remove anchor points");
        closeButton = button("shape_creator.button.close", "Close");
        messageLabel = OrbitComponents.createLabel("");
        // Two columns put the set/remove direction pair and the set/remove anchor points pair on
        // separate rows.
        JPanel buttons = OrbitComponents.createPanel(new TableLayout(2, new Insets(0, 0, 0, 0), 3, 3));
        buttons.add(directionButton);
        buttons.add(removeDirectionButton);
        buttons.add(anchorpointsButton);
        buttons.add(removeAnchorpointsButton);
        JPanel content = OrbitLookAndFeel.createSideBarPanel();
        content.add(buttons, VerticalLayout.place(0, true));
        content.add(messageLabel, VerticalLayout.place(5, true));
        content.add(closeButton, VerticalLayout.place(5, true));
        panel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("shape_creator.label.options", "Options"),
                new JComponent[] {content});
    }

    private JButton button(String key, String text) {
        // The text comes from the language settings under the key, with the given English text as
        // the fallback.
        JButton button = OrbitComponents.createButton(Settings.getLanguage(key, text));
        button.addActionListener(this);
        return button;
    }

    /** @return the side bar component, its buttons as the selected location takes them */
    public JComponent getComponent() {
        // The location is read on every call, so the panel follows the location chosen at that
        // moment. A null location disables all four option buttons.
        ShapeLocation location = controlPanel.getShapeLocation();
        boolean direction = location != null && location.getSetDirection();
        boolean anchorpoints = location != null && location.getSetAnchorpoint();
        directionButton.setEnabled(direction);
        removeDirectionButton.setEnabled(direction);
        anchorpointsButton.setEnabled(anchorpoints);
        removeAnchorpointsButton.setEnabled(anchorpoints);
        // A message left from an earlier action is cleared whenever the panel is shown again.
        messageLabel.setText("");
        return panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the two "from selection" actions return a message (null on success, else the
        // reason), so the label is emptied after the remove and close actions.
        String message = null;
        if (e.getSource() == directionButton) {
            message = controlPanel.getShapeDesignWindow().setDirectionFromSelection();
        } else if (e.getSource() == removeDirectionButton) {
            controlPanel.getShapeDesignWindow().removeDirection();
        } else if (e.getSource() == anchorpointsButton) {
            message = controlPanel.getShapeDesignWindow().setAnchorpointsFromSelection();
        } else if (e.getSource() == removeAnchorpointsButton) {
            controlPanel.getShapeDesignWindow().removeAnchorpoints();
        } else if (e.getSource() == closeButton) {
            controlPanel.getShapeDesignWindow().finishOptions();
        }
        // A null message is shown as empty text.
        messageLabel.setText(message == null ? "" : message);
    }
}
