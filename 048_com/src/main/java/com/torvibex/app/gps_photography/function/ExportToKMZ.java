/*
 * Writes a set of geotagged photos into a KMZ archive for map viewers. The export method first
 * walks the photos and builds one KML placemark for each, with an HTML description, a camera view
 * and the photo's thumbnail as its map icon, all gathered in one folder inside a named document.
 * While doing so it records each photo's thumbnail entry name in a list kept in photo order. It
 * then serializes the KML to a DOM document and writes that document, plus the thumbnails fetched
 * from the thumbnail provider, into the zip under a busy cursor. Reusing the list makes each
 * thumbnail land under the name its placemark refers to.
 */
package com.torvibex.app.gps_photography.function;

import com.torvibex.app.gps_photography.memo.TextMemo;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.thumb.I_ThumbnailProvider;
import com.torvibex.orbitx.kml.KMLDocument;
import com.torvibex.orbitx.kml.KMLFile;
import com.torvibex.orbitx.kml.feature.Folder;
import com.torvibex.orbitx.kml.feature.Placemark;
import com.torvibex.orbitx.kml.geometry.Point;
import com.torvibex.orbitx.kml.style.Icon;
import com.torvibex.orbitx.kml.style.IconStyle;
import com.torvibex.orbitx.kml.styleselector.Style;
import com.torvibex.orbitx.kml.view.LookAt;
import com.torvibex.tool.Angles;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;

/**
 * Export the photo's using a GPS location as a KMZ file.
 */
public class ExportToKMZ {

    /**
     * Tag passed to Message.print so the log lines of this export can be told apart.
     */
    public static final String MODULE = "ExportToKMZ";

    private static int exportCount = 0;
    /**
     * Shared by every call: the day prints as a two-digit day, abbreviated month name and
     * four-digit year, and the time prints the hour without a leading zero, so nine minutes past
     * five in the morning shows as 5:09.
     */
    private static DateFormat dayFormat = new SimpleDateFormat("dd MMM yyyy");
    private static DateFormat timeFormat = new SimpleDateFormat("H:mm");

