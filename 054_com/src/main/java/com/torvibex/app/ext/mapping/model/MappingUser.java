package com.torvibex.app.ext.mapping.model;

/**
 * The credentials of a user of a mapping resource, as read from a request.
 */
public final class MappingUser {

    /** The user name. */
    private String userName;
    /** The password. */
    private String userPassword;

    /**
     * Get the user name.
     * @return the user name, or null when not set
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Set the user name.
     * @param userName the user name
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Get the password.
     * @return the password, or null when not set
     */
    public String getUserPassword() {
        return userPassword;
    }

    /**
     * Set the password.
     * @param userPassword the password
     */
    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }
}
