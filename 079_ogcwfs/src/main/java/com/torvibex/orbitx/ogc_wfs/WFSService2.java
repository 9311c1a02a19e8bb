/*
 * Serves OGC Web Feature Service requests over HTTP for the publications of a data repository. It
 * answers GetCapabilities, DescribeFeatureType and GetFeature, and also Transaction when the path
 * ends in wfst. processRequest is the only entry point: it takes the publication name and context
 * from the path, gets the publication and the authorization result from the repository, dispatches
 * on HTTP method and request name, and writes the resulting XML with a 200 header. GetFeature and
 * the transactional Update and Delete all use fetchObjects to resolve a feature type and read
 * matching objects. Transactions record an undo list per applied change and replay those lists in
 * reverse when any action fails.
 */
package com.torvibex.orbitx.ogc_wfs;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.transform.FilteredModel;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.filter.ext.AreaFilter;
import com.torvibex.orbit.core.filter.ext.CombinedObjectFilter;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.dataset.operation.change.AddObject;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.RemoveObject;
import com.torvibex.orbit.system.dataset.operation.change.UpdateAttributeRowValue;
import com.torvibex.orbit.system.dataset.operation.change.UpdateSpatialObject;
import com.torvibex.orbit.system.repository.DataLayer;
import com.torvibex.orbit.system.repository.DataPublication;
import com.torvibex.orbit.system.repository.DataRepository;
import com.torvibex.orbitx.ogc_wfs.config.DataSetConfiguration;
import com.torvibex.orbitx.ogc_wfs.config.ServiceConfiguration;
import com.torvibex.orbitx.server.repository.EOSRepository;
import com.torvibex.plugin.gml.model.GMLGeometryParser;
import com.torvibex.plugin.gml.model.GMLGeometryParserSettings;
import com.torvibex.plugin.gml.model.GMLVersion;
import com.torvibex.plugin.schema.model.SchemaElement;
import com.torvibex.plugin.wfs.model.WFSException;
import com.torvibex.plugin.wfs.model.WFSFeature;
import com.torvibex.plugin.wfs.model.WFSFeatureDescription;
import com.torvibex.plugin.wfs.model.WFSVersion;
import com.torvibex.plugin.wfs.orbit.FilterParser;
import com.torvibex.plugin.wfs.orbit.WFSDataSet;
import com.torvibex.plugin.wfs.orbit.WFSServices;
import com.torvibex.plugin.wfs.orbit.WFSServicesSetup;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.plugin.wsc.util.NamespaceUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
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
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.mutable.MString;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.tool.stream.StringBufferOutputStream;
import com.torvibex.toolx.network.interfaces.http.server.HTTPOperation;
import com.torvibex.toolx.network.interfaces.http.server.HTTPProtocolHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WFS service implementation on top of the Orbit WFS plugin.
 */
public final class WFSService2 implements HTTPOperation {
    
    //{{ Identifiers and prefixes for standard HTTP requests.
    private static final ParameterDefinition
            serviceParameter = new ParameterDefinition("service", false, ""),
            versionParameter = new ParameterDefinition("version", false, ""),
            typeNameParameter = new ParameterDefinition("typename", false, null),
            srsNameParameter = new ParameterDefinition("srsname", false, null),
            filterParameter = new ParameterDefinition("filter", true, null),
            bboxParameter = new ParameterDefinition("bbox", true, null),
            maxFeaturesParameter = new ParameterDefinition("maxfeatures", true, null),
            acceptVersionsParameter = new ParameterDefinition("acceptversions", true, null);
    //}}
    //{{ Service type identifiers.
    public static final String CONTEXT_WFS = "wfs",
            CONTEXT_WFST = "wfst";
    //}}
    /** Test patterns for publication-specific requests: /publication/myPub/wfs */
    private static final Pattern publicationPattern = Pattern.compile("/publication/(.+)/(ogc|wfs|wfst)");
    /**
     * Version used for the response and for exception reports when the request names no supported
     * version; processRequest starts from it, and the capabilities builders pass it to
     * negotiateVersion as the fallback.
     */
    private static final WSCVersion defaultVersion = WFSVersion.V200;
    
    /**
     * Supplies publications and authentication for each request; its runtime type also decides
     * whether the configured dataset mask is applied while building capabilities.
     */
    private DataRepository repository;
    /**
     * Replaced by setAndApplyConfiguration; read on every request for service metadata, the CRS
     * list, max-feature limits and per-dataset bounds rules.
     */
    private ServiceConfiguration configuration;
    /**
     * Shared WFS setup whose constraints map is filled from the configuration and passed to
     * addOperationsMetadata for every capabilities document.
     */
    private WFSServicesSetup wfsSetup;
    /** Describes inter-CRS relations and alternative names. */
    private CRSPreferences crsPreferences;

    /**
     * The WFS setup must be created before setAndApplyConfiguration runs, because that method
     * writes the DefaultMaxFeatures constraint into it; creating it later would fail on the first
     * call.
     */
    public WFSService2(DataRepository repository, ServiceConfiguration configuration) {
        this.repository = repository;
        this.wfsSetup = new WFSServicesSetup();
        // One preferences object is shared by BBOX axis checks, filter parsing, GML geometry
        // parsing and feature output, so CRS naming rules stay the same across all operations.
        this.crsPreferences = new CRSPreferences(null);        
        setAndApplyConfiguration(configuration);
    } 
        
    /* ----- LIFECYCLE ----- */

    public final void setAndApplyConfiguration(ServiceConfiguration sc){
        // The configuration is stored first because the constraint below is derived from it; each
        // call writes the entry again, so a new limit such as 500 is advertised as the string
        // "500" in later capabilities documents.
        this.configuration = sc;
        
        // Fill supported constraints.
        wfsSetup.constraints.put("DefaultMaxFeatures", 
                new String[]{""+this.configuration.defaultMaxFeatures});
    }

    /* ----- HTTPOperation INTERFACE ----- */
    
    @Override
    public final String getName() {
        // Also used as the realm text of the 401 response, which becomes "WFS Service".
        return "WFS";
    }

    /**
     * Accepts only requests whose service parameter equals WFS ignoring case, and whose path
     * either starts with the configured URL prefix (leading slashes of the path removed) or
     * matches the publication pattern. Any other service value, or a path matching neither form,
     * is left to other handlers. A blank configured prefix is skipped, so only the publication
     * pattern applies then.
     */
    @Override
    public final boolean acceptsRequest(RequestHeaderReader reader, HTTPQuery query, String requestName) throws Exception {
        String service;
        if ((service = query.getParameterValue(serviceParameter)) != null
                && service.equalsIgnoreCase("WFS")) {
            if(this.configuration.urlPrefix != null && 
                    Strings.trim(this.configuration.urlPrefix).length() > 0 &&
                    Strings.ltrim(query.getPrefix(), '/').startsWith(this.configuration.urlPrefix)){
                return true;
            }
            
            // Check if the request has a publication-specific path. 
            Matcher m;
            // The whole prefix must match, for example "/publication/roads/wfst"; because the
            // group is greedy, "/publication/a/b/wfs" yields the publication "a/b".
            if((m = publicationPattern.matcher(query.getPrefix())).matches()){
                return true;
            }

            // This handler cannot handle the request, the prefix does not match.
            return false;
        }
        return false;
    }

    /** 
     * Version negotiation. 
     * @param acceptVersions Versions accepted by the client.
     * @param fallbackVersion Version used when none are given.
     * @return Resolved version.
     * @throws WFSException When no accepted version is supported.
     */
    private static WSCVersion negotiateVersion(String[] acceptVersions, WSCVersion fallbackVersion) throws WFSException {
        // The first client-listed string that parseSupported recognises wins, so the client's
        // order is its preference. For ["9.9", "2.0.0"], if "9.9" is not recognised and "2.0.0"
        // is, 2.0.0 is returned. A null or empty array returns the fallback without error; a
        // non-empty array with no match throws VersionNegotiationFailed.
        if(acceptVersions != null && acceptVersions.length > 0){
            WSCVersion version = null;
            for(String versionStr : acceptVersions){
                WSCVersion pVers = WFSVersion.parseSupported(versionStr);
                if(pVers != null){
                    version = pVers;
                    break;
                }
            }
            if(version == null){
                throw new WFSException("VersionNegotiationFailed", null, null);
            }
            Message.print("WFSService2", "Negotiated version: " + version);            
            return version;
            
        } else {
            return fallbackVersion;
        }
    }
    
