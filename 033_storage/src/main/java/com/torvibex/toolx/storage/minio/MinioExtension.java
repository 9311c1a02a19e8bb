package com.torvibex.toolx.storage.minio;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.io.FileStore;
import com.torvibex.tool.io.FileStoreFactory;
import com.torvibex.tool.message.Message;

import java.util.Properties;

/**
 * Minio cloud storage extension
 */
public final class MinioExtension extends FileStoreFactory implements Extension {
  /**
   * Get the description of this extension
   *
   * @return Description
   */
  @Override
  public final String getDescription() {
    return "MinIO Cloud Storage extension to the tool storage API";
  }

  /**
   * Register the extension in the tool
   */
  @Override
  public final void register() throws Exception {
    try {
      // If the MinIO library is missing at runtime, the NoClassDefFoundError is logged instead of
      // failing registration.
      MinioCloudFileStore.createStores();
    } catch (NoClassDefFoundError e) {
      Message.printError("MinioExtension", "Missing class '" + e.getMessage() + "' while loading minio cloud storage");
    }
  }

  /**
   * Unregister the extension in the tool
   */
  @Override
  public final void unregister() throws Exception {}

  /**
   * Get the file store type this extension provides
   *
   * @return Type of file store
   */
  public final String getStoreType() {
    return "minio";
  }

  /**
   * Create a file store using the factory
   *
   * @param storeName     Name of the file store to create
   * @param configuration Configuration of the file store
   * @return The created file store
   * @throws Exception
   */
  public final FileStore createFileStore(String storeName, Properties configuration) throws Exception {
    // With a null configuration, the store loads minio.store.<storeName>.ini itself.
    return new MinioCloudFileStore(storeName, configuration);
  }
}
