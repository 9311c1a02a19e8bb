/*
 * Holds process-wide static settings that choose where API requests go: one of three hosted
 * environments, or a publisher server configured by hand. It also wraps catalog REST calls around
 * Mapping3DOperations.fetch. setEnvironment or setPublisher should run before any request, because
 * they also set the two client flags that fetch reads to decide whether each request is wrapped in
 * a JSON POST envelope. Request methods build their URL from getApiUrl, or for three resource
 * lookups from a hybrid storage node. They pass a caller-owned MInteger that fetch fills with the
 * HTTP status. Most return parsed data only on success, and null or false otherwise.
 */
package com.torvibex.mapping3d.model;

import com.torvibex.mapping3d.account.BentleyIMSLogin;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.resource.StorageSpace;
import com.torvibex.mapping3d.model.user.Statistics;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.session.ServerNode;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Times;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Holds static values relevant to the Mapping 3D environment.
 */
public final class Mapping3D {
    /**
     * Defaults to "live", so getApiUrl works without a setter, but both client flags start false,
     * so requests stay unwrapped until setEnvironment or setPublisher runs.
     */
    private static String environment = "live";
    /**
     * The publisher fields are read only while environment is "publisher". Until setPublisher
     * runs, the name is null and the port 0, and string concatenation turns these into "null:0" in
     * built URLs.
     */
    private static String publisherName = null;
    private static int publisherPort = 0;
    /**
     * Stored without leading or trailing slashes, or as null when nothing is left, so the URL
     * builders can prepend exactly one "/".
     */
    private static String publisherPathPrefix = null;
    private static String publicationName = null;
    private static boolean publisherSecure = false;
    /**
     * Appended as the last path segment of the publisher API URL; version 3 gives a URL ending in
     * "/api/3".
     */
    private static int publisherAPIVersion = 2;
    /**
     * Read by Mapping3DOperations.fetch. When true and an access token is given, the request is
     * sent as POST with a JSON envelope holding the token, the real method and the body, instead
     * of putting the token in the query string.
     */
    private static boolean clientFlagRequestInPost = false;
    /**
     * Has an effect only together with the request flag. When both are true, the query properties
     * move from the URL into the envelope's "query" member.
     */
    private static boolean clientFlagQueryInPost = false;

