/*
 * Answers the storage service's questions from the Mapping3DCloud it wraps: tokens give users or
 * status 401, missing resources and foreign storage spaces give 404, and declaration file names
 * map to files in its folder.
 */
package com.torvibex.stubs.mapping3dcloud;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.resource.StorageSpace;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.service.storage.StorageContext;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.mutable.MInteger;

/**
 * Part of the stand-in for the 3D mapping cloud service: what its storage node (core.mapping3d's
 * StorageService) asks of the cloud, answered from the stand-in's users, tokens, resources and
 * folder.
 */
final class CloudStorageContext implements StorageContext
{
  private final Mapping3DCloud cloud;

  CloudStorageContext(Mapping3DCloud cloud)
  {
    this.cloud = cloud;
  }

  @Override
  public User getUserInfo(String access_token, MInteger status_code)
  {
    DataKey user = this.cloud.userOfToken(access_token);
    status_code.set(user == null ? 401 : 200);
    return (user == null) ? null : this.cloud.describeUser(user);
  }

  @Override
  public Resource getResource(String access_token, Long storage_id, Long level, MInteger status_code)
  {
    DataKey user = this.cloud.userOfToken(access_token);
    if (user == null)
    {
      status_code.set(401);
      return null;
    }
    Resource resource = this.cloud.findResource(user, storage_id);
    status_code.set(resource == null ? 404 : 200);
    return resource;
  }

  @Override
  public StorageSpace getStorageSpace(String access_token, Resource entity, User user, MInteger status_code)
  {
    if (user == null || user.organisation == null || entity.storage_spaceId == null
        || !entity.storage_spaceId.equals(user.organisation.id))
    {
      status_code.set(404);
      return null;
    }
    status_code.set(200);
    return Mapping3DCloud.describeStorageSpace(user.organisation.id);
  }

  @Override
  public String toAbsoluteFileName(String storage_id, Long storage_space_id, String declaration_filename)
  {
    return this.cloud.toFile(declaration_filename);
  }

  @Override
  public String fromAbsoluteFileName(String storage_id, Long storage_space_id, String resource_filename)
  {
    return this.cloud.toDeclaration(resource_filename);
  }

  @Override
  public boolean allowsResourceUploads()
  {
    return true;
  }
}
