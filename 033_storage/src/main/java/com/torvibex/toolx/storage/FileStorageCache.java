package com.torvibex.toolx.storage;

import com.torvibex.tool.Times;
import com.torvibex.tool.cache.ExpireCache;
import com.torvibex.tool.io.FilePart;
import com.torvibex.tool.message.Message;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A memory cache in front of a cloud file store. It keeps the answers about files (existence,
 * length, time of change, listings) for a while, and the file contents in blocks, dropping the
 * least recently used blocks above its memory size.
 * <p>
 * Configuration of the store: "cache.expire" (seconds an answer or block is kept, default 300),
 * "cache.block.size" (KB, default 256) and "cache.memory.size" (MB of blocks, default 64).
 */
public final class FileStorageCache {
	/** The number of parts read at the same time by {@link #readFileParts}. */
	private static final int THREADS = 8;
	/** The largest number of bytes read from the store in one request. */
	private static final int MAX_READ = 64 * 1024 * 1024;
	/** Separates the file name from the block index in a block key. */
	private static final char KEY_SEPARATOR = '\n';

	private final String storeName;
	private final CacheContentProvider provider;
	private final int blockSize;
	private final long memorySize;
	private final double expireTime;

	private final ExpireCache<String, Boolean> existsCache;
	private final ExpireCache<String, Long> lengthCache;
	private final ExpireCache<String, Long> lastModifiedCache;
	private final ExpireCache<String, String[]> filesCache;
	private final ExpireCache<String, String[]> childrenCache;

	/** The cached blocks, least recently used first; also the lock of the blocks. */
	private final LinkedHashMap<String, Block> blocks = new LinkedHashMap<String, Block>(64, 0.75f, true);
	/** The number of bytes in the cached blocks. */
	private long memoryUsed;

	/**
	 * A block of a file and the time it was read.
	 */
	private static final class Block {
		final byte[] data;
		final double time;

		Block(byte[] data, double time) {
			this.data = data;
			this.time = time;
		}
	}

	/**
	 * Creates the cache of a store.
	 * @param storeName the name of the store, for the log.
	 * @param provider the store, which answers what is not cached.
	 * @param configuration the configuration of the store.
	 */
	public FileStorageCache(String storeName, CacheContentProvider provider, Properties configuration) {
		this.storeName = storeName;
		this.provider = provider;
		this.expireTime = getNumber(configuration, "cache.expire", 300);
		this.blockSize = (int) Math.max(1, getNumber(configuration, "cache.block.size", 256) * 1024);
		this.memorySize = (long) (getNumber(configuration, "cache.memory.size", 64) * 1024 * 1024);
		this.existsCache = new ExpireCache<String, Boolean>(expireTime);
		this.lengthCache = new ExpireCache<String, Long>(expireTime);
		this.lastModifiedCache = new ExpireCache<String, Long>(expireTime);
		this.filesCache = new ExpireCache<String, String[]>(expireTime);
		this.childrenCache = new ExpireCache<String, String[]>(expireTime);
		Message.print("FileStorageCache", "Created cache of store '" + storeName + "' (blocks of " + blockSize + " bytes, " + memorySize + " bytes of memory, kept " + expireTime + " s)");
	}

	/**
	 * Gets a positive number from the configuration, or the default.
	 */
	private static double getNumber(Properties configuration, String key, double defaultValue) {
		String text = (configuration == null) ? null : configuration.getProperty(key);
		if (text == null || text.trim().length() == 0)
			return defaultValue;
		try {
			double value = Double.parseDouble(text.trim());
			if (value > 0)
				return value;
		} catch (NumberFormatException e) {
			// Logged below.
		}
		Message.printWarning("FileStorageCache", "Invalid value '" + text + "' of '" + key + "', using " + defaultValue);
		return defaultValue;
	}

	/**
	 * Gets a cached answer that has not expired, or null.
	 */
	private static <V> V get(ExpireCache<String, V> cache, String key) {
		// get() answers expired lines until a scan, so scan first.
		cache.kick();
		return cache.get(key);
	}

	/**
	 * Lists the files under a directory.
	 */
	public String[] listFiles(String directoryName) {
		String[] files = get(filesCache, directoryName);
		if (files == null) {
			files = provider.listFilesNonCached(directoryName);
			filesCache.set(directoryName, files);
		}
		return files;
	}

	/**
	 * Lists the direct children of a directory.
	 */
	public String[] listChildren(String directoryName) {
		String[] children = get(childrenCache, directoryName);
		if (children == null) {
			children = provider.listChildrenNonCached(directoryName);
			childrenCache.set(directoryName, children);
		}
		return children;
	}

