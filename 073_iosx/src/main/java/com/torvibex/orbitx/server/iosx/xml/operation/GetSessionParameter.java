package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import org.w3c.dom.Element;

/**
 * This operation gets the requested session parameter. It uses the following
 * parameters:
 *
 * <li> ParameterName: The name of the parameter to obtain.
 *
 * The tag contents look like this:
 *
 * <ParameterValue>some value</ParameterValue>
 */
public final class GetSessionParameter implements I_XMLOperation {

    @Override
    public final boolean canRun(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Login login) throws Exception {
        // The request element name is matched ignoring case.
        return requestElement.getNodeName().equalsIgnoreCase("GetSessionParameter");
    }

    /**
     * Implements the operation.
     */
    @Override
    public final void run(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Element responseElement, Login login) throws Exception {
        Message.print("GetSessionParameter", "Running a GET_SESSION_PARAMETER operation");

        // Get the operation parameters
        String parameterName = XMLDocuments.getChildValue(requestElement, "ParameterName", "");
        // No session or an unset parameter gives an empty string, so ParameterValue is always
        // written.
        Object parameterValue = session == null ? null : session.getParameter(parameterName);
        if (parameterValue == null) {
            parameterValue = "";
        }
        // Values other than strings are logged and serialized through their toString() text.
        Message.print("GetSessionParameter", "Getting session parameter '" + parameterName + "', '" + parameterValue + "'");

        // Serialize the return value
        XMLDocuments.appendElement(responseElement, "ParameterValue", "" + parameterValue);
    }
}
