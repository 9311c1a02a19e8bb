package com.torvibex.toolx.storage.minio;

import com.torvibex.tool.Files;
import com.torvibex.tool.Streams;
import com.torvibex.tool.io.FileStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.io.PartialFile;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.setting.StringEncoder;
import com.torvibex.tool.stream.PagedFileInputStream;
import com.torvibex.toolx.storage.CacheContentProvider;
import com.torvibex.toolx.storage.FileStorageCache;

import io.minio.CopyObjectArgs;
import io.minio.CopySource;
import io.minio.GetObjectArgs;
import io.minio.GetObjectResponse;
import io.minio.ListObjectsV2Response;
import io.minio.MinioAsyncClient;
import io.minio.RemoveObjectArgs;
import io.minio.messages.Contents;
import io.minio.messages.Item;
import io.minio.messages.Prefix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Minio client to use the cloud storage
 */
public final class MinioCloudFileStore extends FileStore implements CacheContentProvider {
  /**
   * Used to ensure that the create store method is run just once
   */
  private static boolean storesCreated = false;
  /**
   * Name that identifies this file store
   */
  private String storeName;
  /**
   * Properties to configure the store
   */
  private Properties configuration;
  /**
   * Bucket name to use
   */
  private String bucketName;
  /**
   * Filstore file cache
   */
  private FileStorageCache cache;
  /**
   * Minio client to use
   */
  private MinioAsyncClient2 client;
  /**
   * The cache of files stored in this cloud store
   */
  private TreeMap<String, Item> objectCache;
  /**
   * Prefix to put in front of file paths
   */
  private String fileNamePrefix;
  /**
   * True if the file store is read-only
   */
  private boolean readOnly;

  /**
   * Create a new minio storage
   *
   * @param storeName     Name that identifies this store
   * @param configuration Filestore configuration
   * @throws Exception
   */
  public MinioCloudFileStore(String storeName, Properties configuration) throws Exception {
    // Created first because findItem and evictFile synchronize on this map.
    this.objectCache = new TreeMap<>();
    this.storeName = storeName;
    this.configuration = configuration;
    Message.print("MinioCloudFileStore", "Connecting to minio cloud storage '" + storeName + "'");
    // With no configuration given, it is loaded from
    // <SYSTEMPATH>/config/minio.store.<storeName>.ini, the same naming that createStores scans
    // for.
    if (this.configuration == null)
      this.configuration = Resources.getProperties(Settings.replaceMetaMappings("<SYSTEMPATH>/config/minio.store." + this.storeName + ".ini"));
    // Keep the credentials out of the log
    Properties loggedProperties = null;
    if (this.configuration != null) {
      // A clone is taken so that removing the keys for the log leaves them in the configuration
      // used below.
      loggedProperties = (Properties) this.configuration.clone();
      loggedProperties.remove("access.key");
      loggedProperties.remove("secret.key");
    }
    Message.print("MinioCloudFileStore", "Store properties are " + loggedProperties);
    // Checked only after logging, so a missing file first logs "Store properties are null".
    if (this.configuration == null)
      throw new RuntimeException("MinioCloudFileStore : Missing properties");
    this.bucketName = this.configuration.getProperty("bucket.name", "");
    if (this.bucketName.length() == 0)
      throw new RuntimeException("MinioCloudFileStore : Missing bucket name");
    Message.print("MinioCloudFileStore", "The bucket name is '" + this.bucketName + "'");
    // Keys are stored encoded and decoded here. Missing keys become empty strings and are still
    // passed to credentials().
    String accessKey = StringEncoder.decode(this.configuration.getProperty("access.key", "")).trim();
    String secretKey = StringEncoder.decode(this.configuration.getProperty("secret.key", "")).trim();
    String regionName = this.configuration.getProperty("region.name", "").trim();
    Message.print("MinioCloudFileStore", "Region is '" + regionName + "'");
    String endpointUrl = this.configuration.getProperty("endpoint.url", "").trim();
    Message.print("MinioCloudFileStore", "Endpoint is '" + endpointUrl + "'");
    // Now create the client minio
    Message.print("MinioCloudFileStore", "Connecting");
    MinioAsyncClient.Builder builder = MinioAsyncClient.builder();
    // An empty endpoint or region skips the builder call and leaves the library default in place.
    if (endpointUrl.length() > 0)
      builder = builder.endpoint(endpointUrl);
    if (regionName.length()>0)
      builder = builder.region(regionName);
    builder = builder.credentials(accessKey, secretKey);
    this.client = new MinioAsyncClient2(builder.build());
    Message.print("MinioCloudFileStore", "Connected");
    // The cache is on by default and turned off by any value other than "true" (case-insensitive).
    boolean useCache = this.configuration.getProperty("cache", "true").equalsIgnoreCase("true");
    Message.print("MinioCloudFileStore", "Use cache? " + useCache);
    if (useCache)
      this.cache = new FileStorageCache(this.storeName, this, this.configuration);
    // The store is read-only unless the value is exactly "false" (case-insensitive), so a missing
    // or misspelled value leaves it read-only.
    this.readOnly = !this.configuration.getProperty("readonly", "true").equalsIgnoreCase("false");
    // For store "maps" the prefix is "mio:/maps/", so "mio:/maps/a/b.tif" maps to object
    // "a/b.tif".
    this.fileNamePrefix = "mio:/" + this.storeName + "/";
    Message.print("MinioCloudFileStore", "The filename prefix is '" + this.fileNamePrefix + "'");
    // This is the same Properties instance that was handed to FileStorageCache above.
    this.configuration.setProperty("fileNamePrefix", this.fileNamePrefix);
  }

