package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import org.w3c.dom.Element;

/**
 * This operation gets the map focus rectangle. It uses the following parameter:
 *
 * <li> Margin: The margin around the objects, expressed in the map CRS
 * coordinates.
 *
 * The tag contents look like this:
 *
 * <BoundingBox> <MinX>minx</MinX> <MinY>miny</MinY> <MaxX>maxx</MaxX>
 * <MaxY>maxy</MaxY> </BoundingBox>
 */
public final class GetFocus implements I_XMLOperation {

    @Override
    public final boolean canRun(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Login login) throws Exception {
        // The request element name is matched ignoring case.
        return requestElement.getNodeName().equalsIgnoreCase("GetFocus");
    }

    /**
     * Implements the operation.
     */
    @Override
    public final void run(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Element responseElement, Login login) throws Exception {
        Message.print("GetFocus", "Running a GET_FOCUS operation");

        // Get the operation parameters
        double margin = Double.parseDouble(XMLDocuments.getChildValue(requestElement, "Margin", "0.0"));
        // The rectangle comes from the "FocusRectangle" session parameter; with no session or no
        // parameter an empty bounds object is used.
        SpatialBounds focusRectangle = null;
        if (session != null) {
            focusRectangle = (SpatialBounds) session.getParameter("FocusRectangle");
        }
        if (focusRectangle == null) {
            focusRectangle = new SpatialBounds();
        }

        // Serialize the bounding box
        Element boundingBoxElement = XMLDocuments.appendElement(responseElement, "BoundingBox", null);
        // An invalid rectangle writes 0.0 for all four values and ignores the margin; otherwise
        // the margin widens each side, e.g. MinX 10, MaxX 20 and margin 2 give 8 and 22.
        XMLDocuments.appendElement(boundingBoxElement, "MinX", "" + (focusRectangle.isValid() ? focusRectangle.getMinX() - margin : 0.0));
        XMLDocuments.appendElement(boundingBoxElement, "MinY", "" + (focusRectangle.isValid() ? focusRectangle.getMinY() - margin : 0.0));
        XMLDocuments.appendElement(boundingBoxElement, "MaxX", "" + (focusRectangle.isValid() ? focusRectangle.getMaxX() + margin : 0.0));
        XMLDocuments.appendElement(boundingBoxElement, "MaxY", "" + (focusRectangle.isValid() ? focusRectangle.getMaxY() + margin : 0.0));
    }
}
