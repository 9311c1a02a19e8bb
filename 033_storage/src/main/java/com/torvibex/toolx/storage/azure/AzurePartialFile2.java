package com.torvibex.toolx.storage.azure;

/**
 * Azure partial file for several threads: the parts may be written at the same time and in any
 * order; joinParts() commits them in part order once all are written.
 */
final class AzurePartialFile2 extends AzurePartialFile {

	AzurePartialFile2(AzureCloudFileStore fileStore, String fileName, long fileSize, int partSize, int partCount) throws Exception {
		super(fileStore, fileName, fileSize, partSize, partCount, false);
	}
}