  /**
   * Close minio access
   */
  public final void close() {
    // After close, the cache, the object map and the client are all null, so any later call that
    // uses them fails.
    if (this.cache != null) {
      this.cache.close();
      this.cache = null;
    }
    if (this.objectCache != null)
      this.objectCache = null;
    if (this.client != null)
      this.client = null;
  }

  /**
   * Get the properties to configure the store
   *
   * @return Store properties
   */
  public final Properties getConfiguration() {
    return this.configuration;
  }

  /**
   * Get the minio client being used
   *
   * @return Minio client
   */
  public final MinioAsyncClient2 getClient() {
    return this.client;
  }

  /**
   * Name of the bucket to use
   *
   * @return Bucket name
   */
  public final String getBucketName() {
    return this.bucketName;
  }

  /**
   * Get the type of store for information purposes
   *
   * @return The type of file store in string format
   */
  public final String getType() {
    return "minio";
  }

  /**
   * Return the filename prefix associated with this file store
   *
   * @return Filename prefix
   */
  public final String getFileNamePrefix() {
    return this.fileNamePrefix;
  }

  /**
   * True if the filename passed in belongs to this file store
   *
   * @param fileName Filename
   * @return True if this file store accepts the filename
   */
  public final boolean acceptsFile(String fileName) {
    // This is a plain prefix test: "mio:/maps/x" is accepted by store "maps" but not by store
    // "map".
    return fileName.startsWith(this.fileNamePrefix);
  }

  /**
   * True if this file store is read-only
   *
   * @return True if this file store is read-only
   */
  public final boolean isReadOnly() {
    return this.readOnly;
  }

  /**
   * Convert a filename into a bucket object name
   *
   * @param fileName File name to convert
   * @return Object name
   */
  final String toObjectName(String fileName) {
    // Rejects names from other stores or without a prefix instead of sending them to the bucket.
    if (!fileName.startsWith(this.fileNamePrefix))
      throw new RuntimeException("MinioCloudFileStore : Invalid filename '" + fileName + "'");
    return fileName.substring(this.fileNamePrefix.length());
  }

  /**
   * Trim the file cache if it has too many entries
   *
   * @param cache       File cache to use
   * @param storageName File stored name
   */
  private static void trimCache(TreeMap<String, Item> cache, String storageName) {
    // There is no per-entry eviction. Past 5000 entries the whole map is cleared, including cached
    // misses.
    if (cache != null && cache.size() > 5000) {
      cache.clear();
      Message.print("MinioCloudFileStore", "Trimming file-object cache of minio storage '" + storageName + "'");
    }
  }

