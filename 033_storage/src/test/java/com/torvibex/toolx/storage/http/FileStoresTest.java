/*
 * Runs one scenario of writes, listings, reads, deletes and missing-file checks against two
 * stores: first directly on a temporary directory, then through an http store that the store
 * factory builds and that is registered with FileSystem. For the http case, an in-process
 * HttpServer maps request paths under /files/ onto that same directory. It answers PUT, DELETE,
 * directory listings as pages of links, and GET or HEAD with one byte range. The store is removed
 * and the server stopped in finally, so both are released even when an assertion fails.
 */
package com.torvibex.toolx.storage.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torvibex.tool.io.FileStore;
import com.torvibex.tool.io.FileStoreFactory;
import com.torvibex.tool.io.FileSystem;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The local file store and the http file store list, read and write files through the file
 * system; the http one talks to a small server on a free localhost port.
 */
class FileStoresTest {

	@TempDir
	Path root;

	@Test
	void localStoreListsReadsAndWrites() throws Exception {
		// The scenario expects exactly one child directory named sub; with the two written files,
		// the directory then has three children.
		Files.createDirectories(root.resolve("sub"));
		listReadWrite(root.toString());
	}

	@Test
	void httpStoreListsReadsAndWrites() throws Exception {
		HttpServer server = startServer(root);
		FileStore store = null;
		try {
			// The store comes from its factory, as a configuration names it.
			new HttpExtension();
			Properties configuration = new Properties();
			configuration.setProperty("type", "http");
			// The server bound port 0, so the real port is read back from its address; the /files
			// path matches the server's context.
			configuration.setProperty("url", "http://localhost:" + server.getAddress().getPort() + "/files");
			configuration.setProperty("readonly", "false");
			store = FileStoreFactory.create("web", configuration);
			FileSystem.addStore(store);

			// Paths through the http store are its name prefix followed by a path under the served
			// folder, so data maps to root/data on disk.
			String dir = store.getFileNamePrefix() + "data";
			Files.createDirectories(root.resolve("data/sub"));
			listReadWrite(dir);
			// The file written through the store must appear on disk under the served folder,
			// which shows that the PUT reached the server.
			assertTrue(Files.exists(root.resolve("data/c.txt")));
		} finally {
			// store stays null when creation fails, so only a registered store is removed; stop(0)
			// waits no time for open exchanges.
			if (store != null) FileSystem.removeStore(store);
			server.stop(0);
		}
	}

	/**
	 * Writes, lists, reads and deletes files in a directory that has an empty "sub" directory.
	 */
	private static void listReadWrite(String dir) throws Exception {
		String a = dir + "/a.txt";
		String c = dir + "/c.txt";
		String missing = dir + "/missing.txt";
		FileSystem.writeFile(a, "hello world".getBytes(StandardCharsets.UTF_8));
		try (BufferedWriter writer = FileSystem.writeTextFile(c)) {
			writer.write("line 1\nline 2\n");
		}

		// Listing files gives just the two files in this order, without sub; the children add sub,
		// which is checked only by prefix.
		assertArrayEquals(new String[] { a, c }, FileSystem.listFiles(dir));
		String[] children = FileSystem.listChildren(dir);
		assertEquals(3, children.length);
		assertTrue(children[2].startsWith(dir + "/sub"));

		assertEquals(11, FileSystem.getFileLength(a));
		// "hello world" is 11 bytes, so reading from offset 6 for up to 100 bytes yields only the
		// 5 remaining bytes, "world".
		assertArrayEquals("world".getBytes(StandardCharsets.UTF_8), FileSystem.readFilePart(a, 6, 100));
		assertEquals(List.of("line 1", "line 2"), FileSystem.readWholeTextFile(c));

		assertTrue(FileSystem.deleteFile(a));
		assertFalse(FileSystem.fileExists(a));
		assertArrayEquals(new String[] { c }, FileSystem.listFiles(dir));

		// A missing file.
		assertEquals(-1L, FileSystem.getFileLength(missing));
		// Reading a missing file throws instead of returning empty data; over http, the server
		// answers 404 for such a path.
		assertThrows(FileNotFoundException.class, () -> FileSystem.readFile(missing));
	}

	/**
	 * Serves the files under a folder at "/files/": GET (with ranges) and HEAD, a page of links
	 * for a directory, PUT and DELETE.
	 */
	private static HttpServer startServer(Path folder) throws IOException {
		// Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/files/", exchange -> {
			try {
				// substring(7) drops the leading "/files/", so for example /files/data/a.txt
				// resolves to folder/data/a.txt.
				serve(exchange, folder.resolve(exchange.getRequestURI().getPath().substring(7)));
			} finally {
				// Closing in finally ends each exchange even when serve throws.
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	/**
	 * Picks the answer by method first, then by what the path is on disk: PUT and DELETE act
	 * whatever the path is, then a directory gives a link page, anything but a regular file gives
	 * 404, and a file gives its bytes.
	 */
	private static void serve(HttpExchange exchange, Path path) throws IOException {
		String method = exchange.getRequestMethod();
		if (method.equals("PUT")) {
			try (InputStream in = exchange.getRequestBody()) {
				Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
			}
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(201, -1);
		} else if (method.equals("DELETE")) {
			exchange.sendResponseHeaders(Files.deleteIfExists(path) ? 204 : 404, -1);
		} else if (Files.isDirectory(path)) {
			StringBuilder page = new StringBuilder("<html><body><a href=\"../\">Parent</a>\n");
			try (Stream<Path> list = Files.list(path)) {
				// Links carry the sorted entry names, with a trailing slash marking directories;
				// the link text is always x.
				list.sorted().forEach(p -> page.append("<a href=\"").append(p.getFileName()).append(Files.isDirectory(p) ? "/" : "").append("\">x</a>\n"));
			}
			send(exchange, 200, page.toString().getBytes(StandardCharsets.UTF_8));
		} else if (!Files.isRegularFile(path)) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] data = Files.readAllBytes(path);
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (range == null) {
				send(exchange, 200, data);
				return;
			}
			// Only the form bytes=from-to is handled; substring(6) drops "bytes=". For example,
			// bytes=6-105 on 11 bytes gives from 6 and to min(106, 11) = 11, so 5 bytes are sent
			// with status 206.
			String[] bounds = range.substring(6).split("-");
			int from = Integer.parseInt(bounds[0]);
			int to = Math.min(Integer.parseInt(bounds[1]) + 1, data.length);
			// A start at or past the end gets 416 with no body.
			if (from >= data.length) exchange.sendResponseHeaders(416, -1);
			else send(exchange, 206, Arrays.copyOfRange(data, from, to));
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
		if (exchange.getRequestMethod().equals("HEAD")) {
			// HEAD announces the length the body would have, set by hand because a length of -1
			// sends no body.
			exchange.getResponseHeaders().set("Content-Length", "" + data.length);
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
