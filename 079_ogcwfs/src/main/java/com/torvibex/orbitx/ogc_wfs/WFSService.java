/*
 * Serves OGC WFS 1.1.0 requests over HTTP by publishing each dataset model of the Orbit server as
 * a feature type. The container first asks acceptsRequest whether a request is meant for this
 * service, then calls processRequest. processRequest logs the user in and dispatches on the GET
 * operation name or on the root element of a POSTed XML body, routing to createCapabilities,
 * describeFeatureType(s) or getFeatures. Each of these opens a dataset context for the login and
 * closes it in a finally block, so an exception does not leave the context open. Handlers report
 * client errors by setting a shared MInteger status code and returning null; processRequest then
 * answers with that status, otherwise it buffers the XML and writes a 200 response.
 */
package com.torvibex.orbitx.ogc_wfs;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.transform.FilteredModel;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.filter.ext.AreaFilter;
import com.torvibex.orbit.core.filter.ext.CombinedObjectFilter;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.ogc_wfs.config.DataSetConfiguration;
import com.torvibex.orbitx.ogc_wfs.config.ServiceConfiguration;
import com.torvibex.orbitx.server.publics.IOrbitServer;
import com.torvibex.plugin.gml.model.GMLVersion;
import com.torvibex.plugin.wfs.model.WFSVersion;
import com.torvibex.plugin.wfs.orbit.FilterParser;
import com.torvibex.plugin.wfs.orbit.WFSServices;
import com.torvibex.plugin.wfs.orbit.WFSServicesSetup;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.services.login.client.HTTPLogin;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.login.publics.LoginResult;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.http.CORSUtil;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.MutableURL;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.tool.stream.StringBufferOutputStream;
import com.torvibex.toolx.network.interfaces.http.server.HTTPOperation;
import com.torvibex.toolx.network.interfaces.http.server.HTTPProtocolHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds only configuration and setup built in the constructor; all request data flows through
 * method parameters and the per-request statusCode holder, so no request state is kept in fields.
 */
public final class WFSService implements HTTPOperation {

    /**
     * Query parameters read by the GET handlers; the literal names are the keys a client must
     * send, looked up through HTTPQuery.
     */
    private static final ParameterDefinition serviceParameter=new ParameterDefinition("service",false,"");
    private static final ParameterDefinition versionParameter=new ParameterDefinition("version",false,"");

    private static final ParameterDefinition typeNameParameter=new ParameterDefinition("typename",false,null);
    private static final ParameterDefinition srsNameParameter=new ParameterDefinition("srsname",false,null);
    private static final ParameterDefinition filterParameter=new ParameterDefinition("filter",true,null);
    private static final ParameterDefinition bboxParameter=new ParameterDefinition("bbox",true,null);
    private static final ParameterDefinition maxFeaturesParameter=new ParameterDefinition("maxfeatures",true,null);

    /**
     * Namespace of all published feature types; its local part 'orbit' is also the prefix that
     * stripTypeNamePrefix removes from incoming type names, so 'orbit:X' is treated as 'X'.
     */
    private static final QName serviceQName=new QName("https://www.mapvendor.example/wfs","orbit");

    /**
     * Version handed to the capabilities and feature-collection builders; the capabilities
     * document itself is created with WFSVersion.V110 directly, so the two must stay in step.
     */
    private static final WSCVersion WSC_VERSION=WFSVersion.V110;

    private I_ServiceContainer serviceContainer;
    private IOrbitServer orbitServer;
    private ServiceConfiguration serviceConfiguration;
    private WFSServicesSetup servicesSetup;
    private CRSPreferences crsPreferences;

    /**
     * Creates a new instance of the service
     */
    public WFSService(I_ServiceContainer serviceContainer,IOrbitServer orbitServer,ServiceConfiguration serviceConfiguration){
        this.serviceContainer=serviceContainer;
        this.orbitServer=orbitServer;
        this.serviceConfiguration=serviceConfiguration;

        // Setup consumed by addOperationsMetadata when capabilities are built; the
        // DefaultMaxFeatures constraint publishes the configured default as a single string, e.g.
        // a default of 500 becomes {"500"}.
        servicesSetup=new WFSServicesSetup();
        
        //add service constraints
        servicesSetup.constraints.put("DefaultMaxFeatures",new String[]{""+this.serviceConfiguration.defaultMaxFeatures});

        // Axis-order preferences shared by bbox parsing, FilterParser and the feature-collection
        // writer, so all three decide axis order the same way.
        this.crsPreferences=new CRSPreferences(null);
    }

