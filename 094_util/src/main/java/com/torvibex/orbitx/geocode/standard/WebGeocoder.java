package com.torvibex.orbitx.geocode.standard;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbitx.geocode.model.GeocodeResult;
import com.torvibex.orbitx.geocode.model.InformationObject;
import com.torvibex.orbitx.geocode.publics.I_Geocoder;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * A geocoder on the web: the address text of an information object is sent to a geocoding web
 * service, which answers with a JSON array of places, best first, each with "lat" and "lon"
 * (WGS84 degrees, as numbers or text) and an optional "display_name". An empty array means that
 * nothing matched. Its parameters:
 * <ul>
 * <li>"url": the address of the service, to which the URL-encoded address text is appended (for
 * example "http://localhost:8080/search?format=json&amp;q="; meta mappings allowed);</li>
 * <li>"timeout": the connect and read timeout in milliseconds (10000 when absent).</li>
 * </ul>
 */
public final class WebGeocoder implements I_Geocoder {

    /** The CRS code of the positions: WGS84 longitude and latitude. */
    public static final String CRS = "4326";

    private String url;
    private int timeout;

    /**
     * Creates a geocoder that {@link #open} prepares.
     */
    public WebGeocoder() {
    }

    @Override
    public void open(Properties properties) throws Exception {
        url = Settings.replaceMetaMappings(properties.getProperty("url"));
        if (url == null || url.trim().length() == 0) {
            throw new IllegalArgumentException("WebGeocoder : No 'url' parameter names the web service");
        }
        timeout = Integer.parseInt(properties.getProperty("timeout", "10000").trim());
        Message.print("WebGeocoder", "Geocoding with '" + url + "'");
    }

    @Override
    public GeocodeResult geocode(InformationObject informationObject) throws Exception {
        if (url == null) {
            throw new IllegalStateException("WebGeocoder : The geocoder is not open");
        }
        String text = informationObject.getText();
        if (text.length() == 0) {
            return GeocodeResult.notFound(informationObject.getIdentifier(), "No address values");
        }

        /* Ask the service. */
        String address = url + URLEncoder.encode(text, StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        String answer;
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("WebGeocoder : Answer " + status + " from '" + address + "'");
            }
            try (InputStream in = connection.getInputStream()) {
                answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }

        /* Read the places; the first one is the answer. */
        DataKey places;
        try {
            places = JSON.decode(answer);
        } catch (IllegalArgumentException e) {
            throw new IOException("WebGeocoder : Malformed answer from '" + address + "'", e);
        }
        if (places == null || (places.getValueType() & DataKey.VALUE_TYPE_ARRAY) == 0) {
            throw new IOException("WebGeocoder : The answer from '" + address + "' is not a list of places");
        }
        if (places.getChildCount() == 0) {
            return GeocodeResult.notFound(informationObject.getIdentifier(), "No place matches '" + text + "'");
        }
        DataKey place = places.getChildAt(0);
        double longitude = coordinate(place, "lon", address);
        double latitude = coordinate(place, "lat", address);
        DataKey name = place.getChild("display_name");
        String label = (name == null) ? text : name.getValue();
        return GeocodeResult.found(informationObject.getIdentifier(),
                new CRSCoordinate(CRS, new Coord3dDouble(longitude, latitude, 0)), label, places.getChildCount());
    }

    /* A coordinate of a place, which must be a number. */
    private static double coordinate(DataKey place, String name, String address) throws IOException {
        DataKey value = place.getChild(name);
        try {
            if (value == null) {
                throw new NumberFormatException("missing");
            }
            return Double.parseDouble(value.getValue().trim());
        } catch (NumberFormatException e) {
            throw new IOException("WebGeocoder : Malformed answer from '" + address + "': no number '" + name + "'", e);
        }
    }

    @Override
    public void close() {
        url = null;
    }
}
