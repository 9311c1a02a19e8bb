package com.torvibex.mapping3d.account;

import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Times;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.AsyncValueLoader;

import java.util.Properties;

/**
 * A login in one of two states: a client credential flow holding its own token, or a deferred flow
 * that asks a loader for the token.
 */
public class CloudLogin implements Login {
	
	//
	// Static initializations
	//
	private static int loginCount = 0;

	//
	// Members
	//
	
	private int state;
	
	private static int CLIENT_CREDENTIAL_FLOW = 1;
	private static int DEFERRED_FLOW = 2;
	
	
	private int loginId;
	private boolean closed;
	
	// State for CLIENT_CREDENTIAL_FLOW
	private String clientId;
	private String clientSecret;
	private String userName;
	private Properties tokenProperties;
	private String accessToken;
	private boolean autoRefresh;
	private double expiresAt;
	
	// State for a deferred login
	private AsyncValueLoader<String> accessTokenLoader;
	
	//
	// Constructor and accessors
	//

	/**
	 * Create a cloud login
	 * @throws Exception 
	 */
	private CloudLogin() throws Exception {
		this.state = 0;
		// Ids are shared across all cloud logins, start at 0 and are used only in log messages.
		this.loginId = loginCount++;
		Message.print("CloudLogin", "Created cloud login " + loginId);
	}
	