    /** Timestamp format in GMT. */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = Times.setGMT(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    public static BentleyIMSLogin bentleyIMSLogin = null;

    /** Disallow construction. */
    private Mapping3D() {}

    public static String getEnvironment() { return environment; }

    /**
     * Accepts exactly four names. "dev", "test" and "live" turn both client flags on, and
     * "publisher" turns both off. Any other name, including a different letter case, throws and
     * leaves the environment and flags unchanged. A null argument fails in equals. Choosing
     * "publisher" here keeps any earlier publisher settings.
     */
    public static void setEnvironment(String newEnvironment) {
        if (newEnvironment.equals("dev")) {
            clientFlagRequestInPost = true;
            clientFlagQueryInPost = true;
            environment = newEnvironment;
            return;
        }
        else if (newEnvironment.equals("test")) {
            clientFlagRequestInPost = true;
            clientFlagQueryInPost = true;
            environment = newEnvironment;
            return;
        }
        else if (newEnvironment.equals("live")) {
            clientFlagRequestInPost = true;
            clientFlagQueryInPost = true;
            environment = newEnvironment;
            return;
        }
        else if (newEnvironment.equals("publisher")) {
            clientFlagRequestInPost = false;
            clientFlagQueryInPost = false;
            environment = newEnvironment;
            return;
        }

        // Otherwise throw error...
        throw new IllegalArgumentException("Mapping3D : Invalid 3dmapping cloud environment '"+newEnvironment+"'");
    }

    /**
     * Switches to publisher mode and replaces every publisher setting in one call. The flags are
     * forced off, so fetch sends the token as an "access_token" query parameter and the body as
     * plain JSON.
     */
    public static void setPublisher(
        String newPublisherName,
        String newPublicationName,
        int newPublisherPort,
        String newPublisherPathPrefix,
        boolean newPublisherSecure,
        int newPublisherAPIVersion
    ) {
        clientFlagRequestInPost = false;
        clientFlagQueryInPost = false;
        environment = "publisher";
        publisherName = newPublisherName;
        publicationName = newPublicationName;
        publisherPort = newPublisherPort;
        publisherSecure = newPublisherSecure;
        publisherAPIVersion = newPublisherAPIVersion;
        // Slashes are stripped from both ends: "/maps/v1/" becomes "maps/v1". A prefix that trims
        // to empty, such as "/", leaves publisherPathPrefix null, so no extra segment is added.
        String pathPrefix = null;
        // Cleared first so that a prefix from an earlier call does not survive when the new prefix
        // trims to empty.
        publisherPathPrefix = null;
        if ((
                (pathPrefix=Strings.rtrim(Strings.ltrim(newPublisherPathPrefix,'/'),'/')) != null
          ) && (
                Strings.getLength(pathPrefix) > 0
          )
        ) {
            publisherPathPrefix = Strings.rtrim(Strings.ltrim(pathPrefix,'/'),'/');
        }
    }

    /**
     * Overrides the flags chosen by setEnvironment or setPublisher. Call it after them, since both
     * overwrite the flags.
     */
    public static void setClientFlags(boolean flagRequestInPost, boolean flagQueryInPost) {
        clientFlagRequestInPost = flagRequestInPost;
        clientFlagQueryInPost = flagQueryInPost;
    }

    public static boolean getClientFlagRequestInPost() { return clientFlagRequestInPost; }

    public static boolean getClientFlagQueryInPost() { return clientFlagQueryInPost; }

    public static String getPublisherName() { return publisherName; }

    public static int getPublisherPort() { return publisherPort; }

    public static String getPublisherPathPrefix() { return publisherPathPrefix; }

    public static boolean getPublisherSecure() { return publisherSecure; }

    public static int getPublisherAPIVersion() { return publisherAPIVersion; }

    /**
     * The status helpers compare the code that fetch stored in the MInteger. Only the exact value
     * matches, so 204 counts as neither OK nor created.
     */
    public static boolean isOK(MInteger status) {
        boolean result = false;
        if (status.get() == 200) result = true;
        return result;
    }

    public static boolean isCreated(MInteger status) {
        boolean result = false;
        if (status.get() == 201) result = true;
        return result;
    }

    public static boolean isNoPermission(MInteger status) {
        boolean result = false;
        if (status.get() == 401) result = true;
        return result;
    }

    public static boolean isNotFound(MInteger status) {
        boolean result = false;
        if (status.get() == 404) result = true;
        return result;
    }

    /**
     * Only 400 becomes an exception. fetch calls this after recording the status, so other
     * failures such as 401, 404 or 500 reach callers only through the status and null or false
     * results.
     */
    public static void checkForErrors(MInteger status, String url) {
        if (status.get() == 400) {
            throw new RuntimeException("Mapping3D : Bad request error for URL '"+url+"'");
        }
    }

    /**
     * Get URL to the Mapping 3D cloud.
     * @return the api URL
     */
    public static String getApiUrl() {
        // The hosted environments always use API version 2, whatever publisherAPIVersion holds.
        if (environment.equals("dev")) return "https://dev-api.3dmapping.cloud/api/2";
        else if (environment.equals("test")) return "https://test-api.3dmapping.cloud/api/2";
        else if (environment.equals("live")) return "https://api.3dmapping.cloud/api/2";
        else if (environment.equals("publisher")) {
            String path = (publisherPathPrefix!=null) ? "/"+publisherPathPrefix : "";
            return (publisherSecure ? "https" : "http")+"://"+publisherName+":"+publisherPort+path+"/api/"+publisherAPIVersion;
        }
        // Reached only if environment holds a name none of the branches know; setEnvironment
        // rejects such names before storing them.
        throw new RuntimeException("Mapping3D : Invalid cloud environment '"+environment+"'");
    }

    /**
     * Get the WFS URL to a publication on a 3D mapping publisher server.
     */
    public static String getPublicationWFSUrl() {
        // Both publication URLs need publisher mode and a publication name. Only setPublisher sets
        // the name, so setEnvironment("publisher") alone leads to the second exception.
        if (!environment.equals("publisher")) {
            throw new RuntimeException("Publication WFS URL can only be provided in a publisher context.");
        }
        else if (publicationName == null) {
            throw new RuntimeException("Publication WFS URL cannot be provided: No publication name set.");
        }
        String path = (publisherPathPrefix!=null) ? "/"+publisherPathPrefix : "";
        return (publisherSecure ? "https" : "http")+"://"+publisherName+":"+publisherPort+path+"/publication/"+publicationName+"/wfs";
    }

    /**
     * Get the WFS-T URL to a publication on a 3D mapping publisher server.
     */
    public static String getPublicationWFSTUrl() {
        if (!environment.equals("publisher")) {
            throw new RuntimeException("Publication WFS URL can only be provided in a publisher context.");
        }
        else if (publicationName == null) {
            throw new RuntimeException("Publication WFS URL cannot be provided: No publication name set.");
        }
        String path = (publisherPathPrefix!=null) ? "/"+publisherPathPrefix : "";
        // Built exactly like the WFS URL except for the final "/wfst" segment.
        return (publisherSecure ? "https" : "http")+"://"+publisherName+":"+publisherPort+path+"/publication/"+publicationName+"/wfst";
    }

    /**
     * Get the URL to a 3D mapping resources page.
     */
    public static String getConsoleResourcesUrl() {
        // There is no console address for publisher mode, so that environment falls through to the
        // exception.
        if (environment.equals("dev")) return "https://dev.3dmapping.cloud/console/catalog/resources";
        else if (environment.equals("test")) return "https://test.3dmapping.cloud/console/catalog/resources";
        else if (environment.equals("live")) return "https://3dmapping.cloud/console/catalog/resources";
        throw new RuntimeException("Mapping3D : Invalid cloud environment '"+environment+"'");
    }

    public static User getUserInfo(String accessToken, MInteger status) throws Exception {
        return Mapping3DOperations.getUserInfo(getApiUrl(), accessToken, status);
    }

    public static Statistics getStatistics(
        String accessToken,
        Long organisationID,
        MInteger status) throws Exception {
        // The organisation id is written into the path as text. Any status other than 200 yields
        // null, while 400 already throws inside fetch.
        Message.print("Mapping3D","Getting statistics");
        DataKey response = Mapping3DOperations.fetch(
            accessToken,
            getApiUrl()+"/organisation/"+organisationID+"/statistics",
            null,
            null,
            "GET",
            status
        );
        if (isOK(status)) return Statistics.fromDataKey(response);
        return null;
    }

    /**
     * Get all symbol resources.
     * @param accessToken
     * @param filter
     * @param expand
     * @param status
     */
    public static Resource[] listSymbols(String accessToken, String filter, boolean expand, MInteger status) throws Exception {
        return Mapping3DOperations.listSymbols(getApiUrl(), accessToken, filter, expand, status);
    }

    /**
     * Get all resources matching the given criteria.
     *
     * @param accessToken
     * @param filter filter expression sent as the 'filter' query argument
     * @param expandMetadata
     * @param metadataFilter
     * @param status
     */
    public static Resource[] listResources(String accessToken, String filter, boolean expandMetadata, String metadataFilter, MInteger status) throws Exception {
        return Mapping3DOperations.listResources(getApiUrl(), accessToken, filter, expandMetadata, metadataFilter, status);
    }

    /**
     * Get a list of storage spaces for the current user.
     * @param accessToken
     * @param user
     * @param status
     */
    public static StorageSpace[] listStorageSpaces(
        String accessToken,
        User user,
        MInteger status
    ) throws Exception {
        return Mapping3DOperations.listStorageSpaces(getApiUrl(), accessToken, user, status);
    }

    /**
     * Get a particular storage space for the current user.
     * @param accessToken
     * @param id
     * @param user
     * @param status
     */
    public static StorageSpace getStorageSpace(
        String accessToken,
        Long id,
        User user,
        MInteger status
    ) throws Exception {
        // Fetches the whole storage-space list and searches it locally. A listing that did not
        // return 200 gives null before the loop would touch the null array.
        StorageSpace[] spaces = listStorageSpaces(accessToken, user, status);
        if (!isOK(status)) {
            return null;
        }
        else {
            for (StorageSpace s : spaces) {
                // Compares unboxed values, because == on two Long objects compares identity and
                // would miss equal ids above the small cached range. If ids repeat, the first
                // match wins.
                if (s.id.longValue() == id.longValue()) return s;
            }
            // Reached when no listed space has the requested id; the caller gets null after the
            // warning.
            Message.printWarning("Mapping3D","Storage space "+id+" for user "+user);
            return null;
        }
    }

    /**
     * Create a new resource.
     * @param accessToken
     * @param resource
     * @param status
     */
    public static Resource createResource(
        String accessToken, Resource resource, MInteger status
    ) throws Exception {
        Message.print("Mapping3D","Creating resource "+resource);
        
        // The resource writes itself into an empty root key, which fetch encodes as JSON for the
        // POST body or the envelope's "body" member.
        DataKey body = new DataKey("","");
        resource.toDataKey(body);
        
        DataKey response = Mapping3DOperations.fetch(
            accessToken,
            getApiUrl()+"/resource",
            null,
            body,
            "POST",
            status
        );
        
        // Both 200 and 201 count as success; any other code gives null instead of a parsed
        // resource.
        if (!isOK(status) && !isCreated(status)) return null;        
        return Resource.fromDataKey(response);
    }

    /**
     * Get a particular 3dmapping resource.
     * @param server (optional)
     * @param accessToken
     * @param resourceId
     * @param workspaceId
     * @param expandedResources
     * @param status
     */
    public static Resource getResource(
        StorageSpace server,
        String accessToken,
        Long resourceId,
        Long workspaceId,
        String expandedResources,
        MInteger status
    ) throws Exception {

        // These properties end up either in the URL query string or in the envelope's "query"
        // member, depending on the client flags.
        Properties query = new Properties();
        
        if (expandedResources != null) {
            query.setProperty("expand", expandedResources);
        }

        // A null or zero workspace id sends no context. Id 7 sends context "workspace_id=7", which
        // buildQueryString URL-encodes when it goes in the URL.
        if (workspaceId != null && Numbers.compareLong(workspaceId,0) != 0) {
            query.setProperty("context", "workspace_id="+workspaceId);
        }

        String url = Mapping3D.getApiUrl();
        // For a "hybrid" storage space the request goes directly to the node built from its
        // settings. That base has no "/api/N" segment, unlike getApiUrl.
        if (server != null && server.type.equals("hybrid")) {
            ServerNode node = ServerNode.fromProperties(server.hybrid_settings);
            url = (node.secure ? "https" : "http")+"://"+node.nodeAddress+":"+node.nodePort;
        }
        // fetch throws if the URL already contains '?', so every argument has to travel in query.
        url += "/resource/"+resourceId;
        
        Message.print("Mapping3D","Getting resource '"+resourceId+"' (workspace "+workspaceId+")");

        DataKey response = Mapping3DOperations.fetch(
            accessToken,
            url,
            query,
            null,
            "GET",
            status
        );
        
        if (isOK(status)) return Resource.fromDataKey(response);
        return null;
    }

    /**
     * Get a list of 3dmapping resources.
     * @param server (optional)
     * @param accessToken
     * @param resourceIDs
     * @param workspaceId
     * @param expandedResources
     * @param status
     */
    public static Resource[] getResourceList(
        StorageSpace server,
        String accessToken,
        List<Long> resourceIDs,
        Long workspaceId,
        String expandedResources,
        MInteger status
    ) throws Exception {

        Properties query = new Properties();

        if (expandedResources != null) {
            query.setProperty("expand", expandedResources);
        }

        if (workspaceId != null && Numbers.compareLong(workspaceId,0) != 0) {
            query.setProperty("context", "workspace_id="+workspaceId);
        }

        // For ids [1, 2, 3] the filter becomes "or(id=1,id=2,id=3)". An empty list gives "or()".
        String[] filters = new String[resourceIDs.size()];
        for (int i=0; i<resourceIDs.size(); ++i) {
            filters[i] = "id="+resourceIDs.get(i).toString();
        }
        query.setProperty("filter","or("+Strings.join(filters,",")+")");

        String url = Mapping3D.getApiUrl();
        if (server != null && server.type.equals("hybrid")) {
            ServerNode node = ServerNode.fromProperties(server.hybrid_settings);
            url = (node.secure ? "https" : "http")+"://"+node.nodeAddress+":"+node.nodePort;
        }
        url += "/resource";

        Message.print("Mapping3D","Getting resource-list '"+resourceIDs+"' (workspace "+workspaceId+")");

        DataKey response = Mapping3DOperations.fetch(
            accessToken,
            url,
            query,
            null,
            "GET",
            status
        );

        // The resources are the unnamed children of the response root.
        if (isOK(status)) return Resource.fromDataKeyList(response.getChildren(""));
        return null;
    }

    /**
     * Get the list of resource links (children) of the given parent resource.
     * @param server (optional)
     * @param accessToken
     * @param resourceId
     * @param workspaceId
     * @param status
     */
    public static ArrayList<Long> getResourceLinks(
        StorageSpace server,
        String accessToken,
        Long resourceId,
        Long workspaceId,
        MInteger status
    ) throws Exception {

        Properties query = new Properties();
        // Selects links by their parent resource; the loop below collects each link's child id.
        query.setProperty("filter","resource_id="+resourceId);
        if (workspaceId != null && Numbers.compareLong(workspaceId,0) != 0) {
            query.setProperty("context", "workspace_id="+workspaceId);
        }

        String url = Mapping3D.getApiUrl();
        if (server != null && server.type.equals("hybrid")) {
            ServerNode node = ServerNode.fromProperties(server.hybrid_settings);
            url = (node.secure ? "https" : "http")+"://"+node.nodeAddress+":"+node.nodePort;
        }
        url += "/resource_link";

        Message.print("Mapping3D","Getting resource links of group '"+resourceId+"' (workspace "+workspaceId+")");

        DataKey response = Mapping3DOperations.fetch(
            accessToken,
            url,
            query,
            null,
            "GET",
            status
        );

        // A link entry is skipped if it has no "resource", no "child_resource", or no child "id".
        // A child id that is not a number throws NumberFormatException.
        ArrayList<Long> children = new ArrayList<Long>();
        for (DataKey resource_link_key : response.listChildren()) {
            DataKey parent_resource_key = resource_link_key.getChild("resource");
            if (parent_resource_key == null) continue;
            DataKey child_resource_key = resource_link_key.getChild("child_resource");
            if (child_resource_key == null) continue;
            String child_id_str = child_resource_key.getChildValue("id",null);
            if (child_id_str == null) continue;
            Long child_id = Long.valueOf(child_id_str);
            children.add(child_id);
        }
        return children;
    }

    /**
     * Update a resource using the given token.
     * @param accessToken
     * @param resource
     * @param status
     */
    public static boolean updateResource(String accessToken, Resource resource, MInteger status) throws Exception {
        // The id goes into the URL and is cleared while serializing, so the body carries no id. It
        // is then restored for the caller. If toDataKey throws, the id stays null.
        Long id = resource.id;
        String url = Mapping3D.getApiUrl()+"/resource/"+id;

        DataKey body = new DataKey("","");
        resource.id = null;
        resource.toDataKey(body);
        resource.id = id;

        Message.print("Mapping3D","Updating resource "+id);
        
        Mapping3DOperations.fetch(
            accessToken,
            url,
            null,
            body,
            "POST",
            status
        );
        
        // Any 2xx status counts as success here, whereas the lookups above require exactly 200.
        return status.get() >= 200 && status.get() < 300;
    }

    /**
     * Delete a resource from the catalog.
     * @param accessToken
     * @param resourceId
     * @param status
     */
    public static boolean deleteResource(
        String accessToken,
        Long resourceId,
        MInteger status
    ) throws Exception {
        // Sent as DELETE with no body. Like updateResource, it returns true for any 2xx status.
        String url = Mapping3D.getApiUrl()+"/resource/"+resourceId;

        Message.print("Mapping3D","Updating resource "+resourceId);

        Mapping3DOperations.fetch(
            accessToken,
            url,
            null,
            null,
            "DELETE",
            status
        );

        return status.get() >= 200 && status.get() < 300;
    }

    public static DataKey getReportMetadata(String accessToken, MInteger status) throws Exception {
        Message.print("Mapping3D","Getting report metadata");

        // Returns the raw response tree instead of a parsed model object, or null unless the
        // status is 200.
        DataKey response = Mapping3DOperations.fetch(
            accessToken,
            getApiUrl()+"/report_metadata",
            null,
            null,
            "GET",
            status
        );

        if (isOK(status)) return response;
        return null;
    }

}
