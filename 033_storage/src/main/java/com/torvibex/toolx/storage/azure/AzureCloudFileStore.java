/*
 * Exposes one Azure blob container as a FileStore whose file names take the form
 * az:/storeName/blobName, so the shared FileSystem can route such names to it. The constructor
 * takes properties, or loads them from an ini file in the config folder, and connects in one of
 * two ways: through a container SAS URL, or through an account name and key, optionally installing
 * a CORS rule and creating the container. Read and metadata calls go through an optional
 * FileStorageCache, which gets this store as its content provider; the NonCached methods resolve
 * blobs through a short-lived object cache that also remembers misses. Write calls first check the
 * read-only flag, and partial-file writers purge the file cache for the target name before any
 * data is sent.
 */
package com.torvibex.toolx.storage.azure;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.CorsHttpMethods;
import com.microsoft.azure.storage.CorsProperties;
import com.microsoft.azure.storage.CorsRule;
import com.microsoft.azure.storage.ServiceProperties;
import com.microsoft.azure.storage.StorageCredentialsSharedAccessSignature;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.ListBlobItem;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Times;
import com.torvibex.tool.cache.ExpireCache;
import com.torvibex.tool.io.FilePart;
import com.torvibex.tool.io.FileStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.io.PartialFile;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MLong;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.setting.StringEncoder;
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
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

/**
 * There is one instance per store: the caches, container and prefix belong to the instance, while
 * storesCreated is shared by the whole class.
 */
public final class AzureCloudFileStore extends FileStore implements CacheContentProvider {
	/**
	 * Guards createStores so that repeated calls register stores only once. It is set before the
	 * scan, so a scan in which some files failed is not retried.
	 */
	private static boolean storesCreated = false;

	/**
	 * Create all stores named "azure.store.name.ini" in the local /config folder
	 */
	public static void createStores() {
		if (storesCreated) {
			return;
		}

		// The flag is raised before any file is read, so a later call returns at once even if
		// every store below failed to build.
		storesCreated = true;

		String configPath = Settings.replaceMetaMappings("<SYSTEMPATH>/config");

		String[] files = Files.listFiles(new File(configPath), "*.ini", false);

		for (String file : files) {
			try {
				File f = new File(file);

				String fname = f.getName();

				// "azure.store." is 12 characters, so a file "azure.store.main.ini" gives
				// "main.ini", and trimExtension leaves the store name "main".
				if (fname.startsWith("azure.store.")) {
					fname = Files.trimExtension(fname.substring(12));

					// A file with nothing between the prefix and the extension yields an empty
					// name and is skipped.
					if (fname.length() == 0) {
						continue;
					}

					// Null properties make the constructor load azure.store.<name>.ini from this
					// same config folder.
					AzureCloudFileStore store = new AzureCloudFileStore(fname, null);

					FileSystem.addStore(store);
				}
			} catch (Exception e) {
				// A failure is logged for that file only, and the loop goes on with the next ini
				// file.
				Message.printError("AzureCloudFileStore", e, "Error while creating file store '" + file + "'");
			}
		}
	}

	/**
	 * Null when the "cache" property is not "true"; each cached public method then calls its
	 * NonCached counterpart directly.
	 */
	private FileStorageCache cache;

	/**
	 * Set only for account-key connections; stays null when the store is built from a container
	 * SAS.
	 */
	private CloudBlobClient blobClient;

	private CloudBlobContainer container;

	private String containerName;

	/**
	 * "az:/" + storeName + "/", assigned at the end of the constructor; acceptsFile and toBlobName
	 * both compare names against it.
	 */
	private String fileNamePrefix;

	/**
	 * True unless the "readonly" property equals "false" ignoring case, so a missing or misspelled
	 * value leaves the store read-only.
	 */
	private boolean readOnly;

	private Properties properties;

	private String storeName;

	/**
	 * Maps blob names to blob references for 300.0 units of ExpireCache's expiry; a stored null
	 * records that the blob did not exist.
	 */
	private ExpireCache<String, CloudBlob> objectCache = new ExpireCache<String, CloudBlob>(300.0);

	private boolean usesSas;

