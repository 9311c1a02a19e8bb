/*
 * Connects to a WMS server, reads and checks its capabilities document, and exposes each named
 * leaf layer as a dataset. It renders the visible layers of a view with one GetMap request per
 * view and draws the returned image. The constructor builds a downloader with fixed headers,
 * requests capabilities, checks the version and walks the layer tree through collectDataSets. Both
 * render and renderDisplayBuffer lead into renderLayers, which resolves datasets, sets their CRS
 * to the view's horizontal CRS, computes the bounding box, sends the request and makes the
 * background colour transparent before drawing. The open dataset names and the in-flight requests
 * are shared lists, each locked on itself, and interruptRendering uses the in-flight list to stop
 * a request.
 */
package com.torvibex.plugin.wms.orbit;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.render.RenderController;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.buffer.ColorBuffer;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.display.DisplayBufferStereo;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;
import com.torvibex.plugin.ogc.request.OGCRequest;
import com.torvibex.plugin.wms.model.WMSCapabilities;
import com.torvibex.plugin.wms.model.WMSLayer;
import com.torvibex.plugin.wms.model.WMSVersion;
import com.torvibex.plugin.wms.request.WMSGetCapabilities;
import com.torvibex.plugin.wms.request.WMSGetMap;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Versions;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.dataobject.util.Base64;
import com.torvibex.tool.http.URLDownloader;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.RenderHints;
import com.torvibex.tool.image.util.Tracker;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Document;

/**
 * A dataset group backed by one WMS endpoint. It is also interruptible: a render in progress can
 * be stopped per layer through the list of in-flight requests.
 */
public final class WMSDataSetGroup implements DataSetGroup, RenderController.Interruptible
{
  private DataSetLocation location;
  private String userName;
  /**
   * requestParameters are extra query parameters appended to every request URL. groupProperties
   * supply the IgnoreDCP flag and the CRS preferences.
   */
  private Properties requestParameters, groupProperties;
  private CRSPreferences crsPreferences;
  private String locationUrl;
  private URLDownloader downloader;
  private WMSCapabilities capabilities;
  /**
   * Built once in the constructor from the capabilities layer tree. Lookups scan this array in
   * order.
   */
  private WMSDataSet[] dataSets;
  /**
   * Names exactly as passed to openDataSet. Access is locked on the list itself.
   */
  private ArrayList<String> openDataSetNames;
  /**
   * Requests currently being sent by renderLayers. Access is locked on the list so
   * interruptRendering can scan it from another thread.
   */
  private ArrayList<BackgroundRequest> backgroundRequests;
  private WSCVersion wmsVersion;
  