    /**
     * Build a capabilities document from an XML request.
     * @param context Service context.
     * @param publication Publication to describe.
     * @param givenVersion Requested version.
     * @param requestReader Reader for the request
     * @param requestQuery Query for the request
     * @param xmlRequest XML request
     * @return XML capabilities document
     * @throws Exception 
     */
    private Document buildCapabilitiesFromXml(String context, DataPublication publication,
            WSCVersion givenVersion, RequestHeaderReader requestReader, HTTPQuery requestQuery, Element xmlRequest) throws Exception {
       
        // The XML form reads the accepted versions from an attribute on the request root, named as
        // the parameter definition is named, as a comma-separated list, so "2.0.0,1.1.0" gives two
        // candidates. With no such attribute, the version already chosen from the root's version
        // attribute stays.
        if(XMLUtil.getAttribute(xmlRequest, acceptVersionsParameter.getName(), null) != null){
            // Negotiate version.
            String[] acceptVersions = Strings.split(XMLUtil.getAttribute(xmlRequest, acceptVersionsParameter.getName(), ""), ",");
            
            givenVersion = negotiateVersion(acceptVersions, defaultVersion);
        }
        
        return createCapabilities(context, publication, givenVersion, requestReader, requestQuery);
    }
    
    /**
     * Build a capabilities document from HTTP GET request.
     * @param context Service context.
     * @param publication Publication to describe.
     * @param givenVersion Requested version.
     * @param requestReader Reader for the request
     * @param requestQuery Query for the request
     * @return XML capabilities document
     * @throws Exception 
     */
    private Document buildCapabilities(String context, DataPublication publication,
            WSCVersion givenVersion, RequestHeaderReader requestReader, HTTPQuery requestQuery) throws Exception {
        
        // The presence check uses the single-value getter, and the full value list is then taken
        // for negotiation; with no acceptversions parameter the version from the version parameter
        // or the default is kept.
        if(requestQuery.getParameterValue(acceptVersionsParameter) != null){
            // Negotiate version.
            String[] acceptVersions = requestQuery.getParameterValues(acceptVersionsParameter);
            
            givenVersion = negotiateVersion(acceptVersions, defaultVersion);
        }
        
        return createCapabilities(context, publication, givenVersion, requestReader, requestQuery);
    }
    
    /**
     * Create capabilities document from available components and HTTP request.
     * @param context Service context.
     * @param publication Publication to describe.
     * @param version Version 
     * @param requestReader Reader for the request
     * @param requestQuery Query for the request
     * @return XML capabilities document
     * @throws Exception 
     */
    private Document createCapabilities(String context, DataPublication publication,
            WSCVersion version, RequestHeaderReader requestReader, HTTPQuery requestQuery) throws Exception {
        
        // Sections are appended to the root in a fixed order: service identification, service
        // provider, operations metadata, filter capabilities, feature type list, and then one
        // feature type per published model.
        Document capabilities = WFSServices.createCapabilitiesDocument(version, NamespaceUtil.QNAME_ORBIT);
            
        Element mainElement = capabilities.getDocumentElement();
            
        // Add Service Identification element.
        WFSServices.addServiceIdentification(mainElement, version,
                this.configuration.serviceTitle, 
                this.configuration.serviceAbstract, 
                this.configuration.serviceKeywords, new Properties());
            
        // Add Service Provider element.
        Properties spMetaData = new Properties();
        // Provider fields that are not configured are left out of the metadata rather than written
        // empty.
        if(this.configuration.serviceProviderName != null){
            spMetaData.setProperty("ProviderName", this.configuration.serviceProviderName);
        }
        if(this.configuration.serviceProviderSite != null){
            spMetaData.setProperty("ProviderSite", this.configuration.serviceProviderSite);
        }
        WFSServices.addServiceProvider(mainElement, spMetaData);
        
        // Operations metadata.
        boolean transaction = Strings.equals(context,CONTEXT_WFST);
        // The transaction flag is true only for the wfst context, so only that context advertises
        // transactional operations; the two GML versions are the output formats offered.
        WFSServices.addOperationsMetadata(mainElement, requestReader, requestQuery, null, 
                version, this.wfsSetup,                  
                new WSCVersion[]{
                    GMLVersion.V311,
                    GMLVersion.V212,
                    }, transaction);
            
        // Filter capabilities.
        String[] fc_geometryOperands = new String[]{
            "gml:Point", "gml:MultiPoint", "gml:LineString", "gml:MultiLineString", "gml:Curve", "gml:MultiCurve",
            "gml:Box", "gml:Envelope"
        };
        // The geometry operands and the spatial, logical and comparison operators are the same for
        // every version; only the layout of the filter capabilities element differs.
        String[] fc_spatialOperators = new String[]{
            "BBOX", "Intersects", "DWithin"
        };
        String[] fc_logicalOperators = new String[]{
            "And", "Or", "Not"
        };
        String[] fc_comparisonOperators = new String[]{
            "PropertyIsLike",
            "PropertyIsEqualTo",
            "PropertyIsNotEqualTo",
            "PropertyIsLessThan",
            "PropertyIsGreaterThan",
            "PropertyIsLessThanOrEqualTo",
            "PropertyIsGreaterThanOrEqualTo"
        };
        // Versions before 2.0.0 get the older filter capabilities layout; 2.0.0 and later get the
        // newer one.
        if(version.before(WFSVersion.V200)){
            WFSServices.addFilterCapabilities110(mainElement, 
                    fc_geometryOperands,
                    fc_spatialOperators,
                    fc_logicalOperators,
                    fc_comparisonOperators, true);
        } else {
            WFSServices.addFilterCapabilities220(mainElement,
                    fc_geometryOperands,
                    fc_spatialOperators,
                    fc_logicalOperators,
                    fc_comparisonOperators, true);
        }
            
        // Add Feature Type List.
        Element featureTypeList = WFSServices.addFeatureTypeList(version, mainElement);
            
        // Add datasets as feature types.
        ArrayList<DataLayer> layers = new ArrayList<>();
        // The layer list depends on the context, so the wfs and wfst paths of the same publication
        // can list different layers.
        layers.addAll(publication.getLayers(context));
        Message.print("WFSService2", "Publication '"+publication.getName()+"' has "+layers.size()+" layers");
        
        // Waits with a 5.0 limit for the layers to finish loading; the result is only logged, and
        // layers still loading go on to the dataset lookup below.
        boolean loaded = DataPublication.waitWhileLoading(layers, 5.0);
        Message.print("WFSService2","Are all layers loaded? "+loaded);
        // In the transactional context only layers whose root file is editable remain. The loop
        // runs backwards so that removing an element does not shift the indexes still to be
        // visited.
        if(Strings.equals(context,CONTEXT_WFST)){
            // Remove non-editable datasets.
            for(int i = layers.size()-1; i >= 0; --i){
                if(!isEditable(layers.get(i).rootFile)){
                    layers.remove(i); // not editable                    
                }
            }
        }
        // From here on, feature types are built from datasets rather than layers.
        ArrayList<DataSet> datasets = DataPublication.getLayerDataSets(layers);
        Message.print("WFSService2", "Found "+datasets.size()+" datasets");
               
        
        // Check configured dataset mask.
        String[] dsMask = this.configuration.getDataSetMask();
        // The mask is applied only when the repository is an EOSRepository and the mask has
        // entries; it then hides every dataset that has no configuration entry.
        boolean useDataSetMask = false;
        if((repository instanceof EOSRepository)){
            useDataSetMask = (dsMask != null && dsMask.length > 0);
        }
        
        // Feature type names already added.
        List<String> typeInclusionList = new ArrayList<>();
        
        // All datasets.
        for(DataSet ds : datasets){

            // Avoid exceptions breaking the whole capabilities.
            try {

                // Each dataset is handled inside its own try block, so an exception for one
                // dataset is logged and the remaining datasets are still listed in the
                // capabilities.
                DataSetConfiguration dsConfig = this.configuration.findDataSet(ds.getDataSetName());
                // Check if the dataset is configured.
                if(useDataSetMask && dsConfig == null){
                    Message.printWarning("WFSService2", "Skipped dataset '"+ds.getDataSetName()+"' : it is masked by configuration.");
                    continue;
                }

                // CRS has to be defined for the dataset.
                String dataSetCRS;
                String dataSetCRSCode;
                // Only the horizontal component of the dataset CRS is used; a dataset whose code
                // is null or blank is skipped with a warning instead of being listed without a
                // CRS.
                if(!Strings.hasText(dataSetCRSCode = 
                        CRSUtil.getHorizontalComponentCode(
                        dataSetCRS = ds.getDataSetDescription().getCRS()))){
                    Message.printWarning("WFSService2", "Skipped dataset '"+ds.getDataSetName()+"' : it has no CRS.");
                    continue;
                }

                // All models are considered as feature types.
                ModelDefinition models[];
                // The array is kept so that the label step below can test how many models the
                // dataset has, including those skipped here.
                for(ModelDefinition md : models = ds.getModelDefinitions()){
                    if(md.getSpatialObjectType() == 3){
                        // Models of spatial object type 3 are not published as features.
                        continue;
                    }
                    // The feature name is built from the dataset name and the model id. The label
                    // is the dataset's user name, with " / " and the model's user name appended
                    // only when the dataset has more than one model, for example "Roads / Lines".
                    String userFeatureName = WFSServices.dataSetModelToFeatureType(ds.getDataSetName(), md.getId());
                    String userFeatureLabel = ds.getDataSetDescription().getUserName();
                    if(models.length > 1){
                        userFeatureLabel += " / " + md.getUserName();
                    }

                    // Available CRS identifiers.
                    String primaryCRS_SRS = "urn:ogc:def:crs:EPSG:6.9:" + dataSetCRSCode;
                    List<String> alternativeCRS_SRS = new ArrayList<>();

                    // Alternative CRS: all models can alter the CRS.
                    if(publication.getCRSList() != null){                
                        // Alternative SRS entries come first from the publication's CRS list and
                        // then from the configuration's list; each is reduced to its horizontal
                        // code, blank entries are skipped, and entries equal to the primary SRS,
                        // ignoring case, are left out.
                        for(String crs : publication.getCRSList()){
                            if(!Strings.hasText(crs)){
                                continue;
                            }

                            String crsSRS = "urn:ogc:def:crs:EPSG:6.9:" + CRSUtil.getHorizontalComponentCode(crs);
                            if(Strings.equalsIgnoreCase(primaryCRS_SRS, crsSRS)){
                                continue;
                            }
                            alternativeCRS_SRS.add(crsSRS);
                        }
                    }

                    if(configuration.crsList != null){
                        for(String crs : configuration.crsList){
                            if(!Strings.hasText(crs)){
                                continue;
                            }
                            String crsSRS = "urn:ogc:def:crs:EPSG:6.9:" + CRSUtil.getHorizontalComponentCode(crs);
                            if(!Strings.equalsIgnoreCase(primaryCRS_SRS, crsSRS)){
                                alternativeCRS_SRS.add(crsSRS);
                            }
                        }
                    }

                    // When two datasets give the same dataset name and model id, only the first
                    // one reached is listed and later ones are logged and skipped.
                    if(typeInclusionList.contains(userFeatureName)){
                        Message.print("WFSService2", "Not adding feature '"+userFeatureName+"': a feature with that name was already added.");
                        continue;
                    }
                    typeInclusionList.add(userFeatureName);

                    SpatialBounds bounds;
                    // Bounds are only reported when valid and not empty in 2D. The copy keeps the
                    // transform from acting on the object getModelBounds returned; otherwise null
                    // is passed and the feature type is listed without bounds.
                    if((bounds = ds.getModelBounds(md.getId())).isValid() && !bounds.isEmpty2D()){
                        bounds = bounds.copy();
                        // The comparison ignores case, so a dataset already in 4326 is reported
                        // unchanged and any other code is transformed to 4326 first.
                        if(!dataSetCRSCode.equalsIgnoreCase("4326")){
                            // Bounds are reported in WGS84 (4326).
                            bounds.transform(new CRSTransform(dataSetCRSCode,"4326"), false);                    
                        }
                    } else {
                        bounds = null;
                    }
                    Message.print("WFSService2", "WGS Bounds: "+bounds);

                    Message.print("WFSService2", "Adding feature '"+userFeatureName+"' (source CRS "+dataSetCRSCode+")");
                    WFSServices.addFeatureType(version, featureTypeList, NamespaceUtil.QNAME_ORBIT,
                            userFeatureName, userFeatureLabel, primaryCRS_SRS, 
                            alternativeCRS_SRS.toArray(new String[0]), bounds);
                }            
            } catch (Exception ex){
                Message.printError("WFSService2", ex, "Error adding dataset '"+ds.getDataSetName()+"' to capabilities.");
            }
        }
        return capabilities;
    }
    
