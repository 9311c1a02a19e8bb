/*
 * Serves WMS 1.1.1 GetMap requests: it accepts requests named "GetMap" or "map", checks the
 * caller's login, reads the layer list, SRS, BBOX, image size and colour parameters, and produces
 * an ARGB int buffer of width×height pixels that is encoded in the requested format. Rendering
 * passes from processRequest through renderScaledView to renderView. renderView builds a LayerList
 * from per-layer session state, which the static getters and setters store under name-prefixed
 * keys, adds the session's selection, and sends the list to the server as a RenderRequest. Invalid
 * SRS or BBOX values produce either an error drawn into the image or an XML error report.
 * Successful renders can also be written as rows to a database table through one connection that
 * is shared across requests under a lock.
 */
package com.torvibex.orbitx.server.iosx.wms.v1_1_1;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.filter.ext.DataSetMaskFilter;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.mask.DataSetMask;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.layer.SelectionLayer;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbitx.server.ios.IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSOperation;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.flash.ImageOutput;
import com.torvibex.orbitx.server.request.RenderRequest;
import com.torvibex.services.login.client.HTTPLogin;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.login.publics.LoginResult;
import com.torvibex.tool.Colors;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.Parameter;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.toolx.network.interfaces.http.server.HTTPProtocolHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.Date;

public class GetMap implements I_IOSOperation {

    /**
     * SESSIONID selects the session whose stored legend modifiers, masks, filters, selection and
     * highlight settings feed renderView; its value is passed to findSession as is.
     */
    private static final ParameterDefinition SESSION_ID = new ParameterDefinition("SESSIONID", false);
    private static final ParameterDefinition VIEW_NAME = new ParameterDefinition("VIEWNAME", true);
    /**
     * Read as a boolean; when true, selected objects are highlighted even in an auxiliary view,
     * meaning one whose VIEWNAME is non-empty and not "MainView".
     */
    private static final ParameterDefinition FORCE_HIGHLIGHT = new ParameterDefinition("FORCEHIGHLIGHT", true, "FALSE");
    
    private static final ParameterDefinition VERSION = new ParameterDefinition("VERSION", false);
    private static final ParameterDefinition REQUEST = new ParameterDefinition("REQUEST", false);
    private static final ParameterDefinition LAYERS = new ParameterDefinition("LAYERS", false);
    private static final ParameterDefinition STYLES = new ParameterDefinition("STYLES", false);
    private static final ParameterDefinition SRS = new ParameterDefinition("SRS", false);
    private static final ParameterDefinition BBOX = new ParameterDefinition("BBOX", false);
    private static final ParameterDefinition WIDTH = new ParameterDefinition("WIDTH", false);
    private static final ParameterDefinition HEIGHT = new ParameterDefinition("HEIGHT", false);
    private static final ParameterDefinition FORMAT = new ParameterDefinition("FORMAT", false);
    private static final ParameterDefinition TRANSPARENT = new ParameterDefinition("TRANSPARENT", true, "FALSE");
    private static final ParameterDefinition BGCOLOR = new ParameterDefinition("BGCOLOR", true, "0xFFFFFF");
    /**
     * Its value goes through Exceptions.getFormat, which decides whether an invalid request gets
     * its error drawn on the map or gets an XML error report.
     */
    private static final ParameterDefinition EXCEPTIONS = new ParameterDefinition("EXCEPTIONS", true, "application/vnd.ogc.se_xml");
    private static final ParameterDefinition TIME = new ParameterDefinition("TIME", true);
    private static final ParameterDefinition ELEVATION = new ParameterDefinition("ELEVATION", true);
    private static final ParameterDefinition SLD = new ParameterDefinition("SLD", true);
    private static final ParameterDefinition WFS = new ParameterDefinition("WFS", true);
    
    /**
     * Used for both response headers written by processRequest: the XML error report and the
     * image.
     */
    private static final HTTPVersion HTTP_VERSION_1_1 = new HTTPVersion(1, 1);
    