	// Create a file store from a SAS-encoded container
	public static AzureCloudFileStore fromContainerSAS(String input, boolean readOnly, boolean useCache) throws Exception {
		int idx = Strings.indexOf(input, "?");

		// Without a "?" there is no token, so null is returned instead of throwing.
		if (idx < 0) {
			return null;
		}

		String containerSAS = Strings.substringFrom(input, idx + 1);

		input = Strings.substring(input, 0, idx);

		if (Strings.endsWith(input, "/")) {
			input = Strings.substring(input, 0, Strings.getLength(input) - 1);
		}

		idx = Strings.lastIndexOf(input, "/");

		if (idx < 0) {
			return null;
		}

		// The container name is the last path segment of the URL.
		String containerName = Strings.substringFrom(input, idx + 1);

		Strings.substring(input, 0, idx);

		Properties props = new Properties();

		props.setProperty("container.name", containerName);
		// container.url keeps the container segment, because the constructor builds
		// CloudBlobContainer straight from this URL.
		props.setProperty("container.url", input);
		props.setProperty("container.sas", containerSAS);
		props.setProperty("readonly", readOnly + "");
		props.setProperty("cache", useCache + "");

		// The container name doubles as the store name, so the example above gets the prefix
		// az:/photos/.
		return new AzureCloudFileStore(containerName, props);
	}

	public final void updateContainerSAS(String sas) throws Exception {

		// Everything after the first "?" of the argument becomes the new token.
		int idx = Strings.indexOf(sas, "?");

		String containerSAS = Strings.substringFrom(sas, idx + 1);

		// New SAS token
		properties.setProperty("container.sas", containerSAS);

		containerSAS = properties.getProperty("container.sas", "");

		// The token is read back from the properties, so the value stored there and the one used
		// for the connection are the same.
		StorageCredentialsSharedAccessSignature storageCredentialsSAS = new StorageCredentialsSharedAccessSignature(containerSAS);

		String containerURL = properties.getProperty("container.url", "");

		// Only the container is rebuilt, from the stored container.url and the new credentials;
		// blobClient is left untouched.
		this.container = new CloudBlobContainer(new URI(containerURL), storageCredentialsSAS);

		Message.print("AzureCloudFileStore", "Reconnected to the container using new SAS token");

	}

	// Create a file store using private key
	public static AzureCloudFileStore create(String storeName, String accountName, String key, String containerName, boolean readonly, String protocol) throws Exception {

		// These properties mirror an ini file for key access; the constructor passes account.name
		// and account.key through StringEncoder.decode, so they must be in the form decode
		// accepts.
		Properties props = new Properties();

		props.setProperty("account.name", accountName);
		props.setProperty("account.key", key);
		props.setProperty("container.name", containerName);
		props.setProperty("readonly", readonly + "");
		props.setProperty("protocol", protocol);

		return new AzureCloudFileStore(storeName, props);
	}

	
	
	// Constructors

