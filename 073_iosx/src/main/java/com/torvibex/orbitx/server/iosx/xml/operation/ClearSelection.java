package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import org.w3c.dom.Element;

/**
 * Command to clear the selection of the current session.
 */
public final class ClearSelection implements I_XMLOperation {

    /**
	 * Does this operator support the given request.
	 *
     * @param server Server.
	 * @param session Session.
	 * @param e Element. This method should check if the node name of this
	 * element is the one corresponding to the operator.
     * @param login Login.
	 * @return True if the element corresponds to the operator.
	 * @exception Exception An error happened.
	 */
	@Override
	public final boolean canRun(I_IOSServer server, I_IOSSession session, Element e, Login login) throws Exception {
		// The name is compared ignoring case.
		return e.getNodeName().equalsIgnoreCase("ClearSelection");
	}


    /**
	 * Run the given operation.
	 *
     * @param server Server.
	 * @param session Session.
	 * @param icElement Incognita Operation Node.
	 * @param operationElement Operation element.
     * @param login Login.
	 * @exception Exception An error happened.
	 */
	@Override
	public final void run(I_IOSServer server, I_IOSSession session, Element icElement, Element operationElement, Login login) throws Exception {
		Message.print("ClearSelection", "Running a CLEAR_SELECTION operation");

		// Get the session.
		if (session==null) {return;}

		// Find the name of the group holding the list of objects the user has selected.
		String selectedGroupName =
			XMLDocuments.getChildValue(icElement, "SelectionGroupName", "SelectedObjects");

		// Setting the parameter to null is read as "no selection" by the other operations. Only
		// the named group is cleared, and the focus is not affected.
		session.setParameter(selectedGroupName, null);
	}

}
