package com.torvibex.mapping3d.model;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.resource.StorageSpace;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Stateless request helpers. Each call reports the HTTP code through the status argument, which
 * must not be null.
 */
public class Mapping3DOperations {

    public static User getUserInfo(String apiUrl, String accessToken, MInteger status) throws Exception {
        Message.print("Mapping3DOperations","Getting userinfo");
        
        DataKey response = Mapping3DOperations.fetch(        
            accessToken,
            apiUrl+"/userinfo",
            null,
            null,
            "GET",
            status            
        );

        // The user record is nested under "user" in the response.
        if (Mapping3D.isOK(status)) return User.fromDataKey(response.getChild("user"));
        return null;
    }

    /**
     * Get a list of storage spaces for the current user.
     * @param apiUrl
     * @param accessToken
     * @param user
     * @param status
     */
    public static StorageSpace[] listStorageSpaces(
        String apiUrl,
        String accessToken,
        User user,
        MInteger status
    ) throws Exception {
        String url = apiUrl+"/storage_space";
        // With a user, the listing is scoped to that user's organisation, so user.organisation
        // must then be set.
        if (user != null) {
            url = apiUrl+"/organisation/"+user.organisation.id+"/storage_space";
        }
        Message.print("Mapping3DOperations","Listing storage spaces");
        
        DataKey response = Mapping3DOperations.fetch(        
            accessToken,
            url,
            null,
            null,
            "GET",
            status            
        );

        if (Mapping3D.isOK(status)) return StorageSpace.fromDataKeyList(response.getChildren(""));
        return null;
    }

    /**
     * Get all resources matching the given criteria.
     *
     * @param apiUrl
     * @param accessToken
     * @param filter filter expression sent as the 'filter' query argument
     * @param expandMetadata
     * @param metadataFilter
     * @param status
     */
    public static Resource[] listResources(String apiUrl, String accessToken, String filter, boolean expandMetadata, String metadataFilter, MInteger status) throws Exception {

        Properties properties = new Properties();

        if (filter != null) properties.setProperty("filter",filter);
        // Example: metadataFilter "type=x" sends expand "resource_metadata(filter:type=x)".
        // Without expandMetadata, no expand is sent.
        if (expandMetadata && metadataFilter == null) {
            properties.setProperty("expand", "resource_metadata");
        }
        if (expandMetadata && metadataFilter != null) {
            properties.setProperty("expand", "resource_metadata(filter:"+metadataFilter+")");
        }
        Message.print("Mapping3DOperations","Listing resources");

        DataKey response = Mapping3DOperations.fetch(
            accessToken,
            apiUrl+"/resource",
            properties,
            null,
            "GET",
            status
        );

        if (Mapping3D.isOK(status)) return Resource.fromDataKeyList(response.getChildren(""));
        return null;
    }

    /**
     * Convenience method to make a symbol-only search.
     * @param apiUrl
     * @param accessToken
     * @param filter filter expression sent as the 'filter' query argument
     * @param expand
     * @param status
     */
    public static Resource[] listSymbols(String apiUrl, String accessToken, String filter, boolean expand, MInteger status) throws Exception {

        Properties properties = new Properties();
        if (filter != null) properties.setProperty("filter",filter);
        if (expand) {
            properties.setProperty("expand", "resource_metadata");
        }
        Message.print("Mapping3DOperations","Listing symbols");

        DataKey response = Mapping3DOperations.fetch(
            accessToken,
            apiUrl+"/symbol",
            properties,
            null,
            "GET",
            status
        );

        if (Mapping3D.isOK(status)) return Resource.fromDataKeyList(response.getChildren(""));
        return null;
    }