  public WMSDataSetGroup(DataSetLocation theLocation, String userName, String password, Properties _requestParameters, Properties groupProperties)
  throws Exception
  {
    location = theLocation;

    requestParameters = _requestParameters;
    // This writes into the caller's Properties object, so every URL built by addParameters carries
    // Service=WMS.
    requestParameters.setProperty("Service", "WMS");
    
    this.groupProperties = groupProperties;
    crsPreferences = new CRSPreferences(groupProperties);

    /*
     * Get parameters from the location
     */
    this.userName = location.getUserName();
    // The server name comes from the location's user name, not from the userName argument. It
    // prefixes every dataset name, so an empty value is rejected.
    if ((this.userName == null) || (this.userName.length() == 0))
      throw new RuntimeException(
          "WMSDataSetGroup : Missing 'UserName' in WMS location " + location);

    Message.print("WMSDataSetGroup", "Connecting WMS server '" + this.userName +
        "' to '" + location.getLocation() + "'");
    Message.print("WMSDataSetGroup", "As user '" + userName + "'");
    Message.print("WMSDataSetGroup", "Ignore DCP? " + getFlagIgnoreDCP());

    locationUrl = location.getLocation();
    
    /*
     * Prepare the downloader
     */
    ArrayList<String> headerNames = new ArrayList<String>();
    ArrayList<String> headerValues = new ArrayList<String>();
    // An empty user name argument sends no Authorization header. Otherwise the header is Basic
    // auth over "user:password" encoded in Base64.
    if (userName.length() > 0)
    {
      String cookie = userName + ":" + password;
      String encoded = Base64.toBase64(cookie.getBytes()).toString();
      headerNames.add("Authorization");
      headerValues.add("Basic " + encoded);
    }
    headerNames.add("User-Agent");
    // Every request from this downloader carries these headers, including the capabilities and
    // GetMap calls.
    headerValues.add("TorviBex/" + Versions.CURRENT_VERSION);
    downloader = new URLDownloader(headerNames.toArray(new String[0]),
        headerValues.toArray(new String[0]));
    downloader.setLog(/* show debug info? */false);

    /*
     * Prepare the capabilities document
     */
    WSCVersion version = WMSVersion.V130;
    // Version 1.3.0 is asked for, but the server may answer with another version. The version
    // actually used is read back from the document below.
    Message.print("WMSDataSetGroup", "Requesting WMS version " + version);
    Document capDoc = null;
    // The capabilities URL carries all request parameters, including Service=WMS.
    capDoc = new WMSGetCapabilities(addParameters(locationUrl), downloader)
        .sendRequest(version);
    /*
     * Check for null capabilities document
     */
    if (capDoc == null)
      throw new RuntimeException(
          "WMSDataSetGroup : Unable to get the WMS capabilities document from '"
              + addParameters(locationUrl) + "'");

    /*
     * Check for a service exception report instead of capabilities
     */
    if (XMLUtil.sameName(XMLDocuments.getDocumentElement(capDoc).getNodeName(), "ServiceExceptionReport"))
      throw new RuntimeException("WMSDataSetGroup : The WMS server reported an error: " + Strings.join(
          XMLUtil.getChildValues(XMLDocuments.getDocumentElement(capDoc), "ServiceException"), ","));

    /*
     * Check the WMS version
     */
    wmsVersion = WMSGetCapabilities.getVersion(capDoc);
    // Without a version the axis order and CRS handling further on cannot be chosen.
    if (wmsVersion == null)
      throw new RuntimeException(
          "WMSDataSetGroup : Unable to determine WMS version in capabilities document: " +
              capDoc);

    Message.print("WMSDataSetGroup", "Received WMS version " + wmsVersion);

    // Only versions from 1.1.0 to 1.3.0 inclusive are accepted. For example, 1.0.0 fails as too
    // old.
    if (wmsVersion.before(WMSVersion.V110))
      throw new RuntimeException("WMSDataSetGroup : WMS version too old: " + wmsVersion);
    else if (wmsVersion.after(WMSVersion.V130))
      throw new RuntimeException("WMSDataSetGroup : WMS version too new: " + wmsVersion);

    /*
     * Parse the capabilities document
     */
    capabilities = new WMSCapabilities(XMLDocuments.getDocumentElement(capDoc), wmsVersion,
        crsPreferences);

    // Passing this lets each WMSDataSet refer back to the group.
    dataSets = collectDataSets(this.userName, capabilities, this);
    openDataSetNames = new ArrayList<String>();
    backgroundRequests = new ArrayList<BackgroundRequest>();
  }

  public final WSCVersion getVersion()
  {
    return wmsVersion;
  }

  public final CRSPreferences getCRSPreferences()
  {
    return crsPreferences;
  }

  private String getRequestUrl() throws Exception {
    return addParameters(locationUrl);
  }

  /**
   * Reads the "IgnoreDCP" group property as a boolean. It defaults to false when the property is
   * absent or there are no group properties. When true, GetMap goes to the location URL instead of
   * the URL the capabilities advertise.
   */
  public final boolean getFlagIgnoreDCP()
  {
    if (groupProperties == null) return false;
    return Numbers.getBoolean(groupProperties.getProperty("IgnoreDCP", null), false);
  }

