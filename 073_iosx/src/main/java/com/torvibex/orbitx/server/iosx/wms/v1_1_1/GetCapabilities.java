/*
 * Answers a WMS GetCapabilities request with a version 1.1.1 capabilities XML document that lists
 * the datasets the caller can see. acceptsRequest checks the SERVICE parameter and the path.
 * processRequest logs the caller in, then createCapabilitiesDocument adds the service section, the
 * request section and the layers. For the layers it opens a dataset context for the login and adds
 * one root layer plus one child layer per dataset; findCommonCrs and computeCombinedBounds supply
 * the root layer's CRS and extent. The finished document is written into a memory buffer so its
 * exact length can be sent in the Content-Length header before the body.
 */
package com.torvibex.orbitx.server.iosx.wms.v1_1_1;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.server.ios.ext.I_IOSOperation;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.publics.IOrbitServer;
import com.torvibex.plugin.wms.orbit.WMSServices;
import com.torvibex.services.login.client.HTTPLogin;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.login.publics.LoginResult;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.generic.Pair;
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
import com.torvibex.toolx.network.interfaces.http.server.HTTPProtocolHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles a WMS "GetCapabilities" IOS GET request.
 *
 */
public class GetCapabilities implements I_IOSOperation 
	{
	private final static ParameterDefinition sessionIdParameter = new ParameterDefinition("SESSIONID", false);
	private final static ParameterDefinition versionParameter = new ParameterDefinition("VERSION", true);
	private final static ParameterDefinition serviceParameter = new ParameterDefinition("SERVICE", false);
	private final static ParameterDefinition requestParameter = new ParameterDefinition("REQUEST", false);
	private final static ParameterDefinition updateSequenceParameter = new ParameterDefinition("UPDATESEQUENCE", true);
	
	/**
	 * Longitude/latitude extent of the whole earth, used as a layer's bounds when a dataset
	 * reports invalid bounds.
	 */
	private final static SpatialBounds worldBounds = SpatialBounds.fromXY(-180, -90, +180, +90);
	private final static HTTPVersion http11 = new HTTPVersion(1, 1);
	
	/**
	 * Tests if this operation accepts the service request.
	 * Looks for: GetCapabilities request and SERVICE=wms. The version, update sequence, ... 
	 * are not tested.
	 */
	public boolean acceptsRequest(I_IOSServer iosServer, RequestHeaderReader reader, HTTPQuery query, String path) throws Exception
		{
		String service;
		// A missing SERVICE value is rejected the same way as any value other than "wms"; case is
		// ignored, so "WMS" and "Wms" both pass.
		if ((service = query.getParameterValue(serviceParameter)) == null || !service.equalsIgnoreCase("wms"))
			{
			return false;
			}
		else
			{
			// Either "GetCapabilities" or "capabilities" is accepted, in any case; a null path is
			// rejected.
			if (path == null)
				{
				return false;
				}
			else if (path.equalsIgnoreCase("GetCapabilities") || path.equalsIgnoreCase("capabilities"))
				{
				return true;
				}
			else
				{
				return false;
				}
			}
		}
	
	/**
	 * Gets the CRS shared by the datasets, or null if they use different CRS.
	 * Stops at the first dataset without CRS.
	 */
	private static String findCommonCrs(DataSet[] datasets)
    	{
		// Example: CRS values "4326", "4326" give "4326"; "4326", "3857" give null; "4326",
		// "4326", null, "3857" give "4326", because the loop stops at the null before it reaches
		// "3857".
		String crs = null;
		for (int i = 0; i < datasets.length; i++)
			{
			try
				{
				String newCrs;
				if ((newCrs = datasets[i].getDataSetDescription().getCRS()) == null)
					{
					break;
					}
				
				if (i == 0)
					{
					crs = newCrs;
					}
				else if (!crs.equals(newCrs))
					{
					// A single mismatch clears the result and ends the loop, so later datasets
					// cannot bring a CRS back.
					crs = null;
					break;
					}
				}
			catch (Exception e)
				{
				// error while accessing dataset crs, skip this dataset
				}
			}
		return crs;
    	}
	
	/**
	 * Unions the bounds of every dataset that has a CRS and non-empty valid bounds, each expressed
	 * in commonCrs; a dataset that is skipped or throws adds nothing to the result.
	 */
	private static SpatialBounds computeCombinedBounds(DataSet[] datasets, String commonCrs)
		{	
		// compute combined extent
		SpatialBounds combinedExtent = new SpatialBounds();
		for (DataSet dataset : datasets)
			{
			try
				{
				String datasetCrs;
				if ((datasetCrs = dataset.getDataSetDescription().getCRS()) == null)
					{
					continue;
					}
				SpatialBounds bounds;
				if ((bounds = dataset.getBounds()).isInvalid() || bounds.getRectangle().isEmpty())
					{
					continue;
					}
				
				// transform bounds into the common crs
				bounds = bounds.copy();
				// The CRS names are compared ignoring case, and equal names skip the transform;
				// the transform is applied to the copy, not to the object that getBounds returned.
				if (!datasetCrs.equalsIgnoreCase(commonCrs))
					{
					bounds.transform(new CRSTransform(datasetCrs, commonCrs), false);
					}
				
				// add it to the combined one
				combinedExtent.add(bounds);
				}
			catch (Exception e)
				{
				// the dataset bounds can't be found !
				continue;
				}
			}
		
		return combinedExtent;
		}
	
	/**
	 * The steps run in document order: capabilities root, service identification, Capability with
	 * its exception formats and requests, then the layer tree.
	 */
	private Document createCapabilitiesDocument(I_ServiceContainer serviceContainer, Login login, RequestHeaderReader reader, HTTPQuery query) throws Exception
		{
		Document doc = XMLDocuments.newDocument();
		Element capabilities = WMSServices.addWMSCapabilities(doc, "1.1.1");
		WMSServices.addServiceIdentification(capabilities, 
			"Datasets", 
			"The datasets available on the server.", 
			null,
			new Properties());
		
		// The online resource is rebuilt from the request itself: "https" when the server is
		// secure, the Host header, then the request URI.
		MutableURL onlineResourceUrl = new MutableURL(
			(reader.isSecureServer() ? "https" : "http") + "://" + reader.getFieldValue("Host")
			+ query.getURI());
		// The query and fragment of the incoming request are dropped, so the advertised URL
		// carries only Service=WMS.
		onlineResourceUrl.clearQuery();
		onlineResourceUrl.setFragment(null);
		onlineResourceUrl.setQueryParameter("Service", "WMS");
		String onlineResourceString = onlineResourceUrl.toString();
		
		Element capability;
		WMSServices.addCapabilityExceptions(capability = WMSServices.addCapability(capabilities));
		Element request;
		WMSServices.addRequestGetCapabilties(	request = WMSServices.addCapabilityRequest(capability), onlineResourceString);
		WMSServices.addRequestGetMap(request, onlineResourceString);
		WMSServices.addRequestGetLegend(request, onlineResourceString);
		
		// open the datasets and iterate on datasets
		IOrbitServer orbitServer;
		// Without the "OrbitServer" service there are no datasets to list, so the request fails
		// with an exception rather than an empty layer list.
		if ((orbitServer = (IOrbitServer)serviceContainer.find("OrbitServer")) == null)
			{
			throw new RuntimeException("GetCapabilities : Unable to find the EOS service 'OrbitServer'");
			}
		
		// open the context
		DataSetGroup group = orbitServer.openContext(login.getLoginId(), null, false, "WMS Capabilities");
		// closeContext runs in the finally block, so the context opened above is released even
		// when listing or describing the datasets throws.
		try
			{
			DataSet[] datasets = group.listDataSets();
			String commonCrs = findCommonCrs(datasets);
		
			// The combined extent is always computed in CRS "4326", whatever commonCrs turned out
			// to be.
			SpatialBounds combinedExtent = computeCombinedBounds(datasets, "4326");
		
			// The root layer has no name and a single CRS entry, commonCrs, which can be null when
			// the datasets disagree.
			Element rootLayer = WMSServices.addLayer(capability, 
				null, 
				"Layer List", 
				null,
				Arrays.asList(new String[] { commonCrs }), 
				combinedExtent, 
				null);
		
			for (DataSet dataset : datasets)
				{
				try
					{
					DataSetDescription description;
					String datasetCrs;
					if ((datasetCrs = (description = dataset.getDataSetDescription()).getCRS()) == null)
						{
						// found a dataset without crs ---> message client and error log file
						Message.print("GetCapabilities",	"Dataset '" + dataset.getDataSetName() + "' has no CRS");
						continue;
						}
				
					SpatialBounds bounds;
					// Invalid bounds are replaced by worldBounds as they stand; otherwise a copy
					// of the bounds is transformed into "4326".
					if ((bounds = dataset.getBounds()).isInvalid())
						{
						// no valid bounds use full the extent (4326 valid for most cases)
						bounds = worldBounds;
					
						Message.print("GetCapabilities", "Dataset '" + dataset.getDataSetName() + "' has no valid bounds, using wgs84 bounds.");
						}
					else
						{
						// transform bounds into the common wgs84 crs
						bounds = bounds.copy();
						bounds.transform(new CRSTransform(datasetCrs, "4326"), false);
						}
				
					List<Pair<String, SpatialBounds>> boundingBoxes = new ArrayList<Pair<String,SpatialBounds>>();
					// The extra bounding box keeps the dataset's own CRS together with its
					// untransformed bounds, next to the "4326" bounds passed separately to
					// addLayer.
					boundingBoxes.add(new Pair<String, SpatialBounds>(datasetCrs, dataset.getBounds()));
				
					Message.print("GetCapabilities", "Adding layer '" + dataset.getDataSetName() + "' (source CRS " + datasetCrs + ")");
					WMSServices.addLayer(rootLayer, 
						dataset.getDataSetName(), 
						description.getUserName(),
						null,
						Arrays.asList(new String[] { datasetCrs }), 
						bounds, 
						boundingBoxes);
					}
				catch (Exception e)
					{
					// An error on one dataset is logged and that layer is left out; the loop goes
					// on with the next dataset.
					Message.printError("GetCapabilities", e, "Error describing dataset '" + dataset.getDataSetName() + "'.");
					}
				}
			}
		finally
			{
			orbitServer.closeContext(login.getLoginId(), group);
			}
		
		return doc;
		}
	
	
	public void processRequest(I_IOSServer iosServer, RequestHeaderReader reader, HTTPQuery query, String path, InputStream contentIn, OutputStream httpOut) throws Exception 
		{
		// The session named by SESSIONID is looked up before the login; the returned value is not
		// used here.
		iosServer.findSession(query.getParameterValue(sessionIdParameter));
		
	      // find or create a login
		LoginResult loginResult;
		// Failed authentication gets a bare 401 status, and no capabilities document is built.
		if (!(loginResult = HTTPLogin.findOrCreateLogin(iosServer.getServiceContainer(), "IOS", reader, query)).isSuccessful())
			{
			HTTPProtocolHandler.returnStatusCode(httpOut, 401);
			return;
			}
		
		
		// now process the request
		MInteger error = new MInteger(0);
		
		Document doc = createCapabilitiesDocument(iosServer.getServiceContainer(), loginResult.getLogin(), reader, query);
		
		// respond
		BufferOutputStream out = new BufferOutputStream(4096);
		// The document is serialized to memory first, because the Content-Length header must be
		// known before any byte of the body is written.
		XMLDocuments.writeDocument(doc, out, false);
		
		// read out bytes
		String contentType = "text/xml";
		// The buffer can be longer than the data in it, so only out.getSize() bytes are counted
		// and sent.
		byte[] bytes = out.getBuffer();
		int bytesLength = out.getSize();
		String serverName = "Internet Orbit Server";
		String date = HTTPMessage.getHTTPDate();
		String cacheControl = "no-store";
		
		// create the response header
		ResponseHeaderWriter responseWriter = new ResponseHeaderWriter(HTTPVersion.V1_1, 200);
		responseWriter.addHeaderLine("Server", serverName);
		responseWriter.addHeaderLine("Date", date);
		responseWriter.addHeaderLine("Content-Length", bytesLength + "");
		responseWriter.addHeaderLine("Content-Type", contentType);
		responseWriter.addHeaderLine("Cache-Control", cacheControl); 
		// The header must be written to httpOut before the body bytes that follow it.
		responseWriter.write(httpOut);
		
		Message.print("GetCapabilities", "Sending WMS response (" + bytesLength + " bytes)");
		
		// write the response stream
		httpOut.write(bytes, 0, bytesLength);
		}
	}
