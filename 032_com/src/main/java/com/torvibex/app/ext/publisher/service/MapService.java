/*
 * Answers WMS 1.1.1-style requests with datasets served by the OrbitServer found in the service
 * container. GetCapabilities builds an XML document that lists each dataset as a layer, GetLegend
 * renders a legend image, and GetMap checks SRS, BBOX, size and format before it either renders
 * the map or reports the error. An error is either drawn into the image or returned as an XML
 * report. Each operation looks up OrbitServer on its own, and legacyMode is the only instance
 * state. It widens which requests acceptsRequest lets through.
 */
package com.torvibex.app.ext.publisher.service;

import com.torvibex.app.ext.publisher.PublisherService;
import com.torvibex.app.ext.publisher.util.ImageResponse;
import com.torvibex.app.ext.publisher.util.RawResponse;
import com.torvibex.app.ext.publisher.util.ServiceUser;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.server.publics.IOrbitServer;
import com.torvibex.orbitx.server.publics.RenderUtil;
import com.torvibex.plugin.wms.orbit.Exceptions;
import com.torvibex.plugin.wms.orbit.WMSServices;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.MutableURL;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.Parameter;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.image.util.ImageOutput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Map service.
 */
public class MapService extends AbstractService {

  /**
   * Parameter definitions shared by all requests. FORMAT falls back to image/jpeg, BGCOLOR to
   * 0xFFFFFF and EXCEPTIONS to application/vnd.ogc.se_xml when the request omits them.
   */
  private final static ParameterDefinition datasetMaskParameter = new ParameterDefinition("DATASETMASK", true, null);
  private final static ParameterDefinition layersParameter = new ParameterDefinition("LAYERS", false);
  private final static ParameterDefinition stylesParameter = new ParameterDefinition("STYLES", false);
  private final static ParameterDefinition srsParameter = new ParameterDefinition("SRS", false);
  private final static ParameterDefinition bboxParameter = new ParameterDefinition("BBOX", false);
  private final static ParameterDefinition widthParameter = new ParameterDefinition("WIDTH", false);
  private final static ParameterDefinition heightParameter = new ParameterDefinition("HEIGHT", false);
  private final static ParameterDefinition formatParameter = new ParameterDefinition("FORMAT", false, "image/jpeg");
  private final static ParameterDefinition transparentParameter = new ParameterDefinition("TRANSPARENT", true, "FALSE");
  private final static ParameterDefinition bgColorParameter = new ParameterDefinition("BGCOLOR", true, "0xFFFFFF");
  private final static ParameterDefinition exceptionsParameter = new ParameterDefinition("EXCEPTIONS", true, "application/vnd.ogc.se_xml");
  /**
   * A second definition for the same STYLES name, with "Default" as fallback. GetMap reads the
   * single style name it passes to the renderer through this one.
   */
  private final static ParameterDefinition defaultStylesParameter = new ParameterDefinition("STYLES", false, "Default");

  /**
   * False unless setLegacyMode is called, and then only the superclass decides what acceptsRequest
   * accepts.
   */
  private boolean legacyMode = false;

  public MapService(I_ServiceContainer serviceContainer, PublisherService publisherService) {

    super("Publisher", serviceContainer);
  }

  @Override
  public String getName() {

    return "MapService";
  }

  public void setLegacyMode(boolean legacyMode) {

    this.legacyMode = legacyMode;
  }

  @Override
  public boolean acceptsRequest(RequestHeaderReader requestHeader, HTTPQuery query, String operation) throws Exception {

    //normal mode
    boolean accepts = super.acceptsRequest(requestHeader, query, operation);

    //accept old WMS requests.
    if (legacyMode == true) {
      // In legacy mode a SERVICE value of WMS or IOS is accepted whatever the superclass decided.
      // Other values keep the superclass result.
      String service = query.getParameterValue(SERVICE);
      if (service.equalsIgnoreCase("WMS")) {
        return true;
      } else if (service.equalsIgnoreCase("IOS")) {
        //older wms plugins stuff...
        return true;
      }
    }

    return accepts;
  }

