package com.torvibex.orbitx.publisher.service;

import com.torvibex.mapping3d.model.user.User;
import com.torvibex.orbitx.publisher.log.PublicationSession;
import com.torvibex.orbitx.publisher.util.rest.RestException;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RowFilter;

import java.util.ArrayList;

/**
 * Responsible for storage and management of 3DM users.
 */
public class UserManager extends DefaultEntityManager {

    private MappingService3DM mappingService;
    private User cachedUser;

    /**
     * Constructor.
     * @param mappingService
     *   The mapping service this object works for.
     * @param cache
     *   Default admin user object to use on certain operations.
     * @param persistDir
     *   The directory where to store the entities.
     */
    public UserManager(MappingService3DM mappingService, User cache, String persistDir) {
        super("user", User.class, persistDir);
        // Usernames must be unique among stored users.
        super.addUniqueProperty("username");
        this.mappingService = mappingService;
        this.cachedUser = cache;
    }

    /**
     * Required override for user password consistency check.
     */
    @Override
    final boolean checkLoadedKey(DataKey userKey) throws Exception {

        // A loaded user without a password child gets one with a null value, so the key can be
        // read below.
        DataKey passwordKey = userKey.getChild("password");
        if (null == passwordKey) {
            passwordKey = new DataKey("password", null);
            userKey.addChild(passwordKey);
        }
        String passwordValue = passwordKey.getValue();
        // Values starting with "plain" followed by at least one more character are hashed on load,
        // skipping "plain" and one more character. For example, "plain:abc" stores the hash of
        // "abc". Returning true reports that the loaded key was changed.
        if (passwordValue != null && passwordValue.startsWith("plain") && passwordValue.length() > 5) {
            passwordKey.setValue(PasswordUtil.hashPassword(passwordValue.substring(6)));
            return true;
        }
        return false;
    }

    /**
     * Returns the user entity with a matching username.
     * @param username
     *   Username to search for.
     * @return
     *   Matching user model, or null.
     */
    public User findByUsername(String username) {
        // The cached default user is matched case-insensitively and takes precedence over any
        // stored user with that name.
        if (Strings.equalsIgnoreCase(username, this.cachedUser.username)) {
            return this.cachedUser;
        }
        return (User) super.findByProperty("username", username, false);
    }


    /**
     * Returns the logged publication sessions, optionally for a single user
     * and without admin sessions.
     */
    public PublicationSession[] getUserSessionHistory(Long userId, Boolean hideAdmin) {
        ArrayList<PublicationSession> sessionList = new ArrayList<>();
        try {
            // Any exception while filtering or reading rows is logged, and the rows collected so
            // far are returned.
            RowFilter rowFilter = null;
            I_Table logTable = this.mappingService.getLogManager().getTable("log_publisher_publication_sessions");
            if (userId != null) {
                User targetUser = (User) findById(userId);
                String[] userFilter = new String[1];
                userFilter[0] = targetUser.username;
                rowFilter = new RowFilter("username", userFilter);
            }
            // Columns 1 to 9 are read by position in PublicationSession constructor order. The log
            // table layout must keep that order.
            I_QueryResult query = logTable.query(0, null, rowFilter, null);
            while (query.next()) {
                PublicationSession curSession = new PublicationSession(
                				Numbers.parseLong(query.getString(1)),
                				Numbers.parseLong(query.getString(2)),
                				query.getString(3),
                				Numbers.parseLong(query.getString(4)),
                				query.getString(5),
                				query.getString(6),
                				query.getString(7),
                				Numbers.parseLong(query.getString(8)),
                				query.getString(9));
                // hideAdmin must not be null, because it is unboxed here.
                if (hideAdmin && "admin".equals(curSession.username)) {
                   continue;
                }
                sessionList.add(curSession);
                // The 1000-row limit counts only rows kept after admin filtering. Rows come in the
                // table's query order.
                if (sessionList.size() >= 1000) {
                    // Limit returned list to 1000 items
                    break;
                }
            }
        } catch (Exception ex) {
            Message.printError("UserManager", ex, "Error reading publication session log table.");
        }
        return sessionList.toArray(new PublicationSession[0]);
    }

    /**
     * Called when adding/updating users.
     * @param entity
     *   Entity object to check.
     */
    @Override
    void checkItemConsistency(Object entity) throws Exception {
        User userObject = (User) entity;
        // The base class checks run first. After that, username and password must be non-empty and
        // pass checkSecureString.
        super.checkItemConsistency(userObject);
        if (userObject.username == null || userObject.username.length() == 0) {
            throw new RestException(400, "username_missing", "The username field is missing or invalid.");
        }
        if (!PasswordUtil.checkSecureString(userObject.username)) {
            throw new RestException(400, "username_invalid_characters", "The username field contains non-latin1 characters.");
        }
        if (userObject.password == null || userObject.password.length() == 0) {
            throw new RestException(400, "password_missing", "The password field is missing or invalid.");
        }
        if (!PasswordUtil.checkSecureString(userObject.password)) {
            throw new RestException(400, "password_invalid_characters", "The password field contains invalid characters.");
        }
    }

}
