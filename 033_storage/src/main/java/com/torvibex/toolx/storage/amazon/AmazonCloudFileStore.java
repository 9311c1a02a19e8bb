package com.torvibex.toolx.storage.amazon;

import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.io.PartialFile;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.setting.StringEncoder;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.stream.PagedFileInputStream;
import com.torvibex.toolx.storage.CacheContentProvider;
import com.torvibex.toolx.storage.FileStorageCache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * This class is a file-store that supports files hosted on amazon cloud-storages.
 *
 * You will need access to one or more amazon cloud-storages that support the S3 file-storage protocol.
 *
 */

final public class AmazonCloudFileStore extends FileStore implements CacheContentProvider {

    // set once the stores have been created by createStores()
    private static boolean initialized = false;

    // this is the name of the storage configuration. This can be any name you want
    private String storeName;

    // these are the actual storage configuration values as a properties object. For example key, secret key,
    // region, bucket name, cache and read-only flags
    private Properties configuration;

    // this is the amazon bucket's name.
    private String bucketName;

    // if this is true then we don't write to this object store
    private boolean readOnly;

    // this is the amazon access-client.
    private S3Client client;

    // this is the cache that stores pieces of files.
    private FileStorageCache cache;

    // this holds some information about the objects available on the amazon cloud-store. It is cached locally
    private TreeMap<String, S3Object> objectCache = new TreeMap<>();

    // all files managed by this store must start with this string: "am:/storename/".
    // This string is included in the filenames and will be included in calls to this class.
    private String fileNamePrefix;

    public AmazonCloudFileStore(String storeName, Properties configuration) throws Exception {

        // now try to connect to the amazon storage
        this.storeName = storeName;
        // The caller's Properties object is kept as is, and the constructor later adds
        // "fileNamePrefix" to it.
        this.configuration = configuration;
        Message.print("AmazonCloudFileStore", "Connecting to amazon cloud storage '" + storeName + "'");

        // maybe the properties were passed to us?
        // otherwise just load the configuration from the properties file in the config directory
        if (this.configuration == null) {
            // For store "live" this resolves to "<SYSTEMPATH>/config/amazon.store.live.ini", the
            // same pattern createStores scans for.
            String propertiesFileName = "<SYSTEMPATH>/config/amazon.store." + this.storeName + ".ini";
            propertiesFileName = Settings.replaceMetaMappings(propertiesFileName);
            this.configuration = Resources.getProperties(propertiesFileName);
        }

        // only the property names are logged, so the keys stay out of the log
        Message.print("AmazonCloudFileStore", "Store properties are "
                + (this.configuration == null ? null : this.configuration.stringPropertyNames()));

        // check configuration
        if (this.configuration == null) throw new RuntimeException("AmazonCloudFileStore : Missing properties");

        this.bucketName = this.configuration.getProperty("bucket.name", "");

        // A missing property and an empty one both end up here, because the default is "".
        if (this.bucketName.length() == 0) throw new RuntimeException("AmazonCloudFileStore : Missing bucket name");

        Message.print("AmazonCloudFileStore", "The bucket name is '" + this.bucketName + "'");

        // get the key and the secret key. Both are stored encoded in the configuration
        String keyId = StringEncoder.decode(this.configuration.getProperty("access.key", ""));
        String secretKey = StringEncoder.decode(this.configuration.getProperty("secret.key", ""));
        AwsBasicCredentials creds = AwsBasicCredentials.create(keyId, secretKey);
        StaticCredentialsProvider provider = StaticCredentialsProvider.create(creds);

        // get the region in which the bucket is located.
        String regionID = this.configuration.getProperty("region.name", "unknown");

        Message.print("AmazonCloudFileStore", "Region is '" + regionID + "'");

        Message.print("AmazonCloudFileStore", "Connecting");

        // connect
        this.client = S3Client.builder()
                .credentialsProvider(provider)
                .region(Region.of(regionID))
                .build();

        Message.print("AmazonCloudFileStore", "Connected");

        // create the chunk-cache
        boolean useCache = this.configuration.getProperty("cache", "true").equalsIgnoreCase("true");
        Message.print("AmazonCloudFileStore", "Use cache? " + useCache);

        // The cache receives this store as its content provider, and it is created only after the
        // client is connected.
        if (useCache) this.cache = new FileStorageCache(this.storeName, this, this.configuration);

        // is this a read-only store?
        this.readOnly = !this.configuration.getProperty("readonly", "true").equalsIgnoreCase("false");

        // all files managed by this store must start with a certain prefix.
        this.fileNamePrefix = "am:/" + this.storeName + "/";
        Message.print("AmazonCloudFileStore", "The filename prefix is '" + this.fileNamePrefix + "'");

        // store this in the properties
        this.configuration.setProperty("fileNamePrefix", this.fileNamePrefix);
    }

