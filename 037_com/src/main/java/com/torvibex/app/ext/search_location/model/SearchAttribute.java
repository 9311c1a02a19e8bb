package com.torvibex.app.ext.search_location.model;

import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Stores information about the attributes involved with search. There are
 * currently three types of such queries. Each attribute is identified with
 * attribute set name and attribute name. The attribute set name is <b>not</b>
 * the real name of the attribute set, but the label specified in the model
 * definition. The type of the attribute is irrelevant.
 * 
 */
public final class SearchAttribute {

    /** Attribute set */
    private String attributeSet;

    /** Attribute name */
    private String attributeName;

    /** Label that is shown to the user */
    private String label;

    /** If the attension is to find the exact match for the search string */
    private boolean exactMatch;

    /**
     * In case of address, relative fields
     */
    private String attributesR;

    /**
     * In case of address, local fields that must follow relative fields
     */
    private String attributesL;

    /**
     * Autocomplete values
     */
    private ArrayList<String> autocompleteValues;

    /**
     * Label values
     */
    private ArrayList<String> labelValues;

    /**
     * Stored autocomplete values
     */
    private ArrayList<String> storedAutocompleteValues;

    /**
     * Creates a new object
     * 
     * @param attributeSet
     *            Attribute set
     * @param attributeName
     *            Attribute name
     * @param label
     *            String that is visible to the user
     */
    public SearchAttribute(String attributeSet, String attributeName,
                    String label, boolean exactMatch, String attributesR,
                    String attributesL) {
        // Both value lists start empty. storedAutocompleteValues stays null until a caller
        // supplies a list, and null means values are fetched from the data set.
        this.attributeSet = attributeSet;
        this.attributeName = attributeName;
        this.label = label;
        this.exactMatch = exactMatch;
        this.attributesR = attributesR;
        this.attributesL = attributesL;
        autocompleteValues = new ArrayList<String>();
        labelValues = new ArrayList<String>();
        storedAutocompleteValues = null;
    }

    /**
     * Returns the string that should be shown to the user
     */
    public final String getLabel() {
        return label;
    }

    /**
     * Returns if the use should find the exact match
     */
    public final boolean exactMatch() {
        return exactMatch;
    }

    /**
     * Returns the relative attributes array
     */
    public final String[] getAttributesR() {
        // A null or blank field gives null rather than an empty array. Otherwise the text is split
        // on semicolons, so "A;B" gives two names.
        String s = attributesR;
        if (s == null || s.trim().length() == 0)
            return null;
        return Strings.split(s, ";");
    }

    /**
     * Returns the local attributes array
     */
    public final String[] getAttributesL() {
        // Same rule as getAttributesR: blank means null, otherwise the text is split on
        // semicolons.
        String s = attributesL;
        if (s == null || s.trim().length() == 0)
            return null;
        return Strings.split(s, ";");
    }

    /**
     * Returns restriction item
     */
    public final AttributeRestrictionItem getAttributeRestrictionItem(
                    String value) {
        // The value is the only allowed value of the item, matched against the attribute set and
        // attribute name as stored here.
        return new AttributeRestrictionItem(attributeSet, attributeName,
                        new Object[] { value });
    }

    /**
     * Sets stored autocomplete values
     */
    public final void setStoredAutocompleteValues(
                    ArrayList<String> autocompleteValues) {
        // The list is kept by reference and copied only when setSearchValues runs. Passing null
        // switches back to fetching from the data set.
        this.storedAutocompleteValues = autocompleteValues;
    }

    /**
     * Returns the attribute value in the given object holder.
     * 
     * @param holder
     *            Object holder that contains the attribute
     * @return Attribute value as a string
     */
    public final String getAttribute(ModelDefinition modelDefinition,
                    ObjectHolder holder) {
        return getAttribute(modelDefinition, holder, attributeName);
    }

    /**
     * Returns the attribute value in the given object holder.
     * 
     * @param holder
     *            Object holder that contains the attribute
     * @return Attribute value as a string
     */
    public final String getAttribute(ModelDefinition modelDefinition,
                    ObjectHolder holder, String attName) {
        SpatialInformationObject o = holder.getObject();
        // String concatenation turns a missing value into the text "null", so this never returns
        // null itself. holder.getObject() must not be null, though.
        return "" + o.getAttribute(modelDefinition, attributeSet, attName);
    }

    /**
     * Sets search values
     */
    public final void setSearchValues(I_DataSet dataSet,
                    ModelDefinition modelDefinition,
                    AttributeRestrictionItem[] restrictions) {
        try {
            // Get already stored autocomplete values
            if (storedAutocompleteValues != null) {
                autocompleteValues.clear();
                labelValues.clear();
                Message.print("SearchAttribute", "Already stored autocomplete values = " + 
                        storedAutocompleteValues.size());
                autocompleteValues.addAll(storedAutocompleteValues);
                return;
            }

            AttributeRestriction ar;

            /* Create restriction */
            ar = new AttributeRestriction(modelDefinition.getId());
            for (int r = 0; r < restrictions.length; r++) {
                ar.add(restrictions[r]);
            }
            
            /* Find attribute set */
            AttributeSetDefinition d;
            // The stored set name is a label, so it is looked up here and the definition's real
            // name goes into the restriction. If the lookup yields null, d.getName() throws and
            // the catch below logs it.
            d = modelDefinition.findAttributeSet(attributeSet);

            /* Restriction by attribute */
            ar.add(new AttributeRestrictionItem(d.getName(), attributeName,
                            new Object[] { "*" }));

            /* Retrieve */
            ObjectHolder[] holders = dataSet.findObjects(ar);

            // print the restriction
            for (int i = 0; i < ar.getRestrictionCount(); i++) {
                AttributeRestrictionItem res = ar.getRestriction(i);
                Message.print("SearchAttribute", "Restriction : " + 
                        res.getAttributeName());
                for (int j = 0; j < res.getAllowedValues().length; j++) {
                	Message.print("SearchAttribute", " Value = " + 
                            res.getAllowedValues()[j]);
                }
            }

            /* Put results to list */
            for (int h = 0; h < holders.length; h++) {
                // Results are appended, since neither list is cleared on this path.
                // clearSearchValues must run before a repeat call or values accumulate.
                String nm = getAttribute(modelDefinition, holders[h]);

                // Autocomplete keeps each value once, in first-seen order. Labels get one
                // lower-cased entry per object, duplicates included.
                if (autocompleteValues.contains(nm)) {
                } else {
                    // add values for autocomplete
                    autocompleteValues.add(nm);
                }
                // add values for labels
                labelValues.add(nm.toLowerCase());
            }
            Message.print("SearchAttribute", "Autocomplete values = " + 
                    autocompleteValues.size());
            Message.print("SearchAttribute", "Label values = " + 
                    labelValues.size());
        } catch (Exception e) {
            // Failures are only logged, and the lists keep whatever was added before the error.
            Message.printError("SearchAttribute", e, "Error while set search values");
        }
    }

    /**
     * Clear search values
     */
    public final void clearSearchValues() {
        autocompleteValues.clear();
        labelValues.clear();
    }

    /**
     * Returns autocomplete values
     */
    public final ArrayList<String> getAutocompleteValues() {
        // The internal list itself is returned, so the caller sees later refills and its own
        // changes alter this object.
        return autocompleteValues;
    }

    /**
     * Returns label values
     */
    public final ArrayList<String> getLabelValues() {
        return labelValues;
    }

    /**
     * Checks if has stored autocomplete values
     */
    public final boolean hasStoredAutocompleteValues() {
        if (storedAutocompleteValues != null) {
            return true;
        }
        return false;
    }
}
