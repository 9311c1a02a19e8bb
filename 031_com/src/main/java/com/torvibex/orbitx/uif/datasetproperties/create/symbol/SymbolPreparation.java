/*
 * Links a symbol renderer's library, name, orientation and size modifiers in a model's legend
 * setup to attributes of a dataset, creating the attribute set and attributes when needed. prepare
 * first resolves which attribute set and attribute backs each of the three links, then finds or
 * creates the matching modifier by key, attaches an attribute query to it and fills empty
 * attribute values from the modifier default. makeAttributeSet and makeAttribute push their
 * structure changes through DataSetStructureChanges before prepare uses the returned definitions.
 * The edited legend is written back to the dataset at the end, and saveLegendAsDefault can store
 * it to a file.
 */
package com.torvibex.orbitx.uif.datasetproperties.create.symbol;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.core.render.modifier.AttributeQuery;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.UpdateAttributeValue;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.util.DataSetStructureChanges;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;

public class SymbolPreparation {
    public static final String MODULE =
            "DatasetSymbolPreparation";

    /**
     * Editor that every DataSetStructureChanges made here is built with.
     */
    private DataSetEditor editor;

    /**
     * The four keys name both the modifiers in the setup's modifier set and the parameters in the
     * renderer's parameter manager, so each lookup below must use the same key for both.
     */
    private String libraryKey = "Symbol.Library";
    private String nameKey = "Symbol.Name";
    private String orientationKey = "Symbol.Orientation";
    private String sizeKey = "Symbol.Size";

    /**
     * Per-call state overwritten at the start of every prepare call; symbolName is the library's
     * first symbol name.
     */
    private String symbolName;
    private double defaultSize;
    private double defaultOrientation;

    public SymbolPreparation(DataSetEditor editor) {
        this.editor = editor;
    }

