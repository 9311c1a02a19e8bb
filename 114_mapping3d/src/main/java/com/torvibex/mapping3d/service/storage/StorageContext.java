package com.torvibex.mapping3d.service.storage;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.resource.StorageSpace;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.tool.mutable.MInteger;

/**
 * What the storage service asks of the server it runs in: who a token belongs to, which resources
 * it may reach, and where their files are kept. Status codes are HTTP codes (200 when found).
 */
public interface StorageContext {

    /**
     * Gets the user of an access token.
     *
     * @param access_token the access token
     * @param status_code set to the status
     * @return the user, or null
     * @throws Exception when the lookup fails
     */
    User getUserInfo(String access_token, MInteger status_code) throws Exception;

    /**
     * Gets a resource the token may reach.
     *
     * @param access_token the access token
     * @param storage_id the resource id
     * @param level the workspace the resource is seen in (0 for none)
     * @param status_code set to the status
     * @return the resource, or null
     * @throws Exception when the lookup fails
     */
    Resource getResource(String access_token, Long storage_id, Long level, MInteger status_code) throws Exception;

    /**
     * Gets the storage space of a resource.
     *
     * @param access_token the access token
     * @param entity the resource
     * @param user the user of the token
     * @param status_code set to the status
     * @return the storage space, or null
     * @throws Exception when the lookup fails
     */
    StorageSpace getStorageSpace(String access_token, Resource entity, User user, MInteger status_code) throws Exception;

    /**
     * Maps a declaration file name of a storage space to the name the server reads it under.
     *
     * @param storage_id the access token of the session
     * @param storage_space_id the storage space id
     * @param declaration_filename the declaration file name
     * @return the absolute file name
     * @throws Exception when the name is refused
     */
    String toAbsoluteFileName(String storage_id, Long storage_space_id, String declaration_filename) throws Exception;

    /**
     * Maps an absolute file name back to its declaration file name.
     *
     * @param storage_id the access token of the session
     * @param storage_space_id the storage space id
     * @param resource_filename the absolute file name
     * @return the declaration file name
     * @throws Exception when the name is refused
     */
    String fromAbsoluteFileName(String storage_id, Long storage_space_id, String resource_filename) throws Exception;

    /**
     * @return whether files may be uploaded to (and deleted from) the resources
     */
    boolean allowsResourceUploads();
}
