package com.torvibex.toolx.storage.azure;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlockEntry;
import com.microsoft.azure.storage.blob.BlockListingFilter;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.torvibex.tool.io.PartialFile;
import com.torvibex.tool.message.Message;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;

/**
 * Azure partial file, to write a block blob in parts: each part is an uncommitted block, and
 * joinParts() commits the block list. Parts are written in order; the blocks of an unfinished
 * upload of the same blob are continued.
 */
class AzurePartialFile extends PartialFile {
	// Block blob limits: at most 50000 blocks of at most 100 MB.
	private static final int MAX_BLOCKS = 50000;
	private static final int MAX_BLOCK_SIZE = 100 * 1024 * 1024;
	private static final int BLOCK_SIZE_STEP = 4 * 1024 * 1024;

	protected final AzureCloudFileStore fileStore;
	protected final String blobName;
	private final CloudBlockBlob blob;
	private final boolean ordered;
	// The parts written; null until the blocks on the server are listed.
	private BitSet written;

	/**
	 * Gets the largest size of a block blob.
	 */
	static long getMaxSize() {
		return (long) MAX_BLOCKS * MAX_BLOCK_SIZE;
	}

	/**
	 * Gets the part size for a file: 4 MB, grown in steps of 4 MB until 50000 parts hold the file.
	 */
	static int getPartSize(long fileSize) {
		if (fileSize > getMaxSize()) {
			throw new RuntimeException("AzurePartialFile : File size " + fileSize + " exceeds the maximum size " + getMaxSize());
		}

		long partSize = BLOCK_SIZE_STEP;

		while (partSize * MAX_BLOCKS < fileSize) {
			partSize += BLOCK_SIZE_STEP;
		}

		return (int) partSize;
	}

