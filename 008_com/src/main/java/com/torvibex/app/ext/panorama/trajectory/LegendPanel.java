package com.torvibex.app.ext.panorama.trajectory;

import com.torvibex.app.ext.panorama.datatype.LayerTrajectory;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ORangeSlider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The legend of the trajectory layer: a check box that shows the trajectory, the color scale of
 * the errors, and a range slider that moves the two error thresholds of the colors within the
 * range of the errors of the trajectories.
 */
public final class LegendPanel implements ItemListener, ChangeListener {
    /** Slider steps over the display range. */
    private static final int SLIDER_STEPS = 1000;

    /**
     * Told about the changes a user makes in the legend.
     */
    public interface Listener {
        /**
         * The trajectory was shown or hidden.
         * @param visible true when shown
         */
        void changedVisibility(boolean visible);

        /**
         * The thresholds were moved.
         * @param slider the range slider
         */
        void changedSlider(ORangeSlider slider);
    }

    private final LayerTrajectory.RenderParameters renderParameters;
    private final Listener listener;
    private final JCheckBox visibilityCheckBox;
    private final ORangeSlider rangeSlider;
    private final JLabel valueLabel;
    private final JPanel panel;
    /** Check boxes of other panels kept in step with the visibility check box. */
    private final ArrayList<JCheckBox> showTrajectoryCheckBoxes = new ArrayList<JCheckBox>();
    /** Set while the components are updated from the parameters, so no change is reported. */
    private boolean updating;

