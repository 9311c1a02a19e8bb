package com.torvibex.orbitx.publisher.service;

import com.torvibex.mapping3d.model.bookmark.Bookmark;
import com.torvibex.mapping3d.model.publication.Publication;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.resource.ResourceLink;
import com.torvibex.mapping3d.model.resource.StorageSpace;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.model.user.UserGroup;
import com.torvibex.mapping3d.model.workspace.Workspace;
import com.torvibex.mapping3d.model.workspace.WorkspaceResource;
import com.torvibex.orbitx.publisher.log.PublicationAccess;
import com.torvibex.orbitx.publisher.log.PublicationSession;
import com.torvibex.orbitx.publisher.publics.model.PublicationSessionStats;
import com.torvibex.orbitx.publisher.publics.model.PublicationUsageError;
import com.torvibex.orbitx.publisher.publics.model.SessionDataPoint;
import com.torvibex.orbitx.publisher.publics.model.SessionRange;
import com.torvibex.orbitx.publisher.service.statistics.TagDetails;
import com.torvibex.orbitx.publisher.service.statistics.TagPreset;
import com.torvibex.orbitx.publisher.service.statistics.TroughputDataPoint;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.io.FileSystem;

import java.lang.reflect.Array;

/**
 * Class that handles serialization/deserialization of entities to DataKeys
 */
public class ModelUtil {

	/**
	 * Creates a entity from a DataKey
	 * @param clz Entity class
	 * @param k DataKey
	 * @param <T> Entity type
	 * @return Entity instance
	 */
	public static <T>T deserializeModel(Class<T> clz, DataKey k){
		if (clz == User.class)
			return (T) User.fromDataKey(k);
		if (clz == UserGroup.class)
			return (T) UserGroup.fromDataKey(k);
		if (clz == Resource.class)
			return (T) Resource.fromDataKey(k);
		if (clz == ResourceLink.class)
			return (T) ResourceLink.fromDataKey(k);
		if (clz == Workspace.class)
			return (T) Workspace.fromDataKey(k);
		if (clz == WorkspaceResource.class)
			return (T) WorkspaceResource.fromDataKey(k);
		if (clz == Publication.class)
			return (T) Publication.fromDataKey(k);
		if (clz == StorageSpace.class)
			return (T) StorageSpace.fromDataKey(k);
		if (clz == Bookmark.class)
			return (T) Bookmark.fromDataKey(k);
		throw new RuntimeException("Unable to read entity of class "+clz.getCanonicalName());
	}

	/**
	 * Creates an entity array from a DataKey array
	 * @param clz Entity class
	 * @param k DataKeys
	 * @param <T> Entity type
	 * @return Array of entity instances
	 */
	public static <T>T[] deserializeModels(Class<T> clz, DataKey[] k){
		T[] models = (T[])Array.newInstance(clz, k.length);
		for (int i=0;i<k.length;i++)
			models[i] = deserializeModel(clz, k[i]);
		return models;
	}

