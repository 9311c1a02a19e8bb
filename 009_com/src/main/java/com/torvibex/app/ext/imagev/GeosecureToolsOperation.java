/*
 * HTTP operation that revokes an access token of the "AGIVGeosecure" login type. acceptsRequest
 * claims requests whose Service parameter is "GeosecureTools" in any case. processRequest acts
 * only when the method is "RevokeAccessToken": it finds the login whose user name is the token
 * type and token joined by a slash and whose password is the token, then revokes the user's token
 * and closes the login. It answers that method with headers and an empty body; any other method
 * writes nothing to the output.
 */
package com.torvibex.app.ext.imagev;

import com.torvibex.services.login.publics.ILoginService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.user.publics.ITokenBearingUser;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.toolx.network.interfaces.http.server.HTTPOperation;

import java.io.InputStream;
import java.io.OutputStream;

public class GeosecureToolsOperation implements HTTPOperation {

	private I_ServiceContainer serviceContainer;
	private String logName = GeosecureToolsOperation.class.getSimpleName();

	public final static ParameterDefinition SERVICE = new ParameterDefinition("Service", false, "");
	public final static ParameterDefinition ACCESS_TOKEN = new ParameterDefinition("AccessToken", false, "");

	public GeosecureToolsOperation(I_ServiceContainer serviceContainer) {
		this.serviceContainer = serviceContainer;
	}

	/**
	 * The comparison ignores case, so "geosecuretools" is accepted too; the value matches the name
	 * returned by getName.
	 */
	@Override
	public boolean acceptsRequest(RequestHeaderReader requestHeaderReader, HTTPQuery query, String method)
			throws Exception {
		String serviceArg = query.getParameterValue(SERVICE);
		if (serviceArg.equalsIgnoreCase("GeosecureTools")) {
			return true;
		}
		return false;
	}

	@Override
	public String getName() {
		return "GeosecureTools";
	}
	
	@Override
	public void processRequest(RequestHeaderReader requestHeaderReader, HTTPQuery query, String method,
			InputStream input, OutputStream output) throws Exception {
		
		// Compared without regard to case; for any other method the output stream is left
		// untouched.
		if (method.equalsIgnoreCase("RevokeAccessToken")) {
			
			String accessTokenArg = query.getParameterValue(ACCESS_TOKEN);
			// Stays 200 when the token is empty or no login matches; only a failure while revoking
			// or closing sets 500.
			int status = 200;
			
			// If we found an accessToken argument, so we attempt to revoke it.
			if (accessTokenArg.length() > 0) {
				// For token "abc" the lookup uses user name "AGIVGeosecure/abc" and password
				// "abc".
				String username = "AGIVGeosecure" + "/" + accessTokenArg;
				String password = accessTokenArg;
				
				// The login service is found by the fixed name "LoginService", not through
				// configuration.
				ILoginService loginService = (ILoginService)this.serviceContainer.find("LoginService");
				Login login = loginService.findLogin(username, password);

				if (login != null) {
					// Remove the login object.
					try {
						// A login whose user does not carry tokens skips the revoke but is still
						// closed.
						if (login.getUser() instanceof ITokenBearingUser) {
							ITokenBearingUser user = (ITokenBearingUser)login.getUser();
							user.revokeAccessToken();
						}
						
						// Runs after the revoke. If the revoke throws, the login stays open,
						// the error is logged and a 500 status is sent.
						loginService.closeLogin(login.getLoginId());
					}
					catch(Exception ex) {
						Message.printError(this.logName, ex, "Error closing login for the given 'AGIVGeosecure' access token.");
						status = 500;
					}
				}
				else {
					Message.print(this.logName, "No login found for the given 'AGIVGeosecure' access token.");
				}
				
			}
			
			// Send a response.
			{
				String body = "";
				// Get the body in bytes.
				byte[] bodyBytes = body.getBytes();
				
				// The body is empty, so Content-Length is 0.
				int length = body.getBytes().length;
				
				String server = "Internet Orbit Server";
				String dateString = HTTPMessage.getHTTPDate();
				String contentType = "text/xml";
				String cacheMode = "no-store";
				
				// The body is always empty. The status is 200 whether or not a login was found,
				// and 500 if revoking or closing a found login failed.
				ResponseHeaderWriter rhw = new ResponseHeaderWriter(HTTPVersion.V1_1, status);
				rhw.addHeaderLine("Server", server);
				rhw.addHeaderLine("Date", dateString);
				rhw.addHeaderLine("Content-Length", "" + length);
				rhw.addHeaderLine("Content-Type", contentType);
				rhw.addHeaderLine("Cache-Control", cacheMode);
				// The status line and headers go out first; the body, here zero bytes, follows.
				rhw.write(output);

				Message.print(this.logName, "Sending response (" + length + " bytes)");
				output.write(bodyBytes, 0, length);
			}
		}
		
	}

}
