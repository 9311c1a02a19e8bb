package com.torvibex.orbitx.uif.objectinspector.attribute;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Classification of the values of one attribute over a set of objects: one row per distinct
 * value (empty values first, then in ascending order) with the number of attribute sets holding
 * it and its share in percent.
 */
public final class AttributeClassification {

    /** Column names: value, count, percentage. */
    private static final String[] COLUMNS = {
            Settings.getLanguage("objectinspector.classification.value", "Value"),
            Settings.getLanguage("objectinspector.classification.count", "Count"),
            Settings.getLanguage("objectinspector.classification.percent", "Percent") };

    private final Object[] values;
    private final int[] counts;
    private final int total;

    /**
     * Classifies the values of an attribute.
     *
     * @param dataSet the data set of the objects
     * @param model the model of the objects
     * @param setDefinition the attribute set holding the attribute
     * @param attribute the attribute to classify (null gives an empty classification)
     * @param objects the objects
     */
    public AttributeClassification(I_DataSet dataSet, ModelDefinition model, AttributeSetDefinition setDefinition,
            AttributeDefinition attribute, SpatialInformationObject[] objects) {
        LinkedHashMap<Object, Integer> classes = new LinkedHashMap<Object, Integer>();
        int sum = 0;

        /* Count each value of each attribute set of each object. */
        if (attribute != null && setDefinition != null && objects != null) {
            for (int i = 0; i < objects.length; i++) {
                AttributeSet[] sets;
                try {
                    sets = objects[i].getAttributeSets(dataSet, model, setDefinition);
                } catch (Exception e) {
                    Message.printError("AttributeClassification", e, "Error while reading attributes of object "
                            + objects[i].getObjectId());
                    continue;
                }
                for (int j = 0; j < sets.length; j++) {
                    Object value = sets[j].getObject(objects[i], setDefinition, attribute.getName(), null);
                    Integer count = classes.get(value);
                    classes.put(value, Integer.valueOf((count == null) ? 1 : count.intValue() + 1));
                    sum++;
                }
            }
        }

        /* Sort the classes by value. */
        ArrayList<Map.Entry<Object, Integer>> entries = new ArrayList<Map.Entry<Object, Integer>>(classes.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Object, Integer>>() {
            @Override
            public int compare(Map.Entry<Object, Integer> a, Map.Entry<Object, Integer> b) {
                return compareValues(a.getKey(), b.getKey());
            }
        });
        values = new Object[entries.size()];
        counts = new int[entries.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = entries.get(i).getKey();
            counts[i] = entries.get(i).getValue().intValue();
        }
        total = sum;
    }

    /* Orders null first, then comparable values of one class, else by text. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return (a == null) ? ((b == null) ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /**
     * @return the number of columns (value, count, percentage)
     */
    public int getColumnCount() {
        return COLUMNS.length;
    }

    /**
     * @param column the column index
     * @return the name of the column
     */
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    /**
     * @return the number of distinct values
     */
    public int getRowCount() {
        return values.length;
    }

    /**
     * @param row the class index
     * @param column 0 value, 1 count, 2 percentage
     * @return the cell value
     */
    public Object getValueAt(int row, int column) {
        switch (column) {
            case 0:
                return values[row];
            case 1:
                return Integer.valueOf(counts[row]);
            default:
                return Double.valueOf((total == 0) ? 0.0 : (100.0 * counts[row]) / total);
        }
    }
}