	public AzureCloudFileStore(String storeName, Properties props) throws Exception {
		// All fields are reset before connecting; readOnly starts as true until the properties say
		// otherwise.
		this.storeName = storeName;

		this.properties = props;

		this.usesSas = false;

		this.containerName = null;
		this.readOnly = true;

		this.blobClient = null;
		this.container = null;
		this.cache = null;
		this.fileNamePrefix = null;

		Message.print("AzureCloudFileStore", "Connecting to azure cloud storage '" + this.storeName + "'");

		// Search the default configuration file
		if (this.properties == null) {
			// The file name is built from the store name, e.g.
			// <SYSTEMPATH>/config/azure.store.main.ini.
			this.properties = Resources.getProperties(Settings.replaceMetaMappings("<SYSTEMPATH>/config/azure.store." + this.storeName + ".ini"));
		}

		// Only the property names are logged, the values may hold keys and tokens
		Message.print("AzureCloudFileStore", "Store properties are " + (this.properties == null ? null : this.properties.stringPropertyNames()));

		if (this.properties == null) {
			throw new RuntimeException("AzureCloudFileStore : Missing properties");
		}

		// A "sas" property forces the store writable and uncached, but the branch below still
		// picks the connection by whether container.sas is present.
		if (this.properties.getProperty("sas") != null) {
			this.usesSas = true;

			Message.print("AzureCloudFileStore", "Created SAS access to file '" + this.properties.getProperty("uri") + "'");

			this.properties.setProperty("readonly", "false");
			this.properties.setProperty("cache", "false");
		}

		// A container SAS connection needs container.name, container.sas and container.url, each
		// non-empty, and never creates a blobClient.
		if (this.properties.getProperty("container.sas") != null) {
			// Get container name

			containerName = this.properties.getProperty("container.name", "");

			if (containerName.length() == 0) {
				throw new RuntimeException("AzureCloudFileStore : Missing container name");
			}

			// Get container SAS from properties

			String containerSAS = this.properties.getProperty("container.sas", "");

			if (containerSAS.length() == 0) {
				throw new RuntimeException("AzureCloudFileStore : Missing container SAS");
			}

			// The credentials carry only the token; the account comes from the container URL.
			StorageCredentialsSharedAccessSignature storageCredentialsSAS = new StorageCredentialsSharedAccessSignature(containerSAS);

			// Get container URL from properties

			String containerURL = this.properties.getProperty("container.url", "");

			if (containerURL.length() == 0) {
				throw new RuntimeException("AzureCloudFileStore : Missing container URL");
			}

			// Initialize the container

			this.container = new CloudBlobContainer(new URI(containerURL), storageCredentialsSAS);

			Message.print("AzureCloudFileStore", "Connected to the container");

			this.usesSas = true;

			Message.print("AzureCloudFileStore", "Created SAS access to container '" + this.properties.getProperty("uri") + "'");
		} else {
			// Get container name

			containerName = this.properties.getProperty("container.name", "");

			if (containerName.length() == 0) {
				throw new RuntimeException("AzureCloudFileStore : Missing container name");
			}

			// Get connection string

			String connString = "DefaultEndpointsProtocol=https;AccountName=" + StringEncoder.decode(this.properties.getProperty("account.name", "")) + ";AccountKey=" + StringEncoder.decode(this.properties.getProperty("account.key", ""));

			// The connection string always uses https, whatever the "protocol" property holds.
			CloudStorageAccount account = CloudStorageAccount.parse(connString);

			this.blobClient = account.createCloudBlobClient();

			// The service properties apply to the account's whole blob service, not only this
			// container, and configureCors replaces the rules already there.
			if (this.properties.getProperty("setCors", "false").equalsIgnoreCase("true")) {
				Message.print("AzureCloudFileStore", "Initializing CORS on the blob service");

				// Create CORS for the blob service
				ServiceProperties blobServiceProps = this.blobClient.downloadServiceProperties();
				configureCors(blobServiceProps);
				// The edited properties take effect only through this upload; configureCors itself
				// changes just the local object.
				this.blobClient.uploadServiceProperties(blobServiceProps);

				Message.print("AzureCloudFileStore", "Initialized CORS on the blob service");
			}

			// Get the container reference

			this.container = this.blobClient.getContainerReference(containerName);

			// Create the container

			if (!this.container.exists()) {
				// A missing container is created only when container.create is "true"; otherwise
				// construction fails.
				if (this.properties.getProperty("container.create", "false").equalsIgnoreCase("true")) {
					this.container.create();
				} else {
					throw new RuntimeException("AzureCloudFileStore : Container '" + containerName + "' does not exist");
				}
			}

			Message.print("AzureCloudFileStore", "Connected to the container");
		}

		// Create cache

		boolean useCache = this.properties.getProperty("cache", "true").equalsIgnoreCase("true");

		Message.print("AzureCloudFileStore", "Use cache? " + useCache);

		if (useCache) {
			// The cache receives this store as its content provider along with the same Properties
			// object.
			this.cache = new FileStorageCache(this.storeName, this, this.properties);
		}

		// Get read-only status

		this.readOnly = !this.properties.getProperty("readonly", "true").equalsIgnoreCase("false");

		this.fileNamePrefix = "az:/" + this.storeName + "/";

		Message.print("AzureCloudFileStore", "The filename prefix is '" + this.fileNamePrefix + "'");

		// The prefix is written into the properties, which getProperties returns to classes in
		// this package.
		this.properties.setProperty("fileNamePrefix", this.fileNamePrefix);
	}

	@Override
	public final void close() {
		// After close the object cache is null, so the store must not be used again.
		if (this.cache != null) {
			this.cache.close();
			this.cache = null;
		}

		if (this.objectCache != null) {
			this.objectCache.clear();
			this.objectCache = null;
		}

		// References are only dropped here; nothing is sent to the service.
		if (this.blobClient != null) {
			this.blobClient = null;
		}

		if (this.container != null) {
			this.container = null;
		}
	}

	final Properties getProperties() {
		return this.properties;
	}

	final public CloudBlobClient getBlobClient() {
		return this.blobClient;
	}

	final public String getContainerName() {
		return this.containerName;
	}

	final public CloudBlobContainer getContainer() {
		return this.container;
	}

	@Override
	public final String getType() {
		return "azure";
	}

	@Override
	public final String getFileNamePrefix() {
		return this.fileNamePrefix;
	}

	@Override
	public final boolean acceptsFile(String filename) {
		// Backslashes are normalised first, so "az:\main\a.txt" is accepted like "az:/main/a.txt".
		filename = filename.replace("\\", "/");

		return filename.startsWith(this.fileNamePrefix);
	}

	public final boolean isReadOnly() {
		return this.readOnly;
	}

