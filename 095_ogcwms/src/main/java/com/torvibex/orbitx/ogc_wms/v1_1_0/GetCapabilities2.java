package com.torvibex.orbitx.ogc_wms.v1_1_0;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.repository.DataPublication;
import com.torvibex.orbit.system.repository.DataRepository;
import com.torvibex.orbitx.ogc_wms.config.DataSetConfiguration;
import com.torvibex.orbitx.ogc_wms.config.ServiceConfiguration;
import com.torvibex.plugin.wms.orbit.WMSServices;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.http.MutableURL;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetCapabilities2 extends AbstractService2 {
    private ServiceConfiguration serviceConfiguration;

    public GetCapabilities2(DataRepository repository, ServiceConfiguration configuration) {
        super(repository);
        this.serviceConfiguration = configuration;
    }

    public void setConfiguration(ServiceConfiguration configuration) {
        this.serviceConfiguration = configuration;
    }

    private Document buildCapabilities(DataPublication publication, RequestHeaderReader header, HTTPQuery query) throws Exception{
        Document document = XMLDocuments.newDocument();
        Element serviceRoot = WMSServices.addWMSCapabilities(document, "1.1.1" );
        WMSServices.addServiceIdentification(serviceRoot, serviceConfiguration.serviceTitle,
                serviceConfiguration.serviceAbstract, serviceConfiguration.serviceKeywords, new Properties() );
        String baseURL;

        {
            MutableURL url = new MutableURL((header.isSecureServer()? "https" : "http") + "://" + header.getFieldValue("Host")+ query.getURI());
            url.clearQuery();
            url.setFragment(null);
            url.setQueryParameter("Service", "WMS");

            baseURL = url.toString();
        }

        Element capability = WMSServices.addCapability(serviceRoot);
        Element requestMap = WMSServices.addCapabilityRequest(capability);
        WMSServices.addRequestGetCapabilties(requestMap, baseURL);
        WMSServices.addRequestGetMap(requestMap, baseURL);
        WMSServices.addRequestGetLegend(requestMap, baseURL);
        WMSServices.addCapabilityExceptions(capability);
        //This is the layer group that represents the layers that will be available for the publication
        ArrayList dataLayers = publication.getLayers("wms");
        Message.print( "GetCapabilities2","Publication '" + publication.getName() + " has " + dataLayers.size() +
                " layers");
        Message.print( "GetCapabilities2","Are all layers loaded? " +
                DataPublication.waitWhileLoading(dataLayers, 5.0));
        List<DataSet> dataSetList = DataPublication.getLayerDataSets(dataLayers);
        Message.print( "GetCapabilities2","Found " + dataSetList.size() + " datasets");
        DataSet[] dataSets = dataSetList.toArray(new DataSet[0]);

        // When a dataset mask is configured, only configured datasets are described
        String[] datasetMask = serviceConfiguration.getDataSetMask();
        boolean maskRequired = (datasetMask != null) && (datasetMask.length > 0);

        // Global configuration for the root layer
        SpatialBounds extent = WMSServices.findExtent(dataSets, "4326");
        List<String> datasetCRSList = WMSServices.findSharedCRSList(dataSets);

        // We add the horizontal CRS codes found in the publication
        // that are not already listed.
        if( publication.getCRSList()!=null ) {
            for( String pubCRS : (List<String>) (List) publication.getCRSList() ) {
                if( Strings.hasText(pubCRS=pubCRS) ) {
                    String hcrs = CRSUtil.getHorizontalComponentCode(pubCRS);
                    if( !datasetCRSList.contains(hcrs) ) {
                        datasetCRSList.add(hcrs);
                    }
                }
            }
        }
        // We add the horizontal CRS codes found in the configuration if any
        // that are not already listed.
        if( serviceConfiguration.crsList!=null ) {
            for( String pubCRS : serviceConfiguration.crsList ) {
                if( Strings.hasText(pubCRS=pubCRS) ) {
                    String hcrs = CRSUtil.getHorizontalComponentCode(pubCRS);
                    if( !datasetCRSList.contains(hcrs) ) {
                        datasetCRSList.add(hcrs);
                    }
                }
            }
        }


        Element parentLayer = WMSServices.addLayer(capability, null, serviceConfiguration.serviceRootLayerTitle, null, datasetCRSList, extent, null );

        // Add a child layer for each dataset
        for (DataSet dataSet : dataSets) {
            try {
                DataSetConfiguration datasetConfig = serviceConfiguration.findDataSet( dataSet.getDataSetName() );
                if( !maskRequired || (datasetConfig!=null) ) {
                    // We describe this dataset
                    DataSetDescription description = dataSet.getDataSetDescription();
                    String descCRS = description.getCRS();

                    if( descCRS == null ) {
                        Message.print("GetCapabilities2","Dataset '" + dataSet.getDataSetName() + "' has no CRS");
                    } else {
                        // We add the dataset crs to the shared crs list to get the
                        // list of crs for which bounds are given.
                        List<String> allCRSList = new ArrayList<>();
                        allCRSList.addAll(datasetCRSList);
                        if (!allCRSList.contains(descCRS)) {
                            allCRSList.add(descCRS);
                        }

                        // The layer extent is given in WGS 84. If we don't have a valid bound,
                        // we use the maximum bound.
                        SpatialBounds bounds = dataSet.getBounds();
                        SpatialBounds datasetExtent;
                        if( bounds.isInvalid() ) {
                            datasetExtent = WMSServices.MAX_WGS84_BOUNDS;
                            Message.print("GetCapabilities2","Dataset '" + dataSet.getDataSetName() + "' has no valid bounds, using wgs84 bounds.");
                        } else {
                            datasetExtent = bounds.copy();
                            datasetExtent.transform( new CRSTransform(descCRS, "4326"), false );
                        }


                        // For each crs, when it is not the default one,
                        // We transform the original bounds.

                        List<Pair<String, SpatialBounds>> extraExtent = new ArrayList<>();
                        for( String ecrs : allCRSList ) {
                            if( !(ecrs=ecrs).equals("4326") ) {
                                SpatialBounds cbound = bounds.copy();
                                cbound.transform( new CRSTransform(descCRS, ecrs), false );
                                extraExtent.add(new Pair( ecrs, cbound));
                            }
                        }

                        Message.print("GetCapabilities2","Adding layer '" + dataSet.getDataSetName() + "' (source CRS " + descCRS + ")");

                        String abstractDescription = null;
                        if( datasetConfig!=null ) {
                            abstractDescription = datasetConfig.abstractText;
                        }
                        WMSServices.addLayer(parentLayer, dataSet.getDataSetName(), description.getUserName(), abstractDescription,
                                datasetCRSList, datasetExtent, extraExtent);
                    }
                }
            } catch (Exception error) {
                Message.printError("GetCapabilities2",error, "Error describing dataset '" + dataSet.getDataSetName() + "'.");
            }
        }
        return document;
    }

    @Override
    public boolean acceptsRequest(RequestHeaderReader header, HTTPQuery query, String command) throws Exception {
        if( super.acceptsRequest(header, query, command ) && command.equalsIgnoreCase( "GetCapabilities" ) ) {
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        return "GetCapabilities";
    }

    /**
     * Builds the WMS capabilities document for the current publication.
     *
     * @param command       The actual operation name.
     * @param publication   The current publication
     * @param header        The request header
     * @param query         The query that will be processed.
     * @param postStream    An {@code InputStream} that can be used to read post data (if any)
     * @param code          The HTTP Response code.
     * @return the capabilities document.
     */
    @Override
    protected Object doOperation( String command, DataPublication publication,
                                  RequestHeaderReader header, HTTPQuery query, InputStream postStream, MInteger code) throws Exception {
        return buildCapabilities(publication, header, query);
    }


}