  /**
   * Get all files under a specific folder
   *
   * @param filePrefix Prefix to limit the number of objects with
   * @param verbose    True if this operation is verbose
   * @return List of objects
   */
  private ArrayList<Item> listObjects(String filePrefix, boolean verbose) {
    try {
      ArrayList<Item> array = new ArrayList<>();
      if (verbose)
        Message.print("MinioCloudFileStore", "Listing files with prefix '" + filePrefix + "'");
      // Pages of up to 1000 keys are requested. The loop stops when a response has no continuation
      // token.
      Integer itemsPerPage = 1000;
      String token = null;
      int page = 1;
      ListObjectsV2Response response = this.client.listObjectsV2Async2(this.bucketName, null, null, null, null, itemsPerPage, filePrefix, null, false, false, null, null).get();
      while (response != null) {
        for (Item item : response.result().contents())
          array.add(item);
        token = response.result().nextContinuationToken();
        if (token != null) {
          page++;
          Message.print("MinioCloudFileStore", "Getting list page " + page);
          response = this.client.listObjectsV2Async2(this.bucketName, null, null, null, null, itemsPerPage, filePrefix, token, false, false, null, null).get();
        } else
          break;
      }
      if (verbose)
        Message.print("MinioCloudFileStore", "Found " + array.size() + " files");
      return array;
    } catch (Exception e) {
      Message.printError("MinioCloudFileStore", e, "Error while listing objects '" + filePrefix + "'");
      throw new RuntimeException("MinioCloudFileStore : Error while listing objects '" + filePrefix + "'", e);
    }
  }

  /**
   * Return the list of all children of a specific folder
   *
   * @param filePrefix Prefix to limit the number of objects with
   * @param verbose    True if this operation is verbose
   * @return Children names of that folder
   */
  private ArrayList<String> listChildNames(String filePrefix, boolean verbose) {
    try {
      ArrayList<String> array = new ArrayList<>();
      Message.print("MinioCloudFileStore", "Listing children with prefix '" + filePrefix + "'");
      // The "/" delimiter folds deeper keys into common prefixes, so only direct children come
      // back. Sub-folders appear as names ending in "/".
      String delimiter = "/";
      Integer itemsPerPage = 1000;
      String token = null;
      int page = 1;
      ListObjectsV2Response response = this.client.listObjectsV2Async2(this.bucketName, null, delimiter, null, null, itemsPerPage, filePrefix, null, false, false, null, null).get();
      while (response != null) {
        for (Contents contents : response.result().contents())
          array.add(contents.objectName());
        for (Prefix prefix : response.result().commonPrefixes()) {
          Item item = prefix.toItem();
          array.add(item.objectName());
        }
        token = response.result().nextContinuationToken();
        if (token != null) {
          page++;
          Message.print("MinioCloudFileStore", "Getting list page " + page);
          response = this.client.listObjectsV2Async2(this.bucketName, null, delimiter, null, null, itemsPerPage, filePrefix, token, false, false, null, null).get();
        } else
          break;
        }

      Message.print("MinioCloudFileStore", "Found " + array.size() + " children");
      return array;
    } catch (Exception e) {
      Message.printError("MinioCloudFileStore", e, "Error while listing children '" + filePrefix + "'");
      throw new RuntimeException("MinioCloudFileStore : Error while listing children '" + filePrefix + "'", e);
    }
  }

  /**
   * Find the Item (bucket object) associated with an object name
   *
   * @param objectName Object name
   * @return Object found, or null if not found
   */
  private Item findItem(String objectName) {
    // containsKey separates a cached miss (null value) from a name never looked up.
    synchronized (this.objectCache) {
      if (this.objectCache.containsKey(objectName))
        return this.objectCache.get(objectName);
    }
    // The lock is not held during the listing, so two threads may list the same name and both
    // store the result.
    ArrayList<Item> items = listObjects(objectName, false);
    for (Item item : items) {
      // An exact match is required because listing with prefix "a/b" also returns "a/bc" and
      // "a/b/c".
      if (item.objectName().equals(objectName)) {
        synchronized (this.objectCache) {
          trimCache(this.objectCache, this.storeName);
          this.objectCache.put(objectName, item);
        }
        return item;
      }
    }
    // A miss is cached, so an object created later still reads as missing until the map is trimmed
    // or the name is evicted.
    synchronized (this.objectCache) {
      trimCache(this.objectCache, this.storeName);
      // Store null, so that we don't search for the object again
      this.objectCache.put(objectName, null);
    }
    return null;
  }

  /**
   * Remove a file name from the cache and the file-object buffer
   *
   * @param fileName File name to remove
   */
  final void evictFile(String fileName) {
    // fileName here is an object name without the store prefix. It is the objectCache key as it
    // stands and gets the prefix for the file cache.
    synchronized (this.objectCache) {
      this.objectCache.remove(fileName);
    }
    if (this.cache != null)
      this.cache.purgeFile(this.fileNamePrefix + fileName);
  }