	/**
	 * Answers whether a file exists.
	 */
	public boolean fileExists(String fileName) {
		Boolean exists = get(existsCache, fileName);
		if (exists == null) {
			exists = Boolean.valueOf(provider.fileExistsNonCached(fileName));
			existsCache.set(fileName, exists);
		}
		return exists.booleanValue();
	}

	/**
	 * Gets the length of a file, as the store answers it.
	 */
	public long getFileLength(String fileName) {
		Long length = get(lengthCache, fileName);
		if (length == null) {
			length = Long.valueOf(provider.getFileLengthNonCached(fileName));
			lengthCache.set(fileName, length);
		}
		return length.longValue();
	}

	/**
	 * Gets the time of the last change of a file, as the store answers it.
	 */
	public long getFileLastModified(String fileName) {
		Long time = get(lastModifiedCache, fileName);
		if (time == null) {
			time = Long.valueOf(provider.getFileLastModifiedNonCached(fileName));
			lastModifiedCache.set(fileName, time);
		}
		return time.longValue();
	}

	/**
	 * Reads a part of a file through the block cache; less than the length where the file ends.
	 * Blocks that are not cached are read from the store, each run of them in one request.
	 */
	public byte[] readFile(String fileName, long fileOffset, int contentLength) throws Exception {
		if (fileOffset < 0)
			throw new IllegalArgumentException("FileStorageCache : Invalid fileOffset " + fileOffset);
		if (contentLength < 0)
			throw new IllegalArgumentException("FileStorageCache : Invalid contentLength " + contentLength);
		long fileLength = getFileLength(fileName);
		long end = Math.min(fileOffset + contentLength, fileLength);
		if (end <= fileOffset)
			return new byte[0];
		byte[] data = new byte[(int) (end - fileOffset)];
		long lastBlock = (end - 1) / blockSize;
		long maxRun = Math.max(1, MAX_READ / blockSize);
		long block = fileOffset / blockSize;
		while (block <= lastBlock) {
			byte[] cached = getBlock(fileName, block, fileLength);
			if (cached != null) {
				copyBlock(cached, block, data, fileOffset);
				block++;
				continue;
			}
			/* Read the run of missing blocks that starts here. */
			long runEnd = block;
			while (runEnd < lastBlock && runEnd - block + 1 < maxRun && getBlock(fileName, runEnd + 1, fileLength) == null)
				runEnd++;
			long runStart = block * blockSize;
			long runStop = Math.min((runEnd + 1) * blockSize, fileLength);
			byte[] run = provider.readFileNonCached(fileName, runStart, (int) (runStop - runStart));
			if (run == null)
				throw new FileNotFoundException("FileStorageCache : File '" + fileName + "' not found");
			if (run.length != runStop - runStart)
				throw new IOException("FileStorageCache : Expected " + (runStop - runStart) + " bytes, not " + run.length + " from file '" + fileName + "'");
			/* Cache the blocks of the run. */
			for (long b = block; b <= runEnd; b++) {
				int from = (int) ((b - block) * blockSize);
				byte[] blockData = Arrays.copyOfRange(run, from, Math.min(from + blockSize, run.length));
				putBlock(fileName, b, blockData);
				copyBlock(blockData, b, data, fileOffset);
			}
			block = runEnd + 1;
		}
		return data;
	}

	/**
	 * Copies the part of a block that falls in the data read from a file offset.
	 */
	private void copyBlock(byte[] blockData, long block, byte[] data, long dataOffset) {
		long blockStart = block * blockSize;
		long from = Math.max(blockStart, dataOffset);
		long to = Math.min(blockStart + blockData.length, dataOffset + data.length);
		if (to > from)
			System.arraycopy(blockData, (int) (from - blockStart), data, (int) (from - dataOffset), (int) (to - from));
	}

	private static String blockKey(String fileName, long block) {
		return fileName + KEY_SEPARATOR + block;
	}

	/**
	 * Gets a cached block that has not expired and is whole for the file length, or null.
	 */
	private byte[] getBlock(String fileName, long block, long fileLength) {
		String key = blockKey(fileName, block);
		synchronized (blocks) {
			Block cached = blocks.get(key);
			if (cached == null)
				return null;
			long expectedLength = Math.min(blockSize, fileLength - block * blockSize);
			if (Times.currentTime() - cached.time > expireTime || cached.data.length != expectedLength) {
				blocks.remove(key);
				memoryUsed -= cached.data.length;
				return null;
			}
			return cached.data;
		}
	}