    /**
     * Linear search for the first definition with the given id; a null array is treated as empty,
     * and null is returned when nothing matches.
     */
    private static ModelDefinition findModelDefinition(ModelDefinition[] mds, long id){
        int len = (mds == null)?0:mds.length;
        for(int i = 0; i < len; ++i){
            if(Numbers.equalsLong(mds[i].getId(), id)){
                return mds[i];
            }
        }
        return null;
    }
    
    /**
     * Builds a single description document for all requested names. Each name has its orbit prefix
     * removed, is split into a layer name and a model id, and is looked up in the publication; any
     * unknown name makes the whole request fail with InvalidParameterValue. processTransaction
     * also calls this method to get the schema of an inserted feature.
     */
    private Document describeFeatureTypes(DataPublication pub, String[] featureTypeNames) throws Exception {
        Document feature = WFSServices.createFeatureDescriptionDocument(NamespaceUtil.QNAME_ORBIT);
        for(String name : featureTypeNames){
            String featureTypeName = stripOrbitPrefix(name);
            
            // Split 'name' in dataSet (repository) 
            // and model (definition id inside dataset).
            Pair<String, Long> pair = WFSServices.featureTypeToDataSetModel(featureTypeName);
            String layerName = pair.getElement0();
            long modelId = pair.getElement1();
            
            // Get the dataset.
            DataLayer dataLayer = pub.findLayerByName(layerName);
            // The dataset is taken with peekDataSet without waiting for loading; a layer that
            // yields no dataset is reported the same way as an unknown feature type.
            DataSet dataSet = (dataLayer != null)?dataLayer.peekDataSet():null;
            
            ModelDefinition[] mds = (dataSet != null)?dataSet.getModelDefinitions():null;
            ModelDefinition md = findModelDefinition(mds, modelId);
            if(md == null){
                String err = "Feature type '"+featureTypeName+"' not found in request.";
                Message.printError("WFSService2", err);
                throw new WFSException("InvalidParameterValue", 
                        typeNameParameter.getName(), err);
            }

            // Complex feature support not implemented.
            AttributeSetDefinition primaryAS = null;
            // Only the first attribute set of the model is described; a model with none is
            // described with a null attribute set.
            if(md.getAttributeSetCount() > 0){
                primaryAS = md.getAttributeSet(0);
            }
            // Add it.
            WFSServices.addFeatureDescription(feature, NamespaceUtil.QNAME_ORBIT,
                featureTypeName, md.getSpatialObjectType(), primaryAS);
        }       
        return feature;
    }
    