    /**
     * Each resource is nulled after release, so a second close does nothing. Any other call after
     * close finds no client.
     */
    @Override
    public void close() {

        if (this.cache != null) {
            this.cache.close();
            this.cache = null;
        }

        if (this.objectCache != null) this.objectCache = null;

        if (this.client != null) {
            this.client.close();
            this.client = null;
        }
    }

    public Properties getConfiguration() {
        return this.configuration;
    }

    /**
     * Get the s3 client
     *
     * @return The client
     */
    public S3Client getClient() {
        return this.client;
    }

    /**
     * Get the bucket name.
     *
     * @return The bucket name
     */
    public String getBucketName() {
        return this.bucketName;
    }

    @Override
    public String getType() {
        return "amazon";
    }

    @Override
    public String getFileNamePrefix() {
        return this.fileNamePrefix;
    }

    @Override
    public boolean acceptsFile(String fileName) {
        return fileName.startsWith(this.fileNamePrefix);
    }

    @Override
    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * Remove the special prefix from the filename
     *
     * @param fileName The filename to modify
     * @return The modified filename
     */
    String stripPrefix(String fileName) {
        // With prefix "am:/live/", "am:/live/a/b.txt" becomes the object key "a/b.txt". Names for
        // any other store throw.
        if (!fileName.startsWith(this.fileNamePrefix)) {
            throw new RuntimeException("AmazonCloudFileStore : Invalid filename '" + fileName + "'");
        }
        return fileName.substring(this.fileNamePrefix.length());
    }

    /**
     * Trim the object-information cache: it is cleared once it holds more than 5000 entries.
     *
     * @param cache     The cache
     * @param storeName The store name (for logging)
     */
    private static void trimObjectCache(TreeMap<String, S3Object> cache, String storeName) {
        int ct = 5000;
        // The cache is cleared completely rather than trimmed oldest-first. It is checked before
        // each put, so it holds at most 5001 entries: at 5001 the next put clears it and leaves 1.
        if (cache != null && cache.size() > ct) {
            cache.clear();
            Message.print("AmazonCloudFileStore", "Trimming file-object cache of amazon storage '"
                    + storeName + "'");
        }
    }

    /**
     * List the objects on the storage
     *
     * @param prefix  The filename prefix
     * @param logging True if you want to see some logging messages
     * @return The list of files
     */
    private ArrayList<S3Object> listObjects(String prefix, boolean logging) {

        try {

            ArrayList<S3Object> objectList = new ArrayList<>();

            if (logging) Message.print("AmazonCloudFileStore", "Listing files with prefix '" + prefix + "'");

            ListObjectsRequest listObjects = ListObjectsRequest.builder().bucket(this.bucketName).prefix(prefix).build();
            ListObjectsResponse objects = this.client.listObjects(listObjects);

            do {

                // process all
                String lastRead = null;

                for (S3Object os : objects.contents()) {
                    objectList.add(os);
                    lastRead = os.key();
                }

                // Pages are appended in the order they arrive. The loop ends on the first response
                // that is not truncated.
                if (!objects.isTruncated()) break;

                // retrieve more
                String nextMarker = objects.nextMarker();

                // The service only returns a next marker when a delimiter is set, so this
                // delimiter-less listing continues after the last key of the page just read.
                if (nextMarker == null) nextMarker = lastRead;

                listObjects = listObjects.toBuilder().marker(nextMarker).build();
                objects = this.client.listObjects(listObjects);

            } while (objects != null);

            if (logging) Message.print("AmazonCloudFileStore", "Found " + objectList.size() + " files");

            return objectList;

        } catch (Exception e) {
            // Any failure, even after some pages were read, yields null, so findObject does not
            // record a failed listing as a missing object.
            Message.printError("AmazonCloudFileStore", e, "Error while listing objects '" + prefix + "'");
        }
        return null;
    }

