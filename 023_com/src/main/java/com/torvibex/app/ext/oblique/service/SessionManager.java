/*
 * Decides whether a request may use an oblique publication. Each seat and user pair is recorded as
 * one key in a shared throughput counter, and a request is refused once the counter will not take
 * that key. When the publication demands unique user sessions, a per-publication list of seat and
 * user pairs also refuses a user who already holds a session from another seat. Entries leave that
 * list only when their key has left the counter, so the counter's expiry also frees unique-user
 * slots.
 */
package com.torvibex.app.ext.oblique.service;

import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.app.ext.publisher.service.AbstractService;
import com.torvibex.app.ext.publisher.util.ElementThroughputCounter;
import com.torvibex.app.ext.publisher.util.Version;
import com.torvibex.app.ext.publisher.util.VersionUtil;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * Manage oblique sessions, limits concurrent use per seat and user.
 */
public class SessionManager {

    /***
     * Represent a user session for this service by an user.
     */
    private class UserSession {
        public String username;
        public String seatId;

        public UserSession(String username, String seatId) {
            this.username = username;
            this.seatId = seatId;
        }

        /**
         * Must build the same key format as validateUse, or purged entries would never be matched
         * against the counter.
         */
        public String getConcurrentUseId() {
            return seatId + "_" + username;
        }
    }

    private final static Integer DEFAULT_MAXIMUM_SESSIONS = 5;

    /**
     * The first argument is 15 minutes in milliseconds (15 * 60 * 1000 = 900000); the limit starts
     * at 5 and can be changed through setMaximumSessions.
     */
    private final ElementThroughputCounter sessions = new ElementThroughputCounter(15 * 60 * 1000L, DEFAULT_MAXIMUM_SESSIONS);
    private final Map<String, List<UserSession>> userSessionsByPublication = new HashMap<String, List<UserSession>>();


    /***
     * Get the session counter.
     */
    public ElementThroughputCounter getSessions() {
        return sessions;
    }


    /***
     * Limits the maximum number of concurrent sessions.
     * 
     * @param maximumSessions
     */
    public void setMaximumSessions(Integer maximumSessions) {
        // Passing null restores the default limit of 5.
        sessions.setMaxElementCount(maximumSessions == null ? DEFAULT_MAXIMUM_SESSIONS : maximumSessions);
        Message.print("SessionManagerObliques", "Maximum concurrent sessions set to " + sessions.getMaxElementCount() + " session(s)/minute.");
    }

    /***
     * Validates a user use of a service.
     * 
     * @param setup Publication
     * @param login Logged user
     * @param headerReader Request header reader
     * @param queryString HTTP Query
     */
    public boolean validateUse(PublicationSetup setup, Login login, RequestHeaderReader headerReader, HTTPQuery queryString) {
        String sVersion = queryString.getParameterValue(VersionUtil.PARAMETER_VERSION);
        Version version = Version.parse(sVersion);
        // Clients older than V11_0_3 are accepted without being counted or recorded.
        if (version.before(VersionUtil.V11_0_3)) {
            Message.printWarning("SessionManagerObliques", "Validated request from client with version '" + version.toString() + "' for backwards compatability reasons.");
            return true;
        }

        // Are there enough sessions for this person?
        String seatId = queryString.getParameterValue(AbstractService.SEAT_ID);
        // For seat "A" and user "bob" this gives "A_bob".
        String concurrentUseId = seatId + "_" + login.getUserName();
        sessions.purge();
        sessions.hasElement(concurrentUseId);
        if (!sessions.touch(concurrentUseId)) {
            Message.printError("SessionManagerObliques", "Concurrent use '" + concurrentUseId + "' is not allowed.");
            return false;
        }
        // Without a setup, or when the setup does not require unique user sessions, passing the
        // counter is enough.
        if (setup == null || !setup.getUniqueUserSessions()) {
            return true;
        }
        synchronized (userSessionsByPublication) {
            // Retrieve the user sessions of the publication
            if (userSessionsByPublication.get(setup.getName()) == null) {
                userSessionsByPublication.put(setup.getName(), new ArrayList<UserSession>());
            }

            List<UserSession> usersessions = userSessionsByPublication.get(setup.getName());
            // Purge the unused user sessions
            for (int i = usersessions.size() - 1; i >= 0; i--) {
                UserSession us = usersessions.get(i);
                if (!sessions.hasElement(us.getConcurrentUseId())) {
                    usersessions.remove(us);
                }
            }

            // Validate the recent session
            int userCount = 0;
            UserSession existing = null;
            // userCount counts this user's sessions on any seat; existing is set only for a
            // session on the same seat.
            for (UserSession us : usersessions) {
                if (us.username.equals(login.getUserName())) {
                    userCount++;
                }
                if (us.username.equals(login.getUserName()) && us.seatId.equals(seatId)) {
                    existing = us;
                }
            }
            if (existing == null) {
                // If bob holds a session on seat A, a request from seat B gives existing null and
                // userCount 1, so it is refused. A repeat from seat A finds existing and is
                // accepted without adding a duplicate.
                if (userCount > 0) {
                    Message.printError("SessionManagerObliques", "Session '" + concurrentUseId + "' not allowed "
                            + "for publication '" + setup.getName() + "' because the user already has a session open.");
                    return false;
                }
                // Add the session
                usersessions.add(new UserSession(login.getUserName(), seatId));
            }
            return true;
        }
    }

}
