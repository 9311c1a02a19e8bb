package com.torvibex.orbitx.interactive.path3D;

import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryTrimListener;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Fields to edit the trim values of a trajectory (the left and right bands and the ground
 * offset, see {@link TrajectoryTrimManager}). Typing changes the value at once; leaving the field
 * or pressing Enter asks the listener to calculate the bands again.
 */
public final class TrajectoryTrimComponent implements ActionListener, FocusListener {

    /** Layout type that shows only the ground offset. */
    public static final int TYPE_GROUND_OFFSET = 1;

    private final int mode;
    private final ITrajectoryTrimListener listener;
    private int type;
    private boolean enabled;
    /** Field of each trim value. */
    private final LinkedHashMap<String, ONumericTextField> fields;
    private final LinkedHashMap<String, JLabel> labels;

    /**
     * @param mode trim mode (the trim values of a mode are shared)
     * @param listener told about changes
     */
    public TrajectoryTrimComponent(int mode, ITrajectoryTrimListener listener) {
        this.mode = mode;
        this.listener = listener;
        this.fields = new LinkedHashMap<String, ONumericTextField>();
        this.labels = new LinkedHashMap<String, JLabel>();
        for (String option : TrajectoryTrimManager.OPTIONS) {
            final String name = option;
            ONumericTextField field = OrbitComponents.createNumericTextField(
                    TrajectoryTrimManager.getTrimValue(mode, option), 4, 2);
            field.setColumns(5);
            field.addActionListener(this);
            field.addFocusListener(this);
            field.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent event) {
                    valueTyped(name);
                }
            });
            fields.put(option, field);
            labels.put(option, OrbitComponents.createLabel(
                    Settings.getLanguage("interactive.path3d.trim." + option.toLowerCase(), getDefaultLabel(option))));
        }
    }

    private static String getDefaultLabel(String option) {
        switch (option) {
            case TrajectoryTrimManager.LEFT_MIN:
                return "Left from (m)";
            case TrajectoryTrimManager.LEFT_MAX:
                return "Left to (m)";
            case TrajectoryTrimManager.RIGHT_MIN:
                return "Right from (m)";
            case TrajectoryTrimManager.RIGHT_MAX:
                return "Right to (m)";
            default:
                return "Ground offset (m)";
        }
    }

    /**
     * Get a new empty panel for {@link #addComponents(JPanel, int)}.
     */
    public static JPanel getPanelToUse() {
        return OrbitComponents.createPanel(new VerticalLayout());
    }

    /** Get the trim mode. */
    public int getMode() {
        return mode;
    }

    /** Get the layout type last given to {@link #addComponents(JPanel, int)}. */
    public int getType() {
        return type;
    }

    /**
     * Fill a panel with the fields of a layout type: {@link #TYPE_GROUND_OFFSET} shows only the
     * ground offset, any other type all values.
     * @param panel panel (emptied first)
     * @param type layout type
     */
    public void addComponents(JPanel panel, int type) {
        this.type = type;
        panel.removeAll();
        for (Map.Entry<String, ONumericTextField> entry : fields.entrySet()) {
            if (type == TYPE_GROUND_OFFSET && !TrajectoryTrimManager.GROUND_OFFSET.equals(entry.getKey())) {
                continue;
            }
            JPanel row = OrbitComponents.createPanel(new HorizontalLayout());
            row.add(labels.get(entry.getKey()), HorizontalLayout.place(0));
            row.add(entry.getValue(), HorizontalLayout.place(5));
            panel.add(row, VerticalLayout.place(2, true));
        }
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Show the current trim values and enable the fields when the listener has a trim.
     */
    public void setComponents() {
        for (Map.Entry<String, ONumericTextField> entry : fields.entrySet()) {
            entry.getValue().setValue(TrajectoryTrimManager.getTrimValue(mode, entry.getKey()));
        }
        updateEnabled();
    }

    /**
     * Enable or disable the fields (they stay disabled while the listener has no trim).
     */
    public void enabledComponents(boolean enabled) {
        this.enabled = enabled;
        updateEnabled();
    }

    private void updateEnabled() {
        boolean on = enabled && listener.getTrimDetection(this) != null;
        for (String option : fields.keySet()) {
            fields.get(option).setEnabled(on);
            labels.get(option).setEnabled(on);
        }
    }

    /** Store a typed value and tell the listener. */
    private void valueTyped(String option) {
        ONumericTextField field = fields.get(option);
        String text = field.getText();
        if (text.isEmpty() || text.equals("-")) {
            return;
        }
        TrajectoryTrimManager.setTrimValue(mode, option, field.getDouble());
        listener.changedTrimSlider(this, option);
    }

    /** Get the trim value of a field. */
    private String getOption(Object source) {
        for (Map.Entry<String, ONumericTextField> entry : fields.entrySet()) {
            if (entry.getValue() == source) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String option = getOption(event.getSource());
        if (option != null) {
            listener.refreshTrajectoryBands(this, option);
        }
    }

    @Override
    public void focusGained(FocusEvent event) {
        String option = getOption(event.getSource());
        if (option != null) {
            listener.focusedTrimSlider(this, option);
        }
    }

    @Override
    public void focusLost(FocusEvent event) {
        String option = getOption(event.getSource());
        if (option != null && !event.isTemporary()) {
            listener.refreshTrajectoryBands(this, option);
        }
    }
}