  /**
   * Builds the capabilities XML: service identification, then request entries that point at this
   * endpoint's URL, then one parent layer with a child layer for each dataset that can be
   * described. The datasets are opened as one group for the login and closed again before
   * returning.
   */
  private Document buildCapabilitiesDocument(Login login, RequestHeaderReader requestHeader, HTTPQuery query) throws Exception {

    //define the dataset mask.  It may be null, which means all datasets.
    String datasetMask[] = null;
    // DATASETMASK values are collected only when the parameter is present, otherwise the mask
    // stays null.
    if (query.findParameter(datasetMaskParameter) != null) {
      datasetMask = query.getParameterValues(datasetMaskParameter);
    }

    IOrbitServer orbitServer = (IOrbitServer) getServiceContainer().find("OrbitServer");
    if (orbitServer == null) {
      throw new RuntimeException("MapService : Unable to find the EOS service 'OrbitServer'");
    }

    //create a root capability document
    Document xmlDocument = XMLDocuments.newDocument();
    // Creates the root capabilities element for WMS version 1.1.1.
    Element xmlRoot = WMSServices.addWMSCapabilities(xmlDocument, "1.1.1");

    //common to WMS documents
    //  service identification.
    WMSServices.addServiceIdentification(xmlRoot, "Datasets", "The datasets available on the server.", null, new Properties());

    //Build service URL
    MutableURL myURLObject = new MutableURL((requestHeader.isSecureServer() ? "https" : "http") + "://" + requestHeader.getFieldValue("Host") + query.getURI());
    myURLObject.clearQuery();
    myURLObject.setFragment(null);
    String myURL = myURLObject.toString();

    //  add capability
    Element xmlCapability = WMSServices.addCapability(xmlRoot);
    //  add capability exceptions
    WMSServices.addCapabilityExceptions(xmlCapability);
    //  add capability request
    {
      Element xmlCapRequest = WMSServices.addCapabilityRequest(xmlCapability);
      WMSServices.addRequestGetCapabilties(xmlCapRequest, myURL);
      WMSServices.addRequestGetMap(xmlCapRequest, myURL);
      //add the legend entry.
      WMSServices.addRequestGetLegend(xmlCapRequest, myURL);
    }

    //open the datasets in a DataSetGroup
    DataSetGroup dsGroup = orbitServer.openContext(login.getLoginId(), datasetMask, false, "WMS Capabilities");
    // The try/finally closes the dataset group even when listing or describing the datasets
    // throws.
    try {
    DataSet[] datasets = dsGroup.listDataSets();

    //find extent - geographical bounds.  need to transform them to a right lattitude/longitude order (4326)
    SpatialBounds worldBounds = WMSServices.findExtent(datasets, "4326");

    //list available layers
    //  add layer list
    Element xmlLayerList = WMSServices.addLayer(xmlCapability, null, "Layer List", null, WMSServices.findSharedCRSList(datasets), worldBounds, null);
    //  add all datasets
    for (DataSet ds : datasets) {
      // Each dataset has its own try, so one that fails is logged and left out while the rest are
      // still listed.
      try {
        DataSetDescription dsDescription = ds.getDataSetDescription();

        //check the crs and bounds
        String crs = dsDescription.getCRS();
        // A layer cannot be advertised without a source CRS, so such datasets are skipped.
        if (crs == null) {
          Message.print("MapService", "Dataset '" + ds.getDataSetName() + "' has no CRS");
          continue;
        }
        SpatialBounds bounds = ds.getBounds();
        SpatialBounds wgs84Bounds = null; //used for the bounding box
        // Invalid bounds cannot be transformed, so the maximal WGS84 box is used in their place.
        if (bounds.isInvalid()) {
          wgs84Bounds = WMSServices.MAX_WGS84_BOUNDS; //A default bounding box.
          Message.print("MapService", "Dataset '" + ds.getDataSetName() + "' has no valid bounds, using wgs84 bounds.");
        } else {
          //get the bounds in WGS84
          wgs84Bounds = bounds.copy();
          // Transforms a copy into EPSG:4326 for the WGS84 box. The source-CRS bounds are still
          // needed for the CRS/bounds pair below.
          wgs84Bounds.transform(new CRSTransform(crs, "4326"), false);
        }

        // A single pair of source CRS and native bounds, matching the one CRS this layer
        // advertises.
        List<Pair<String, SpatialBounds>> crsListWithBounds = new ArrayList<Pair<String, SpatialBounds>>();
        crsListWithBounds.add(new Pair<String, SpatialBounds>(crs, ds.getBounds()));

        Message.print("MapService", "Adding layer '" + ds.getDataSetName() + "' (source CRS " + crs + ")");
        // The layer is named after the dataset name, titled with the description's user name and
        // offered in its source CRS only.
        WMSServices.addLayer(xmlLayerList, ds.getDataSetName(), dsDescription.getUserName(),
            null, Arrays.asList(new String[]{crs}), wgs84Bounds, crsListWithBounds);
      } catch (Exception ex) {
        //there's been an error getting the info from that dataset.
        Message.printError("MapService", ex, "Error describing dataset '" + ds.getDataSetName() + "'.");
      }
    }

    } finally {
      //close dataset group
      orbitServer.closeContext(login.getLoginId(), dsGroup);
    }

    return xmlDocument;
  }