    /**
     * Resolves a feature type to its dataset and model and reads the objects that match the BBOX
     * parameter and the filter, copying and transforming them into the target CRS when it differs.
     * The result bundles the dataset, the model, the objects and the target CRS and SRS. A
     * maxFeatures of zero or less means no limit; transactional callers pass 0 and require a
     * filter.
     */
    private GetObjectsResult fetchObjects(DataPublication publication, 
            WSCVersion version, HTTPQuery requestQuery, String typeName,
            Element filterElement, boolean filterRequired,
            String targetSRS, int maxFeatures) throws Exception {
        // A missing type name is reported as MissingParameterValue, whereas a name that cannot be
        // resolved is reported as InvalidParameterValue below.
        if(typeName == null){
            String err = "Missing parameter '"+typeNameParameter.getName()+"' in request.";
            Message.printError("WFSService2", err);
            throw new WFSException("MissingParameterValue", 
                    typeNameParameter.getName(), err);
        }
        Message.print("WFSService2", "Getting features '"+typeName+"'");

        // Split 'name' in dataSet (repository) 
        // and model (definition id inside dataset).
        String featureTypeName = stripOrbitPrefix(typeName);
        Pair<String, Long> pair = WFSServices.featureTypeToDataSetModel(featureTypeName);
        String layerName = pair.getElement0();
        long modelId = pair.getElement1();
        
        // Get the dataset.
        DataLayer dataLayer = publication.findLayerByName(layerName);
        DataSet dataSet = (dataLayer != null)?dataLayer.peekDataSet():null;
        if(dataSet == null){
            String err = "Feature type '"+featureTypeName+"' (dataset '"+layerName+"') not found";
            Message.printError("WFSService2", err);
            throw new WFSException("InvalidParameterValue", 
                    typeNameParameter.getName(), err);
        }
        
        String dataSetCRS1;
        String dataSetCRS1Code;
        // Unlike the capabilities builder, which skips datasets without a CRS, a request for such
        // a dataset fails with NoApplicableCode.
        if((dataSetCRS1Code = 
                CRSUtil.getHorizontalComponentCode(
                dataSetCRS1 = dataSet.getDataSetDescription().getCRS())
                ) == null){
            throw new WFSException("NoApplicableCode", null, 
                    "CRS for dataset '"+dataSet.getDataSetName()+"' is unknown: "+
                    dataSet.getDataSetDescription().getCRS());
        }
        
        // The target CRS is the one requested, or the one defined in the dataset.
        String targetCRS = dataSetCRS1Code, // defined by the dataset.
                targetSRS1 = "urn:ogc:def:crs:EPSG:6.9:" + dataSetCRS1Code; // defined by the dataset.
        String altCRS;
        // A requested SRS that parseOrbitCRS cannot read is not an error: the output silently
        // stays in the dataset CRS.
        if(targetSRS != null && (altCRS = CRSUtil.parseOrbitCRS(targetSRS)) != null){
            targetSRS1 = targetSRS;
            targetCRS = altCRS;
        }
        
        CRSTransform transform = null;
        // A transform is created only when the codes differ, ignoring case; a request in the
        // dataset's own CRS leaves transform null and the objects are returned as stored.
        if(!targetCRS.equalsIgnoreCase(dataSetCRS1Code)){
           transform = new CRSTransform(dataSetCRS1Code, targetCRS);
        }
        Message.print("WFSService2","The dataset CRS is '"+dataSetCRS1Code+"', the target CRS is '"+targetCRS+"'");
        
        // Check if the model exists inside the dataset.        
        ModelDefinition[] mds = dataSet.getModelDefinitions();
        ModelDefinition md = findModelDefinition(mds, modelId);
        if(md == null){
            String err = "Feature type '"+featureTypeName+"' (dataset '"+layerName+"') not found";
            Message.printError("WFSService2", err);
            throw new WFSException("InvalidParameterValue", 
                    typeNameParameter.getName(), err);
        }
        
        // Request the dataset data.
        SpatialBounds bounds = new SpatialBounds();

        // Parse filter.
        String[] bbox_values = requestQuery.getParameterValues(bboxParameter);
        SpatialBounds bbox_bounds = new SpatialBounds();
        
        // The BBOX needs at least four values; values that are not numbers become 0. Without a
        // fifth value the box is taken as 4326, and a fifth value that parseOrbitCRS cannot read
        // also leaves 4326.
        if(bbox_values != null && bbox_values.length >= 4){
            boolean bboxAxisSwap = false;
            boolean isAxisOrderReversed = false;
            double a = Numbers.getDouble(bbox_values[0], 0);
            double b = Numbers.getDouble(bbox_values[1], 0);
            double c = Numbers.getDouble(bbox_values[2], 0);
            double d = Numbers.getDouble(bbox_values[3], 0);
            String crs = "4326";
            if(bbox_values.length > 4){
                String calSRS = bbox_values[4];
                String altcrs;
                if((altcrs = CRSUtil.parseOrbitCRS(calSRS)) != null){
                    bboxAxisSwap = CRSUtil.isSRSNameAxisReversable(calSRS, crsPreferences);
                    isAxisOrderReversed = CRSUtil.isAxisOrderReversed(null, null, altcrs, crsPreferences);
                    // A CRS that parses but has no horizontal code is rejected as
                    // InvalidParameterValue on the bbox parameter.
                    if((crs = CRSUtil.getHorizontalComponentCode(altcrs)) == null){
                        throw new WFSException("InvalidParameterValue",
                            bboxParameter.getName(), "CRS unknown: " + altcrs);
                    }
                }
            }
            
            // Values are swapped only when both checks hold; then "52,4,53,5" is stored as the
            // corners (4,52) and (5,53), otherwise as (52,4) and (53,5).
            if(bboxAxisSwap && isAxisOrderReversed){
                // Reverses axis order.
                bbox_bounds.addXY(b,a);
                bbox_bounds.addXY(d,c);
            } else {
                // No axis order changes.
                bbox_bounds.addXY(a,b);
                bbox_bounds.addXY(c,d);
            }
            
            // The CRS of the BBOX or the CRS of the dataset.
            if(!crs.equals(dataSetCRS1Code)){
                bbox_bounds.transformCRS(crs, dataSetCRS1Code);
            } 
        }        
        
        // A null result is treated as no attribute or spatial filter. Update and Delete pass
        // filterRequired, so a transaction without a usable filter is rejected instead of acting
        // on every object of the type.
        ObjectFilter fr = FilterParser.parseFilter(dataSet, md, filterElement, bounds, dataSetCRS1Code, this.crsPreferences);
        if(filterRequired && fr == null){
            throw new WFSException("InvalidParameterValue", 
                        "Filter", "A filter is required.");
        }
        
        // If the filter gave no bounds, the BBOX is used, combined
        // with the filter.
        if(bounds.isInvalid() && bbox_bounds.isValid()){
            // The box becomes both the read extent and an area filter, so objects that the extent
            // read returns but that lie outside the box are dropped.
            bounds.set(bbox_bounds);
                        
            // Use an area filter for the BBOX.
            List<ObjectFilter> filters = new ArrayList<>();
            filters.add(new AreaFilter(bbox_bounds.getMinX(), bbox_bounds.getMinY(),
                    bbox_bounds.getMaxX(), bbox_bounds.getMaxY()));

            // Combined them, if needed.
            if(fr != null){
                filters.add(fr);
            }
            // 1: all filters must match.
            fr = new CombinedObjectFilter(1,
                    filters.toArray(new ObjectFilter[0]));
        }
        
        List<SpatialInformationObject> objects = new ArrayList<>();
        
        ViewDefinition viewCriteria;
        
        // Per-dataset rules are looked up by layer name. When the extent exceeds what the dataset
        // allows, an empty result is returned rather than an error, so GetFeature answers with an
        // empty collection and Update or Delete change nothing.
        DataSetConfiguration dsConfig = configuration.findDataSet(layerName);
        if(dsConfig != null){
            // Check if max-allowed bounds are respected.            
            if(!dsConfig.allowsBounds(bounds)){
                // Can't allow processing.
                Message.printError("WFSService2", "Filter exceeds maximum allowed request bounds.");
                GetObjectsResult or = new GetObjectsResult();
                or.dataSet = dataSet;
                or.model = md;
                or.objects = objects;
                or.targetCRS = targetCRS;
                or.targetSRS = targetSRS1;
                return or;
            }
        }
        
        Message.print("WFSService2","Reading features (bbox "+bounds+")");
        // The read extent is expressed in the dataset CRS, since both the filter bounds and the
        // BBOX were brought into that CRS above.
        viewCriteria = ViewDefinition.createForBounds(bounds, dataSetCRS1Code);
        
        // The model is read in blocks; when a filter exists, the iterator is wrapped so each block
        // only holds objects that pass the filter.
        ModelIterator mi = dataSet.getModel(md.getId(), viewCriteria, true, true, null);
        if(fr != null){
            mi = new FilteredModel(dataSet, mi, fr);
        }
        
        Model block;
        try {
        // The label lets the inner limit check leave both loops at once. With a limit of 10 and
        // blocks of 8 objects, the first block adds 8, the second stops after adding 2, and the
        // result holds exactly 10. The limit applies only when the configuration enables it and
        // maxFeatures is above zero.
        plop: while((block = mi.nextBlock())!= null){
            // Get all objects for inline iteration.
            for(int x = 0; x < block.getObjectCount(); ++x){
                SpatialInformationObject soi = block.getObject(x);
                
                // The object is copied before transforming, so the geometry read from the dataset
                // is not changed in place.
                if(transform != null){
                    soi = soi.copySpatial();
                    soi.transform(transform, false);
                }
                objects.add(soi);
                // If the maximum number of objects is reached, simply break
                // the loop of the filter objects.
                if(configuration.isMaxFeaturesEnabled && maxFeatures > 0
                        && objects.size() >= maxFeatures){
                    break plop;
                }
            }
            if(configuration.isMaxFeaturesEnabled && maxFeatures > 0
                    && objects.size() >= maxFeatures){
                break;
            }
        }
        Message.print("WFSService2", "Found "+objects.size()+" features");
        
        } finally {
            // The iterator is closed in every case, including when reading or transforming an
            // object throws.
            mi.close();
        }
        
        GetObjectsResult or = new GetObjectsResult();
        or.dataSet = dataSet;
        or.model = md;
        or.objects = objects;
        or.targetCRS = targetCRS;
        or.targetSRS = targetSRS1;
        return or;
    }
    