	// Full file name:
	// az:/storeName/blobName

	final String toBlobName(String filename) {
		// With prefix "az:/main/", the name "az:\main\dir\x.bin" becomes "az:/main/dir/x.bin" and
		// yields the blob name "dir/x.bin".
		filename = filename.replace("\\", "/");

		if (!filename.startsWith(this.fileNamePrefix)) {
			// A name for another store throws instead of returning null.
			throw new RuntimeException("AzureCloudFileStore : Invalid filename '" + filename + "'");
		}

		String blobName = filename.substring(this.fileNamePrefix.length());

		return blobName;
	}

	// Returns "name" of an item (blob)
	// @see listItems() and below

	private static String getItemName(ListBlobItem blobItem) {
		if (blobItem instanceof CloudBlob) {
			try {
				// A blob yields its full name within the container, which callers append to the
				// prefix.
				return ((CloudBlob) blobItem).getName();
			} catch (RuntimeException e) {
				throw new RuntimeException("AzureCloudFileStore : Error while getting blob name", e);
			}
		}

		if (blobItem instanceof CloudBlobDirectory) {
			try {
				// A virtual directory yields its prefix, which ends with the "/" delimiter, e.g.
				// "dir/sub/".
				return ((CloudBlobDirectory) blobItem).getPrefix();
			} catch (RuntimeException e) {
				throw new RuntimeException("AzureCloudFileStore : Error while getting blob directory prefix name", e);
			}
		}

		// Any other item type falls back to its string form.
		return blobItem + "";
	}

	// Returns a list of ListBlobItem objects, which can be: CloudBlobDirectory or CloudBlob
	// @see getItemName() above

	private ArrayList<ListBlobItem> listItems(String contextName, boolean includeSubdirectories, boolean mustExist, MLong size, MLong deleteCount) {
		try {
			ArrayList<ListBlobItem> V = new ArrayList<ListBlobItem>();

			// The label only changes the log text; when both size and deleteCount are given,
			// "Deleting" wins.
			String op = "Listing";

			if (size != null) {
				op = "Sizing";
			}

			if (deleteCount != null) {
				op = "Deleting";
			}

			Message.print("AzureCloudFileStore", op + " files with prefix '" + contextName + "' (flat? " + includeSubdirectories + ")");

			// The second argument is the library's flat-listing switch: true returns every blob
			// under the prefix at any depth, false returns one level with deeper names grouped
			// into directory items. The prefix is a plain text match, so "dir" also matches
			// "dir2/x".
			Iterable<ListBlobItem> blobList = this.container.listBlobs(contextName, includeSubdirectories);

			for (ListBlobItem item : blobList) {
				if (item instanceof CloudBlob) {
					CloudBlob blob = (CloudBlob) item;

					if (size != null) {
						// The length comes from the listing itself, with no extra request per
						// blob.
						long ll = blob.getProperties().getLength();

						size.add(ll);
					}

					// Blobs are deleted while the listing is read and are still added to the
					// result. If an error stops the loop, the blobs already deleted stay deleted
					// and the caller gets an exception.
					if (deleteCount != null) {
						// Delete blob
						blob.delete();

						// Increase delete count
						deleteCount.increase();
					}

					// Blobs are added in listing order; callers sort the names afterwards.
					V.add(item);
				} else if (item instanceof CloudBlobDirectory) {
					V.add(item);
				} else {
					Message.printWarning("AzureCloudFileStore", "Got [" + item.getClass().getName() + "] while iterating blob items");
				}

				// Logs progress each time the item count reaches a multiple of 1000.
				if ((V.size() % 1000) == 0) {
					Message.print("AzureCloudFileStore", "Fetched " + V.size() + " items");
				}
			}

			Message.print("AzureCloudFileStore", "Found " + V.size() + " items");

			return V;
		} catch (Exception e) {
			// Every failure, including a failed delete, is logged and then rethrown wrapped with
			// the prefix.
			Message.printError("AzureCloudFileStore", e, "Error while listing objects '" + contextName + "'");

			throw new RuntimeException("AzureCloudFileStore : Error while listing objects '" + contextName + "'", e);
		}
	}

/**
 * Uses a block blob reference. downloadAttributes fills in the properties that the length and
 * last-modified getters read. Errors are logged and thrown, so getCachedBlob caches nothing for
 * them.
 */
public final CloudBlob findObject(String blobName) {
		try {
			// The reference is built locally; exists() makes the request that decides between null
			// and a blob.
			CloudBlob blob = this.container.getBlockBlobReference(blobName);

			if (!blob.exists()) {
				return null;
			}

			// Set blob attributes
			blob.downloadAttributes();

			return blob;
		} catch (Exception e) {
			Message.printError("AzureCloudFileStore", e, "Error while getting block blob '" + blobName + "'");

			throw new RuntimeException("AzureCloudFileStore : Error while getting block blob '" + blobName + "'", e);
		}
	}

// Object caching