    /**
     * Each of choiceArray, orientationArray and sizeArray, when not null, holds an attribute set
     * definition at index 0 and an attribute definition at index 1. Any link whose definition
     * stays null is left untouched, but the library modifier is always set. Throws if the library
     * has no symbol names, since the first one is read unconditionally.
     */
    public boolean prepare(SymbolLibrary library,
                           I_DataSet dataSet,
                           ModelDefinition model,
                           AttributeSetDefinition customAttributeSet,
                           int mode,
                           Object[] choiceArray,
                           Object[] orientationArray,
                           Object[] sizeArray,
                           String sizeType,
                           String sizeUnit,
                           String orientationUnit) throws Exception {
        AttributeSetDefinition choiceSet = null;
        AttributeDefinition choiceDefinition = null;
        AttributeSetDefinition orientationSet = null;
        AttributeDefinition orientationDefinition = null;
        AttributeSetDefinition sizeSet = null;
        AttributeDefinition sizeDefinition = null;

        // Automatic preparation

        symbolName = library.getSymbolNames()[0];
        // defaultSize only takes effect when a new size modifier has to be created below, where it
        // becomes that modifier's default.
        defaultSize = 12;
        defaultOrientation = 0;

        // In mode 10 all three attributes live in a single set: the caller's custom set if given,
        // otherwise a newly created one. Existing attributes of the same name are reused by
        // makeAttribute. The name attribute uses type code 8 and the other two use type code 7.
        if (mode == 10) {
            if (customAttributeSet != null) {
                // The flag is only switched on and pushed as a structure update when it is still
                // off, so a set that already has it causes no change.
                if (!customAttributeSet.getShouldHaveAttributeSets()) {
                    customAttributeSet.setShouldHaveAttributeSets(true);
                    DataSetStructureChanges change
                            = new DataSetStructureChanges(
                            editor, dataSet);
                    change.updateAttributeSet(model.getId(),
                            customAttributeSet.getName(),
                            customAttributeSet);
                }
                choiceSet = customAttributeSet;
            } else {
                choiceSet = makeAttributeSet(dataSet, model, editor);
            }
            choiceDefinition = makeAttribute(dataSet, choiceSet, model,
                    editor, 8, "Name");
            orientationSet = choiceSet;
            orientationDefinition = makeAttribute(dataSet, orientationSet, model,
                    editor, 7, "Orientation");
            sizeSet = choiceSet;
            sizeDefinition = makeAttribute(dataSet, sizeSet, model,
                    editor, 7, "Size");
        } else {
            // In any other mode the caller supplies existing definitions, and a null array leaves
            // that link unset.
            if (choiceArray != null) {
                choiceSet = (AttributeSetDefinition) choiceArray[0];
                choiceDefinition = (AttributeDefinition) choiceArray[1];
            }
            if (orientationArray != null) {
                orientationSet = (AttributeSetDefinition) orientationArray[0];
                orientationDefinition = (AttributeDefinition) orientationArray[1];
            }
            if (sizeArray != null) {
                sizeSet = (AttributeSetDefinition) sizeArray[0];
                sizeDefinition = (AttributeDefinition) sizeArray[1];
            }

        }

        // Now we can have a look at the modifiers

        Legend legend = dataSet.getLegend();

        // All modifier lookups and additions happen on this model's setup inside the legend
        // object, which is written back to the dataset at the end.
        LegendSetup setup
                = legend.getForModel(model.getId());

        // Searching for selected modifiers...

        Modifier libraryModifier = setup.getModifierSet().find(
                libraryKey, null);

        Modifier choiceModifier = setup.getModifierSet().find(
                nameKey, null);

        Modifier orientationModifier = setup.getModifierSet().find(
                orientationKey, null);

        Modifier sizeModifier = setup.getModifierSet().find(
                sizeKey, null);

        // An existing library modifier only gets its default changed to the library name. An
        // attribute query found on it is reported but left in place.
        if (libraryModifier != null) {
            libraryModifier.setDefaultValue(setup.getRenderer()
                    .getParameterManager().get(libraryKey), library.getName());
            if (libraryModifier.getAttributeQuery()!= null) {
                Message.printWarning(MODULE, "Library modifier contains attribute query!!!");
            }
        } else {
            libraryModifier = Modifier.createStringModifier(
                    setup.getRenderer().getParameterManager(),
                    libraryKey, library.getName());
            setup.getModifierSet().add(libraryModifier);
        }

        // The query replaces any link the name modifier already had. A newly created modifier gets
        // the library's first symbol name as its default.
        if (choiceDefinition != null) {
            if (choiceModifier != null && choiceModifier.getAttributeQuery()!=null) {
                Message.printWarning(MODULE, "Choice : Replacing existing direct link.");
            }
            AttributeQuery query = AttributeQuery.create(choiceSet.getName(),
                    choiceDefinition.getName());

            if (choiceModifier == null) {
                choiceModifier = Modifier.createStringModifier(
                        setup.getRenderer().getParameterManager(),
                        nameKey, symbolName);
                setup.getModifierSet().add(choiceModifier);
            }

            choiceModifier.setAttributeQuery(query);
            Message.print(MODULE, "Choice modifier linked.");

            // initializing the default value

            String nameValue = (String) choiceModifier.getDefaultPValue(
                    setup.getRenderer().getParameterManager().find(nameKey));

            Message.print(MODULE, "Initializing symbol name to '" + symbolName + "'");

            // Restricts the update to objects whose name attribute is null or the empty string, so
            // names already assigned are kept.
            AttributeRestriction restriction = new AttributeRestriction(model.getId());
            restriction.add(new AttributeRestrictionItem(
                    choiceSet.getName(),
                    choiceDefinition.getName(),
                    "IN",
                    new String[]{null, ""}, false));


            UpdateAttributeValue value
                    = new UpdateAttributeValue(model.getId(),
                    choiceSet.getName(),
                    choiceDefinition.getName(),
                    nameValue,
                    restriction);

            dataSet.change(DataSetChangeList.fromChange(value), false);

        }

        // New orientation modifiers start as ABSOLUTE in RAD with 0.0, but the unit is then
        // replaced by orientationUnit for both new and existing modifiers.
        if (orientationDefinition != null) {
            if (orientationModifier != null && orientationModifier.getAttributeQuery() != null) {
                Message.printWarning(MODULE, "Orientation : Replacing existing direct link.");
            }
            AttributeQuery query = AttributeQuery.create(orientationSet.getName(),
                    orientationDefinition.getName());
            if (orientationModifier == null) {
                orientationModifier = Modifier.createDoubleModifier(
                        setup.getRenderer().getParameterManager(),
                        orientationKey, "ABSOLUTE", "RAD", 0.0);
                setup.getModifierSet().add(orientationModifier);
            }

            orientationModifier.setValueUnit(orientationUnit);
            orientationModifier.setAttributeQuery(query);
            Message.print(MODULE, "Orientation modifier linked.");

        }

        if (sizeDefinition != null) {
            if (sizeModifier != null && sizeModifier.getAttributeQuery() != null) {
                Message.printWarning(MODULE, "Size : Replacing existing direct link.");
            }
            AttributeQuery query = AttributeQuery.create(sizeSet.getName(),
                    sizeDefinition.getName());
            // New size modifiers start as SCALED in SYSTEM units with defaultSize, for example 12,
            // and both value type and unit are then overwritten by the caller's sizeType and
            // sizeUnit.
            if (sizeModifier == null) {
                sizeModifier = Modifier.createDoubleModifier(
                        setup.getRenderer().getParameterManager(),
                        sizeKey, "SCALED", "SYSTEM", defaultSize);
                setup.getModifierSet().add(sizeModifier);
            }

            sizeModifier.setValueType(sizeType);
            sizeModifier.setValueUnit(sizeUnit);
            sizeModifier.setAttributeQuery(query);
            Message.print(MODULE, "Size modifier linked.");

            // Initialize the size of objects that have none yet

            Double  sizeValue = (Double) sizeModifier.getDefaultPValue(
                    setup.getRenderer().getParameterManager().find(sizeKey));

            Message.print(MODULE, "Initializing symbol size to '" + sizeValue + "'");

            // Only objects whose size equals 0.0 receive the default, so a modifier default of 12
            // gives every zero-sized object a size of 12 and leaves other sizes alone.
            AttributeRestriction restriction = new AttributeRestriction(model.getId());
            restriction.add(new AttributeRestrictionItem(
                    sizeSet.getName(),
                    sizeDefinition.getName(),
                    "IN",
                    new Double[]{0.0}, false));

            UpdateAttributeValue value
                    = new UpdateAttributeValue(model.getId(),
                    sizeSet.getName(),
                    sizeDefinition.getName(),
                    sizeValue,
                    restriction);

            dataSet.change(DataSetChangeList.fromChange(value), false);

        }

        // Writes the legend with the relinked and newly added modifiers back to the dataset.
        dataSet.setLegend(legend);

        return false;
    }