    /**
     * Returns the name of the service
     * @return the service name
     */
    public final String getName(){
        return "WFS";
    }

    /**
     * Indicates whether the service accepts the given request. In case the service does not
     * accept the request, the service will not be called
     * @param header RequestHeader
     * @param query HTTPQuery
     * @param operationName String
     * @return boolean
     * @throws Exception
     */
    public final boolean acceptsRequest(RequestHeaderReader header,HTTPQuery query,String operationName) throws Exception{
        // With a configured prefix, the request path with leading slashes removed must start with
        // it, e.g. prefix 'wfs' accepts '/wfs/x' but rejects '/maps/wfs'; a blank prefix disables
        // the check.
        if (serviceConfiguration.urlPrefix!=null && Strings.trim(serviceConfiguration.urlPrefix).length()>0){
            String prefix=Strings.ltrim(query.getPrefix(),'/');
            if (!prefix.startsWith(serviceConfiguration.urlPrefix)) return false;
        }

        String value;
        // Only the service parameter decides acceptance; it is compared case-insensitively, so
        // 'wfs' and 'WFS' both match, while a missing parameter yields false.
        if ((value=query.getParameterValue(serviceParameter))!=null && value.equalsIgnoreCase("WFS")) return true;
        return false;
    }

    /*
     * Creates the capabilities document
     */
    private Document createCapabilities(Login login,RequestHeaderReader header,HTTPQuery query) throws Exception{

        Document document;
        // Every section below is appended to this root in order: identification, provider,
        // operations metadata, filter capabilities, then the feature type list.
        Element root=(document=WFSServices.createCapabilitiesDocument(WFSVersion.V110,serviceQName)).getDocumentElement();

        String title=serviceConfiguration.serviceTitle;
        String description=serviceConfiguration.serviceAbstract;
        String[] keywords=serviceConfiguration.serviceKeywords;

        // Left empty, so identification carries only title, abstract and keywords.
        Properties idProperties=new Properties();

        WFSServices.addServiceIdentification(root,WSC_VERSION,title,description,keywords,idProperties);

        Properties providerProperties=new Properties();
        // Provider entries are set only when configured, so unset fields are absent from the
        // properties handed on rather than present as empty strings.
        if (serviceConfiguration.serviceProviderName!=null) providerProperties.setProperty("ProviderName",serviceConfiguration.serviceProviderName);
        if (serviceConfiguration.serviceProviderSite!=null) providerProperties.setProperty("ProviderSite",serviceConfiguration.serviceProviderSite);

        WFSServices.addServiceProvider(root,providerProperties);

        // Operation URLs are derived from the request header and query; GML 3.1.1 is the only
        // output format advertised.
        WFSServices.addOperationsMetadata(root,header,query,null,WFSVersion.V110,servicesSetup,new WSCVersion[]{GMLVersion.V311},false);
        
        // By position the arrays are geometry operand names, spatial operators, logical operators
        // and comparison operators advertised to clients.
        WFSServices.addFilterCapabilities110(root,
                new String[]{"gml:Point","gml:MultiPoint","gml:LineString","gml:MultiLineString","gml:Curve","gml:MultiCurve","gml:Box","gml:Envelope"},
                new String[]{"BBOX","Intersects","DWithin"},
                new String[]{"And","Or","Not"},
                new String[]{"PropertyIsLike","PropertyIsEqualTo","PropertyIsNotEqualTo","PropertyIsLessThan","PropertyIsGreaterThan","PropertyIsLessThanOrEqualTo","PropertyIsGreaterThanOrEqualTo"},
                true);

        Element ftl=WFSServices.addFeatureTypeList(WSC_VERSION,root);

        //add all datasets
        DataSetGroup dataSetGroup=orbitServer.openContext(login.getLoginId(),serviceConfiguration.getDataSetMask(),false,"WFS Service: "+this.getName());

        try{
        DataSet[] dataSets=dataSetGroup.listDataSets();
        for (int i=0;i<dataSets.length;i++){
            DataSet dataSet=dataSets[i];
            try{
                // A dataset without a CRS is logged and skipped, because the CRS code is needed
                // both for the default SRS and for transforming bounds below.
                String crs=dataSet.getDataSetDescription().getCRS();
                if (crs==null){
                    Message.printWarning("WFSService","Skipped dataset '"+dataSet.getDataSetName()+"' : it has no CRS.");
                    continue;
                }
                ModelDefinition[] models=dataSet.getModelDefinitions();
                for (int j=0;j<models.length;j++){
                    ModelDefinition model=models[j];
                    //models of spatial object type 3 are not published
                    if (model.getSpatialObjectType()==3) continue;
                    // The feature type name is built from dataset name and model id;
                    // describeFeatureTypes and getFeatures reverse it with
                    // featureTypeToDataSetModel, so the two mappings must stay inverse.
                    String typeName=WFSServices.dataSetModelToFeatureType(dataSet.getDataSetName(),model.getId());
                    String title2=dataSet.getDataSetDescription().getUserName();
                    // The model user name is appended only when the dataset has several models,
                    // e.g. 'Roads / Bridges'; the count includes models skipped above.
                    if (models.length>1) title2+=" / "+model.getUserName();
                    // The default SRS is an EPSG URN built from the horizontal component of the
                    // dataset CRS, so a compound CRS is published by its horizontal part only.
                    String targetCRS="urn:ogc:def:crs:EPSG:6.9:"+CRSUtil.getHorizontalComponentCode(crs);

                    //set additional CRS
                    List otherCRSList=new ArrayList();
                    if (serviceConfiguration.crsList!=null){
                        String[] s=serviceConfiguration.crsList;
                        for (int k=0;k<s.length;k++){
                            String crsCode="urn:ogc:def:crs:EPSG:6.9:"+CRSUtil.getHorizontalComponentCode(s[k]);
                            // A configured CRS equal to the default (case-insensitive) is dropped
                            // so the default is not listed again as an other SRS; duplicates
                            // within the configured list are kept.
                            if (! targetCRS.equalsIgnoreCase(crsCode)){
                                otherCRSList.add(crsCode);
                            }
                        }
                    }

                    SpatialBounds bounds=dataSet.getModelBounds(model.getId());
                    // A model with invalid bounds is logged and left out, but the remaining models
                    // of the same dataset are still processed.
                    if (bounds.isInvalid()){
                        Message.print("WFSService","Skipped model "+model.getId()+" of dataset '"+dataSet.getDataSetName()+"' : it has no valid bounds");
                    }else{
                        // The bounds are copied and then transformed into CRS 4326, the CRS of the
                        // bounds passed to addFeatureType; data already in 4326 is passed without
                        // a transform.
                        bounds=bounds.copy();
                        if (!crs.equalsIgnoreCase("4326")){
                            CRSTransform crsTransform=new CRSTransform(crs,"4326");
                            bounds.transform(crsTransform,false);
                        }
                        Message.print("WFSService","Adding feature '"+typeName+"' (source CRS "+crs+")");
                        WFSServices.addFeatureType(WSC_VERSION,ftl,serviceQName,typeName,title2,"urn:ogc:def:crs:EPSG:6.9:"+CRSUtil.getHorizontalComponentCode(crs),(String[])otherCRSList.toArray(new String[0]),bounds);
                    }
                }
            }catch (Exception e){
                // A failure in one dataset is logged and the loop goes on with the next, so one
                // broken dataset does not fail the whole response; feature types of that dataset
                // added before the failure stay in the list.
                Message.printError("WFSService",e,"Error adding dataset '"+dataSet.getDataSetName()+"' to capabilities.");
            }
        }
        }finally{
        orbitServer.closeContext(login.getLoginId(),dataSetGroup);
        }

        return document;
    }

