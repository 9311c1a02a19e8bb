/*
 * Keeps the open logins of the server in one map keyed by login identifier, serving other services
 * through the ILoginService methods and clients through process. load must run first: it stores
 * the container and reads the login limit, and createLogin and process throw until then and again
 * after unload. createLogin checks the password through the "UserService", the group and, if one
 * is named, the workspace through the "WorkspaceService", and then adds the login under the map's
 * lock. Expired logins stay in the map until a login is created, the status is asked for or the
 * service is unloaded.
 */
package com.torvibex.services.login;

import com.torvibex.services.login.publics.ILoginService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.login.publics.LoginResult;
import com.torvibex.services.login.request.GetStatusReply;
import com.torvibex.services.login.request.GetStatusRequest;
import com.torvibex.services.login.request.LeaseRequest;
import com.torvibex.services.login.request.LogoutRequest;
import com.torvibex.services.user.publics.IUser;
import com.torvibex.services.user.publics.IUserService;
import com.torvibex.services.workspace.model.Workspace;
import com.torvibex.services.workspace.publics.IWorkspaceService;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Versions;
import com.torvibex.tool.identifier.Identifier;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.GetVersionReply;
import com.torvibex.tool.network.GetVersionRequest;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * Keeps the logins of the users of the server. A login is made after the "UserService" has
 * checked the password, and stays open until it is closed or its lease is older than 15 minutes.
 * The start parameter "maxlogins" limits the number of open logins (0, the default, for no limit).
 */
public final class LoginService implements ILoginService, I_ServiceProvider {

    /** Time after the last lease at which a login expires. */
    private static final long LEASE_TIMEOUT = 15L * 60L * 1000L;

    /** Length of the login identifiers. */
    private static final int IDENTIFIER_LENGTH = 32;

    /** Set by load and cleared by unload. */
    private I_ServiceContainer container;

    /** The maximum number of open logins; 0 means no maximum. */
    private int maxLoginCount;

    /** The logins by identifier, in creation order; guarded by itself. */
    private final LinkedHashMap<String, Login> logins = new LinkedHashMap<String, Login>();

    public LoginService() {
    }

    /**
     * Reads "maxlogins" from the start properties, with 0 as the default given to
     * Numbers.getInteger. Any value of 0 or below means no limit, because createLogin applies the
     * limit only when it is above 0.
     */
    @Override
    public final void load(I_ServiceContainer container, ServiceDeclaration declaration) throws Exception {
        this.container = container;
        this.maxLoginCount = Numbers.getInteger(declaration.getStartProperties().getProperty("maxlogins"), 0);
        Message.print("LoginService", "Loaded the login service (maximum number of logins " + maxLoginCount + ")");
    }

    @Override
    public final void unload() throws Exception {
        Message.print("LoginService", "Unloading the login service");
        // Each stored login, expired ones included, is marked closed under the lock, so a Login
        // still held by a caller reports isClosed afterwards; then the map is emptied.
        synchronized (logins) {
            for (Login login : logins.values())
                login.close();
            logins.clear();
        }
        // Cleared last, so createLogin and process throw from now on; findLogin, leaseLogin and
        // closeLogin do not check it and simply see an empty map.
        container = null;
    }

    /**
     * Failures come back as a LoginResult code; only an unloaded service makes this method throw.
     * The checks run in a fixed order and each one can end the call: empty user name, missing user
     * service, failing or refused password check, group, workspace, and then the login limit.
     */
    @Override
    public final LoginResult createLogin(String userName, String password, String groupName, String workspaceName,
                                         String applicationName, Properties properties) throws Exception {
        if (container == null)
            throw new RuntimeException("LoginService : The service has not been loaded");
        // An empty name is refused before any service is looked up.
        if (userName == null || userName.length() == 0)
            return new LoginResult(LoginResult.NO_CREDENTIALS);

        IUserService userService = (IUserService) container.find("UserService");
        if (userService == null) {
            Message.printError("LoginService", "Failed to find the 'UserService' service");
            return new LoginResult(LoginResult.NO_SERVICE);
        }

        // Check the password.
        IUser user;
        // An exception from the password check is logged and turned into CHECK_FAILED, which keeps
        // it apart from a refused password; a refused password comes back as a null user.
        try {
            user = userService.authenticate(userName, password);
        } catch (Exception exc) {
            Message.printError("LoginService", exc, "Failed to check the password of user '" + userName + "'");
            return new LoginResult(LoginResult.CHECK_FAILED);
        }
        if (user == null) {
            Message.print("LoginService", "Refused login of user '" + userName + "' for application '" + applicationName + "'");
            return new LoginResult(LoginResult.INVALID_CREDENTIALS);
        }
        String domainName = userService.getDomainName();

        // A given group must be one of the user's groups.
        if (groupName != null && !user.isMemberOf(groupName))
            return new LoginResult(LoginResult.INVALID_GROUP);

        // A given workspace must be one that the user may use.
        Workspace workspace = null;
        if (workspaceName != null) {
            IWorkspaceService workspaceService = (IWorkspaceService) container.find("WorkspaceService");
            if (workspaceService == null) {
                Message.printError("LoginService", "Failed to find the 'WorkspaceService' service");
                return new LoginResult(LoginResult.NO_SERVICE);
            }
            ArrayList<String> names = new ArrayList<String>();
            // findWorkspaces fills names with the workspaces the user may use, by user name and by
            // the user's groups in this domain; the second list passed to it is not kept.
            workspaceService.findWorkspaces(user.getName(), user.getMemberOf(domainName), names, new ArrayList<String>());
            // The name must be in that list and must also resolve through findWorkspace. Because
            // of the short-circuit, findWorkspace runs only for an allowed name, and the
            // assignment inside the condition is what sets workspace for the new Login.
            if (!names.contains(workspaceName) || (workspace = workspaceService.findWorkspace(workspaceName)) == null)
                return new LoginResult(LoginResult.INVALID_WORKSPACE);
        }

        // Add the login, unless the maximum is reached.
        Login login;
        // Pruning, counting and adding happen under one lock, so two concurrent calls cannot both
        // take the last free place. Expired logins are dropped first so that they are not counted.
        // Example: with maxlogins 2 and two stored logins, one last leased 16 minutes ago, the
        // count falls to 1 and the new login is accepted.
        synchronized (logins) {
            removeClosedLogins();
            if (maxLoginCount > 0 && logins.size() >= maxLoginCount) {
                Message.printWarning("LoginService", "Refused login of user '" + userName + "': " + logins.size() + " logins are open");
                return new LoginResult(LoginResult.MAX_LOGINS);
            }
            // The lease starts now and lasts LEASE_TIMEOUT, which is 15 × 60 × 1000 = 900000 ms. A
            // login leased at time t is still open at t + 900000 and expired at t + 900001,
            // because Login.isClosed tests for strictly more than the timeout.
            login = new Login(Identifier.createIdentifier(IDENTIFIER_LENGTH), user, password, domainName, workspace, LEASE_TIMEOUT);
            logins.put(login.getLoginId(), login);
        }
        Message.print("LoginService", "Created login for user '" + user.getName() + "' for application '" + applicationName
                + "'" + ((properties == null || properties.isEmpty()) ? "" : " " + properties));
        return new LoginResult(login);
    }

