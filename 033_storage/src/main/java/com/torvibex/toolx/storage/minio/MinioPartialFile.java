package com.torvibex.toolx.storage.minio;

import com.torvibex.tool.io.PartialFile;
import com.torvibex.tool.message.Message;

import io.minio.CreateMultipartUploadResponse;
import io.minio.ListMultipartUploadsResponse;
import io.minio.ListPartsResponse;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.UploadPartResponse;
import io.minio.messages.Part;
import io.minio.messages.Upload;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Minio partial file, to write a file with multiple parts.
 * - writePart() to send the part data to the server.
 * - joinParts() to join all uploaded parts.
 */
final class MinioPartialFile extends PartialFile {

  private MinioCloudFileStore fileStore;
  private String objectKey;
  private String uploadId; // Upload ID of the multipart upload for Minio
  private ArrayList<PartETag> parts;

  // Minio minimum part size (5MB).
  private static final int MIN_PART_SIZE = 5*1024*1024;

  // Maximum of file size.
  static long getMaxFileSize() { return (long)MIN_PART_SIZE * 1000000l; }

  // Get the file part size given the file size.
  static int calculatePartSize(long size) {
    // The limit is 5MB x 1,000,000 = 5,242,880,000,000 bytes. Checking it first caps the loop at a
    // 500MB part size, so the int part size never overflows.
    if (size > getMaxFileSize()) throw new RuntimeException("MinioPartialFile : File size "+size+" exceeds the maximum size "+getMaxFileSize());
    // Start with 5MB part, and 10K parts.
    int partSize = MIN_PART_SIZE;
    // While the number of parts is higher than 10K we add 5MB size part.
    while ((long)partSize*10000l < size) {
      // The part size grows in 5MB steps until 10,000 parts cover the file. For example, a
      // 64,424,509,440 byte file exceeds 5MB x 10,000 (52,428,800,000), so the part size becomes
      // 10MB.
      partSize += MIN_PART_SIZE;
    }
    return partSize;
  }

  private static String findUploadId (MinioCloudFileStore fileStore, String objectKey) throws Exception {

    // An upload is reused only when its object name equals the key exactly. Null means none
    // exists, so writePart will start a new upload.
    final ListMultipartUploadsResponse r = fileStore.getClient().listMultipartUploadsAsync2(fileStore.getBucketName(), null, null, null, null, null, objectKey, null, null,  null).get();
    if (r != null) {
      // Find an upload with the file key.
      for (final Upload m : r.result().uploads()) {
        final String k = m.objectName();
        if (k != null && k.equals(objectKey)) {
          return m.uploadId(); // Found the file upload.
        }
      }
    }
    return null;
  }

  private static ArrayList<PartETag> listUploadedParts (MinioCloudFileStore fileStore, String objectKey, String uploadId) throws Exception {

    final ArrayList<PartETag> parts = new ArrayList<PartETag>();

    final ListPartsResponse r = fileStore.getClient().listPartsAsync2(fileStore.getBucketName(), null, objectKey, null, null, uploadId, null, null).get();

    // Parts are kept in server order. verifyParts and getLastPartIndex require that order to be
    // ascending by part number.
    if (r != null) {
      for (final Part m : r.result().partList()) {
        parts.add(new PartETag(m.partNumber(), m.etag()));
      }
    }
    return parts;
  }

  private static void verifyParts (String fileName, ArrayList<PartETag> parts, long fileSize, int partSize) {

    // Check all parts have numbers from 1 to x without holes.
    int fileNumParts = getFilePartCount(fileSize, partSize);
    // Fewer parts than the file needs is allowed, because an interrupted upload resumes from them.
    // More is rejected.
    if (parts.size() > fileNumParts) throw new RuntimeException("MinioPartialFile : Expected "+fileNumParts+" parts, not "+parts.size()+" for file size "+fileSize+" and part size "+partSize);
    for (int i = 0; i < parts.size(); i++) {
      int partNumber = parts.get(i).getPartNumber();
      int partIndex = partNumber -1;
      // Part numbers are 1-based and must match list positions with no gap or duplicate, so the
      // last entry is always the last uploaded part.
      if (partIndex != i) throw new RuntimeException("MinioPartialFile : Expected part index "+i+", not "+partIndex+" for part number '"+partNumber+"' of file '"+fileName+"'");
    }
  }

  MinioPartialFile(MinioCloudFileStore fileStore, String fileName, long fileSize, int partSize, int partCount) throws Exception {

    // Get the file size + part size + number of parts.
    super(fileName, fileSize, partSize, partCount);

    // Server, object key (full path) and status.
    this.fileStore = fileStore;
    this.objectKey = fileStore.toObjectName(fileName);

    Message.print("MinioPartialFile", "Creating partial file '"+this.objectKey+"' size "+fileSize+" ("+partCount+" parts of size "+partSize+")");

    // Get the upload ID from Minio, and if there is one list the parts.
    this.uploadId = findUploadId(fileStore, this.objectKey);
    // An unfinished upload for the same key is resumed with its uploaded parts instead of starting
    // over.
    if (this.uploadId != null) {
      this.parts = listUploadedParts (fileStore, this.objectKey, this.uploadId);
      if (this.uploadId != null) Message.print("MinioPartialFile", "Found existing upload with "+this.parts.size()+" parts");
      verifyParts(fileName, this.parts, fileSize, partSize); // Exception if not valid parts.
    } else {
      this.parts = new ArrayList<PartETag>();
    }
  }

