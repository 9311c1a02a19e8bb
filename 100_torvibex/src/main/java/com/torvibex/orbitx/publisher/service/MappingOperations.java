package com.torvibex.orbitx.publisher.service;

import com.torvibex.mapping3d.model.bookmark.Bookmark;
import com.torvibex.mapping3d.model.publication.Publication;
import com.torvibex.mapping3d.model.publication.PublicationPermission;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.model.user.UserGroup;
import com.torvibex.orbitx.publisher.util.rest.DocumentResponse;
import com.torvibex.orbitx.publisher.util.rest.Response;
import com.torvibex.orbitx.publisher.util.rest.RestException;
import com.torvibex.orbitx.publisher.util.rest.RestOperation;
import com.torvibex.orbitx.publisher.util.rest.RestRouter;
import com.torvibex.orbitx.publisher.util.rest.RestUtil;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.Parameter;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.message.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The HTTP operations of the 3DM publisher: the REST API under {@code /3dm/api} through which the
 * publication clients open and close sessions and read the publications and bookmarks they may
 * see. The responses are JSON or XML as the client asks (Accept header).
 * <ul>
 * <li>{@code POST /3dm/api/publication/NAME/session}: opens a session on the publication named
 * NAME; the body holds {@code username} and {@code password}, or nothing for a guest session.
 * The reply is the session, with its access token as {@code identifier}.</li>
 * <li>{@code DELETE /3dm/api/session}: closes the session of the access token.</li>
 * <li>{@code GET /3dm/api/userinfo}: the user of the session.</li>
 * <li>{@code GET /3dm/api/publication}: the publications the user of the session may open.</li>
 * <li>{@code GET /3dm/api/publication/ID}: one such publication.</li>
 * <li>{@code GET /3dm/api/publication/ID/bookmark}: the bookmarks of the session's user (or the
 * guest bookmarks) in a publication.</li>
 * </ul>
 * The access token comes as the {@code access_token} parameter or as an
 * {@code Authorization: Bearer} header.
 */
public final class MappingOperations extends RestRouter {

    /** The path under which the operations answer. */
    public static final String BASE_PATH = "/3dm/api";

    /** The service the operations work for. */
    private final MappingService3DM service;

    /**
     * Creates the operations of a publisher service.
     *
     * @param service the service whose sessions and entities are served
     */
    public MappingOperations(MappingService3DM service) {
        super(BASE_PATH);
        this.service = service;
        setSupportedContentTypes(service.getSupportedContentTypes());

        /* Step: sessions. */
        addPost("/publication/([^/]+)/session", new RestOperation() {
            @Override
            public Response handleRequest(RequestHeaderReader header, HTTPQuery query, String[] parameters, InputStream input, OutputStream output) throws Exception {
                return openSession(parameters[0], header, query, input);
            }
        });
        addDelete("/session", new RestOperation() {
            @Override
            public Response handleRequest(RequestHeaderReader header, HTTPQuery query, String[] parameters, InputStream input, OutputStream output) throws Exception {
                MappingService3DM owner = MappingOperations.this.service;
                owner.getSessionManager().closeSession(findSession(header, query));
                return null;
            }
        });
        addGet("/userinfo", new RestOperation() {
            @Override
            public Response handleRequest(RequestHeaderReader header, HTTPQuery query, String[] parameters, InputStream input, OutputStream output) throws Exception {
                MappingSession3DM session = findSession(header, query);
                if (session.getUser() == null) {
                    throw new RestException(404, "not_found", "A guest session has no user.");
                }
                return new DocumentResponse(userKey(session.getUser()), false);
            }
        });

        /* Step: publications and their bookmarks. */
        addGet("/publication", new RestOperation() {
            @Override
            public Response handleRequest(RequestHeaderReader header, HTTPQuery query, String[] parameters, InputStream input, OutputStream output) throws Exception {
                MappingSession3DM session = findSession(header, query);
                DataKey list = new DataKey("publications", "");
                for (Publication publication : publications().list()) {
                    if (mayOpen(session, publication)) {
                        publication.toDataKey(list.addChild(new DataKey("publication", "")));
                    }
                }
                return new DocumentResponse(list, true);
            }
        });
        addGet("/publication/(\\d+)", new RestOperation() {
            @Override
            public Response handleRequest(RequestHeaderReader header, HTTPQuery query, String[] parameters, InputStream input, OutputStream output) throws Exception {
                Publication publication = findPublication(findSession(header, query), parameters[0]);
                return new DocumentResponse(publication.toDataKey(new DataKey("publication", "")), false);
            }
        });
        addGet("/publication/(\\d+)/bookmark", new RestOperation() {
            @Override
            public Response handleRequest(RequestHeaderReader header, HTTPQuery query, String[] parameters, InputStream input, OutputStream output) throws Exception {
                MappingSession3DM session = findSession(header, query);
                Publication publication = findPublication(session, parameters[0]);
                BookmarkManager bookmarks = (BookmarkManager) MappingOperations.this.service.findEntityManager(Bookmark.class);
                Long userId = session.getUser() == null ? null : session.getUser().id;
                DataKey list = new DataKey("bookmarks", "");
                for (Bookmark bookmark : bookmarks.findByPublicationAndUserId(publication.id, userId)) {
                    bookmark.toDataKey(list.addChild(new DataKey("bookmark", "")));
                }
                return new DocumentResponse(list, true);
            }
        });
    }

