package com.torvibex.orbit.core.object.attribute;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.tool.Strings;

import java.util.ArrayList;

/**
 * A list of attributes, each named by its attribute set name and attribute name, used to ask a
 * dataset for only some attribute values.
 */
public final class AttributeNameList {
    private final ArrayList<String> setNames = new ArrayList<String>();
    private final ArrayList<String> names = new ArrayList<String>();

    /** Creates an empty list. */
    public AttributeNameList() {
    }

    /**
     * Creates a list of one attribute.
     * @param setName the attribute set name
     * @param name the attribute name
     * @return the list
     */
    public static AttributeNameList create(String setName, String name) {
        AttributeNameList list = new AttributeNameList();
        list.add(setName, name);
        return list;
    }

    /**
     * Adds an attribute; an attribute already listed is not added twice.
     * @param setName the attribute set name
     * @param name the attribute name
     */
    public void add(String setName, String name) {
        if (!contains(setName, name)) {
            setNames.add(setName);
            names.add(name);
        }
    }

    /** Adds an attribute of a set. */
    public void addAttribute(AttributeSetDefinition set, AttributeDefinition attribute) {
        add(set.getName(), attribute.getName());
    }

    /** @return true when the attribute is listed, names compared ignoring case */
    public boolean contains(String setName, String name) {
        for (int i = 0; i < names.size(); i++)
            if (Strings.equalsIgnoreCase(setNames.get(i), setName) && Strings.equalsIgnoreCase(names.get(i), name))
                return true;
        return false;
    }

    /** @return true when the attribute of the set is listed, by name or user name */
    public boolean containsAttribute(AttributeSetDefinition set, AttributeDefinition attribute) {
        for (int i = 0; i < names.size(); i++)
            if (set.hasName(setNames.get(i)) && attribute.hasName(names.get(i)))
                return true;
        return false;
    }

    /** @return the number of attributes */
    public int size() {
        return names.size();
    }

    /** @return the attribute name at an index */
    public String getName(int index) {
        return names.get(index);
    }

    /**
     * Tells for each attribute of a set whether it is asked for.
     * @param set the set definition
     * @param list the asked attributes, or null for all
     * @return one flag per attribute of the set
     */
    public static boolean[] getAttributeMask(AttributeSetDefinition set, AttributeNameList list) {
        boolean[] mask = new boolean[set.size()];
        for (int i = 0; i < mask.length; i++)
            mask[i] = list == null || list.containsAttribute(set, set.get(i));
        return mask;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[AttributeNameList:");
        for (int i = 0; i < names.size(); i++)
            sb.append(i > 0 ? "," : "").append(setNames.get(i)).append('.').append(names.get(i));
        return sb.append("]").toString();
    }
}
