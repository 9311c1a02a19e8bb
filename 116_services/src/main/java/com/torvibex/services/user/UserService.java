package com.torvibex.services.user;

import com.torvibex.services.user.publics.IUser;
import com.torvibex.services.user.publics.IUserGroup;
import com.torvibex.services.user.publics.IUserService;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Versions;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.dataobject.standard.DataKeyDataObject;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.GetVersionReply;
import com.torvibex.tool.network.GetVersionRequest;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.Network;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.setting.Settings;

import java.util.Properties;

/**
 * The users and user groups of the server. They are kept by the sign-in service of the domain,
 * outside the server, which this service asks over the network: the start parameter "server"
 * gives its address ("dox://host:port"). Each question is a DataKey: "SignIn" with children
 * "UserName" and "Password", "GetUser" with "UserName", or "GetGroup" with "GroupName". The
 * answer is a key "User" (value the user name, a child "Group" a group) or "Group" (value the
 * group name, a child "User" a member), or nothing for an unknown user or group or a wrong
 * password. Start parameters "domain" (default "default") and "administrators" (default
 * "administrators") name the domain and its group of administrators.
 */
public final class UserService implements IUserService, I_ServiceProvider {

    /** The name of the service at the sign-in server. */
    private static final String SIGN_IN_SERVICE = "SignInService";

    /** Set by load and cleared by unload. */
    private I_ServiceContainer container;

    /** The address of the sign-in server. */
    private String server;

    /** The domain name. */
    private String domainName;

    /** The group of the administrators. */
    private String administratorsGroup;

    public UserService() {
    }

    @Override
    public final void load(I_ServiceContainer container, ServiceDeclaration declaration) throws Exception {
        Properties properties = declaration.getStartProperties();
        String address = properties.getProperty("server", "");
        if (address.length() == 0)
            throw new IllegalArgumentException("UserService : No 'server' start parameter (the address of the sign-in service)");
        this.server = address;
        this.domainName = properties.getProperty("domain", "default");
        this.administratorsGroup = properties.getProperty("administrators", "administrators");
        this.container = container;
        Message.print("UserService", "Loaded the user service of domain '" + domainName + "' (sign-in service at '" + server + "')");
    }

    @Override
    public final void unload() throws Exception {
        Message.print("UserService", "Unloading the user service");
        container = null;
    }

    @Override
    public final Object process(Object req) throws Exception {
        if (container == null)
            throw new RuntimeException("UserService : The service has not been loaded");
        if (req == null)
            return null;
        if (req instanceof CheckRequest)
            return new CheckReply();
        if (req instanceof GetVersionRequest)
            return new GetVersionReply(Versions.CURRENT_VERSION);
        throw new RuntimeException("UserService : Illegal user service request (class is '" + req.getClass().getName() + "')");
    }

    /* Asks the sign-in service; the answer is null for an unknown user or group or a wrong password. */
    private DataKey ask(String question, String name, String value, String name2, String value2) throws Exception {
        if (container == null)
            throw new RuntimeException("UserService : The service has not been loaded");
        DataKey request = new DataKey(question, null);
        request.addChild(new DataKey(name, value));
        if (name2 != null)
            request.addChild(new DataKey(name2, value2));
        I_Service service = Network.openService(Settings.replaceMetaMappings(server), SIGN_IN_SERVICE);
        try {
            return DataKeyDataObject.getADataKey((DataKeyDataObject) service.process(new DataKeyDataObject(request)));
        } finally {
            service.close();
        }
    }

    /* The user of an answer, or null. */
    private IUser toUser(DataKey answer) {
        if (answer == null)
            return null;
        return new User(answer.getValue(), domainName, childValues(answer, "Group"));
    }

    /* The values of the children with a name. */
    private static String[] childValues(DataKey key, String childName) {
        DataKey[] children = key.getChildren(childName);
        String[] values = new String[children.length];
        for (int i = 0; i < children.length; i++)
            values[i] = children[i].getValue();
        return values;
    }

    @Override
    public final String getDomainName() {
        return domainName;
    }

    @Override
    public final IUserService getDomainService(String domainName) {
        if (domainName == null || domainName.equalsIgnoreCase(this.domainName))
            return this;
        throw new IllegalArgumentException("UserService : Unknown domain '" + domainName + "'");
    }

    @Override
    public final IUser authenticate(String userName, String password) throws Exception {
        IUser user = toUser(ask("SignIn", "UserName", userName, "Password", password));
        Message.print("UserService", "Sign-in of user '" + userName + "' " + ((user == null) ? "refused" : "accepted"));
        return user;
    }

    @Override
    public final IUser getUser(String userName) throws Exception {
        return toUser(ask("GetUser", "UserName", userName, null, null));
    }

    @Override
    public final IUserGroup getGroup(String groupName) throws Exception {
        DataKey answer = ask("GetGroup", "GroupName", groupName, null, null);
        return (answer == null) ? null : new UserGroup(answer.getValue(), childValues(answer, "User"));
    }

    @Override
    public final String getDefaultGroup(String userName) throws Exception {
        IUser user = getUser(userName);
        if (user == null)
            return null;
        String[] groups = user.getMemberOf(null);
        return (groups.length == 0) ? null : groups[0];
    }

    @Override
    public final String getAdministratorsGroup() {
        return administratorsGroup;
    }

    @Override
    public final boolean isAdministrator(String userName) throws Exception {
        IUser user = getUser(userName);
        return user != null && user.isMemberOf(administratorsGroup);
    }

    /**
     * A user of the domain, as the sign-in service described it.
     */
    private static final class User implements IUser {
        private final String name;
        private final String domainName;
        private final String[] groups;

        User(String name, String domainName, String[] groups) {
            this.name = name;
            this.domainName = domainName;
            this.groups = groups;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String[] getMemberOf(String domainName) {
            if (domainName == null || domainName.equalsIgnoreCase(this.domainName))
                return groups.clone();
            return new String[0];
        }

        @Override
        public boolean isMemberOf(String groupName) {
            return Strings.indexOf(groups, groupName) >= 0;
        }
    }

    /**
     * A user group of the domain, as the sign-in service described it.
     */
    private static final class UserGroup implements IUserGroup {
        private final String name;
        private final String[] users;

        UserGroup(String name, String[] users) {
            this.name = name;
            this.users = users;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasUser(String userName) {
            return Strings.indexOf(users, userName) >= 0;
        }
    }
}