	/**
	 * Gets the id of the block of a part; all ids of a blob have the same length.
	 */
	static String getBlockId(int partIndex) {
		return Base64.getEncoder().encodeToString(String.format("%08d", partIndex).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Gets the part index of a block id, or -1 if it is no id of {@link #getBlockId}.
	 */
	private static int getPartIndex(String blockId) {
		try {
			String text = new String(Base64.getDecoder().decode(blockId), StandardCharsets.US_ASCII);

			return (text.length() == 8) ? Integer.parseInt(text) : -1;
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}

	AzurePartialFile(AzureCloudFileStore fileStore, String fileName, long fileSize, int partSize, int partCount) throws Exception {
		this(fileStore, fileName, fileSize, partSize, partCount, true);
	}

	/**
	 * Constructor.
	 * @param ordered true if the parts must be written in order.
	 */
	protected AzurePartialFile(AzureCloudFileStore fileStore, String fileName, long fileSize, int partSize, int partCount, boolean ordered) throws Exception {
		super(fileName, fileSize, partSize, partCount);

		this.fileStore = fileStore;
		this.blobName = fileStore.toBlobName(fileName);
		this.blob = fileStore.getContainer().getBlockBlobReference(this.blobName);
		this.ordered = ordered;

		Message.print("AzurePartialFile", "Creating partial file '" + this.blobName + "' size " + fileSize + " (" + partCount + " parts of size " + partSize + ")");
	}

	/**
	 * Gets the parts written, listing the uncommitted blocks of the blob the first time.
	 */
	private synchronized BitSet getWritten() throws Exception {
		if (this.written != null) {
			return this.written;
		}

		BitSet parts = new BitSet(this.partCount);

		try {
			ArrayList<BlockEntry> blocks = this.blob.downloadBlockList(BlockListingFilter.UNCOMMITTED, null, null, null);

			// A block counts when it is a part of this file with the size of that part.
			for (BlockEntry block : blocks) {
				int partIndex = getPartIndex(block.getId());

				if (partIndex >= 0 && partIndex < this.partCount && block.getSize() == getFilePartSize(this.fileSize, this.partSize, partIndex)) {
					parts.set(partIndex);
				}
			}
		} catch (StorageException e) {
			// No blob and no blocks yet.
			if (e.getHttpStatusCode() != 404) {
				throw e;
			}
		}

		// In order, only the parts from the first one on without a hole are kept.
		if (this.ordered) {
			parts.clear(parts.nextClearBit(0), Math.max(this.partCount, parts.length()));
		}

		if (!parts.isEmpty()) {
			Message.print("AzurePartialFile", "Found existing upload with " + parts.cardinality() + " parts");
		}

		this.written = parts;

		return parts;
	}

	@Override
	public final boolean isComplete() throws Exception {
		// The blob is complete when it exists with the size of the file.
		try {
			this.blob.downloadAttributes();

			return this.blob.getProperties().getLength() == this.fileSize;
		} catch (StorageException e) {
			if (e.getHttpStatusCode() != 404) {
				Message.printError("AzurePartialFile", e, "Got error when getting stats of file '" + this.blobName + "'");
			}
		}

		return false;
	}

	/**
	 * Gets the index of the last part of the run of parts written from the first one on.
	 */
	@Override
	public final int getLastPartIndex() throws Exception {
		BitSet parts = getWritten();

		synchronized (this) {
			return parts.nextClearBit(0) - 1;
		}
	}

	@Override
	public final void writePart(int partIndex, long offset, byte[] partData) throws Exception {
		if (partIndex < 0 || partIndex >= this.partCount) {
			throw new RuntimeException("AzurePartialFile : Invalid part " + partIndex + " of " + this.partCount + " for file '" + this.fileName + "'");
		}

		int expectedPartSize = getFilePartSize(this.fileSize, this.partSize, partIndex);

		if (expectedPartSize != partData.length) {
			throw new RuntimeException("AzurePartialFile : Expected part size " + expectedPartSize + ", not " + partData.length + " for file '" + this.fileName + "'");
		}

		if (this.ordered) {
			int expectedNextPart = getLastPartIndex() + 1;

			if (expectedNextPart != partIndex) {
				throw new RuntimeException("AzurePartialFile : Expected part " + expectedNextPart + ", not " + partIndex + " for file '" + this.fileName + "'");
			}
		}

		BitSet parts = getWritten();

		// The upload runs outside the lock, so parts of several threads go at the same time.
		this.blob.uploadBlock(getBlockId(partIndex), new ByteArrayInputStream(partData), partData.length);

		synchronized (this) {
			parts.set(partIndex);
		}

		this.fileStore.purgeCachedFile(this.blobName);
	}

	@Override
	public final void joinParts() throws Exception {
		BitSet parts = getWritten();

		synchronized (this) {
			if (parts.cardinality() != this.partCount) {
				throw new RuntimeException("AzurePartialFile : Expected " + this.partCount + " parts, not " + parts.cardinality());
			}
		}

		// The blocks are committed in part order.
		ArrayList<BlockEntry> blocks = new ArrayList<BlockEntry>();

		for (int i = 0; i < this.partCount; i++) {
			blocks.add(new BlockEntry(getBlockId(i)));
		}

		Message.print("AzurePartialFile", "Joining " + this.partCount + " parts");

		this.blob.commitBlockList(blocks);

		Message.print("AzurePartialFile", "Joined all parts of file '" + this.blobName + "'");

		this.fileStore.purgeCachedFile(this.blobName);

		if (isComplete()) {
			Message.print("AzurePartialFile", "The file is complete");
		} else {
			Message.printWarning("AzurePartialFile", "The file is not complete");
		}
	}

	@Override
	public final void writeWhole(byte[] data) throws Exception {
		// A single upload, without parts.
		this.blob.uploadFromByteArray(data, 0, data.length);

		Message.print("AzurePartialFile", "Written whole file '" + this.blobName + "' size " + data.length);

		this.fileStore.purgeCachedFile(this.blobName);
	}
}
