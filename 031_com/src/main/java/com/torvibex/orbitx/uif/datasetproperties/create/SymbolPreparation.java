package com.torvibex.orbitx.uif.datasetproperties.create;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.modifier.AttributeQuery;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;

/**
 * Symbol data sets: point data sets whose objects choose their symbol, orientation and size
 * through the attributes Name, Orientation and Size of their attribute set "Attributes".
 */
public final class SymbolPreparation {

    /** The attribute set holding the symbol attributes */
    private static final String ATTRIBUTE_SET = "Attributes";
    /** The model of a new data set */
    private static final long MODEL_ID = 1L;

    private SymbolPreparation() {
    }

    /**
     * Get the symbol attributes: Name (text), Orientation and Size (numbers).
     */
    public static AttributeDefinition[] getAttributeDefinitions() {
        AttributeDefinition name = new AttributeDefinition("Name", "The name of the symbol", 8, null);
        name.setUserName("Name");
        AttributeDefinition orientation = new AttributeDefinition("Orientation", "The orientation of the symbol", 7, null);
        orientation.setUserName("Orientation");
        AttributeDefinition size = new AttributeDefinition("Size", "The size of the symbol", 7, null);
        size.setUserName("Size");
        return new AttributeDefinition[] { name, orientation, size };
    }

    /**
     * Link the symbol of a model of a data set to its symbol attributes: the library is fixed,
     * the name, orientation and size come from the attributes (made when missing), and objects
     * without a symbol name or size get the defaults.
     *
     * @param editor the editor making the structure changes
     * @param library the symbol library
     * @param dataSet the data set, holding a legend setup for the model
     * @param model the model
     * @param attributeSet the attribute set of the symbol attributes (null to make one)
     * @param sizeType the value type of the size, such as "UNSCALED"
     * @param sizeUnit the unit of the size, such as "POINT"
     * @param orientationUnit the unit of the orientation, such as "DEG"
     */
    public static void prepare(DataSetEditor editor, SymbolLibrary library, I_DataSet dataSet, ModelDefinition model,
            AttributeSetDefinition attributeSet, String sizeType, String sizeUnit, String orientationUnit) throws Exception {
        com.torvibex.orbitx.uif.datasetproperties.create.symbol.SymbolPreparation preparation =
                new com.torvibex.orbitx.uif.datasetproperties.create.symbol.SymbolPreparation(editor);
        // Mode 10 makes or reuses the Name, Orientation and Size attributes in the attribute set.
        preparation.prepare(library, dataSet, model, attributeSet, 10, null, null, null, sizeType, sizeUnit,
                orientationUnit);
    }

    /**
     * Make the legend of a new symbol data set: its model draws the symbols of a library, chosen,
     * turned and sized by the symbol attributes (sizes in points, orientations in degrees).
     *
     * @param dataSetName the name of the data set, used as the legend name
     * @param library the symbol library
     */
    public static Legend getSymbolLegend(String dataSetName, SymbolLibrary library) {
        PointRenderer renderer = new PointRenderer();
        ParameterManager parameters = renderer.getParameterManager();
        ModifierSet modifiers = new ModifierSet();
        modifiers.add(Modifier.createStringModifier(parameters, "Symbol.Library", library.getName()));

        String[] names = library.getSymbolNames();
        Modifier name = Modifier.createStringModifier(parameters, "Symbol.Name", names.length > 0 ? names[0] : "");
        name.setAttributeQuery(AttributeQuery.create(ATTRIBUTE_SET, "Name"));
        modifiers.add(name);

        Modifier orientation = Modifier.createDoubleModifier(parameters, "Symbol.Orientation", "ABSOLUTE", "DEG", 0.0);
        orientation.setAttributeQuery(AttributeQuery.create(ATTRIBUTE_SET, "Orientation"));
        modifiers.add(orientation);

        Modifier size = Modifier.createDoubleModifier(parameters, "Symbol.Size", "UNSCALED", "POINT", 12.0);
        size.setAttributeQuery(AttributeQuery.create(ATTRIBUTE_SET, "Size"));
        modifiers.add(size);

        LegendSetup setup = new LegendSetup(MODEL_ID, renderer, modifiers);
        return new Legend(dataSetName, false, new LegendSetup[] { setup });
    }

}