    /**
     * Linear search by id through Numbers.equalsLong; a null array behaves like an empty one, and
     * an unknown id returns null, which the callers turn into status 400.
     */
    private static ModelDefinition findModelDefinition(ModelDefinition[] models,long modelId){
        int l=(models!=null) ? models.length : 0;
        for (int i=0;i<l;i++){
            if (Numbers.equalsLong(models[i].getId(),modelId)) return models[i];
        }
        return null;
    }

    private Document describeFeatureType(Login login,HTTPQuery query,MInteger statusCode) throws Exception{
        // All typename values are described in one document; a missing or empty list sets 400 and
        // returns null, which processRequest sends as a bare status response.
        String[] typeNames=query.getParameterValues(typeNameParameter);
        if (typeNames==null || typeNames.length==0){
            statusCode.set(400);
            Message.printError("WFSService","Missing parameter '"+typeNameParameter.getName()+"' in request "+query);
            return null;
        }
        Document retDoc=describeFeatureTypes(login,query,typeNames,statusCode);
        return retDoc;
    }

    private Document describeFeatureTypeFromXml(Login login,HTTPQuery query,MInteger statusCode,Element root) throws Exception{
        // POST form: type names come from the TypeName children of the request root and then take
        // the same path as the GET form.
        String[] typeNames=XMLUtil.getChildValues(root,"TypeName");
        if (typeNames==null || typeNames.length==0){
            statusCode.set(400);
            Message.printError("WFSService","Missing parameter '"+typeNameParameter.getName()+"' in request "+query);
            return null;
        }
        Document retDoc=describeFeatureTypes(login,query,typeNames,statusCode);
        return retDoc;
    }

