package com.torvibex.orbitx.ogc_wms.v1_1_0;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.ogc_wms.config.ServiceConfiguration;
import com.torvibex.orbitx.server.publics.IOrbitServer;
import com.torvibex.plugin.wms.orbit.WMSServices;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.http.MutableURL;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.network.I_ServiceContainer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Get capabilities operation for orbit WebMapServer services.
 */
public class GetCapabilities extends AbstractService {
    /** Container of the service. */
    private I_ServiceContainer serviceContainer;

    /** The orbit server. */
    private IOrbitServer server;

    /** List of datasets (mask) to describe in the wms service. */
    private String[] dataSetMask;

    /** The wms server configuration. */
    private ServiceConfiguration configuration;


    /**
     * Creats a new instance of GetCapabilities.
     * @param name The name of the service.
     * @param serviceContainer The container of the service.
     * @param server The orbit server.
     * @param configuration The configuration of the wms server.
     */
    public GetCapabilities(
        String name,
        I_ServiceContainer serviceContainer,
        IOrbitServer server,
        ServiceConfiguration configuration) 
    {
        super(name, serviceContainer);
        this.serviceContainer = serviceContainer;
        this.server = server;
        this.configuration = configuration;
        // configuration must not be null. The dataset mask is read once, here.
        this.dataSetMask = configuration.getDataSetMask();
    }

    
    /** Builds the capabilities document of the wms service. */
    private Document buildCapabilities(
        Login login, RequestHeaderReader reader, HTTPQuery query) 
        throws Exception 
    {
        Document document;
        Element capabilitiesElement;
        Element capabilityElement;
        Element requestElement;
        String onlineResource;
        List<String> crs;
        List<Pair<String, SpatialBounds>> dataSetBounds;
        MutableURL url;
        SpatialBounds extent;
        DataSet[] dataSets;
        DataSetGroup context;
        
        document = XMLDocuments.newDocument();

        // Create a capabilities element
        capabilitiesElement = 
            WMSServices.addWMSCapabilities(document, "1.1.1");

        // Add service element
        WMSServices.addServiceIdentification(capabilitiesElement, 
            this.configuration.serviceTitle,
            this.configuration.serviceAbstract, 
            this.configuration.serviceKeywords, new Properties());

        // Get online resource uri
        url = new MutableURL(
            ((reader.isSecureServer()) ? "https" : "http") +
            "://" + reader.getFieldValue("Host") + query.getURI());
        url.clearQuery();
        url.setFragment(null);
        url.setQueryParameter("Service", "WMS");
        onlineResource = url.toString();

        // Add the capability element
        capabilityElement = WMSServices.addCapability(capabilitiesElement);
        requestElement = WMSServices.addCapabilityRequest(capabilityElement);

        // Add request and exception to the capability
        WMSServices.addRequestGetCapabilties(requestElement, onlineResource);
        WMSServices.addRequestGetMap(requestElement, onlineResource);
        WMSServices.addRequestGetLegend(requestElement, onlineResource);
        WMSServices.addCapabilityExceptions(capabilityElement);

        // List datasets in the wms server
        context = server.openContext(login.getLoginId(), this.dataSetMask, 
            false, "WMS Capabilities");
        // Paired with closeContext in the finally block below, which also runs on an exception.
        try {
            dataSets = context.listDataSets();

            // Get root layer information
            extent = WMSServices.findExtent(dataSets, "4326");
            // The root extent is computed for CRS code "4326". The shared CRS list gets the configured
            // codes appended without duplicates.
            crs = WMSServices.findSharedCRSList(dataSets);

            if(configuration.crsList!=null)
            {
                for(String s:configuration.crsList){
                    if(!crs.contains(s)) crs.add(s);
                }
            }

            // Add root layer of the datasets
            Element rootLayer = WMSServices.addLayer(capabilityElement, null,
                    configuration.serviceRootLayerTitle, null, crs, extent, null);

            // Add layer information of each dataset
            dataSetBounds=new ArrayList<Pair<String, SpatialBounds>>();
            for(DataSet dataSet:dataSets) {
                try {
                    DataSetDescription description;
                    SpatialBounds sourceBounds;
                    SpatialBounds bounds;
                    String crsCode;

                    dataSetBounds.clear();
                    // The same list objects are reused and cleared for each dataset, after the root
                    // layer has already been added with crs.
                    crs.clear();

                    // Get description
                    description = dataSet.getDataSetDescription();

                    // Get the crs
                    crsCode = description.getCRS();
                    if(crsCode == null) {
                        Message.print("GetCapabilities", "Dataset '" + dataSet.getDataSetName() +
                            "' has no CRS");
                        // A dataset without a CRS is left out of the capabilities entirely.
                        continue;
                    }

                    // Get the bounds of the dataset
                    sourceBounds = dataSet.getBounds();
                    if(sourceBounds.isInvalid()) {
                        // Invalid bounds fall back to the full WGS84 bounds.
                        bounds = WMSServices.MAX_WGS84_BOUNDS;
                        Message.print("GetCapabilities", "Dataset '" + dataSet.getDataSetName() +
                            "' has no valid bounds, using wgs84 bounds.");
                    }
                    else {
                        bounds = sourceBounds.copy();
                        // Copied so the transform to "4326" leaves the dataset's own bounds unchanged.
                        bounds.transform(new CRSTransform(crsCode, "4326"), false);
                    }

                    // Get the crs of the dataset
                    dataSetBounds.add(new Pair<String, SpatialBounds>(
                            crsCode, dataSet.getBounds()));
                    // The dataset's native CRS comes first, paired with its untransformed bounds.
                    crs.add(crsCode);
                    if(configuration.crsList!=null)
                    {
                        for(String s: configuration.crsList){
                            if(!crs.contains(s)){
                                crs.add(s);
                                // "4326" needs no extra bounds entry, because the layer's bounds are
                                // already in that CRS.
                                if(!s.equals("4326")){
                                    SpatialBounds crsBounds = sourceBounds.copy();
                                    crsBounds.transform(new CRSTransform(crsCode,s), false);
                                    dataSetBounds.add(new Pair<String, SpatialBounds>(s, crsBounds));
                                }
                            }
                        }
                    }


                    Message.print("GetCapabilities",
                        "Adding layer '" + dataSet.getDataSetName() +
                        "' (source CRS " + crsCode + ")");

                    // Add a layer information in the capabilities
                    String abstractLayer = null;
                    // The abstract stays null when the dataset is not listed in the configuration.
                    if(configuration.findDataSet(dataSet.getDataSetName())!=null) abstractLayer = configuration.findDataSet(dataSet.getDataSetName()).abstractText;

                    WMSServices.addLayer(
                        rootLayer, dataSet.getDataSetName(), 
                        description.getUserName(),
                        abstractLayer, crs, bounds, dataSetBounds);
                }
                catch(Exception e) {
                    // A dataset that fails is logged and left out, while the loop goes on with the
                    // rest.
                    Message.printError("GetCapabilities", e, "Error describing dataset '" + 
                        dataSet.getDataSetName() + "'.");
                }
            }
        } finally {
            this.server.closeContext(login.getLoginId(), context);
        }

        return document;
    }