    /**
     * Fetch from URL.  When the request-in-post client flag is set, the request
     * is wrapped in a JSON envelope and sent with POST.
     * @param accessToken
     * @param url
     * @param properties
     * @param body
     * @param method
     * @param status
     */
    public static DataKey fetch(
        String accessToken,
        String url,
        Properties properties,
        DataKey body,
        String method,
        MInteger status
    ) throws Exception {

        // Flatten these into a single JSON body...
        String jsonText = null;
        boolean queryInBody = false;

        // With no access token, no envelope is built and no body is sent; only the query string
        // goes out.
        if (accessToken != null) {

            // In envelope mode, the token, body and method travel inside one JSON object, and the
            // request itself is always a POST.
            if (Mapping3D.getClientFlagRequestInPost()) {

                ArrayList<String> parts = new ArrayList<String>();
                parts.add("\"_http_envelope_\": true");
                parts.add("\"access_token\": \""+accessToken+"\"");
                if (body != null) {
                    parts.add("\"body\": "+JSON.encode(body));
                }
                if (method != null) {
                    parts.add("\"method\": \""+method+"\"");
                }
                // The query joins the envelope only when the query flag is also set; otherwise it
                // stays in the URL.
                if (properties != null && Mapping3D.getClientFlagQueryInPost()) {
                    parts.add("\"query\": "+JSON.encode(propertiesToDataKey(properties)));
                    queryInBody = true;
                }
                method = "POST";
                jsonText = "{ "+Strings.joinList(parts, ",")+" }";
            }
            else {
                // This adds access_token to the caller's Properties object, which still holds it
                // after the call.
                if (properties == null) properties = new Properties();
                properties.setProperty("access_token",accessToken);
                if (body != null) {
                    jsonText = JSON.encode(body);
                }
            }
        }

        // Checked before the query string is appended. All query arguments must come through
        // properties.
        if (url.indexOf("?") >= 0) throw new Error("A url may not contain '?'.  Use the queryArguments argument.");

        String queryString = "";
        // Skipped when the query already went in the envelope, so it is not sent twice.
        if (!queryInBody) queryString = buildQueryString(properties);
        url += queryString;

        // Set up the HTTP downloader...
        HTTPDownloader downloader = new HTTPDownloader();
        Properties requestHeaders = new Properties();
        Properties responseHeaders = new Properties();

        // Set up the contents constant...
        byte[] contents = null;
        if (jsonText != null) {
            // Keep the access token out of the log
            String logText = accessToken.isEmpty() ? jsonText : jsonText.replace(accessToken,"***");
            Message.print("Mapping3DOperations","Post content '"+logText+"'");
            contents = Strings.stringToBytes(jsonText,"UTF-8");
            requestHeaders.setProperty("Content-Type","application/json; charset=utf-8");
        }

        // Call the downloader to get the result...
        Object result = downloader.downloadAsync(
            method,
            url,
            requestHeaders,
            contents,
            responseHeaders,
            "JSON2"
        ).waitFor();

        // Record the status from the response headers...
        status.set(HTTPDownloader.getResponseCode(responseHeaders));
        // Status is set before checkForErrors, so after a 400 the code is still in status when the
        // exception is thrown.
        Message.print("Mapping3DOperations","Got response with code "+status.get());

        // Set the return value from the result...
        DataKey ret = (DataKey)result;

        // Handle errors...
        Mapping3D.checkForErrors(status, url);

        return ret;
    }

    /**
     * Private method to convert a Properties object to a DataKey object.
     * @param properties
     */
    private static DataKey propertiesToDataKey(Properties properties) {
        // Null and empty values are dropped, matching buildQueryString. Key order follows the
        // property-name set and is not fixed.
        DataKey body = new DataKey("","");
        if (properties != null) {
            for (String name : properties.stringPropertyNames()) {
                if (properties.getProperty(name) == null) continue;
                String value = properties.getProperty(name);
                if (Strings.getLength(value) <= 0) continue;
                body.addChild(new DataKey(name,value));
            }
        }
        return body;
    }

    /**
     * Private method to build the query string from the given properties.
     * @param properties
     */
    private static String buildQueryString(Properties properties) {
        // Values are URI-encoded but names are not. Example: filter "id=5" becomes
        // "?filter=id%3D5". Returns "" when no non-empty value remains.
        ArrayList<String> pairs = new ArrayList<String>();
        if (properties != null) {
            for (String name : properties.stringPropertyNames()) {
                if (properties.getProperty(name) == null) continue;
                String value = properties.getProperty(name);
                if (Strings.getLength(value) <= 0) continue;
                pairs.add(name+"="+Strings.encodeURIComponent(value));
            }
            if (pairs.size() > 0) {
                return "?"+Strings.joinList(pairs, "&");
            }
        }
        return "";
    }
}