    /**
     * Appends one description per requested type to a single document. The first unknown type
     * aborts with 400 and null, discarding descriptions already added; each type opens and closes
     * its own context, so three types open three contexts one after the other.
     */
    private Document describeFeatureTypes(Login login,HTTPQuery query,String[] typeNames,MInteger statusCode) throws Exception{
        //create document
        Document retDoc=WFSServices.createFeatureDescriptionDocument(serviceQName);
        for (int i=0,l=typeNames.length;i<l;i++){
            // Accepts both 'orbit:name' and the bare name.
            String typeName=stripTypeNamePrefix(typeNames[i]);
            //get dataset and model id
            Pair p=WFSServices.featureTypeToDataSetModel(typeName);
            String dataSetName=(String)p.getElement0();
            long modelId=((Long)p.getElement1()).longValue();

            DataSetGroup dataSetGroup=orbitServer.openContext(login.getLoginId(),new String[]{dataSetName},true,"WFS Service: "+this.getName());
            try{
            DataSet dataSet=dataSetGroup.getDataSet(dataSetName);
            ModelDefinition[] models=dataSet.getModelDefinitions();
            ModelDefinition model=findModelDefinition(models,modelId);
            if (model==null){
                statusCode.set(400);
                Message.printError("WFSService","Feature type '"+typeName+"' not found in request "+query);
                return null;
            }
            AttributeSetDefinition attDef=model.getAttributeSet(0);
            //other attribute sets are ignored

            //add feature to document
            WFSServices.addFeatureDescription(retDoc,serviceQName,typeName,model.getSpatialObjectType(),attDef);
            }finally{
            orbitServer.closeContext(login.getLoginId(),dataSetGroup);
            }
        }
        return retDoc;
    }

