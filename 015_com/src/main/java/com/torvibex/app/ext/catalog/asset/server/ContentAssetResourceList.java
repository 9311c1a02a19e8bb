/*
 * Holds an ordered list of ContentAssetResourceObject entries and presents it as a data object
 * with a single property, "Contents". Generic data-object tooling can read and write it through
 * getPropertyValue and setPropertyValue. Catalog list requests fill it one entry at a time with
 * setContent and hand it back inside a GetContentsReply.
 */
package com.torvibex.app.ext.catalog.asset.server;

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
 * The <code>ContentAssetResourceList</code> class is a container of
 * resource asset contents.
 */
public final class ContentAssetResourceList implements I_DataObject {

    // ---------------------------------------------------------------------
    // Class members
    // ---------------------------------------------------------------------

    private static final DataPropertyDefinition contentsPropertyDefinition;

    static {
        // Built once in this static block. The property methods compare definitions by identity,
        // so they must receive this very instance.
        contentsPropertyDefinition = new DataPropertyDefinition("Contents", "c",
                ContentAssetResourceObject.class.getCanonicalName(), true);
    }

    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[] {
            contentsPropertyDefinition };

    /**
     * List of content asset resource objects
     */
    public List<ContentAssetResourceObject> contents;

    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------

    /**
     * Instantiates a new content list as a copy of another one.
     *
     * @param source Source list
     */
    public ContentAssetResourceList(ContentAssetResourceList source) {
        // A shallow copy: a new list holding the same element objects, so changing an element is
        // seen through both lists.
        this.contents = new ArrayList<ContentAssetResourceObject>(source.contents.size());
        for (ContentAssetResourceObject content : source.contents) {
            this.contents.add(content);
        }
    }

    /**
     * Instantiates a new empty content list.
     */
    public ContentAssetResourceList() {
        this.contents = new ArrayList<ContentAssetResourceObject>();
    }

    /**
     * Instantiates a new content list.
     *
     * @param contents Array of content asset resource objects
     */
    public ContentAssetResourceList(ContentAssetResourceObject[] contents) {
        this.contents = new ArrayList<ContentAssetResourceObject>();
        // setContents rejects a null array and copies the elements into the list just created.
        setContents(contents);
    }

    /**
     * Instantiates a new content list.
     *
     * @param initializer the initializer
     * 
     * @throws Exception If an error occurs.
     */
    public ContentAssetResourceList(I_DataObjectInitializer initializer) throws Exception {
        // The contents list is set only if the initializer calls setPropertyValue for "Contents";
        // until then it is null. setContents and setContent both create the list when they find it
        // null.
        initializer.setPropertyValues(this);
    }

    // ---------------------------------------------------------------------
    // Methods dedicated to the interface I_DataObject
    // ---------------------------------------------------------------------

    @Override
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, ContentAssetResourceList.propertyDefinitions, null,
                null);
    }

    @Override
    public final void getPropertyValue(DataPropertyDefinition propertyDefinition,
                                       I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        // The check is by reference (==), so an equal but separate definition is treated as
        // unknown and throws.
        if (propertyDefinition == ContentAssetResourceList.contentsPropertyDefinition) {
            valueSetter.setObjects(contents.toArray());
        } else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    @Override
    public final void setPropertyValue(DataPropertyDefinition propertyDefinition,
                                       I_PropertyValueGetter valueTrader) throws PropertyNotFoundException,
            InvalidPropertyValueException {
        if (propertyDefinition == ContentAssetResourceList.contentsPropertyDefinition) {
            // Replaces the list reference with a new typed list built from the incoming values,
            // instead of adding to the old list.
            contents = Types.getTypedList(valueTrader.getObjects(),
                    new ContentAssetResourceObject[0]);
        } else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    // ---------------------------------------------------------------------
    // Accessors
    // ---------------------------------------------------------------------

    /**
     * Get contents
     *
     * @return Array of resource asset contents
     */
    public final ContentAssetResourceObject[] getContents() {
        // Returns a new array, so changing the array does not change the list.
        return contents.toArray(new ContentAssetResourceObject[0]);
    }

    /**
     * Set contents
     *
     * @param contents Array of resource asset contents
     */
    public final void setContents(ContentAssetResourceObject[] contents) {
        // A null array is refused. An existing list is cleared before the new elements are added,
        // so two stored entries replaced by three gives three, not five.
        if (contents == null)
            throw new RuntimeException("The list of contents cannot be null.");
        if (this.contents == null)
            this.contents = new ArrayList<ContentAssetResourceObject>();
        else
            this.contents.clear();
        this.contents.addAll(Arrays.asList(contents));
    }

    /**
     * Add content
     *
     * @param content Resource asset content
     */
    public final void setContent(ContentAssetResourceObject content) {
        // Null elements are refused. Each call appends to the end, and duplicates are kept.
        if (content == null)
            throw new RuntimeException("The content cannot be null.");
        if (contents == null)
            this.contents = new ArrayList<ContentAssetResourceObject>();
        this.contents.add(content);
    }
}
