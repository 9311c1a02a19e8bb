package com.torvibex.orbit.system.dataset.descriptor.coordinate;

import com.torvibex.tool.promise.APromise;

/**
 * Reads the CRS stored in the descriptor of a resource.
 */
public final class ResourceCRS {

    /**
     * Reads the CRS of a resource.
     * @param resourcePath Path of the resource, or of its '.ord' descriptor
     * @return CRS code, or null if the resource has no descriptor or no CRS in it
     * @throws Exception If the descriptor cannot be read
     */
    public static String getResourceCRS(String resourcePath) throws Exception {
        return DataSetCRS.getResourceCRS(resourcePath);
    }

    /**
     * Reads the CRS of a resource; the promise is settled before it is returned, with the CRS
     * (possibly null) or with the error met while reading.
     * @param resourcePath Path of the resource, or of its '.ord' descriptor
     * @return Promise of the CRS code
     */
    public static APromise<String> getResourceCRSAsync(String resourcePath) {
        APromise<String> promise = new APromise<String>();
        try {
            promise.resolve(getResourceCRS(resourcePath));
        } catch (Exception e) {
            promise.reject(e);
        }
        return promise;
    }

    private ResourceCRS() {
    }
}
