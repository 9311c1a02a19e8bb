package com.torvibex.orbitx.publisher.service;

import com.torvibex.app.ext.publisher.util.HTTPUtil;
import com.torvibex.mapping3d.model.publication.Publication;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.orbitx.publisher.log.LogManager;
import com.torvibex.orbitx.publisher.log.Logging;
import com.torvibex.orbitx.publisher.util.rest.RestException;
import com.torvibex.services.login.LoginService;
import com.torvibex.services.login.publics.LoginResult;
import com.torvibex.services.login.request.GetStatusReply;
import com.torvibex.tool.Strings;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.identifier.Identifier;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.timer.SystemTimer;
import com.torvibex.tool.timer.Timer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The SessionManager object is used to control the creation, destruction, and
 * history of sessions.
 */
public class SessionManager implements Timer.Listener {
    private ArrayList<MappingSession3DM> sessions;
    private MappingService3DM mappingService;
    private LogManager logManager;

    /**
     * Constructor.
     * @param mappingService
     *   The mapping service.
     */
    public SessionManager(MappingService3DM mappingService) {
        this.mappingService = mappingService;
        this.sessions = new ArrayList<>();
        this.logManager = mappingService.getLogManager();
        // Registers with the shared timer so that timerEvent regularly purges inactive sessions
        // and checks EOS leases.
        SystemTimer.getTimer15().addListener(this);
    }

    /**
     * Returns the current set of sessions.
     * @return
     *   A copy of the list of sessions.
     */
    public List<MappingSession3DM> getSessions() {
        ArrayList<MappingSession3DM> sessionsCopy = new ArrayList<>();
        // The copy is made under the sessions lock, so callers can iterate it without holding the
        // lock, and changes to the returned list do not affect this manager.
        synchronized (this.sessions) {
            sessionsCopy.addAll(this.sessions);
        }
        return sessionsCopy;
    }

