/*
 * Exposes the MinIO asynchronous client's low-level S3 request methods as public methods, so that
 * callers can drive multipart uploads and paged listings directly. Each public method hands its
 * arguments unchanged to the inherited method of the same name and returns that method's future.
 * The wrapper has no state of its own, so every call runs on the wrapped client's settings. A
 * multipart upload follows a fixed order: create it, upload its parts, then complete it.
 */
package com.torvibex.toolx.storage.minio;

import com.google.common.collect.Multimap;

import io.minio.CreateMultipartUploadResponse;
import io.minio.ListMultipartUploadsResponse;
import io.minio.ListObjectsV2Response;
import io.minio.ListPartsResponse;
import io.minio.MinioAsyncClient;
import io.minio.ObjectWriteResponse;
import io.minio.UploadPartResponse;
import io.minio.messages.Part;

import java.util.concurrent.CompletableFuture;

public class MinioAsyncClient2 extends MinioAsyncClient {

    /**
     * Takes its settings from a client that has already been built, by passing it to the
     * superclass constructor, so this wrapper needs no builder of its own.
     */
    public MinioAsyncClient2(MinioAsyncClient client) {
        super(client);
    }

    //=========================================================================================================================================================
    // The methods in MinioAsyncClient are protected and have not been exposed
    //=========================================================================================================================================================

    public CompletableFuture<ListMultipartUploadsResponse> listMultipartUploadsAsync2(String bucketName, String region, String delimiter, String keyMarker,
                                                                                      String prefix, Integer maxUploads, String uploadIdMarker,
                                                                                      String encodingType, Multimap<String, String> extraHeaders,
                                                                                      Multimap<String, String> extraQueryParams) throws Exception {

        // Each call returns one page of in-progress uploads; to get the next page, pass the key
        // marker and upload ID marker at which the previous page ended.
        return super.listMultipartUploadsAsync(bucketName, region, delimiter, keyMarker, prefix, maxUploads, uploadIdMarker,
                                               encodingType, extraHeaders, extraQueryParams);
    }

    public CompletableFuture<ListPartsResponse> listPartsAsync2(String bucketName, String region, String objectName,
                                                                Integer maxParts, Integer partNumberMarker, String uploadId,
                                                                Multimap<String, String> extraHeaders, Multimap<String, String> extraQueryParams) throws Exception {
        // Lists the parts already stored for one upload ID; partNumberMarker starts the page after
        // that part number, and maxParts caps the page size.
        return super.listPartsAsync(bucketName, region, objectName, maxParts, partNumberMarker, uploadId, extraHeaders, extraQueryParams);
    }

    public CompletableFuture<CreateMultipartUploadResponse> createMultipartUploadAsync2(String bucketName, String region,
                                                                                        String objectName, Multimap<String, String> headers,
                                                                                        Multimap<String, String> extraQueryParams) throws Exception {

        // The response carries the upload ID that every later part upload, part listing and
        // completion call for this object must pass.
        return super.createMultipartUploadAsync(bucketName, region, objectName, headers, extraQueryParams);
    }

    public CompletableFuture<UploadPartResponse> uploadPartAsync2(String bucketName, String region, String objectName, Object data, long length,
                                                                  String uploadId, int partNumber, Multimap<String, String> extraHeaders,
                                                                  Multimap<String, String> extraQueryParams) throws Exception {

        // The part number sets where this part falls in the final object, and length gives how
        // many bytes of data are sent in this one request.
        return super.uploadPartAsync(bucketName, region, objectName, data, length, uploadId, partNumber, extraHeaders, extraQueryParams);
    }
    public CompletableFuture<ObjectWriteResponse> completeMultipartUploadAsync2(String bucketName, String region, String objectName, String uploadId,
                                                                                Part[] parts, Multimap<String, String> extraHeaders,
                                                                                Multimap<String, String> extraQueryParams) throws Exception {

        // The parts array pairs each uploaded part number with the ETag returned for it, and the
        // object is assembled from those parts.
        return super.completeMultipartUploadAsync(bucketName, region, objectName, uploadId, parts, extraHeaders, extraQueryParams);
    }

    public CompletableFuture<ObjectWriteResponse> putObjectAsync2(String bucketName, String region, String objectName, Object data, long objectSize,
                                                                Multimap<String, String> headerMap, Multimap<String, String> queryParamMap) throws Exception {

        // Sends the whole object of objectSize bytes in a single request, with no upload ID.
        return super.putObjectAsync(bucketName, region, objectName, data, objectSize, headerMap, queryParamMap);
    }


    public CompletableFuture<ListObjectsV2Response> listObjectsV2Async2(String bucketName, String region, String delimiter, String startAfter, String encodingType,
                                                                        Integer maxKeys, String prefix, String continuationToken, boolean fetchOwner,
                                                                        boolean includeUserMetadata, Multimap<String, String> extraHeaders,
                                                                        Multimap<String, String> extraQueryParams) throws Exception {

        // The file store pages through the bucket by first passing a null continuation token, then
        // each response's next continuation token, until a response returns none.
        return super.listObjectsV2Async(bucketName, region, delimiter, startAfter, encodingType, maxKeys, prefix, continuationToken,
                                        fetchOwner, includeUserMetadata, extraHeaders, extraQueryParams);
    }

}