  /**
   * Appends each request parameter to the URL through OGCRequest.addParameter. A missing value
   * becomes an empty string. The set from stringPropertyNames has no guaranteed order, so the
   * order of parameters in the URL is not fixed.
   */
  private String addParameters(String url) throws Exception {
      if (requestParameters == null) return url; 

      for (String name : requestParameters.stringPropertyNames()) {
          String value = requestParameters.getProperty(name, "");
          url = OGCRequest.addParameter(url, name, value);
      }

      return url;
  }

  /**
   * Turns the layer's raw CRS strings into orbit CRS codes. Codes that fail to parse (null) are
   * dropped, and duplicates are dropped while the first-seen order is kept. For example, raw
   * ["EPSG:4326", "X", "EPSG:4326"] gives one code if "X" does not parse.
   */
  private static String[] getCrsCodes(WMSLayer layer)
  {
    List<String> crsRawList = new ArrayList<String>();
    layer.getCRS(crsRawList);
    List<String> crsList = new ArrayList<String>();
    Iterator<String> i = crsRawList.iterator();
    while (i.hasNext())
    {
      String crs = i.next();
      String orbitCode = CRSUtil.parseOrbitCRS(crs);
      if ((orbitCode != null) && !crsList.contains(orbitCode)) crsList.add(orbitCode);
    }
    return crsList.toArray(new String[0]);
  }

  /**
   * Starts the recursive walk at the single top layer with an empty list of seen names. That list
   * is shared by the whole walk, so name uniqueness holds across the entire tree.
   */
  private static WMSDataSet[] collectDataSets(String userName, WMSCapabilities capabilities,
      WMSDataSetGroup group)
  {
    ArrayList<WMSDataSet> dataSets = new ArrayList<WMSDataSet>();
    Message.print("WMSDataSetGroup", "Adding WMS layers of '" + userName + "' as datasets");
    WMSLayer topLayer = capabilities.getCapability().getLayer();
    collectDataSets("/", userName, group, dataSets, new ArrayList<String>(),
        new WMSLayer[] { topLayer });
    Message.print("WMSDataSetGroup", "Added " + dataSets.size() + " layers");
    return dataSets.toArray(new WMSDataSet[0]);
  }

  /**
   * Each level is handled in two passes. First, its named leaf layers become datasets. Then the
   * walk descends into each layer that has children, so a level's leaves are always added before
   * any deeper layer. The path is built from parent names and is used only in log messages.
   */
  private static void collectDataSets(String path, String userName, WMSDataSetGroup group,
      ArrayList<WMSDataSet> dataSets, ArrayList<String> layerNames, WMSLayer[] layers)
  {
    Message.print("WMSDataSetGroup", "Listing " + layers.length + " layers of path '" +
        path + "'");
    for (int index = 0; index < layers.length; index++)
    {
      String layerIName = layers[index].getName();
      String layerITitle = layers[index].getTitle();
      WMSLayer[] layerIChildren = layers[index].getChildren();
      Message.print("WMSDataSetGroup", "Layer " + index + " has name '" + layerIName +
          "', title '" + layerITitle + "', childcount " + layerIChildren.length);
    }
    
    ArrayList<WMSLayer> branches = new ArrayList<WMSLayer>();
    for (int index = 0; index < layers.length; index++)
    {
      WMSLayer layer = layers[index];

      String layerName = layer.getName();
      String layerTitle = layer.getTitle();
      WMSLayer[] children = layer.getChildren();

      // A layer is skipped for any of three reasons, checked in order: no name, has children (it
      // is a branch), or a name already seen compared case-insensitively. A named branch is never
      // a dataset itself, but its children are still visited.
      if ((layerName == null) || (layerName.length() == 0))
      {
        Message.print("WMSDataSetGroup", "Skipping no-name layer '" + path + index + "'");
      }
      else if (children.length > 0)
      {
        Message.print("WMSDataSetGroup", "Skipping non-leaf layer '" + path + index + "'");
      }
      else if (layerNames.contains(layerName.toLowerCase()))
      {
        Message.print("WMSDataSetGroup", "Skipping duplicate-name layer '" + path + index + "'");
      }
      else
      {
        // The lower-case form is stored so that later "Roads" and "roads" count as the same name.
        layerNames.add(layerName.toLowerCase());

        // The dataset name is the server name plus the layer name. For example, server "osm" and
        // layer "roads" give "osm.roads". The layer title becomes the description's user name.
        String dsName = userName + "." + layerName;
        
        DataSetDescription desc = new DataSetDescription(dsName);
        desc.setUserName(layerTitle);
        
        String[] crsList = getCrsCodes(layer);
        // The first parsed code becomes the default CRS, and the full list, including it, is
        // stored as the additional CRSs. A layer with no parseable CRS keeps the description's
        // default.
        if (crsList.length > 0)
        {
          desc.setCRS(crsList[0]);
          desc.setAdditionalCRSs(crsList);
        }
        
        desc.setUsesRemoteResources(true);

        Message.print("WMSDataSetGroup", "Adding dataset layer '" + path + index +
            "' with dataset name '" + dsName + "' and CRS list " + Arrays.toString(crsList));
        WMSDataSet dataSet = new WMSDataSet(group, layer, desc);
        dataSets.add(dataSet);
      }
      
      // Branches are collected here even if they were skipped above, so nameless grouping layers
      // are still descended into.
      if (children.length > 0) branches.add(layer);
    }
    
    for (Iterator<WMSLayer> bi = branches.iterator(); bi.hasNext(); )
    {
      WMSLayer layer = bi.next();
      WMSLayer[] children = layer.getChildren();
      if (children.length > 0) collectDataSets(path + layer.getName() + "/", userName,
          group, dataSets, layerNames, children);
    }
  }

