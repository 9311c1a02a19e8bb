package com.torvibex.toolx.storage.http;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.io.FileStore;
import com.torvibex.tool.io.FileStoreFactory;

import java.util.Properties;

/**
 * HTTP file store extension: the factory of the stores of type "http", and the stores of the
 * files "http.store.NAME.ini" in the configuration folder.
 */
public final class HttpExtension extends FileStoreFactory implements Extension {

  /**
   * Get the description of this extension
   *
   * @return Description
   */
  @Override
  public final String getDescription() {
    return "HTTP file store extension to the tool storage API";
  }

  /**
   * Register the extension: add the configured stores to the file system
   */
  @Override
  public final void register() throws Exception {
    HttpFileStore.createStores();
  }

  /**
   * Unregister the extension: remove the configured stores from the file system
   */
  @Override
  public final void unregister() throws Exception {
    HttpFileStore.removeStores();
  }

  /**
   * Get the file store type this extension provides
   *
   * @return Type of file store
   */
  @Override
  public final String getStoreType() {
    return "http";
  }

  /**
   * Create a file store using the factory
   *
   * @param storeName     Name of the file store to create
   * @param configuration Configuration of the file store, with its "url"
   * @return The created file store
   */
  @Override
  public final FileStore createFileStore(String storeName, Properties configuration) throws Exception {
    return new HttpFileStore(storeName, configuration);
  }
}
