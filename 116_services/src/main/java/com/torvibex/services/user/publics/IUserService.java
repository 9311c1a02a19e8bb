package com.torvibex.services.user.publics;

/**
 * The user service of the server, as other services use it (found as "UserService"): users and
 * user groups of a domain, and the check of their passwords.
 */
public interface IUserService {

    /**
     * Returns the name of the domain of this service.
     */
    String getDomainName();

    /**
     * Returns the service of a domain.
     *
     * @param domainName The domain name, or null for the domain of this service.
     * @throws IllegalArgumentException If the domain is unknown.
     */
    IUserService getDomainService(String domainName);

    /**
     * Checks a password.
     *
     * @return The user, or null if the user is unknown or the password is wrong.
     * @throws Exception If the check could not be made.
     */
    IUser authenticate(String userName, String password) throws Exception;

    /**
     * Returns a user, or null if the user is unknown.
     */
    IUser getUser(String userName) throws Exception;

    /**
     * Returns a user group, or null if the group is unknown.
     */
    IUserGroup getGroup(String groupName) throws Exception;

    /**
     * Returns the name of the first group of a user, or null if the user is unknown or has no group.
     */
    String getDefaultGroup(String userName) throws Exception;

    /**
     * Returns the name of the group of the administrators.
     */
    String getAdministratorsGroup();

    /**
     * Returns true when the user is a member of the administrators group.
     */
    boolean isAdministrator(String userName) throws Exception;
}