	/**
	 * Caches a block, dropping the least recently used blocks above the memory size.
	 */
	private void putBlock(String fileName, long block, byte[] data) {
		synchronized (blocks) {
			Block old = blocks.put(blockKey(fileName, block), new Block(data, Times.currentTime()));
			if (old != null)
				memoryUsed -= old.data.length;
			memoryUsed += data.length;
			Iterator<Block> it = blocks.values().iterator();
			while (memoryUsed > memorySize && it.hasNext()) {
				memoryUsed -= it.next().data.length;
				it.remove();
			}
		}
	}

	/**
	 * Reads file parts through the cache, several at the same time.
	 * @return the given array, with the data of each part set.
	 * @throws Exception the first error of a part (after all reads ended).
	 */
	public FilePart[] readFileParts(FilePart[] parts) throws Exception {
		if (parts.length == 0)
			return parts;
		ExecutorService service = Executors.newFixedThreadPool(Math.min(THREADS, parts.length));
		try {
			ArrayList<Future<byte[]>> reads = new ArrayList<Future<byte[]>>();
			for (FilePart part : parts)
				reads.add(service.submit(() -> readFile(part.getFileName(), part.getOffset(), part.getLength())));
			Exception failure = null;
			for (int i = 0; i < parts.length; i++) {
				try {
					parts[i].setData(reads.get(i).get());
				} catch (ExecutionException e) {
					if (failure == null)
						failure = (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
				}
			}
			if (failure != null)
				throw failure;
			return parts;
		} finally {
			service.shutdown();
		}
	}

	/**
	 * Removes the keys that start with a prefix from a cache.
	 * @return the number removed.
	 */
	private static <V> int removeUnder(ExpireCache<String, V> cache, String prefix) {
		ArrayList<String> keys = new ArrayList<String>();
		cache.listKeys(keys);
		int count = 0;
		for (String key : keys) {
			if (key.startsWith(prefix)) {
				cache.remove(key);
				count++;
			}
		}
		return count;
	}

	/**
	 * Removes the listings of the directories that may hold a file or directory.
	 * @return the number removed.
	 */
	private static int removeListingsOf(ExpireCache<String, String[]> cache, String fileName) {
		ArrayList<String> keys = new ArrayList<String>();
		cache.listKeys(keys);
		int count = 0;
		for (String key : keys) {
			if (fileName.startsWith(key) && !fileName.equals(key)) {
				cache.remove(key);
				count++;
			}
		}
		return count;
	}

	/**
	 * Removes the blocks of the files whose names start with a prefix.
	 * @return the number removed.
	 */
	private int removeBlocks(String prefix, boolean wholeName) {
		int count = 0;
		synchronized (blocks) {
			Iterator<Map.Entry<String, Block>> it = blocks.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Block> e = it.next();
				String key = e.getKey();
				String fileName = key.substring(0, key.lastIndexOf(KEY_SEPARATOR));
				if (wholeName ? fileName.equals(prefix) : fileName.startsWith(prefix)) {
					memoryUsed -= e.getValue().data.length;
					it.remove();
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Forgets all about a file (after it was written or deleted), also the listings that may hold it.
	 */
	public void purgeFile(String fileName) {
		existsCache.remove(fileName);
		lengthCache.remove(fileName);
		lastModifiedCache.remove(fileName);
		removeBlocks(fileName, true);
		removeListingsOf(filesCache, fileName);
		removeListingsOf(childrenCache, fileName);
	}

	/**
	 * Forgets all about the files under a directory, and the listings of the directory and its parents.
	 * @return the number of items removed.
	 */
	public int purgeDirectory(String directoryName) {
		int count = removeUnder(existsCache, directoryName);
		count += removeUnder(lengthCache, directoryName);
		count += removeUnder(lastModifiedCache, directoryName);
		count += removeUnder(filesCache, directoryName);
		count += removeUnder(childrenCache, directoryName);
		count += removeListingsOf(filesCache, directoryName);
		count += removeListingsOf(childrenCache, directoryName);
		count += removeBlocks(directoryName, false);
		return count;
	}

	/**
	 * Forgets everything.
	 */
	public void clear() {
		existsCache.clear();
		lengthCache.clear();
		lastModifiedCache.clear();
		filesCache.clear();
		childrenCache.clear();
		synchronized (blocks) {
			blocks.clear();
			memoryUsed = 0;
		}
	}

	/**
	 * Closes the cache, freeing its memory.
	 */
	public void close() {
		clear();
		Message.print("FileStorageCache", "Closed cache of store '" + storeName + "'");
	}
}
