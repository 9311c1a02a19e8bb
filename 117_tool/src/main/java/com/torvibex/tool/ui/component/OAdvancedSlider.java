package com.torvibex.tool.ui.component;

import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider over a range of decimal values. It wraps an integer JSlider, whose own range (the
 * internal limits) sets the resolution, and maps it linearly onto the given limits; the first
 * limit is at the slider's left end and may be larger than the second. The current value can be
 * shown in a label, and icons at both ends move the slider to that end.
 */
public class OAdvancedSlider implements ChangeListener {

    /** Internal range of a slider created here. */
    private static final int DEFAULT_INTERNAL_MAXIMUM = 1000;
    /** Size in pixels of the boundary icons. */
    private static final int ICON_SIZE = 8;

    /** The wrapped slider. */
    private final JSlider slider;
    /** The panel holding the slider, the label and the icons. */
    private final JPanel panel;
    /** Label showing the value. */
    private final JLabel valueLabel;
    /** Icon moving the slider to its left end. */
    private final JLabel minimumIcon;
    /** Icon moving the slider to its right end. */
    private final JLabel maximumIcon;
    /** Format of the value label. */
    private final DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
    /** Listeners told when the value changes. */
    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    /** Value at the slider's left end. */
    private double limit1 = 0.0;
    /** Value at the slider's right end. */
    private double limit2 = 1.0;

    /**
     * Creates a slider with a value label.
     */
    public OAdvancedSlider() {
        this(null, true);
    }

    /**
     * Wraps a slider, with a value label.
     *
     * @param wrappedSlider The slider, or null to create one.
     */
    public OAdvancedSlider(JSlider wrappedSlider) {
        this(wrappedSlider, true);
    }

    /**
     * Wraps a slider.
     *
     * @param wrappedSlider The slider, or null to create one.
     * @param showLabel     True to show the value in a label.
     */
    public OAdvancedSlider(JSlider wrappedSlider, boolean showLabel) {
        this.slider = wrappedSlider != null ? wrappedSlider
                : OrbitComponents.createSlider(0, DEFAULT_INTERNAL_MAXIMUM);
        this.slider.addChangeListener(this);

        this.valueLabel = OrbitComponents.createLabel("");
        this.valueLabel.setVisible(showLabel);
        this.minimumIcon = createBoundaryIcon(true);
        this.maximumIcon = createBoundaryIcon(false);

        this.panel = OrbitComponents.createPanel(new BorderLayout(2, 0));
        JPanel east = OrbitComponents.createPanel(new BorderLayout(4, 0));
        east.add(maximumIcon, BorderLayout.WEST);
        east.add(valueLabel, BorderLayout.CENTER);
        this.panel.add(minimumIcon, BorderLayout.WEST);
        this.panel.add(slider, BorderLayout.CENTER);
        this.panel.add(east, BorderLayout.EAST);
        updateLabel();
    }

    /**
     * @return The panel holding the slider, to be placed in a container.
     */
    public JComponent getComponent() {
        return panel;
    }

    /**
     * Adds a listener told when the value changes; the event source is this slider.
     */
    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Sets the values at the two ends of the slider.
     *
     * @param limit1 Value at the left end.
     * @param limit2 Value at the right end.
     */
    public void setLimits(double limit1, double limit2) {
        this.limit1 = limit1;
        this.limit2 = limit2;
        updateLabel();
    }

    /**
     * Sets the integer range of the wrapped slider, which fixes the number of steps.
     *
     * @param minimum Slider minimum.
     * @param maximum Slider maximum.
     */
    public void setInternalLimits(int minimum, int maximum) {
        slider.setMinimum(minimum);
        slider.setMaximum(maximum);
    }

    /**
     * @return The value.
     */
    public double getValue() {
        int range = slider.getMaximum() - slider.getMinimum();
        if (range == 0) {
            return limit1;
        }
        double ratio = (slider.getValue() - slider.getMinimum()) / (double) range;
        return limit1 + ratio * (limit2 - limit1);
    }

    /**
     * Moves the slider to the step nearest to a value, within the limits.
     *
     * @param value The value.
     */
    public void setValue(double value) {
        slider.setValue(toInternal(value));
    }

    /**
     * Sets whether the slider moves only to its ticks.
     */
    public void setSnapToTicks(boolean snap) {
        slider.setSnapToTicks(snap);
    }

