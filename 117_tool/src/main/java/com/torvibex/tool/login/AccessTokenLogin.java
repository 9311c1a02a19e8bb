package com.torvibex.tool.login;

/**
 * Base access token login service.
 * This is an interface in order to allow the different login sources.
 */
public interface AccessTokenLogin {

	/**
	 * Retrieves the access token for this login service.
	 * @return the access token, if it is has been retrieved successfully, or null if a valid token cannot be obtained.
	 */
	String getAccessToken();

	/**
	 * Answers whether or not this access token log in service is closed or not.
	 * @return true when this log in service is closed, no matter the token or error are not present; false when still being used.
	 */
	boolean isClosed();

	/**
	 * Closes this login service, performing necessary finalization operations to end any token service or session.
	 */
	void close();
}
