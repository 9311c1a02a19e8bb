package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.filter.ext.AttributeSetCombination;
import com.torvibex.orbit.core.filter.ext.CombinedAttributeSetFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.dataset.operation.FindObjectsOperation;
import com.torvibex.orbit.system.dataset.operation.FindObjectsResult;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * This operation lists all attribute values for the objects which match the
 * query specified in the tag.
 *
 * Input format: <QueryAttributeRows> <ObjectLayerName>object layer name</ObjectLayerName>
 * <AllowedValueSeparator>separator</AllowedValueSeparator> <DataSetName>data
 * set name</DataSetName> <ModelID>model ID</ModelID> <AttributeRestriction>
 * <AttributeSet>model definition name</AttributeSet> <AttributeName>attribute
 * name</AttributeName> <AllowedValues>allowed values</AllowedValues>
 * </AttributeRestriction> ... </QueryAttributeRows>
 *
 * Output format: <RowList> <Row> <AttributeValue ID="model ID" AttributeSet=
 * "attribute set name" AttributeName="attribute name">value</AttributeValue>
 * ... </Row> ... </RowList>
 */
public class QueryAttributeRows implements I_XMLOperation {

    @Override
    public boolean canRun(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Login login) throws Exception {
        // The request element name is matched ignoring case.
        return requestElement.getNodeName().equalsIgnoreCase("QueryAttributeRows");
    }

    @Override
    public void run(I_IOSServer iosServer, I_IOSSession session, Element requestElement, Element responseElement, Login login) throws Exception {
        Message.print("QueryAttributeRows", "Running a QUERY_ATTRIBUTE_ROWS operation");

        // The RowList is appended first, so every early return still leaves an empty RowList in
        // the response.
        Element rowListElt = XMLDocuments.appendElement(responseElement, "RowList", null);

        // Convert the tag into an operation
        DataKey dataKey = DataKeyStoreXML.asDataKey(requestElement);
        // The whole request element is read as a data key and built into a find-objects operation;
        // if none results an error is logged and nothing is queried.
        FindObjectsOperation myFindObjectOperation = (FindObjectsOperation) DataKeyReader.create(dataKey, FindObjectsOperation.class.getName());
        if (myFindObjectOperation == null) {
            Message.printError("QueryAttributeRows", "The SELECT_OBJECTS configuration does not produce an operation");
            return;
        }

        // Set the allowed value separator, if it exists
        String avtSeparator = XMLDocuments.getChildValue(requestElement, "AllowedValueSeparator", "");
        // Only a single-character separator makes splitAllowedValues run; an empty or longer value
        // leaves allowed values unsplit.
        if (avtSeparator.length() == 1) {
            myFindObjectOperation = SelectObjects.splitAllowedValues(myFindObjectOperation, avtSeparator);
        }

        // Assume that there is a single dataset
        String dataSetName = myFindObjectOperation.getDataSetNames()[0];

        // Find the specified objects, and cancel the operation if none exist
        AttributeRestriction restriction = myFindObjectOperation.getAttributeRestriction();
        // This one model id is used for every found object's model definition below.
        long m = restriction.getModelId();
        Message.print("QueryAttributeRows", "The query dataset is '" + dataSetName + "', model " + m);
        Message.print("QueryAttributeRows", "The attribute restrictions are:");
        // Logging only; the restrictions are not changed here.
        for (int i = 0; i < restriction.getRestrictionCount(); i++) {
            Message.print("QueryAttributeRows", " Restriction " + i + " : "
                    + SelectObjects.describe(restriction.getRestriction(i)) + ", " + restriction.getRestriction(i).getPatternSearch());
        }
        // The context opened here is closed in the finally block on every path.
        DataSetGroup dataSets = iosServer.openDataSetContext(login, myFindObjectOperation.getDataSetNames(), true, "QueryAttributeRows");
        try {
            FindObjectsResult myFindObjectResult = (FindObjectsResult) myFindObjectOperation.runOperation(dataSets);
            ObjectHolder[] objectHolders = myFindObjectResult.getObjects();
            Message.print("QueryAttributeRows", "Found " + objectHolders.length + " objects");
            // No matching objects: return with an empty RowList.
            if (objectHolders.length == 0) {
                return;
            }

            // Create the object filter
            CombinedAttributeSetFilter filter = new CombinedAttributeSetFilter("and");
            for (int i = 0; i < restriction.getRestrictionCount(); i++) {
                AttributeRestrictionItem restrictionItem = restriction.getRestriction(i);
                com.torvibex.orbit.core.filter.ext.AttributeRestriction attributeRestriction = new com.torvibex.orbit.core.filter.ext.AttributeRestriction(
                        restrictionItem.getAttributeSetName(), restrictionItem.getAttributeName(), "IN", restrictionItem.getAllowedValues());
                filter.add(attributeRestriction);
            }

            // Find the list of attribute sets on which we apply the restriction
            ArrayList<String> attributeSets = new ArrayList<String>();
            for (int i = 0; i < restriction.getRestrictionCount(); i++) {
                String restrictionAttributeSet = restriction.getRestriction(i).getAttributeSetName();
                if (!attributeSets.contains(restrictionAttributeSet)) {
                    attributeSets.add(restrictionAttributeSet);
                }
            }
            // The first data set name is looked up in the opened group and used for all objects.
            DataSet dataSet = dataSets.getDataSet(dataSetName);

            // For each object, figure out which attribute sets match the filter.
            for (int i = 0; i < objectHolders.length; i++) {

                SpatialInformationObject object = objectHolders[i].getObject();
                // The model definition is the same for every object, since m does not change in the
                // loop.
                ModelDefinition modelDef = dataSet.getModelDefinition(m);

                ArrayList<AttributeSet> matchingAttributeSets = new ArrayList<AttributeSet>();

                // Each combination holds one attribute set per definition, across the sets named by
                // the restrictions.
                AttributeSetCombination combination = AttributeSetCombination.create(
                        dataSet, modelDef, object, attributeSets.toArray(new String[0]));
                for (int j = 0; j < combination.getCombinationCount(); j++) {
                    AttributeSet[] validAttributeSets = combination.getCombination(j);
                    if (filter.filter(dataSet, modelDef, object, combination.getDefinitions(), validAttributeSets)) {
                        for (String currentAttributeSet : attributeSets) {
                            // For each passing combination, the attribute set filling each named set
                            // is found by its position among the definitions and kept only once across
                            // combinations.
                            AttributeSet matchingAttributeSet = validAttributeSets[AttributeSetCombination.indexOf(combination.getDefinitions(), currentAttributeSet)];
                            if (!matchingAttributeSets.contains(matchingAttributeSet)) {
                                matchingAttributeSets.add(matchingAttributeSet);
                            }
                        }
                    }
                }

                // Generate the list of attribute rows from the set of definitions
                GetAttributeRows.listAttributeRows(modelDef, object, matchingAttributeSets.toArray(new AttributeSet[0]), rowListElt);
            }
        } finally {
            // Close the dataset.
            iosServer.closeDataSetContext(login, dataSets);
        }
    }
}
