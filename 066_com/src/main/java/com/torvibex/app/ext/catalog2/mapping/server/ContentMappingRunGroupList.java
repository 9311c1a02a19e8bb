/*
 * Keeps an ordered, mutable list of ContentMappingRunGroupObject entries and exposes it to the
 * data-object framework as one property, Contents. The framework reads and writes the list through
 * getPropertyValue and setPropertyValue, which match the requested definition by reference against
 * the static contentsProperty. Java callers use getContents, setContents and setContent instead.
 * Every path shares the public contents field, which the initializer constructor does not create,
 * so it stays null until the initializer assigns it.
 */
package com.torvibex.app.ext.catalog2.mapping.server;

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

public final class ContentMappingRunGroupList implements I_DataObject {

    /**
     * Lookups compare against this exact instance, so callers must pass it rather than an equal
     * copy; the true flag goes with the array-based setObjects and getObjects access used for it
     * below.
     */
    private static final DataPropertyDefinition contentsProperty = new DataPropertyDefinition(
            "Contents",
            "c",
            ContentMappingRunGroupObject.class.getCanonicalName(),
            true
    );

    private static final DataPropertyDefinition[] properties = new DataPropertyDefinition[]{
            contentsProperty
    };

    public List<ContentMappingRunGroupObject> contents;

    /**
     * Shallow copy: a new list presized to the source's count holds the same element references,
     * so changes to a shared group object show in both lists; the source's contents must not be
     * null.
     */
    public ContentMappingRunGroupList(final ContentMappingRunGroupList contentMappingRunGroupList) {
        this.contents = new ArrayList<ContentMappingRunGroupObject>(contentMappingRunGroupList.contents.size());
        for (ContentMappingRunGroupObject contentMappingRunGroupObject : contentMappingRunGroupList.contents) {
            this.contents.add(contentMappingRunGroupObject);
        }
    }

    public ContentMappingRunGroupList() {
        this.contents = new ArrayList<ContentMappingRunGroupObject>();
    }

    public ContentMappingRunGroupList(final ContentMappingRunGroupObject[] contents) {
        this.contents = new ArrayList<ContentMappingRunGroupObject>();
        this.setContents(contents);
    }

    /**
     * contents is left unset here, which is why setContents and setContent test it for null.
     */
    public ContentMappingRunGroupList(final I_DataObjectInitializer in) throws Exception {
        in.setPropertyValues(this);
    }

    @Override
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, properties, null, null);
    }

    @Override
    public final void getPropertyValue(final DataPropertyDefinition propertyDefinition, final I_PropertyValueSetter out) throws PropertyNotFoundException {
        if (propertyDefinition == contentsProperty) {
            out.setObjects(contents.toArray());
        } else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    @Override
    public final void setPropertyValue(final DataPropertyDefinition propertyDefinition, final I_PropertyValueGetter in) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == contentsProperty) {
            // Replaces the list reference outright rather than filling the old list; the
            // zero-length array only supplies the element type.
            this.contents = Types.getTypedList(in.getObjects(), new ContentMappingRunGroupObject[0]);
        } else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    public final ContentMappingRunGroupObject[] getContents() {
        return this.contents.toArray(new ContentMappingRunGroupObject[0]);
    }

    public final void setContents(final ContentMappingRunGroupObject[] contents) {
        if (contents == null) {
            throw new RuntimeException("The list of contents cannot be null.");
        }
        // A missing list is created, otherwise it is cleared and reused, so [a, b] followed by
        // setContents([c]) leaves [c]; null elements inside the array are kept.
        if (this.contents == null) {
            this.contents = new ArrayList<ContentMappingRunGroupObject>();
        } else {
            this.contents.clear();
        }
        this.contents.addAll(Arrays.asList(contents));
    }

    /**
     * Appends despite the singular name and keeps duplicates, so adding one object twice gives two
     * entries.
     */
    public final void setContent(ContentMappingRunGroupObject contentMappingRunGroupObject) {
        if (contentMappingRunGroupObject == null) {
            throw new RuntimeException("The content cannot be null.");
        }
        if (this.contents == null) {
            this.contents = new ArrayList<ContentMappingRunGroupObject>();
        }
        this.contents.add(contentMappingRunGroupObject);
    }
}
