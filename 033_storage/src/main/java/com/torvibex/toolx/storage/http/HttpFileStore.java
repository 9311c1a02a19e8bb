package com.torvibex.toolx.storage.http;

import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A file store of the files of a web server, over HTTP. The file names are the URLs under the
 * server URL that the configuration gives ("url"). Files are read with GET (parts with a Range
 * header) and HEAD, written with PUT and deleted with DELETE; a directory is listed from the links
 * of the page that a GET of the directory URL gives, as web servers list a directory. The store
 * is read-only unless "readonly" is "false".
 */
public final class HttpFileStore extends FileStore {
	/** Time to connect, in milliseconds. */
	private static final int CONNECT_TIMEOUT = 10000;
	/** Time to wait for data, in milliseconds. */
	private static final int READ_TIMEOUT = 60000;
	/** The links of a directory page. */
	private static final Pattern LINK = Pattern.compile("(?i)href\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	/** True once {@link #createStores()} has run. */
	private static boolean storesCreated = false;
	/** The stores made by {@link #createStores()}. */
	private static final ArrayList<HttpFileStore> createdStores = new ArrayList<HttpFileStore>();

	private final String storeName;
	private final Properties configuration;
	/** The server URL, ending in "/"; also the file name prefix. */
	private final String serverUrl;
	private final boolean readOnly;

	/**
	 * Creates a store.
	 * @param storeName the name of the store.
	 * @param configuration the configuration ("url", "readonly"); null to load
	 * "&lt;SYSTEMPATH&gt;/config/http.store.NAME.ini".
	 */
	public HttpFileStore(String storeName, Properties configuration) throws Exception {
		this.storeName = storeName;
		if (configuration == null)
			configuration = Resources.getProperties(Settings.replaceMetaMappings("<SYSTEMPATH>/config/http.store." + storeName + ".ini"));
		if (configuration == null)
			throw new RuntimeException("HttpFileStore : Missing properties of store '" + storeName + "'");
		this.configuration = configuration;
		String url = configuration.getProperty("url", "").trim();
		if (!url.regionMatches(true, 0, "http://", 0, 7) && !url.regionMatches(true, 0, "https://", 0, 8))
			throw new RuntimeException("HttpFileStore : Missing or invalid url '" + url + "' of store '" + storeName + "'");
		this.serverUrl = url.endsWith("/") ? url : url + "/";
		this.readOnly = !configuration.getProperty("readonly", "true").equalsIgnoreCase("false");
		configuration.setProperty("fileNamePrefix", this.serverUrl);
		Message.print("HttpFileStore", "Created store '" + storeName + "' of '" + this.serverUrl + "' (read-only? " + this.readOnly + ")");
	}

	/**
	 * Gets the configuration of the store.
	 */
	public Properties getConfiguration() {
		return this.configuration;
	}

	@Override
	public String getType() {
		return "http";
	}

	/**
	 * Gets the server URL, which starts every file name of the store.
	 */
	@Override
	public String getFileNamePrefix() {
		return this.serverUrl;
	}

	@Override
	public boolean acceptsFile(String filePath) {
		return filePath.startsWith(this.serverUrl);
	}

	@Override
	public boolean isReadOnly() {
		return this.readOnly;
	}

	private void checkWritable() {
		if (this.readOnly)
			throw new RuntimeException("HttpFileStore : This store '" + this.storeName + "' is read-only");
	}

	// ---------------------------------------------------------------------
	// HTTP
	// ---------------------------------------------------------------------

	/**
	 * Makes the URL of a file: the path under the server URL, percent-encoded.
	 */
	private URL toUrl(String fileName) throws IOException {
		if (!acceptsFile(fileName))
			throw new IllegalArgumentException("HttpFileStore : Invalid filename '" + fileName + "'");
		StringBuilder url = new StringBuilder(this.serverUrl);
		byte[] path = fileName.substring(this.serverUrl.length()).getBytes(StandardCharsets.UTF_8);
		for (byte b : path) {
			int c = b & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~/!$&'()*+,;=:@".indexOf(c) >= 0)
				url.append((char) c);
			else
				url.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
		}
		return new URL(url.toString());
	}

	/**
	 * Opens a request; it is sent when its status or content is asked.
	 */
	private HttpURLConnection open(String method, String fileName) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) toUrl(fileName).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setRequestMethod(method);
		return connection;
	}

	private static boolean isSuccess(int status) {
		return status >= 200 && status < 300;
	}

	/**
	 * Throws a FileNotFoundException for a missing file, an IOException for another failure.
	 */
	private static void checkStatus(HttpURLConnection connection, String fileName) throws IOException {
		int status = connection.getResponseCode();
		if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_GONE)
			throw new FileNotFoundException("HttpFileStore : File '" + fileName + "' not found");
		if (!isSuccess(status))
			throw new IOException("HttpFileStore : Got HTTP status " + status + " for '" + fileName + "'");
	}

	/**
	 * Sends a HEAD request of a file.
	 * @return the answered connection, or null if there is no such file.
	 */
	private HttpURLConnection head(String fileName) {
		if (fileName.endsWith("/"))
			return null;
		try {
			HttpURLConnection connection = open("HEAD", fileName);
			// A directory answers after a redirect to its URL with a "/" at the end.
			if (isSuccess(connection.getResponseCode()) && !connection.getURL().getPath().endsWith("/"))
				return connection;
			connection.disconnect();
		} catch (IOException e) {
			Message.printError("HttpFileStore", e, "Error while asking for file '" + fileName + "'");
		}
		return null;
	}

	/**
	 * Sends a file with a PUT request, and closes the stream.
	 * @param length the length of the data, or -1 if not known.
	 */
	private void put(String fileName, InputStream data, long length) throws IOException {
		HttpURLConnection connection = open("PUT", fileName);
		connection.setDoOutput(true);
		if (length >= 0)
			connection.setFixedLengthStreamingMode(length);
		else
			connection.setChunkedStreamingMode(64 * 1024);
		try (InputStream in = data; OutputStream out = connection.getOutputStream()) {
			in.transferTo(out);
		}
		checkStatus(connection, fileName);
		connection.disconnect();
		Message.print("HttpFileStore", "Written file '" + fileName + "'");
	}

	// ---------------------------------------------------------------------
	// Listing
	// ---------------------------------------------------------------------

	/**
	 * Lists the direct children of a directory from the links of its page, sorted; directories
	 * end in "/".
	 */
	private String[] list(String directoryName, boolean filesOnly) {
		String directory = directoryName.endsWith("/") ? directoryName : directoryName + "/";
		try {
			HttpURLConnection connection = open("GET", directory);
			int status = connection.getResponseCode();
			if (!isSuccess(status)) {
				if (status != HttpURLConnection.HTTP_NOT_FOUND)
					Message.printWarning("HttpFileStore", "Got HTTP status " + status + " when listing '" + directory + "'");
				connection.disconnect();
				return new String[0];
			}
			String page;
			try (InputStream in = connection.getInputStream()) {
				page = new String(in.readAllBytes(), getCharset(connection.getContentType()));
			}
			// Links are taken relative to the URL that answered, after any redirect.
			URI base = connection.getURL().toURI();
			String baseText = base.toString();
			if (!baseText.endsWith("/")) baseText = baseText + "/";
			TreeSet<String> names = new TreeSet<String>();
			Matcher matcher = LINK.matcher(page);
			while (matcher.find()) {
				String link = (matcher.group(1) != null) ? matcher.group(1) : (matcher.group(2) != null) ? matcher.group(2) : matcher.group(3);
				int end = link.length();
				if (link.indexOf('?') >= 0) end = Math.min(end, link.indexOf('?'));
				if (link.indexOf('#') >= 0) end = Math.min(end, link.indexOf('#'));
				link = link.substring(0, end).replace("&amp;", "&").replace(" ", "%20");
				if (link.length() == 0) continue;
				String target;
				try {
					target = base.resolve(new URI(link)).toString();
				} catch (Exception e) {
					continue;
				}
				// Only the children of the directory itself count: no parent, no deeper path, no other server.
				if (!target.startsWith(baseText)) continue;
				String child = target.substring(baseText.length());
				int slash = child.indexOf('/');
				if (child.length() == 0 || (slash >= 0 && slash != child.length() - 1)) continue;
				if (filesOnly && slash >= 0) continue;
				names.add(directory + URLDecoder.decode(child.replace("+", "%2B"), StandardCharsets.UTF_8));
			}
			return names.toArray(new String[0]);
		} catch (Exception e) {
			Message.printError("HttpFileStore", e, "Error while listing '" + directory + "'");
			return new String[0];
		}
	}

	/**
	 * Gets the charset of a content type, UTF-8 if none.
	 */
	private static Charset getCharset(String contentType) {
		if (contentType != null) {
			int i = contentType.toLowerCase().indexOf("charset=");
			if (i >= 0) {
				try {
					return Charset.forName(contentType.substring(i + 8).replace("\"", "").split(";")[0].trim());
				} catch (IllegalArgumentException e) {
					// Unknown charset: UTF-8 below.
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	@Override
	public String[] listFiles(String filePath) {
		return list(filePath, true);
	}

	@Override
	public String[] listChildren(String filePath) {
		return list(filePath, false);
	}

	// ---------------------------------------------------------------------
	// Files
	// ---------------------------------------------------------------------

	@Override
	public boolean fileExists(String fileName) {
		HttpURLConnection connection = head(fileName);
		if (connection == null) return false;
		connection.disconnect();
		return true;
	}

	/**
	 * Gets the length of a file from its Content-Length; -1 if there is no such file.
	 */
	@Override
	public long getFileLength(String fileName) {
		HttpURLConnection connection = head(fileName);
		if (connection == null) return -1L;
		long length = connection.getContentLengthLong();
		connection.disconnect();
		if (length >= 0) return length;
		// No length in the answer: count the content.
		try (InputStream in = openInputStream(fileName)) {
			return in.transferTo(OutputStream.nullOutputStream());
		} catch (IOException e) {
			Message.printError("HttpFileStore", e, "Error while reading file '" + fileName + "'");
			return -1L;
		}
	}

	/**
	 * Gets the time of the last change of a file from its Last-Modified; 0 if the server does not
	 * tell it, -1 if there is no such file.
	 */
	@Override
	public long getFileLastModified(String fileName) {
		HttpURLConnection connection = head(fileName);
		if (connection == null) return -1L;
		long time = connection.getLastModified();
		connection.disconnect();
		return time;
	}

	/**
	 * Sets the length of a file, cutting it or adding zero bytes.
	 */
	@Override
	public void setFileLength(String fileName, long length) throws Exception {
		checkWritable();
		if (length < 0 || length > Integer.MAX_VALUE)
			throw new IllegalArgumentException("HttpFileStore : Invalid length " + length + " of file '" + fileName + "'");
		byte[] data = fileExists(fileName) ? readFile(fileName) : new byte[0];
		writeFile(fileName, Arrays.copyOf(data, (int) length));
	}

	/**
	 * Copies a file on the server; the destination may not exist yet.
	 * @return false if the source does not exist.
	 */
	@Override
	public boolean copyFile(String fileSource, String fileDestination) throws Exception {
		checkWritable();
		if (fileExists(fileDestination))
			throw new IOException("HttpFileStore : File '" + fileDestination + "' already exists");
		if (!fileExists(fileSource)) return false;
		put(fileDestination, openInputStream(fileSource), -1);
		return true;
	}

	/**
	 * Deletes a file.
	 * @return false if there is no such file.
	 */
	@Override
	public boolean deleteFile(String fileName) throws Exception {
		checkWritable();
		HttpURLConnection connection = open("DELETE", fileName);
		int status = connection.getResponseCode();
		connection.disconnect();
		if (status == HttpURLConnection.HTTP_NOT_FOUND) return false;
		if (!isSuccess(status))
			throw new IOException("HttpFileStore : Got HTTP status " + status + " when deleting '" + fileName + "'");
		Message.print("HttpFileStore", "Deleted file '" + fileName + "'");
		return true;
	}

	/**
	 * Renames a file by copying it and deleting the source, replacing an existing target. A
	 * target without a directory is put beside the source.
	 * @return false if the source does not exist.
	 */
	@Override
	public boolean renameFile(String sourceFileName, String targetFileName) throws Exception {
		checkWritable();
		if (!acceptsFile(targetFileName) && targetFileName.indexOf('/') < 0)
			targetFileName = sourceFileName.substring(0, sourceFileName.lastIndexOf('/') + 1) + targetFileName;
		if (!fileExists(sourceFileName)) return false;
		put(targetFileName, openInputStream(sourceFileName), -1);
		deleteFile(sourceFileName);
		return true;
	}

	@Override
	public byte[] readFile(String fileName) throws Exception {
		try (InputStream in = openInputStream(fileName)) {
			return in.readAllBytes();
		}
	}

	/**
	 * Reads a part of a file with a Range request; a server that sends the whole file instead is
	 * read from the offset.
	 */
	@Override
	public byte[] readFilePart(String fileName, long offset, int length) throws Exception {
		if (offset < 0 || length < 0)
			throw new IllegalArgumentException("HttpFileStore : Invalid part (" + offset + "," + length + ") of file '" + fileName + "'");
		if (length == 0) return new byte[0];
		HttpURLConnection connection = open("GET", fileName);
		connection.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + length - 1));
		// A range that starts at or after the end of the file.
		if (connection.getResponseCode() == 416) {
			connection.disconnect();
			return new byte[0];
		}
		checkStatus(connection, fileName);
		try (InputStream in = connection.getInputStream()) {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				long skipped = 0;
				while (skipped < offset) {
					long n = in.skip(offset - skipped);
					if (n <= 0) {
						if (in.read() < 0) return new byte[0];
						n = 1;
					}
					skipped += n;
				}
			}
			return in.readNBytes(length);
		}
	}

	@Override
	public void writeFile(String fileName, byte[] buffer) throws Exception {
		checkWritable();
		put(fileName, new ByteArrayInputStream(buffer), buffer.length);
	}

	@Override
	public void writeFileStream(String fileName, InputStream stream, boolean temporal) throws Exception {
		checkWritable();
		put(fileName, stream, -1);
	}

	@Override
	public boolean canModifyFile(String fileName) {
		return !this.readOnly;
	}

	/**
	 * Modifies a file by reading it, changing the bytes and writing it back.
	 */
	@Override
	public void modifyFile(String fileName, long position, byte[] buffer, int bufferOffset, int length) throws Exception {
		checkWritable();
		byte[] data = fileExists(fileName) ? readFile(fileName) : new byte[0];
		long end = position + length;
		if (end > Integer.MAX_VALUE)
			throw new IllegalArgumentException("HttpFileStore : Invalid position " + position + " in file '" + fileName + "'");
		if (end > data.length) data = Arrays.copyOf(data, (int) end);
		System.arraycopy(buffer, bufferOffset, data, (int) position, length);
		writeFile(fileName, data);
	}

	@Override
	public InputStream openInputStream(String fileName) throws IOException {
		HttpURLConnection connection = open("GET", fileName);
		checkStatus(connection, fileName);
		return connection.getInputStream();
	}

	/**
	 * Opens a stream that sends the file with a PUT request while it is written; the request
	 * ends when the stream is closed.
	 */
	@Override
	public OutputStream openOutputStream(String fileName) throws Exception {
		checkWritable();
		HttpURLConnection connection = open("PUT", fileName);
		connection.setDoOutput(true);
		connection.setChunkedStreamingMode(64 * 1024);
		return new FilterOutputStream(connection.getOutputStream()) {
			private boolean closed = false;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				if (closed) return;
				closed = true;
				super.close();
				checkStatus(connection, fileName);
				connection.disconnect();
				Message.print("HttpFileStore", "Written file '" + fileName + "'");
			}
		};
	}

	@Override
	public BufferedReader readTextFile(String fileName) throws Exception {
		return new BufferedReader(new InputStreamReader(openInputStream(fileName), StandardCharsets.UTF_8));
	}

	@Override
	public BufferedWriter writeTextFile(String fileName) throws Exception {
		return new BufferedWriter(new OutputStreamWriter(openOutputStream(fileName), StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------------
	// Stores of the configuration
	// ---------------------------------------------------------------------

	/**
	 * Creates the stores of the files "http.store.NAME.ini" in "&lt;SYSTEMPATH&gt;/config" and adds
	 * them to the file system. A store that fails is logged and skipped.
	 */
	public static void createStores() {
		synchronized (createdStores) {
			if (storesCreated) return;
			storesCreated = true;
		}
		String[] fileNames = Files.listFiles(new File(Settings.replaceMetaMappings("<SYSTEMPATH>/config")), "*.ini", false);
		for (String fileName : fileNames) {
			String name = new File(fileName).getName();
			if (!name.startsWith("http.store.")) continue;
			name = Files.trimExtension(name.substring(11));
			if (name.length() == 0) continue;
			try {
				HttpFileStore store = new HttpFileStore(name, null);
				FileSystem.addStore(store);
				synchronized (createdStores) {
					createdStores.add(store);
				}
			} catch (Exception e) {
				Message.printError("HttpFileStore", e, "Error while creating file store '" + fileName + "'");
			}
		}
	}

	/**
	 * Removes the stores made by {@link #createStores()} from the file system.
	 */
	public static void removeStores() {
		synchronized (createdStores) {
			for (HttpFileStore store : createdStores) {
				FileSystem.removeStore(store);
				store.close();
			}
			createdStores.clear();
			storesCreated = false;
		}
	}
}
