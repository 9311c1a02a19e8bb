package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import org.w3c.dom.Element;

/**
 * This operation gets the selection rectangle. It uses the following
 * parameters:
 *
 * <li> SelectionGroupName: The name of the selection group, by default the
 * value is SelectedObjects.
 * <li> ObjectIndex: The index of a single selected object to use; all selected
 * objects are used when it is missing or out of range.
 *
 * The tag contents look like this:
 *
 * <BoundingBox> <MinX>minx</MinX> <MinY>miny</MinY> <MaxX>maxx</MaxX>
 * <MaxY>maxy</MaxY> </BoundingBox>
 */
public final class GetSelectionBounds implements I_XMLOperation {

    @Override
    public final boolean canRun(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Login login) throws Exception {
        // The request element name is matched ignoring case.
        return requestElement.getNodeName().equalsIgnoreCase("GetSelectionBounds");
    }

    /**
     * Implements the operation.
     */
    @Override
    public final void run(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Element responseElement, Login login) throws Exception {
        Message.print("GetSelectionBounds", "Running a GET_SELECTION_BOUNDS operation");

        // Get the operation parameters
        SpatialBounds selectionBounds = new SpatialBounds();
        ObjectHolder[] selectedObjects = null;
        String selectionGroupName = XMLDocuments.getChildValue(requestElement, "SelectionGroupName", "SelectedObjects");
        if (session != null) {
            // The session parameter named by the group is cast to an ObjectHolder array; with no
            // session the selection stays null.
            selectedObjects = (ObjectHolder[]) session.getParameter(selectionGroupName);
        }
        // -1 is the fallback passed for a missing ObjectIndex, which selects all objects.
        int objectIndex = Numbers.getInteger(XMLDocuments.getChildValue(requestElement, "ObjectIndex", null), -1);

        // Compute the selection rectangle
        if (selectedObjects != null && selectedObjects.length > 0) {

            // Use the object specified by the index
            if (objectIndex >= 0 && objectIndex < selectedObjects.length) {
                selectionBounds.add(selectedObjects[objectIndex].getObject().getSpatialObject().getBounds());

            } // Use all objects
            else {
                for (int i = 0; i < selectedObjects.length; i++) {
                    selectionBounds.add(selectedObjects[i].getObject().getSpatialObject().getBounds());
                }
            }

        }

        // Serialize the bounding box
        Element boundingBoxElement = XMLDocuments.appendElement(responseElement, "BoundingBox", null);
        // An empty selection leaves the bounds invalid and writes 0.0 for all four values; no
        // margin is applied here.
        XMLDocuments.appendElement(boundingBoxElement, "MinX", "" + (selectionBounds.isValid() ? selectionBounds.getMinX() : 0.0));
        XMLDocuments.appendElement(boundingBoxElement, "MinY", "" + (selectionBounds.isValid() ? selectionBounds.getMinY() : 0.0));
        XMLDocuments.appendElement(boundingBoxElement, "MaxX", "" + (selectionBounds.isValid() ? selectionBounds.getMaxX() : 0.0));
        XMLDocuments.appendElement(boundingBoxElement, "MaxY", "" + (selectionBounds.isValid() ? selectionBounds.getMaxY() : 0.0));
    }
}
