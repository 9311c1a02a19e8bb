/*
 * Drives a RestRouter mounted at "/api" with a raw GET request built in memory and checks the raw
 * response text it writes. One test checks the status line when an operation's image response
 * cannot be written. The other checks the Content-Type chosen from the Accept header against the
 * router's supported types.
 */
package com.torvibex.orbitx.publisher.util.rest;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The REST router hands a request to the operation of its route and writes the operation's
 * response.
 */
class RestRouterTest {

    private static String answer(RestRouter router, String uri, String accept) throws Exception {
        // The request follows HTTP framing: CRLF line ends, and an empty line closing the header
        // block.
        InputStream in = new ByteArrayInputStream(("GET " + uri + " HTTP/1.1\r\nHost: localhost\r\nAccept: " + accept + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        RequestHeaderReader header = new RequestHeaderReader(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        router.processRequest(header, new HTTPQuery(uri), "", in, out);
        // Decoding with the same one-byte charset maps each response byte to one character, so the
        // status line and headers can be matched as text.
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    void aResponseThatCannotBeWrittenStillAnswers() throws Exception {
        RestRouter router = new RestRouter("/api");
        router.addGet("/tile", new RestOperation() {
            @Override
            public Response handleRequest(RequestHeaderReader header, HTTPQuery query, String[] parameters, InputStream input, OutputStream output) {
                // A 2x2 RGB image in the "webp" format; the test expects the router to answer 500
                // when writing this response fails.
                return new ImageResponse(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "webp", 80);
            }
        });

        String answer = answer(router, "/api/tile", "*/*");
        // The check is on the status line only, so the router must still write a full response
        // instead of throwing.
        assertTrue(answer.startsWith("HTTP/1.1 500"), answer);
    }

    @Test
    void aListedAcceptTypeIsServed() throws Exception {
        RestRouter router = new RestRouter("/api");
        router.setSupportedContentTypes(new String[] {"application/json", "application/xml"});
        router.addGet("/user", new RestOperation() {
            @Override
            public Response handleRequest(RequestHeaderReader header, HTTPQuery query, String[] parameters, InputStream input, OutputStream output) {
                return new DocumentResponse(new DataKey("user", "alice"), false);
            }
        });

        // text/html is not among the supported types, so application/xml is served even with its
        // lower q of 0.9.
        String answer = answer(router, "/api/user", "text/html, application/xml;q=0.9");
        assertTrue(answer.contains("Content-Type: application/xml"), answer);
    }
}