  @Override
  public final boolean isComplete() throws Exception {

    // Upload Id not set means no complete part.
    if (this.uploadId == null) {
      // Without an upload ID this returns false, even if an object already exists under the key.
      return false;
    }

    // Else, compare file real size with expected size.
    try {
      final StatObjectArgs args = StatObjectArgs.builder().bucket(this.fileStore.getBucketName()).object(this.objectKey).build();
      final StatObjectResponse r = this.fileStore.getClient().statObject(args).get();

      if (r == null) return false;

      // Only an object of exactly the expected size counts as complete.
      if (r.size() == this.fileSize) return true; // Complete.

    } catch (Exception e) {
      // Stat errors are logged and reported as incomplete instead of thrown.
      Message.printError("MinioPartialFile", e, "Got error when getting stats of file '"+this.objectKey+"'");
    }
    return false;
  }

  @Override
  public final int getLastPartIndex() throws Exception {

    if (this.parts.size() == 0) {
      // With nothing uploaded the next expected part index is 0.
      return -1;
    }

    return this.parts.get(this.parts.size()-1).getPartNumber()-1;
  }

  @Override
  public final void writePart(int partIndex, long offset, byte[] partData) throws Exception {

    // Check parameters.

    int expectedPartSize = getFilePartSize(fileSize, partSize, partIndex);
    // Both checks run before any request, so a wrong size or an out-of-order part leaves the
    // upload untouched. Parts must be written strictly in sequence.
    if (expectedPartSize != partData.length) throw new RuntimeException("MinioPartialFile : Expected part size "+expectedPartSize+", not "+partData.length+" for file '"+this.fileName+"'");

    int expectedNextPart = getLastPartIndex() + 1;
    if (expectedNextPart != partIndex) throw new RuntimeException("MinioPartialFile : Expected part "+expectedNextPart+", not "+partIndex+" for file '"+this.fileName+"'");


    // Ok to write.

    // First part?
    if (this.uploadId == null) {

      // The upload is created on the first part only. Any previously listed parts do not belong to
      // the new upload ID.
      final CreateMultipartUploadResponse r = this.fileStore.getClient().createMultipartUploadAsync2(this.fileStore.getBucketName(), null, this.objectKey, null, null).get();
      this.uploadId = r.result().uploadId();
      this.parts.clear();

    }

    // Minio parts start at 1.
    int partNumber = partIndex +1;

    // Upload the part and record it on the parts list.
    UploadPartResponse r = this.fileStore.getClient().uploadPartAsync2(this.fileStore.getBucketName(), null, this.objectKey, partData, partData.length, this.uploadId, partNumber, null, null).get();
    // The etag is needed later to complete the upload.
    this.parts.add(new PartETag(partNumber, r.etag()));

    // Evict the file on the file store so next time we get stats we get fresh data.
    this.fileStore.evictFile(this.objectKey);

  }

  @Override
  public final void joinParts() throws Exception {

    // Check that all parts are ready.

    if (this.parts.size() != this.partCount) throw new RuntimeException("MinioPartialFile : Expected "+this.partCount+" parts, not "+this.parts.size());

    // Check all parts have numbers from 1 to x without holes.
    verifyParts(this.fileName, this.parts, this.fileSize, this.partSize); // Exception if not valid parts.

    // Create the array of parts. They should be in order.
    final Part[] partsArray = new Part[this.partCount];
    // Array order follows the list, which verifyParts has checked runs 1..partCount.
    for (int i = 0; i < this.partCount; i++) {
      final PartETag part = this.parts.get(i);
      partsArray[i] = new Part(part.getPartNumber(), part.getEtag());
    }

    // All is good, we have all the parts.
    Message.print("MinioPartialFile", "Joining "+this.partCount+" parts");
    this.fileStore.getClient().completeMultipartUploadAsync2(this.fileStore.getBucketName(), null, this.objectKey, this.uploadId, partsArray, null, null).get();
    Message.print("MinioPartialFile", "Joined all parts of file '"+this.objectKey+"'");

    // Evict the file on the file store so next time we get stats we get fresh data.
    this.fileStore.evictFile(this.objectKey);

    // Check that the file is finally complete.
    if (isComplete()) {
      Message.print("MinioPartialFile", "The file is complete");
    } else {
      // A size mismatch after joining is only logged, and the caller gets no exception.
      Message.printWarning("MinioPartialFile", "The file is not complete");
    }
  }

  @Override
  public final void writeWhole(byte[] data) throws Exception {
    // A single put without multipart. Any pending upload ID and parts stay as they are.
    this.fileStore.getClient().putObjectAsync2(fileStore.getBucketName(), null, this.objectKey, data, data.length, null, null).get();
    Message.print("MinioPartialFile", "Written whole file '"+this.objectKey+"' size "+data.length);
    // Evict the file on the file store so next time we get stats we get fresh data.
    this.fileStore.evictFile(this.objectKey);
  }

  public final boolean getDirectUploadProperties(Properties properties) throws Exception {
    // Direct upload is not offered, and the properties are left unchanged.
    return false;
  }
}
