/*
 * Turns a list of data set changes into a WFS Transaction request, sends it and reads the server's
 * reply. The change list and the WFS data set are fixed at construction and shared by every
 * method. The static run method sends the request through the inherited sendRequest, which calls
 * getPostDocument. That method writes one Insert, Delete or Update element per change, in list
 * order, and picks the response parser by version. getUndoList later matches the AddObject
 * changes, in order, with the feature ids the server reports as inserted, so it must run on the
 * same change list that was sent.
 */
package com.torvibex.plugin.wfs.request;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.dataset.operation.change.AddObject;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.RemoveObject;
import com.torvibex.orbit.system.dataset.operation.change.UpdateAttributeRowValue;
import com.torvibex.plugin.gml.model.GMLVersion;
import com.torvibex.plugin.wfs.model.WFSTransactionResponse;
import com.torvibex.plugin.wfs.model.WFSVersion;
import com.torvibex.plugin.wfs.model.v100.WFS100TransactionResponse;
import com.torvibex.plugin.wfs.model.v200.WFS200TransactionResponse;
import com.torvibex.plugin.wfs.orbit.FilterFeature;
import com.torvibex.plugin.wfs.orbit.WFSDataSet;
import com.torvibex.plugin.wfs.orbit.WFSServices;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.NamespaceUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The transaction operation is done by the WFS server in order to allow the
 * edition of data sets on the served WFS data set.
 */
public final class WFSTransaction extends WFSOperation
{
    
    /**
     * Order matters here: getPostDocument writes the changes in this order, and getUndoList pairs
     * the Nth AddObject with the Nth inserted feature id of the response.
     */
    private DataSetChangeList changeList;
    
    /**
     * Supplies the feature type name, namespace and prefix, the model definition and the CRS, and
     * maps between local object ids and server feature ids in both directions.
     */
    private WFSDataSet dataSet;
    
    /**
     * Creates a new transaction operation that will perform the given changes
     * on the given WFS data set.
     * 
     * @param changeList The list of changes to perform
     * @param dataSet The data set to act on
     */
    public WFSTransaction(DataSetChangeList changeList, WFSDataSet dataSet)
    {
        this.changeList = changeList;
        this.dataSet = dataSet;
    }
    
    /**
     * Executes the given transaction operation using the given downloader.
     * 
     * @param downloader The downloader to use
     * @param context The context to use
     * @param request The request to send
     * 
     * @return The computed response
     * 
     * @throws java.lang.Exception If an error occurs
     */
    public static WFSTransactionResponse run(
            HTTPDownloader downloader, 
            WFSOperationContext context, 
            WFSTransaction request) throws Exception
    {
        // Only canPost is overridden here, so sendRequest returns null unless the operation
        // metadata lists at least one POST URL.
        Document document = sendRequest(downloader, context, request);
        Message.print("WFSTransaction", "WFSTransaction response: " + document);
        Element element = XMLDocuments.getDocumentElement(document);
        // Versions before 1.1.0 use the 1.0.0 response parser; 1.1.0 and every later version use
        // the 2.0.0 parser.
        if (context.version.before(WFSVersion.V110))
            return new WFS100TransactionResponse(element);
        else
            return new WFS200TransactionResponse(element);
    }
    
    /**
     * Computes and returns the list of data set changes that allows to reverse
     * the transaction done on a dataset.
     * 
     * @param dataSet The data set on which the transaction acted
     * @param response The response from the transaction done
     * 
     * @return The list of changes to revert the transaction
     * 
     * @throws java.lang.Exception If an error occurs
     */
    public final DataSetChangeList getUndoList(WFSDataSet dataSet, 
        WFSTransactionResponse response) throws Exception
    {
        List<DataSetChange> changes = new ArrayList<DataSetChange>();
        List<String> insertedIds = new ArrayList<String>();
        // Copied into a mutable list because ids are consumed from the front, one for each
        // AddObject in the change list.
        insertedIds.addAll(Arrays.asList(response.getInsertFeatureIds()));
        for (int i = 0; i < this.changeList.size(); i++)
        {
            DataSetChange change = this.changeList.get(i);
            // Only inserts get an undo entry, so removals and updates are not reverted. Example:
            // changes [Add, Remove, Add] with inserted ids ["f1", "f2"] give RemoveObject for the
            // object of f1, then for the object of f2.
            if (change instanceof AddObject)
            {
                // Assumes the server reports inserted ids in the same order as the Insert
                // elements. If there are fewer ids than AddObject changes, get(0) throws
                // IndexOutOfBoundsException.
                Integer id = dataSet.getObjectIdForFeatureId(insertedIds.get(0));
                DataSetChange undoChange = new RemoveObject(this.dataSet.
                    getModelDefinition0().getId(), Numbers.intToLong(id.intValue()));
                changes.add(undoChange);
                insertedIds.remove(0);
            }
        }
        // Holds only RemoveObject changes, in the same order as the inserts they undo; it is empty
        // when the transaction inserted nothing.
        return DataSetChangeList.fromArray(changes.toArray(
            new DataSetChange[0]));
    }
    
