/*
 * Opens the link held by the selected attribute cell of the selected object. The tool action built
 * in the constructor calls back actionPerformed, which runs activate. activate reaches the object
 * controller and the attribute component through the edit group's object viewer. From them it
 * takes the selected object, data set, attribute set and attribute name, resolves the link with
 * AttributeContentTypes.getURL and hands it to Document.openDocument.
 */
package com.torvibex.orbitx.uif.objectinspector.function;

import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.objectinspector.ObjectController;
import com.torvibex.orbitx.uif.objectinspector.attribute.AttributeComponent;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.message.Message;

/**
 * Opens the link (web address or file) held by the selected "url" attribute cell of the selected
 * object.
 */
public final class ActivateHyperlinkFunction extends AbstractFunction implements ToolAction.Listener {
    private final EditACFunctionGroup editGroup;
    private final ToolAction action;

    /**
     * @param editGroup the function group of the attribute component
     */
    public ActivateHyperlinkFunction(EditACFunctionGroup editGroup) {
        this.editGroup = editGroup;
        // This function is passed as the action's listener, so triggering the action calls
        // actionPerformed below.
        action = ToolActionFactory.create("attribute_editor_hyperlink", "uif.attribute.editor.hyperlink",
                "Hyperlink", "Open the hyperlink of the selected attribute", this);
    }

    @Override
    public ToolAction getAction() {
        return action;
    }

    @Override
    public String getName() {
        return "ActivateHyperlinkFunction";
    }

    @Override
    public ViewportFunctionGroup getGroup() {
        return editGroup;
    }

    @Override
    public void setEnabled(boolean value) {
        // Enabling or disabling the function only changes the state of its action, which is what
        // the user triggers.
        action.setEnabled(value);
    }

    @Override
    public void actionPerformed(ToolAction source) {
        // Calls from any other action are ignored.
        if (source == action) {
            activate();
        }
    }

    /**
     * Opens the link of the selected cell with the program of the system.
     */
    @Override
    public void activate() {
        ObjectController controller = editGroup.getObjectViewer().getInspector().getObjectController();
        AttributeComponent component = editGroup.getObjectViewer().getAttributeComponent();
        SpatialInformationObject object = controller.getSelectedObject();
        I_DataSet dataSet = controller.getSelectedDataSet();
        AttributeSetDefinition setDefinition = component.getSelectedAttrSetDefinition();
        String attributeName = component.getAttrComponentModel().getSelectedAttributeName();
        // If any part of the selection is missing, nothing happens and no message is printed.
        if (object == null || dataSet == null || setDefinition == null || attributeName == null) {
            return;
        }
        // The attribute is found by its index in the set, and the component's selected column set
        // decides which value of it is read.
        String url = AttributeContentTypes.getURL(setDefinition, setDefinition.indexOf(attributeName),
                dataSet.getDataSetName(), object, component.getSelectedAttributeColumnSet());
        // A null or empty link is logged instead of opened.
        if (url == null || url.length() == 0) {
            Message.print("ActivateHyperlinkFunction", "No hyperlink in attribute '" + attributeName + "'");
            return;
        }
        Message.print("ActivateHyperlinkFunction", "Opening hyperlink '" + url + "'");
        Document.openDocument(url);
    }
}