	@Override
	public String getAccessToken() {

		String accessToken = null;
		
		// Both flows throw once closed, even when a token is still held.
		if(!closed) {
			if(state == CLIENT_CREDENTIAL_FLOW) {
				if(autoRefresh) {
					double currentTime = Times.currentTime();
					// If a refresh fails, expiresAt is unchanged, so every later call tries again
					// while the previous token is still returned.
					if(currentTime >= expiresAt) {
						refreshAccessToken();
					}
				}
				accessToken = this.accessToken;
				if(accessToken == null) {
					throw new RuntimeException("CloudLogin : Failed to get the accessToken (login " + loginId + ")");
				}
			} else if(state == DEFERRED_FLOW) {
				// The loader's value is returned as is, null included; no expiry is tracked for
				// this flow.
				accessToken = accessTokenLoader.getValue();
			}
			
		} else {
			throw new RuntimeException("CloudLogin : Login " + loginId + " has been closed");
		}
		
		return accessToken;
	}
	
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		if(closed) {
			return;
		} else {
			closed = true;
			Message.print("CloudLogin", "Closed login " + loginId + " at " + Times.currentTimeString());
		}
	}
	
	private void updateExpiry(Properties tokenProperties) {
        // An expires_in that is missing or unreadable counts as 3600 seconds.
        int expiresIn = Numbers.getInteger(CloudAccountOperations.getExpiresIn(tokenProperties), 3600);
        // Example: expires_in 3600 gives now + 3300. Any value below 300 puts expiresAt in the
        // past, so each getAccessToken call refreshes again.
        this.expiresAt = Times.currentTime() + (expiresIn - 300); // shorten by 5 minutes
	}
	
	/**
	 * Refresh the accessToken and return true. Return false in case of a problem.
	 * Updates attributes accessToken, expiresAt and tokenProperties.
	 */
	private Boolean refreshAccessToken() {
	       
        try {
        	
            // The refresh token is read from tokenProperties, which the merge below updates, so a
            // new refresh token from the server is used next time.
            String refreshToken = CloudAccountOperations.getRefreshToken(tokenProperties);		
            if(refreshToken==null) {
				Message.printWarning("CloudLogin", "No refresh token to get new access token for login " + loginId);
        		return Boolean.FALSE;
            }

            Properties refreshTokenResponse = CloudAccountOperations.refreshToken(clientId, clientSecret, refreshToken);
            
            if (CloudAccountOperations.getAccessToken(refreshTokenResponse) != null) {
                accessToken = CloudAccountOperations.getAccessToken(refreshTokenResponse);
				Message.print("CloudLogin", "Refreshed the access token (login " + loginId + ") at " + Times.currentTimeString());
            } else {
				Message.printWarning("CloudLogin", "Failed to get new access token with refresh token (login " + loginId + ") at " + Times.currentTimeString());
        		return Boolean.FALSE;
            }

            // Expiry is taken from the refresh response, not from the original token properties.
            updateExpiry(refreshTokenResponse);

            // Keys missing from the response keep their earlier values in tokenProperties.
            for(String key : refreshTokenResponse.stringPropertyNames()) {
                tokenProperties.setProperty(key, refreshTokenResponse.getProperty(key));
            }
            
            return Boolean.TRUE;
            
        } catch (Exception e) {
        	Message.printError("CloudLogin", e, "Error while refreshing access token (login " + loginId + ") at " + Times.currentTimeString());
   		 	return Boolean.FALSE;
        }
	}
 
	/**
	 * Create a login. ContextShare and BentleyIMS user names get their own login, other user names a ClientCredentialFlow.
	 * @param clientId 
	 * @param clientSecret
	 * @param userName
	 * @param tokenScope
	 * @param autoRefresh whether the access token is refreshed when it expires
	 * @return login
	 * @throws Exception
	 */
	public static Login login(String clientId, String clientSecret, String userName, String tokenScope, boolean autoRefresh) throws Exception {

		// Checked before the IMS name. For ContextShare, tokenScope is passed as the project id.
		if(ContextShareLogin.isContextShareUser(userName)) {
			return ContextShareLogin.login(clientId, clientSecret, userName, tokenScope);
		}
		
		if(BentleyIMSLogin.isBentleyIMSUser(userName)) {
			// Returns the shared IMS login rather than a new one; the credentials, scope and
			// autoRefresh passed in are ignored.
			return Mapping3D.bentleyIMSLogin;
		}
		
		return createClientCredentialFlow(clientId, clientSecret, userName, tokenScope, autoRefresh);
	}
	 
	/**
	 * Create a login with a ClientCredentialFlow. 
	 * 
	 * @param clientId
	 * @param clientSecret
	 * @param userName
	 * @param tokenScope
	 * @param autoRefresh
	 * @return login
	 * @throws Exception
	 */
	public static CloudLogin createClientCredentialFlow(String clientId, String clientSecret, String userName, String tokenScope, boolean autoRefresh) throws Exception {
		
		// The token is requested before the object is built, so a failed request uses no login id.
		Properties tokenProperties = CloudAccountOperations.createToken(clientId, clientSecret, userName, tokenScope);
		
		CloudLogin login = new CloudLogin();

        // ClientCredentialFlow state
        login.state = CLIENT_CREDENTIAL_FLOW;
        login.clientId = clientId;
        login.clientSecret = clientSecret;
		login.userName = userName;
        login.tokenProperties = tokenProperties;
        login.autoRefresh = autoRefresh;
        login.accessToken = CloudAccountOperations.getAccessToken(login.tokenProperties);
		
		if(login.accessToken == null) {
			throw new RuntimeException("CloudLogin : Failed to get the accessToken from login response");
		}
		
		// Without autoRefresh, expiresAt stays 0 and getAccessToken never checks it.
		if(autoRefresh) {
		    // A refresh token is required; compute when the access token expires
			String refreshToken = CloudAccountOperations.getRefreshToken(login.tokenProperties);		
            if(refreshToken==null) {
        		throw new RuntimeException("CloudLogin : Refresh token not found for auto-refresh login");
            }  
            login.updateExpiry(login.tokenProperties);			
		}

		Message.print("CloudLogin", "Initialized as 'ClientCredentialFlow': at " + Times.currentTimeString() + " (user " + login.userName + ", refresh " + autoRefresh + ")");
		login.closed = false;

		return login;
	}
		
	/**
	 * Create with a deferred login, delegating fetching the accessToken to a object
	 * @param accessTokenLoader
	 * @throws Exception
	 */
	
	public static CloudLogin createDeferred(AsyncValueLoader<String> accessTokenLoader) throws Exception {
		
		// Checked before construction so a rejected call uses no login id.
		if(accessTokenLoader == null) {
			throw new RuntimeException("CloudLogin : Cannot create a login without access token loader.");
		}		
		
		CloudLogin login = new CloudLogin();

		// Deferred Flow state
        login.state = DEFERRED_FLOW;
        login.accessTokenLoader = accessTokenLoader;
        if(login.accessTokenLoader == null) {
			throw new RuntimeException("CloudLogin : Access token loader cannot be null.");
        }

		Message.print("CloudLogin", "Initialized as 'Deferred' at " + Times.currentTimeString());
		login.closed = false;

		return login;
	}
	
}