    /**
     * Creates a new session.
     * @param user
     *   The User object for the session, or null for guest.
     * @param publication
     *   The Publication object for the session.
     * @param cloudContext
     *   The cloud context to set on the session.
     * @param requestHeaderReader
     *   The header reader of the request, to extract the source IP.
     * @param query
     *   The request query, used to extract the originating IP.
     * @return
     *   The newly created session object.
     * @throws Exception
     *   Thrown if login to EOS fails or in case of internal errors.
     */
    public MappingSession3DM createSession(User user, Publication publication,
                                           String cloudContext, RequestHeaderReader requestHeaderReader,
                                           HTTPQuery query) throws Exception {
    	try {
	        MappingSession3DM sessionObject = null;
	        String usagePublicationName = publication != null ? publication.name : null;
	        Long usagePublicationId = publication != null ? publication.id : null;
	        String usageUserName = user != null ? user.username : null;
	        String usageSourceIP = HTTPUtil.getOriginatingIP(requestHeaderReader, query);
	
	        // Note: session creation checks on concurrent usage are bypassed for admin
	        boolean isAdmin = user != null && Strings.equals(user.username, "admin");
	
	        // Admin skips every check in this block: the guest/named mode rule, the
	        // per-publication cap and the organisation login cap. It still gets an EOS login
	        // below.
	        if (!isAdmin) {
	            // Load threshold parameters
	            int publicationThresholdInt = Integer.parseInt(this.mappingService.getConfiguration().getProperty("warning.threshold.publication", "80"));
	            int publisherThresholdInt = Integer.parseInt(this.mappingService.getConfiguration().getProperty("warning.threshold.publisher", "80"));
	            boolean thresholdWarningEnabled = Boolean.parseBoolean(this.mappingService.getConfiguration().getProperty("warning.threshold.enabled", "false"));
	            // Percent settings become ratios, so the default "80" gives 0.8. A non-numeric
	            // setting makes parseInt throw, and session creation fails.
	            double publicationThreshold = publicationThresholdInt / 100.0;
	            double publisherThreshold = publisherThresholdInt / 100.0;
	
	            // First check if guest/named session requests can be fulfilled
	            if (user != null && publication.userMode != null && Strings.equals(publication.userMode, "guest")) {
	                // Non-admin requests must carry a publication, because its fields are read
	                // here directly. A null userMode counts as named-only, so a guest gets through
	                // only when the mode is set and is not "named".
	                throw new RestException(403, "publication_not_private", "Cannot create session: only guest sessions allowed.");
	            } else if (user == null && (publication.userMode == null || Strings.equals(publication.userMode, "named"))) {
	                throw new RestException(403, "publication_not_public", "Cannot create session: only named sessions allowed.");
	            }
	
	            // Then check if we can fulfill this request for the current publication,
	            // based on the maximum allowable concurrent session count.
	            if (publication.concurrentUseMax != null) {
	                int usedCount = this.getPublicationSessionCount(publication.id, null);
	                // Admin sessions are not counted, so they never use up a publication's quota.
	                // A concurrentUseMax of 0 or less always lands here and blocks every non-admin
	                // session.
	                if (usedCount >= publication.concurrentUseMax) {
	                    Map<String, Object> logData = Logging.getBasicLogRecord(usageUserName, requestHeaderReader, query);
	                    logData.put("event_name", "no_session_available_publication");
	                    logData.put("publication_id", usagePublicationId);
	                    logData.put("publication_name", usagePublicationName);
	                    this.mappingService.getLogManager().pushRecord("log_publisher_publication_events", logData);
	                    throw new RestException(403, "no_session_available_publication", "Cannot create session: maximum number of sessions for publication exceeded.");
	                } else {
	                    double usageRatio = 100;
	                    if (publication.concurrentUseMax > 0) {
	                        // The ratio includes the session about to be created: 7 open sessions
	                        // with a max of 10 gives 8/10 = 0.8, which reaches the default
	                        // threshold. The count is taken again rather than reusing usedCount.
	                        usageRatio = (this.getPublicationSessionCount(publication.id, null) + 1.0) / publication.concurrentUseMax;
	                    }
	                    if (usageRatio >= publicationThreshold) {
	                        if (thresholdWarningEnabled) {
	                            Map<String, Object> logData = Logging.getBasicLogRecord(usageUserName, requestHeaderReader, query);
	                            logData.put("event_name", "threshold_session_available_publication");
	                            logData.put("publication_id", usagePublicationId);
	                            logData.put("publication_name", usagePublicationName);
	                            this.mappingService.getLogManager().pushRecord("log_publisher_publication_events", logData);
	                        }
	                    }
	                }
	            }
	
	            // Also check if we can allocate an EOS session
	            PublicationManager publicationManager = (PublicationManager) mappingService.findEntityManager(Publication.class);
	            // This value is added to the current login count below as seats already held back
	            // for publications.
	            int occupiedConcurrentCount = publicationManager.getRemainingConcurrentUseMin(usagePublicationId);
	            GetStatusReply loginStatus = this.mappingService.getLoginStatus();
	            // A maxLoginCount of 0 means no organisation limit. The new login is counted: 45
	            // logins + 4 held back + 1 = 50 passes with a max of 50, while 46 + 4 + 1 is
	            // rejected.
	            if (loginStatus.maxLoginCount != 0
	                    && (loginStatus.loginCount + occupiedConcurrentCount + 1) > loginStatus.maxLoginCount) {
	                Message.print("SessionManager", "Organisation max sessions occurred! "+occupiedConcurrentCount+" / "+loginStatus.loginCount);
	                Map<String, Object> logData = Logging.getBasicLogRecord(usageUserName, requestHeaderReader, query);
	                logData.put("event_name", "no_session_available_organisation");
	                logData.put("publication_id", usagePublicationId);
	                logData.put("publication_name", usagePublicationName);
	                this.mappingService.getLogManager().pushRecord("log_publisher_publication_events", logData);
	                throw new RestException(403, "no_session_available_organisation", "Cannot create session: no more sessions available.");
	            }
	            // Unlike the hard check above, the warning ratio leaves out the held-back seats.
	            // With 39 logins and a max of 50, the ratio is 40/50 = 0.8.
	            double usageRatio = (loginStatus.maxLoginCount == 0) ? 0 : ((loginStatus.loginCount + 1.0) / loginStatus.maxLoginCount);
	            if (usageRatio >= publisherThreshold) {
	                if (thresholdWarningEnabled) {
	                    Map<String, Object> logData = Logging.getBasicLogRecord(usageUserName, requestHeaderReader, query);
	                    logData.put("event_name", "threshold_session_available_organisation");
	                    logData.put("publication_id", usagePublicationId);
	                    logData.put("publication_name", usagePublicationName);
	                    this.mappingService.getLogManager().pushRecord("log_publisher_publication_events", logData);
	                }
	            }
	        }
	
	        // If we made it this far, that means we can allocate a new session ID

	        // First perform EOS login
	        LoginResult loginResult;
            // Admin and regular sessions log in with the same service credentials. Only the source
            // tag differs.
            String[] eosCredentials = this.mappingService.getEOSCredentials();
            LoginService loginService = this.mappingService.getLoginService();
            String eosSource = isAdmin ? "EOSConsole" : "MappingService3DM";
            loginResult = loginService.createLogin(eosCredentials[0], eosCredentials[1], null, null, eosSource, new Properties());
	        // A failed EOS login becomes a 403 whose error key is the EOS failure code. No session
	        // is created or registered in that case.
	        if (!loginResult.isSuccessful()) {
	            throw new RestException(403, ""+loginResult.getFailureCode(), "EOS Login failed: " + loginResult.getFailureString());
	        }
	
	        // Then create session
	        synchronized (this.sessions) {
	            String sessionId = this.generateSessionIdentifier();
	            sessionObject = new MappingSession3DM(this.mappingService, sessionId, user, publication, loginResult.getLogin());
	            // The publication cap is checked again here, under the same lock as the insertion.
	            if (!isAdmin && publication.concurrentUseMax != null
	                    && this.getPublicationSessionCount(publication.id, null) >= publication.concurrentUseMax) {
	                sessionObject.close();
	                throw new RestException(403, "no_session_available_publication", "Cannot create session: maximum number of sessions for publication exceeded.");
	            }
	            sessionObject.setCloudContext(cloudContext);
	            sessionObject.setSourceIp(usageSourceIP);
	            this.sessions.add(sessionObject);
	        }
	        // Lastly, register the session with the mapping service API
	        this.mappingService.getMappingServiceAPI().addSession(sessionObject);
	
	        String logSourceDesc = "";
	        if (publication != null) {
	            logSourceDesc = "Publication context: '" + publication.name + "'";
	        }
	        if (user == null) {
	        	Message.print("SessionManager", "Opened guest session. " + logSourceDesc);
	        } else {
	        	Message.print("SessionManager", "Opened user session for '" + user.username + "'. " + logSourceDesc);
	        }
	
	        // Write to publication login table (if session came from a publication)
	        if (publication != null) {
	            Map<String, Object> logData = Logging.getBasicLogRecord(usageUserName, requestHeaderReader, query);
	            logData.put("publication_name", usagePublicationName);
	            logData.put("publication_id", usagePublicationId);
	            // Both counts are taken after the new session was added, so they include it. Admin
	            // sessions are left out.
	            logData.put("concurrent_session_publisher", this.getPublicationSessionCount(null, null));
	            logData.put("concurrent_session_publication", this.getPublicationSessionCount(usagePublicationId, null));
	            this.logManager.pushRecord("log_publisher_publication_logins", logData);
	        }
	
	        return sessionObject;
	
    	} catch (Exception ex) {
    		// Every failure, including the expected 403 rejections, is logged here as an error and
    		// then rethrown unchanged.
    		Message.printError("SessionManager", ex, "Unexpected error while creating session.");
    		throw ex;
    	}
    }

