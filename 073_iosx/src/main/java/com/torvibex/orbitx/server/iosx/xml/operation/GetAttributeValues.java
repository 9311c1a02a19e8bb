package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.system.dataset.operation.GetAttributesOperation;
import com.torvibex.orbit.system.dataset.operation.GetAttributesResult;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Find the values of an attribute repeated for each object referenced
 * by a selection.
 */
public final class GetAttributeValues implements I_XMLOperation {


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
		return e.getNodeName().equalsIgnoreCase("GetAttributeValues");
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
		Message.print("GetAttributeValues", "Running a GET_ATTRIBUTE_VALUES operation");

		// Create a field name. Look for a '.' separating the table name from
		// the attribute name.
		// If there is no separator, the whole name is used as the attribute
		// name in the table 'Attributes'.
		String fieldNameAll = XMLDocuments.getChildValue(icElement, "AttributeName", "?");
		String tableName;
		String fieldName;
		// The name is split at the first dot: "Roads.Name" gives table Roads and field Name,
		// "a.b.c" gives table a and field b.c, and "Name" gives table Attributes. A missing
		// AttributeName looks up "?" in Attributes.
		int index = fieldNameAll.indexOf(".");
		if (index<0) {
			tableName = "Attributes";
			fieldName = fieldNameAll;
		} else {
			tableName = fieldNameAll.substring(0,index);
			fieldName = fieldNameAll.substring(index+1);
		}

		// Find the name of the group holding the list of objects the user has selected.
		String selectedGroupName =
			XMLDocuments.getChildValue(icElement, "SelectionGroupName", "SelectedObjects");

		// Retrieve the list of objects the user has selected.
		ObjectReference[] os = null;
		if (session!=null) {
		  // Unlike the other operations, this one expects the group to hold ObjectReference[]
		  // rather than ObjectHolder[].
		  os = (ObjectReference[])session.getParameter(selectedGroupName);
		}
		if (os==null) {os = new ObjectReference[0];}

		// Values found.
		ArrayList<String> valueList = new ArrayList<String>();

		// Find all datasets.
		String[] dataSetNames = ObjectReference.getDataSets(os);
		for (int a=0; a<dataSetNames.length; a++) {
			String dataSetName = dataSetNames[a];
			long[] models = ObjectReference.getModels(os, dataSetName);
			for (int b=0; b<models.length; b++) {
				long modelId = models[b];
				// One dataset operation is run per dataset and model pair, covering all of that
				// pair's objects at once.
				long[] objects = ObjectReference.getObjects(os, dataSetName, modelId);
	            GetAttributesOperation operation =
	            new GetAttributesOperation(dataSetName, modelId, objects, tableName, fieldName);
	            GetAttributesResult result = (GetAttributesResult)server.runDataSetOperation(login, operation);
	            Object[] values = result.getAttributes();
	            // Null result arrays and null values are dropped, so the list can be shorter than
	            // the selection and the values are not tied to objects.
	            if (values!=null) {
	            	for (int c=0; c<values.length; c++) {
	            		if (values[c]!=null) {
	            			valueList.add(values[c].toString());
	            		}
	            	}
	            }
			}
			
		}

		Message.print("GetAttributeValues", "Found " + valueList.size() + " attribute values for '" + fieldNameAll + "'");
		// ValueList is always appended, even when it is empty.
		Element valueListElement = XMLDocuments.appendElement(operationElement, "ValueList", null);
		for (int a=0; a<valueList.size(); a++) {
			XMLDocuments.appendElement(valueListElement, "Value", valueList.get(a));
		}
	}

}
