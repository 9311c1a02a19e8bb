package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import org.w3c.dom.Element;

/**
 * Command to add the bounds of the selected objects (on the server) to the
 * focus rectangle stored in the parameters of the current session.
 */
public final class AddSelectionToFocus implements I_XMLOperation {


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
		return e.getNodeName().equalsIgnoreCase("AddSelectionToFocus");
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
		Message.print("AddSelectionToFocus", "Running a ADD_SELECTION_TO_FOCUS operation");

		// Get the session.
		if (session==null) {return;}

		// Find the name of the group holding the list of objects the user has selected.
		String selectedGroupName =
			XMLDocuments.getChildValue(icElement, "SelectionGroupName", "SelectedObjects");

		// Retrieve the list of objects the user has selected.
		ObjectHolder[] os = (ObjectHolder[])session.getParameter(selectedGroupName);
		// With no selection or an empty one, the focus is left untouched and is not created.
		if (os==null) {return;}
		if (os.length==0) {return;}

		// These are the combined bounds of all selected objects.
		SpatialBounds sbs = new SpatialBounds();
		for (ObjectHolder o:os) {
			SpatialBounds bs = o.getObject().getSpatialObjectBounds();
			sbs.add(bs);
		}
		// If the combined bounds are not valid, the focus is left untouched.
		if (!sbs.isValid()) {return;}

		// Create the bounds where to store the focus.
		SpatialBounds focus = (SpatialBounds)session.getParameter("FocusRectangle");
		// The focus is created lazily and stored in the session. Later calls extend the same
		// stored object.
		if (focus==null) {
		  focus = new SpatialBounds();
		  session.setParameter("FocusRectangle", focus);
		}
		
		// Only the 2D corners are added, so the focus grows to enclose the selection and never
		// shrinks here. For example, a focus of (0,0)-(10,10) plus a selection of (5,5)-(20,15)
		// gives (0,0)-(20,15).
		focus.addCoordinate(sbs.getMin2D());
		focus.addCoordinate(sbs.getMax2D());
		
	}

}