    /**
     * Closes the given session.
     * @param session
     *   Session to be closed.
     */
    public void closeSession(MappingSession3DM session) {
        // The session is destroyed before logging, so the "concurrent" figure below is the count
        // after removal.
        synchronized (this.sessions) {
            this.destroySession(session);
            String logSourceDesc = "";
            
            Publication publication = session.getPublication();
            if (publication != null) {
                logSourceDesc = "Publication context: '" + publication.name + "'";
            }
            Long startTime = session.getEOSLoginStartTime();
            // Guest sessions are logged under the username "guest".
            String userName = "guest";
            if (session.getUser() == null) {
            	Message.print("SessionManager", "Closed guest session. " + logSourceDesc);
            } else {
                userName = session.getUser().username;
                Message.print("SessionManager", "Closed session for user '" + session.getUser().username + "'. " + logSourceDesc);
            }

            // Push log
            if (publication != null) {
                Map<String, Object> logData = Logging.getBasicSessionLogRecord(userName, startTime, session.getSourceIp());
                logData.put("publication_name", publication.name);
                logData.put("publication_id", publication.id);
                // Unlike getPublicationSessionCount, this count includes admin sessions and all
                // publications.
                logData.put("concurrent", this.sessions.size());
                // Do not keep admin sessions
                if (!"admin".equals(userName)) {
                    this.logManager.pushRecord("log_publisher_publication_sessions", logData);
                }
            }

        }
    }

    /**
     * Tries to find a session with the given identifier.
     *
     * @param identifier
     *   The access token of the session.
     * @return
     *   The session object with the given token, or null if there is no session
     *   with the given token.
     */
    public MappingSession3DM findSessionByIdentifier(String identifier) {
        synchronized (this.sessions) {
            // Inactive sessions are closed and removed before matching, so an expired session is
            // never returned. The match is on the access token.
            this.purgeInactiveSessions();
            for (MappingSession3DM session : this.sessions) {
                if (Strings.equals(session.getAccessToken(), identifier)) {
                    return session;
                }
            }
        }
        return null;
    }