    /**
     * Picks an id one above the highest attribute set id in the model and names the set after it.
     * With sets of ids 1, 4 and 2 the new set gets id 5 and name "AttributeSet 5", and with no
     * sets it gets id 1. The set is added to the model through a structure change before it is
     * returned.
     */
    public static AttributeSetDefinition makeAttributeSet(I_DataSet dataSet,
            ModelDefinition modelDefinition,
            DataSetEditor editor) throws Exception {
        long idMax = 0;
        for (int i = 0; i < modelDefinition.getAttributeSetCount(); i++) {
            AttributeSetDefinition setDefinition = modelDefinition.getAttributeSet(i);
            if (setDefinition.getId() > idMax) {
                idMax = setDefinition.getId();
            }
        }

        long id = idMax + 1;
        String name = "AttributeSet " + id;
        AttributeSetDefinition set = new AttributeSetDefinition(id, name);
        set.setShouldHaveAttributeSets(true);
        DataSetStructureChanges change = new DataSetStructureChanges(editor, dataSet);
        change.addAttributeSet(modelDefinition.getId(), set);
        return set;
    }

    /**
     * Returns the set's existing attribute of that name if there is one, so repeated preparation
     * does not duplicate attributes. Otherwise it appends a new attribute at index
     * setDefinition.size(), the end of the set, and returns the definition it added.
     */
    public static AttributeDefinition makeAttribute(I_DataSet dataSet,
            AttributeSetDefinition setDefinition,
            ModelDefinition modelDefinition,
            DataSetEditor editor, int type, String attributeName) throws Exception {
        if (setDefinition.find(attributeName) != null) {
            return setDefinition.find(attributeName);
        }
        AttributeDefinition definition = new AttributeDefinition(
                attributeName, null, type, null);

        DataSetStructureChanges change = new DataSetStructureChanges(editor, dataSet);
        change.addAttribute(
                modelDefinition.getId(), setDefinition.getName(),
                setDefinition.size(), definition);

        return definition;
    }

    /**
     * Stores the dataset's current legend under the title "Default Legend" in a file whose name is
     * the dataset name with its extension changed to olg.
     */
    public static void saveLegendAsDefault(I_DataSet dataSet) throws Exception {
        String dsName = dataSet.getDataSetName();
        String olgFile = Files.replaceExtension(dsName, "olg");

        LegendStore.writeLegend(olgFile, "Default Legend",
                dataSet.getLegend(), false);
    }
}
