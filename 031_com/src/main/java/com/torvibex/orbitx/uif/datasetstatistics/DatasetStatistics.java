/*
 * Shows an attribute's statistics as caption and value pairs in a panel with two columns. The
 * panel and its seven rows are built once, and each setStatistics call only replaces the value
 * texts, formatting numbers with one shared DecimalFormat.
 */
package com.torvibex.orbitx.uif.datasetstatistics;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.attribute.AttributeStatistics;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.text.DecimalFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Shows the statistics of the values of one attribute: the number of values, the minimum and
 * maximum, and for numbers the sum, mean and standard deviation.
 */
public final class DatasetStatistics {

    /**
     * Up to six decimals, no trailing zeros and no grouping: 2.5 shows as "2.5" and 1.0/3 as
     * "0.333333".
     */
    private static final DecimalFormat NUMBER = new DecimalFormat("0.######");

    private final JPanel panel;
    private final JLabel attributeLabel = new JLabel();
    private final JLabel countLabel = new JLabel();
    private final JLabel minimumLabel = new JLabel();
    private final JLabel maximumLabel = new JLabel();
    private final JLabel sumLabel = new JLabel();
    private final JLabel meanLabel = new JLabel();
    private final JLabel deviationLabel = new JLabel();

    public DatasetStatistics() {
        // The panel is given two columns, and addRow adds a caption and then its value label, in
        // that order.
        panel = OrbitComponents.createPanel(new TableLayout(2));
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        addRow("attribute", "Attribute", attributeLabel);
        addRow("count", "Number of values", countLabel);
        addRow("minimum", "Minimum", minimumLabel);
        addRow("maximum", "Maximum", maximumLabel);
        addRow("sum", "Sum", sumLabel);
        addRow("mean", "Mean", meanLabel);
        addRow("deviation", "Standard deviation", deviationLabel);
    }

    private void addRow(String key, String text, JLabel value) {
        panel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.datasetstatistics." + key, text) + " : "));
        panel.add(value);
    }

    /** Get the component showing the statistics. */
    public JComponent getComponent() {
        return panel;
    }

    /**
     * Show the statistics of an attribute. The sum, mean and deviation are left empty when a
     * value is not a number.
     */
    public void setStatistics(AttributeDefinition attribute, AttributeStatistics statistics) {
        // The user name is preferred, falling back to the attribute's name when it has none.
        String name = attribute.getUserName() != null ? attribute.getUserName() : attribute.getName();
        attributeLabel.setText(name);
        long count = statistics.getNumberOfNonNullValues();
        countLabel.setText(Long.toString(count));
        minimumLabel.setText(format(statistics.getMinimum()));
        maximumLabel.setText(format(statistics.getMaximum()));
        // The count > 0 check keeps the mean from dividing by zero; with no values, sum, mean and
        // deviation stay empty.
        boolean numbers = statistics.isNumeric() && count > 0;
        sumLabel.setText(numbers ? NUMBER.format(statistics.getSum()) : "");
        // The mean is the sum over the count of non-null values: a sum of 10 over 4 values shows
        // "2.5".
        meanLabel.setText(numbers ? NUMBER.format(statistics.getSum() / count) : "");
        deviationLabel.setText(numbers ? NUMBER.format(statistics.getStandardDeviation()) : "");
        // The label texts change width, so the layout is recomputed.
        panel.revalidate();
    }

    private static String format(Object value) {
        if (value == null) {
            return "";
        }
        // Numbers go through the decimal format as doubles; any other value is shown by its
        // toString.
        if (value instanceof Number) {
            return NUMBER.format(((Number) value).doubleValue());
        }
        return value.toString();
    }

}
