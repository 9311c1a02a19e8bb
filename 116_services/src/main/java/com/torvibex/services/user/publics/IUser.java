package com.torvibex.services.user.publics;

/**
 * A user known to the user service.
 */
public interface IUser {

    /**
     * Returns the user name.
     */
    String getName();

    /**
     * Returns the names of the groups of the user in a domain.
     *
     * @param domainName The domain, or null for the user's own domain.
     * @return The group names; empty for a domain the user does not belong to.
     */
    String[] getMemberOf(String domainName);

    /**
     * Returns true when the user is a member of the group.
     */
    boolean isMemberOf(String groupName);
}