	private CloudBlob getCachedBlob(String blobName) {
		// Check the cache

		CloudBlob obj = this.objectCache.get(blobName);

		// A hit returns the blob from its last lookup, including its length and last-modified date
		// at that time.
		if (obj != null) {
			return obj;
		}

		// containsKey separates a cached miss from a name never looked up, so a blob created
		// elsewhere after a miss stays invisible until the entry expires or is purged.
		if (this.objectCache.containsKey(blobName)) {
			// This blob is in the cache, but it is a non-existing one
			return null;
		}

		obj = findObject(blobName);

		// Found blobs and nulls are both stored, so repeated checks for a missing name cost no
		// request until expiry.
		this.objectCache.set(blobName, obj);

		return obj;
	}

	/**
	 * Removes one name from both caches; the object cache is keyed by blob name and the file cache
	 * by the full prefixed name.
	 */
	final void purgeCachedFile(String blobName) {
		this.objectCache.remove(blobName);

		if (this.cache != null) {
			this.cache.purgeFile(this.fileNamePrefix + blobName);
		}
	}

	@Override
	public final String[] listFilesNonCached(String filename) {
		// Flat listing: "az:/main/logs/" returns every blob under logs/ at any depth as full
		// names.
		String blobName = toBlobName(filename);

		// Get all blob names that start with "blobName"

		ArrayList<ListBlobItem> V = listItems(blobName, true, true, null, null);

		String[] fileNames = new String[V.size()];

		for (int i = 0; i < fileNames.length; i++) {
			fileNames[i] = this.fileNamePrefix + getItemName(V.get(i));
		}

		// Names are sorted with String ordering, so the result order does not depend on the
		// service's order.
		Arrays.sort(fileNames);

		return fileNames;
	}

	@Override
	public final String[] listFiles(String filename) {
		// Without a file cache every listing goes to the service.
		if (this.cache == null) {
			return listFilesNonCached(filename);
		}

		return this.cache.listFiles(filename);
	}

	@Override
	public final String[] listFilesAdvanced(String filename, MLong size, MLong deleteCount) {
		// The same flat listing, but it also adds blob lengths into size and, when deleteCount is
		// given, deletes each listed blob. Neither cache is purged here.
		String blobName = toBlobName(filename);

		// Get all blob names that start with "blobName"

		ArrayList<ListBlobItem> V = listItems(blobName, true, true, size, deleteCount);

		String[] fileNames = new String[V.size()];

		for (int i = 0; i < fileNames.length; i++) {
			fileNames[i] = this.fileNamePrefix + getItemName(V.get(i));
		}

		Arrays.sort(fileNames);

		return fileNames;
	}

	@Override
	public final String[] listChildrenNonCached(String filename) {
		// One-level listing: "az:/main/logs/" yields blobs directly in logs/ plus subdirectory
		// names ending in "/".
		String blobName = toBlobName(filename);

		// Get all blob names that start with "blobName"

		ArrayList<ListBlobItem> V = listItems(blobName, false, true, null, null);

		String[] fileNames = new String[V.size()];

		for (int i = 0; i < fileNames.length; i++) {
			fileNames[i] = this.fileNamePrefix + getItemName(V.get(i));
		}

		Arrays.sort(fileNames);

		return fileNames;
	}

	@Override
	public final String[] listChildren(String filename) {
		// With a cache the cache answers, and it can call back into listChildrenNonCached through
		// this store.
		if (this.cache == null) {
			return listChildrenNonCached(filename);
		}

		return this.cache.listChildren(filename);
	}

	@Override
	public final boolean fileExistsNonCached(String filename) {
		String blobName = toBlobName(filename);

		// Even this NonCached path goes through the object cache, so its answer can be as old as
		// that cache's expiry.
		CloudBlob blob = getCachedBlob(blobName);

		if (blob == null) {
			Message.print("AzureCloudFileStore", "File '" + filename + "' not found");
			return false;
		}

		Message.print("AzureCloudFileStore", "File '" + filename + "' found");

		return true;
	}

	@Override
	public final boolean fileExists(String filename) {
		if (this.cache == null) {
			return fileExistsNonCached(filename);
		}

		return this.cache.fileExists(filename);
	}

