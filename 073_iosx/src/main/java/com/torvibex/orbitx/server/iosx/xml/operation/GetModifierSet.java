package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.wms.v1_1_1.GetMap;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.message.Message;

import org.w3c.dom.Element;

/**
 * This operation retrieves a legend modifer set. It uses the following
 * parameters:
 *
 * <li> Layer: The name of the layer from which we wish to retrieve a legend.
 *
 * The response consists of the following tags:
 *
 * <li> ModifierSetResult, containing: <li> Layer: The name of the legend layer.
 * <li> ModifierSet: The modifier set object.
 */
public class GetModifierSet implements I_XMLOperation {

    @Override
    public boolean canRun(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Login login) throws Exception {
        // The request element name is matched ignoring case.
        return requestElement.getNodeName().equalsIgnoreCase("GetModifierSet");
    }

    @Override
    public void run(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Element responseElement, Login login) throws Exception {
        // Log a message
        Message.print("RunServiceRequest", "Running a GET_MODIFIER_SET operation");

        // Create the root tag
        Element modifierSetResultElement = XMLDocuments.appendElement(responseElement, "ModifierSetResult", null);

        // Get the layer name, and define the layer in the response element
        String layerName = XMLDocuments.getChildValue(requestElement, "Layer", "");
        // The layer name is echoed before the lookup, so the response names the layer even when no
        // modifier set is found.
        XMLDocuments.appendElement(modifierSetResultElement, "Layer", layerName);

        // Get the modifer set
        ModifierSet modifierSet = GetMap.getLegendModifiers(session, layerName);

        // Save the modifier set
        Element modifierSetElement = XMLDocuments.appendElement(modifierSetResultElement, "ModifierSet", null);
        // The ModifierSet element is already appended; a null set leaves it with no children and
        // only logs a message.
        if (modifierSet != null) {
            // The set is written as the properties of a data key named "ModifierSet" inside the
            // ModifierSet element.
            DataKey dataKey = new DataKey("ModifierSet", "");
            DataKeyWriter.addProperties(modifierSet, dataKey);
            DataKeyStoreXML.appendToElement(modifierSetElement, dataKey);
        } else {
            Message.print("RunServiceRequest", "Modifier set is null.");
        }
    }
}
