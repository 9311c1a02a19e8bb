package com.torvibex.orbitx.uif.cloud_upload.manager;

/**
 * Listener told by the cloud upload manager when the user signs in or out of the cloud.
 */
public interface ICloudUploadSignListener
{
    /**
     * The user has signed in.
     */
    void signedIn();

    /**
     * The user has signed out.
     */
    void signedOut();
}
