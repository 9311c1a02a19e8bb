package com.torvibex.orbitx.server.ios;

import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.identifier.Identifier;
import com.torvibex.tool.message.Message;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The sessions of the internet orbit server. A session lasts until it is destroyed or its login
 * is closed.
 */
public final class SessionManager {

    /** Length of the session identifiers. */
    private static final int IDENTIFIER_LENGTH = 32;

    /** The sessions by identifier; guarded by itself. */
    private final HashMap<String, Session> sessions = new HashMap<String, Session>();

    SessionManager() {
    }

    /**
     * Creates a session for a login.
     *
     * @param login the login
     * @return the session
     */
    public Session create(Login login) {
        if (login == null) {
            throw new IllegalArgumentException("SessionManager : A session needs a login");
        }
        Session session = new Session(Identifier.createIdentifier(IDENTIFIER_LENGTH), login);
        synchronized (sessions) {
            removeClosedSessions();
            sessions.put(session.getSessionId(), session);
        }
        Message.print("SessionManager", "Created session for user '" + login.getUserName() + "'");
        return session;
    }

    /**
     * @param sessionId a session identifier (may be null)
     * @return the session, or null when there is none or its login is closed
     */
    public Session find(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        synchronized (sessions) {
            Session session = sessions.get(sessionId);
            if ((session != null) && session.getLogin().isClosed()) {
                sessions.remove(sessionId);
                return null;
            }
            return session;
        }
    }

    /**
     * Destroys a session.
     *
     * @param session the session
     * @throws IllegalArgumentException when the session is null or not open
     */
    public void destroy(Session session) {
        if (session == null) {
            throw new IllegalArgumentException("SessionManager : Unknown session");
        }
        synchronized (sessions) {
            if (sessions.remove(session.getSessionId()) == null) {
                throw new IllegalArgumentException("SessionManager : Session '" + session.getSessionId() + "' is not open");
            }
        }
        Message.print("SessionManager", "Destroyed session of user '" + session.getLogin().getUserName() + "'");
    }

    /**
     * Destroys all sessions.
     */
    void clear() {
        synchronized (sessions) {
            sessions.clear();
        }
    }

    /* Drops the sessions of closed logins; the caller holds the lock. */
    private void removeClosedSessions() {
        for (Iterator<Session> iterator = sessions.values().iterator(); iterator.hasNext(); ) {
            if (iterator.next().getLogin().isClosed()) {
                iterator.remove();
            }
        }
    }
}