	/**
	 * Creates a DataKey from an entity
	 * @param clz Entity class
	 * @param model Entity instance
	 * @param <T> Entity type
	 * @return DataKey
	 */
	public static <T> DataKey serializeModel(Class<T> clz, T model){
		DataKey k = new DataKey("Object", "");
		if (clz == User.class){
			((User)model).toDataKey(k);
			return k;
		}
		if (clz == UserGroup.class){
			((UserGroup)model).toDataKey(k);
			return k;
		}
		if (clz == Resource.class){
			((Resource)model).toDataKey(k);
			return k;
		}
		if (clz == ResourceLink.class){
			((ResourceLink)model).toDataKey(k);
			return k;
		}
		if (clz == Workspace.class){
			((Workspace)model).toDataKey(k);
			return k;
		}
		if (clz == WorkspaceResource.class){
			((WorkspaceResource)model).toDataKey(k);
			return k;
		}
		if (clz == Publication.class){
			((Publication)model).toDataKey(k);
			return k;
		}
		if (clz == StorageSpace.class){
			((StorageSpace)model).toDataKey(k);
			return k;
		}
		if (clz == Bookmark.class){
			((Bookmark)model).toDataKey(k);
			return k;
		}
		if (clz == PublicationAccess.class){
			((PublicationAccess)model).toDataKey(k);
			return k;
		}
		if (clz == PublicationSessionStats.class){
			((PublicationSessionStats)model).toDataKey(k);
			return k;
		}
		if (clz == SessionRange.class){
			((SessionRange)model).toDataKey(k);
			return k;
		}
		if (clz == SessionDataPoint.class){
			((SessionDataPoint)model).toDataKey(k);
			return k;
		}
		if (clz == TagPreset.class){
			((TagPreset)model).toDataKey(k);
			return k;
		}
		if (clz == TagDetails.class){
			((TagDetails)model).toDataKey(k);
			return k;
		}
		if (clz == PublicationUsageError.class){
			((PublicationUsageError)model).toDataKey(k);
			return k;
		}
		if (clz == TroughputDataPoint.class){
			((TroughputDataPoint)model).toDataKey(k);
			return k;
		}
		if (clz == PublicationSession.class){
			((PublicationSession)model).toDataKey(k);
			return k;
		}
		throw new RuntimeException("Unable to write entity of class "+clz.getCanonicalName());
	}

	/**
	 * Creates a DataKey from an entity array
	 * @param clz Entity class
	 * @param models Array with entity instances
	 * @param <T> Entity type
	 * @return DataKey
	 */
	public static <T> DataKey serializeModels(Class<T> clz, T[] models){
		DataKey k = new DataKey("List", "");
		for (int i=0;i<models.length;i++)
			k.addChild(serializeModel(clz, models[i]));
		return k;
	}

	/**
	 * Reads an entity array from a file
	 * @param clz Entity class
	 * @param path File path
	 * @param <T> Entity type
	 * @return Array of entity instances
	 * @throws Exception Any exception found while reading the file
	 */
	public static <T>T[] readModelsFromFile(Class<T> clz, String path) throws Exception {
		if (FileSystem.fileExists(path)){
			DataKeyStore s = DataKeyStore.getReadInstance(path);
			DataKey[] k = s.readFromFile(path, null);
			return deserializeModels(clz, k);
		}
		else return null;
	}

	/**
	 * Writes an entity array to disk
	 * @param clz Entity class
	 * @param models Array of entity instances
	 * @param path Path to save the instances
	 * @param <T> Entity type
	 * @throws Exception Any exception found while writing the file
	 */
	public static <T> void writeModelsToFile(Class<T> clz, T[] models, String path) throws Exception {
		DataKey k = serializeModels(clz, models);
		DataKeyStore s = DataKeyStore.getWriteInstance(path);
		s.writeToFile(path, null, new DataKey[]{k});
	}

	/**
	 * Reads an entity from a file
	 * @param clz Entity class
	 * @param path File path
	 * @param <T> Entity type
	 * @return Entity instance
	 * @throws Exception Any exception found while reading the file
	 */
	public static <T> T readModelFromFile(Class<T> clz, String path) throws Exception {
		if (FileSystem.fileExists(path)) {
			DataKeyStore s = DataKeyStore.getReadInstance(path);
			DataKey k = new DataKey("root", "");
			k.addChildren(s.readFromFile(path, null));
			return deserializeModel(clz, k);
		}
		else
			return null;
	}

	/**
	 * Writes an entity to disk
	 * @param clz Entity class
	 * @param model Entity instance
	 * @param path Path to save the instance
	 * @param <T> Entity type
	 * @throws Exception Any exception found while writing the file
	 */
	public static <T> void writeModelToFile(Class<T> clz, T model, String path) throws Exception {
		DataKey k = serializeModel(clz, model);
		DataKeyStore s = DataKeyStore.getWriteInstance(path);
		s.writeToFile(path, null, new DataKey[]{k});
	}

}
