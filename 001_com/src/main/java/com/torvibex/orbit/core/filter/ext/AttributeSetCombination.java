package com.torvibex.orbit.core.filter.ext;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.tool.Strings;

/**
 * The combinations of the attribute set rows of an object over some attribute sets: one row of
 * each set, every choice combined with every other (for sets of 2 and 3 rows, 6 combinations).
 */
public final class AttributeSetCombination {
    private final String[] definitions;
    private final AttributeSet[][] rows;
    private final int count;

    private AttributeSetCombination(String[] definitions, AttributeSet[][] rows) {
        this.definitions = definitions;
        this.rows = rows;
        int c = 1;
        for (AttributeSet[] r : rows)
            c *= r.length;
        this.count = c;
    }

    /**
     * Makes the combinations of the rows of an object.
     * @param dataSet the dataset of the object, for attribute tables
     * @param model the model definition
     * @param object the object
     * @param definitionNames the attribute set names
     * @return the combinations, or null when a set is not in the model
     * @throws Exception when the rows cannot be read
     */
    public static AttributeSetCombination create(DataSet dataSet, ModelDefinition model, SpatialInformationObject object,
            String[] definitionNames) throws Exception {
        AttributeSet[][] rows = new AttributeSet[definitionNames.length][];
        for (int i = 0; i < definitionNames.length; i++) {
            if (model.findAttributeSet(definitionNames[i]) == null)
                return null;
            rows[i] = object.getNamedAttributeSets(dataSet, model, definitionNames[i]);
        }
        return new AttributeSetCombination(definitionNames.clone(), rows);
    }

    /** @return the attribute set names, in the order of the rows of a combination */
    public String[] getDefinitions() {
        return definitions;
    }

    /** @return the number of combinations, 0 when a set has no row */
    public int getCombinationCount() {
        return count;
    }

    /**
     * @param index the combination index, 0 to the count - 1
     * @return one row per attribute set
     */
    public AttributeSet[] getCombination(int index) {
        if (index < 0 || index >= count)
            throw new IndexOutOfBoundsException("AttributeSetCombination : Combination " + index + " of " + count);
        AttributeSet[] combination = new AttributeSet[rows.length];
        for (int i = rows.length - 1; i >= 0; i--) {
            combination[i] = rows[i][index % rows[i].length];
            index /= rows[i].length;
        }
        return combination;
    }

    /** @return the index of a name in a list, ignoring case, or -1 */
    public static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++)
            if (Strings.equalsIgnoreCase(names[i], name))
                return i;
        return -1;
    }
}
