package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.message.Message;

import org.w3c.dom.Element;

/**
 * Command to clear the focus of the current session.
 */
public final class ClearFocus implements I_XMLOperation {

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
	public final boolean canRun(I_IOSServer server, I_IOSSession session,
                              Element e, Login login) throws Exception {
		// The name is compared ignoring case.
		return e.getNodeName().equalsIgnoreCase("ClearFocus");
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
	public final void run(I_IOSServer server, I_IOSSession session,
                        Element icElement, Element operationElement,
                        Login login) throws Exception {
		Message.print("ClearFocus", "Running a CLEAR_FOCUS operation");

		// Get the session.
		if (session==null) {return;}

		// The focus is cleared in place rather than removed, so the same object stays in the
		// session for AddSelectionToFocus to extend. A missing focus is left missing.
		SpatialBounds focus = (SpatialBounds)session.getParameter("FocusRectangle");
		if (focus!=null) {
		  focus.clear();
		}
	}

}
