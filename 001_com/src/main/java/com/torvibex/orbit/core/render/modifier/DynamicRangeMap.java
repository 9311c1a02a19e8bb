package com.torvibex.orbit.core.render.modifier;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.tool.message.Message;

import java.util.HashMap;

/**
 * The actual range of the attribute values of a legend setup's modifiers over the objects of a
 * dataset model. Value ranges without limits stretch over this range. Ranges are computed when
 * first asked for.
 */
public final class DynamicRangeMap {

    private final LegendSetup legendSetup;
    private final DataSet dataSet;
    private final HashMap<Modifier, double[][]> ranges = new HashMap<Modifier, double[][]>();

    /**
     * @param legendSetup The legend setup whose modifiers are ranged.
     * @param dataSet The dataset holding the model of the setup.
     */
    public DynamicRangeMap(LegendSetup legendSetup, DataSet dataSet) {
        this.legendSetup = legendSetup;
        this.dataSet = dataSet;
    }

    /**
     * @param modifier A modifier of the legend setup.
     * @param attributeIndex The index of the attribute in its query.
     * @return The smallest numeric value of the attribute, or null if there is none.
     */
    public Double getMinimum(Modifier modifier, int attributeIndex) {
        double[][] r = getRanges(modifier);
        return r == null || attributeIndex < 0 || attributeIndex >= r.length || r[attributeIndex] == null ? null : Double.valueOf(r[attributeIndex][0]);
    }

    /**
     * @param modifier A modifier of the legend setup.
     * @param attributeIndex The index of the attribute in its query.
     * @return The largest numeric value of the attribute, or null if there is none.
     */
    public Double getMaximum(Modifier modifier, int attributeIndex) {
        double[][] r = getRanges(modifier);
        return r == null || attributeIndex < 0 || attributeIndex >= r.length || r[attributeIndex] == null ? null : Double.valueOf(r[attributeIndex][1]);
    }

    private synchronized double[][] getRanges(Modifier modifier) {
        if (ranges.containsKey(modifier)) {
            return ranges.get(modifier);
        }
        double[][] result = null;
        if (modifier.hasAttributeQuery()) {
            try {
                result = computeRanges(modifier.getAttributeQuery());
            } catch (Exception e) {
                Message.printError("DynamicRangeMap", e, "Error while computing the value range of " + modifier);
            }
        }
        ranges.put(modifier, result);
        return result;
    }

    private double[][] computeRanges(AttributeQuery query) throws Exception {
        long modelId = legendSetup.getModelId();
        ModelDefinition md = dataSet.getModelDefinition(modelId);
        if (md == null) {
            return null;
        }
        double[][] result = new double[query.getSelectionCount()][];
        ModelIterator iterator = dataSet.getModel(modelId, (ViewDefinition) null, false, false, (AttributeNameList) null);
        try {
            Model model;
            while ((model = iterator.nextBlock()) != null) {
                for (int i = 0; i < model.getObjectCount(); i++) {
                    Object[][] rows = query.getAttributes(dataSet, md, model.getObject(i));
                    for (Object[] row : rows) {
                        for (int a = 0; a < row.length && a < result.length; a++) {
                            if (row[a] instanceof Number) {
                                double v = ((Number) row[a]).doubleValue();
                                if (result[a] == null) {
                                    result[a] = new double[] { v, v };
                                } else {
                                    result[a][0] = Math.min(result[a][0], v);
                                    result[a][1] = Math.max(result[a][1], v);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            iterator.close();
        }
        return result;
    }
}