    /**
     * Read lazily from "wms.log.view.enabled" after the first successful render; null means the
     * property has not been read yet.
     */
    private Boolean loggingEnabled = null;
    /**
     * Guards both the lazy opening of logConnection and every statement executed on it, so
     * concurrent requests share one connection.
     */
    private Object logLock = new Object();
    private DatabaseConnection logConnection = null;

    /**
     * Returns true if this operation accepts the specified request.  The operation declares
     * its names explicitly.
     */
    public boolean acceptsRequest(I_IOSServer server, RequestHeaderReader header,
            HTTPQuery query, String requestName) throws Exception {

        // Matching is case-sensitive: "GetMap" and "map" are accepted, but "getmap" and a null
        // name are not.
        if (requestName != null && (requestName.equals("GetMap") || requestName.equals("map"))) {
            return true;
        }
        return false;
    }
    
    
    /**
     * Get the legend modifiers for the layer in the given session.
     * If session is null return null.
     */
    public static ModifierSet getLegendModifiers(I_IOSSession session, String dataSetName) {

        if (session == null) {
            return null;
        }
        // Each layer has its own session key made of a prefix plus the layer name, e.g. layer
        // "roads" is stored under "LegendModifiers_roads"; a missing entry gives null.
        return (ModifierSet) session.getParameter("LegendModifiers_" + dataSetName);
    }
    
    /**
     * Set the legend modifiers for the layer in the given session.
     */
    public static void setLegendModifiers(I_IOSSession session, String datasetName, ModifierSet modifiers) {

        // Unlike the getter, there is no null check here, so the caller must pass a real session.
        session.setParameter("LegendModifiers_" + datasetName, modifiers);
    }
    
    /**
     * Get the object mask for the layer in the given session.
     * If session is null return null.
     */
    public static DataSetMask getObjectMask(I_IOSSession session, String dataSetName) {

        if (session == null) {
            return null;
        }
        // The key is "ObjectMask_" plus the layer name; in renderView a stored mask overrides any
        // stored filter for that layer.
        return (DataSetMask) session.getParameter("ObjectMask_" + dataSetName);
    }
    
    /**
     * Set the object mask for the layer in the given session.
     */
    public static void setObjectMask(I_IOSSession session, String datasetName, DataSetMask objectMask) {

        session.setParameter("ObjectMask_" + datasetName, objectMask);
    }

    /**
     * Get the object filter for the layer in the given session.
     * If session is null return null.
     */
    public static ObjectFilter getObjectFilter(I_IOSSession session, String dataSetName) {

        if (session == null) {
            return null;
        }
        // The key is "ObjectFilter_" plus the layer name; renderView uses it only when no mask is
        // stored for the same layer.
        return (ObjectFilter) session.getParameter("ObjectFilter_" + dataSetName);
    }
    
    /**
     * Set the object filter for the layer in the given session.
     */
    public static void setObjectFilter(I_IOSSession session, String datasetName, ObjectFilter objectFilter) {

        session.setParameter("ObjectFilter_" + datasetName, objectFilter);
    }

