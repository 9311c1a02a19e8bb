package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import org.w3c.dom.Element;

/**
 * This operation gets the selected objects. It uses the following parameters:
 *
 * <li> SelectionGroupName: The name of the selection group, by default the
 * value is SelectedObjects.
 *
 * The tag contents look like this:
 *
 * <ObjectReferenceList> <ObjectReference>DataSetName:ModelId:ObjectId</ObjectReference>
 * </ObjectReferenceList>
 */
public final class GetSelectedObjects implements I_XMLOperation {

    @Override
    public final boolean canRun(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Login login) throws Exception {
        // The request element name is matched ignoring case.
        return requestElement.getNodeName().equalsIgnoreCase("GetSelectedObjects");
    }

    @Override
    public final void run(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Element responseElement, Login login) throws Exception {
        Message.print("GetSelectedObjects", "Running a GET_SELECTED_OBJECTS operation");

        // Get the operation parameters
        ObjectHolder[] selectedObjects = null;
        // The group name defaults to "SelectedObjects"; the session parameter of that name is cast
        // to an ObjectHolder array.
        String selectionGroupName = XMLDocuments.getChildValue(requestElement, "SelectionGroupName", "SelectedObjects");
        if (session != null) {
            selectedObjects = (ObjectHolder[]) session.getParameter(selectionGroupName);
        }
        // No session or no stored selection gives an empty ObjectReferenceList rather than no
        // element.
        if (selectedObjects == null) {
            selectedObjects = new ObjectHolder[0];
        }

        // Serialize the selected objects
        Element objectReferenceListElt = XMLDocuments.appendElement(responseElement, "ObjectReferenceList", null);
        for (int i = 0; i < selectedObjects.length; i++) {
            // Each reference joins data set, model and object ids with colons, e.g. "Roads:3:17".
            XMLDocuments.appendElement(objectReferenceListElt, "ObjectReference",
                    selectedObjects[i].getDataSetName() + ":"
                    + selectedObjects[i].getModelId() + ":" + selectedObjects[i].getObjectId());
        }
    }
}
