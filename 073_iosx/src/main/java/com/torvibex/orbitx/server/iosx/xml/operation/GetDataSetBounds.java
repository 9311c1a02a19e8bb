/*
 * Answers a GetDataSetBounds XML request by asking the server for a layer's bounds and writing
 * them into the response as a property list. canRun matches the request element name regardless of
 * case. run reads LayerName and CRS, runs a GetBoundsOperation, builds a SpatialBounds from the
 * two returned corners, then moves it from the dataset CRS to the requested CRS.
 */
package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.dataset.operation.GetBoundsOperation;
import com.torvibex.orbit.system.dataset.operation.GetBoundsResult;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;

import org.w3c.dom.Element;

public class GetDataSetBounds implements I_XMLOperation {

    @Override
    public boolean canRun(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Login login) throws Exception {
        return requestElement.getNodeName().equalsIgnoreCase("GetDataSetBounds");
    }

    @Override
    public void run(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Element responseElement, Login login) throws Exception {
        // Missing LayerName or CRS children fall back to an empty string.
        String layerName = XMLDocuments.getChildValue(requestElement, "LayerName", "");
        String crs = XMLDocuments.getChildValue(requestElement, "CRS", "");

        SpatialBounds bounds;
        // Without a session no dataset operation runs, and null bounds go to the property writer.
        if (session == null) {
            bounds = null;
        } else {
            GetBoundsResult result = (GetBoundsResult) iosServer.runDataSetOperation(login,
                    new GetBoundsOperation(layerName, true, 0L));
            // The dataset CRS is the source CRS for the transform below.
            String dataSetCrs = result.getCRS();
            Coord2dDouble[] corners = result.getBounds();
            bounds = new SpatialBounds();
            // Only the first two corners are added, building the bounds from that pair.
            bounds.addCoordinate(corners[0]);
            bounds.addCoordinate(corners[1]);
            // Express the bounds in the requested CRS
            bounds.transformCRS(dataSetCrs, crs);
        }

        // Create the dataset bounds property list
        DataKeyStoreXML.appendToElement(responseElement, DataKeyWriter.getProperties(bounds));
    }
}
