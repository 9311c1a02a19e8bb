package com.torvibex.app.torvibex.util;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Opens a map position in an outside mapping program: the web maps of Google and
 * OpenStreetMap, Google Earth on the web, and Google Earth Pro through a KML placemark file.
 * The position is transformed to WGS84 (CRS "4326") first.
 */
public final class OpenMappingManager {

    /** The CRS of the outside programs: WGS84 longitude and latitude. */
    private static final String WGS84 = "4326";

    // All members are static.
    private OpenMappingManager() {
    }

    /**
     * Open the position in Google Maps.
     *
     * @param coordinate the position (null: nothing is opened)
     */
    public static void openGoogleMaps(CRSCoordinate coordinate) {
        double[] latLon = toLatLon(coordinate);
        if (latLon != null) {
            browse(String.format(Locale.ROOT, "https://www.google.com/maps/search/?api=1&query=%.7f,%.7f", latLon[0], latLon[1]));
        }
    }

    /**
     * Open the position in OpenStreetMap.
     *
     * @param coordinate the position (null: nothing is opened)
     */
    public static void openOpenStreetMap(CRSCoordinate coordinate) {
        double[] latLon = toLatLon(coordinate);
        if (latLon != null) {
            browse(String.format(Locale.ROOT, "https://www.openstreetmap.org/?mlat=%.7f&mlon=%.7f#map=18/%.7f/%.7f",
                    latLon[0], latLon[1], latLon[0], latLon[1]));
        }
    }

    /**
     * Open the position in Google Earth on the web.
     *
     * @param coordinate the position (null: nothing is opened)
     */
    public static void openGoogleEarth(CRSCoordinate coordinate) {
        double[] latLon = toLatLon(coordinate);
        if (latLon != null) {
            browse(String.format(Locale.ROOT, "https://earth.google.com/web/@%.7f,%.7f,0a,500d,35y,0h,0t,0r", latLon[0], latLon[1]));
        }
    }

    /**
     * Open the position in Google Earth Pro: a KML file with a placemark at the position is
     * written to the temporary folder and opened with the program the system gives KML files.
     *
     * @param coordinate the position (null: nothing is opened)
     */
    public static void openGoogleEarthPro(CRSCoordinate coordinate) {
        double[] latLon = toLatLon(coordinate);
        if (latLon == null) {
            return;
        }
        try {
            /* Write the placemark. */
            File file = File.createTempFile("position", ".kml");
            file.deleteOnExit();
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            try {
                writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                writer.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark><name>"
                        + Settings.getLanguage("torvibex.openmapping.placemark", "Position") + "</name>");
                writer.write(String.format(Locale.ROOT, "<Point><coordinates>%.7f,%.7f,0</coordinates></Point>", latLon[1], latLon[0]));
                writer.write("</Placemark></kml>\n");
            } finally {
                writer.close();
            }

            /* Open it. */
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                throw new IllegalStateException("Opening files is not supported on this system");
            }
            Desktop.getDesktop().open(file);
        } catch (Exception e) {
            Message.printError("OpenMappingManager", e, "Unable to open the position in Google Earth Pro");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("torvibex.openmapping.error",
                    "Unable to open the position in the mapping program."), "Error");
        }
    }

    /** Transform a position to WGS84 latitude and longitude; null when there is no position. */
    private static double[] toLatLon(CRSCoordinate coordinate) {
        if (coordinate == null) {
            Message.printWarning("OpenMappingManager", "No position to open");
            return null;
        }
        try {
            Coord3dDouble wgs84 = coordinate.transformTo(WGS84).getCoordinate();
            return new double[] { wgs84.getY(), wgs84.getX() };
        } catch (RuntimeException e) {
            Message.printError("OpenMappingManager", e, "Unable to transform " + coordinate + " to WGS84");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("torvibex.openmapping.transform",
                    "The position cannot be transformed to longitude and latitude."), "Error");
            return null;
        }
    }

    /** Open an address in the system browser. */
    private static void browse(String address) {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                throw new IllegalStateException("No system browser");
            }
            Message.print("OpenMappingManager", "Opening " + address);
            Desktop.getDesktop().browse(new URI(address));
        } catch (Exception e) {
            Message.printError("OpenMappingManager", e, "Unable to open '" + address + "'");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("torvibex.openmapping.error",
                    "Unable to open the position in the mapping program."), "Error");
        }
    }
}
