package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.viewer.measure2.info.InfoProperty;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Factory of the small components of the measure panels: description areas, measure buttons and
 * the panel of measure results.
 */
public final class MeasureComponents {

    private MeasureComponents() {
    }

    /**
     * A read-only, wrapping text area without border for a short description.
     */
    public static JTextArea getDescriptionArea() {
        JTextArea area = OrbitComponents.createTextArea(false);
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        area.setWrapStyleWord(true);
        area.setRows(2);
        area.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        return area;
    }

    /**
     * An icon button for a measure function. Its action command is the command of the action (the
     * measure mode), so that the listener can start the matching measurement. The action is also
     * registered with the keyboard manager so that its shortcut works.
     *
     * @param action     The measure action
     * @param listener   Listener of the button, may be null
     * @param kbdManager Keyboard manager, may be null
     */
    public static JButton getMeasureButton(ToolAction action, ActionListener listener, KeyboardManager kbdManager) {
        JButton button = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, action.getIcon(), null);
        OrbitLookAndFeel.setSizeAndMargin(button);
        button.setActionCommand(action.getCommand());
        button.setToolTipText(action.getToolTip());
        button.setEnabled(action.isEnabled());
        if (listener != null) {
            button.addActionListener(listener);
        }
        if (kbdManager != null) {
            kbdManager.add(action);
        }
        return button;
    }

    /**
     * Mark a button as selected (focus-coloured border) or not (empty border).
     */
    public static void setBorderColor(JButton button, boolean selected) {
        if (selected) {
            button.setBorder(BorderFactory.createLineBorder(OrbitLookAndFeel.getFocusColor(), 1));
        } else {
            button.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        }
    }

    /**
     * Give a text area the normal text colour when the button is enabled, the disabled colour
     * otherwise.
     */
    public static void setForegroundTextArea(JTextArea area, JButton button) {
        if (button.isEnabled()) {
            area.setForeground(UIManager.getColor("TextArea.foreground"));
        } else {
            area.setForeground(OrbitColor.TEXTFIELD_NOT_EDITABLE);
        }
    }

    /**
     * The panel of measure results: one row per property with its label, value and unit. The value
     * fields are read-only and get the mouse listener (used to copy a single value).
     *
     * @param properties The properties to show
     * @param listener   Mouse listener of the value fields, may be null
     */
    public static JPanel getInfoPanel(List<InfoProperty> properties, MouseListener listener) {
        JPanel panel = OrbitComponents.createPanel(new TableLayout(3, new Insets(2, 2, 2, 2), 4, 2));
        for (InfoProperty property : properties) {
            panel.add(OrbitComponents.createLabel(property.getLabel()));
            JTextField value = OrbitComponents.createTextFieldNotEditableAndNoBorder(8);
            value.setText(property.getValue());
            if (listener != null) {
                value.addMouseListener(listener);
            }
            panel.add(value);
            panel.add(OrbitComponents.createLabel(property.getUnit()));
        }
        return panel;
    }

    /**
     * The panel of measure results with only empty rows, for when nothing is measured.
     */
    public static JPanel getDefaultInfoPanel() {
        return getInfoPanel(MeasureManager.getDefaultInfoProperties(), null);
    }
}