    /**
     * Builds one placemark per photo, then writes a KMZ archive holding doc.kml followed by one
     * JPEG thumbnail per photo under thumbs/. A file name already taken by an earlier photo gets a
     * number in front, because each name is both a zip entry name and the image reference and
     * ZipOutputStream throws ZipException on a duplicate entry name.
     */
    public static String export(String fileName, I_ThumbnailProvider sourceProvider, TextMemo sourceMemo, List<Photo> photos, String projectName, String customLocation) throws Exception {

        Message.print(MODULE, "Export file : " + fileName);
        Message.print(MODULE, "Export project-name : " + projectName);
        Message.print(MODULE, "Export custom-location : " + customLocation);

        // building the folder
        Folder outFolder = new Folder();
        outFolder.name("GPS-Tagged Images");

        List<String> thumbNames = new ArrayList<>();
        for (Photo photo : photos) {
            String thumbName = "thumbs/" + photo.getFile().getName();
            // Example: three photos all named a.jpg in different folders get thumbs/a.jpg,
            // thumbs/1_a.jpg and thumbs/2_a.jpg; the third tries 1_ first, finds it taken and
            // moves on to 2_.
            for (int n = 1; thumbNames.contains(thumbName); n++) {
                thumbName = "thumbs/" + n + "_" + photo.getFile().getName();
            }
            // Exactly one name is added per photo, which keeps index i of this list matched to
            // photos.get(i); the thumbnail loop relies on that match.
            thumbNames.add(thumbName);

            // building the description
            String descriptionHtml = "<div align=\"center\"><table>";
            // The relative path points at the thumbnail stored inside the same archive.
            descriptionHtml += "<tr><td><center><img src='" + thumbName + "'></a></center></td></tr>";
            descriptionHtml += "<tr><td><p>";
            descriptionHtml += "<em>Filename</em>: " + photo.getFile().getName() + "<br/>";
            // Without a custom location the link is a file: URL to the photo's path on this
            // machine. With one, the link is that location passed through Strings.rtrim with '/',
            // then '/' and the bare file name, so the photo's own folder is not part of the link.
            if (customLocation == null) {
                descriptionHtml += "<em>Full Image</em>: <a href='file://" + photo.getFile().getPath() + "'>Link</a><br/>";
            } else {
                customLocation = Strings.rtrim(customLocation, '/');
                String fullImageLocation = customLocation + "/" + photo.getFile().getName();
                descriptionHtml += "<em>Full Image</em>: <a href='" + fullImageLocation + "'>Link</a><br/>";
            }
            descriptionHtml += "<em>Day</em>: " + dayFormat.format(photo.getCreatedDate()) + "<br/>";
            descriptionHtml += "<em>Time</em>: " + timeFormat.format(photo.getCreatedDate()) + "<br/>";
            if (photo.getMemoValues() != null) {
                String[] values = photo.getMemoValues();
                if (values != null) {
                    if (sourceMemo != null) {
                        // With a memo, each value is labelled by the name of its memo; a memo
                        // without a value in this photo is left out.
                        for (String name : sourceMemo.getNames()) {
                            String value = sourceMemo.getValue(name, values);
                            if (value != null) {
                                descriptionHtml += "<em>" + name + "</em>: " + value + "<br/>";
                            }
                        }
                    } else {
                        // Without a memo, values are labelled by position, so values[0] shows as
                        // Field 1.
                        String prefix = "Field ";
                        for (int i = 0; i < values.length; i++) {
                            descriptionHtml += "<em>" + prefix + (i + 1) + "</em>: " + values[i] + "<br/>";
                        }
                    }
                }
            }
            descriptionHtml += "</p></td></tr>";
            descriptionHtml += "</table>Exported using <a href=\"https://www.geovendor.example\">Geovendor.</div>";

            // KML points take x as longitude and y as latitude, hence this argument order.
            Point kmlPoint = Point.createFromXY(photo.getLon(), photo.getLat());

            LookAt lookAt = new LookAt();
            lookAt.lon(photo.getLon());
            lookAt.lat(photo.getLat());
            // KML measures tilt in degrees from straight down and range in metres, so the view
            // looks at the photo spot at a slant from 100 m away.
            lookAt.tilt(70.0);
            lookAt.range(100.0);

            Placemark placemark = Placemark.createFromGeometry(kmlPoint);
            placemark.name(photo.getDisplayName());
            placemark.description(descriptionHtml);
            // An empty snippet keeps map viewers from showing the start of the description HTML
            // under the name in their place list.
            placemark.snippet("");
            placemark.visibility(true);
            placemark.lookAt(lookAt);

            IconStyle iconStyle = new IconStyle();
            // The photo's own thumbnail, referenced by its entry name, serves as the map icon.
            Icon icon = Icon.createHref(thumbName);
            iconStyle.icon(icon);

            placemark.style(new Style().iconStyle(iconStyle));

            // Example: a direction of 0 gives -0 + 90 = 90, and a direction of 90 gives 0, before
            // Angles.deg is applied.
            if (photo.hasDirection()) {
                lookAt.heading(Angles.deg(-photo.getDirection() + 90));
            }

            outFolder.feature(placemark);
        }

        // building the document
        KMLDocument outDocument = new KMLDocument();
        outDocument.name(projectName);
        outDocument.feature(outFolder);

        KMLFile kmlFile = new KMLFile();
        kmlFile.feature(outDocument);

        // send to the archive
        Document document = XMLDocuments.newDocument();
        // Serialization happens before the zip is opened, so an error while building the XML
        // leaves no archive file behind.
        kmlFile.serialize(document);

        // The finally block restores the cursor even if writing the archive or a thumbnail throws.
        CursorManager.setBusyCursor();
        try {

            // try-with-resources closes the stream, and with it the file, on every path out of
            // this block.
            try (ZipOutputStream zipOutput = new ZipOutputStream(new FileOutputStream(fileName))) {

            // adding the KML
            zipOutput.putNextEntry(new ZipEntry("doc.kml"));
            // Written first so that doc.kml is the archive's first entry, which is the KML
            // document a map viewer opens from a KMZ.
            XMLDocuments.writeDocument(document, zipOutput, true);
            zipOutput.closeEntry();

            // for each photo's
            Message.print(MODULE, "Saving thumbnails..");
            for (int i = 0; i < photos.size(); i++) {
                Photo photo = photos.get(i);

                // Uses the name chosen for the same index in the first loop, so the entry matches
                // the img src and icon href of that photo's placemark.
                zipOutput.putNextEntry(new ZipEntry(thumbNames.get(i)));

                Image image = sourceProvider.getThumbnailNow(photo.getFile()).getImage();

                // saving in jpeg
                BufferedImage buffered = new BufferedImage(
                        image.getWidth(null), image.getHeight(null),
                        BufferedImage.TYPE_INT_RGB);
                Graphics2D bGr = buffered.createGraphics();
                bGr.drawImage(image, 0, 0, null);
                ImageIO.write(buffered, "jpeg", zipOutput);

                // next
                zipOutput.closeEntry();
            }
            Message.print(MODULE, "Exported " + photos.size() + " photo's.");

            // close it
            zipOutput.close();
            }
        } finally {
            CursorManager.clearBusyCursor();
        }

        // The given file name is returned unchanged.
        return fileName;
    }
}
