package com.torvibex.tool.login;

/**
 * The login of the user on a server: where and as whom the application is logged in.
 * This is an interface in order to allow the different login sources.
 */
public interface ServerLogin {

    /**
     * @return the location (address) of the server
     */
    String getServerLocation();

    /**
     * @return the name of the logged-in user
     */
    String getUserName();

    /**
     * @return the name of the user group, or null if none
     */
    String getGroupName();

    /**
     * @return the identifier of the login session on the server
     */
    String getLoginId();
}
