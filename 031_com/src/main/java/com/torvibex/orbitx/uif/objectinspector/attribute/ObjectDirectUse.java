package com.torvibex.orbitx.uif.objectinspector.attribute;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorConfiguration;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorContext;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorUtil;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditorListener;
import com.torvibex.orbitx.uif.legendeditor.editors.parameter.ParameterEditorFactory;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the object shown by the attribute component for the cell editors and renderers, and the
 * legend editors of its "direct use" attributes: attributes whose values the legend of the data
 * set uses directly as a style parameter (a colour, a size...). Such an attribute is edited with
 * the editor of its parameter; a change made there is written to the object.
 */
public final class ObjectDirectUse implements I_ModifierSetEditorListener {

    private final AttributeComponent attributeComponent;
    private final DataSetEditor dataSetEditor;
    private I_DataSet dataSet;
    private ModelDefinition model;
    private AttributeSetDefinition setDefinition;
    private SpatialInformationObject object;
    /** Editors by attribute name. */
    private final Map<String, I_ModifierSetEditor> editors = new LinkedHashMap<String, I_ModifierSetEditor>();
    /** Parameters by attribute name. */
    private final Map<String, ParameterDescription> parameters = new HashMap<String, ParameterDescription>();

    /**
     * @param attributeComponent the attribute component
     * @param dataSetEditor the data set editor (gives the viewport of the editors)
     */
    public ObjectDirectUse(AttributeComponent attributeComponent, DataSetEditor dataSetEditor) {
        this.attributeComponent = attributeComponent;
        this.dataSetEditor = dataSetEditor;
    }

    /**
     * Sets the object shown and builds the editors of its direct use attributes.
     *
     * @param dataSet the data set
     * @param model the model of the object
     * @param setDefinition the attribute set shown
     * @param object the object
     * @throws Exception when the legend of the data set cannot be read
     */
    public void setObject(I_DataSet dataSet, ModelDefinition model, AttributeSetDefinition setDefinition,
            SpatialInformationObject object) throws Exception {
        this.dataSet = dataSet;
        this.model = model;
        this.setDefinition = setDefinition;
        this.object = object;
        buildEditors();
    }

    /**
     * Sets the attribute set shown and builds the editors again.
     *
     * @param setDefinition the attribute set
     */
    public void setAttributeSet(AttributeSetDefinition setDefinition) {
        this.setDefinition = setDefinition;
        try {
            buildEditors();
        } catch (Exception e) {
            Message.printError("ObjectDirectUse", e, "Error while loading legend modifiers");
        }
    }

    /**
     * @param attribute an attribute of the attribute set shown
     * @return the editor of the attribute, or null when it is not a direct use attribute
     */
    public I_ModifierSetEditor getEditor(AttributeDefinition attribute) {
        if (attribute == null) {
            return null;
        }
        return editors.get(attribute.getName());
    }

    /* Builds one editor for each legend modifier that takes its value straight from an attribute of the set. */
    private void buildEditors() throws Exception {
        editors.clear();
        parameters.clear();
        if (dataSet == null || model == null || setDefinition == null || object == null) {
            return;
        }
        Legend legend = dataSet.getLegend();
        LegendSetup setup = (legend == null) ? null : legend.getForModel(model.getId());
        if (setup == null || setup.getModifierSet() == null) {
            return;
        }
        AttributeSet[] sets = object.getAttributeSets(dataSet, model, setDefinition);
        EditorContext context = new EditorContext(dataSetEditor.getUIManager().getViewportComponent());
        context.addListener(this);
        EditorConfiguration configuration = new EditorConfiguration(setup.getRenderer(), "",
                new HashMap<>(), MessageDialog.getDefaultFrame());
        EditorUtil.setValueTypeEditing(configuration.getEnableMap(), false);

        ModifierSet legendModifiers = setup.getModifierSet();
        for (int i = 0; i < legendModifiers.size(); i++) {
            Modifier modifier = legendModifiers.get(i);
            String attributeName = modifier.isDirectLink() ? modifier.getFirstQueryAttributeName() : null;
            if (attributeName == null || setDefinition.indexOf(attributeName) < 0
                    || editors.containsKey(attributeName)) {
                continue;
            }
            ParameterDescription parameter = modifier.getParameterDescription();
            try {
                /* The editor starts on the value of the object, else on the parameter's default. */
                Object value = (sets.length == 0) ? null
                        : sets[0].getObject(object, setDefinition, attributeName, null);
                ModifierSet modifierSet = new ModifierSet();
                modifierSet.add((value == null) ? Modifier.createDefault(parameter) : Modifier.create(parameter, value));
                editors.put(attributeName, ParameterEditorFactory.createEditor(parameter, context, configuration,
                        modifierSet));
                parameters.put(attributeName, parameter);
            } catch (Exception e) {
                Message.printError("ObjectDirectUse", e, "No editor for attribute '" + attributeName + "'");
            }
        }
    }

    /**
     * An editor changed its value: the value is written to the attribute of the object.
     *
     * @param editor the editor
     * @param name the parameter name
     */
    @Override
    public void modifierChanged(I_ModifierSetEditor editor, String name) {
        for (Map.Entry<String, I_ModifierSetEditor> entry : editors.entrySet()) {
            if (entry.getValue() != editor) {
                continue;
            }
            ParameterDescription parameter = parameters.get(entry.getKey());
            Modifier modifier = editor.getModifierSet().find(parameter.getName(), null);
            AttributeDefinition attribute = setDefinition.get(setDefinition.indexOf(entry.getKey()));
            if (modifier != null && attribute != null) {
                int column = Math.max(0, attributeComponent.getSelectedAttributeColumn());
                attributeComponent.changeObject(object, setDefinition, attribute,
                        modifier.getDefaultPValue(parameter), column);
            }
            return;
        }
    }
}