    /* Drops the closed and expired logins; the caller holds the lock. */
    private void removeClosedLogins() {
        // Removal goes through the iterator, because removing through the map while looping over
        // its values would fail.
        for (Iterator<Login> iterator = logins.values().iterator(); iterator.hasNext(); ) {
            Login login = iterator.next();
            if (login.isClosed()) {
                login.close();
                iterator.remove();
                Message.print("LoginService", "Removed expired login of user '" + login.getUserName() + "'");
            }
        }
    }

    /**
     * An expired login is reported as not found but stays in the map; only removeClosedLogins,
     * closeLogin and unload take entries out.
     */
    @Override
    public final Login findLogin(String loginIdentifier) {
        synchronized (logins) {
            Login login = logins.get(loginIdentifier);
            return (login == null || login.isClosed()) ? null : login;
        }
    }

    /**
     * Scans the logins in creation order and returns the first open one of this user made with the
     * same password. The passwords are compared with Objects.equals, so two null passwords match.
     */
    @Override
    public final Login findLogin(String userName, String password) {
        synchronized (logins) {
            for (Login login : logins.values()) {
                if (!login.isClosed() && login.matches(userName, password))
                    return login;
            }
        }
        return null;
    }

    @Override
    public final Login getLogin(String loginIdentifier) {
        return findLogin(loginIdentifier);
    }

    /**
     * Throws for an unknown or expired identifier. The lease is renewed outside the lock; if the
     * login expires between the lookup and this call, renewLease leaves it expired.
     */
    @Override
    public final void leaseLogin(String loginIdentifier) {
        Login login = findLogin(loginIdentifier);
        if (login == null)
            throw new RuntimeException("LoginService : Unable to find login '" + loginIdentifier + "'");
        login.renewLease();
    }

    /**
     * The entry is removed under the lock and closed after it, so a second call with the same
     * identifier finds nothing and only logs a warning.
     */
    @Override
    public final void closeLogin(String loginIdentifier) {
        Login login;
        synchronized (logins) {
            login = logins.remove(loginIdentifier);
        }
        if (login == null) {
            Message.printWarning("LoginService", "Unable to close unknown login '" + loginIdentifier + "'");
            return;
        }
        login.close();
        Message.print("LoginService", "Closed login of user '" + login.getUserName() + "'");
    }

    /**
     * Check and version requests need no login, a status request needs an open login, and lease
     * and logout act on the login they name and reply with null; a request of any other class
     * throws.
     */
    @Override
    public final Object process(Object req) throws Exception {
        if (container == null)
            throw new RuntimeException("LoginService : The service has not been loaded");
        if (req == null)
            return null;

        if (req instanceof CheckRequest)
            return new CheckReply();
        if (req instanceof GetVersionRequest)
            return new GetVersionReply(Versions.CURRENT_VERSION);
        if (req instanceof GetStatusRequest) {
            // Only an open login may ask for the status.
            String loginIdentifier = ((GetStatusRequest) req).getLoginIdentifier();
            // The identifier must belong to an open login, or the request ends in an exception
            // instead of a reply.
            if (findLogin(loginIdentifier) == null)
                throw new RuntimeException("LoginService : Unable to find login '" + loginIdentifier + "'");
            synchronized (logins) {
                // Pruning first makes the size equal to the number of open logins at this moment,
                // leaving out expired ones that were still stored.
                removeClosedLogins();
                return new GetStatusReply(logins.size(), maxLoginCount);
            }
        }
        // Lease and logout have no reply.
        if (req instanceof LeaseRequest) {
            // An unknown or expired login makes leaseLogin throw, whereas a logout of an unknown
            // login in the next branch is only logged.
            leaseLogin(((LeaseRequest) req).getLoginIdentifier());
            return null;
        }
        if (req instanceof LogoutRequest) {
            closeLogin(((LogoutRequest) req).getLoginIdentifier());
            return null;
        }

        throw new RuntimeException("LoginService : Illegal login service request (class is '" + req.getClass().getName() + "')");
    }
}
