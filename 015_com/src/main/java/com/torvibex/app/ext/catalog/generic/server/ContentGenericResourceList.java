/*
 * Holds an ordered list of content objects and exposes it through the data-object property
 * protocol as one multi-valued property. The constructors, setContents and setContent fill the
 * list directly, while setPropertyValue replaces it with a typed list built from the getter's
 * objects. getPropertyValue and getContents hand out array snapshots. The contents field is
 * public, so callers can also change the list directly. It can be null after the initializer
 * constructor if the contents property was never set.
 */
package com.torvibex.app.ext.catalog.generic.server;

import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of contents.
 */
public final class ContentGenericResourceList implements I_DataObject {

    /**
     * List of contents.
     */
    public List<ContentGenericResourceObject> contents;

    /** @see I_DataObject */
    static private final DataPropertyDefinition contentsProperty = new DataPropertyDefinition(
            "Contents",
            "c",
            ContentGenericResourceObject.class.getCanonicalName(),
            true);

    /** @see I_DataObject */
    static private final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[] {
            contentsProperty
    };

    /**
     * Creates a copy of the specified content list.
     * @param contentList List of content.
     */
    public ContentGenericResourceList(ContentGenericResourceList contentList) {
        // Copy the content list.
        contents = new ArrayList<>(contentList.contents.size());
        // Only the list is new: both lists share the same ContentGenericResourceObject instances,
        // so changing an element through one list shows in the other.
        for (ContentGenericResourceObject content : contentList.contents) {
            contents.add(content);
        }
    }

    /**
     * Creates an empty content list.
     */
    public ContentGenericResourceList() {
       contents = new ArrayList<>();
    }

    /**
     * Creates a content list.
     * @param contentList List of content.
     */
    public ContentGenericResourceList(ContentGenericResourceObject[] contentList) {
        contents = new ArrayList<>();
        // A null array makes setContents throw a RuntimeException, so this constructor rejects
        // null too.
        setContents(contentList);
    }

    /** @see I_DataObject */
    public ContentGenericResourceList(I_DataObjectInitializer initializer) throws Exception {
        // Initialize properties from the specified values.
        initializer.setPropertyValues(this);
    }

    /** @see I_DataObject */
    @Override
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(
                0,
                propertyDefinitions,
                null,
                null);
    }

    /** @see I_DataObject */
    @Override
    public final void getPropertyValue(
            DataPropertyDefinition property,
            I_PropertyValueSetter setter)
            throws PropertyNotFoundException
    {
        // Matches by identity, so only the static contentsProperty instance is accepted; any other
        // definition object throws PropertyNotFoundException.
        if (property == contentsProperty) {
            // Passes an array copy, so later changes to contents do not reach what the setter
            // received.
            setter.setObjects(contents.toArray());
        }
        else
            throw new PropertyNotFoundException(property);
    }

    /** @see I_DataObject */
    @Override
    public final void setPropertyValue(
            DataPropertyDefinition property,
            I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (property == contentsProperty) {
            // Assigns a new list object instead of refilling the old one, so code still holding
            // the previous contents list keeps the old entries.
            contents = Types.getTypedList(getter.getObjects(), new ContentGenericResourceObject[0]);
        }
        else
            throw new PropertyNotFoundException(property);
    }

    /**
     * Returns the list of contents.
     * @return List of contents.
     */
    public final ContentGenericResourceObject[] getContents(){
        // The zero-length array only gives the element type; with three contents, a new array of
        // length three is returned.
        return contents.toArray(new ContentGenericResourceObject[0]);
    }

    /**
     * Sets the list of contents.
     * @param contentList List of contents.
     */
    public final void setContents(ContentGenericResourceObject[] contentList) {
        if(contentList == null){
            throw new RuntimeException("The list of contents cannot be null.");
        }

        // The field can be null here after the initializer constructor, so the list is created on
        // first use.
        if (contents == null) {
            contents = new ArrayList<>();
        }
        else {
            // Clearing first makes this a replace, not an append: a list holding a and b, set from
            // an array holding c, ends up holding only c.
            contents.clear();
        }
        contents.addAll(Arrays.asList(contentList));
    }

    /**
     * Adds a content.
     * @param content Content.
     */
    public final void setContent(ContentGenericResourceObject content) {
        if(content == null){
            throw new RuntimeException("The content cannot be null.");
        }

        if (contents == null) {
            contents = new ArrayList<>();
        }
        // Appends despite the method name, and does not check for duplicates: adding the same
        // object twice leaves two entries.
        contents.add(content);
    }
}