    /**
     * The GET form is left at the inherited false, so this request can only be sent as a POSTed
     * XML document.
     */
    @Override
    public final boolean canPost()
    {return true;}
    
    @Override
    public final Document getPostDocument(WFSOperationContext context)
        throws Exception
    {
        // Builds a wfs:Transaction root with version and service attributes, then adds one child
        // action per change in list order.
        Document document = XMLUtil.newDocument();
        String wfsNamespace = NamespaceUtil.getWFSNamespaceURIForWFSVersion(
            context.version);
        Element xmlRoot = XMLUtil.appendElementNS(document, wfsNamespace, 
            "wfs:Transaction", null);
        xmlRoot.setAttribute("version", context.version.toString());
        xmlRoot.setAttribute("service", "WFS");
        DataSetChange[] changes = this.changeList.list();
        for (DataSetChange change : changes)
        {
            // An Insert writes the complete feature, meaning its geometry and the values of its
            // default attribute set, under the data set's type name and namespace.
            if (change instanceof AddObject)
            {
                AddObject addObject = (AddObject) change;
                String modelURI = this.dataSet.getTypeNamespace();
                String modelPrefix = this.dataSet.getTypeNamespacePrefix();
                String modelName = this.dataSet.getTypeName();
                Message.printDebug("WFSTransaction", 
                    "Adding feature of namespace '" + modelURI 
                    + "' and type '" + modelName + "'");
                ModelDefinition model = this.dataSet.getModelDefinition0();
                CRSPreferences crsPreferences = context.crsPreferences;
                // The data set's CRS code is prefixed with "EPSG:"; a CRS of 4326, for example,
                // gives "EPSG:4326".
                String crs 
                    = "EPSG:" + this.dataSet.getDataSetDescription().getCRS();
                AttributeSetDefinition attributeSetDefinition 
                    = model.findAttributeSetId(
                        AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
                SpatialInformationObject object = addObject.getObject();
                AttributeSet attributeSet = object.getAttributeSet(
                    this.dataSet, model, attributeSetDefinition);
                Element xmlElement = XMLUtil.appendElementNS(xmlRoot, wfsNamespace, 
                    "wfs:Insert", null);
                // GML 3.1.1 is passed as the geometry encoding whatever the WFS version in the
                // context.
                WFSServices.addFeature(xmlElement, modelURI, modelPrefix, 
                    modelName, context.version, GMLVersion.V311, model, 
                    attributeSetDefinition, object, attributeSet, crs, 
                    crsPreferences);
            }
            else if (change instanceof RemoveObject)
            {
                // Filter namespace and prefix follow the WFS version, so Delete and Update filters
                // match the encoding the server expects.
                String filterNamespace 
                    = NamespaceUtil.getFilterNamespaceURIForWFSVersion(
                        context.version);
                String filterPrefix 
                    = NamespaceUtil.getFilterNamespacePrefixForWFSVersion(
                        context.version);
                RemoveObject deleteObject = (RemoveObject) change;
                String modelURI = this.dataSet.getTypeNamespace();
                String modelPrefix = this.dataSet.getTypeNamespacePrefix();
                String modelName = this.dataSet.getTypeName();
                Message.printDebug("WFSTransaction", 
                    "Deleting feature of namespace '" + modelURI 
                    + "' and type '" + modelName + "'");
                ModelDefinition model 
                    = this.dataSet.getModelDefinition0();
                Element xmlElement = XMLUtil.appendElementNS(xmlRoot, 
                    wfsNamespace, "wfs:Delete", null);
                // The type name is written without a namespace prefix, unlike the Insert element,
                // which gets the prefix.
                XMLDocuments.setAttributeValue(xmlElement, "typeName", 
                    modelName);
                // The change stores a long object id, but the data set maps int ids, so the id is
                // narrowed before the feature id lookup.
                Integer objectId = new Integer(Numbers.longToInt(deleteObject
                    .getObjectId()));
                String featureId = this.dataSet.getFeatureIdForObjectId(
                    objectId);
                // The filter names a single feature id, so this Delete removes only the feature
                // that backs the removed object.
                FilterFeature filter 
                        = new FilterFeature(new String[]{featureId});
                Element filterElement = XMLUtil.appendElementNS(xmlElement, 
                    filterNamespace, filterPrefix + "Filter", null);
                filter.addToXML(filterElement, context.crsPreferences, 
                    context.version);
            }
            else if (change instanceof UpdateAttributeRowValue)
            {
                String filterNamespace 
                    = NamespaceUtil.getFilterNamespaceURIForWFSVersion(
                        context.version);
                String filterPrefix 
                    = NamespaceUtil.getFilterNamespacePrefixForWFSVersion(
                        context.version);
                // Despite the variable name, this is an update of one attribute value on one
                // existing object.
                UpdateAttributeRowValue deleteObject = 
                    (UpdateAttributeRowValue) change;                
                String modelURI = this.dataSet.getTypeNamespace();
                String modelPrefix = this.dataSet.getTypeNamespacePrefix();
                String modelName = this.dataSet.getTypeName();
                Message.printDebug("WFSTransaction", 
                    "Updating feature property of namespace '" + modelURI 
                    + "' and type '" + modelName + "'");
                Element xmlElement = XMLUtil.appendElementNS(xmlRoot, 
                    wfsNamespace, "wfs:Update", null);
                XMLDocuments.setAttributeValue(xmlElement, "typeName", 
                    modelName);
                Integer objectId = new Integer(
                    Numbers.longToInt(deleteObject.getObjectId()));
                String featureId = this.dataSet.getFeatureIdForObjectId(
                    objectId);
                String attributeName 
                    = deleteObject.getAttributeName();
                // The attribute is looked up in the default attribute set only. Its definition
                // then converts the new value to the text sent in wfs:Value.
                AttributeDefinition attributeDefinition 
                    = this.dataSet.getModelDefinition0().findAttributeSetId(        
                        AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID).find(        
                        attributeName);
                String content = attributeDefinition.valueToString(
                    deleteObject.getAttributeValue());                
                Element propertyElement 
                    = XMLUtil.appendElementNS(xmlElement, 
                    wfsNamespace, "wfs:Property", null);
                // Before 2.0.0 the property is named by wfs:Name; from 2.0.0 on it is named by
                // wfs:ValueReference.
                if (context.version.before(WFSVersion.V200))
                    XMLUtil.appendElementNS(propertyElement, wfsNamespace, 
                        "wfs:Name", attributeName);
                else
                    XMLUtil.appendElementNS(propertyElement, wfsNamespace, 
                        "wfs:ValueReference", attributeName);
                XMLUtil.appendElementNS(propertyElement, 
                    wfsNamespace, "wfs:Value", content);
                // Each update targets exactly one feature, and one property of it. The Filter
                // follows the Property, as the Update schema orders them.
                FilterFeature filter 
                    = new FilterFeature(new String[] {featureId});
                Element filterElement = XMLUtil.appendElementNS(xmlElement, 
                    filterNamespace, filterPrefix + "Filter", null);
                filter.addToXML(filterElement, context.crsPreferences, 
                    context.version);
            }
            else
            {
                // Any other kind of change aborts building the whole document, so none of the
                // changes in the list are sent.
                throw new RuntimeException(
                    "WFSTransaction : Invalid dataset change " + change
                    .getClass().getName());
            }
        }
        // Returned to sendRequest, which serializes it as UTF-8 and posts it with a text/xml
        // content type.
        return document;
    }
}