  /**
   * There are two passes. The first matches the external name or the dataset name, ignoring case.
   * The second matches the description's user name (the layer title). A name match anywhere in the
   * array therefore beats a title match at an earlier index. Returns null after logging when
   * nothing matches.
   */
  private WMSDataSet lookupDataSet(String name)
  {
    for (int index = 0; index < dataSets.length; index++)
    {
      String extName = dataSets[index].getExternalName();
      if ((extName != null) && extName.equalsIgnoreCase(name)) return dataSets[index];
      if (dataSets[index].getDataSetName().equalsIgnoreCase(name)) return dataSets[index];
    }
    for (int index = 0; index < dataSets.length; index++)
    {
      DataSetDescription desc = dataSets[index].getDescription();
      if ((desc.getUserName() != null) &&
          desc.getUserName().equalsIgnoreCase(name)) return dataSets[index];
    }
    Message.print("WMSDataSetGroup", "Dataset '" + name + "' not found in the WMS dataset list");
    return null;
  }

  private WMSLayer findLayer(String name)
  {
    WMSDataSet dataSet = lookupDataSet(name);
    if (dataSet == null) return null;
    else return dataSet.getLayer();
  }

  static DataSetPermissions createPermissions()
  {
    return new DataSetPermissions(false, false, false);
  }

  /**
   * Fills argb with the background colour and creates an ARGB image from that array. It draws the
   * fetched image over it, then runs the transparency pass on argb, so pixels equal to the
   * background colour lose their opacity. With processEdges a nonzero colour margin is used, which
   * this class enables for JPEG output.
   */
  private static BufferedImage toTransparentImage(Image image, int[] argb,
      int backgroundColor, boolean processEdges)
  throws Exception
  {
    int width = image.getWidth(null);
    int height = image.getHeight(null);
    int size = width * height;
    int index;
    for (index = 0; index < size; index++) argb[index] = backgroundColor;
    BufferedImage tImage = BufferedImageFactory.createARGBInt(width, height, argb, false);
    Graphics2D graphics = tImage.createGraphics();
    graphics.drawImage(image, null, null);
    graphics.dispose();
    RenderHints processor = new RenderHints(null);
    processor.setTransparentColor(backgroundColor);
    processor.setTransparentColorMargin(processEdges ? 5 : 0);
    processor.processARGB(argb, width, height);
    return tImage;
  }

