package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.dataset.operation.GetMapTipOperation;
import com.torvibex.orbit.system.dataset.operation.GetMapTipResult;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;

/**
 * This operation gets the map tip. It uses the following parameters:
 *
 * <li> LayerName: The name of the layer from which we wish to get the map tip.
 * <li> CRS: The name of the destination CRS. <li> MinX, MinY, MaxX, MaxY: The
 * bounding coordinates of the map view.
 *
 * The tag contents look like this:
 *
 * <MapTip>the map tip!</MapTip>
 */
public class GetMapTip implements I_XMLOperation {

    @Override
    public boolean canRun(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Login login) throws Exception {
        // The request element name is matched ignoring case.
        return requestElement.getNodeName().equalsIgnoreCase("GetMapTip");
    }

    @Override
    public void run(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Element responseElement, Login login) throws Exception {
        String layerName = XMLDocuments.getChildValue(requestElement, "LayerName", "");
        XMLDocuments.getChildValue(requestElement, "CRS", "");
        double minx = Double.parseDouble(XMLDocuments.getChildValue(requestElement, "MinX", "0.0"));
        double miny = Double.parseDouble(XMLDocuments.getChildValue(requestElement, "MinY", "0.0"));
        double maxx = Double.parseDouble(XMLDocuments.getChildValue(requestElement, "MaxX", "0.0"));
        double maxy = Double.parseDouble(XMLDocuments.getChildValue(requestElement, "MaxY", "0.0"));
        // Bounds are packed as minx, miny, maxx, maxy; each missing coordinate is 0.0.
        double[] bounds = new double[]{minx, miny, maxx, maxy};

        String maptip = null;
        if (session != null) {
            // The map tip is looked up only when the session holds a view definition under
            // "LastViewDefinition".
            ViewDefinition viewDefinition = (ViewDefinition) session.getParameter("LastViewDefinition");
            if (viewDefinition != null) {
                // Same operation class as GetHyperlink, but without data set or attribute names
                // and with a false flag.
                GetMapTipResult result = (GetMapTipResult) iosServer.runDataSetOperation(login,
                        new GetMapTipOperation(layerName, viewDefinition, bounds, false));
                maptip = result.getMapTip();
            }
        }
        // A null tip is written as empty text, so the MapTip element is always present.
        XMLDocuments.appendElement(responseElement, "MapTip", maptip == null ? "" : maptip);
    }
}
