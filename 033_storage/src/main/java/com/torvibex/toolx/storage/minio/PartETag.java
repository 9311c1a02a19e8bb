/*
 * Immutable pair of a multipart upload part's number and the ETag the server returned for it.
 */
package com.torvibex.toolx.storage.minio;

/**
 * Part Etag.
 */
class PartETag {

  /**
   * One-based, so part index is this number minus one.
   */
  private int partNumber;
  private String etag;

  PartETag(int partNumber, String etag) {
    this.partNumber = partNumber;
    this.etag = etag;
  }

  final int getPartNumber() {
    return this.partNumber;
  }

  final String getEtag() {
    return this.etag;
  }
}