    /**
     * Labels the track at some values.
     *
     * @param labels The labels, keyed by the value they stand at, rounded to an integer.
     */
    public void setTrackLabels(Hashtable<Integer, JLabel> labels) {
        Hashtable<Integer, JComponent> table = new Hashtable<Integer, JComponent>();
        for (Map.Entry<Integer, JLabel> entry : labels.entrySet()) {
            table.put(toInternal(entry.getKey()), entry.getValue());
        }
        slider.setLabelTable(table);
        slider.setPaintLabels(!table.isEmpty());
    }

    /**
     * Sets the tick spacings, in values; 0 for no ticks of that kind.
     *
     * @param majorSpacing Spacing of the major ticks.
     * @param minorSpacing Spacing of the minor ticks.
     */
    public void setTrackTickSpacings(double majorSpacing, double minorSpacing) {
        int major = toInternalSpacing(majorSpacing);
        int minor = toInternalSpacing(minorSpacing);
        slider.setMajorTickSpacing(major);
        slider.setMinorTickSpacing(minor);
        slider.setPaintTicks(major > 0 || minor > 0);
    }

    /**
     * Shows or hides the value label.
     */
    public void setShowLabel(boolean show) {
        valueLabel.setVisible(show);
    }

    /**
     * Shows or hides the icons at both ends.
     */
    public void setShowBoundaryIcons(boolean show) {
        minimumIcon.setVisible(show);
        maximumIcon.setVisible(show);
    }

    /**
     * Sets the tool tip of the slider.
     */
    public void setToolTipText(String text) {
        slider.setToolTipText(text);
    }

    /**
     * Enables or disables the slider, its label and icons.
     */
    public void setEnabled(boolean enabled) {
        slider.setEnabled(enabled);
        valueLabel.setEnabled(enabled);
        minimumIcon.setEnabled(enabled);
        maximumIcon.setEnabled(enabled);
    }

    /**
     * Updates the label and tells the listeners when the wrapped slider changes.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        updateLabel();
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : listeners.toArray(new ChangeListener[0])) {
            listener.stateChanged(event);
        }
    }

    /**
     * @return The slider position nearest to a value, within the slider's range.
     */
    private int toInternal(double value) {
        int min = slider.getMinimum();
        int max = slider.getMaximum();
        if (limit2 == limit1) {
            return min;
        }
        double ratio = (value - limit1) / (limit2 - limit1);
        long position = Math.round(min + ratio * (max - min));
        return (int) Math.max(min, Math.min(max, position));
    }

    /**
     * @return The number of slider steps covering a spacing in values, at least 1 when the
     * spacing is positive.
     */
    private int toInternalSpacing(double spacing) {
        if (spacing <= 0 || limit2 == limit1) {
            return 0;
        }
        double steps = spacing / Math.abs(limit2 - limit1) * (slider.getMaximum() - slider.getMinimum());
        return (int) Math.max(1, Math.round(steps));
    }

    /**
     * Shows the current value in the label.
     */
    private void updateLabel() {
        valueLabel.setText(format.format(getValue()));
    }

    /**
     * @return A label with a small arrow that moves the slider to one end when clicked.
     */
    private JLabel createBoundaryIcon(final boolean minimum) {
        final JLabel label = OrbitComponents.createLabel(new ArrowIcon(minimum));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (label.isEnabled() && slider.isEnabled()) {
                    slider.setValue(minimum ? slider.getMinimum() : slider.getMaximum());
                }
            }
        });
        return label;
    }

    /**
     * A small triangle pointing left or right.
     */
    private static class ArrowIcon implements Icon {

        /** True to point left. */
        private final boolean left;

        ArrowIcon(boolean left) {
            this.left = left;
        }

        @Override
        public int getIconWidth() {
            return ICON_SIZE;
        }

        @Override
        public int getIconHeight() {
            return ICON_SIZE;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(c.isEnabled() ? OrbitColor.GRAY_2 : OrbitColor.GRAY_4);
            int tip = left ? x : x + ICON_SIZE;
            int base = left ? x + ICON_SIZE : x;
            g2.fill(new Polygon(new int[] {tip, base, base}, new int[] {y + ICON_SIZE / 2, y, y + ICON_SIZE}, 3));
            g2.dispose();
        }
    }
}
