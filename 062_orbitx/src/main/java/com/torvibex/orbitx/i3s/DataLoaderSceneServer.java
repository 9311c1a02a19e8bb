package com.torvibex.orbitx.i3s;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Reads an I3S layer of a scene service: the layer document is the layer URL and the resources
 * are below it ("URL/nodepages/0", "URL/nodes/4/geometries/0"), without extensions.
 */
public final class DataLoaderSceneServer extends DataLoader {

    private final String token;
    private final String url;

    /**
     * @param token the access token of the service, or null
     * @param url the URL of the layer, such as ".../SceneServer/layers/0"
     */
    public DataLoaderSceneServer(String token, String url) {
        this.token = token;
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Override
    protected byte[] readResource(String path, String extension) throws Exception {
        String resource = LAYER_DOCUMENT.equals(path) ? url + "?f=json" : url + "/" + path;
        if (token != null) {
            resource += (resource.contains("?") ? "&" : "?") + "token=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
        }
        URLConnection connection = new URL(resource).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Override
    public String getName() {
        return url;
    }
}
