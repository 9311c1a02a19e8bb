package com.torvibex.toolx.storage.amazon;

import com.torvibex.tool.io.PartialFile;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListMultipartUploadsRequest;
import software.amazon.awssdk.services.s3.model.ListPartsRequest;
import software.amazon.awssdk.services.s3.model.MultipartUpload;
import software.amazon.awssdk.services.s3.model.Part;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.services.s3.model.UploadPartResponse;

/**
 * Amazon S3 partial file, to write a file as a multipart upload.
 * - writePart() sends the parts in order; an unfinished upload of the same key is continued.
 * - joinParts() completes the upload.
 */
final class AmazonPartialFile extends PartialFile {

    // S3 limits: parts of at least 5 MB (but the last), at most 10000 parts, objects up to 5 TB.
    private static final int MIN_PART_SIZE = 5 * 1024 * 1024;
    private static final int MAX_PARTS = 10000;
    private static final long MAX_OBJECT_SIZE = 5L * 1024 * 1024 * 1024 * 1024;

    private final AmazonCloudFileStore fileStore;
    private final String objectKey;
    private String uploadId;
    private final ArrayList<CompletedPart> parts;

    /**
     * Gets the largest size of an object.
     */
    static long getMaximumObjectSize() {
        return MAX_OBJECT_SIZE;
    }

    /**
     * Gets the part size for a file: 5 MB, grown in steps of 5 MB until 10000 parts hold the file.
     */
    static int getFilePartSize(long fileLength) {
        if (fileLength > MAX_OBJECT_SIZE)
            throw new RuntimeException("AmazonPartialFile : File size " + fileLength + " exceeds the maximum size " + MAX_OBJECT_SIZE);
        long partSize = MIN_PART_SIZE;
        while (partSize * MAX_PARTS < fileLength) partSize += MIN_PART_SIZE;
        return (int) partSize;
    }

    AmazonPartialFile(AmazonCloudFileStore fileStore, String fileName, long fileSize, int partSize, int partCount) throws Exception {

        super(fileName, fileSize, partSize, partCount);

        this.fileStore = fileStore;
        this.objectKey = fileStore.stripPrefix(fileName);

        Message.print("AmazonPartialFile", "Creating partial file '" + this.objectKey + "' size " + fileSize + " (" + partCount + " parts of size " + partSize + ")");

        // continue an unfinished upload of the same key, with the parts it has
        this.parts = new ArrayList<CompletedPart>();
        this.uploadId = findUploadId();
        if (this.uploadId != null) {
            listUploadedParts();
            Message.print("AmazonPartialFile", "Found existing upload with " + this.parts.size() + " parts");
        }
    }

    /**
     * Finds the id of an unfinished upload of the object, or null.
     */
    private String findUploadId() {
        ListMultipartUploadsRequest request = ListMultipartUploadsRequest.builder().bucket(this.fileStore.getBucketName()).prefix(this.objectKey).build();
        for (MultipartUpload upload : this.fileStore.getClient().listMultipartUploadsPaginator(request).uploads()) {
            // the listing matches by prefix, so only the exact key counts
            if (this.objectKey.equals(upload.key())) return upload.uploadId();
        }
        return null;
    }

    /**
     * Lists the uploaded parts, which must run from part 1 without holes and have the sizes of this file.
     */
    private void listUploadedParts() {
        ListPartsRequest request = ListPartsRequest.builder().bucket(this.fileStore.getBucketName()).key(this.objectKey).uploadId(this.uploadId).build();
        for (Part part : this.fileStore.getClient().listPartsPaginator(request).parts()) {
            int partIndex = part.partNumber() - 1;
            if (partIndex != this.parts.size())
                throw new RuntimeException("AmazonPartialFile : Expected part index " + this.parts.size() + ", not " + partIndex + " for file '" + this.fileName + "'");
            int expectedSize = getFilePartSize(this.fileSize, this.partSize, partIndex);
            if (part.size() == null || part.size().longValue() != expectedSize)
                throw new RuntimeException("AmazonPartialFile : Expected part size " + expectedSize + ", not " + part.size() + " for part " + partIndex + " of file '" + this.fileName + "'");
            this.parts.add(CompletedPart.builder().partNumber(part.partNumber()).eTag(part.eTag()).build());
        }
        if (this.parts.size() > this.partCount)
            throw new RuntimeException("AmazonPartialFile : Expected " + this.partCount + " parts, not " + this.parts.size() + " for file '" + this.fileName + "'");
    }

