package com.torvibex.app.ext.panorama.service;

import com.torvibex.app.ext.publisher.log.LogManager;
import com.torvibex.app.ext.publisher.log.Logging;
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

/**
 * Manages the sessions of the panorama services: limits the concurrent use per seat and user
 * (the licensed number of concurrent sessions) and, where a publication asks for it, one session
 * per user. Each new session is logged in the concurrent users log.
 */
public final class SessionManager {

    /**
     * Number of concurrent sessions when no limit is given.
     */
    private static final int DEFAULT_MAXIMUM_SESSIONS = 5;

    /**
     * A session lives 15 minutes after its last request.
     */
    private static final long SESSION_TIME = 15 * 60 * 1000L;

    private final LogManager logManager;
    private final ElementThroughputCounter sessions = new ElementThroughputCounter(SESSION_TIME, DEFAULT_MAXIMUM_SESSIONS);
    private final Map<String, List<String[]>> userSessionsByPublication = new HashMap<String, List<String[]>>();

    /**
     * Create a session manager.
     *
     * @param logManager The publisher's log manager, or null for no logging.
     */
    public SessionManager(LogManager logManager) {
        this.logManager = logManager;
    }

    /**
     * @return The counter of the current sessions.
     */
    public final ElementThroughputCounter getSessions() {
        return this.sessions;
    }

    /**
     * Limit the number of concurrent sessions.
     *
     * @param maximumSessions The limit, or null for the default (5).
     */
    public final void setMaximumSessions(Integer maximumSessions) {
        this.sessions.setMaxElementCount(maximumSessions == null ? DEFAULT_MAXIMUM_SESSIONS : maximumSessions);
        Message.print("SessionManager", "Maximum concurrent sessions set to " + this.sessions.getMaxElementCount() + " session(s).");
    }

    /**
     * Validate a use of the services by a user.
     *
     * @param setup        The publication, or null.
     * @param login        The logged user.
     * @param headerReader The request header.
     * @param query        The request query.
     * @return True if the use is allowed.
     */
    public final boolean validateUse(PublicationSetup setup, Login login, RequestHeaderReader headerReader, HTTPQuery query) {
        /* Clients older than 11.0.3 know no sessions. */
        Version version = Version.parse(query.getParameterValue(VersionUtil.PARAMETER_VERSION));
        if (version.before(VersionUtil.V11_0_3)) {
            Message.printWarning("SessionManager", "Validated request from client with version '" + version + "' for backwards compatibility reasons.");
            return true;
        }

        /* One session per seat and user, within the licensed count. */
        String seatId = query.getParameterValue(AbstractService.SEAT_ID);
        String concurrentUseId = seatId + "_" + login.getUserName();
        this.sessions.purge();
        boolean known = this.sessions.hasElement(concurrentUseId);
        if (!this.sessions.touch(concurrentUseId)) {
            Message.printError("SessionManager", "Concurrent use '" + concurrentUseId + "' is not allowed.");
            return false;
        }
        if (!known) {
            logNewSession(login, headerReader, query);
        }

        /* One session per user, where the publication asks for it. */
        if (setup == null || !setup.getUniqueUserSessions()) {
            return true;
        }
        synchronized (this.userSessionsByPublication) {
            List<String[]> userSessions = this.userSessionsByPublication.get(setup.getName());
            if (userSessions == null) {
                userSessions = new ArrayList<String[]>();
                this.userSessionsByPublication.put(setup.getName(), userSessions);
            }
            /* Forget the sessions that ended. */
            for (int i = userSessions.size() - 1; i >= 0; i--) {
                String[] session = userSessions.get(i);
                if (!this.sessions.hasElement(session[1] + "_" + session[0])) {
                    userSessions.remove(i);
                }
            }
            /* The same user on another seat is refused. */
            boolean sameSeat = false;
            int userCount = 0;
            for (String[] session : userSessions) {
                if (session[0].equals(login.getUserName())) {
                    userCount++;
                    sameSeat |= String.valueOf(session[1]).equals(String.valueOf(seatId));
                }
            }
            if (sameSeat) {
                return true;
            }
            if (userCount > 0) {
                Message.printError("SessionManager", "Session '" + concurrentUseId + "' not allowed for publication '"
                    + setup.getName() + "' because the user already has a session open.");
                return false;
            }
            userSessions.add(new String[] { login.getUserName(), seatId });
            return true;
        }
    }

    /* Log a new session in the concurrent users log. */
    private void logNewSession(Login login, RequestHeaderReader headerReader, HTTPQuery query) {
        if (this.logManager == null) {
            return;
        }
        Map<String, Object> record = Logging.getBasicRecord(login, headerReader, query);
        record.put("current_concurrent_users", this.sessions.getRate());
        this.logManager.pushRecord(Logging.TABLE_CONCURRENT_USERS, record);
    }
}
