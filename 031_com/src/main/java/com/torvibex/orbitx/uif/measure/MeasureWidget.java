/*
 * Provides a translucent toolbar widget in the viewport that starts the group's measure functions
 * and shows the latest length, area and angle. getComponent builds the toolbar once and subscribes
 * the widget to the viewport and to each measure function. The scale check and the close action
 * read the container that setContainer stores. Each measurement replaces the three-value array,
 * and updateLabels formats it in the preferred unit; viewport post-render refreshes the labels
 * when the view scale changes. Clear drops the values and clears the group's measurements, while
 * close shuts the group and removes the widget.
 */
package com.torvibex.orbitx.uif.measure;

import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.widget.I_ViewportWidget;
import com.torvibex.orbitx.uif.viewport.widget.WidgetContainer;
import com.torvibex.orbitx.uif.viewport.widget.WidgetPlacement;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;
import com.torvibex.tool.ui.component.OTransparentPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * This widget contains the 2D measure functions : distance, area and angle.
 */
public class MeasureWidget implements ViewportListener, MeasureListener,
        I_ViewportWidget, ToolAction.Listener {
    /**
     * Created lazily by getComponent and null until then.
     */
    private OTransparentPanel panel;
    // Components
    private MeasureFunctionGroup functionGroup;
    private JLabel lengthValue;
    private JLabel areaValue;
    private JLabel angleValue;
    private ToolAction clearAction;
    private ToolAction closeAction;
    /**
     * Set by setContainer and dereferenced by updateScale and by the close action.
     */
    private WidgetContainer container;
    // Current scale
    private double scale;
    // Last measures
    private Double[] measures;

    /**
     * Constructor.
     *
     * @param functionGroup Function group
     */
    public MeasureWidget(MeasureFunctionGroup functionGroup) {
        super();
        this.functionGroup = functionGroup;
    }


    /**
     * Return the component to render on the view.
     *
     * @return Main component
     */
    @Override
    public JComponent getComponent() {
        if (panel == null) {
            // Actions
            clearAction = ToolActionFactory.create("",
                    "torvibex.measure.clear", "Clear", "", "", this);
            closeAction = ToolActionFactory.create("",
                    "torvibex.measure.close", "Close", "", "measure_close.png", this);

            // Listen to the viewport
            functionGroup.getManager().getViewport().addListener(this);

            // Values labels
            lengthValue = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud,
                                            "-");
            areaValue = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud,
                                           "-");
            angleValue = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud,
                                            "-");

            // Toolbar
            OToolBar bar = OrbitComponents.createToolBar();
            bar.setContentAreaFilled(false);
            bar.setOpaque(true);

            // Buttons for measure functions
            for (ViewportFunction function : functionGroup.getFunctions()) {
                // Only measure functions get a button, and each also reports its measurements to
                // this widget.
                if (function instanceof I_MeasureFunction) {
                    I_MeasureFunction measureFunction = (I_MeasureFunction) function;
                    // Create a button
                    JButton button = measureFunction.getStartAction().
                            createButton(false, true, true);
                    button.setContentAreaFilled(false);
                    bar.addCenter(button);

                    measureFunction.addMeasureListener(this);
                }
            }
            // Stop button
            bar.addCenter(functionGroup.getStopAction().createButton(
                    OrbitComponents.ButtonStyle.Hud, true, false, true));

            bar.setBorderPainted(false);
            bar.setContentAreaFilled(false);

            // Labels
            bar.addSeparatorCenter();
            JLabel lengthLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud,
                                                    Settings.getLanguage(
                    "torvibex.measure.length.label", "Length") + ": ");
            JLabel areaLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud,
                                                  Settings.getLanguage(
                    "torvibex.measure.area.label", "Area") + ": ");
            JLabel angleLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud,
                                                   Settings.getLanguage(
                    "torvibex.measure.angle.label", "Angle") + ": ");

            // Captions use the look-and-feel label font at 11 points in bold, replacing whatever
            // font the Hud label style gave them.
            lengthLabel.setFont(UIManager.getFont("Label.font").deriveFont(
                                                  11f).
                                                  deriveFont(Font.BOLD));
            areaLabel.setFont(UIManager.getFont("Label.font").deriveFont(11f).
                                               deriveFont(Font.BOLD));
            angleLabel.setFont(UIManager.getFont("Label.font").deriveFont(11f).
                                                 deriveFont(Font.BOLD));


            bar.addCenter(lengthLabel, 5, 0.5f);
            bar.addCenter(lengthValue, 0, 0.5f);
            bar.addCenter(areaLabel, 5, 0.5f);
            bar.addCenter(areaValue, 0, 0.5f);
            bar.addCenter(angleLabel, 5, 0.5f);
            bar.addCenter(angleValue, 0, 0.5f);

            // Clear and close buttons
            bar.addCenter(clearAction.createButton(OrbitComponents.ButtonStyle.Hud, true, false, true));
            bar.addCenter(closeAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, true));

            // Preferred width of the value labels
            Components.setPreferredWidth(lengthValue, 80);
            Components.setPreferredWidth(areaValue, 80);
            Components.setPreferredWidth(angleValue, 80);

            // Colors
            bar.setBackground(new Color(100, 100, 100, 178));

            // Panel
            panel = new OTransparentPanel(new BorderLayout());
            // The bar is painted in gray at alpha 178 of 255, about 70 percent opaque, and the
            // panel itself is drawn at 0.99 alpha.
            panel.setAlpha(0.99f);
            panel.add(bar, BorderLayout.CENTER);
        }
        return panel;
    }

    public ToolAction getCloseAction() {
        return closeAction;
    }

    /**
     * Define a default position for the viewport.
     *
     * @return Default position
     */
    @Override
    public WidgetPlacement getDefaultPosition() {
        return new WidgetPlacement("top", 0, true);
    }

    /**
     * Called when the widget is added in the view
     *
     * @param container Container of the widget
     */
    @Override
    public void setContainer(WidgetContainer container) {
        // The container is stored first because updateScale reads its viewport; the null-function
        // call then blanks the labels.
        this.container = container;

        // Call listener
        measureStateChanged(null, null, null, null);
        updateScale(this.container.getViewport());
    }

    @Override
    public void measureStateChanged(ViewportFunction function,
            Double lengthMeasure, Double areaMeasure, Double angleMeasure) {
        // Unlike the side panel, a null function still stores an array, here of nulls, so the
        // labels show "-". This widget has no action state to update.
        measures = new Double[]{lengthMeasure, areaMeasure, angleMeasure};

        // Labels
        updateLabels();
    }


    @Override
    public void actionPerformed(ToolAction action) {
        // Clear
        if (action == clearAction) {
            // Dropping the measures before the refresh turns every value into "-", and the return
            // keeps the close branch from being checked.
            measures = null;
            // Clear measurement
            functionGroup.clearMeasurements();
            // Update labels
            updateLabels();
            return;
        }
        // Close
        if (action == closeAction) {
            // The group is closed before the widget is removed from its container.
            functionGroup.close();
            container.removeWidget(this);
        }
    }

    /**
     * Update labels.
     */
    private void updateLabels() {
        // These are locals rather than fields, and a missing or short array leaves all three null
        // and shown as "-".
        Double length = null;
        Double area = null;
        Double angle = null;

        if (measures != null && measures.length >= 3) {
            length = measures[0];
            area = measures[1];
            angle = measures[2];
        }

        // Unit
        String defaultUnit = PreferenceManager.getDefaultUnit();

        // Uses the same conversion as the side panel, with the factor squared for area and angles
        // left as they are. A factor of 3 turns a length of 2 into 6 and an area of 2 into 18.
        if (defaultUnit != null && CRSFactory.findUnit(defaultUnit) != null) {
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
                + "\u00b2" : "-");
        angleValue.setText(angle != null ? Numbers.doubleToString(angle, 3) + "\u00b0"
                : "-");
    }

    /**
     * Update scale.
     *
     * @param viewport Viewport
     */
    private void updateScale(final I_Viewport viewport) {
        ViewDefinition viewDefinition = viewport.getViewDefinition();

        // The check also stops once the container's viewport is closed, so a closed view causes no
        // label updates.
        if (!viewDefinition.hasSystemArea() || container.getViewport().isClosed()) {
            return;
        }
        // Scale changed ?
        if (scale != viewDefinition.getScale()) {
            // The field starts at 0, so the first valid view refreshes the labels; after that only
            // a scale change does.
            scale = viewDefinition.getScale();
            // Update labels
            updateLabels();
        }
    }

    @Override
    public void viewportPreRender(I_Viewport viewport) {
    }

    @Override
    public void viewportPostRender(I_Viewport viewport) {
        // Runs after each render of the viewport, which is how scale changes reach the labels.
        updateScale(viewport);
    }
}