  @Override
  public boolean isRequestRequiresLicense(String operation) {

    return false;
  }

  @Override
  protected Object doOperation(String operation, Login login, ServiceUser serviceUser, RequestHeaderReader requestHeader,
      HTTPQuery query, InputStream requestBody) throws Exception {
    // The capabilities document is built anew for every request, so dataset changes show up at
    // once.
    if (operation.equalsIgnoreCase("GetCapabilities")) {

      //builds the document on the fly, without caching
      return buildCapabilitiesDocument(login, requestHeader, query);

    } else if (operation.equalsIgnoreCase("GetLegend")) {

      IOrbitServer orbitServer = (IOrbitServer) getServiceContainer().find("OrbitServer");
      if (orbitServer == null) {
        throw new RuntimeException("MapService : Unable to find the EOS service 'OrbitServer'");
      }

      //server parameters
      String layers[] = query.findParameter(layersParameter).getValues();
      // STYLES is optional, and styles stays null when the request leaves it out.
      Parameter stylesParameter2 = query.findParameter(stylesParameter);
      String styles[] = null;
      if (stylesParameter2 != null) {
        styles = stylesParameter2.getValues();
      }

      //render
      IntBufferImage image = RenderUtil.renderLegend(orbitServer, layers, styles, login);

      //format
      String format = query.getParameterValue(formatParameter);

      return new ImageResponse(image.asBufferedImage(), format, 75);
    } else if (operation.equalsIgnoreCase("GetMap")) {

      //checks for WMS errors
      boolean paramError;
      // These hold only the last failed check, since each later check overwrites them. A request
      // with both a bad SRS and a bad FORMAT reports InvalidFormat.
      String errorCode;
      String errorDescription;

      IOrbitServer orbitServer = (IOrbitServer) getServiceContainer().find("OrbitServer");
      if (orbitServer == null) {
        throw new RuntimeException("MapService : Unable to find the EOS service 'OrbitServer'");
      }

      //the 'exception' parameter
      paramError = false;
      errorCode = null;
      errorDescription = null;
      // Resolves how errors are to be reported, either as an XML report or drawn on the map.
      String exceptionsMIME = Exceptions.getFormat(query.getParameterValue(exceptionsParameter));

      //server parameters
      String layers[] = query.findParameter(layersParameter).getValues();
      Parameter stylesParameter2 = query.findParameter(stylesParameter);
      if (stylesParameter2 != null) {
        stylesParameter2.getValues();
      }
      // Read through the definition with the "Default" fallback, so the renderer always gets a
      // style name.
      String defaultStyles = query.getParameterValue(defaultStylesParameter);

      //crs
      //wms example : srs=EPSG:4326 or srs=EPSG:4326&bbox=wgs84bbox&width=500&height=414&format=image/png&styles=null&layers=test
      Parameter srsParameter2 = query.findParameter(srsParameter);
      String orbitCRS = null;
      if (srsParameter2 != null) {
        // parseOrbitCRS turns an EPSG:<code> SRS value into the server's CRS string. A missing or
        // unparsable SRS leaves orbitCRS null, which is reported as InvalidSRS.
        orbitCRS = CRSUtil.parseOrbitCRS(srsParameter2.getRawValue());
      }
      if (orbitCRS == null) {
        paramError = true;
        errorCode = "InvalidSRS";
        errorDescription = "Invalid SRS.  This server only supports EPSG codes specified as EPSG:<code>.";
      }

      //geographic bounds.
      SpatialBounds bounds;
      {
        Parameter bbox = query.findParameter(bboxParameter);
        // The four BBOX values are read in WMS order: minx, miny, maxx, maxy.
        bounds = SpatialBounds.fromXY(Double.parseDouble(bbox.getValue(0)), //minx
            Double.parseDouble(bbox.getValue(1)), //miny
            Double.parseDouble(bbox.getValue(2)), //maxx
            Double.parseDouble(bbox.getValue(3))); //maxy
        // Invalid bounds are flagged and cleared so they are never used for rendering.
        if (bounds.isValid() == false) {
          paramError = true;
          errorCode = "InvalidDimensionValue";
          errorDescription = "BBOX parameter contains an invalid dimension value.";
          bounds = null;
        }
      }

      //image dimensions
      int width = Integer.parseInt(query.findParameter(widthParameter).getValue(0));
      int height = Integer.parseInt(query.findParameter(heightParameter).getValue(0));
      // The product is computed in long so it cannot wrap. 50000 x 50000 = 2,500,000,000 is over
      // Integer.MAX_VALUE (2,147,483,647) and is rejected before any width*height pixel array is
      // allocated.
      boolean validSize = width > 0 && height > 0 && (long) width * (long) height <= Integer.MAX_VALUE;
      if (validSize == false) {
        paramError = true;
        errorCode = "InvalidDimensionValue";
        errorDescription = "WIDTH and HEIGHT parameters contain an invalid dimension value.";
      }

      //the 'backgroundColor' parameter
      Parameter bgColor2 = query.findParameter(bgColorParameter);
      Color defaultColor = Color.white;
      // White is used when BGCOLOR is absent, and it is also passed as the fallback for a value
      // getHTTPColor cannot read.
      Color bgColor = (bgColor2 == null) ? defaultColor : HTTPMessage.getHTTPColor(bgColor2.getValue(0), defaultColor);

      //the 'transparent' parameter.
      if (query.getBooleanParameterValue(transparentParameter) == true) {
        // TRANSPARENT keeps the background's RGB and sets its alpha to 0.
        bgColor = new Color(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), 0);
      }

      //output image
      String format = query.getParameterValue(formatParameter);
      // An unsupported format is flagged but replaced with JPEG, so an in-image error can still be
      // encoded.
      String imageFormat = ImageOutput.getMIMEType(format);
      if (imageFormat == null) {
        paramError = true;
        errorCode = "InvalidFormat";
        errorDescription = "Format is not supported.";
        imageFormat = ImageOutput.getMIMEType("image/jpeg");
        bounds = null;
      }

      // The error is drawn on the map only when the size passed its check, since the pixel buffer
      // needs valid dimensions, and the EXCEPTIONS format asks for that. Otherwise an XML
      // exception report is returned.
      if (paramError) {
        //wms errors :
        if (validSize && Exceptions.isOnMap(exceptionsMIME)) {
          //Show the error on the map
          int[] data = new int[width * height];
          // The in-image error is rendered with the "inimage" exception format.
          String format2 = Exceptions.getFormat("inimage");
          Exceptions.showErrorOnMap(format2, errorCode, errorDescription, data, width, height, bgColor);

          return new ImageResponse(data, width, height, imageFormat, 80, bgColor);
        } else {
          //WMS exception
          String errorReport = Exceptions.getErrorReport(exceptionsMIME, errorCode, errorDescription);

          return new RawResponse("text/xml", errorReport.getBytes());
        }
      } else {
        //render image

        int[] data = new int[width * height];

        // Fills the pixel buffer with the requested layers, projected to the requested CRS over
        // the given bounds, on the background colour.
        RenderUtil.renderViewAspect(orbitServer, data, width, height, bgColor,
            layers, bounds, login, orbitCRS, defaultStyles);

        return new ImageResponse(data, width, height, imageFormat, 80, bgColor);
      }
    } else if (operation.equalsIgnoreCase("CreateSession")) {
      //fixed session id.
      String projectID = "SessionID";

      //send the results.
      return new RawResponse("text/plain", projectID.getBytes());
    } else if (operation.equalsIgnoreCase("DestroySession")) {

      // DestroySession gives the same null result as an unrecognised operation.
      return null;
    }

    // Operations not matched above fall through to a null result.
    return null;
  }
}
