package com.torvibex.orbitx.server.ios.ext;

/**
 * A session of a client of the internet orbit server: named values that the operations keep
 * between requests (the view, the selection, the legends of the layers...).
 */
public interface I_IOSSession {

    /**
     * @param name the name of a value
     * @return the value, or null when it is not set
     */
    Object getParameter(String name);

    /**
     * @param name  the name of a value
     * @param value the value, or null to remove it
     */
    void setParameter(String name, Object value);
}