  /**
   * Steps: check the view, resolve and filter the layers, build a GetMap request, register it as
   * interruptible, send it, check the response, then turn the background transparent and draw the
   * image at the view origin.
   */
  private void renderLayers(ViewDefinition viewDefinition, LayerList layers,
      ViewGraphics graphics) throws Exception
  {
    if (!viewDefinition.hasSystemArea())
    {
      Message.print("WMSDataSetGroup", "No system area");
      return;
    }

    int width = viewDefinition.getViewWidth();
    int height = viewDefinition.getViewHeight();
    // A zero or negative size would make a GetMap request with no pixels, so nothing is drawn.
    if ((width <= 0) || (height <= 0))
    {
      Message.print("WMSDataSetGroup", "Invalid view size " + viewDefinition);
      return;
    }
    
    /*
     * Set the CRS of each visible WMS dataset to the CRS of the view.
     */
    String viewCRS = viewDefinition.getCRS();
    // Only the horizontal part of the view CRS is used. A compound CRS is reduced to its
    // horizontal code before it is set on datasets and sent to the server.
    String systemCRS = CRSUtil.getHorizontalComponentCode(viewCRS);
    
    List<WMSLayer> wmsLayers = new ArrayList<WMSLayer>(layers.size());
    TreeSet<String> visibleLayerNames = new TreeSet<String>();
    
    for (int li = 0; li < layers.size(); li++)
    {
      Layer layer = layers.get(li);
      
      DataSet layerDataSet = layer.getDataSet();
      Object found = layerDataSet;
      // A layer may carry no dataset object, only a name. The name is then resolved through the
      // same case-insensitive lookup as findDataSet.
      if (layerDataSet == null) found = findDataSet(layer.getDataSetName());
      
      if (found == null)
      {
        Message.printError("WMSDataSetGroup", null,
            "Failed to find layer WMS dataset '" + layer.getDataSetName() + "'");
        continue;
      }
      DataSet dataSet = (DataSet) found;
      // Layers outside their scale limits for this view are left out of the request entirely.
      if ((dataSet != null) && !dataSet.getDataSetDescription().getScaleLimits().isVisible(viewDefinition))
        continue;
      
      DataSetDescription wmsDS = dataSet.getDataSetDescription();
      // Each visible dataset's description is changed in place to the view's CRS and written back.
      // This is a lasting change to shared dataset state, not a per-request value.
      wmsDS.setCRS(systemCRS);
      dataSet.setDataSetDescription(wmsDS);
      
      Message.printDebug("WMSDataSetGroup", "Set crs to " + systemCRS);
      
      wmsLayers.add(findLayer(dataSet.getDataSetName()));
      visibleLayerNames.add(layer.getDataSetName());
    }
    
    // When every layer is missing or out of scale, no request is made.
    if (wmsLayers.size() == 0)
    {
      Message.printWarning("WMSDataSetGroup", "No WMS layers to render");
      return;
    }
    
    Rectangle bounds = new Rectangle(0, 0, viewDefinition.getViewWidth(),
        viewDefinition.getViewHeight());

    Color background = viewDefinition.getBackground();
    // A missing view background defaults to white. The same colour is later made transparent, so
    // it must match what the server is asked to paint.
    if (background == null) background = Color.WHITE;

    /*
     * Compute the background color for WMS
     */
    String backgroundHex = String.format("0x%06X", background.getRGB() & 0xFFFFFF);

    /*
     * Set the output image format from the preferences
     */
    String format = Settings.get("wms.getmap.output.format", "image/png");
    boolean transparentMargins = false;
    // Only JPEG output turns on edge handling in toTransparentImage. Every other format uses an
    // exact colour match.
    if (format.equalsIgnoreCase("image/jpeg")) transparentMargins = true;
    
    /*
     * Build the request URL
     */
    String capUrl = getRequestUrl();
    String mapUrl;
    // With IgnoreDCP the GetMap request goes to the same URL as capabilities. Otherwise the URL
    // comes from the capabilities entry for GetMap over Get, with the capabilities URL passed in.
    if (getFlagIgnoreDCP()) mapUrl = capUrl;
    else mapUrl = capabilities.getCapability().getRequestURL("GetMap", "Get", capUrl);
    WMSGetMap request = new WMSGetMap(mapUrl, downloader, capabilities);
    
    BackgroundRequest backgroundRequest = new BackgroundRequest(request, layers);
    // The request is registered before it is sent so that interruptRendering, called from another
    // thread, can find it while it is in flight.
    synchronized (backgroundRequests)
    {
      backgroundRequests.add(backgroundRequest);
    }
    WMSLayer[] targetLayers = wmsLayers.toArray(new WMSLayer[0]);
    // The request CRS is chosen from the target layers and the system CRS, not taken directly from
    // the view.
    String targetCRS = WMSGetMap.getRequestCRS(wmsLayers, systemCRS);
    String targetFormat = format;

    WSCVersion wmsVersion = this.capabilities.getVersion();
    CRSPreferences crsPrefs = this.crsPreferences;
    Rectangle viewBounds = bounds;
    ViewDefinition viewDef = viewDefinition;
    
    // corner1 is the pixel corner (x, y+height) and corner2 is (x+width, y). For an 800x600 view
    // these are (0,600) and (800,0). Both are mapped through the render-to-system transform, which
    // puts them into system coordinates.
    Point2D.Double corner1 = new Point2D.Double(viewBounds.x, viewBounds.y + viewBounds.height);
    viewDef.getWorkSet().getRenderToSystemTransform().transform(corner1, corner1);
    Point2D.Double corner2 = new Point2D.Double(viewBounds.x + viewBounds.width, viewBounds.y);
    viewDef.getWorkSet().getRenderToSystemTransform().transform(corner2, corner2);
    
    // When the axis order is reversed for this version, CRS and preferences, the envelope is sent
    // as y1, x1, y2, x2. Otherwise it is x1, y1, x2, y2.
    double[] targetExtent = CRSUtil.isAxisOrderReversed(wmsVersion, null, viewDef.getCRS(), crsPrefs) ?
        new double[] { corner1.getY(), corner1.getX(), corner2.getY(), corner2.getX() } :
        new double[] { corner1.getX(), corner1.getY(), corner2.getX(), corner2.getY() };
    
    int targetWidth = bounds.width;
    int targetHeight = bounds.height;
    try
    {
      // Blocks until the server answers or the request is interrupted. The image size in pixels
      // equals the view size, so the returned image covers the view one to one.
      backgroundRequest.sendRequest(
          /* layers          */targetLayers, null,
          /* crs             */targetCRS,
          /* envelope        */targetExtent, targetWidth, targetHeight,
          /* format          */targetFormat,
          null,
          /* backgroundColor */backgroundHex,
          null,
          null, new String[0], new String[0]);
    }
    finally
    {
      // Removal happens in finally, so an exception while sending never leaves a stale entry for
      // interruptRendering to find.
      synchronized (backgroundRequests)
      {
        backgroundRequests.remove(backgroundRequest);
      }
    }
    String err;
    // An interrupted request or one with no response returns silently. Only server-reported errors
    // are logged.
    if (backgroundRequest.isInterrupted()) return;
    else if (!request.hasResponse()) return;
    else if (request.isResponseError())
    {
      err = "WMS error: " + request.getResponseErrorMessage();
      Message.printError("WMSDataSetGroup", "Error during WMS rendering:");
      Message.printError("WMSDataSetGroup", err);
      return;
    }

    // Any content type containing "xml" is treated as a service exception message rather than an
    // image, even when no error flag was set.
    if (request.getResponseContentType().toLowerCase().indexOf("xml") >= 0)
    {
      err = "Message: " + request.getResponseErrorMessage();
      Message.printError("WMSDataSetGroup", "XML response during WMS rendering:");
      Message.printError("WMSDataSetGroup", err);
      return;
    }

    Image image = Toolkit.getDefaultToolkit().createImage(request.getResponseContent());
    
    if (image == null)
    {
      Message.print("WMSDataSetGroup", "Failed to create image from " +
          request.getResponseContent().length + " response bytes");
      return;
    }
    // Tracking happens before width and height are read. A Toolkit image loads asynchronously, and
    // getWidth and getHeight return -1 until its size is known.
    Tracker.trackImage(image);
    int[] argb = new int[image.getWidth(null) * image.getHeight(null)];

    /*
     * Remove the transparent marks from the fetched image
     */
    BufferedImage tImage = toTransparentImage(image, argb, background.getRGB(), transparentMargins);
    // The pixels now live in tImage, so the source image's resources are released.
    image.flush();

    /*
     * Overlay the buffered image onto the view
     */
    AffineTransform viewTransform = viewDefinition.getDeviceTransform();
    // A view without a device transform draws with the identity transform.
    if (viewTransform == null) viewTransform = new AffineTransform();
    graphics.setTransform(viewTransform);
    Message.print("WMSDataSetGroup", "Overlaying WMS view (" + tImage.getWidth() + "," +
        tImage.getHeight() + ")");
    // bounds always starts at (0, 0), so the image is drawn at the view origin under the device
    // transform.
    graphics.drawImage(null, AffineTransform.getTranslateInstance(bounds.x,
        bounds.y), 0.0, tImage);
  }