  /**
   * Get the name of all files under a specific folder
   *
   * @param fileNamePrefix Folder to list the files of
   * @return List of files in the folder
   */
  @Override
  public final String[] listFilesNonCached(String fileNamePrefix) {
    // Returned names carry the store prefix and are sorted.
    ArrayList<Item> items = listObjects(toObjectName(fileNamePrefix), true);
    String[] files = new String[items.size()];
    for (int index = 0; index < files.length; index++) {
      Item item = items.get(index);
      files[index] = this.fileNamePrefix + item.objectName();
    }
    Arrays.sort(files);
    return files;
  }

  /**
   * Get the name of all files under a specific folder
   *
   * @param fileNamePrefix Folder to list the files of
   * @return List of files in the folder
   */
  public final String[] listFiles(String fileNamePrefix) {
    if (this.cache == null)
      return listFilesNonCached(fileNamePrefix);
    return this.cache.listFiles(fileNamePrefix);
  }

  /**
   * Return the list of all children of a specific folder
   *
   * @param fileNamePrefix Prefix of the children to search
   * @return Children names of that folder
   */
  @Override
  public final String[] listChildrenNonCached(String fileNamePrefix) {
    ArrayList<String> children = listChildNames(toObjectName(fileNamePrefix), true);
    String[] childStr = new String[children.size()];
    for (int index = 0; index < childStr.length; index++) {
      String child = children.get(index);
      childStr[index] = this.fileNamePrefix + child;
    }
    Arrays.sort(childStr);
    return childStr;
  }

  /**
   * Return the list of all children of a specific folder
   *
   * @param fileNamePrefix Prefix of the children to search
   * @return Children names of that folder
   */
  public final String[] listChildren(String fileNamePrefix) {
    if (this.cache == null)
      return listChildrenNonCached(fileNamePrefix);
    return this.cache.listChildren(fileNamePrefix);
  }

  /**
   * True if the filename passed in exists
   *
   * @param filename Filename
   * @return True if the file exists
   */
  @Override
  public final boolean fileExistsNonCached(String filename) {
    Item fileItem = findItem(toObjectName(filename));
    if (fileItem == null) {
      Message.print("MinioCloudFileStore", "File '" + filename + "' not found");
      return false;
    } else {
      Message.print("MinioCloudFileStore", "File '" + filename + "' found");
      return true;
    }
  }

  /**
   * True if the filename passed in exists
   *
   * @param filename Filename
   * @return True if the file exists
   */
  public final boolean fileExists(String filename) {
    if (this.cache == null)
      return fileExistsNonCached(filename);
    return this.cache.fileExists(filename);
  }

  /**
   * Determine the size of the file
   *
   * @param filename File to get the size of
   * @return The file size in bytes
   */
  @Override
  public final long getFileLengthNonCached(String filename) {
    Item fileItem = findItem(toObjectName(filename));
    // A missing file reports length 0, the same as an empty object.
    if (fileItem == null)
      return 0;
    return fileItem.size();
  }

  /**
   * Determine the size of the file
   *
   * @param filename File to get the size of
   * @return The file size in bytes
   */
  public final long getFileLength(String filename) {
    if (this.cache == null)
      return getFileLengthNonCached(filename);
    return this.cache.getFileLength(filename);
  }

  /**
   * Set the length of the file
   *
   * @param filename File to set the length of
   * @param length   New length of the file
   */
  public final void setFileLength(String filename, long length) {
    checkWritable();
    if (this.cache != null)
      this.cache.purgeFile(filename);
  }

  /**
   * Determine the time at which the file was last modified
   *
   * @param filename File to get the last-modification time of
   * @return Java time in milliseconds
   */
  @Override
  public final long getFileLastModifiedNonCached(String filename) {
    Item fileItem = findItem(toObjectName(filename));
    // A missing file reports time 0.
    if (fileItem == null)
      return 0;
    return fileItem.lastModified().toInstant().toEpochMilli();
  }

  /**
   * Determine the time at which the file was last modified
   *
   * @param filename File to get the last-modification time of
   * @return Java time in milliseconds
   */
  public final long getFileLastModified(String filename) {
    if (this.cache == null)
      return getFileLastModifiedNonCached(filename);
    return this.cache.getFileLastModified(filename);
  }

