package com.torvibex.mapping3d.account;

import com.torvibex.platform.bentley.ims.IMSLogin;
import com.torvibex.tool.Strings;

/**
 * Wraps an IMS login and exposes its token with a "[bi]" prefix so the token's origin can be told
 * apart from other login types.
 */
public class BentleyIMSLogin implements Login {
	
	/** To identify connections to BentleyIMS */
	public static final String USERNAME = "BentleyIMS";

	//
	// Members
	//
	
	private IMSLogin imsLogin;

	private boolean closed;
	
	//
	// Constructor and accessors
	//

	/** 
	 * Create from Bentley login 
	 */
	public BentleyIMSLogin(IMSLogin imsLogin) {
		this.imsLogin = imsLogin;
		this.closed = false;
	}

	/** 
	 * Indicates whether the specified user name corresponds to an item stored on BentleyIMS. 
	 */
	public static boolean isBentleyIMSUser(String userName) {
		// Matching ignores case, so "bentleyims" also selects this login type.
		if(Strings.equalsIgnoreCase(userName, USERNAME)) {
			return true;
		} else {
			return false;
		}
	}
	
	//
	// Implements AccessTokenLogin
	//

	/** 
	 * Get the access token, prefixed with "[bi]"
	 */
	@Override
	public String getAccessToken() {
		// Nothing is cached here; each call asks the IMS login for its current token.
		String accessToken = "[bi]" + imsLogin.getAccessToken();
		return accessToken ;
	}
	
	/**
	 * Is the login closed? 
	 */
	public boolean isClosed() {
		return false ;
	}

	/**
	 * Close this login 
	 */
	@Override
	public void close() {
	}

}
