package com.torvibex.orbitx.server.ios;

import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.services.login.publics.Login;

import java.util.HashMap;

/**
 * A session of the internet orbit server, made for a login by its {@link SessionManager}.
 */
public final class Session implements I_IOSSession {

    private final String sessionId;
    private final Login login;

    /** The values; guarded by itself. */
    private final HashMap<String, Object> parameters = new HashMap<String, Object>();

    /**
     * @param sessionId the session identifier
     * @param login     the login of the session
     */
    Session(String sessionId, Login login) {
        this.sessionId = sessionId;
        this.login = login;
    }

    /**
     * @return the session identifier, which the client passes as the SESSIONID parameter
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * @return the login of the session
     */
    public Login getLogin() {
        return login;
    }

    @Override
    public Object getParameter(String name) {
        synchronized (parameters) {
            return parameters.get(name);
        }
    }

    @Override
    public void setParameter(String name, Object value) {
        synchronized (parameters) {
            if (value == null) {
                parameters.remove(name);
            } else {
                parameters.put(name, value);
            }
        }
    }
}