  /**
   * Wraps the colour buffer's ARGB image in a ViewGraphics, renders into it and disposes the
   * graphics afterwards. An exception from renderLayers skips the dispose step.
   */
  private void renderToBuffer(String groupName, ViewDefinition viewDefinition,
      LayerList layers, ColorBuffer buffer) throws Exception {
    ViewGraphics graphics
        = new ViewGraphics(buffer.getImageARGB());
    renderLayers(viewDefinition, layers, graphics);
    graphics.dispose();
  }

  // ================================================================
  // Implementation of the DataSetGroup interface
  // ----------------------------------------------------------------

  public final DataSetLocation getLocation()
  {
    return location;
  }

  /**
   * The result is built under the lock from the stored names, so it is a snapshot. Each name is
   * resolved again through lookupDataSet.
   */
  public final DataSet[] listDataSets() throws Exception
  {
    ArrayList<DataSet> openDataSets;
    synchronized (openDataSetNames)
    {
      openDataSets = new ArrayList<DataSet>(openDataSetNames.size());
      for (Iterator<String> ni = openDataSetNames.iterator(); ni.hasNext(); )
        openDataSets.add(lookupDataSet(ni.next()));
    }
    return openDataSets.toArray(new DataSet[0]);
  }

  @Override
  public final DataSet findDataSet(String internalDataSetName) throws Exception
  {
    return lookupDataSet(internalDataSetName);
  }

