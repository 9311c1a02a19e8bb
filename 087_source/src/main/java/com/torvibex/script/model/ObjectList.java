package com.torvibex.script.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A script list. Its element type is that of the first element added that is not Void; every later
 * element must be of that type. An empty list has the type List&lt;Void&gt;.
 */
public final class ObjectList extends ObjectModel {

    private final List<ObjectModel> elements = new ArrayList<>();
    private GenericClassName elementType = ObjectVoid.INSTANCE.getType();

    /**
     * Creates an empty list.
     */
    public ObjectList() {
    }

    /**
     * Appends an element.
     *
     * @param element the element to add
     */
    public void add(ObjectModel element) {
        if (elementType.getName().equals(GenericClassName.VOID)) {
            elementType = element.getType();
        } else if (!elementType.accepts(element.getType())) {
            throw new IllegalArgumentException("Cannot add " + element.getType() + " to List<" + elementType + ">");
        }
        elements.add(element);
    }

    /**
     * @param index index of the element, from 0
     * @return the element
     */
    public ObjectModel get(int index) {
        return elements.get(index);
    }

    /**
     * @return the number of elements
     */
    public int size() {
        return elements.size();
    }

    /**
     * @return the elements, which must all be strings, as a Java array
     */
    public String[] getAllStrings() {
        String[] strings = new String[elements.size()];

        for (int index = 0; index < strings.length; index++) {
            ObjectModel element = elements.get(index);
            if (!(element instanceof ObjectString))
                throw new IllegalArgumentException("List element " + index + " is " + element.getType() + ", not String");
            strings[index] = ((ObjectString) element).get();
        }
        return strings;
    }

    @Override
    public GenericClassName getType() {
        return new GenericClassName(GenericClassName.LIST, elementType);
    }

    @Override
    public String asString() {
        return elements.toString();
    }
}