	@Override
	public final long getFileLengthNonCached(String filename) {
		String blobName = toBlobName(filename);

		CloudBlob blob = getCachedBlob(blobName);

		if (blob == null) {
			// A missing file reports 0, the same as an empty blob; fileExists tells the two apart.
			return 0L;
		}

		// The length was filled in by downloadAttributes when findObject first resolved the blob.
		long ll = blob.getProperties().getLength();

		return ll;
	}

	@Override
	public final long getFileLength(String filename) {
		if (this.cache == null) {
			return getFileLengthNonCached(filename);
		}

		return this.cache.getFileLength(filename);
	}

	@Override
	public final void setFileLength(String filename, long length) {
		checkWritable();

		throw new RuntimeException("AzureCloudFileStore : Method not implemented");
	}

	@Override
	public final long getFileLastModifiedNonCached(String filename) {
		String blobName = toBlobName(filename);

		CloudBlob blob = getCachedBlob(blobName);

		if (blob == null) {
			return 0L;
		}

		// Date.getTime gives milliseconds since the epoch; a missing blob gives 0.
		long ll = blob.getProperties().getLastModified().getTime();

		return ll;
	}

	@Override
	public final long getFileLastModified(String filename) {
		if (this.cache == null) {
			return getFileLastModifiedNonCached(filename);
		}

		return this.cache.getFileLastModified(filename);
	}

	@Override
	public final boolean copyFile(String src, String dst) throws Exception {
		checkWritable();

		src = toBlobName(src);
		dst = toBlobName(dst);

		// Identical source and target report success before the source is even looked up.
		if (dst.equals(src)) {
			return true;
		}

		CloudBlob srcBlob = getCachedBlob(src);

		if (srcBlob == null) {
			return false;
		}

		throw new RuntimeException("AzureCloudFileStore : Not yet implemented");
	}

	@Override
	public final boolean deleteFile(String filename) throws Exception {
		checkWritable();

		String blobName = toBlobName(filename);

		// Lookup uses the object cache, so a cached miss returns false without asking the service.
		CloudBlob blob = getCachedBlob(blobName);

		if (blob == null) {
			Message.printWarning("AzureCloudFileStore", "Failed to find azure blob '" + blobName + "'");
			return false;
		}

		// deleteIfExists returns false when the blob was already gone, e.g. removed since it was
		// cached.
		boolean success = blob.deleteIfExists();

		if (!success) {
			Message.printWarning("AzureCloudFileStore", "Failed to delete azure blob '" + blobName + "'");
		} else {
			Message.print("AzureCloudFileStore", "Deleted azure blob '" + blobName + "'");
		}

		// Clear the local cache

		this.objectCache.remove(blobName);

		// The file cache is purged with the name as given, not with the rebuilt prefix form.
		if (this.cache != null) {
			this.cache.purgeFile(filename);
		}

		return success;
	}

	/**
	 * Always returns false and never touches the container.
	 */
	@Override
	public final boolean renameFile(String src, String dst) throws Exception {
		// This method is disabled, and files are not renamed.

		return false;
	}

	@Override
	public final byte[] readFile(String filename) throws Exception {
		// The whole file is read as one range from offset 0; readFilePart decides between cache
		// and direct download.
		long length = getFileLength(filename);

		byte[] buffer = readFilePart(filename, 0, (int) length);

		return buffer;
	}

	@Override
	public final byte[] readFileNonCached(String filename, long offset, int length) throws Exception {
		// Offset and length are checked before any lookup, so bad arguments fail even for missing
		// files.
		if (offset < 0) {
			throw new IllegalArgumentException("AzureCloudFileStore : Invalid fileOffset " + offset);
		}

		if (length < 0) {
			throw new IllegalArgumentException("AzureCloudFileStore : Invalid contentLength " + length);
		}

		// A zero-length read returns an empty array without checking that the blob exists.
		if (length == 0) {
			return new byte[0];
		}

		String blobName = toBlobName(filename);

		CloudBlob blob = getCachedBlob(blobName);

		if (blob == null) {
			// A missing blob yields null rather than an exception.
			return null;
		}

		byte[] buffer = new byte[length];

		double t0 = Times.currentTime();

		// Fetches exactly length bytes starting at offset into the buffer from index 0.
		blob.downloadRangeToByteArray(offset, (long) length, buffer, 0);

		// The logged range is inclusive: offset 100 and length 50 print "(100-149)".
		Message.print("AzureCloudFileStore", "Downloaded '" + filename + "' range (" + offset + "-" + (offset + length - 1) + ") size " + length + " in " + Numbers.doubleToString((Times.currentTime() - t0) * 1000, 1) + " ms");

		return buffer;
	}

