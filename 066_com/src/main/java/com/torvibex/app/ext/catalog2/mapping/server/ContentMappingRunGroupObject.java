/*
 * Describes one group of content mapping runs: a project declaration, a color string, available
 * and archive flags, and a list of ContentMappingRunObject entries. Its five properties reach the
 * data-object framework through getPropertyValue and setPropertyValue, which pick a field by
 * comparing the given definition by reference with the static definitions. Typed getters and
 * setters serve Java callers. The two-argument and copy constructors build the run list, but the
 * initializer constructor does not, so after that constructor the list holds only what the
 * initializer assigns.
 */
package com.torvibex.app.ext.catalog2.mapping.server;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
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
import java.util.List;

public final class ContentMappingRunGroupObject implements I_DataObject {


    private final static DataPropertyDefinition declarationProperty = new DataPropertyDefinition(
            "Declaration",
            "de",
            ProjectDeclaration.class.getName(),
            false
    );

    private final static DataPropertyDefinition colorProperty = new DataPropertyDefinition(
            "Color",
            "co",
            "9",
            false
    );

    private final static DataPropertyDefinition availableProperty = new DataPropertyDefinition(
            "Available",
            "av",
            "1",
            false
    );

    private final static DataPropertyDefinition archiveProperty = new DataPropertyDefinition(
            "Archive",
            "ar",
            "1",
            false
    );

    /**
     * The only definition flagged true, and the only one read and written as an array through
     * setObjects and getObjects.
     */
    private final static DataPropertyDefinition contentRunProperty = new DataPropertyDefinition(
            "ContentRunObject",
            "cr",
            ContentMappingRunObject.class.getCanonicalName(),
            true
    );

    private final static DataPropertyDefinition[] properties = new DataPropertyDefinition[]{
            declarationProperty, colorProperty, availableProperty, archiveProperty, contentRunProperty
    };

    private ProjectDeclaration declaration;
    private String color;
    private boolean available;
    private boolean archive;
    private List<ContentMappingRunObject> contentMappingRuns;

    /**
     * Starts a group as neither available nor archived, with an empty run list, so
     * addContentMappingRunObjects can be called at once.
     */
    public ContentMappingRunGroupObject(ProjectDeclaration declaration, String color) {
        this.declaration = declaration;
        this.color = color;
        this.available = false;
        this.archive = false;
        this.contentMappingRuns = new ArrayList<ContentMappingRunObject>();
    }

    /**
     * Copies every field and builds a new run list, but the declaration and each run stay the same
     * references as in the source, so editing one shows in both; the source's run list must not be
     * null.
     */
    public ContentMappingRunGroupObject(final ContentMappingRunGroupObject contentMappingRunGroupObject) {
        this.declaration = contentMappingRunGroupObject.declaration;
        this.color = contentMappingRunGroupObject.color;
        this.available = contentMappingRunGroupObject.available;
        this.archive = contentMappingRunGroupObject.archive;
        this.contentMappingRuns = new ArrayList<ContentMappingRunObject>(contentMappingRunGroupObject.contentMappingRuns.size());
        for (ContentMappingRunObject contentMappingRunObject : contentMappingRunGroupObject.contentMappingRuns) {
            this.contentMappingRuns.add(contentMappingRunObject);
        }
    }

    /**
     * Sets no field itself: the booleans start false, and declaration, color and the run list stay
     * null until the initializer assigns them.
     */
    public ContentMappingRunGroupObject(final I_DataObjectInitializer in) throws Exception {
        in.setPropertyValues(this);
    }

    @Override
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, properties, null, null);
    }

    @Override
    public final void getPropertyValue(final DataPropertyDefinition propertyDefinition, final I_PropertyValueSetter out) throws PropertyNotFoundException {
        if (propertyDefinition == declarationProperty) {
            out.setObject(declaration);
        } else if (propertyDefinition == colorProperty) {
            out.setString(color);
        } else if (propertyDefinition == availableProperty) {
            out.setBoolean(available);
        } else if (propertyDefinition == archiveProperty) {
            out.setBoolean(archive);
        } else if (propertyDefinition == contentRunProperty) {
            // Hands the framework a fresh Object array of the runs, not the live list.
            out.setObjects(contentMappingRuns.toArray());
        } else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    @Override
    public final void setPropertyValue(final DataPropertyDefinition propertyDefinition, final I_PropertyValueGetter in) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == declarationProperty) {
            // The cast throws ClassCastException if the initializer supplies a different object
            // type.
            declaration = (ProjectDeclaration) in.getObject();
        } else if (propertyDefinition == colorProperty) {
            color = in.getString();
        } else if (propertyDefinition == availableProperty) {
            available = in.getBoolean();
        } else if (propertyDefinition == archiveProperty) {
            archive = in.getBoolean();
        } else if (propertyDefinition == contentRunProperty) {
            // Replaces the run list reference with the typed list built from the incoming objects;
            // the zero-length array only supplies the element type.
            this.contentMappingRuns = Types.getTypedList(in.getObjects(), new ContentMappingRunObject[0]);
        } else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    public final ProjectDeclaration getDeclaration() {
        return this.declaration;
    }

    public final void setDeclaration(final ProjectDeclaration declaration) {
        this.declaration = declaration;
    }

    /**
     * Reads through the declaration, so this method and getProjectFile need a non-null
     * declaration.
     */
    public final String getName(){
        return this.declaration.getName();
    }

    public final String getProjectFile() {
        return this.declaration.getProjectFile();
    }

    public final String getColor() {
        return this.color;
    }

    public final void setColor(final String color) {
        this.color = color;
    }

    public final boolean isAvailable() {
        return this.available;
    }

    public final void setAvailable(final boolean available) {
        this.available = available;
    }

    public final boolean isArchive() {
        return this.archive;
    }

    public final void setArchive(final boolean archive) {
        this.archive = archive;
    }

    /**
     * Appends to the live run list, so that list must exist; duplicates are kept.
     */
    public final void addContentMappingRunObjects(final ContentMappingRunObject cmro){
        this.contentMappingRuns.add(cmro);
    }

    /**
     * Returns a new typed array sized to the run count, so replacing slots in the array leaves the
     * group unchanged.
     */
    public final ContentMappingRunObject[] getContentMappingRunObjects() {
        return this.contentMappingRuns.toArray(new ContentMappingRunObject[0]);
    }

}
