package com.torvibex.services.login.publics;

import com.torvibex.services.user.publics.IUser;
import com.torvibex.services.workspace.model.Workspace;

import java.util.Objects;

/**
 * The login of a user on the server, made by the login service. It stays open until it is
 * closed or until its lease is older than the lease timeout.
 */
public final class Login {
    private final String loginId;
    private final String userName;
    private final String password;
    private final String domainName;
    private final IUser user;
    private final String[] userGroupNames;
    private final Workspace workspace;
    private final long startTime;
    private final long leaseTimeout;
    private volatile long leaseTime;
    private volatile boolean closed;

    /**
     * Creates an open login; its lease starts now.
     *
     * @param loginId    The unique identifier of the login.
     * @param user       The user.
     * @param password   The password the login was created with.
     * @param domainName The domain of the user.
     * @param workspace  The workspace of the login, or null.
     * @param leaseTimeout The time (ms) after the last lease at which the login expires.
     */
    public Login(String loginId, IUser user, String password, String domainName, Workspace workspace, long leaseTimeout) {
        this.loginId = loginId;
        this.user = user;
        this.userName = user.getName();
        this.password = password;
        this.domainName = domainName;
        this.userGroupNames = user.getMemberOf(domainName);
        this.workspace = workspace;
        this.startTime = System.currentTimeMillis();
        this.leaseTime = this.startTime;
        this.leaseTimeout = leaseTimeout;
    }

    /**
     * Returns the login identifier.
     */
    public String getLoginId() {
        return loginId;
    }

    /**
     * Returns the user name.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Returns the domain of the user.
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * Returns the user.
     */
    public IUser getUser() {
        return user;
    }

    /**
     * Returns the names of the groups of the user when the login was created.
     */
    public String[] getUserGroupNames() {
        return userGroupNames.clone();
    }

    /**
     * Returns the workspace of the login, or null.
     */
    public Workspace getWorkspace() {
        return workspace;
    }

    /**
     * Returns the workspace name of the login, or null.
     */
    public String getWorkspaceName() {
        return (workspace == null) ? null : workspace.getName();
    }

    /**
     * Returns the time the login was created (ms since 1970).
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns the time the lease was last renewed (ms since 1970).
     */
    public long getLeaseTime() {
        return leaseTime;
    }

    /**
     * Renews the lease of an open login: it starts again now. A closed or expired login stays
     * closed.
     */
    public void renewLease() {
        if (!isClosed())
            leaseTime = System.currentTimeMillis();
    }

    /**
     * Returns true when the login has been closed or its lease has expired.
     */
    public boolean isClosed() {
        return closed || System.currentTimeMillis() - leaseTime > leaseTimeout;
    }

    /**
     * Closes the login.
     */
    public void close() {
        closed = true;
    }

    /**
     * Returns true when the login is of the user and was created with the password.
     */
    public boolean matches(String userName, String password) {
        return this.userName.equals(userName) && Objects.equals(this.password, password);
    }
}
