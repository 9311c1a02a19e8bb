package com.torvibex.orbitx.publisher.service;

import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.model.user.UserGroup;
import com.torvibex.orbitx.publisher.util.rest.RestException;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Responsible for storage and management of 3DM user groups.
 */
public class UserGroupManager extends DefaultEntityManager {

    private MappingService3DM mappingService;

    /**
     * Constructor.
     * @param mappingService
     *   The mapping service this object works for.
     * @param persistDir
     *   The directory where to store the entities.
     */
    public UserGroupManager(MappingService3DM mappingService, String persistDir) {
        // Group records are stored under the "usergroup" name, with "name" registered as a unique
        // property.
        super("usergroup", UserGroup.class, persistDir);
        super.addUniqueProperty("name");
        this.mappingService = mappingService;
    }

    /**
     * Required override for key consistency check.
     */
    @Override
    final boolean checkLoadedKey(DataKey key) throws Exception {
        // No migration needed
        return false;
    }

    /**
     * Removes the given user from all groups it was previously a member of.
     * @param user
     *   The User to remove.
     */
    public void removeUserMemberships(User user) throws Exception {
        // Each removal saves the group at once, so a group that lists the user twice is saved once
        // per match.
        UserGroup[] userGroups;
        userGroups = (UserGroup[]) super.list();
        for (UserGroup usergroup : userGroups) {
            if (usergroup.users != null) {
                for (Iterator iterator = usergroup.users.iterator(); iterator.hasNext();) {
                    User linkedUser = (User) iterator.next();
                    if (linkedUser.id.equals(user.id)) {
                        iterator.remove();
                        super.update(usergroup);
                    }
                }
            }
        }
    }

    /**
     * Removes and updates usergroup elements that are no longer valid due to
     * changes in available users.
     */
    public void validateReferences() {
        // Changes are collected per group and saved once. If a save fails, it is logged and the
        // remaining groups are still processed.
        UserManager userManager = (UserManager) this.mappingService.findEntityManager(User.class);
        UserGroup[] userGroups = (UserGroup[]) this.list();
        for (UserGroup userGroup : userGroups) {
            boolean changed = false;
            if (userGroup.users != null) {
                for (Iterator iterator = userGroup.users.iterator(); iterator.hasNext(); ) {
                    User linkedUser = (User) iterator.next();
                    if (userManager.findById(linkedUser.id) == null) {
                        changed = true;
                        iterator.remove();
                    }
                }
            }
            if (changed) {
                try {
                    this.update(userGroup);
                    Message.print("UserGroupManager", "Updated usergroup '" + userGroup.name + "' due to invalid references.");
                } catch (Exception ex) {
                    Message.printError("UserGroupManager", ex, "Error saving usergroup " + userGroup.name);
                }
            }
        }
    }

    /**
     * Called when adding/updating user groups; checks the linked users.
     * @param entity
     *   Entity object to check.
     */
    @Override
    void checkItemConsistency(Object entity) throws Exception {
        UserGroup userGroupObject = (UserGroup) entity;
        UserManager userManager = (UserManager) this.mappingService.findEntityManager(User.class);
        if (userGroupObject.users != null) {
            // Every linked user must exist; otherwise the whole add or update fails with 400 and
            // the list is left unchanged. Each linked entry is replaced by a new User holding only
            // the id, so groups store references rather than copies of user data. Duplicate ids
            // are kept.
            ArrayList<User> newUsers = new ArrayList<>();
            for (User linkedUser : userGroupObject.users) {
                User targetUser = (User) userManager.findById(linkedUser.id);
                if (targetUser == null) {
                    throw new RestException(400, "invalid_update_property", "Linked user with id '" + linkedUser.id + "' does not exist.");
                }
                // Keep only the id of each linked user
                User lufUser = new User();
                lufUser.clear();
                lufUser.id = linkedUser.id;
                newUsers.add(lufUser);
            }
            userGroupObject.users = newUsers;
        }
    }

}