    /**
     * Builds a GML 3.1.1 feature collection for one type. Reading and filtering happen in the
     * dataset CRS, and objects are transformed to the requested SRS only for output; a null
     * typeName sets 400 and returns null.
     */
    private Document getFeatures(Login login,HTTPQuery query,String typeName,Element filterNode,String srsName,int maxFeatureCount,MInteger statusCode) throws Exception{
        if (typeName==null){
            statusCode.set(400);
            Message.printError("WFSService","Missing parameter '"+typeNameParameter.getName()+"' in request.");
            return null;
        }
        Message.print("WFSService","Getting features '"+typeName+"'");
        typeName=stripTypeNamePrefix(typeName);

        //get dataset and model id
        Pair p=WFSServices.featureTypeToDataSetModel(typeName);
        String dataSetName=(String)p.getElement0();
        long modelId=((Long)p.getElement1()).longValue();

        DataSetGroup dataSetGroup=orbitServer.openContext(login.getLoginId(),new String[]{dataSetName},true,"WFS Service");
        try{
            DataSet dataSet=dataSetGroup.getDataSet(dataSetName);

            String crs=dataSet.getDataSetDescription().getCRS();
            // Output defaults to the dataset CRS, named by its EPSG URN. An srsName that
            // parseOrbitCRS cannot resolve is ignored, so output stays in the dataset CRS; one
            // that resolves is echoed back in the document exactly as the client wrote it.
            String targetCRS=crs;
            String displayCRS="urn:ogc:def:crs:EPSG:6.9:"+CRSUtil.getHorizontalComponentCode(crs);
            if (srsName!=null){
                String srsCRS=CRSUtil.parseOrbitCRS(srsName);
                if (srsCRS!=null){
                    targetCRS=srsCRS;
                    displayCRS=srsName;
                }
            }

            CRSTransform crsTransform=null;
            // No transform is built when source and target codes match case-insensitively, so
            // objects are then written without copying.
            if (! targetCRS.equalsIgnoreCase(crs)){
                crsTransform=new CRSTransform(crs,targetCRS);
            }
            Message.print("WFSService","The dataset CRS is '"+crs+"', the target CRS is '"+targetCRS+"'");
            ModelDefinition[] models=dataSet.getModelDefinitions();
            ModelDefinition model=findModelDefinition(models,modelId);
            if (model==null){
                Message.printError("WFSService","Feature type '"+typeName+"' (dataset '"+dataSetName+"') not found");
                statusCode.set(400);
                return null;
            }
            AttributeSetDefinition attDef=model.getAttributeSet(0);
            //other attributesets are omitted, if present

            SpatialBounds filterBounds=new SpatialBounds();

            //check request parameters
            String[] s=query.getParameterValues(bboxParameter);
            SpatialBounds bboxBounds=new SpatialBounds();
            // A bbox needs at least four values, minX,minY,maxX,maxY; with fewer it is ignored,
            // and a non-numeric value is read as 0.0.
            if (s!=null && s.length>=4){
                boolean reverseSRSName=false;
                boolean reverseAxisOrder=false;
                double minX=Numbers.getDouble(s[0],0.0);
                double minY=Numbers.getDouble(s[1],0.0);
                double maxX=Numbers.getDouble(s[2],0.0);
                double maxY=Numbers.getDouble(s[3],0.0);

                //get bounds source CRS
                String boundsCRS="4326";
                if (s.length>4){
                    String srsCode1=s[4];
                    // A fifth value that parseOrbitCRS cannot resolve is ignored, leaving CRS 4326
                    // and the given axis order.
                    String crsCode=CRSUtil.parseOrbitCRS(srsCode1);
                    if (crsCode!=null){
                        //check axis order
                        reverseSRSName=CRSUtil.isSRSNameAxisReversable(srsCode1,crsPreferences);
                        reverseAxisOrder=CRSUtil.isAxisOrderReversed(null,null,crsCode,crsPreferences);
                        boundsCRS=CRSUtil.getHorizontalComponentCode(crsCode);
                    }
                }

                //add axis order
                if (reverseSRSName && reverseAxisOrder){
                    bboxBounds.addXY(minY,minX);
                    bboxBounds.addXY(maxY,maxX);
                }else{
                    bboxBounds.addXY(minX,minY);
                    bboxBounds.addXY(maxX,maxY);
                }
                //transform bounds to datset crs
                if (!boundsCRS.equals(crs)){
                    bboxBounds.transformCRS(boundsCRS,crs);
                }
            }

            //parse filter
            ObjectFilter filter=FilterParser.parseFilter(dataSet,model,filterNode,filterBounds,crs,crsPreferences);

            //set bounds or create dummy filter to apply OGC bbox parameter in TorviBex
            if (filterBounds.isInvalid() && bboxBounds.isValid()){
                filterBounds.set(bboxBounds);
                List v=new ArrayList();
                v.add(new AreaFilter(bboxBounds.getMinX(),bboxBounds.getMinY(),bboxBounds.getMaxX(),bboxBounds.getMaxY()));
                if (filter!=null) v.add(filter);
                filter=new CombinedObjectFilter(1,(ObjectFilter[])v.toArray(new ObjectFilter[0]));
            }

            //check limits
            DataSetConfiguration dataSetConfiguration=serviceConfiguration.findDataSet(dataSetName);
            // When the dataset has a configuration and the bounds exceed its allowed area, an
            // empty collection with no objects and no attribute definition is returned, and the
            // client gets status 200, not an error.
            if (dataSetConfiguration!=null && !dataSetConfiguration.allowsBounds(filterBounds)){
                Message.printError("WFSService","Filter exceeds maximum allowed request bounds.");
                return WFSServices.createFeatureCollectionDocument(serviceQName.getNamespaceURI(),"orbit",typeName,WSC_VERSION,GMLVersion.V311,model,null,new SpatialInformationObject[0],null,null,crsPreferences);
            }

            //read features
            List features=new ArrayList();
            List featureAttributes=new ArrayList();

            Message.print("WFSService","Reading features (bbox "+filterBounds+")");
            // The view limits reading to filterBounds in the dataset CRS; the full filter is then
            // applied object by object through FilteredModel.
            ViewDefinition view=ViewDefinition.createForBounds(filterBounds,crs);
            //apply limit (serviceConfiguration.isMaxFeaturesEnabled && maxFeatureCount>0 => maxFeatureCount)
            ModelIterator modelIterator=dataSet.getModel(model.getId(),view,true,true,null);
            if (filter!=null) modelIterator=new FilteredModel(dataSet,modelIterator,filter);
            // Objects arrive in blocks. The limit is tested after each add and again after each
            // block, because the inner break leaves only the inner loop; it applies only when
            // isMaxFeaturesEnabled and the count is positive, e.g. a limit of 100 stops at exactly
            // 100 objects.
            for (Model block;(block=modelIterator.nextBlock())!=null;){
                for (int i=0,j=block.getObjectCount();i<j;i++){
                    SpatialInformationObject obj=block.getObject(i);
                    // Attributes are taken from the dataset's object before any transform, so
                    // output attributes always come from the source object.
                    AttributeSet as=obj.getAttributeSet(dataSet,model,attDef);

                    if (crsTransform!=null){
                        obj=obj.copySpatial(); //keep the source object unchanged
                        obj.transform(crsTransform,false);
                    }
                    features.add(obj);
                    featureAttributes.add(as);

                    if (serviceConfiguration.isMaxFeaturesEnabled &&maxFeatureCount>0 && features.size()>=maxFeatureCount) break;
                }
                if (serviceConfiguration.isMaxFeaturesEnabled && maxFeatureCount>0 && features.size()>=maxFeatureCount) break;
            }
            Message.print("WFSService","Found "+features.size()+" features");
            // The iterator is closed only on the normal path; the context close in finally runs in
            // every case.
            modelIterator.close();

            SpatialInformationObject[] objArray=(SpatialInformationObject[])features.toArray(new SpatialInformationObject[0]);
            AttributeSet[] asArray=(AttributeSet[])featureAttributes.toArray(new AttributeSet[0]);

            //create document
            String featureTypeName=WFSServices.dataSetModelToFeatureType((String)p.getElement0(),((Long)p.getElement1()).longValue());
            Message.printDebug("WFSService","Building XML for featuretype: '"+featureTypeName+"'");

            // Features and attribute sets are passed as parallel arrays: entry i of one belongs to
            // entry i of the other, in reading order.
            Document retDoc=WFSServices.createFeatureCollectionDocument(serviceQName.getNamespaceURI(),"orbit",featureTypeName,WSC_VERSION,GMLVersion.V311,model,attDef,objArray,asArray,displayCRS,crsPreferences);

            return retDoc;
        }finally{
            orbitServer.closeContext(login.getLoginId(),dataSetGroup);
        }
    }