    /**
     * List the children of the prefix.
     *
     * @param prefix  The filename prefix
     * @param logging True if you want to see some logging messages
     * @return The list of file child prefixes
     */
    private ArrayList<String> listChildPrefixes(String prefix, boolean logging) {

        try {

            ArrayList<String> prefixList = new ArrayList<String>();

            Message.print("AmazonCloudFileStore", "Listing children with prefix '" + prefix + "'");
            ListObjectsRequest listObjects = ListObjectsRequest.builder().bucket(this.bucketName).prefix(prefix).delimiter("/").build();
            ListObjectsResponse objects = this.client.listObjects(listObjects);

            do {
                // process all
                for (CommonPrefix os : objects.commonPrefixes()) {
                    prefixList.add(os.prefix());
                }

                if (!objects.isTruncated()) break;

                // retrieve more
                String nextMarker = objects.nextMarker();
                // This request sets a delimiter, so a truncated response carries the next marker
                // to continue from.
                listObjects = listObjects.toBuilder().marker(nextMarker).build();
                objects = this.client.listObjects(listObjects);

            } while (objects != null);

            Message.print("AmazonCloudFileStore", "Found " + prefixList.size() + " children");

            return prefixList;

        } catch (Exception e) {
            Message.printError("AmazonCloudFileStore", e, "Error while listing objects '" + prefix + "'");
            throw new RuntimeException("AmazonCloudFileStore : Error while listing objects '" + prefix + "'", e);
        }
    }

    /**
     * Find an object in the amazon cloud-storage
     *
     * @param objectName The prefix of the object
     * @return The object information in amazon-format or null if there is no such object
     */

    private S3Object findObject(String objectName) {

        // check the cache
        synchronized (this.objectCache) {
            // containsKey rather than a null check on get, so a stored null (a known missing
            // object) also skips the listing.
            if (this.objectCache.containsKey(objectName)) return this.objectCache.get(objectName);
        }

        // make a hard lookup and get all objects whose name starts with this name
        ArrayList<S3Object> objects = listObjects(objectName, false);
        if (objects == null) return null;

        // The listing matches by prefix, so asking for "a/b" also returns "a/b.txt"; only an exact
        // key counts. The lock is held only around the map, not the listing, so two threads may
        // list the same name and the later put wins.
        for (S3Object object : objects) {
            if (object.key().equals(objectName)) {
                synchronized (this.objectCache) {
                    trimObjectCache(objectCache, storeName);
                    objectCache.put(objectName, object);
                }
                return object;
            }
        }

        // remember the fact that this object cannot be found via a negative cache-entry
        synchronized (this.objectCache) {
            trimObjectCache(objectCache, storeName);
            // A null value marks the name as missing, so later lookups of it skip the listing
            // until evictFile or a trim removes the entry.
            objectCache.put(objectName, null);
        }

        return null;
    }

    /**
     * Purge the cached object information about this file or directory
     *
     * @param objectName The name of the file or directory
     */
    void evictFile(String objectName) {

        synchronized (this.objectCache) {
            this.objectCache.remove(objectName);
        }

        if (this.cache != null) {
            // The object cache is keyed by stripped keys, while the chunk cache uses full names,
            // so the prefix is added back here.
            this.cache.purgeFile(this.fileNamePrefix + objectName);
        }
    }

