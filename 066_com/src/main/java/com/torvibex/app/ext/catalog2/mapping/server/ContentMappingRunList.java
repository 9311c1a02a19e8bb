/*
 * Keeps an ordered, mutable list of ContentMappingRunObject entries and exposes it to the
 * data-object framework as one property, Contents. It uses the same name, key and layout as
 * ContentMappingRunGroupList but a different element class. getPropertyValue and setPropertyValue
 * select the list by comparing the requested definition by reference with contentsProperty, while
 * Java callers use getContents, setContents and setContent. Every path shares the public contents
 * field, which the initializer constructor does not create.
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

public final class ContentMappingRunList implements I_DataObject {

    /**
     * Must be passed as this very instance, since lookups compare by reference; the true flag goes
     * with the array access through setObjects and getObjects.
     */
    private static final DataPropertyDefinition contentsProperty = new DataPropertyDefinition(
            "Contents",
            "c",
            ContentMappingRunObject.class.getCanonicalName(),
            true
    );

    private static final DataPropertyDefinition[] properties = new DataPropertyDefinition[]{
            contentsProperty
    };

    public List<ContentMappingRunObject> contents;

    /**
     * Shallow copy: a new list holds the same ContentMappingRunObject references, so edits to a
     * shared run show in both lists.
     */
    public ContentMappingRunList(final ContentMappingRunList contentMappingRunList) {
        this.contents = new ArrayList<ContentMappingRunObject>(contentMappingRunList.contents.size());
        for (ContentMappingRunObject contentRunObject : contentMappingRunList.contents) {
            this.contents.add(contentRunObject);
        }
    }

    public ContentMappingRunList() {
        this.contents = new ArrayList<ContentMappingRunObject>();
    }

    public ContentMappingRunList(final ContentMappingRunObject[] contents) {
        this.contents = new ArrayList<ContentMappingRunObject>();
        this.setContents(contents);
    }

    /**
     * contents stays null unless the initializer assigns it, hence the null checks in the setters.
     */
    public ContentMappingRunList(final I_DataObjectInitializer in) throws Exception {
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
            // Swaps in a new typed list instead of filling the current one, so earlier references
            // to the old list no longer see updates.
            this.contents = Types.getTypedList(in.getObjects(), new ContentMappingRunObject[0]);
        } else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    public final ContentMappingRunObject[] getContents() {
        return this.contents.toArray(new ContentMappingRunObject[0]);
    }

    public final void setContents(final ContentMappingRunObject[] contents) {
        if (contents == null) {
            throw new RuntimeException("The list of contents cannot be null.");
        }
        // Creates the list when missing, otherwise clears and reuses it, so [a, b] followed by
        // setContents([c]) leaves [c].
        if (this.contents == null) {
            this.contents = new ArrayList<ContentMappingRunObject>();
        } else {
            this.contents.clear();
        }
        this.contents.addAll(Arrays.asList(contents));
    }

    /**
     * Appends one run despite the name; a null argument throws before anything changes.
     */
    public final void setContent(ContentMappingRunObject contentMappingRunObject) {
        if (contentMappingRunObject == null) {
            throw new RuntimeException("The content cannot be null.");
        }
        if (this.contents == null) {
            this.contents = new ArrayList<ContentMappingRunObject>();
        }
        this.contents.add(contentMappingRunObject);
    }

}