    /**
     * Processes the service request
     * @param header RequestHeader
     * @param query HTTPQuery
     * @param operationName String
     * @param requestStream InputStream
     * @param responseStream OutputStream
     * @throws Exception
     */
    public final void processRequest(RequestHeaderReader header,HTTPQuery query,String operationName,InputStream requestStream,OutputStream responseStream) throws Exception{
        //identify user
        LoginResult loginResult;
        // Only when both a fixed username and password are configured are they handed to the login
        // lookup; otherwise credentials are taken from the request header and query.
        if ((serviceConfiguration.fixedUsername!=null) && (serviceConfiguration.fixedPassword!=null)){
            Message.printDebug("WFSService","Using a fixed login.");
            loginResult=HTTPLogin.findOrCreateLogin(serviceContainer,this.getName()+" Service",header,query,serviceConfiguration.fixedUsername,serviceConfiguration.fixedPassword);
        }else{
            Message.printDebug("WFSService","Using a normal login.");
            loginResult=HTTPLogin.findOrCreateLogin(serviceContainer,this.getName()+" Service",header,query);
        }
        // A missing result and a result without a login both get a Basic authentication challenge,
        // and nothing else is written.
        if ((loginResult==null)||(loginResult.getLogin()==null)){
            if (loginResult==null){
                Message.printError("WFSService","HTTP Login Failed, no credentials found.");
            }else{
                Message.printError("WFSService","HTTP Login Failed : "+loginResult.getFailureCode());
            }
            HTTPProtocolHandler.returnUnauthorizedBasicAuthentication(responseStream,this.getName()+" Service");
            return;
        }
        Login login=loginResult.getLogin();

        // Zero means success; a handler sets an HTTP code such as 400 to report a client error.
        MInteger statusCode=new MInteger(0);
        Document retDoc=null;

        //GET options
        if (header.getRequestMethod().equals("GET")){
            // Operation names are compared case-insensitively; an unknown GET operation gets 400
            // at once.
            if (operationName.equalsIgnoreCase("GetCapabilities")){
                retDoc=createCapabilities(login,header,query);
            }else if (operationName.equalsIgnoreCase("DescribeFeatureType")){
                retDoc=describeFeatureType(login,query,statusCode);
            }else if (operationName.equalsIgnoreCase("GetFeature")){

                //parse filter in query parameter, if present
                Element filterElem=null;
                String filter=query.getParameterValue(filterParameter);
                if (filter!=null){
                    // The filter parameter is parsed as XML text and its root element is handed on
                    // as the filter node.
                    filterElem=XMLUtil.readDocumentText(filter).getDocumentElement();
                }

                String srsName=query.getParameterValue(srsNameParameter);

                String typeName=query.getParameterValue(typeNameParameter);

                //the maxfeatures parameter may only lower the allowed max
                int maxFeatures=limitMaxFeatures(query.getParameterValue(maxFeaturesParameter),this.serviceConfiguration.defaultMaxFeatures);

                new MutableURL((header.isSecureServer() ? "https" : "http")+"://"+header.getFieldValue("Host")+query.getURI());
                retDoc=getFeatures(login,query,typeName,filterElem,srsName,maxFeatures,statusCode);
            }else{
                Message.print("WFSService","Invalid WFS request '"+operationName+"'");
                HTTPProtocolHandler.returnStatusCode(responseStream,400);
                return;
            }
        }

        //POST requests
        if (header.getRequestMethod().equals("POST")){
            // A missing Content-Length makes getPostedXMLDocument return null with 411, which is
            // sent as the response status.
            Document requestDoc=getPostedXMLDocument(header,requestStream,statusCode);
            if (requestDoc==null){
                HTTPProtocolHandler.returnStatusCode(responseStream,statusCode.get());
                return;
            }
            // The request type is the first child's node name with its prefix removed, so
            // 'wfs:GetFeature' and 'GetFeature' are handled alike.
            String requestType=XMLUtil.stripPrefix(requestDoc.getFirstChild().getNodeName());

            //GetFeature handling
            if (requestType.equalsIgnoreCase("GetFeature")){
                try{
                    // The posted document is echoed to the debug log; a failure while writing it
                    // is logged and does not stop the request.
                    StringBufferOutputStream sbos=new StringBufferOutputStream();
                    XMLDocuments.writeDocument(requestDoc,sbos,true);
                    sbos.close();
                    Message.printDebug("WFSService","Post data: "+sbos.getStringBuffer().toString());
                }catch (Exception e){
                    Message.printError("WFSService",e,"Error parsing post request.");
                }

                Element root=requestDoc.getDocumentElement();
                String typeName,srsName;
                int maxFeatures;

                // The Query element names the type in its typeName attribute; a missing attribute
                // reaches getFeatures as null and ends in 400.
                Element query1=XMLUtil.getChild(root,"Query");
                typeName=XMLUtil.getAttribute(query1,"typeName",null);
                maxFeatures=this.serviceConfiguration.defaultMaxFeatures;

                //read maxfeatures (attributes in request and query element may only lower the allowed max)
                String maxFeaturesString=XMLUtil.getAttribute(root,"maxFeatures",null);
                // Root and Query maxFeatures are applied in turn, each only able to lower the
                // limit, e.g. default 1000, root 200 and query 500 give 200.
                maxFeatures=limitMaxFeatures(maxFeaturesString,maxFeatures);
                maxFeaturesString=XMLUtil.getAttribute(query1,"maxFeatures",null);
                maxFeatures=limitMaxFeatures(maxFeaturesString,maxFeatures);

                //read srsName
                srsName=XMLUtil.getAttribute(query1,"srsName",null);
                // An srsName attribute on Query takes precedence over the srsname query parameter.
                if (srsName==null) srsName=query.getParameterValue(srsNameParameter);

                //read filter
                Element filter=XMLUtil.getChild(query1,"Filter");
                new MutableURL((header.isSecureServer() ? "https" : "http")+"://"+header.getFieldValue("Host")+query.getURI());
                retDoc=getFeatures(login,query,typeName,filter,srsName,maxFeatures,statusCode);
            } else if (requestType.equalsIgnoreCase("DescribeFeatureType")){
                try{
                    StringBufferOutputStream sbos=new StringBufferOutputStream();
                    XMLDocuments.writeDocument(requestDoc,sbos,true);
                    sbos.close();
                    Message.printDebug("WFSService","Post data: "+sbos.getStringBuffer().toString());
                }catch (Exception e){
                    Message.printError("WFSService",e,"Error parsing post request.");
                }

                retDoc=describeFeatureTypeFromXml(login,query,statusCode,requestDoc.getDocumentElement());
            }else{
                // Unsupported POST types are printed for diagnosis and answered with 400.
                Message.print("WFSService","Unsupported WFS POST request '"+requestType+"'.");
                XMLDocuments.printNode(requestDoc);
                HTTPProtocolHandler.returnStatusCode(responseStream,400);
                return;
            }
        }

        //an error occurred
        if (statusCode.get()!=0){
            Message.print("WFSService","Error "+statusCode.get()+" while processing WFS request");
            HTTPProtocolHandler.returnStatusCode(responseStream,statusCode.get());
            return;
        }

        //send result
        BufferOutputStream bos=new BufferOutputStream(4096);
        if (retDoc!=null) XMLDocuments.writeDocument(retDoc,bos,false);

        String contentType="text/xml";
        byte[] buffer=bos.getBuffer();
        int bufferSize=bos.getSize();

        //send result
        String server="Internet Orbit Server";
        String date=HTTPMessage.getHTTPDate();
        int contentLength=bufferSize;
        String cacheControl="no-store";

        // The status is always 200 here, since errors have already returned above; CORS defaults
        // are added before the other header lines.
        ResponseHeaderWriter responseHeader=new ResponseHeaderWriter(HTTPVersion.V1_1,200);
        CORSUtil.addDefaultHeaders(responseHeader);
        responseHeader.addHeaderLine("Server",server);
        responseHeader.addHeaderLine("Date",date);
        responseHeader.addHeaderLine("Content-Length",""+contentLength);
        responseHeader.addHeaderLine("Content-Type",contentType);
        responseHeader.addHeaderLine("Cache-Control",cacheControl);

        //send response to client
        responseHeader.write(responseStream);
        Message.print("WFSService","Sending WFS response ("+bufferSize+" bytes)");
        responseStream.write(buffer,0,bufferSize);
    }

