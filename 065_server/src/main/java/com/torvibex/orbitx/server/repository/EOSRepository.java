/*
 * Turns an incoming HTTP request into a DataPublication by logging the caller in through HTTPLogin
 * under the login name given at construction. A successful login yields a new EOSSession bound to
 * this repository and that Login. A failed login fills the caller's error holders and returns
 * null. Each EOSSession later reaches the server through getOrbitServer. Calling
 * setFixedCredentials with two non-null values switches every later login to the HTTPLogin
 * overload that also receives those credentials.
 */
package com.torvibex.orbitx.server.repository;

import com.torvibex.orbit.system.repository.DataPublication;
import com.torvibex.orbit.system.repository.DataRepository;
import com.torvibex.orbitx.server.publics.IOrbitServer;
import com.torvibex.services.login.client.HTTPLogin;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.login.publics.LoginResult;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.mutable.MString;
import com.torvibex.tool.network.I_ServiceContainer;

/**
 * Implementation of a DataRepository for EOS
 * <p/>
 * This repository publishes incoming http request on login points.
 */
public class EOSRepository extends DataRepository {

    private I_ServiceContainer serviceContainer;
    private String loginName;
    private IOrbitServer orbitServer;

    /**
     * These stay null until setFixedCredentials is called, and they take effect only when both are
     * non-null.
     */
    private String fixedUsername;
    private String fixedPassword;

    public EOSRepository(String loginName, I_ServiceContainer serviceContainer, IOrbitServer orbitServer) {
        super("EOS");
        this.loginName = loginName;
        this.serviceContainer = serviceContainer;
        this.orbitServer = orbitServer;
        fixedUsername = null;
        fixedPassword = null;
    }

    public IOrbitServer getOrbitServer() {
        return orbitServer;
    }

    public void setFixedCredentials(String username, String password) {
        fixedUsername = username;
        fixedPassword = password;
    }

    @Override
    public DataPublication getPublicationForHttpRequest(String loginName, String clientNetworkAddress,
                                                        HTTPQuery queryHeader, RequestHeaderReader headers,
                                                        String servletPath, MInteger errorCode,
                                                        MString errorMessage) throws Exception {
        LoginResult loginResult;
        // If either fixed value is null, for example after setFixedCredentials(user, null), the
        // login is resolved from the request headers and query alone. The stored login name field,
        // not the loginName parameter, is what HTTPLogin receives.
        if (fixedUsername != null && fixedPassword != null) {
            loginResult = HTTPLogin.findOrCreateLogin(serviceContainer, this.loginName, headers, queryHeader, fixedUsername, fixedPassword);
        } else {
            loginResult = HTTPLogin.findOrCreateLogin(serviceContainer, this.loginName, headers, queryHeader);
        }
        if (loginResult.isSuccessful()) {
            Login login = loginResult.getLogin();
            return new EOSSession(this, login);
        } else {
            // Callers detect failure by the null return and read the reason from the two mutable
            // holders. For example, a failure code F produces the message "HTTP Login Failed : F".
            errorCode.set(DataRepository.ERROR_LOGIN_FAILED);
            errorMessage.set("HTTP Login Failed : " + loginResult.getFailureCode());
            return null;
        }
    }
}