    @Override
    public boolean isComplete() throws Exception {

        // the object is complete when it exists with the size of the file
        try {
            HeadObjectResponse head = this.fileStore.getClient().headObject(HeadObjectRequest.builder().bucket(this.fileStore.getBucketName()).key(this.objectKey).build());
            return head.contentLength() != null && head.contentLength().longValue() == this.fileSize;
        } catch (Exception e) {
            Message.printError("AmazonPartialFile", e, "Got error when getting stats of file '" + this.objectKey + "'");
        }
        return false;
    }

    @Override
    public int getLastPartIndex() throws Exception {
        return this.parts.size() - 1;
    }

    @Override
    public void writePart(int partIndex, long offset, byte[] partData) throws Exception {

        // check the part
        int expectedPartSize = getFilePartSize(this.fileSize, this.partSize, partIndex);
        if (expectedPartSize != partData.length)
            throw new RuntimeException("AmazonPartialFile : Expected part size " + expectedPartSize + ", not " + partData.length + " for file '" + this.fileName + "'");

        int expectedNextPart = getLastPartIndex() + 1;
        if (expectedNextPart != partIndex)
            throw new RuntimeException("AmazonPartialFile : Expected part " + expectedNextPart + ", not " + partIndex + " for file '" + this.fileName + "'");

        // start the upload with the first part
        if (this.uploadId == null) {
            CreateMultipartUploadRequest request = CreateMultipartUploadRequest.builder().bucket(this.fileStore.getBucketName()).key(this.objectKey).build();
            this.uploadId = this.fileStore.getClient().createMultipartUpload(request).uploadId();
            this.parts.clear();
        }

        // S3 parts start at 1; the etag is needed to complete the upload
        int partNumber = partIndex + 1;
        UploadPartRequest request = UploadPartRequest.builder().bucket(this.fileStore.getBucketName()).key(this.objectKey)
                .uploadId(this.uploadId).partNumber(partNumber).contentLength((long) partData.length).build();
        UploadPartResponse response = this.fileStore.getClient().uploadPart(request, RequestBody.fromBytes(partData));
        this.parts.add(CompletedPart.builder().partNumber(partNumber).eTag(response.eTag()).build());

        this.fileStore.evictFile(this.objectKey);
    }

    @Override
    public void joinParts() throws Exception {

        if (this.parts.size() != this.partCount)
            throw new RuntimeException("AmazonPartialFile : Expected " + this.partCount + " parts, not " + this.parts.size());

        Message.print("AmazonPartialFile", "Joining " + this.partCount + " parts");
        CompleteMultipartUploadRequest request = CompleteMultipartUploadRequest.builder().bucket(this.fileStore.getBucketName()).key(this.objectKey)
                .uploadId(this.uploadId).multipartUpload(CompletedMultipartUpload.builder().parts(this.parts).build()).build();
        this.fileStore.getClient().completeMultipartUpload(request);
        Message.print("AmazonPartialFile", "Joined all parts of file '" + this.objectKey + "'");

        this.fileStore.evictFile(this.objectKey);

        if (isComplete()) Message.print("AmazonPartialFile", "The file is complete");
        else Message.printWarning("AmazonPartialFile", "The file is not complete");
    }

    @Override
    public void writeWhole(byte[] data) throws Exception {

        // a single put, without parts
        PutObjectRequest request = PutObjectRequest.builder().bucket(this.fileStore.getBucketName()).key(this.objectKey).contentLength((long) data.length).build();
        this.fileStore.getClient().putObject(request, RequestBody.fromBytes(data));
        Message.print("AmazonPartialFile", "Written whole file '" + this.objectKey + "' size " + data.length);

        this.fileStore.evictFile(this.objectKey);
    }
}