    /**
     * There is no delimiter, so every key under the prefix is returned at any depth. The prefix is
     * matched as raw text, so "data" also matches "database/x". The results are sorted so their
     * order does not depend on the listing.
     */
    @Override
    public String[] listFilesNonCached(String directoryName) {

        // remove the prefix
        directoryName = stripPrefix(directoryName);

        // list all files on the file-system under this directory
        ArrayList<S3Object> objects = listObjects(directoryName, true);
        if (objects == null) throw new RuntimeException("AmazonCloudFileStore : Error while listing objects '" + directoryName + "'");
        String[] fileNames = new String[objects.size()];

        for (int i = 0; i < fileNames.length; i++) {
            S3Object os = objects.get(i);
            fileNames[i] = this.fileNamePrefix + os.key();
        }

        // sort
        Arrays.sort(fileNames);

        return fileNames;
    }

    @Override
    public String[] listFiles(String directoryName) {
        if (this.cache == null) return listFilesNonCached(directoryName);
        return this.cache.listFiles(directoryName);
    }

    /**
     * Only the common prefixes one level below are returned, each ending in "/". Objects that sit
     * directly under the directory are not included.
     */
    @Override
    public String[] listChildrenNonCached(String directoryName) {

        // remove the prefix
        directoryName = stripPrefix(directoryName);

        ArrayList<String> prefixes = listChildPrefixes(directoryName, true);
        String[] fileNames = new String[prefixes.size()];

        for (int i = 0; i < fileNames.length; i++) {
            fileNames[i] = this.fileNamePrefix + prefixes.get(i);
        }

        // sort
        Arrays.sort(fileNames);

        return fileNames;
    }

    @Override
    public String[] listChildren(String directoryName) {
        if (this.cache == null) return listChildrenNonCached(directoryName);
        return this.cache.listChildren(directoryName);
    }

    @Override
    public boolean fileExistsNonCached(String fileName) {

        // remove the prefix
        S3Object objectInfo = findObject(stripPrefix(fileName));
        if (objectInfo == null) {
            Message.print("AmazonCloudFileStore", "File '" + fileName + "' not found");
            return false;
        }
        Message.print("AmazonCloudFileStore", "File '" + fileName + "' found");
        return true;
    }

    @Override
    public boolean fileExists(String fileName) {
        if (this.cache == null) return fileExistsNonCached(fileName);
        return this.cache.fileExists(fileName);
    }

    @Override
    public long getFileLengthNonCached(String fileName) {

        // remove the prefix
        fileName = stripPrefix(fileName);

        S3Object objectInfo = findObject(fileName);

        // A missing object reports length 0, the same as an empty file. Use fileExists to tell the
        // two apart.
        if (objectInfo == null) return 0;
        return objectInfo.size();
    }

    @Override
    public long getFileLength(String fileName) {
        if (this.cache == null) return getFileLengthNonCached(fileName);
        return this.cache.getFileLength(fileName);
    }

    @Override
    public void setFileLength(String fileName, long fileLength) {

        checkWritable();

        if (this.cache != null) this.cache.purgeFile(fileName);
    }

    @Override
    public long getFileLastModifiedNonCached(String fileName) {

        // remove the prefix
        fileName = stripPrefix(fileName);

        S3Object objectInfo = findObject(fileName);
        if (objectInfo == null) return 0;
        return objectInfo.lastModified().toEpochMilli();
    }

    @Override
    public long getFileLastModified(String fileName) {
        if (this.cache == null) return getFileLastModifiedNonCached(fileName);
        return this.cache.getFileLastModified(fileName);
    }

    @Override
    public boolean copyFile(String sourceFileName, String targetFileName) throws Exception {

        checkWritable();

        // remove the prefix
        sourceFileName = stripPrefix(sourceFileName);
        targetFileName = stripPrefix(targetFileName);

        // check
        if (targetFileName.equals(sourceFileName)) return true;

        // source must exist
        S3Object objectInfo = findObject(sourceFileName);
        if (objectInfo == null) return false;

        // The copy source is written as "bucket/key" and the target goes in the same bucket.
        CopyObjectRequest request = CopyObjectRequest.builder()
                .copySource(this.bucketName + "/" + sourceFileName)
                .bucket(this.bucketName).key(targetFileName).build();

        this.client.copyObject(request);
        evictFile(targetFileName);
        return true;
    }