  /**
   * Copy a file from source location to target location
   *
   * @param source File to copy from
   * @param target File to copy to
   * @return True if the copy was successful
   */
  public final boolean copyFile(String source, String target) throws Exception {
    checkWritable();
    String sourcePath = toObjectName(source);
    String targetPath = toObjectName(target);
    // Copying an object onto itself returns true without any request.
    if (targetPath.equals(sourcePath))
      return true;
    Item item = findItem(sourcePath);
    if (item == null)
      return false;
    // Source and target are both in this store's bucket.
    CopySource copySource = CopySource.builder().bucket(this.bucketName).object(sourcePath).build();
    CopyObjectArgs copyArgs = CopyObjectArgs.builder().bucket(this.bucketName).source(copySource).object(targetPath).build();
    // get() waits for the copy, so a failed copy surfaces here as an exception.
    this.client.copyObject(copyArgs).get();
    evictFile(targetPath);
    return true;
  }

  /**
   * Delete a file or a directory from the file system
   *
   * @param filename File/directory to delete
   * @return True if the delete was successful
   */
  public final boolean deleteFile(String filename) throws Exception {
    checkWritable();
    this.client.removeObject(RemoveObjectArgs.builder().bucket(this.bucketName).object(toObjectName(filename)).build()).get();
    evictFile(toObjectName(filename));
    return true;
  }

  /**
   * Rename a file from an old filename to a new filename.
   *
   * @param oldFilename Old filename
   * @param newFilename New filename
   * @return True if the rename operation was successful
   */
  public final boolean renameFile(String oldFilename, String newFilename) throws Exception {
    return false;
  }

  /**
   * Read the file contents from the cached file system or something similar
   *
   * @param filename File to read from
   * @return File contents
   */
  public final byte[] readFile(String filename) throws Exception {
    // Reads the whole file as one range starting at offset 0, using the length from getFileLength.
    return readFilePart(filename, 0, (int) getFileLength(filename));
  }

  /**
   * Read the file contents from the cached file system or something similar
   *
   * @param filename        File to read from
   * @param fileOffset      Offset into the file to read
   * @param numberOfBytesRequested Number of characters to read
   * @return File contents
   */
  @Override
  public final byte[] readFileNonCached(String filename, long fileOffset, int numberOfBytesRequested) throws Exception {
    // Arguments are checked before any request. A zero length returns an empty array without
    // contacting the bucket.
    if (fileOffset < 0)
      throw new IllegalArgumentException("MinioCloudFileStore : Invalid fileOffset " + fileOffset);
    if (numberOfBytesRequested < 0)
      throw new IllegalArgumentException("MinioCloudFileStore : Invalid contentLength " + numberOfBytesRequested);
    if (numberOfBytesRequested == 0)
      return new byte[0];
    // This is a ranged GET: offset 100 with 50 bytes fetches bytes 100 to 149, logged as
    // "(100-149)".
    GetObjectArgs getObjectArgs = GetObjectArgs.builder().bucket(this.bucketName).object(toObjectName(filename)).offset(new Long(fileOffset)).length(new Long(numberOfBytesRequested)).build();
    GetObjectResponse instream = this.client.getObject(getObjectArgs).get();
    if (instream == null)
      throw new RuntimeException("MinioCloudFileStore : File '" + filename + "' not found");
    byte[] data = new byte[numberOfBytesRequested];
    // The buffer is filled completely, not with whatever the first read returns.
    try {
      Streams.readFully(instream, data, 0, numberOfBytesRequested);
    } finally {
      instream.close();
    }
    Message.print("MinioCloudFileStore", "Downloaded '" + filename + "' range (" + fileOffset + "-" + (fileOffset+numberOfBytesRequested-1) + ") size " + numberOfBytesRequested);
    return data;
  }

  /**
   * Read the file contents from the cached file system or something similar
   *
   * @param filename        File to read from
   * @param fileOffset      Offset into the file to read
   * @param numberOfBytesRequested Number of characters to read
   * @return File contents
   */
  public final byte[] readFilePart(String filename, long fileOffset, int numberOfBytesRequested) throws Exception {
    if (this.cache == null)
      return readFileNonCached(filename, fileOffset, numberOfBytesRequested);
    return this.cache.readFile(filename, fileOffset, numberOfBytesRequested);
  }

  /**
   * Throws an exception if this store is read-only
   */
  private void checkWritable() {
    if (this.readOnly)
      throw new RuntimeException("MinioCloudFileStore : This store '" + this.storeName + "' is read-only");
  }

  /**
   * Write the contents of the array to the file
   *
   * @param filename File to write to
   * @param bytes    Contents to write into the file
   */
  public final void writeFile(String filename, byte[] bytes) throws Exception {
    checkWritable();
    if (this.cache != null)
      this.cache.purgeFile(filename);
  }

