package com.torvibex.services.login.client;

import com.torvibex.services.login.publics.ILoginService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.login.publics.LoginResult;
import com.torvibex.services.user.publics.IUserGroup;
import com.torvibex.services.user.publics.IUserService;
import com.torvibex.tool.Strings;
import com.torvibex.tool.dataobject.util.Base64;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;

import java.net.InetSocketAddress;
import java.util.Properties;

public class HTTPLogin {

    private static final ParameterDefinition USERNAME_PARAMETER = 
            new ParameterDefinition("username", false, null);
    private static final ParameterDefinition PASSWORD_PARAMETER = 
            new ParameterDefinition("password", false, null);
   
    /**
   	 * Returns the username and the password found in the query parameters or, failing that, in the
   	 * "Authorization" header of the request. A "usergroup::" prefix is stripped from the username.
   	 * @param request
   	 * @param parameters
   	 * @return Null if no credentials can be found.
   	 * @throws Exception
   	 */
    public static Pair<String, String> getCredentials( RequestHeaderReader request, HTTPQuery parameters) 
    		throws Exception {
    	Pair<String, String> credentials;

        String username;
        String password;

        credentials = getQueryCredentials(parameters);
        if ( credentials == null )
        	credentials = getHeaderCredentials(request);
        if ( credentials == null )
        	return null;
        
        username = credentials.getElement0();
        password = credentials.getElement1();
        
        // The format for using a specific usergroup is usergroup::username.
        // Strip the "usergroup::" part.
        if ( username.contains("::") ) {
        	String text = username;
        	int index = text.indexOf("::");
            username = text.substring(index + 2);
            credentials = new Pair<String, String>(username, password);
        }
        return (credentials);
    } // getCredentials(...)
    

	/**
	 * Returns a {@link LoginResult} for the username and the password found in the request.
	 * @param container
	 * @param applicationName
	 * @param request
	 * @param answer
	 * @return
	 * @throws Exception
	 */
	public static LoginResult findOrCreateLogin(I_ServiceContainer container, String applicationName, RequestHeaderReader request, HTTPQuery answer)
		throws Exception {
		return findOrCreateLogin(container, applicationName, request, answer, null, null);
	}

	/**
	 * Finds or creates a login for a username and a password. The username and the password, if not passed in
	 * directly, are searched in the URL or the HTTP header of the request. If the username is prefixed with
	 * "usergroup::" and that group has the "autologin" user, the autologin user is used instead.
	 * @param container
	 * @param applicationName
	 * @param request
	 * @param answer
	 * @param username
	 * @param password
	 * @return
	 * @throws Exception
	 */
	public static LoginResult findOrCreateLogin(I_ServiceContainer container, String applicationName, RequestHeaderReader request, 
			HTTPQuery answer, String username, String password)
	throws Exception {
		Pair<String, String> credentials;
		
		if ( username == null ) {
			credentials = getQueryCredentials(answer);
			if ( credentials == null )
				credentials = getHeaderCredentials(request);
			if ( credentials != null ) {
				username = credentials.getElement0();
				password = credentials.getElement1();
			}
		}
        ILoginService loginService;
		Properties properties;

        if ( (loginService = (ILoginService)container.find("LoginService")) == null ) {
            Message.printError("HTTPLogin", "Failed to find the 'LoginService' service");
            return(new LoginResult(Integer.valueOf(LoginResult.NO_SERVICE)));
        } 
        IUserService userService;
        if ( (userService = (IUserService)container.find("UserService")) == null ) {
            Message.printError("HTTPLogin", "Failed to find the 'UserService' service");
            return(new LoginResult(Integer.valueOf(LoginResult.NO_SERVICE)));
        }         
        
        IUserGroup defaultGroup = null;
        if ( username != null && username.contains("::") ) {
        	String group = username.substring(0, username.indexOf("::"));
        	defaultGroup = userService.getGroup(group);
        	if ( defaultGroup != null && defaultGroup.hasUser("autologin")) {
        		username = "autologin";
        		password = "";
        		Message.print("HTTPLogin", "Using autologin for usergroup '" + defaultGroup.getName() + "'");
			}
        }

        if ( username == null )
            // This can happen in a random request when no user credentials are set
            return(new LoginResult(Integer.valueOf(LoginResult.NO_CREDENTIALS)));
        else if ( username != null && username.equals("login") ) {
        	// Instead of using a username and password, the user is logging in with a temporary login
        	// passed as the password
        	Login lg;
        	if ( (lg = loginService.findLogin(password)) == null )
        		return(new LoginResult(Integer.valueOf(LoginResult.LOGIN_NOT_FOUND)));
        	return(new LoginResult(lg));
        }

        // Check whether a login for this combination already exists
        Login lg;
        if ( (lg = loginService.findLogin(username, password)) != null )
        	return(new LoginResult(lg));

        // OK, create a login with the data
        properties = new Properties();
        properties.setProperty("LocalHostAddress", ((InetSocketAddress)answer.getRemoteSocketAddress()).getAddress().getHostAddress());
        Message.print("HTTPLogin", "Creating login for user '" + username + "' for application '" + applicationName + "'");
        return(loginService.createLogin(username, password, userService.getDefaultGroup(username), null, applicationName, properties));
	} // findOrCreateLogin(...)
    
    /**
	 * Find and return a Pair<"username","password"> query parameters "username" and "password" if both are set with a valid value.
	 * @param query
	 * @return Null if one or both parameters can't be found.
	 */
	private static Pair<String, String> getQueryCredentials(HTTPQuery query){
		String username = query.getParameterValue(USERNAME_PARAMETER);
		String password = query.getParameterValue(PASSWORD_PARAMETER);
		if(username != null && password != null)
			return new Pair<>(username, password);
		return null;
	}
    
    /**
	 * Find and return a Pair<"username","password"> in the HTTP header "Authorization".
	 * @param request
	 * @return Null if the header is missing, unsupported or malformed.
	 */
	private static Pair<String, String> getHeaderCredentials(RequestHeaderReader request){
		String authorization = request.getFieldValue("Authorization");
		if ( Strings.hasText(authorization) && authorization.startsWith("Basic ") ) {
				// Standard Basic authorization scheme, which encodes user:password in the header
            	String userAndPassword = authorization.substring(6);
            	String decodedUserPassword = new String (Base64.fromBase64(userAndPassword));
                String[] userPassword = decodedUserPassword.split(":", 2);

                if ( userPassword.length != 2 )
                    return(null);
                else {
                	String username = userPassword[0];
                	String password = userPassword[1];
                	if ( username == null || password == null )
                		return(null);
                	else
                		return new Pair<String, String>(username, password);
                }
        } // if(basic)
        else {
        	Message.printError("HTTPLogin", "Unsupported Authorization Type: '" + (authorization == null ? null : authorization.split(" ")[0]) + "'");
        }
		return null;
	}
}
