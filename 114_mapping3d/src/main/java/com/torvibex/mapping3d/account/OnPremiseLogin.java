/*
 * Represents a session on an on-premise server as a Login whose access token is the sessionId from
 * the server's login response. The static login method reads connection properties and calls
 * OnPremiseAccountOperations.login, and the constructor keeps the result and starts touchSession
 * at once. touchSession calls the touch API and schedules itself again at the reported expiry,
 * forming a self-renewing chain. close logs out once and sets the flag that makes getAccessToken
 * throw.
 */
package com.torvibex.mapping3d.account;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Times;
import com.torvibex.tool.message.Message;

import java.util.Date;
import java.util.Properties;

public class OnPremiseLogin implements Login {

	//
	// Static initializations
	//
	private static int loginCount = 0;
	
	//
	// Members
	//
	
	private String host;
	private int port; 
	private boolean secure;
	private String userName;
	private String password;

	private String sessionId;
	
    private int loginId;
	private boolean closed;
	private Properties properties;
	
	//
	// Constructor and accessors
	//
	
	/**
	 * Local constructor
	 * @param host
	 * @param port
	 * @param secure
	 * @param userName
	 * @param password
	 * @param properties returned by the login call
	 */
	public OnPremiseLogin(String host, int port, boolean secure, String userName, String password, Properties properties) {
		// The sessionId is checked first, so a response without one throws before any field is set
		// or a login id is taken.
		this.sessionId = properties.getProperty("sessionId");
		if (sessionId == null) {
			throw new RuntimeException("OnPremiseLogin : Failed to get the sessionId from login response");
		}
		this.host = host;
		this.port = port;
		this.secure = secure;
		this.userName = userName;
		this.password = password;
		this.properties = properties;

		this.closed = false;
		// Because the first touch runs here, a response with no expiry makes touchSession call
		// close, which logs out before the constructor returns.
		touchSession();
		this.loginId = loginCount;
		loginCount++;
		Message.print("OnPremiseLogin", "Created on-premise login " + loginId + " (host " + this.host + ", user " + this.userName + ") at " + Times.currentTimeString());
	}
	
	@Override
	public String getAccessToken() {
		
		String accessToken = null;
		
		if(!closed) {
			accessToken = sessionId;
			if(accessToken == null) {
				throw new RuntimeException("OnPremiseLogin : Failed to get the accessToken (login " + loginId + ")");
			}
		} else {
			throw new RuntimeException("OnPremiseLogin : Login " + loginId + " has been closed");
		}
		
		return accessToken;
	}
	
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		// Repeated calls return at once, so logout is attempted only once.
		if(closed) {
			return;
		} else {
			closed = true;

			// Logout failures are only logged; the login stays closed because the flag is already
			// set.
			try {
				OnPremiseAccountOperations.logout(host, port, secure, sessionId);
			} catch (Exception e) {
				Message.printError("OnPremiseLogin", e, "Error closing login.");
			}
			Message.print("OnPremiseLogin", "Closed login " + loginId + " at " + Times.currentTimeString());
		}
	}
	
	/**
	 * Call the touch api and schedule the next touch before the session expires.
	 * @return true or false
	 */
	final Boolean touchSession() {

		try {
			Properties touch = OnPremiseAccountOperations.touch(host, port, secure, sessionId);
			Date expiresAt = OnPremiseAccountOperations.getTouchExpiresAt(touch);
			if(expiresAt == null) {
				close();
				return Boolean.FALSE;
			}
			Message.printDebug("OnPremiseLogin", "Login expires at: " + expiresAt.getTime() + " " + expiresAt.toString());
			long now = Times.currentTimeMillis();
			// Seconds until expiry: for example, an expiry 90000 ms after now gives 90000 / 1000.0
			// = 90.0.
			double delay = Numbers.longToDouble(Numbers.subLong(expiresAt.getTime(),now)) / 1000.0;
			// A non-positive delay sets closed directly, without a logout, and the thrown
			// exception is handled by the catch below.
			if (delay <= 0.0) {
				closed = true;
				throw new Exception("OnPremiseLogin: " + "Error while refreshing access token (login " + loginId + ") at " + Times.currentTimeString() + " : The server returned an expires_at in the past.");
			} else {
				Message.print("OnPremiseLogin", "Waiting " + delay + " seconds for session touch.");
			}

			// When the delay elapses, the callback re-enters touchSession, so each successful
			// touch schedules the next one.
			Times.requestDelay(delay).then(
				  (v) -> {
						touchSession();
				  },
					  null
			);
			return Boolean.TRUE;
		} catch(Exception e) {
			// A missing login version in the original login response makes any touch error,
			// including the past-expiry case, return TRUE without logging; otherwise the error is
			// logged and FALSE is returned.
			String loginVersion = OnPremiseAccountOperations.getLoginVersion(properties);
			if(loginVersion == null) {
				return Boolean.TRUE;
			}
			Message.printError("OnPremiseLogin", e, "Error while refreshing access token (login " + loginId + ") at " + Times.currentTimeString());
			return Boolean.FALSE;
		}

	}
	
	/**
	 * Create login using the on-premise login function
	 * @param onPremiseLogin properties server.name, secure, server.port, username and password
	 * @return on premise login
	 * @throws Exception
	 */
	public static OnPremiseLogin login(Properties onPremiseLogin) throws Exception {
		String host = onPremiseLogin.getProperty("server.name");
		// Defaults apply when a property gives no value: secure is true and the port is 1111.
		boolean secure = Numbers.getBoolean(onPremiseLogin.getProperty("secure"), true);
		int port = Numbers.getInteger(onPremiseLogin.getProperty("server.port"), 1111);
		String userName = onPremiseLogin.getProperty("username");
		String password = onPremiseLogin.getProperty("password");

		// The returned properties must contain sessionId, or the constructor throws.
		Properties properties = OnPremiseAccountOperations.login(host, port, secure, userName, password);
		return new OnPremiseLogin(host, port, secure, userName, password, properties);
	}
	
}