    /**
     * Tells whether a user may open a publication: the admin may open all, the user who made the
     * publication may open it, and so may a user that a permission names, alone (scope "user") or
     * as a member of a group (scope "usergroup"). Guest access (user mode "guest") is the caller's
     * rule and is not looked at here.
     *
     * @param user the user, or null
     * @param userGroupManager the groups, to find the members of a group permission
     * @param publication the publication
     * @return true when the user may open the publication
     */
    public static boolean checkPublicationUserAccess(User user, UserGroupManager userGroupManager, Publication publication) {
        if (user == null || publication == null) {
            return false;
        }
        if (Strings.equals(user.username, "admin")) {
            return true;
        }
        if (publication.createdByUser != null && sameId(publication.createdByUser.id, user.id)) {
            return true;
        }
        if (publication.publicationPermissions == null) {
            return false;
        }
        for (PublicationPermission permission : publication.publicationPermissions) {
            /* Step: a permission for the user itself. */
            if (Strings.equals(permission.scope, "user") && permission.user != null && sameId(permission.user.id, user.id)) {
                return true;
            }
            /* Step: a permission for a group the user is a member of. */
            if (Strings.equals(permission.scope, "usergroup") && permission.userGroup != null && userGroupManager != null) {
                UserGroup group = (UserGroup) userGroupManager.findById(permission.userGroup.id);
                if (group != null && group.users != null) {
                    for (User member : group.users) {
                        if (member != null && sameId(member.id, user.id)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /* Opens a session on a publication for the posted credentials, or for a guest. */
    private Response openSession(String publicationName, RequestHeaderReader header, HTTPQuery query, InputStream input) throws Exception {
        Publication publication = publications().findByName(publicationName);
        if (publication == null) {
            throw new RestException(404, "not_found", "Publication '" + publicationName + "' not found.");
        }
        /* Step: the user of the posted credentials, none for a guest. */
        User user = null;
        DataKey body = RestUtil.readPostDocument(header, input);
        String username = body == null ? null : body.getChildValue("username", null);
        if (username != null) {
            UserManager users = (UserManager) service.findEntityManager(User.class);
            user = users.findByUsername(username);
            if (user == null || !PasswordUtil.checkUserPassword(user, body.getChildValue("password", ""))) {
                throw new RestException(401, "invalid_credentials", "Unknown user or wrong password.");
            }
            /* A publication open to guests takes no named sessions; the session manager says so. */
            if (!Strings.equalsIgnoreCase(publication.userMode, "guest") && !checkPublicationUserAccess(user, userGroups(), publication)) {
                throw new RestException(403, "not_authorized", "Publication '" + publicationName + "' is not authorized for user '" + username + "'.");
            }
        }
        /* Step: the session, with the user mode and concurrency rules of the session manager. */
        MappingSession3DM session = service.getSessionManager().createSession(user, publication, null, header, query);
        Message.print("MappingOperations", "Opened session on publication '" + publicationName + "'");
        DataKey key = new DataKey("session", "");
        session.toDataKey(key);
        return new DocumentResponse(key, false);
    }

    /* The session of the request's access token; 401 when there is none or it is unknown. */
    private MappingSession3DM findSession(RequestHeaderReader header, HTTPQuery query) throws RestException {
        String token = null;
        Parameter parameter = query.findParameter("access_token");
        if (parameter != null) {
            token = Strings.decodeURIComponent(parameter.getRawValue());
        }
        String authorization = header.getFieldValue("Authorization");
        if (token == null && authorization != null && Strings.startsWith(authorization, "Bearer ")) {
            token = authorization.substring("Bearer ".length()).trim();
        }
        if (token == null) {
            throw new RestException(401, "no_access_token", "The request has no access token.");
        }
        MappingSession3DM session = service.getSessionManager().findSessionByIdentifier(token);
        if (session == null) {
            throw new RestException(401, "invalid_access_token", "No session has this access token.");
        }
        session.updateAccessTime();
        return session;
    }

    /* A publication by id, when the session may open it; 404 otherwise. */
    private Publication findPublication(MappingSession3DM session, String id) throws RestException {
        Publication publication = publications().findById(Numbers.parseLong(id));
        if (publication == null || !mayOpen(session, publication)) {
            throw new RestException(404, "not_found", "Publication with id '" + id + "' not found.");
        }
        return publication;
    }

    /* A guest session sees its own publication when that is open to guests; a user the ones it may open. */
    private boolean mayOpen(MappingSession3DM session, Publication publication) {
        if (session.getUser() == null) {
            return session.getPublication() != null && sameId(session.getPublication().id, publication.id)
                    && Strings.equals(publication.userMode, "guest");
        }
        return checkPublicationUserAccess(session.getUser(), userGroups(), publication);
    }

    private PublicationManager publications() {
        return (PublicationManager) service.findEntityManager(Publication.class);
    }

    private UserGroupManager userGroups() {
        return (UserGroupManager) service.findEntityManager(UserGroup.class);
    }

    /* The user as a reply: its fields without the password hash. */
    private static DataKey userKey(User user) {
        DataKey key = user.toDataKey(new DataKey("user", ""));
        List<DataKey> passwords = new ArrayList<DataKey>();
        for (DataKey child : key.listChildren()) {
            if (Strings.equals(child.getName(), "password")) {
                passwords.add(child);
            }
        }
        key.removeChildren(passwords.toArray(new DataKey[0]));
        return key;
    }

    private static boolean sameId(Long a, Long b) {
        return a != null && b != null && a.longValue() == b.longValue();
    }
}
