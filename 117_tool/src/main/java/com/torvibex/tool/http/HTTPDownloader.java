/*
 * Wraps a URLDownloader to make one HTTP request and convert the response body into the form the
 * caller asks for. download copies defaultRequestHeaders, overlays the per-call headers, and sends
 * them with the body through URLDownloader into an in-memory buffer. It then copies the response
 * headers into the caller's Properties and decodes the buffer according to a RESPONSE_ value. The
 * two async variants run download on the calling thread and wrap its result with APromise.promise.
 * Settings for logging, timeouts and host checking go straight to the one wrapped downloader,
 * which every call on the same instance shares.
 */
package com.torvibex.tool.http;

import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.promise.APromise;
import com.torvibex.tool.stream.BufferOutputStream;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public final class HTTPDownloader
{
    // ==========================================================
    // Constants
    // ==========================================================

    public static final String METHOD_OPTIONS = "OPTIONS";

    public static final String METHOD_GET     = "GET";

    public static final String METHOD_HEAD    = "HEAD";

    public static final String METHOD_POST    = "POST";

    public static final String METHOD_PUT     = "PUT";

    public static final String METHOD_DELETE  = "DELETE";

    public static final String METHOD_TRACE   = "TRACE";

    public static final String METHOD_CONNECT = "CONNECT";

    public static final String METHOD_PATCH   = "PATCH";

    /**
     * These values select how download converts the body. A value not listed here behaves like
     * NONE and yields null.
     */
    public static final String RESPONSE_NONE  = "NONE";
    public static final String RESPONSE_BYTES = "BYTES";
    public static final String RESPONSE_TEXT  = "TEXT";
    public static final String RESPONSE_JSON  = "JSON";
    public static final String RESPONSE_JSON_2 = "JSON2";
    public static final String RESPONSE_XML   = "XML";

    // ==========================================================
    // Attributes
    // ==========================================================

    private URLDownloader downloader;

    /**
     * Returned as the live object by getDefaultRequestHeaders, so entries added there go with
     * every later download unless the per-call headers hold the same key.
     */
    private Properties    defaultRequestHeaders;

    // ==========================================================
    // Constructor
    // ==========================================================

    public HTTPDownloader()
    {
        downloader = new URLDownloader();
        defaultRequestHeaders = new Properties();
    }

    // ==========================================================
    // Public Methods
    // ==========================================================

    public final void setLog(final boolean log)
    {
        downloader.setLog(log);
    }

    public final void setTimeouts(final int connectTimeout, final int readTimeout)
    {
        downloader.setTimeouts(connectTimeout, readTimeout);
    }

    public final boolean getRelaxHostChecking()
    {
        return downloader.getRelaxHostChecking();
    }

    public final void setRelaxHostChecking(final boolean relaxHostChecking)
    {
        downloader.setRelaxHostChecking(relaxHostChecking);
    }

    public static String encodeJSON(final DataKey data)
    {
        return JSON.encode(data);
    }

    public final Properties getDefaultRequestHeaders()
    {
        return defaultRequestHeaders;
    }

    /**
     * requestHeaders must not be null, since stringPropertyNames is called on it. responseHeaders
     * and requestData may be null, and a null responseFormat is treated as BYTES.
     */
    public final Object download(
        final String      method,
        final String      url,
        final Properties  requestHeaders,
        final byte[]      requestData,
        final Properties  responseHeaders,
        String            responseFormat) throws Exception
    {
        TreeMap<String, String>       actualRequestHeaders;
        Set<String>                   distinctKeys;

        int dataLength;

        BufferOutputStream out;
        Map<String, List<String>> rawResult;

        Object result;

        // A TreeMap with String ordering compares names case-sensitively, so "Accept" and "accept"
        // stay separate entries.
        actualRequestHeaders = new TreeMap<>();

        // stringPropertyNames also returns keys from the Properties' default chain and skips
        // entries whose key or value is not a String.
        distinctKeys = defaultRequestHeaders.stringPropertyNames();

        for (var key : distinctKeys)
        {
            actualRequestHeaders.put(key, defaultRequestHeaders.getProperty(key));
        }

        // Put after the defaults, so a per-call header replaces a default with the same name.
        distinctKeys = requestHeaders.stringPropertyNames();

        for (var key : distinctKeys)
        {
            actualRequestHeaders.put(key, requestHeaders.getProperty(key));
        }

        // A null body is sent with length 0.
        dataLength = requestData == null ? 0 : requestData.length;

        out = new BufferOutputStream(1024);

        rawResult = downloader.download(method, url, actualRequestHeaders, requestData, dataLength, out);

        if (responseHeaders != null)
        {
            // A null header name is stored under "". getResponseCode later reads that entry, and
            // each header's list of values is joined with an empty separator by Strings.join.
            distinctKeys = rawResult.keySet();

            for (var key : distinctKeys)
            {
                responseHeaders.put(key == null ? "" : key, Strings.join(rawResult.get(key), ""));
            }
        }

        if (responseFormat == null)
        {
            responseFormat = RESPONSE_BYTES;
        }

        if (responseFormat.equals(RESPONSE_NONE))
        {
            result = null;
        }
        else if (responseFormat.equals(RESPONSE_BYTES))
        {
            result = out.cloneBuffer();
        }
        else if (responseFormat.equals(RESPONSE_TEXT))
        {
            // getBuffer may be longer than the data written, so only the first getSize bytes are
            // decoded as UTF-8. The JSON, JSON2 and XML branches below do the same.
            result = new String(out.getBuffer(), 0, out.getSize(), Strings.CHARSET_UTF8);
        }
        else if (responseFormat.equals(RESPONSE_JSON))
        {
            result = JSON.decode(new String(out.getBuffer(), 0, out.getSize(), Strings.CHARSET_UTF8));
        }
        else if (responseFormat.equals(RESPONSE_JSON_2))
        {
            // Same as JSON but calls decodeWithFlags with flag 1.
            result = JSON.decodeWithFlags(new String(out.getBuffer(), 0, out.getSize(), Strings.CHARSET_UTF8), 1);
        }
        else if (responseFormat.equals(RESPONSE_XML))
        {
            result = XMLDocuments.readDocumentNamespaceAware(new ByteArrayInputStream(out.getBuffer(), 0, out.getSize()));
        }
        else
        {
            // An unknown format discards the body that was already downloaded.
            result = null;
        }

        return result;
    }

    /**
     * Runs download before returning, so any exception is thrown here rather than carried in the
     * promise.
     */
    public final APromise<Object> downloadAsync(
            final String      method,
            final String      url,
            final Properties  requestHeaders,
            final byte[]      requestData,
            final Properties  responseHeaders,
            final String      responseFormat) throws Exception
    {
        Object result;

        result = download(method, url, requestHeaders, requestData, responseHeaders, responseFormat);

        return APromise.promise(result);
    }

    public final APromise<Object> downloadAsync2(
            final String      method,
            final String      url,
            final Properties  requestHeaders,
            final byte[]      requestData,
            final Properties  responseHeaders,
            final String      responseFormat)
    {
        Object result;

        try
        {
            result = download(method, url, requestHeaders, requestData, responseHeaders, responseFormat);

            return APromise.promise(result);
        }
        catch (Exception e)
        {
            // Checked exceptions from download are wrapped with the URL in the message, which lets
            // this variant omit a throws clause.
            throw new RuntimeException("HTTPDownloader : Error while downloading '" + url + "'", e);
        }

    }

    /**
     * Reads the "" entry that download fills from the null header name, so responseHeaders must be
     * a Properties that download has filled. A null argument throws NullPointerException.
     */
    public static int getResponseCode(final Properties responseHeaders)
    {
        return URLDownloader.getResponseCodeFromFirstLine(responseHeaders.getProperty(""));
    }
}
