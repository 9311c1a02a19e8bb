package com.torvibex.tool.io;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Reads many file parts from a file store at the same time.
 */
public final class FastFilePartsReader {
	/**
	 * The number of parts read at the same time when no executor is given.
	 */
	private static final int THREADS = 8;

	private final FileStore fileStore;
	private final String fileNamePrefix;
	private final ExecutorService executor;

	/**
	 * Constructor.
	 * @param fileStore the store to read from.
	 * @param fileNamePrefix put before the file name of each part ("" for none).
	 * @param executor runs the reads; null means a pool of its own for each {@link #read}.
	 */
	public FastFilePartsReader(FileStore fileStore, String fileNamePrefix, ExecutorService executor) {
		this.fileStore = fileStore;
		this.fileNamePrefix = (fileNamePrefix == null) ? "" : fileNamePrefix;
		this.executor = executor;
	}

	/**
	 * Reads the parts, setting the data of each.
	 * @return the given array.
	 * @throws Exception the first error of a part (after all reads ended).
	 */
	public FilePart[] read(FilePart[] parts) throws Exception {
		if (parts.length == 0) return parts;
		ExecutorService service = executor;
		if (service == null)
			service = Executors.newFixedThreadPool(Math.min(THREADS, parts.length));
		try {
			ArrayList<Future<byte[]>> reads = new ArrayList<Future<byte[]>>();
			for (FilePart part : parts)
				reads.add(service.submit(() -> fileStore.readFilePart(fileNamePrefix + part.getFileName(), part.getOffset(), part.getLength())));
			Exception failure = null;
			for (int i = 0; i < parts.length; i++) {
				try {
					parts[i].setData(reads.get(i).get());
				} catch (ExecutionException e) {
					if (failure == null)
						failure = (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
				}
			}
			if (failure != null) throw failure;
			return parts;
		} finally {
			if (service != executor) service.shutdown();
		}
	}
}
