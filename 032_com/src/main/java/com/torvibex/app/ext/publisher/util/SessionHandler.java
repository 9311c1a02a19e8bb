package com.torvibex.app.ext.publisher.util;

import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Session Handler. Handle restrictions on sessions that are opened and closed, such as:<br>
 * - Maximum number of concurrent sessions per operation system based time window;<br>
 * - Maximum number of concurrent session per publication and user.
 */
public class SessionHandler {

    // Maximum number of sessions within the last 15 minutes on all publications
    private final ElementThroughputCounter throughputCounter = new ElementThroughputCounter(15 * 60 * 1000, 0);

    // Publication name -> unique users with open session; username has only one session open
    private final Map<String, List<UserSession>> userSessions = new HashMap<>();

    // Default maximum sessions
    private static final Integer DEFAULT_MAX_SESSIONS = 5;

    /**
     * Set maximum number of concurrent sessions.
     *
     * @param maxSessions Maximum number of concurrent sessions.
     */
    public void setMaximumSessions(Integer maxSessions) {
        this.throughputCounter.setMaxElementCount(maxSessions == null ? DEFAULT_MAX_SESSIONS : maxSessions);
        Message.print("SessionHandler", "Maximum concurrent sessions set to " + this.throughputCounter.getMaxElementCount() + " session(s)/minute.");
    }

    /**
     * Return true if a new session is allowed, otherwise false.
     *
     * @param publicationSetup Publication setup.
     * @param login            Login.
     * @param session          Session.
     * @return {@code true} is new session is allowed, otherwise {@code false}.
     */
    public boolean crteateSession(PublicationSetup publicationSetup, Login login, String session) {

        // Purge session activity
        this.throughputCounter.purge();

        // Verify maximum number of sessions
        if (!this.throughputCounter.touch(session)) {
            Message.printError("SessionHandler", "Session '" + session + "' is not allowed.");
            return false;
        }

        // Verify maximum number of session per publication and user
        if (publicationSetup.getUniqueUserSessions()) {
            synchronized (userSessions) {

                // Verify publication name
                if (userSessions.get(publicationSetup.getName()) == null) {
                    userSessions.put(publicationSetup.getName(), new ArrayList<>());
                }

                // Clear stale sessions
                List<UserSession> unsafeUserSessions = userSessions.get(publicationSetup.getName());
                for (int i = unsafeUserSessions.size() - 1; i >= 0; i--) {
                    UserSession userSession = unsafeUserSessions.get(i);
                    if (!throughputCounter.hasElement(userSession.sessionId)) {
                        unsafeUserSessions.remove(userSession);
                    }
                }

                // Count existing sessions per user
                int countExistingUserSessions = 0;
                UserSession existingUserSession = null;
                for (UserSession userSession : unsafeUserSessions) {
                    if (userSession.username.equals(login.getUserName())) {
                        countExistingUserSessions++;
                    }
                    if (userSession.username.equals(login.getUserName()) && userSession.sessionId.equals(session)) {
                        existingUserSession = userSession;
                    }
                }

                // Verify multi session conditions
                if (existingUserSession == null) {
                    if (countExistingUserSessions > 0) {
                        Message.printError("SessionHandler", "Session '" + session + "' not allowed for publication '" + publicationSetup.getName() + "' because the user already has a session open.");
                        return false;
                    } else {
                        unsafeUserSessions.add(new UserSession(login.getUserName(), session));
                    }
                }
            }
        }

        // Return true -> open new session
        return true;
    }

    /**
     * Close existing session.
     *
     * @param session Session.
     */
    public void closeSession(String session) {}

    /**
     * User Session.
     */
    private class UserSession {

        public String username;
        public String sessionId;

        /**
         * Constructor.
         *
         * @param username Username.
         * @param sessionId Session Id.
         */
        public UserSession(String username, String sessionId) {
            this.username = username;
            this.sessionId = sessionId;
        }

    }
}
