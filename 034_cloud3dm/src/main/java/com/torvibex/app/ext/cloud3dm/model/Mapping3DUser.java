package com.torvibex.app.ext.cloud3dm.model;

import com.torvibex.mapping3d.account.Login;
import com.torvibex.mapping3d.model.resource.StorageSpace;

/**
 * This class represents the information of a logged in user.
 *
 */
public final class Mapping3DUser {

    private Login login;
    private Long userId;
    private String userName;
    private Long organisationId;
    /**
     * May be null. storageExceeded then reports false, while checkAvailableStorageVolume reports
     * false as well.
     */
    private Long storageAmount;
    private Long defaultStorageSpaceId;
    /**
     * Not set by the constructor; it stays null until setStorageSpaces is called, and
     * Mapping3DRequest loops over it without a null check.
     */
    private StorageSpace[] storageSpaces;
    private boolean administrator;

    /**
     * Constructor
     *
     * @param login a login
     * @param userId a user id
     * @param userName a user name
     * @param organisationId an organisation id
     * @param storageAmount an amount
     * @param defaultStorageSpaceId default storage space id
     * @param administrator flag if admin
     */
    public Mapping3DUser(Login login, Long userId, String userName, Long organisationId, Long storageAmount, Long defaultStorageSpaceId, boolean administrator) {
        this.login = login;
        this.userId = userId;
        this.userName = userName;
        this.organisationId = organisationId;
        this.storageAmount = storageAmount;
        this.defaultStorageSpaceId = defaultStorageSpaceId;
        this.administrator = administrator;
    }

    /**
     * Gets an access token.
     *
     * @return access token.
     */
    public final String getAccessToken() {
        // Read from the login on each call rather than stored, so it always reflects the login's
        // current token.
        return login.getAccessToken();
    }

    /**
     * Gets an user id.
     *
     * @return an id
     */
    public final Long getUserId() {
        return userId;
    }

    /**
     * Gets an user name.
     *
     * @return a name
     */
    public final String getUserName() {
        return userName;
    }

    /**
     * Gets an organisation id.
     *
     * @return an id
     */
    public final Long getOrganisationId() {
        return organisationId;
    }

    /**
     * Gets a storage amount.
     *
     * @return an amount
     */
    public final Long getStorageAmount() {
        return storageAmount;
    }

    /**
     * Gets an default storage space
     *
     * @return default storage space id
     */
    public final Long getDefaultStorageSpaceId() {
        return defaultStorageSpaceId;
    }

    /**
     * Sets an storage spaces.
     *
     * @param storageSpaces spaces
     */
    public final void setStorageSpaces(StorageSpace[] storageSpaces) {
        this.storageSpaces = storageSpaces;
    }

    /**
     * Gets the storage spaces.
     *
     * @return spaces
     */
    public final StorageSpace[] getStorageSpaces() {
        return storageSpaces;
    }

    /**
     * Gets whether the user is an administrator.
     *
     * @return is admin
     */
    public final boolean isAdministrator() {
        return administrator;
    }

}