    @Override
    public boolean deleteFile(String fileName) throws Exception {

        checkWritable();

        // remove the prefix
        DeleteObjectRequest request = DeleteObjectRequest.builder().bucket(this.bucketName).key(stripPrefix(fileName)).build();
        this.client.deleteObject(request);

        // delete from the cache
        evictFile(stripPrefix(fileName));

        return true;
    }

    @Override
    public boolean renameFile(String sourceFileName, String targetFileName) throws Exception {
        return false;
    }

    @Override
    public byte[] readFile(String fileName) throws Exception {
        return readFilePart(fileName, 0, (int) getFileLength(fileName));
    }

    @Override
    public byte[] readFileNonCached(String fileName, long fileOffset, int contentLength) throws Exception {

        // validate
        if (fileOffset < 0) throw new IllegalArgumentException("AmazonCloudFileStore : Invalid fileOffset " + fileOffset);
        if (contentLength < 0)
            throw new IllegalArgumentException("AmazonCloudFileStore : Invalid contentLength " + contentLength);
        // A zero length must return here, because the range below would become "bytes=10-9" for
        // offset 10.
        if (contentLength == 0) return new byte[0];

        // remove the prefix
        GetObjectRequest request = GetObjectRequest
                .builder()
                .bucket(this.bucketName)
                .key(stripPrefix(fileName))
                .range("bytes=" + fileOffset + "-" + (fileOffset + contentLength - 1))
                .build();

        // The range built above is inclusive at both ends: offset 100 with length 50 gives
        // "bytes=100-149", which is 50 bytes.
        ResponseBytes<GetObjectResponse> responseBytes = this.client.getObjectAsBytes(request);
        if (responseBytes == null) throw new RuntimeException("AmazonCloudFileStore : File '" + fileName + "' not found");

        byte[] data = responseBytes.asByteArray();

        // A range that runs past the end of the object returns fewer bytes. This is raised as an
        // error rather than handing back a partial buffer.
        if (data.length != contentLength)
            throw new RuntimeException("AmazonCloudFileStore : Expected " + contentLength
                    + " content length, not " + data.length + " from file '" + fileName + "'");

        Message.print("AmazonCloudFileStore", "Downloaded '" + fileName + "' range ("
                + fileOffset + "-" + (fileOffset + contentLength - 1) + ") size " + contentLength);

        return data;
    }

    @Override
    public byte[] readFilePart(String fileName, long fileOffset, int contentLength) throws Exception {
        if (this.cache == null) return readFileNonCached(fileName, fileOffset, contentLength);
        return this.cache.readFile(fileName, fileOffset, contentLength);
    }

    /**
     * If the store is read-only then throw an exception. Otherwise just go ahead
     */
    private void checkWritable() {
        if (this.readOnly) throw new RuntimeException("AmazonCloudFileStore : This store '" + storeName + "' is read-only");
    }

    @Override
    public void writeFile(String fileName, byte[] content) throws Exception {

        checkWritable();

        if (this.cache != null) this.cache.purgeFile(fileName);


    }

    @Override
    public void writeFileStream(String fileName, InputStream inputStream, boolean closeStream) throws Exception {

        checkWritable();

        if (this.cache != null) this.cache.purgeFile(fileName);
    }


    @Override
    public PartialFile writePartialFile(String fileName, long fileLength) throws Exception {

        checkWritable();

        if (this.cache != null) this.cache.purgeFile(fileName);

        if (fileLength > AmazonPartialFile.getMaximumObjectSize())
            throw new RuntimeException("AmazonCloudFileStore : File length " + fileLength
                    + " exceeds maximum object size of " + AmazonPartialFile.getMaximumObjectSize());

        // The part size is chosen from the total length, which has already been checked against
        // the maximum. The count is how many parts of that size cover the file.
        int filePartSize = AmazonPartialFile.getFilePartSize(fileLength);
        int filePartCount = PartialFile.getFilePartCount(fileLength, filePartSize);

        return new AmazonPartialFile(this, fileName, fileLength, filePartSize, filePartCount);
    }

    @Override
    public boolean canModifyFile(String fileName) throws Exception {

        // if the store is writable then return true
        if (!this.readOnly) return true;
        return false;
    }