  public final DataSet getDataSet(String internalDataSetName) throws Exception
  {
    DataSet dataSet = findDataSet(internalDataSetName);
    if (dataSet == null)
      throw new RuntimeException("WMSDataSetGroup : Dataset '" + internalDataSetName +
          "' not found");
    return dataSet;
  }

  public final DataSet openDataSet(String internalDataSetName) throws Exception
  {
    // A name is recorded only when it resolves. It is stored as given, so the duplicate check here
    // and the removal in closeDataSet compare exact strings, not the case-insensitive lookup.
    WMSDataSet dataSet = lookupDataSet(internalDataSetName);
    synchronized (openDataSetNames)
    {
      if ((dataSet != null) && !openDataSetNames.contains(internalDataSetName))
        openDataSetNames.add(internalDataSetName);
    }
    return dataSet;
  }

  public final DataSet openDataSetWithPermissions(String internalDataSetName,
      DataSetPermissions permissions) throws Exception
  {
    // The permissions argument is not consulted. The call behaves exactly like openDataSet.
    return openDataSet(internalDataSetName);
  }

  public final void closeDataSet(String internalDataSetName) throws Exception
  {
    synchronized (openDataSetNames)
    {
      // Removes the first entry equal to the given string. An unknown name leaves the list
      // unchanged.
      openDataSetNames.remove(internalDataSetName);
    }
  }