    /**
     * Build feature collection according to GetFeature request
     * @param publication Publication holding the feature type.
     * @param version Response version.
     * @param requestQuery Query for the request.
     * @param typeName Requested feature type.
     * @param filterElement Filter element, may be null.
     * @param targetSRS Requested SRS, may be null.
     * @param maxFeatures Maximum number of features.
     * @return Feature collection document.
     * @throws Exception 
     */
    private Document buildFeatureCollection(DataPublication publication, WSCVersion version, HTTPQuery requestQuery, String typeName,
                Element filterElement, String targetSRS, int maxFeatures) throws Exception {
        
        // Objects are read without a required filter, so a GetFeature with neither filter nor BBOX
        // reads the whole model up to the feature limit.
        GetObjectsResult or = fetchObjects(publication, null, requestQuery, typeName, filterElement, false, targetSRS, maxFeatures);
        
        // Get default attribute set for this model.
        List<AttributeSet> allSets = new ArrayList<>(); // parallel set to objects.
        AttributeSetDefinition aset;
        // Attribute rows are only collected when the model has a default attribute set; otherwise
        // the sets array is empty and a null set definition is passed to the document builder.
        if((aset = or.model.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID)) != null){
            for(SpatialInformationObject soi : or.objects){
                // allSets is filled in the same order as the objects, so index i in the sets array
                // belongs to index i in the objects array.
                allSets.add(soi.getAttributeSet(or.dataSet, or.model, aset));
            }
        }
        
        SpatialInformationObject[] objects = or.objects.toArray(new SpatialInformationObject[0]);
        AttributeSet[] sets = allSets.toArray(new AttributeSet[0]);
        
        // Build XML.
        String fTypeName = WFSServices.dataSetModelToFeatureType(
                or.dataSet.getDataSetName(), 
                or.model.getId());
        Message.printDebug("WFSService2", "Building XML for featuretype: '"+fTypeName+"'");

