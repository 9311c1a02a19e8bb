package com.torvibex.toolx.storage.azure;

import com.microsoft.azure.storage.blob.BlobOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream to a block blob of an Azure store: the data is uploaded in blocks as it is
 * written, and the blob is committed when the stream is closed.
 */
final class AzureOutputStream extends OutputStream {

	private final AzureCloudFileStore fileStore;

	private final String blobName;

	private final BlobOutputStream out;

	AzureOutputStream(AzureCloudFileStore fileStore, String filename) throws Exception {
		this.fileStore = fileStore;
		this.blobName = fileStore.toBlobName(filename);
		this.out = fileStore.getContainer().getBlockBlobReference(this.blobName).openOutputStream();
	}

	@Override
	public final void write(int b) throws IOException {
		this.out.write(b);
	}

	@Override
	public final void write(byte[] buffer, int offset, int length) throws IOException {
		this.out.write(buffer, offset, length);
	}

	@Override
	public final void flush() throws IOException {
		this.out.flush();
	}

	@Override
	public final void close() throws IOException {
		this.out.close();

		// The blob has changed, so forget what was cached of it.
		this.fileStore.purgeCachedFile(this.blobName);
	}
}