	@Override
	public final byte[] readFilePart(String filename, long fileOffset, int contentLength) throws Exception {
		if (this.cache == null) {
			return readFileNonCached(filename, fileOffset, contentLength);
		}

		return this.cache.readFile(filename, fileOffset, contentLength);
	}

	@Override
	public final FilePart[] readFileParts(FilePart[] parts) throws Exception {
		if (this.cache == null) {
			// Without a cache the base class implementation is used.
			return super.readFileParts(parts);
		}

		return this.cache.readFileParts(parts);
	}

	private void checkWritable() {
		// Write methods call this first, so a read-only store fails before anything is purged or
		// sent.
		if (this.readOnly) {
			throw new RuntimeException("AzureCloudFileStore : This store '" + this.storeName + "' is read-only");
		}
	}

	@Override
	public final void writeFile(String filename, byte[] buffer) throws Exception {
		checkWritable();

		Message.print("AzureCloudFileStore", "Writing whole file '" + filename + "' size " + buffer.length);

		// The whole buffer goes through the single-threaded partial writer, whose part layout is
		// fixed by buffer.length.
		PartialFile pf = writePartialFile(filename, buffer.length);

		pf.writeWhole(buffer);
	}

	@Override
	public final void writeFileStream(String filename, InputStream is, boolean lengthIsKnown) throws Exception {
		checkWritable();

		throw new RuntimeException("AzureCloudFileStore : Method not implemented");
	}

	@Override
	public final PartialFile writePartialFile(String filename, long fileSize) throws Exception {
		checkWritable();

		// Purging before the upload keeps cached reads from returning the previous content.
		if (this.cache != null) {
			this.cache.purgeFile(filename);
		}

		// The size must be known up front and within AzurePartialFile's limit, or nothing is
		// written.
		if (fileSize > AzurePartialFile.getMaxSize()) {
			throw new RuntimeException("AzureCloudFileStore : File length " + fileSize + " exceeds Azure block-blob maximum size of " + AzurePartialFile.getMaxSize());
		}

		// The part size depends on the file size, and the part count covers fileSize with parts of
		// that size.
		int buffSize = AzurePartialFile.getPartSize(fileSize);

		int maxBuffers = PartialFile.getFilePartCount(fileSize, buffSize);

		return new AzurePartialFile(this, filename, fileSize, buffSize, maxBuffers);
	}

	@Override
	public final PartialFile writePartialFileMT(String filename, long fileSize) throws Exception {
		// Same steps as writePartialFile, with AzurePartialFile2 supplying the size limit and part
		// size.
		checkWritable();

		if (this.cache != null) {
			this.cache.purgeFile(filename);
		}

		if (fileSize > AzurePartialFile2.getMaxSize()) {
			throw new RuntimeException("AzureCloudFileStore : File length " + fileSize + " exceeds Azure block-blob maximum size of " + AzurePartialFile2.getMaxSize());
		}

		int buffSize = AzurePartialFile2.getPartSize(fileSize);

		int maxBuffers = PartialFile.getFilePartCount(fileSize, buffSize);

		return new AzurePartialFile2(this, filename, fileSize, buffSize, maxBuffers);
	}

	@Override
	public final boolean canModifyFile(String filename) throws Exception {
		// Depends only on the read-only flag, not on the file or its existence.
		if (this.readOnly == false) {
			return true;
		}

		return false;
	}

	@Override
	public final void modifyFile(String filename, long fileOffset, byte[] buffer, int bufferOffset, int writeLength) throws Exception {
		checkWritable();

		throw new RuntimeException("AzureCloudFileStore : Method not implemented");
	}

	// High-level input stream

	@Override
	public final InputStream openInputStream(String filename) throws Exception {
		// The length is read once here; the stream is given 4096 as its page size.
		long fileLength = getFileLength(filename);

		return new PagedFileInputStream(filename, fileLength, 0L, 4096);
	}

	@Override
	public final OutputStream openOutputStream(String filename) throws Exception {
		// The check happens before the stream exists, so a read-only store never opens one.
		checkWritable();

		return new AzureOutputStream(this, filename);
	}

	@Override
	public final BufferedReader readTextFile(String filename) throws Exception {
		InputStream is = openInputStream(filename);

		// InputStreamReader without a charset decodes with the platform default.
		return new BufferedReader(new InputStreamReader(is), 4096);
	}

	@Override
	public final BufferedWriter writeTextFile(String filename) throws Exception {
		OutputStream os = openOutputStream(filename);

		// OutputStreamWriter without a charset encodes with the platform default.
		return new BufferedWriter(new OutputStreamWriter(os), 4096);
	}

// Cache management

