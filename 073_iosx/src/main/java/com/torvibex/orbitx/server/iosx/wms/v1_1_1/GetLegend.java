/*
 * Renders the legends of the requested WMS layers into one image and sends it as the HTTP
 * response. For each name in LAYERS it runs a model-definitions operation and a legend operation
 * through the IOS server, turns both into display components, and gathers all of them in layer
 * order. The image size comes from the combined size of those components; the components are drawn
 * onto an opaque white ARGB buffer, encoded in the FORMAT given by the client (PNG by default) and
 * sent with a 200 header that carries the exact length.
 */
package com.torvibex.orbitx.server.iosx.wms.v1_1_1;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.display.DisplayComponent;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.system.dataset.operation.GetLegendOperation;
import com.torvibex.orbit.system.dataset.operation.GetLegendResult;
import com.torvibex.orbit.system.dataset.operation.GetModelDefinitionsOperation;
import com.torvibex.orbit.system.dataset.operation.GetModelDefinitionsResult;
import com.torvibex.orbitx.server.ios.ext.I_IOSOperation;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.iosx.flash.ImageOutput;
import com.torvibex.services.login.client.HTTPLogin;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.login.publics.LoginResult;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.Parameter;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.toolx.network.interfaces.http.server.HTTPProtocolHandler;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles WMS GetLegend request.
 * 
 */
public final class GetLegend implements I_IOSOperation
	{
	private static final ParameterDefinition sessionIdParameter = new ParameterDefinition("SESSIONID", false);
	private static final ParameterDefinition requestParameter = new ParameterDefinition("REQUEST", false);
	private static final ParameterDefinition formatParameter = new ParameterDefinition("FORMAT", false);
	private static final ParameterDefinition layersParameter = new ParameterDefinition("LAYERS", false);
	private static final ParameterDefinition stylesParameter = new ParameterDefinition("STYLES", false);
	private static final HTTPVersion httpVersion = new HTTPVersion(1, 1);

	/**
	 * Tests if this operation accepts the service request. Looks for:
	 * GetLegend request. The version, update sequence, ... are not tested.
	 */
	public final boolean acceptsRequest(I_IOSServer iosServer, RequestHeaderReader reader, HTTPQuery query, String path) throws Exception
		{
		if (path != null && path.equalsIgnoreCase("GetLegend"))
			{
			return true;
			} else
			{
			return false;
			}
		}
	
	
	public final void processRequest(I_IOSServer iosServer,	RequestHeaderReader reader, HTTPQuery query, String path,
			InputStream contentIn, OutputStream httpOut) throws Exception
			{
			iosServer.findSession(query
					.getParameterValue(sessionIdParameter));
			LoginResult loginResult;
			if (!(loginResult = HTTPLogin.findOrCreateLogin(iosServer
					.getServiceContainer(), "IOS", reader, query))
					.isSuccessful())
				{
				HTTPProtocolHandler.returnStatusCode(httpOut, 401);
				return;
				}
		
			// LAYERS holds the names of the datasets whose legends are drawn, one legend per name,
			// in the order given.
			String[] layerNames = query.findParameter(layersParameter).getValues();
			Parameter styleParam;
			String[] styleNames = (styleParam = query.findParameter(stylesParameter)) != null ? styleParam.getValues() : null;
		
			Login login = loginResult.getLogin();
		
			List<DisplayComponent> comps = new ArrayList<DisplayComponent>();
		
			// Each layer costs two dataset operations: model definitions first, then the legend,
			// and both are passed to DisplayComponent.create.
			for (String layerName : layerNames)
				{
				// retreive model
				GetModelDefinitionsOperation getModelDefinitions = new GetModelDefinitionsOperation(
						layerName);
				GetModelDefinitionsResult modelDefinitionsResponse = (GetModelDefinitionsResult) iosServer
						.runDataSetOperation(login, getModelDefinitions);
				ModelDefinition[] modelDefs = modelDefinitionsResponse
						.getModelDefinitions();
		
				// retreive local legend
				GetLegendOperation getLegend = new GetLegendOperation(layerName);
				GetLegendResult getLegendResponse = (GetLegendResult) iosServer
						.runDataSetOperation(login, getLegend);
				Legend legend = getLegendResponse.getLegend();
		
				// link them and initialize display components
				DisplayComponent[] layerDisplayComponents = DisplayComponent
						.create(legend, modelDefs);
				// Components from every layer go into one list, so the final image holds all
				// requested legends together.
				for (int i = 0; i < layerDisplayComponents.length; i++)
					{
					comps.add(layerDisplayComponents[i]);
					}
				}       	
		
			// compute size of image
			DisplayComponent[] fixedComps = comps.toArray(new DisplayComponent[0]);
			// Example: a combined size of 120.3 by 45.0 gives a 122 by 45 image, since the width
			// is rounded up and then widened by one pixel while the height is only rounded up.
			double[] d = DisplayComponent.getSize(fixedComps);
			int width = (int) Math.ceil(d[0]) + 1;
			int height = (int) Math.ceil(d[1]);
		
			int[] buffer = new int[width * height];
			// 0xffffffff is opaque white in ARGB, so areas the legend does not cover stay white.
			for (int i = 0; i < buffer.length; i++)
				buffer[i] = 0xffffffff;
			IntBufferImage image = new IntBufferImage(
					IntBufferImage.TYPE_ARGB, buffer, width, height);
			ViewGraphics g = new ViewGraphics(image.asBufferedImage());
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
		
			// render the legend components
			Point2D.Double offset = new Point2D.Double(0, 0);
			// Every component is rendered with the same (0, 0) offset and black as the colour
			// argument.
			for (int i = 0; i < fixedComps.length; i++)
				fixedComps[i].render(g, offset, OrbitColor.BLACK);
			g.dispose();
		
			// write image out
			IntBufferImage responseImage = image;
			String requestedFormat = "png";
			Parameter requestedFormatParam;
			// When FORMAT is absent the format stays "png"; when present its raw value is passed
			// to ImageOutput.getMIMEType, which also supplies the Content-Type.
			if ((requestedFormatParam = query.findParameter(formatParameter.getName())) != null)
				{
				requestedFormat = requestedFormatParam.getRawValue();
				}
		
			String mimeType = ImageOutput.getMIMEType(requestedFormat);
		
			BufferOutputStream out = new BufferOutputStream(16384);
			ImageOutput.write(mimeType, responseImage.getIntBuffer(),
					responseImage.getWidth(), responseImage.getHeight(),
					Color.white, out);
		
			String contentType = mimeType;
			// Only the first out.getSize() bytes of the buffer are image data, so that count is
			// used both as Content-Length and as the length written after the header.
			byte[] bytes = out.getBuffer();
			int bytesLength = out.getSize();
			String serverName = "Internet Orbit Server";
			String date = HTTPMessage.getHTTPDate();
			String cacheControl = "no-store";
		
			// create the response header
			ResponseHeaderWriter responseWriter = new ResponseHeaderWriter(
					httpVersion, 200);
			responseWriter.addHeaderLine("Server", serverName);
			responseWriter.addHeaderLine("Date", date);
			responseWriter.addHeaderLine("Content-Length", bytesLength + "");
			responseWriter.addHeaderLine("Content-Type", contentType);
			responseWriter.addHeaderLine("Cache-Control", cacheControl);
			responseWriter.write(httpOut);
		
			// write the response stream
			httpOut.write(bytes, 0, bytesLength);
			} 
	
		}
