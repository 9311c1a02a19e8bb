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
 * This operation gets a hyperlink from an attribute of the map. It uses the
 * following parameters:
 *
 * <li> LayerName: The name of the layer from which we wish to get the hyperlink.
 * <li> AttributeName: The name of the attribute from which we wish to get the
 * hyperlink, i.e. 'DataSetName.AttributeName' to avoid potential conflict on the
 * attribute name on different data sets. <li> CRS: The name of the destination
 * CRS. <li> MinX, MinY, MaxX, MaxY: The bounding coordinates of the map view.
 *
 * The tag contents look like this:
 *
 * <Hyperlink>the hyperlink</Hyperlink>
 */
public class GetHyperlink implements I_XMLOperation {

    @Override
    public boolean canRun(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Login login) throws Exception {
        // The request element name is matched ignoring case.
        return requestElement.getNodeName().equalsIgnoreCase("GetHyperlink");
    }

    @Override
    public void run(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Element responseElement, Login login) throws Exception {
        String layerName = XMLDocuments.getChildValue(requestElement, "LayerName", "");
        String attributeFullName = XMLDocuments.getChildValue(requestElement, "AttributeName", "?");
        // The name is split at the first dot: "Roads.Name" gives "Roads" and "Name", "A.B.C" gives
        // "A" and "B.C". Without a dot indexOf returns -1 and substring(0, -1) throws.
        int idx = attributeFullName.indexOf(".");
        String dataSetName = attributeFullName.substring(0, idx);
        String attributeName = attributeFullName.substring(idx + 1);

        XMLDocuments.getChildValue(requestElement, "CRS", "");
        double minx = Double.parseDouble(XMLDocuments.getChildValue(requestElement, "MinX", "0.0"));
        double miny = Double.parseDouble(XMLDocuments.getChildValue(requestElement, "MinY", "0.0"));
        double maxx = Double.parseDouble(XMLDocuments.getChildValue(requestElement, "MaxX", "0.0"));
        double maxy = Double.parseDouble(XMLDocuments.getChildValue(requestElement, "MaxY", "0.0"));
        // Bounds are packed as minx, miny, maxx, maxy; each missing coordinate is 0.0.
        double[] bounds = new double[]{minx, miny, maxx, maxy};

        String hyperlink = null;
        if (session != null) {
            // A hyperlink is looked up only when the session holds a view definition under
            // "LastViewDefinition".
            ViewDefinition viewDefinition = (ViewDefinition) session.getParameter("LastViewDefinition");
            if (viewDefinition != null) {
                // Same operation class as GetMapTip, but given the data set and attribute names
                // and a true flag.
                GetMapTipResult result = (GetMapTipResult) iosServer.runDataSetOperation(login,
                        new GetMapTipOperation(layerName, dataSetName, attributeName, viewDefinition, bounds, true));
                hyperlink = result.getMapTip();
            }
        }
        // A missing session, view or link yields an empty Hyperlink element.
        if (hyperlink == null) {
            hyperlink = "";
        }

        XMLDocuments.appendElement(responseElement, "Hyperlink", hyperlink);
    }
}