	@Override
	public final void clearCachedContent() {
		Message.print("AzureCloudFileStore", "Clearing the whole cache of store '" + this.storeName + "'");

		// The file cache is optional; the object cache is always cleared, forcing fresh existence
		// checks.
		if (this.cache != null) {
			this.cache.clear();
		}

		this.objectCache.clear();
	}

	@Override
	public final void clearCachedDirectory(String directory) {
		// The directory name is reduced to a blob prefix, used in full form for the file cache and
		// bare form for object keys.
		String blobName = toBlobName(directory);

		Message.print("AzureCloudFileStore", "Clearing directory cache '" + blobName + "' of store '" + this.storeName + "'");

		if (this.cache != null) {
			int purged = this.cache.purgeDirectory(this.fileNamePrefix + blobName);
			Message.print("AzureCloudFileStore", "Purged " + purged + " items from the file cache");
		}

		// Clear object cache

		ArrayList<String> keys = new ArrayList<String>();

		// Keys are copied into a separate list, so entries can be removed while that list is
		// iterated.
		this.objectCache.listKeys(keys);

		int purged = 0;

		for (String key : keys) {
			// The match is textual, so clearing "logs" also drops keys under "logs2/".
			if (!key.startsWith(blobName)) {
				continue;
			}

			this.objectCache.remove(key);

			purged++;
		}

		Message.print("AzureCloudFileStore", "Purged " + purged + " items from the file object cache");
	}

// Rules

	// This function displays all CORS rules

	private static void printCorsRule(CorsRule rule) {
		// Writes to standard output; it is called for each existing rule and for the new one.
		System.out.println("CORS rule:");

		System.out.println("allowed headers...");

		for (String header : rule.getAllowedHeaders()) {
			System.out.println(("allowed header: '" + header + "'"));
		}

		System.out.println("allowed methods...");

		for (CorsHttpMethods method : rule.getAllowedMethods()) {
			System.out.println(("allowed method: '" + method.name() + "'"));
		}

		System.out.println("allowed origins...");

		for (String origin : rule.getAllowedOrigins()) {
			System.out.println(("allowed origin: '" + origin + "'"));
		}

		System.out.println("exposed headers...");

		for (String header : rule.getExposedHeaders()) {
			System.out.println(("exposed header: '" + header + "'"));
		}

		System.out.println("max age : " + rule.getMaxAgeInSeconds() + " (seconds)");
	}

	// This function configures CORS properties for the storage service

	private static void configureCors(ServiceProperties serviceProperties) {
		// The existing rules are only logged; none of them are kept.
		List<CorsRule> corsRules = serviceProperties.getCors().getCorsRules();

		Message.printDebug("AzureCloudFileStore", "Current CORS rules: " + corsRules.size());

		for (CorsRule rule : corsRules) {
			printCorsRule(rule);
		}

		// Create the list of allowed headers
		ArrayList<String> allowedHeaders = new ArrayList<String>();
		// Wildcard headers and origins let requests from any site use the rule.
		allowedHeaders.add("*");

		ArrayList<String> allowedOrigins = new ArrayList<String>();
		allowedOrigins.add("*");

		// These are the headers that are allowed to be output from the server
		ArrayList<String> exposedHeaders = new ArrayList<String>();
		exposedHeaders.add("Content-Length");
		// Content-Length is listed explicitly in addition to the wildcard.
		exposedHeaders.add("*");

		// Create a new CORS rule
		CorsRule rule = new CorsRule();

		// Set the list of allowed headers
		rule.setAllowedHeaders(allowedHeaders);

		// Set the allowed methods to PUT, GET, HEAD and POST
		rule.setAllowedMethods(EnumSet.of(CorsHttpMethods.PUT, CorsHttpMethods.GET, CorsHttpMethods.HEAD, CorsHttpMethods.POST));

		// Set the list of allowed origins
		rule.setAllowedOrigins(allowedOrigins);

		// Set the list of exposed headers
		rule.setExposedHeaders(exposedHeaders);

		// Set the max age in seconds to 1800 seconds, 1/2 hour

		rule.setMaxAgeInSeconds(1800);

		Message.printDebug("AzureCloudFileStore", "Adding new CORS rule:");

		printCorsRule(rule);

		// Replace the CORS properties with the new rule

		serviceProperties.setCors(new CorsProperties());

		// After setCors(new CorsProperties()) this is the fresh, empty list, so the new rule ends
		// up as the only one.
		corsRules = serviceProperties.getCors().getCorsRules();

		corsRules.add(rule);
	}

}