    /**
     * Render the given layers into the given image buffer.
     */
    private static void renderView(IOSServer server, int[] buffer,
            int width, int height, Color bg, String[] layerNames,
            SpatialBounds spatialBounds, String spareVar, 
            boolean forceHighlight, I_IOSSession session, 
            Login login, String crsCode) throws Exception {

        // With no bounds, nothing is rendered and the first width*height ints of the buffer are
        // set to the background colour. getRGB includes alpha, so a transparent background gives
        // fully transparent pixels.
        if (spatialBounds == null) {
            // If the system area is null then fill the bufer with the background color.
            int col = bg.getRGB();
            int i = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    buffer[i++] = col;
                }
            }
            return;
        }
        // Each layer is inserted at index 0, so the list ends up in reverse query order:
        // LAYERS=a,b gives the list [b, a].
        LayerList list = new LayerList();
        for (int i = 0; i < layerNames.length; i++) {
            // Add all layers to the render list.
            String layerName = layerNames[i];
            ModifierSet legend = getLegendModifiers(session, layerName);
            DataSetLayer layer = new DataSetLayer(layerName, legend);
            list.addAt(0, layer);
            ObjectFilter filter = getObjectFilter(session, layerName);
            DataSetMask mask = getObjectMask(session, layerName);
            // A stored mask takes precedence: any stored filter is replaced by a DataSetMaskFilter
            // wrapping the mask.
            if (mask != null) {
                filter = new DataSetMaskFilter(mask);
            }
            if (filter != null) {
                layer.setObjectFilter(filter);
            }
        }
        // Add the selected objects to a selection layer if this is the main view or highlighting is forced.
        ViewDefinition definition = new ViewDefinition(width, height, 0, 3571.428571428571);
        definition.setCRS(crsCode);
        definition.setBackground(bg);
        definition.setFillBackground(true);
        // The view area is the BBOX rectangle taken corner to corner.
        definition.setBoxSystemArea(spatialBounds.getMinX(), spatialBounds.getMinY(), spatialBounds.getMaxX(), spatialBounds.getMaxY(), 0);
        if (session != null) {
            // A null or empty view name, or "MainView" in any case, counts as the main view. Only
            // the main view stores its definition as "LastViewDefinition" in the session.
            boolean isAuxiliaryView = spareVar != null && spareVar.length() > 0 && !spareVar.equalsIgnoreCase("MainView");
            if (!isAuxiliaryView) {
                session.setParameter("LastViewDefinition", definition);
            }
            Object highlightObj = session.getParameter("HighlightSelection");
            if (highlightObj == null) {
                highlightObj = "";
            }
            // Highlighting stays on unless "HighlightSelection" holds the text "false" in any
            // case; a missing value becomes "" and so also leaves it on.
            boolean notHighlighted = highlightObj.toString().equalsIgnoreCase("false");
            // For example, VIEWNAME=Overview with FORCEHIGHLIGHT=false adds no selection layer,
            // while FORCEHIGHLIGHT=true adds it.
            if (!notHighlighted && (!isAuxiliaryView || forceHighlight)) {
                ObjectHolder[] selObjects = (ObjectHolder[]) session.getParameter("SelectedObjects");
                if (selObjects != null && selObjects.length > 0) {
                    ObjectReference[] selRefs = new ObjectReference[selObjects.length];
                    for (int i = 0; i < selRefs.length; i++) {
                        selRefs[i] = selObjects[i].getReference();
                    }
                    String strColor = null;
                    Object selColorObj = session.getParameter("HighlightColor");
                    if (selColorObj != null) {
                        strColor = selColorObj.toString();
                    }
                    // Red is given to Colors.parseColor as the default for when no
                    // "HighlightColor" is stored.
                    Color color = Colors.parseColor(strColor, Color.red);
                    SelectionLayer selLayer = new SelectionLayer(color);
                    // All selected references are registered under the dataset name of the first
                    // one. The selection layer goes to index 0, ahead of every data layer in the
                    // list.
                    selLayer.setSelectedObjects(selRefs[0].getDataSetName(), selRefs);
                    list.addAt(0, selLayer);
                }
            }
        }
        // Calculate the view in the given buffer.
        BufferedImage image = BufferedImageFactory.createARGBInt(width, height, buffer, false);
        ViewGraphics g = new ViewGraphics(image);
        // The login id is used as the domain name of the render request.
        String domainName = login.getLoginId();
        // Render the view through the server.
        server.runEOSOperation(new RenderRequest(domainName, "wms", definition, list, g));
        g.dispose();
    }

    /**
     * This method is used to render another scaled view the fits the data you would like to view.
     */
    private void renderScaledView(IOSServer server, int[] buffer, int width, int height, Color bg, String[] layerNames, SpatialBounds systemArea, String spareVar, boolean forceHighlight, I_IOSSession session, Login login, String crsCode) throws Exception {

        if (systemArea == null) {
            // Do a normal render.
            renderView(server, buffer, width, height, bg, layerNames, systemArea, spareVar, forceHighlight, session, login, crsCode);
            return;
        }
        // The scale fits the BBOX into width×height while keeping its aspect ratio. For example, a
        // 400×300 image with a BBOX of 2000×1000 units gives scale = min(0.2, 0.3) = 0.2, so xsize
        // = 400 and ysize = 200.
        double scale = Math.min(((double) width) / systemArea.getSizeX(), ((double) height) / systemArea.getSizeY());
        int xsize = (int) Math.round(scale * systemArea.getSizeX());
        int ysize = (int) Math.round(scale * systemArea.getSizeY());

        // When the rounded aspect size equals the requested size, the render goes straight into
        // the caller's buffer with no temporary copy.
        if (xsize == width && ysize == height) {
            // Render a normal view. If the scale is just one, no need for a buffer
            renderView(server, buffer, xsize, ysize, bg, layerNames, systemArea, spareVar, forceHighlight, session, login, crsCode);
            return;
        }
        // Otherwise the view is rendered at the aspect size, e.g. 400×200, into a temporary buffer
        // and then resized to fill the full 400×300 caller buffer.
        int[] buf = new int[xsize * ysize];
        Message.print("GetMap", "Rendering aspect view (" + xsize + "," + ysize + ") of (" + width + "," + height + ")");
        renderView(server, buf, xsize, ysize, bg, layerNames, systemArea, spareVar, forceHighlight, session, login, crsCode);
        ImageUtil.resize(buf, xsize, ysize, buffer, width, height);
    }

    private void logRequest(I_IOSServer server, int width, int height, String[] layerNames, Login login) throws Exception {

        // An empty or missing table name turns logging off even when "wms.log.view.enabled" is
        // true.
        String dbTable = server.getConfiguration().getProperty("wms.log.view.tablename", "").trim();
        if (dbTable.length() == 0) {
            return;
        }

        // The layer names are joined with commas, e.g. ["a","b"] becomes "a,b".
        StringBuffer lb = new StringBuffer(100);
        for (int i = 0; i < layerNames.length; i++) {
            if (i > 0) {
                lb.append(',');
            }
            lb.append(layerNames[i]);
        }


        // The timestamp is taken before waiting for the lock, so it records when the request
        // arrived here rather than when the row is written.
        long time = new Date().getTime();

        // Synchronise on the log lock so that the log connection is opened only once and shared between requests.
        synchronized (logLock) {

            // The connection is opened on the first logged request. If no data source is
            // configured, the method returns and leaves it null, so the configuration is read
            // again on the next request.
            if (logConnection == null) {
                // Open an internal database connection.
                String dataSourceName = server.getConfiguration().getProperty("wms.log.view.datasourcename", "").trim();
                if (dataSourceName.length() == 0) {
                    return;
                }
                Message.print("GetMap", "Opening log database connection '" + dataSourceName + "'");
                logConnection = ConnectionManager.openPrivate(dataSourceName);

            }

            // Log a view request; quotes in the text values are doubled so they stay inside the SQL literals.
            String userName = String.valueOf(login.getUserName()).replace("'", "''");
            String layerList = lb.toString().replace("'", "''");
            // The row values are, in order: user name, timestamp, width, height and layer list, so
            // the table's columns must follow that order. A null user name becomes the text
            // "null".
            String sqlText = "INSERT INTO " + dbTable + " VALUES ('" + userName + "',{ts '" + new Timestamp(time) + "'}," + width + "," + height + ",'" + layerList + "')";
            
            Message.printDebug("GetMap", "View request log '" + sqlText + "'");
            logConnection.execute(sqlText, true);
        }
    }

    /**
     * Process the given HTTP request.
     */
    public void processRequest(I_IOSServer server, RequestHeaderReader header,
            HTTPQuery query, String httpMethod, InputStream postedContentStream,
            OutputStream outputStream) throws Exception {

        // The session is looked up before the login check and may be null; a null session turns
        // off all session-based layer state and highlighting in renderView.
        I_IOSSession session = server.findSession(query.getParameterValue(SESSION_ID));

        LoginResult result = HTTPLogin.findOrCreateLogin(server.getServiceContainer(), "IOS", header, query);
        // If login was not successful then quit here.
        if (!result.isSuccessful()) {
            // A failed login gets a bare 401 response, and no other parameter is parsed.
            HTTPProtocolHandler.returnStatusCode(outputStream, 401);
            return;
        }
        // Valid login if this code is reached.
        boolean invalidRequest = false;
        String invalidReason = null;
        String reasonMessage = null;

        // Retrieve and check the request parameter in the query.
        String exceptionFormat = Exceptions.getFormat(query.getParameterValue(EXCEPTIONS));

        // The values come back in query order; renderView reverses that order when it builds the
        // layer list.
        String[] layerNames = query.findParameter(LAYERS).getValues();
        Parameter styles = query.findParameter(STYLES);
        if (styles != null) {
            styles.getValues();
        }

        Parameter viewNameP = query.findParameter(VIEW_NAME);
        String viewName = null;
        if (viewNameP != null) {
            // Only the first VIEWNAME value is used; it becomes the view name that renderView
            // tests against "MainView".
            viewName = viewNameP.getValue(0);
        }
        boolean forceHighlight = query.getBooleanParameterValue(FORCE_HIGHLIGHT);

        // Get the CRS code from the query.
        Parameter srs = query.findParameter(SRS);
        String crs = null;
        if (srs != null) {
            crs = srs.getRawValue();
        }
        // SRS is normalised as follows: "NONE" and "undefined" become null, "EPSG:4326" becomes
        // "4326", a value with no colon passes through unchanged, and any other prefix such as
        // "CRS:84" marks the request invalid.
        if (crs != null) {
            if (crs.equalsIgnoreCase("NONE")) {
                crs = null;
            } else if (crs.equalsIgnoreCase("undefined")) {
                crs = null;
            }
            if (crs != null) {
                if (crs.indexOf(":") != -1) {
                    String[] crsParts = crs.split(":");
                    if (crsParts[0].equals("EPSG")) {
                        crs = crsParts[1];
                    } else {
                        invalidRequest = true;
                        invalidReason = "InvalidSRS";
                        reasonMessage = "Invalid SRS.  This server only supports EPSG codes.";
                    }
                }
            }
        }
        // Decoding runs even for an invalid SRS and even when crs is null; its result is used only
        // on the rendering path.
        String dsCRS = CRS.decodeCRSCode(crs);

        // Process the BBOX.
        Parameter bboxP = query.findParameter(BBOX);
        // The BBOX values are read by position in the order minx, miny, maxx, maxy.
        double minx = Double.parseDouble(bboxP.getValue(0));
        double miny = Double.parseDouble(bboxP.getValue(1));
        double maxx = Double.parseDouble(bboxP.getValue(2));
        double maxy = Double.parseDouble(bboxP.getValue(3));

        // System area to be viewed.
        SpatialBounds systemArea = SpatialBounds.fromXY(minx, miny, maxx, maxy);

        boolean bboxHasInvalidValue = false;
        // A BBOX whose four values are all zero, or that contains any NaN (parseDouble accepts
        // "NaN"), is rejected, and the area is cleared so nothing is drawn.
        if (minx == 0 && miny == 0 && maxx == 0 && maxy == 0) {
            bboxHasInvalidValue = true;
        }
        if (Double.isNaN(minx) || Double.isNaN(miny) || Double.isNaN(maxx) || Double.isNaN(maxy)) {
            bboxHasInvalidValue = true;
        }
        if (bboxHasInvalidValue) {
            invalidRequest = true;
            invalidReason = "InvalidDimensionValue";
            reasonMessage = "BBOX parameter contains an invalid dimension value.";
            // Set the system area to null so that nothing is displayed.
            systemArea = null;
        }

        // Retrieve the parameters concerning the image (width, height, format, etc.)
        int width = Integer.parseInt(query.findParameter(WIDTH).getValue(0));
        int height = Integer.parseInt(query.findParameter(HEIGHT).getValue(0));
        Parameter bgColorStr = query.findParameter(BGCOLOR);
        Color white = Color.white;
        // The background is white when BGCOLOR is absent; otherwise the value is parsed with white
        // as the default.
        Color backgroundColor = bgColorStr == null ? white : HTTPMessage.getHTTPColor(bgColorStr.getValue(0), white);
        boolean isTransparent = query.getBooleanParameterValue(TRANSPARENT);
        // TRANSPARENT keeps the red, green and blue of the background and sets its alpha to 0.
        if (isTransparent) {
            backgroundColor = new Color(backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue(), 0);
        }

        // Holds the final width*height ARGB pixels that ImageOutput encodes.
        int[] top = null;

        // Render the scaled view if everything is OK
        if (invalidRequest) {
            // An on-map error draws the message into the image and then continues to the normal
            // image output. Any other format returns an XML report and stops here.
            if (Exceptions.isOnMap(exceptionFormat)) {
                // Draw the error onto a map image.
                String errorImage = Exceptions.getFormat("inimage");
                top = new int[width * height];
                Exceptions.showErrorOnMap(errorImage, invalidReason, reasonMessage, top, width, height, backgroundColor);
            } else {
                // Write back the error xml document to the output stream.
                byte[] outputBytes = Exceptions.getErrorReport(exceptionFormat, invalidReason, reasonMessage);
                // Return mime type.
                String mimeType = ImageOutput.getMIMEType("text/xml");
                String serverName = "Internet Orbit Server";
                String date = HTTPMessage.getHTTPDate();
                int contentLength = outputBytes.length;
                String contentType = mimeType;
                String cacheControl = "no-store";

                // Send a full valid error output.
                ResponseHeaderWriter writer = new ResponseHeaderWriter(HTTP_VERSION_1_1, 200);
                writer.addHeaderLine("Server", serverName);
                writer.addHeaderLine("Date", date);
                writer.addHeaderLine("Content-Length", "" + contentLength);
                writer.addHeaderLine("Content-Type", contentType);
                writer.addHeaderLine("Cache-Control", cacheControl);

                writer.write(outputStream);
                outputStream.write(outputBytes, 0, outputBytes.length);

                return;
            }
        } else {
            top = new int[width * height];
            // Render the view normally.
            renderScaledView((IOSServer) server, top, width, height, backgroundColor, layerNames, systemArea, viewName, forceHighlight, session, result.getLogin(), dsCRS);
            // Log the view request parameters if this option is enabled

            try {
                // The enable flag is read once per GetMap instance and then cached.
                if (loggingEnabled == null) {
                    String enableStr = server.getConfiguration().getProperty("wms.log.view.enabled", "").trim();
                    loggingEnabled = new Boolean(enableStr.equalsIgnoreCase("true"));
                    Message.printDebug("GetMap", "Logging WMS GetMap requests ? " + loggingEnabled + " (" + enableStr + ")");
                }
                if (loggingEnabled.booleanValue()) {
                    // Perform logging.
                    logRequest(server, width, height, layerNames, result.getLogin());
                }
            } catch (Exception e) {
                Message.printError("GetMap", e, "Error while logging WMS GetMap request");
            }
        }

        // Write the output image as bytes.
        String mimeType = ImageOutput.getMIMEType(query.findParameter(FORMAT.getName()).getValue(0));
        // The image is encoded into memory first so that Content-Length is known before the
        // headers are written.
        BufferOutputStream bout = new BufferOutputStream(16384);
        ImageOutput.write(mimeType, top, width, height, backgroundColor, bout);

        // Copy the bytes of the image to the output stream.
        String serverName = "Internet Orbit Server";
        String date = HTTPMessage.getHTTPDate();
        int contentLength = bout.getSize();
        String contentType = mimeType;
        String cacheControl = "no-store";
        ResponseHeaderWriter writer = new ResponseHeaderWriter(HTTP_VERSION_1_1, 200);
        writer.addHeaderLine("Server", serverName);
        writer.addHeaderLine("Date", date);
        writer.addHeaderLine("Content-Length", "" + contentLength);
        writer.addHeaderLine("Content-Type", contentType);
        writer.addHeaderLine("Cache-Control", cacheControl);

        // The headers are written before the image bytes, and the body length matches the
        // Content-Length computed from the buffer.
        writer.write(outputStream);
        outputStream.write(bout.getBuffer(), 0, bout.getSize());
    }
}
