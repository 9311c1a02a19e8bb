package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import org.w3c.dom.Element;

/**
 * List all the attribute rows of a particular table.
 */
public final class GetAttributeRows implements I_XMLOperation {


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
		return e.getNodeName().equalsIgnoreCase("GetAttributeRows");
	}


	/**
	 * List the rows of the given attribute set.
	 *
	 * @param md Model definition.
	 * @param o Object.
	 * @param rowList Rows to list.
	 * @param element Element.
	 */
	public static void listAttributeRows(ModelDefinition md, SpatialInformationObject o, AttributeSet[] rowList, Element element) {
		// Each attribute set becomes one Row element, with one Attribute element holding Name,
		// Type and Value per definition. md and o must be non-null whenever rowList is not empty.
		for (int a=0; a<rowList.length; a++) {
			AttributeSet row = rowList[a];
			AttributeSetDefinition asd = md.findAttributeSetId(row.getSetDefinitionId());
			Element reElement = XMLDocuments.appendElement(element, "Row", null);
			XMLDocuments.appendElement(reElement, "ModelId", "" + md.getId());
			XMLDocuments.appendElement(reElement, "ObjectId", "" + o.getObjectId());
			XMLDocuments.appendElement(reElement, "TableName", "" + asd.getName());
			XMLDocuments.appendElement(reElement, "RowId", "" + row.getSetId());
			for (int b=0; b<asd.size(); b++) {
				AttributeDefinition ad = asd.get(b);
				String type = ad.getContentType();
				// A missing content type is written as an empty Type element.
				if (type==null) {type="";}
				Object value = row.getObjectAt(o, asd, asd.get(b), b, null);
				String valueText;
				// A null value is written as empty text, so the client cannot tell it apart from
				// an empty string.
				if (value==null) {
					valueText = "";
				} else {
					valueText = value.toString();
				}

				Element attElement = XMLDocuments.appendElement(reElement, "Attribute", null);
				XMLDocuments.appendElement(attElement, "Name", ad.getName());
				XMLDocuments.appendElement(attElement, "Type", type);
				XMLDocuments.appendElement(attElement, "Value", valueText);
			}
		}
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
		Message.print("GetAttributeRows", "Running a GET_ATTRIBUTE_ROWS operation FROM " + icElement);

		// An empty or missing TableName selects the model's first attribute set.
		String tableName = XMLDocuments.getChildValue(icElement, "TableName", "");

		// ObjectIndex defaults to 0, the first selected object. A non-numeric value throws here,
		// before anything is appended.
		int objectIndex =
			Integer.parseInt(XMLDocuments.getChildValue(icElement, "ObjectIndex", "0"));

		SpatialInformationObject spatialObject = null;
		ModelDefinition md = null;
		AttributeSet[] rows = new AttributeSet[0];
		ObjectHolder[] holders = null;

		String selectedGroupName =
			XMLDocuments.getChildValue(icElement, "SelectionGroupName", "SelectedObjects");

		// Find the object referenced by the client.
		if (session!=null) {
			holders = (ObjectHolder[])session.getParameter(selectedGroupName);
		}

		if (holders==null) {
			holders = new ObjectHolder[0];
		}

		// An index outside the selection gives an empty RowList rather than an error. With 3
		// selected objects, index 3 or -1 returns no rows.
		if (objectIndex>=0 && objectIndex<holders.length) {
			ObjectHolder holder = holders[objectIndex];
			String dataSetName = holder.getDataSetName();
			long modelId = holder.getModelId();
			spatialObject = holder.getObject();

			// Find the model and its tables.
			DataSetGroup context =
			    server.openDataSetContext(login, new String[] {dataSetName}, true,
	            "GetAttributeRows");
			try {
			DataSet dataSet = context.getDataSet(dataSetName);
			// If the model is not found, rows stays empty.
			md = dataSet.getModelDefinition(modelId);
			if (md!=null && spatialObject!=null) {
				rows =
				spatialObject.getAttributeSets(dataSet, md,
				tableName.length()==0?md.getAttributeSet(0):md.findAttributeSet(tableName));
			}

			} finally {
				// Finish the context.
				server.closeDataSetContext(login, context);
			}
		}

		Message.print("GetAttributeRows", "Found " + rows.length + " attribute rows");
		// RowList is always appended, even when it is empty.
		Element rowList = XMLDocuments.appendElement(operationElement, "RowList", null);
		listAttributeRows(md, spatialObject, rows, rowList);

	}

}