    /**
     * Destroys sessions that are no longer active.
     */
    @SuppressWarnings("rawtypes")
    private void purgeInactiveSessions() {
        // Sessions are collected first and destroyed afterwards. destroySession removes from
        // this.sessions, which would throw ConcurrentModificationException if done during this
        // iteration. Callers must hold the sessions lock.
        List purgeSessions = new ArrayList<MappingSession3DM>();
        for (Iterator iterator = this.sessions.iterator(); iterator.hasNext(); ) {
            MappingSession3DM session = (MappingSession3DM) iterator.next();
            if (!session.isActive()) {
                purgeSessions.add(session);
            }
        }
        for (Iterator iterator = purgeSessions.iterator(); iterator.hasNext(); ) {
            MappingSession3DM session = (MappingSession3DM) iterator.next();
            this.destroySession(session);
        }
    }

    @Override
    public void timerEvent(Timer timer) {
        // Holding the lock keeps the timer's purge and lease checks from interleaving with
        // creating, closing or looking up sessions.
        synchronized (this.sessions) {
            this.purgeInactiveSessions();
            for (MappingSession3DM session : this.sessions) {
                session.checkEOSLease();
            }
        }
    }

    /**
     * Actually destroys the given session.
     * @param session
     *   Session to destroy.
     */
    private void destroySession(MappingSession3DM session) {
        // The order is: close the session, drop it from this list, then unregister it from the
        // API. This method takes no lock itself, so callers hold the sessions lock.
        session.close();
        this.sessions.remove(session);
        this.mappingService.getMappingServiceAPI().removeSession(session);
    }

    /**
     * Generates a unique identifier for a session yet to be created.
     * @return
     *   The generated identifier, or null if none could be found.
     */
    private String generateSessionIdentifier() {
    	int MAX_TRIES = 1000;
        String result;
        String identifier;
        for (int i = 0; i < MAX_TRIES; i++) {
            // Each candidate is checked through findSessionByIdentifier, which also purges
            // inactive sessions. If all 1000 tries collide, null is returned.
            identifier = Identifier.createIdentifier(16);
            result = this.findSessionByIdentifier(identifier) == null ? identifier : null;
            if (result != null) {
                return result;
            }
        }
        Message.printError("SessionManager", "Impossible to create a unique login identifier after "+MAX_TRIES+" tries");
        return null;
    }

    /**
     * Returns the number of current high-level sessions.
     * @return
     *  The session count.
     */
    @SuppressWarnings("rawtypes")
    public int getSessionCount() {
        // The count is taken after purging and includes admin sessions, so it equals the list size
        // at that moment.
        int sessionCount = 0;
        synchronized (this.sessions) {
            this.purgeInactiveSessions();
            for (Iterator iterator = this.sessions.iterator(); iterator.hasNext(); ) {
            	iterator.next();
                sessionCount++;
            }
        }
        return sessionCount;
    }

    /**
     * Returns the number of current admin sessions
     * @return
     *  The number of sessions with an admin user
     */
    public int getAdminSessionCount() {
        int sessionCount = 0;
        synchronized (this.sessions) {
            this.purgeInactiveSessions();
            for (MappingSession3DM session : this.sessions) {
                // Guest sessions have a null user and are never counted here.
                if (session.getUser() != null) {
                    if (Strings.equals("admin", session.getUser().username)) {
                        sessionCount++;
                    }
                }
            }
        }
        return sessionCount;
    }


    /**
     * Returns the number of current non-admin sessions for
     * the given publication and user.
     *
     * @param publicationId
     *   The publication to filter for. If null, all are counted.
     * @param permissionsId
     *   The user id to filter for. If null, all are counted.
     * @return
     *   The given number of sessions.
     */
    public int getPublicationSessionCount(Long publicationId, Long permissionsId) {
        int sessionCount = 0;
        synchronized (this.sessions) {
            this.purgeInactiveSessions();
            for (MappingSession3DM session : this.sessions) {
                // A session is skipped if it is for another publication, for another user, or is
                // an admin session. Sessions with no publication or no user are not excluded by
                // those filters. For example, guest sessions count toward any permissionsId.
                if ((publicationId != null && session.getPublication() != null && !publicationId.equals(session.getPublication().id)) ||
                     (permissionsId != null && session.getUser() != null && !permissionsId.equals(session.getUser().id)) ||
                        (session.getUser() != null && Strings.equals("admin", session.getUser().username))) {
                    continue;
                }
                sessionCount++;
            }
        }
        return sessionCount;
    }
}