    /**
     * Keeps the configured limit unless the value parses to a positive number below it: with limit
     * 1000, '50' gives 50, '5000' gives 1000, '0' or '-3' gives 1000, and an unparsable value
     * falls back to the limit passed to Numbers.getInteger.
     */
    private static int limitMaxFeatures(String value,int maxFeatures){
        if (value==null) return maxFeatures;
        int requested=Numbers.getInteger(value,maxFeatures);
        if (requested<=0) return maxFeatures;
        return Math.min(requested,maxFeatures);
    }

    /**
     * Only the exact 'orbit:' prefix is removed; any other prefix stays part of the name handed to
     * featureTypeToDataSetModel.
     */
    private static String stripTypeNamePrefix(String typeName){
        if (typeName.startsWith(serviceQName.getLocalPart()+":")){
            typeName=typeName.substring(serviceQName.getLocalPart().length()+1);
        }
        return typeName;
    }

    /**
     * Reads the body by Content-Length and parses it as XML. A missing header and one read as 0
     * both set 411 and return null; static and public, it relies only on its arguments.
     */
    public static Document getPostedXMLDocument(RequestHeaderReader header,InputStream requestStream,MInteger statusCode) throws Exception{
        //read content length
        int contentLength=Numbers.getInteger(header.getFieldValue("Content-Length"),0);
        if (contentLength==0){
            Message.print("WFSService","Missing header value 'Content-Length'");
            statusCode.set(411);
            return null;
        }

        //store in buffer
        StringBufferOutputStream sbos=new StringBufferOutputStream();
        // At most Content-Length bytes are read from the stream, never more, so nothing past the
        // body is consumed. A body that ends early stops the read.
        for (int i=contentLength;i>0;i--) {
            int b=requestStream.read();
            if (b<0) break;
            sbos.write(b);
        }

        //parse document
        ByteArrayInputStream bais=new ByteArrayInputStream(sbos.getStringBuffer().toString().getBytes());
        Document document=XMLDocuments.readDocument(bais);
        sbos.close();

        return document;
    }
}
