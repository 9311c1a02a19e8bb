/*
 * Gathers the mapping image search values held in the selected attribute of the selected object
 * and asks the desktop's mapping manager to open them, focused on a coordinate derived from the
 * object. actionPerformed reads the object, data set and model from the object controller, and the
 * set definition, attribute name and value column from the attribute component; all of them must
 * be present. The sets searched are either the selected column's set or every set of that
 * definition on the object. An empty result opens nothing and prints a message, and exceptions are
 * printed as errors.
 */
package com.torvibex.orbitx.uif.objectinspector.function;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.mapping.MappingManager;
import com.torvibex.orbitx.uif.objectinspector.ObjectController;
import com.torvibex.orbitx.uif.objectinspector.attribute.AttributeComponent;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;

/**
 * Opens, in the mapping extensions, the mapping images named by the selected "mapping-image"
 * attribute of the selected object, focused on the object.
 */
public final class OpenMappingImageFunction extends AbstractFunction implements ToolAction.Listener {
    private final EditACFunctionGroup editGroup;
    private final ToolAction action;

    /**
     * @param editGroup the function group of the attribute component
     */
    public OpenMappingImageFunction(EditACFunctionGroup editGroup) {
        this.editGroup = editGroup;
        action = ToolActionFactory.create("attribute_editor_mapping_image", "uif.attribute.editor.mapping.image",
                "Mapping Image", "Open the mapping image of the selected attribute", this);
    }

    @Override
    public ToolAction getAction() {
        return action;
    }

    @Override
    public String getName() {
        return "OpenMappingImageFunction";
    }

    @Override
    public ViewportFunctionGroup getGroup() {
        return editGroup;
    }

    @Override
    public void setEnabled(boolean value) {
        action.setEnabled(value);
    }

    /**
     * Opens the images of the selected cell, or of every set of the object when no value column
     * is selected.
     */
    @Override
    public void actionPerformed(ToolAction source) {
        ObjectController controller = editGroup.getObjectViewer().getInspector().getObjectController();
        AttributeComponent component = editGroup.getObjectViewer().getAttributeComponent();
        SpatialInformationObject object = controller.getSelectedObject();
        I_DataSet dataSet = controller.getSelectedDataSet();
        ModelDefinition model = controller.getSelectedModel();
        AttributeSetDefinition setDefinition = component.getSelectedAttrSetDefinition();
        String attributeName = component.getAttrComponentModel().getSelectedAttributeName();
        // Every value is read before the source test; a null in any of them ends the action
        // without a message.
        if (source != action || object == null || dataSet == null || model == null || setDefinition == null
                || attributeName == null) {
            return;
        }
        try {
            // The attribute definition is taken by its position in the selected set definition,
            // found from the name the component reports as selected.
            AttributeDefinition attribute = setDefinition.get(setDefinition.indexOf(attributeName));
            AttributeSet selectedSet = component.getSelectedAttributeColumnSet();
            // A selected value column limits the search to its one set; without one, every set of
            // that definition on the object is searched, e.g. an object with three sets yields the
            // values of all three.
            AttributeSet[] sets = (selectedSet != null) ? new AttributeSet[] { selectedSet }
                    : object.getAttributeSets(dataSet, model, setDefinition);
            String[] searchValues = MappingManager.getSearchValues(object, model, setDefinition, attribute, sets);
            // No search value means there is nothing to open, so the user is told and the mapping
            // manager is not called.
            if (searchValues.length == 0) {
                Message.print("OpenMappingImageFunction", "No mapping image in attribute '" + attributeName + "'");
                return;
            }
            // The focus point is computed from the object within its data set and is passed along
            // so the images open centred on it.
            CRSCoordinate focus = MappingManager.getFocusCoordinate(dataSet, object);
            editGroup.getDesktop().getMappingManager().openPhotosBySearchValues(searchValues, focus);
        } catch (Exception e) {
            Message.printError("OpenMappingImageFunction", e, "Error while opening the mapping image");
        }
    }
}
