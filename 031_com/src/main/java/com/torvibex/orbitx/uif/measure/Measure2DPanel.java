/*
 * Builds a side-bar panel that shows the latest length, area and angle from a group's measure
 * functions and offers clear, copy-to-clipboard and copy-to-feature actions. getPanel creates the
 * components once and registers the panel as a listener on the viewport and on every measure
 * function of the group. Each measurement arrives through measureStateChanged and is kept as a
 * three-value array. updateLabels then turns it into unit-converted, formatted text, and
 * updateActionState enables or disables the actions. Viewport post-render events repeat that
 * refresh when the view scale changes, and getInfoProperties and the clipboard copy reuse the
 * converted values.
 */
package com.torvibex.orbitx.uif.measure;

import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.measure2.info.InfoProperty;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.clipboard.ClipboardUtil;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * This panel contains the 2D measure functions : distance, area and angle.
 */
public class Measure2DPanel implements ViewportListener, MeasureListener,
        ToolAction.Listener, ActionListener {
    // Separator

    private static String separator = "\t";
    // Components
    private JPanel panel = null;
    /**
     * Supplies the measure functions, the manager used to find the viewport and the active
     * function, and the clearing of measurements.
     */
    private MeasureFunctionGroup functionGroup;
    /**
     * Buttons made for the measure functions, searched by identity when one is clicked to find
     * which function was chosen.
     */
    private ArrayList<JButton> functionButtons;
    private JTextArea descriptionArea;
    /**
     * Display values derived by updateLabels from measures, already converted to the preferred
     * unit, and null when that measure is absent; getInfoProperties reads these rather than the
     * raw array.
     */
    private Double length;
    private Double area;
    private Double angle;
    private JLabel lengthValue;
    private JLabel areaValue;
    private JLabel angleValue;
    /**
     * Actions and buttons are created lazily in getPanel, so methods that touch them assume the
     * panel has been built.
     */
    private ToolAction clearAction;
    private ToolAction copyToClipboardAction;
    private ToolAction copyToFeatureAction;
    private JButton clearButton;
    private JButton copyToClipboardButton;
    private JButton copyToFeatureButton;
    // Current scale
    private double scale;
    // Last measures
    private Double[] measures;

    /**
     * Constructor.
     *
     * @param functionGroup Function group
     */
    public Measure2DPanel(MeasureFunctionGroup functionGroup) {
        super();
        this.functionGroup = functionGroup;
        this.functionButtons = new ArrayList<JButton>();
    }

    /**
     * Create a bold label.
     *
     * @param text Text
     * @return Label
     */
    private static JLabel createBoldLabel(String text) {
        JLabel label = OrbitComponents.createLabel(text);

        // Derives a bold variant of whatever font the factory gave the label, keeping its family
        // and size.
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }

    /**
     * Return the main panel.
     *
     * @return Main panel
     */
    public JPanel getPanel() {
        // The components are built only once, and later calls return the same panel. The viewport
        // and measure listeners are therefore registered once, and only after the labels they
        // update exist.
        if (panel == null) {
            Message.print("Measure2DPanel", "Create Measure 2D panel");
            // Actions
            clearAction = ToolActionFactory.create("",
                    "torvibex.measure.clear", "Clear", "", "", this);
            copyToClipboardAction = ToolActionFactory.create("",
                    "torvibex.measure.copy_to_clipboard",
                    "Copy to Clipboard", "", this);
            copyToFeatureAction = ToolActionFactory.create("",
                    "torvibex.measure.copy_to_feature",
                    "Copy to Feature", "", this);

            clearButton = clearAction.createButton(true, false, true);
            copyToClipboardButton =
                    copyToClipboardAction.createButton(true, false, true);
            copyToFeatureButton =
                    copyToFeatureAction.createButton(true, false, true);

            // Listen to the viewport
            functionGroup.getManager().getViewport().addListener(this);

            // Values labels
            lengthValue = OrbitComponents.createLabel("-");
            areaValue = OrbitComponents.createLabel("-");
            angleValue = OrbitComponents.createLabel("-");
            // Top panel
            JPanel topPanel = OrbitComponents.createPanel(new
                    HorizontalLayout());

            // Emptying the list before the loop keeps it holding only the buttons added to this
            // panel.
            functionButtons.clear();
            // Buttons for measure functions
            for (ViewportFunction function : functionGroup.getFunctions()) {
                // Group members that are not measure functions get no button and are not listened
                // to.
                if (function instanceof I_MeasureFunction) {
                    I_MeasureFunction measureFunction = (I_MeasureFunction) function;
                    // Create a button
                    JButton button = measureFunction.getStartAction().
                            createButton(false, true, true);

                    // The function's description travels on the button as its action command, so
                    // the click handler can show it without looking the function up again.
                    button.setActionCommand(measureFunction.getDescription());
                    functionButtons.add(button);
                    button.addActionListener(this);

                    topPanel.add(button, HorizontalLayout.place(3));

                    // From here on, each measurement change of this function reaches
                    // measureStateChanged.
                    measureFunction.addMeasureListener(this);
                }
            }

            // Description
            JTextArea descriptionArea = OrbitComponents.createTextArea("");
            descriptionArea.setEditable(false);
            descriptionArea.setForeground(OrbitLookAndFeel.getFocusColor());
            Components.setPreferredWidth(descriptionArea, 160);
            Components.setPreferredHeight(descriptionArea, 30);
            // The local variable shadows the field, and this assignment is what makes the text
            // area reachable from the other methods.
            this.descriptionArea = descriptionArea;

            // Bottom panel
            JPanel bottomPanel;
            JLabel lengthLabel = createBoldLabel(Settings.getLanguage(
                    "torvibex.measure.length.label", "Length"));
            JLabel areaLabel = createBoldLabel(Settings.getLanguage(
                    "torvibex.measure.area.label", "Area"));
            JLabel angleLabel = createBoldLabel(Settings.getLanguage(
                    "torvibex.measure.angle.label", "Angle"));
            bottomPanel = OrbitComponents.createPanel(new TableLayout(2, 5));
            // Captions and value labels are added in alternating order, so each caption comes
            // directly before its own value.
            bottomPanel.add(lengthLabel);
            bottomPanel.add(lengthValue);
            bottomPanel.add(areaLabel);
            bottomPanel.add(areaValue);
            bottomPanel.add(angleLabel);
            bottomPanel.add(angleValue);

            panel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
            panel.add(topPanel,
                    VerticalLayout.place(0, true));
            panel.add(descriptionArea,
                    VerticalLayout.place(5, true));
            panel.add(bottomPanel,
                    VerticalLayout.place(5, true));
        }
        return panel;
    }

    /**
     * These getters return null until getPanel has created the buttons.
     */
    public JButton getClearButton() {
        return clearButton;
    }

    public JButton getCopyToClipboardButton() {
        return copyToClipboardButton;
    }

    public JButton getCopyToFeatureButton() {
        return copyToFeatureButton;
    }

    /**
     * Set the viewport.
     *
     * @param viewport Viewport
     */
    public void setViewport(I_Viewport viewport) {
        // Call listener
        measureStateChanged(null, null, null, null);
        // The reset with a null function runs first so labels and actions start blank, then the
        // scale check may refresh them for this viewport. Both steps use the components made in
        // getPanel, so it must have run before this method.
        updateScale(viewport);
    }

    @Override
    public void measureStateChanged(ViewportFunction function,
            Double lengthMeasure, Double areaMeasure, Double angleMeasure) {
        // A null function means there is no measurement, so the description is emptied and
        // measures dropped. The labels then show "-" and every action is disabled.
        if (function == null) {
            descriptionArea.setText("");
            measures = null;
        } else {
            // The fixed order length, area, angle is what updateLabels reads back by index; any
            // single entry may still be null.
            measures = new Double[]{lengthMeasure, areaMeasure, angleMeasure};
        }

        // Labels
        updateLabels();
        // Update the action state
        updateActionState();

    }

    /**
     * Return the list of info properties.
     *
     * @return List of info properties
     */
    public ArrayList<InfoProperty> getInfoProperties() {
        ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();

        // Only values that exist are listed, taken from the converted fields so they match the
        // labels. Area uses five decimals and a squared unit suffix, while length and angle use
        // three.
        if (measures != null && measures.length >= 3) {
            if (length != null) {
                infoProperties.add(new InfoProperty("lengthXY",
                        Settings.getLanguage("torvibex.measure.length.label",
                        "Length"),
                        Numbers.doubleToString(length, 3), UnitManager.
                        getSuffixUnit(null)));
            }
            if (area != null) {
                infoProperties.add(new InfoProperty("areaXY",
                        Settings.getLanguage("torvibex.measure.area.label",
                        "Area"),
                        Numbers.doubleToString(area, 5), UnitManager.getSuffixUnit(
                        null) + "\u00B2"));
            }
            if (angle != null) {
                infoProperties.add(new InfoProperty("angle", Settings.getLanguage(
                        "torvibex.measure.angle.label", "Angle"), Numbers.
                        doubleToString(angle, 3),
                        "\u00b0"));
            }
        }
        return infoProperties;
    }

    @Override
    public void actionPerformed(ToolAction action) {
        // Clear
        if (action == clearAction) {
            // find an active measurement function
            boolean activeMeasurement = false;
            // The description is kept while any function of the group is still active, so its text
            // remains visible after the measurements are cleared.
            for (ViewportFunction function : functionGroup.getFunctions()) {
                if (functionGroup.getManager().isActiveFunction(function)) {
                    activeMeasurement = true;
                    break;
                }
            }
            if (!activeMeasurement) {
                descriptionArea.setText("");
            }
            // Dropping measures before the refresh makes the labels show "-" and disables all
            // three actions, including clear itself.
            measures = null;
            // Clear measurement
            functionGroup.clearMeasurements();
            // Update labels
            updateLabels();
            // Clear action will be disabled
            updateActionState();
        }
        // Copy to clipboard
        if (action == copyToClipboardAction) {
            String copyToClipboard = "";
            ArrayList<InfoProperty> infos = getInfoProperties();
            ArrayList<String> lines = new ArrayList<String>();
            String line1 = "";
            String line2 = "";
            // Captions form the first line and values the second, each joined by tabs. A property
            // with an empty caption is skipped on both lines, so columns stay aligned. With length
            // and angle present, the text is two captions separated by a tab, then the two values
            // separated by a tab.
            for (InfoProperty property : infos) {
                String label = property.getLabel();

                if (label.length() != 0) {
                    if (line1.length() == 0) {
                        line1 = label;
                    } else {
                        line1 += separator + label;
                    }

                    String value = property.getValue();

                    if (line2.length() == 0) {
                        line2 = value;
                    } else {
                        line2 += separator + value;
                    }
                }
            }
            // Both lines are always added and each is followed by CRLF, so with no properties the
            // clipboard receives two empty lines.
            lines.add(line1);
            lines.add(line2);
            String[] separate = lines.toArray(new String[0]);
            if (separate != null) {
                for (int i = 0; i < separate.length; i++) {
                    copyToClipboard += separate[i];
                    copyToClipboard += "\r\n";
                }
            }
            Message.print("Measure2DPanel", "Copy to clipboard : " + copyToClipboard);
            ClipboardUtil.setString(copyToClipboard);
        }
    }

    /**
     * Action performed on a component.
     *
     * @param event Event
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // Clear the measurements
        clearAction.doAction();

        // Search the button
        for (int i = 0; i < functionButtons.size(); i++) {
            // Buttons are matched by identity against the stored list. The description is written
            // after the clear has run, since the clear handler may empty the description area.
            JButton button = functionButtons.get(i);
            if (button == event.getSource()) {
                descriptionArea.setText(button.getActionCommand());
                break;
            }
        }

    }

    /**
     * Update labels.
     */
    private void updateLabels() {
        // Resetting first means a missing or short array yields "-" for every value.
        length = null;
        area = null;
        angle = null;

        if (measures != null && measures.length >= 3) {
            length = measures[0];
            area = measures[1];
            angle = measures[2];
        }

        // Unit
        String defaultUnit = PreferenceManager.getDefaultUnit();

        // The factor from the standard unit is applied to length and squared for area, while
        // angles are left as they are. With a factor of 2, a length of 10 becomes 20 and an area
        // of 10 becomes 40. Without a usable preferred unit, values stay in the standard unit.
        if (defaultUnit != null && CRSFactory.findUnit(defaultUnit) != null) {
            // This local conversion factor shadows the view-scale field, which plays no part in
            // the conversion.
            double scale = CRSFactory.findUnit(defaultUnit).fromStandard(1);
            // Scale
            if (length != null) {
                length *= scale;
            }
            if (area != null) {
                area *= scale * scale;
            }
        }

        String unit = UnitManager.getSuffixUnit(null);

        lengthValue.setText(length != null ? Numbers.doubleToString(length, 3)
                + " " + unit : "-");
        areaValue.setText(area != null ? Numbers.doubleToString(area, 5) + " " + unit
                + "\u00B2" : "-");
        angleValue.setText(angle != null ? Numbers.doubleToString(angle, 3) + "\u00b0"
                : "-");
    }

    private void updateActionState() {
        // All three actions follow one rule: they are enabled exactly when a measurement array
        // exists, even if every value in it is null.
        if (measures == null) {
            clearAction.setEnabled(false);
            copyToClipboardAction.setEnabled(false);
            copyToFeatureAction.setEnabled(false);
        } else {
            clearAction.setEnabled(true);
            copyToClipboardAction.setEnabled(true);
            copyToFeatureAction.setEnabled(true);
        }
    }

    /**
     * Update scale.
     *
     * @param viewport Viewport
     */
    private void updateScale(final I_Viewport viewport) {
        ViewDefinition viewDefinition = viewport.getViewDefinition();

        // Views without a system area are ignored, and the stored scale is left unchanged.
        if (!viewDefinition.hasSystemArea()) {
            return;
        }
        // Scale changed ?
        if (scale != viewDefinition.getScale()) {
            // The field starts at 0, so the first view with a non-zero scale triggers a refresh;
            // after that only a changed scale does.
            scale = viewDefinition.getScale();
            // Update labels
            updateLabels();
            // Update the action state
            updateActionState();
        }
    }

    @Override
    public void viewportPreRender(I_Viewport viewport) {
    }

    @Override
    public void viewportPostRender(I_Viewport viewport) {
        // Runs after each render, which is how a changed view scale reaches the labels and the
        // action state.
        updateScale(viewport);
    }
}
