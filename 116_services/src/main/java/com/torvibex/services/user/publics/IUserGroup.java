package com.torvibex.services.user.publics;

/**
 * A user group known to the user service.
 */
public interface IUserGroup {

    /**
     * Returns the group name.
     */
    String getName();

    /**
     * Returns true when the user is a member of this group.
     */
    boolean hasUser(String userName);
}
