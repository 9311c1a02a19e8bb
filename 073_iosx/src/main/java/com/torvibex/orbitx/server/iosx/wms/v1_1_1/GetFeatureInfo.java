/*
 * Takes WMS GetFeatureInfo requests addressed by path; processRequest looks up the session, finds
 * or creates an "IOS" login and returns a 401 status when that fails, and writes nothing to the
 * response once the login succeeds.
 */
package com.torvibex.orbitx.server.iosx.wms.v1_1_1;

import com.torvibex.orbitx.server.ios.ext.I_IOSOperation;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.services.login.client.HTTPLogin;
import com.torvibex.services.login.publics.LoginResult;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.toolx.network.interfaces.http.server.HTTPProtocolHandler;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Processes a WMS "GetFeatureInfo" IOS GET request.
 *
 */
public class GetFeatureInfo implements I_IOSOperation 
	{
	private final static ParameterDefinition sessionIdParameter = new ParameterDefinition("SESSIONID", false);
	
	/**
	 * Tests if this operation accepts the service request.
	 * Looks for: GetFeatureInfo request. The version, update sequence, ... 
	 * are not tested.
	 */
	public boolean acceptsRequest(I_IOSServer iosServer, RequestHeaderReader reader, HTTPQuery query, String path) throws Exception
		{
		// Only the path "GetFeatureInfo" matches, in any case; SERVICE and other parameters are
		// not checked.
		if (path != null && path.equalsIgnoreCase("GetFeatureInfo"))
			{
			return true;
			}
		else
			{
			return false;
			}
		}
	
	public void processRequest(I_IOSServer iosServer, RequestHeaderReader reader, HTTPQuery query, String path, InputStream contentIn, OutputStream httpOut) throws Exception 
		{
		iosServer.findSession(query.getParameterValue(sessionIdParameter));
		
	      // find or create a login
		LoginResult loginResult;
		// On failure a 401 status is written and the method returns at once.
		if (!(loginResult = HTTPLogin.findOrCreateLogin(iosServer.getServiceContainer(), "IOS", reader, query)).isSuccessful())
			{
			HTTPProtocolHandler.returnStatusCode(httpOut, 401);
			return;
			}
		}
	}