    @Override
    public void modifyFile(String fileName, long fileOffset, byte[] array, int offset, int length) throws Exception {

        checkWritable();

        if (this.cache != null) this.cache.purgeFile(fileName);

    }

    @Override
    public InputStream openInputStream(String fileName) throws Exception {

        // The length is read once when the stream opens, and the file is then read in 4096-byte
        // pages from offset 0.
        PagedFileInputStream stream = new PagedFileInputStream(fileName, getFileLength(fileName), 0, 4096);
        return stream;
    }

    @Override
    public OutputStream openOutputStream(String fileName) throws Exception {
        checkWritable();
        if (this.cache != null) this.cache.purgeFile(fileName);
        return null;
    }

    @Override
    public BufferedReader readTextFile(String fileName) throws Exception {
        InputStream fileStream = openInputStream(fileName);
        // No charset is given, so the text is decoded with the platform default charset.
        InputStreamReader reader = new InputStreamReader(fileStream);
        BufferedReader br = new BufferedReader(reader, 4096);
        return br;
    }

    @Override
    public BufferedWriter writeTextFile(String fileName) throws Exception {
        OutputStream fileStream = openOutputStream(fileName);
        OutputStreamWriter writer = new OutputStreamWriter(fileStream);
        BufferedWriter bw = new BufferedWriter(writer, 4096);
        return bw;
    }

    /**
     * Create all file stores as defined in the directory of ini files.
     */
    public static void createStores() {

        // The flag is set before any store is built. A later call does nothing, and files that
        // failed are not retried.
        if (initialized) return;
        initialized = true;

        // obtain a list of all files in the config directory
        String path = Settings.replaceMetaMappings("<SYSTEMPATH>/config");
        File directory = new File(path);
        String[] fileNames = Files.listFiles(directory, "*.ini", false);

        // parse all these files and create a file-store for each one
        for (String fileName : fileNames) {

            try {

                File propertiesFile = new File(fileName);

                if (!propertiesFile.getName().startsWith("amazon.store.")) continue;
                if (!propertiesFile.getName().endsWith(".ini")) continue;

                // from the file-names we can discover the amazon-storage name
                String name = propertiesFile.getName().substring(13);
                // 13 is the length of "amazon.store.", so "amazon.store.live.ini" becomes
                // "live.ini" and then "live". The constructor turns that name back into this same
                // file name.
                name = Files.trimExtension(name);

                if (name.length() == 0) continue;

                // open the file-store
                AmazonCloudFileStore store = new AmazonCloudFileStore(name, null);

                // add it to the file-system
                FileSystem.addStore(store);
            } catch (Exception e) {
                // A bad file is logged and skipped, so the remaining ini files still produce
                // stores.
                Message.printError("AmazonCloudFileStore", e, "Error while creating file store '" + fileName + "'");
            }
        }
    }

    /**
     * This standalone check lists the files under one directory and prints a text file line by
     * line. It exits with 1 on any exception.
     */
    public static void main(String[] args) {

        try {

            //start
            Start.init(args);

            //create the store
            AmazonCloudFileStore store = new AmazonCloudFileStore("3dm-live-storage-sin1", null);

            //add it to the FS
            FileSystem.addStore(store);

            // list the files under a certain directory
            String prefix = "org-2/res-936/data";
            prefix = store.getFileNamePrefix() + prefix;

            String[] fileNames = store.listFiles(prefix);
            for (String fileName : fileNames) {
                Message.print("AmazonCloudFileStore", "Found file '" + fileName + "'");
            }

            // open up this text file.
            String fileName = store.getFileNamePrefix() + "org-2/res-936/data/affligem_percelen.ord";
            BufferedReader br = store.readTextFile(fileName);

            // read the file line by line
            String line;
            while ((line = br.readLine()) != null) {
                Message.print("AmazonCloudFileStore", "Read line '" + line + "'");
            }

            // close the file
            br.close();

            // close the store to release resources
            store.close();

            // exit the application
            Start.exit(0);

        } catch (Exception e) {
            Message.printError("AmazonCloudFileStore", e, "Error");
            Start.exit(1);
        }
    }
}
