package com.torvibex.orbit.core.object.attribute.index;

import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.tool.Strings;
import com.torvibex.tool.pattern.Pattern;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * The attribute index of one model: for some attributes, the file position of a table giving,
 * for each value, the blocks of the model holding objects with that value.
 */
public final class ModelIndex {
    private final long modelId;
    private final int blockCount;
    private final String[] attributeSetNames;
    private final String[] attributeNames;
    private final long[] tableOffsets;

    /**
     * @param modelId the model id
     * @param blockCount the number of blocks of the model
     * @param attributeSetNames the set name of each indexed attribute
     * @param attributeNames the name of each indexed attribute
     * @param tableOffsets the file position of the value table of each indexed attribute
     */
    public ModelIndex(long modelId, int blockCount, String[] attributeSetNames, String[] attributeNames, long[] tableOffsets) {
        this.modelId = modelId;
        this.blockCount = blockCount;
        this.attributeSetNames = attributeSetNames;
        this.attributeNames = attributeNames;
        this.tableOffsets = tableOffsets;
    }

    /** @return the model id */
    public long getModelId() {
        return modelId;
    }

    /**
     * Finds the blocks that may hold objects passing a restriction: for each condition on an
     * indexed attribute, the blocks of the matching values; the blocks common to all conditions
     * are kept. Conditions on attributes without index keep every block.
     * @param restriction the restriction, whose "IN" conditions are used
     * @param reader the reader of the value tables
     * @return the sorted block indexes
     * @throws Exception when a table cannot be read
     */
    public int[] getBlockIndexes(AttributeRestriction restriction, IndexReader reader) throws Exception {
        TreeSet<Integer> result = null;
        for (int r = 0; r < restriction.getRestrictionCount(); r++) {
            AttributeRestrictionItem item = restriction.getRestriction(r);
            int a = indexOf(item.getAttributeSetName(), item.getAttributeName());
            if (a < 0)
                continue;
            ArrayList<String> values = new ArrayList<String>();
            ArrayList<int[]> blocks = new ArrayList<int[]>();
            reader.readTable(tableOffsets[a], values, blocks);
            TreeSet<Integer> found = new TreeSet<Integer>();
            for (int v = 0; v < values.size(); v++) {
                if (matches(item, values.get(v)))
                    for (int b : blocks.get(v))
                        found.add(Integer.valueOf(b));
            }
            if (result == null)
                result = found;
            else
                result.retainAll(found);
        }
        if (result == null) {
            int[] all = new int[blockCount];
            for (int i = 0; i < all.length; i++)
                all[i] = i;
            return all;
        }
        int[] indexes = new int[result.size()];
        int i = 0;
        for (Integer b : result)
            indexes[i++] = b.intValue();
        return indexes;
    }

    private int indexOf(String setName, String name) {
        for (int i = 0; i < attributeNames.length; i++)
            if (Strings.equalsIgnoreCase(attributeSetNames[i], setName) && Strings.equalsIgnoreCase(attributeNames[i], name))
                return i;
        return -1;
    }

    /* A value text matches an allowed value by text, or by wildcard pattern with pattern search. */
    private static boolean matches(AttributeRestrictionItem item, String value) {
        for (Object allowed : item.getAllowedValues()) {
            if (allowed == null)
                continue;
            if (item.getPatternSearch() ? Pattern.matches(value, allowed.toString()) : value.equals(allowed.toString()))
                return true;
        }
        return false;
    }
}
