/*
 * Sets a publisher twice and checks the API URL that Mapping3D builds from it each time.
 */
package com.torvibex.mapping3d.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The API URL of a publisher server.
 */
class Mapping3DTest {

    @Test
    void aPublisherWithoutPrefixDropsThePreviousPrefix() {
        Mapping3D.setPublisher("maps.example", "roads", 8443, "/geo/", true, 2);
        assertEquals("https://maps.example:8443/geo/api/2", Mapping3D.getApiUrl());
        // Only the prefix changes to null, so a URL still holding "/geo/" would mean the earlier
        // prefix had survived.
        Mapping3D.setPublisher("maps.example", "roads", 8443, null, true, 2);
        assertEquals("https://maps.example:8443/api/2", Mapping3D.getApiUrl());
    }
}
