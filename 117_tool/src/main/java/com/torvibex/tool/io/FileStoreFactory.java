package com.torvibex.tool.io;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Creates file stores of one type. Each factory registers itself when it is created (an
 * extension that provides a store type is such a factory), so {@link #create} finds it.
 */
public abstract class FileStoreFactory {
	private static final ArrayList<FileStoreFactory> factories = new ArrayList<FileStoreFactory>();

	/**
	 * Registers this factory.
	 */
	protected FileStoreFactory() {
		synchronized (factories) {
			factories.add(this);
		}
	}

	/**
	 * Gets the type of the stores this factory creates, e.g. "minio".
	 */
	public abstract String getStoreType();

	/**
	 * Creates a store.
	 * @param storeName the name of the store.
	 * @param configuration the configuration of the store.
	 */
	public abstract FileStore createFileStore(String storeName, Properties configuration) throws Exception;

	/**
	 * Creates a store with the factory of the type that the configuration names ("type").
	 * @param storeName the name of the store.
	 * @param configuration the configuration of the store, with its "type".
	 */
	public static FileStore create(String storeName, Properties configuration) throws Exception {
		String type = configuration.getProperty("type");
		if (type == null)
			throw new IllegalArgumentException("FileStoreFactory : No 'type' in the configuration of store '" + storeName + "'");
		FileStoreFactory[] list;
		synchronized (factories) {
			list = factories.toArray(new FileStoreFactory[0]);
		}
		for (FileStoreFactory factory : list)
			if (type.equalsIgnoreCase(factory.getStoreType()))
				return factory.createFileStore(storeName, configuration);
		throw new IllegalArgumentException("FileStoreFactory : No factory for stores of type '" + type + "' (store '" + storeName + "')");
	}
}
