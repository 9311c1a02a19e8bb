/*
 * Exports a single located photo to a KMZ and checks that each of its memo values appears in the
 * placemark description next to the name of its memo field. The memo fields, the photo and a
 * thumbnail stub are built by hand, and the archive's doc.kml is then parsed back.
 */
package com.torvibex.app.gps_photography.function;

import com.torvibex.app.gps_photography.memo.TextMemo;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.thumb.I_ThumbnailProvider;
import com.torvibex.app.gps_photography.thumb.I_ThumbnailUser;
import com.torvibex.app.gps_photography.thumb.ImageInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Photos with a GPS location exported to a KMZ archive for viewing in a globe program.
 */
class ExportToKMZTest {

    @TempDir
    Path dir;

    @Test
    void memoValuesAreWrittenUnderTheirMemoNames() throws Exception {
        TextMemo memo = new TextMemo();
        // Memo slot 1 is named Object and slot 2 is named State, each with its own list of
        // choices.
        memo.setMemo(1, "Object", new String[] {"bench", "tree"});
        memo.setMemo(2, "State", new String[] {"good", "broken"});
        Photo photo = new Photo(new File(dir.toFile(), "bench.jpg"));
        photo.setCreatedDate(new Date());
        photo.setLat(50.85);
        photo.setLon(4.35);
        // The values are matched by position: bench goes with Object and broken with State.
        photo.setMemoValues(new String[] {"bench", "broken"});
        // Only getThumbnailNow returns anything, a blank 8 by 8 image; the other methods do
        // nothing.
        I_ThumbnailProvider thumbs = new I_ThumbnailProvider() {
            public void getThumbnailLater(File file, I_ThumbnailUser user) { }
            public ImageInfo getThumbnailNow(File file) {
                return new ImageInfo(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), 8, 8, null);
            }
            public void clear(File file) { }
            public void clearAll() { }
        };

        String kmz = dir.resolve("photos.kmz").toString();
        ExportToKMZ.export(kmz, thumbs, memo, Collections.singletonList(photo), "park", null);

        try (ZipFile zip = new ZipFile(kmz)) {
            // Reads doc.kml from the archive and takes the text of its first description element.
            String description = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(zip.getInputStream(zip.getEntry("doc.kml")))
                    .getElementsByTagName("description").item(0).getTextContent();
            // The description is passed as the failure message, so a failing check shows what was
            // written.
            assertTrue(description.contains("<em>Object</em>: bench<br/>"), description);
            assertTrue(description.contains("<em>State</em>: broken<br/>"), description);
        }
    }
}