        // Features are always encoded as GML 3.1.1 with the "orbit" prefix, and the srsName is the
        // client's text when it was accepted, otherwise the dataset's URN.
        return WFSServices.createFeatureCollectionDocument(
                NamespaceUtil.QNAME_ORBIT.getNamespaceURI(),
                "orbit",
                fTypeName, version, GMLVersion.V311, or.model, aset, objects, sets, or.targetSRS, crsPreferences);
    }
    
    /**
     * Only the extension of the root file decides, ignoring case: "roads.ODB" is editable, while
     * "roads.shp" or a name without extension is not.
     */
    private static boolean isEditable(String rootFile) throws Exception {
        Message.print("WFSService2", "isEditable: "+ rootFile);
        return Strings.equalsIgnoreCase(FileSystem.getExtension(rootFile), "odb");
    }
    
    /**
     * Process a WFS-T transaction.
     * @param publication Publication holding the feature types.
     * @param version Response version.
     * @param requestQuery Query for the request.
     * @param transaction Transaction element.
     * @return Transaction result document.
     * @throws Exception 
     */
    private Document processTransaction(DataPublication publication, WSCVersion version, HTTPQuery requestQuery, Element transaction) throws Exception {
        // These lists feed the transaction summary document; they are cleared when the transaction
        // is rolled back.
        List<SpatialInformationObject> inserted = new ArrayList<>();
        List<SpatialInformationObject> updated = new ArrayList<>();
        List<SpatialInformationObject> other = new ArrayList<>();
        List<SpatialInformationObject> deleted = new ArrayList<>();
        
        /** Collection for applied changes: a pair with the 
         * dataset (on which the changes were applied) and the undo 
         * (a list of changes, that when applied to the dataset
         * will undo all modifications applied by the loop).
         */
        List<Pair<DataSet,DataSetChangeList>> changes_applied = new ArrayList<>();
        
        try {
            // Actions are processed in document order and each one is applied to its dataset
            // straight away rather than collected into one batch, which is why every applied
            // change is recorded for possible undo.
            Element[] actions = XMLUtil.getChildren(transaction, null);
            for(Element action : actions){
                String operation = XMLUtil.stripPrefix(XMLDocuments.getTagName(action));
                Message.print("WFSService2", "Processing '"+operation+"'");
                if(Strings.equals(operation, "Insert")){
                    // Get the featuretype.
                    for(Element insert : XMLUtil.getChildren(action, null)){
                        if(!Strings.equals(insert.getNamespaceURI(), NamespaceUtil.QNAME_ORBIT.getNamespaceURI())){
                            throw new WFSException("InvalidParameterValue", 
                                    "Transaction", 
                                    "Unsupported feature namespace, only features from '"+NamespaceUtil.QNAME_ORBIT.getNamespaceURI()+"' are supported.");
                        }
                        String featureName = XMLUtil.stripPrefix(XMLDocuments.getTagName(insert));
                        Message.print("WFSService2", "Inserting feature of type '"+featureName+"'");
                        
                        // Get the folder + featuretype.
                        Pair<String, Long> mp = WFSServices.featureTypeToDataSetModel(featureName);
                        String folderName = mp.getElement0();
                        long ftypeName = mp.getElement1();
                        
                        // Get the data set.
                        DataLayer dataLayer = publication.findLayerByName(folderName);
                        DataSet dataSet = (dataLayer != null)?dataLayer.peekDataSet():null;
                        String dataSetCRS = dataSet.getDataSetDescription().getCRS();
                        ModelDefinition model = dataSet.getModelDefinition(ftypeName);
                        // Insert checks editability only through the root file extension and does
                        // not wait for the layer to load.
                        if(!isEditable(dataLayer.rootFile)){
                            throw new WFSException("OptionNotSupported", 
                                    "featureType", 
                                    "The featureType '"+featureName+"' does not suport transactions or is not editable.");
                        }
                        
                        // Parse the operation into a SpatialObject.
                        WFSFeature feature = new WFSFeature(insert);
                        
                        // Get all attributes for this model.
                        String[] xfeaturesAll = new String[]{featureName};
                        // The feature type's own description is built to find which schema element
                        // holds the geometry and what its GML type is, which the feature parser
                        // needs.
                        Document elementDescr = describeFeatureTypes(publication, xfeaturesAll);
                        WFSFeatureDescription fd = new WFSFeatureDescription(null, elementDescr.getDocumentElement());
                        SchemaElement fte;
                        if((fte = fd.findElement(featureName)) == null){
                            throw new RuntimeException("WFSService2 : Unable to find element name '"+
                                    featureName+"' in "+fd.getElement());
                        }
                        // Get the spatial element of this feature.
                        SchemaElement spatialProperty = WFSDataSet.findSpatialElement(fd, fte);
                        String gmlType = XMLUtil.stripPrefix(spatialProperty.getType());

                        // Incoming geometry is parsed straight into the dataset's CRS and
                        // coordinate model, and axis reversal is allowed so that srsNames with a
                        // reversed axis order are read correctly.
                        GMLGeometryParserSettings gsettings = new GMLGeometryParserSettings();
                        gsettings.targetModel = model.getCoordinateModel();
                        gsettings.targetCRS = dataSetCRS;
                        gsettings.crsPreferences = crsPreferences;
                        gsettings.wmsVersion = null;
                        gsettings.axisReversalAllowed = true;
                        
                        SpatialInformationObject spatialObject =
                                WFSDataSet.parseFeature(feature, fd, gmlType, fte, model, 0, dataSetCRS, gsettings);
                        
                        if(!dataSet.canApplyChanges()){
                            throw new WFSException("NoApplicableCode",
                                    null, "Feature type '"+featureName+"' is not editable.");
                        }
                        
                        List<DataSetChange> clist = new ArrayList<>();
                        clist.add(new AddObject(ftypeName, spatialObject));
                        StatusList slist = new StatusList();
                        // Each inserted feature is applied on its own; the returned list contains
                        // the changes that reverse this insert.
                        DataSetChangeList cumulativeUndo = dataSet.applyChanges(DataSetChangeList.fromArray(clist.toArray(new DataSetChange[]{})), false, slist);
                        
                        // Listing status information (debug purposes).
                        for(int x = 0; x < slist.size(); ++x){
                            Message.print("WFSService2", "Status: "+slist.get(x).getDetail());
                        }
                        
                        // Save the changes for undoing.
                        changes_applied.add(new Pair(dataSet, cumulativeUndo));

                        // Find the undo change: RemoveObject oid 
                        RemoveObject ro = null;
                        // The reverse of an add is a removal, and that removal carries the id the
                        // dataset assigned; if several removals are present, the last one found is
                        // used.
                        for(int k = 0; k < cumulativeUndo.size(); ++k){
                            if(cumulativeUndo.get(k) instanceof RemoveObject){
                                ro = (RemoveObject) cumulativeUndo.get(k);
                            } 
                        }

                        // The object inserted has a new unique oid.
                        if(ro != null){
                            // The inserted object takes the assigned id so the transaction summary
                            // reports the id that was actually stored.
                            spatialObject.setObjectId(ro.getObjectId());
                        }

                        inserted.add(spatialObject);
                    }
                } else if(Strings.equals(operation, "Update")){
                    String featureName;
                    // The type name's prefix is resolved through the action element; when that
                    // lookup gives null and the prefix is literally "orbit", the orbit namespace
                    // URI is assumed, and any other result that is not the orbit URI rejects the
                    // action.
                    String prefix = XMLUtil.getPrefix(featureName = XMLUtil.getAttribute(action, "typeName", null));
                    String ns;
                    if((ns = action.lookupPrefix(prefix)) == null && Strings.equals(prefix, "orbit")){
                        // In case the correspondance of prefix/namespace is not possible.
                        ns = NamespaceUtil.QNAME_ORBIT.getNamespaceURI();
                    }
        
                    if(!Strings.equals(ns, NamespaceUtil.QNAME_ORBIT.getNamespaceURI())){
                        throw new WFSException("InvalidParameterValue", 
                                "Transaction", 
                                "Unsupported feature namespace, only features from '"+NamespaceUtil.QNAME_ORBIT.getNamespaceURI()+"' are supported.");
                    }
                    featureName = XMLUtil.stripPrefix(featureName);

                    String folderName;
                    long ftypeName;
                    
                    Pair<String, Long> mp = WFSServices.featureTypeToDataSetModel(featureName);
                    folderName = mp.getElement0();
                    ftypeName = mp.getElement1();
                    
                    DataLayer dataLayer = publication.findLayerByName(folderName);
                    
                    // Wait until the layer is loaded.
                    if(!DataPublication.waitWhileLoading(Arrays.asList(dataLayer), 5.0)){
                        throw new WFSException("OptionNotSupported", 
                                "featureType", 
                                "The featureType '"+featureName+"' is not yet available to use.");
                    }
                    
                    if(!isEditable(dataLayer.rootFile)){
                        throw new WFSException("OptionNotSupported", 
                                "featureType", 
                                "The featureType '"+featureName+"' does not suport transactions or is not editable.");
                    }

                    Message.print("WFSService2", "Updating feature of type '"+featureName+"'");
                    
                    List<DataSetChange> changelist = new ArrayList<>();
                    
                    // The target objects are found with the action's Filter, which is required; no
                    // SRS is passed, so objects and the geometries parsed below are in the dataset
                    // CRS, and a limit of 0 means every matching object is updated.
                    GetObjectsResult or = fetchObjects(publication, null, requestQuery, featureName, XMLUtil.getChild(action, "Filter"), true, null, 0);
                    
                    Message.print("WFSService2", "Updating "+or.objects.size()+" objects.");
                    
                    // Now we have 1..N objects to update, so build
                    // operations with it.
                    AttributeSetDefinition aset = or.model.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
                    // Changes for every matched object and every Property are collected into one
                    // list that is applied in a single call after the loop.
                    for(SpatialInformationObject srcObject : or.objects){
                        // For each PROPERTY change: create (aggregate) DataSetChange
                        Element[] xpropertys = XMLUtil.getChildren(action, "Property");
                        
                        for(Element property : xpropertys){
                            String propertyName;
                            // The property name comes from Name or, when absent, from
                            // ValueReference, and its prefix is removed before matching.
                            if((propertyName = XMLUtil.getChildValue(property, "Name")) == null){
                                propertyName = XMLUtil.getChildValue(property, "ValueReference");
                            }
                            propertyName = XMLUtil.stripPrefix(propertyName);
                            Element value = XMLUtil.getChild(property, "Value");
                                
                            // The property named "location" is taken as the geometry; a default
                            // attribute with the same name would also receive an attribute update,
                            // since the attribute check below runs for every property.
                            if(Strings.equals(propertyName, "location")){ // this element is the geometry
                                // Get value 'Node', parse the spatialobject geometry, save it.
                                ArrayList<SpatialObject> tgeoms = new ArrayList<>();
                                
                                GMLGeometryParserSettings gpparams = new GMLGeometryParserSettings();
                                gpparams.targetCRS = or.targetCRS;
                                gpparams.crsPreferences = crsPreferences;
                                gpparams.targetModel = or.model.getCoordinateModel();
                                
                                // Only the first child element of Value is parsed, and only the
                                // first geometry produced is used; producing none fails the
                                // update.
                                GMLGeometryParser.parseSpatialObject(or.targetCRS, XMLUtil.getChildren(value, null)[0], tgeoms, gpparams);
                                
                                if(tgeoms.size() == 0){
                                    throw new WFSException("NoApplicableCode", 
                                            null, "Failed to parse spatial object for transaction update.");
                                }
                                
                                changelist.add(new UpdateSpatialObject(
                                        or.model.getId(), srcObject.getObjectId(), tgeoms.get(0)));
                                
                            }
                            AttributeDefinition alpha;
                            // Properties that name neither the geometry nor an attribute of the
                            // default set produce no change and are not reported.
                            if(aset != null && (alpha = aset.find(propertyName)) != null){
                                changelist.add(new UpdateAttributeRowValue(or.model.getId(), srcObject.getObjectId(),
                                    aset.getName(),
                                    alpha.getName(), aset.getId(),
                                    alpha.valueFromString(XMLUtil.getValue(value, null))));
                            }
                        }
                        updated.add(srcObject);
                    }

                    // Apply changes and report status message.
                    StatusList slist = new StatusList();
                    // The whole update is applied in one call and its single undo list is recorded
                    // with the dataset.
                    DataSetChangeList cumulativeUndo = or.dataSet.applyChanges(DataSetChangeList.fromArray(changelist.toArray(new DataSetChange[]{})), false, slist);
                    // Listing status information (debug purposes).
                    for(int xin = 0; xin < slist.size(); ++xin){
                        Message.print("WFSService2", "Status: "+slist.get(xin).getDetail());
                    }
                
                    // Save the changes for undoing.
                    changes_applied.add(new Pair(or.dataSet, cumulativeUndo));

                } else if (Strings.equals(operation, "Delete")){
                    String featureName;
                    // Delete resolves and checks the type name prefix the same way as Update.
                    String prefix = XMLUtil.getPrefix(featureName = XMLUtil.getAttribute(action, "typeName", null));
                    String ns;
                    if((ns = action.lookupPrefix(prefix)) == null && Strings.equals(prefix, "orbit")){
                        // In case the correspondance of prefix/namespace is not possible.
                        ns = NamespaceUtil.QNAME_ORBIT.getNamespaceURI();
                    }
        
                    if(!Strings.equals(ns, NamespaceUtil.QNAME_ORBIT.getNamespaceURI())){
                        throw new WFSException("InvalidParameterValue", 
                                "Transaction", 
                                "Unsupported feature namespace, only features from '"+NamespaceUtil.QNAME_ORBIT.getNamespaceURI()+"' are supported.");
                    }
                    featureName = XMLUtil.stripPrefix(featureName);
                    String folderName;
                    long ftypeName;
                    
                    Pair<String, Long> mp = WFSServices.featureTypeToDataSetModel(featureName);
                    folderName = mp.getElement0();
                    ftypeName = mp.getElement1();
                    
                    // Get the dataset for editing purposes.
                    DataLayer dataLayer = publication.findLayerByName(folderName);
                    DataSet dataSet;
                    dataSet = (dataLayer != null)?dataLayer.peekDataSet():null;
                    if(!isEditable(dataLayer.rootFile)){
                        throw new WFSException("OptionNotSupported", 
                                "featureType", 
                                "The featureType '"+featureName+"' does not suport transactions or is not editable.");
                    }

                    Message.print("WFSService2", "Deleting feature of type '"+featureName+"'");
                    
                    List<DataSetChange> changelist = new ArrayList<>();
                    
                    // Objects to delete are found with the required Filter; a limit of 0 means
                    // every matching object is removed.
                    GetObjectsResult or = fetchObjects(publication, null, requestQuery, featureName, XMLUtil.getChild(action, "Filter"), true, null, 0);
                    
                    Message.print("WFSService2", "Deleting "+or.objects.size()+" objects.");
                    
                    // Now we have 1..N objects to delete, so build
                    // operations with it.
                    for(SpatialInformationObject srcObject : or.objects){
                        // One removal per object, all applied together in a single call below.
                        changelist.add(new RemoveObject(or.model.getId(), srcObject.getObjectId()));
                        deleted.add(srcObject);
                    }

                    // Apply changes and report status message.
                    StatusList slist = new StatusList();
                    DataSetChangeList cumulativeUndo = or.dataSet.applyChanges(DataSetChangeList.fromArray(changelist.toArray(new DataSetChange[]{})), false, slist);
                    // Listing status information (debug purposes).
                    for(int j = 0; j < slist.size(); ++j){
                        Message.print("WFSService2", "Status: "+slist.get(j).getDetail());
                    }
                    
                    // Save the changes for undoing.
                    changes_applied.add(new Pair(or.dataSet, cumulativeUndo));
                    
                } else {
                    // An action other than Insert, Update or Delete fails the whole transaction
                    // and triggers the rollback below.
                    throw new Exception("Encountered an un-supported operation: "+operation);
                }
            }
        } catch (Exception ex){
            // Any failure, including a WFSException raised while validating an action, leads to
            // rollback and is then replaced by a generic OperationProcessingFailed report, so the
            // original detail reaches only the log.
            Message.printError("WFSService2", ex, "Error while running transaction.");

            // Here, all changes should be undone.
            try {
                // When nothing had been applied yet, only the result lists are cleared.
                if(changes_applied.size() > 0){
                
                    Message.printError("WFSService2", ex, "Tryingo to undo...");
                    
                    // Apply the undo lists in reverse order.
                    for(int i = changes_applied.size()-1; i >= 0; --i){
                        DataSet dataSet = changes_applied.get(i).getElement0();
                        DataSetChangeList changes = changes_applied.get(i).getElement1();
                        
                        StatusList slist = new StatusList();
                        dataSet.applyChanges(changes, false, slist);
                        // Listing status information (debug purposes).
                        for(int j = 0; j < slist.size(); ++j){
                            Message.print("WFSService2", "Status: "+slist.get(j).getDetail());
                        }
                    }
                    
                    Message.printError("WFSService2", ex, "Operation was undone.");
                }
                                
                // All objects should be undone or considered as not 
                // modified. Clearing of this lists will allow this 
                // result.
                inserted.clear();
                // After rollback no objects are reported as changed; the clearing also happens
                // when nothing had been applied.
                updated.clear();
                other.clear();
                deleted.clear();
            } catch (Exception eex){
                // A failing undo is logged, and the request still ends with
                // OperationProcessingFailed below.
                Message.printError("WFSService2", eex, "Undo failed.");
            }
            
            throw new WFSException("OperationProcessingFailed", null, "Error processing request.");
        }
        
        // Return transaction result:
        return WFSServices.createTransactionResultDocument(version, true, 
                inserted, updated, other, deleted);
    }
    
    /**
     * Takes the publication and context from the path, lets the repository authorize and supply
     * the publication, builds a response document for the request, and sends it buffered with a
     * Content-Length header. WFS errors become OGC exception reports, other errors become status
     * 500, and unsupported requests become status 400.
     */
    @Override
    public final void processRequest(RequestHeaderReader requestReader, HTTPQuery requestQuery, String requestName, InputStream input, OutputStream output) throws Exception {        

        String publicationName = null;
        Matcher m;
        if((m = publicationPattern.matcher(requestQuery.getPrefix())).matches()){
            // The publication name is URI-decoded, so "my%20pub" becomes "my pub"; for requests
            // accepted through the URL prefix alone the name stays null.
            publicationName = Strings.decodeURIComponent(m.group(1));
        }
        String functionFolder = publicationName;
            
        // Context.
        String context = null;
        m = publicationPattern.matcher(requestQuery.getPrefix());
        if(m.matches()){
            // Only wfs and wfst set a context; the path form ending in "ogc", and any path outside
            // the pattern, leave it null.
            if(Strings.equalsIgnoreCase(m.group(2), CONTEXT_WFS)){
                context = CONTEXT_WFS;
            } else if(Strings.equalsIgnoreCase(m.group(2), CONTEXT_WFST)){
                context = CONTEXT_WFST;
            } else {
                context = null;
            }
        }
            
        // Transaction requests are served only in the wfst context.
        boolean transactional = Strings.equals(context, CONTEXT_WFST);

        // Use the repository to check authentication and get the publication.
        MInteger auth_status = new MInteger(0);
        MString auth_errorMessage = new MString(null);
        // The repository reports authorization through the mutable status; any non-zero value
        // answers with a Basic authentication challenge and no further processing.
        DataPublication pub = repository.getPublicationForHttpRequest(context, functionFolder, requestQuery, requestReader, requestName, auth_status, auth_errorMessage);
        
        // Check status.
        if(auth_status.get() != 0){
            Message.printError("WFSService2", "ERROR: "+auth_errorMessage.get());
            HTTPProtocolHandler.returnUnauthorizedBasicAuthentication(output, getName() + " Service");
            return;
        }
        
        Document dResponse = null;
        
        // If the real request was enough, this is the preferred version
        // to wrap the response with.
        WSCVersion requestVersion = defaultVersion;
            
        try {
            // For GET, the version parameter overrides the default only when it is supported; an
            // unsupported or missing value keeps the default.
            if(requestReader.getRequestMethod().equals("GET")){
                WSCVersion v;
                if((v = WFSVersion.parseSupported(requestQuery.getParameterValue(versionParameter))) != null){
                    requestVersion = v;
                    Message.print("WFSService2", "Request version: "+requestVersion);
                }
                
                if(requestName.equalsIgnoreCase("GetCapabilities")){
                
                    dResponse = buildCapabilities(context, pub, requestVersion, requestReader, requestQuery);
                    
                } else if(requestName.equalsIgnoreCase("DescribeFeatureType")){

                    // Several type names may be requested at once; none at all is a
                    // MissingParameterValue.
                    String[] xfeatures = requestQuery.getParameterValues(typeNameParameter);
                    if(xfeatures == null || xfeatures.length == 0){
                        String err = "Missing parameter '"+typeNameParameter.getName()+"' in request "+requestQuery;
                        Message.printError("WFSService2", err);
                        throw new WFSException("MissingParameterValue", 
                                typeNameParameter.getName(), err);
                    }
                    
                    dResponse = describeFeatureTypes(pub, xfeatures);
                    
                } else if(requestName.equalsIgnoreCase("GetFeature")){

                    Element xfilter = null;
                    String afilter;
                    // The filter parameter carries the filter as XML text, which is parsed into
                    // its own document.
                    if((afilter = requestQuery.getParameterValue(filterParameter)) != null){
                        xfilter = XMLUtil.readDocumentText(afilter).getDocumentElement();
                    }
                
                    String targetSRS = requestQuery.getParameterValue(srsNameParameter);
                    String typeName = requestQuery.getParameterValue(typeNameParameter);
                    // The GET limit is the maxfeatures parameter, or the configured default when
                    // it is missing or not a number; unlike the POST form it is not capped by the
                    // default.
                    int maxFeat = Numbers.getInteger(requestQuery.getParameterValue(maxFeaturesParameter), this.configuration.defaultMaxFeatures);
                    
                    // Get the base url.
                    MutableURL baseURL = new MutableURL((requestReader.isSecureServer()?"https":"http")+"://"+
                            requestReader.getFieldValue("Host")+requestQuery.getURI());
                
                    dResponse = buildFeatureCollection(pub, requestVersion, requestQuery, typeName, xfilter, targetSRS, maxFeat);
                    
                } else {
                    Message.print("WFSService2", "Invalid WFS request '"+requestName+"'");
                    HTTPProtocolHandler.returnStatusCode(output, 400);
                    return;
                }
            }
            // For POST the body's root element names the operation and its version attribute, when
            // supported, sets the response version.
            if(requestReader.getRequestMethod().equals("POST")){
                // The root element is the operation, with a version attribute.
                MInteger status = new MInteger(0);
                Document requestDoc = getPostedXMLDocument(requestReader, input, status);
                // A non-zero status from reading the body, such as 411 for a missing
                // Content-Length, is returned as the HTTP status.
                if(status.get() != 0){
                    // Has error.
                    Message.print("WFSService2", "Error "+status.get()+" while processing WFS request");
                    HTTPProtocolHandler.returnStatusCode(output,  status.get());
                    return;
                }
                String operation = XMLUtil.stripPrefix(requestDoc.getFirstChild().getNodeName());
                String featureTypeVersion = XMLUtil.getAttribute((Element)requestDoc.getFirstChild(), "version", null);
                
                // Print document.
                try {
                    StringBufferOutputStream sos = new StringBufferOutputStream();
                    XMLDocuments.writeDocument(requestDoc, sos, true);
                    sos.close();
                    Message.printDebug("WFSService2", "Post data: "+sos.getStringBuffer().toString());

                } catch (Exception ex){
                    Message.printError("WFSService2", ex, "Error parsing post request.");
                }

                // Affects all POST-related requests.
                WSCVersion v;
                if((v = WFSVersion.parseSupported(featureTypeVersion)) != null){
                    requestVersion = v;
                    Message.print("WFSService2", "Request version: "+requestVersion);
                }

                if(operation.equalsIgnoreCase("GetCapabilities")){
                    dResponse = buildCapabilitiesFromXml(context, pub, requestVersion, requestReader, requestQuery, requestDoc.getDocumentElement());
                    
                } else if(operation.equalsIgnoreCase("GetFeature")){
                    Element root = requestDoc.getDocumentElement();
                    
                    // <Query> elements.
                    Element xquery = XMLUtil.getChild(root, "Query");
                    String typeNameStr = null;
                    
                    // Versions before 2.0.0 read the type from typeName; 2.0.0 and later read
                    // typeNames, which may list space-separated names, and more than one name is
                    // rejected. Only the first Query element is used.
                    if(requestVersion.before(WFSVersion.V200)){
                        // Pre-2.0.
                        if((typeNameStr = XMLUtil.getAttribute(xquery, "typeName", null)) == null){
                            throw new WFSException("MissingParameterValue", "typeName", null);
                        } 
                    } else {
                        // 2.0+
                        if((typeNameStr = XMLUtil.getAttribute(xquery, "typeNames", null)) == null){
                            throw new WFSException("MissingParameterValue", "typeNames", null);
                        } else {
                            String[] tn = Strings.split(typeNameStr, " ");
                            if(tn.length > 1){
                                throw new WFSException("InvalidParameterValue", 
                                        "typeNames", "Only one type is allowed, joining is not supported.");
                            }
                        }
                    }
                    
                    // maxFeatures, *.
                    int maxFeatures = this.configuration.defaultMaxFeatures;
                    String str_maxFeatures;
                    if((str_maxFeatures = XMLUtil.getAttribute(root, "maxFeatures", null)) != null){
                        maxFeatures = Math.min(Numbers.getInteger(str_maxFeatures, maxFeatures), maxFeatures);
                    }
                    if((str_maxFeatures = XMLUtil.getAttribute(xquery, "maxFeatures", null)) != null){
                        maxFeatures = Math.min(Numbers.getInteger(str_maxFeatures, maxFeatures), maxFeatures);
                    }
                    String targetSRS;
                    // The Query's srsName wins; the URL srsname parameter is used only when the
                    // Query has none.
                    if((targetSRS = XMLUtil.getAttribute(xquery, "srsName", null)) == null){
                        targetSRS = requestQuery.getParameterValue(srsNameParameter);
                    }
                    Element xfilter = XMLUtil.getChild(xquery, "Filter");
                    new MutableURL((requestReader.isSecureServer()?"https":"http")+"://"+
                            requestReader.getFieldValue("Host")+requestQuery.getURI());
                    
                    dResponse = buildFeatureCollection(pub, requestVersion, requestQuery, typeNameStr, xfilter, targetSRS, maxFeatures);
                    
                } else if (operation.equalsIgnoreCase("DescribeFeatureType")){
                    Element root = requestDoc.getDocumentElement();
                    // TypeName can have more than one values.
                    String[] typeNames = XMLUtil.getChildValues(root,"TypeName");
                    if(typeNames == null || typeNames.length == 0){
                        String err = "Missing parameter '"+typeNameParameter.getName()+"' in request "+requestQuery;
                        Message.printError("WFSService2", err);
                        throw new WFSException("MissingParameterValue", 
                                typeNameParameter.getName(), err);
                    }
                    
                    dResponse = describeFeatureTypes(pub, typeNames);
                }

                // A Transaction posted in the plain wfs context gets no response document and
                // falls through to status 400 below.
                if(transactional && operation.equalsIgnoreCase("Transaction")){
                    dResponse = processTransaction(pub, requestVersion, requestQuery, requestDoc.getDocumentElement());
                }

                // Any POST operation that produced no document, whether unknown or not allowed in
                // this context, is answered with status 400.
                if(dResponse == null){
                    Message.print("WFSService2", "Unsupported WFS POST request '"+operation+"'.");
                    HTTPProtocolHandler.returnStatusCode(output, 400);
                    return;
                }
            } // POST
        } catch (Exception ex){
            // WFS exceptions are reported as an OGC exception document in the version chosen so
            // far; any other exception becomes a bare 500 status.
            if(ex instanceof WFSException){
                Message.printError("WFSService2", ex, "A WFS exception occured.");
                WFSServices.sendException(requestVersion, output, (WFSException)ex);
                return;
            }
            Message.printError("WFSService2", ex, "Internal error while processing wfs request.");
            HTTPProtocolHandler.returnStatusCode(output, 500);
            return;
        }
        
        XMLDocuments.printNode(dResponse);
        // wrap response
        BufferOutputStream buffer_response = new BufferOutputStream(4096);
        
        if(dResponse != null){
            XMLDocuments.writeDocument(dResponse, buffer_response, false);
        }
        
        String content_type = "text/xml";
        byte[] buff = buffer_response.getBuffer();
        int buff_len = buffer_response.getSize();
        // Send results.
        String server = "Internet Orbit Server";
        String date = HTTPMessage.getHTTPDate();
        int contentLen = buff_len;
        String contentType = content_type;
        
        // Responses are marked no-store so clients do not cache feature data that transactions can
        // change; the default CORS headers are added before the other header lines.
        String cacheControl = "no-store";
            
        ResponseHeaderWriter rh;
        CORSUtil.addDefaultHeaders(rh = new ResponseHeaderWriter(HTTPVersion.V1_1, 200));
        rh.addHeaderLine("Server", server);
        rh.addHeaderLine("Date", date);
        rh.addHeaderLine("Content-Length", ""+contentLen);
        rh.addHeaderLine("Content-Type", contentType);
        rh.addHeaderLine("Cache-Control", cacheControl);
        rh.write(output);
        Message.print("WFSService2", "Sending WFS response ("+buff_len+" bytes)");
        output.write(buff, 0, buff_len);
    }

    /**
     * Returns new-style name (without orbit prefix).
     * @param name Feature type name.
     * @return Name without the orbit prefix.
     */
    private static String stripOrbitPrefix(String name){
        // Removes the orbit QName's local part and the single following separator, but only when
        // the name starts with it, is longer than local part plus separator, and the next
        // character is not a letter or digit. With a five-letter local part, "xxxxx:roads" becomes
        // "roads", while "xxxxxroads" and "xxxxx:" are returned unchanged.
        int pos;
        int len = NamespaceUtil.QNAME_ORBIT.getLocalPart().length();
        if((pos = name.indexOf(NamespaceUtil.QNAME_ORBIT.getLocalPart())) == 0
                && name.length() > len + 1 && !Character.isLetterOrDigit(name.charAt(len))){
            // starts with.
            return name.substring(NamespaceUtil.QNAME_ORBIT.getLocalPart().length() + 1);
        } else {
            return name;
        }
    }
        
    /**
     * Read and parse XML document from stream to DOM document 
     * (namespace aware).
     * @param requestReader Reader for the request headers.
     * @param input Request body stream.
     * @param errorCode Reference of an integer.
     * @return Parsed document, or null when the content length is missing.
     */
    public static Document getPostedXMLDocument(RequestHeaderReader requestReader, InputStream input, MInteger errorCode) throws Exception {
        // A missing, zero or non-numeric Content-Length sets 411 and returns null without reading
        // the body.
        int contentLen = Numbers.getInteger(requestReader.getFieldValue("Content-Length"), 0);
        if(contentLen == 0){
            Message.print("WFSService2", "Missing header value 'Content-Length'");
            errorCode.set(411);
            return null;
        }
            
        // read POST data ..
        StringBufferOutputStream sos = new StringBufferOutputStream();
        int currenti;
        // Reads at most Content-Length bytes, one at a time; if the stream ends early, the bytes
        // received so far are parsed.
        for(currenti = contentLen; currenti > 0; --currenti){
            int b = input.read();
            if(b < 0){
                // End of stream reached before Content-Length bytes.
                break;
            }
            sos.write(b);
        }
        // Parse input.
        Document d = XMLDocuments.readDocumentNamespaceAware(new ByteArrayInputStream(sos.getStringBuffer().toString().getBytes()));
        sos.close();
        return d;
    }
}