  /**
   * Write the contents of the input stream to the file
   *
   * @param filename File to write to
   * @param stream   Contents to write into the file
   * @param closeStream close after write
   */
  public final void writeFileStream(String filename, InputStream stream, boolean closeStream) throws Exception {
    checkWritable();
    if (this.cache != null)
      this.cache.purgeFile(filename);
  }

  /**
   * Create a partial file used to write the file in piecemeal
   *
   * @param filename   File to create the partial file for
   * @param fileLength Final length of the file in bytes
   * @return Partial file to write to
   */
  public final PartialFile writePartialFile(String filename, long fileLength) throws Exception {
    checkWritable();
    if (this.cache != null)
      this.cache.purgeFile(filename);
    // Check the file length is not too great
    if (fileLength > MinioPartialFile.getMaxFileSize())
      throw new RuntimeException("MinioCloudFileStore : File length " + fileLength + " exceeds maximum object size of " + MinioPartialFile.getMaxFileSize());
    // Get the number of parts
    int partSize = MinioPartialFile.calculatePartSize(fileLength);
    int partCount = PartialFile.getFilePartCount(fileLength, partSize);
    // Create the partial file
    return new MinioPartialFile(this, filename, fileLength, partSize, partCount);
  }

  /**
   * Determine if a part of the file can be modified
   *
   * @param filename File to check if can be modified
   * @return True if the file can be modified in piecemeal
   */
  @Override
  public final boolean canModifyFile(String filename) throws Exception {
    // A file can be modified piecemeal exactly when the store is writable.
    if (!this.readOnly)
      return true;
    return false;
  }

  /**
   * Change the contents of the file
   *
   * @param filename        File to write to
   * @param fileOffset      Offset within the file to write to
   * @param data            Buffer of data to write from
   * @param dataOffset      Offset within the data buffer to write from
   * @param numberOfBytesToWrite Number of bytes to write
   */
  @Override
  public final void modifyFile(String filename, long fileOffset, byte[] data, int dataOffset, int numberOfBytesToWrite) throws Exception {
    checkWritable();
    if (this.cache != null)
      this.cache.purgeFile(filename);
  }

  /**
   * Open a read-only plain input stream over the file
   *
   * @param filename File to read from
   * @return Input stream
   */
  public final InputStream openInputStream(String filename) throws Exception {
    // The file length is taken once, when the stream is opened.
    return new PagedFileInputStream(filename, getFileLength(filename), 0L, 4096);
  }

  /**
   * Open a write-only plain output stream over the file
   *
   * @param filename File to write to
   * @return Output stream
   */
  public final OutputStream openOutputStream(String filename) throws Exception {
    checkWritable();
    if (this.cache != null)
      this.cache.purgeFile(filename);
    return null;
  }

  /**
   * Open a buffered read-only text file
   *
   * @param filename File to read from
   * @return Buffered text reader
   */
  public final BufferedReader readTextFile(String filename) throws Exception {
    return new BufferedReader(new InputStreamReader(openInputStream(filename)), 4096);
  }

  /**
   * Open a buffered write-only text file
   *
   * @param filename File to write to
   * @return Buffered text writer
   */
  public final BufferedWriter writeTextFile(String filename) throws Exception {
    return new BufferedWriter(new OutputStreamWriter(openOutputStream(filename)), 4096);
  }

  /**
   * Create all the Minio file stores
   */
  public static void createStores() {
    // This static flag is set before scanning, so a later call never rescans, even if every store
    // failed.
    if (storesCreated)
      return;
    storesCreated = true;
    // Create all configured stores of the minio type
    String[] fileNames = Files.listFiles(new File(Settings.replaceMetaMappings("<SYSTEMPATH>/config")), "*.ini", false);
    for (String fileName : fileNames) {
      try {
        File minioStoreFile = new File(fileName);
        if (minioStoreFile.getName().startsWith("minio.store.") && minioStoreFile.getName().endsWith(".ini")) {
          // Configuration name must be in the file name, i.e. minio.store.<configurationname>.ini
          String configName = Files.trimExtension(minioStoreFile.getName().substring(12));
          // A file named "minio.store..ini" yields an empty name and is skipped.
          if (configName.length() == 0)
            continue;
          // Create a new store
          MinioCloudFileStore minioStore = new MinioCloudFileStore(configName, null);
          FileSystem.addStore(minioStore);
        }
      } catch (Exception e) {
        // A failing file is logged and the loop goes on, so the other stores are still created.
        Message.printError("MinioCloudFileStore", e, "Error while creating file store '" + fileName + "'");
      }
    }
  }
}
