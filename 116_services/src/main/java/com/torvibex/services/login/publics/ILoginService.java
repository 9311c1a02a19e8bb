package com.torvibex.services.login.publics;

import java.util.Properties;

/**
 * The login service of the server, as other services use it (found as "LoginService"): it
 * creates, finds, leases and closes the logins of users.
 */
public interface ILoginService {

    /**
     * Creates a login after checking the password with the user service.
     *
     * @param userName        The user name.
     * @param password        The password.
     * @param groupName       The group the user works in, or null; the user must be a member.
     * @param workspaceName   The workspace of the login, or null; the user must have access to it.
     * @param applicationName The name of the application that logs in (for the log).
     * @param properties      Properties of the login (for the log).
     * @return The login, or the reason of the failure.
     */
    LoginResult createLogin(String userName, String password, String groupName, String workspaceName,
                            String applicationName, Properties properties) throws Exception;

    /**
     * Returns the open login with the identifier, or null.
     */
    Login findLogin(String loginIdentifier);

    /**
     * Returns an open login of the user created with the same password, or null.
     */
    Login findLogin(String userName, String password);

    /**
     * Returns the open login with the identifier, or null.
     */
    Login getLogin(String loginIdentifier);

    /**
     * Renews the lease of a login.
     *
     * @throws RuntimeException If the login is not open.
     */
    void leaseLogin(String loginIdentifier);

    /**
     * Closes a login; an unknown identifier is only logged.
     */
    void closeLogin(String loginIdentifier);
}
