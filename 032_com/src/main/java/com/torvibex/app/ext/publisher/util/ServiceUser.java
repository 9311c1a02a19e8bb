/*
 * Holds a service account's name and password as two entries, "userName" and "userPassword", in
 * one Properties object.
 */
package com.torvibex.app.ext.publisher.util;

import java.util.Properties;

/**
 * Service User.
 *
 */
public class ServiceUser {

    // Service user properties
    private Properties properties;

    /**
     * Constructor.
     */
    public ServiceUser() {
        this.properties = new Properties();
    }

    /**
     * Returns the live backing object, so changes made through it show in the getters.
     */
    public Properties getProperties() {
        return properties;
    }

    public String getUserName() {
        return properties.getProperty("userName");
    }

    public void setUserName(String userName) {
        // Properties rejects a null value with a NullPointerException.
        properties.setProperty("userName", userName);
    }

    public String getUserPassword() {
        return properties.getProperty("userPassword");
    }

    public void setUserPassword(String userPassword) {
        properties.setProperty("userPassword", userPassword);
    }

}