  public final DataSetOperationResult runOperation(DataSetOperation operation)
  throws Exception
  {
    return operation.runOperation(this);
  }

  public final void render(String groupName, ViewDefinition viewDefinition, LayerList layers,
      ViewGraphics graphics) throws Exception
  {
    // Any exception from renderLayers is logged and not rethrown, so a failed WMS fetch does not
    // stop the caller's rendering of other groups.
    try
    {
      renderLayers(viewDefinition, layers, graphics);
    }
    catch (Exception e)
    {
      Message.printError("WMSDataSetGroup", e, "Error while rendering WMS layer");
    }
  }

  public final void renderDisplayBuffer(String groupName, RenderManager renderer,
      ViewDefinition viewDefinition, LayerList layers, DisplayBuffer buffer,
      TreeMap<String, Object> hints) throws Exception
  {
    try
    {
      // A mono buffer gets one render. A stereo buffer gets one render per eye, each with its own
      // view definition, so two GetMap requests are sent. Any other buffer type draws nothing.
      if (buffer instanceof DisplayBufferMono)
      {
        DisplayBufferMono monoBuffer = (DisplayBufferMono) buffer;
        renderToBuffer(groupName, monoBuffer.getViewDefinition(), layers,
            monoBuffer.getViewBuffer().getColorBuffer());
      }
      else if (buffer instanceof DisplayBufferStereo)
      {
        DisplayBufferStereo stereoBuffer = (DisplayBufferStereo) buffer;
        renderToBuffer(groupName, stereoBuffer.getLeftViewDefinition(), layers,
            stereoBuffer.getLeftViewBuffer().getColorBuffer());
        renderToBuffer(groupName, stereoBuffer.getRightViewDefinition(), layers,
            stereoBuffer.getRightViewBuffer().getColorBuffer());
      }
    }
    catch (Exception e)
    {
      Message.printError("WMSDataSetGroup", e, "Error while rendering WMS layer");
    }
  }

  @Override
  public final DataSetDescription[] listAllDescriptions() throws Exception
  {
    // The result is parallel to dataSets: the entry at index i describes the dataset at index i.
    DataSetDescription[] descriptions = new DataSetDescription[dataSets.length];
    for (int index = 0; index < dataSets.length; index++)
      descriptions[index] = dataSets[index].getDataSetDescription();
    return descriptions;
  }

  public final DataSetPermissions[] listAllPermissions() throws Exception
  {
    DataSetPermissions[] permissions = new DataSetPermissions[dataSets.length];
    for (int index = 0; index < dataSets.length; index++)
      permissions[index] = dataSets[index].getDataSetPermissions();
    return permissions;
  }

  @Override
  public final void closeGroup() throws Exception
  {
    // Drops the capabilities, the dataset array and the location, and forgets all open names. The
    // in-flight request list is left untouched.
    location = null;
    locationUrl = null;
    capabilities = null;
    dataSets = null;
    openDataSetNames.clear();
  }

  // ----------------------------------------------------------------
  // Implementation of the DataSetGroup interface
  // ================================================================

  // ================================================================
  // Implementation of the Interruptible interface
  // ----------------------------------------------------------------

  public final void interruptRendering(Layer layer)
  {
    // Only the first in-flight request whose layer list contains the layer is interrupted. The
    // scan stops there, even if later requests include the same layer.
    synchronized (backgroundRequests)
    {
      Iterator<BackgroundRequest> bi = backgroundRequests.iterator();
      while (bi.hasNext())
      {
        BackgroundRequest bkg = bi.next();
        if (bkg.getLayers().hasLayer(layer))
        {
          bkg.interrupt();
          return;
        }
      }
    }
  }

  // ----------------------------------------------------------------
  // Implementation of the Interruptible interface
  // ================================================================
}
