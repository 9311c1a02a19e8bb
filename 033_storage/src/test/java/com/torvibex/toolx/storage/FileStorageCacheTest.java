package com.torvibex.toolx.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The block cache of the cloud stores: parts across blocks, the end of the file, and a file
 * written anew.
 */
class FileStorageCacheTest {

	private final HashMap<String, byte[]> files = new HashMap<String, byte[]>();
	private int reads = 0;

	/** A store of the files in the map, counting its reads. */
	private final CacheContentProvider store = new CacheContentProvider() {
		public String[] listFilesNonCached(String directoryName) {
			return files.keySet().toArray(new String[0]);
		}

		public String[] listChildrenNonCached(String directoryName) {
			return listFilesNonCached(directoryName);
		}

		public boolean fileExistsNonCached(String fileName) {
			return files.containsKey(fileName);
		}

		public long getFileLengthNonCached(String fileName) {
			return files.containsKey(fileName) ? files.get(fileName).length : 0;
		}

		public long getFileLastModifiedNonCached(String fileName) {
			return 0;
		}

		public byte[] readFileNonCached(String fileName, long fileOffset, int contentLength) {
			reads++;
			return Arrays.copyOfRange(files.get(fileName), (int) fileOffset, (int) fileOffset + contentLength);
		}
	};

	@Test
	void readsPartsThroughBlocks() throws Exception {
		byte[] content = new byte[3000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i % 251);
		files.put("s:/f.bin", content);
		Properties configuration = new Properties();
		configuration.setProperty("cache.block.size", "1");
		FileStorageCache cache = new FileStorageCache("s", store, configuration);

		// Blocks 0 to 2 of 1024 bytes, read in one request.
		assertArrayEquals(Arrays.copyOfRange(content, 1000, 2100), cache.readFile("s:/f.bin", 1000, 1100));
		assertEquals(1, reads);
		// Cut at the end of the file, from the cached last block.
		assertArrayEquals(Arrays.copyOfRange(content, 2900, 3000), cache.readFile("s:/f.bin", 2900, 500));
		assertEquals(1, reads);
		assertEquals(0, cache.readFile("s:/f.bin", 3000, 10).length);

		// A file written anew is read again once purged.
		files.put("s:/f.bin", new byte[] { 7, 7 });
		cache.purgeFile("s:/f.bin");
		assertArrayEquals(new byte[] { 7, 7 }, cache.readFile("s:/f.bin", 0, 10));
		assertEquals(2, reads);
	}
}