    /**
     * Create the legend.
     * @param renderParameters the render parameters shown and edited
     * @param listener told about the changes (may be null)
     */
    public LegendPanel(LayerTrajectory.RenderParameters renderParameters, Listener listener) {
        this.renderParameters = renderParameters;
        this.listener = listener;
        this.visibilityCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.trajectory.legend.show", "Show trajectory"), renderParameters.isVisible());
        this.visibilityCheckBox.addItemListener(this);
        this.rangeSlider = new ORangeSlider(0, SLIDER_STEPS);
        this.rangeSlider.addChangeListener(this);
        this.valueLabel = new JLabel();
        JComponent scale = new JComponent() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                paintScale((Graphics2D) g, getWidth(), getHeight());
            }
        };
        scale.setPreferredSize(new Dimension(200, 14));
        JPanel top = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        top.add(visibilityCheckBox);
        top.add(valueLabel);
        JPanel center = OrbitComponents.createPanel(new BorderLayout(0, 2));
        center.add(scale, BorderLayout.NORTH);
        center.add(rangeSlider, BorderLayout.CENTER);
        this.panel = OrbitComponents.createPanel(new BorderLayout(0, 4));
        this.panel.add(top, BorderLayout.NORTH);
        this.panel.add(center, BorderLayout.CENTER);
        updateComponents();
    }

    /**
     * Get the component of the legend.
     * @return the panel
     */
    public final JPanel getComponent() {
        return panel;
    }

    /**
     * Get the check box that shows the trajectory.
     * @return the check box
     */
    public final JCheckBox getVisibilityCheckBox() {
        return visibilityCheckBox;
    }

    /**
     * Get the range slider of the thresholds.
     * @return the slider
     */
    public final ORangeSlider getRangeSlider() {
        return rangeSlider;
    }

    /**
     * Set the display range to the errors of trajectories: from 0 to the largest error (the
     * range is kept when there are no errors).
     * @param trajectories the trajectories (may be null)
     */
    public final void calculate(Trajectory[] trajectories) {
        double maximum = 0.0;
        if (trajectories != null) {
            for (Trajectory trajectory : trajectories) {
                if (trajectory == null) {
                    continue;
                }
                for (TPoint point : trajectory.getPointList()) {
                    maximum = Math.max(maximum, point.e);
                }
            }
        }
        if (maximum > 0.0) {
            renderParameters.setDisplayRange(0.0, maximum);
        }
        updateComponents();
    }

    /**
     * Keep a check box of another panel in step with the visibility check box: changing either
     * changes the other.
     * @param checkBox the check box (added once)
     */
    public final void addShowTrajectoryCheckBox(JCheckBox checkBox) {
        if (checkBox == null || showTrajectoryCheckBoxes.contains(checkBox)) {
            return;
        }
        showTrajectoryCheckBoxes.add(checkBox);
        checkBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean selected = ((JCheckBox) e.getSource()).isSelected();
                if (visibilityCheckBox.isSelected() != selected) {
                    visibilityCheckBox.setSelected(selected);
                }
            }
        });
    }

    /**
     * Show or hide the trajectory as a check box is.
     * @param checkBox the check box
     */
    public final void setShowTrajectory(JCheckBox checkBox) {
        if (checkBox != null) {
            visibilityCheckBox.setSelected(checkBox.isSelected());
            applyVisibility();
        }
    }

    /* Puts the parameters into the components without reporting changes. */
    private void updateComponents() {
        updating = true;
        try {
            visibilityCheckBox.setSelected(renderParameters.isVisible());
            rangeSlider.setValue(toSlider(renderParameters.getDisplayValue1()));
            rangeSlider.setUpperValue(toSlider(renderParameters.getDisplayValue2()));
            updateLabel();
        } finally {
            updating = false;
        }
        panel.repaint();
    }

    private int toSlider(double value) {
        double range = renderParameters.getDisplayValueMax() - renderParameters.getDisplayValueMin();
        if (range <= 0.0) {
            return 0;
        }
        return (int) Math.round(SLIDER_STEPS * (value - renderParameters.getDisplayValueMin()) / range);
    }

    private double fromSlider(int position) {
        double range = renderParameters.getDisplayValueMax() - renderParameters.getDisplayValueMin();
        return renderParameters.getDisplayValueMin() + range * position / SLIDER_STEPS;
    }

    private void updateLabel() {
        valueLabel.setText(String.format(Locale.ROOT, "%.3f - %.3f", renderParameters.getDisplayValue1(), renderParameters.getDisplayValue2()));
    }

    /* The color scale over the display range, with the thresholds where the slider puts them. */
    private void paintScale(Graphics2D g, int width, int height) {
        int x1 = (int) Math.round((double) width * toSlider(renderParameters.getDisplayValue1()) / SLIDER_STEPS);
        int x2 = (int) Math.round((double) width * toSlider(renderParameters.getDisplayValue2()) / SLIDER_STEPS);
        int xm = (x1 + x2) / 2;
        g.setPaint(renderParameters.getColor1());
        g.fillRect(0, 0, x1, height);
        if (xm > x1) {
            g.setPaint(new GradientPaint(x1, 0, renderParameters.getColor1(), xm, 0, renderParameters.getColorIntermediate()));
            g.fillRect(x1, 0, xm - x1, height);
        }
        if (x2 > xm) {
            g.setPaint(new GradientPaint(xm, 0, renderParameters.getColorIntermediate(), x2, 0, renderParameters.getColor2()));
            g.fillRect(xm, 0, x2 - xm, height);
        }
        g.setPaint(renderParameters.getColor2());
        g.fillRect(x2, 0, width - x2, height);
    }

    private void applyVisibility() {
        boolean visible = visibilityCheckBox.isSelected();
        if (renderParameters.isVisible() == visible) {
            return;
        }
        renderParameters.setVisible(visible);
        for (JCheckBox checkBox : showTrajectoryCheckBoxes) {
            if (checkBox.isSelected() != visible) {
                checkBox.setSelected(visible);
            }
        }
        if (listener != null) {
            listener.changedVisibility(visible);
        }
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        if (!updating && e.getSource() == visibilityCheckBox) {
            applyVisibility();
        }
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
        if (updating || e.getSource() != rangeSlider) {
            return;
        }
        renderParameters.setDisplayValues(fromSlider(rangeSlider.getValue()), fromSlider(rangeSlider.getUpperValue()));
        updateLabel();
        panel.repaint();
        if (listener != null) {
            listener.changedSlider(rangeSlider);
        }
    }
}