    /**
     * Returns if the service accepts a request. For this operation it should
     * be the GetCapabilities operation.
     * @param reader The header reader of the request.
     * @param query The query of the request.
     * @param prefix The requested operation.
     * @return Returns if the service accepts the request or not.
     * @throws Exception Throws if occurs an error.
     * @see AbstractService#acceptsRequest
     */
    @Override
    public boolean acceptsRequest(
        RequestHeaderReader reader, HTTPQuery query, String prefix) 
        throws Exception
    {
        boolean result = super.acceptsRequest(reader, query, prefix);
        if(result) {
            // Case-insensitive, so "getcapabilities" is accepted too.
            if(prefix.equalsIgnoreCase("GetCapabilities")) {
                result = true;
            }
            else {
                result = false;
            }
        }
        return result;
    }


    /**
     * Returns the name of the operation.
     * @return The name of the operation.
     * @see HTTPOperation#getName
     */
    @Override
    public String getName() {
        return "GetCapabilities";
    }
    
    
    /**
     * Processes the get capabilities request.
     * @param operation The requested operation.
     * @param login The login that produces the request.
     * @param reader The header reader of the request.
     * @param query The query of the request.
     * @param input The stream from where the posted information should
     *        be read (if the operation required some posted information).
     * @param status Status value of the operation.
     * @return Capabilities document of the service.
     * @throws Exception Throws an exception if an error occurs.
     * @see #buildCapabilities
     * @see AbstractService#doOperation
     */
    @Override
    protected Object doOperation(
        String operation,
        Login login, 
        RequestHeaderReader reader, 
        HTTPQuery query, 
        InputStream input, 
        MInteger status) 
        throws Exception 
    {
        // Create and return the capabilities document
        return buildCapabilities(login, reader, query);    
    }
}
