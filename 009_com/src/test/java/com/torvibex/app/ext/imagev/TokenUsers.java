package com.torvibex.app.ext.imagev;

import com.torvibex.services.user.publics.ITokenBearingUser;
import com.torvibex.services.user.publics.IUser;
import com.torvibex.services.user.publics.IUserGroup;
import com.torvibex.services.user.publics.IUserService;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Test stand-in for the user service of the Geosecure domain: users signed in with an access token
 * ("AGIVGeosecure/TOKEN", password TOKEN) are token-bearing users; "bob" is a plain user.
 */
public final class TokenUsers implements IUserService, I_ServiceProvider {

    /** The token users made so far, by token. */
    static final ConcurrentHashMap<String, TokenUser> USERS = new ConcurrentHashMap<String, TokenUser>();

    /** A user holding an access token. */
    static final class TokenUser implements ITokenBearingUser {
        final String token;
        volatile boolean revoked;

        TokenUser(String token) {
            this.token = token;
        }

        public String getName() { return "AGIVGeosecure/" + token; }
        public String[] getMemberOf(String domainName) { return new String[0]; }
        public boolean isMemberOf(String groupName) { return false; }
        public String getAccessToken() { return token; }
        public String getTokenType() { return "AGIVGeosecure"; }
        public void revokeAccessToken() {
            /* The Geosecure server refuses to revoke the token "failing". */
            if (token.equals("failing")) {
                throw new IllegalStateException("Token not revoked");
            }
            revoked = true;
        }
    }

    /** A user without a token. */
    static final IUser BOB = new IUser() {
        public String getName() { return "bob"; }
        public String[] getMemberOf(String domainName) { return new String[0]; }
        public boolean isMemberOf(String groupName) { return false; }
    };

    public void load(I_ServiceContainer container, ServiceDeclaration declaration) { }
    public void unload() { }
    public Object process(Object request) { return null; }

    public String getDomainName() { return "Geosecure"; }
    public IUserService getDomainService(String domainName) { return this; }
    public IUser authenticate(String userName, String password) {
        if (userName.equals("bob")) {
            return BOB;
        }
        return userName.equals("AGIVGeosecure/" + password) ? USERS.computeIfAbsent(password, TokenUser::new) : null;
    }
    public IUser getUser(String userName) { return null; }
    public IUserGroup getGroup(String groupName) { return null; }
    public String getDefaultGroup(String userName) { return null; }
    public String getAdministratorsGroup() { return "administrators"; }
    public boolean isAdministrator(String userName) { return false; }
}
