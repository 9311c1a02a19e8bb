/*
 * Holds an ordered list of project declarations and exposes it to the data-object framework as a
 * single multi-valued property named "Declaration". The static definition is the only key that
 * getPropertyValue and setPropertyValue accept, matched by identity, so callers must pass the
 * instance returned from getPropertyDefinitions. Framework reads turn the list into an object
 * array, and framework writes replace the whole list reference. setDeclarations and setDeclaration
 * instead change the current list in place.
 */
package com.torvibex.app.ext.catalog.model;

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
import java.util.Arrays;
import java.util.List;

public final class DeclarationList
        implements I_DataObject {

    private static final DataPropertyDefinition declarationDefinition;
    private static final DataPropertyDefinition propertyDefinitions[];

    static {
        // Built once and shared by every instance, which is what lets the identity comparisons
        // below work.
        declarationDefinition = new DataPropertyDefinition("Declaration", "d", ProjectDeclaration.class.getCanonicalName(), true);
        propertyDefinitions = new DataPropertyDefinition[]{
            declarationDefinition
        };
    }

    public List<ProjectDeclaration> declarations;

    public DeclarationList(DeclarationList o) {
        // This is a shallow copy: the list is new but holds the same declaration objects. Adding
        // or removing on either list leaves the other alone, while edits to a shared declaration
        // show in both.
        declarations = new ArrayList<ProjectDeclaration>(o.declarations.size());
        for (ProjectDeclaration d : o.declarations) {
            declarations.add(d);
        }
    }

    public DeclarationList() {
        declarations = new ArrayList<ProjectDeclaration>();
    }

    /**
     * Creates a DeclarationList from the given declarations array.
     *
     * @param declarations the declarations array.
     */
    public DeclarationList(ProjectDeclaration[] declarations) {
        this.declarations = new ArrayList<ProjectDeclaration>();
        this.setDeclarations(declarations);
    }

    /**
     * The list stays null until the initializer calls setPropertyValue. setDeclarations and
     * setDeclaration allocate one if it is still null.
     */
    public DeclarationList(I_DataObjectInitializer initializer)
            throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        // Wraps the one-element definition array; the 0 and the two nulls are passed as they
        // stand.
        return new DataPropertyDefinitionList(0,
                propertyDefinitions,
                null,
                null);
    }

    @Override
    public final void getPropertyValue(DataPropertyDefinition propertyDefinition,
            I_PropertyValueSetter setter)
            throws PropertyNotFoundException {

        if (propertyDefinition == declarationDefinition) {
            // toArray hands the setter a fresh Object array, so the list itself cannot be altered
            // through it.
            setter.setObjects(declarations.toArray());
        } else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    @Override
    public final void setPropertyValue(DataPropertyDefinition propertyDefinition,
            I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {

        if (propertyDefinition == declarationDefinition) {
            // Replaces the reference rather than refilling the old list, so a list obtained
            // earlier through the field no longer reflects this object.
            declarations = Types.getTypedList(getter.getObjects(), new ProjectDeclaration[0]);
        } else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    /**
     * Returns the declarations as an array.
     */
    public final ProjectDeclaration[] getDeclarations() {
        // The zero-length argument makes toArray allocate a correctly sized ProjectDeclaration
        // array, so the caller always gets a copy.
        return declarations.toArray(new ProjectDeclaration[0]);
    }

    public final void setDeclarations(ProjectDeclaration[] declarations) {
        if (declarations == null) {
            throw new RuntimeException("The list of declarations cannot be null.");
        }
        if (this.declarations == null) {
            this.declarations = new ArrayList<ProjectDeclaration>();
        } else {
            // Clears in place, so anyone holding the field's list sees the new content.
            this.declarations.clear();
        }
        // For example, with [a, b] present and the input {c}, the list becomes [c]; an empty array
        // leaves it empty.
        this.declarations.addAll(Arrays.asList(declarations));
    }

    public final void setDeclaration(ProjectDeclaration declaration) {
        if (declaration == null) {
            throw new RuntimeException("The declaration cannot be null.");
        }
        if (this.declarations == null) {
            this.declarations = new ArrayList<ProjectDeclaration>();
        }
        // Appends at the end without checking for duplicates, so adding the same declaration twice
        // keeps both entries.
        this.declarations.add(declaration);

    }
}
