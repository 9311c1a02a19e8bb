/*
 * Checks the single rules the locator builds on, each without a dataset or desktop. Photos written
 * by TestPhotos are loaded through the thumbnail provider, which is how a Photo gets its metadata.
 * They are then checked for what is read from EXIF and from the memo segment. Separate tests cover
 * the memo text parsing, the conversion between compass and orbit angles, the order of elements in
 * the KML tree, and the PhotoList's selection events and cell layout.
 */
package com.torvibex.app.ext.photolocator;

import com.torvibex.app.ext.photolocator.memo.TextMemo;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.ext.photolocator.photo.PhotoOrientation;
import com.torvibex.app.ext.photolocator.photolist.PhotoList;
import com.torvibex.app.ext.photolocator.thumb.DefaultThumbnailProvider;
import com.torvibex.app.ext.photolocator.util.RMETAParser;
import com.torvibex.app.ext.photolocator.util.kml.Folder;
import com.torvibex.app.ext.photolocator.util.kml.KMLDocument;
import com.torvibex.app.ext.photolocator.util.kml.KMLFile;
import com.torvibex.app.ext.photolocator.util.kml.LookAt;
import com.torvibex.app.ext.photolocator.util.kml.Placemark;
import com.torvibex.app.ext.photolocator.util.kml.geometry.Point;
import com.torvibex.tool.XMLDocuments;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the photo locator rests on: what a photo reads from its EXIF and memo, the memo
 * segment, the angles, the KML written and the selection of the photo list.
 */
class PhotoRulesTest {

    /**
     * A fresh temporary folder receives each test's photo files.
     */
    @TempDir
    File dir;

    /** A photo with its thumbnail (and so its metadata) loaded. */
    private static Photo loaded(File file) {
        // A new Photo knows only its file. Its position, time and memo come from the image info
        // set below.
        Photo photo = new Photo(file);
        // getThumbnailNow loads in the calling thread, so the metadata is there as soon as the
        // method returns.
        photo.setImageInfo(new DefaultThumbnailProvider().getThumbnailNow(file, null));
        return photo;
    }

    @Test
    void exifGivesPositionAltitudeSpeedDirectionAndMemo() throws Exception {
        // GPS tags 5 and 6 give altitude reference 1 and altitude 20, read as 20 below sea level.
        // Tags 12 and 13 give speed in M units. Tags 16 and 17 give a true direction of 30.
        List<TestPhotos.Entry> gps = TestPhotos.gps(-12.5, -45.25);
        gps.add(TestPhotos.oneByte(5, 1));
        gps.add(TestPhotos.rationals(6, 20.0));
        gps.add(TestPhotos.ascii(12, "M"));
        gps.add(TestPhotos.rationals(13, 10.0));
        gps.add(TestPhotos.ascii(16, "T"));
        gps.add(TestPhotos.rationals(17, 30.0));
        List<TestPhotos.Entry> exif = new ArrayList<>();
        // The CRLF-separated comment ends in blank lines, which are dropped, leaving two memo
        // values.
        exif.add(TestPhotos.comment("Main street\r\nbroken pole\r\n\r\n"));
        Photo photo = loaded(TestPhotos.write(new File(dir, "full.jpg"), Color.RED, TestPhotos.exif("2020:01:02 03:04:05", exif, gps)));

        /* South and west are negative; below sea level too; miles an hour become km/h. */
        assertEquals(-45.25, photo.getLongitude(), 1e-3);
        assertEquals(-12.5, photo.getLatitude(), 1e-3);
        // Altitude reference 1 turns 20 into z = -20.
        assertEquals(-20.0, photo.getLocation().getZ(), 1e-6);
        assertTrue(photo.hasAltitude() && photo.hasSpeed());
        /* A compass direction of 30 degrees is an orbit angle of 60. */
        assertEquals(60.0, photo.getDirection(), 1e-6);
        assertArrayEquals(new String[] {"Main street", "broken pole"}, photo.getMemoValues());
        // Date.getYear counts from 1900, so 2020 reads as 120.
        assertEquals(2020 - 1900, photo.getCreated().getYear());

        /* Reloading forgets a position given by hand and reads the EXIF again. */
        photo.setLocation(new com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble(1, 1));
        // The hand-set position (1, 1) is dropped, and the EXIF longitude -45.25 comes back.
        photo.reloadImageInfoFromMetadata();
        assertEquals(-45.25, photo.getLongitude(), 1e-3);

        /* The memo segment wins over the user comment. */
        Photo memo = loaded(TestPhotos.write(new File(dir, "memo.jpg"), Color.RED, TestPhotos.exif(null, exif, new ArrayList<>()),
                TestPhotos.rmeta(true, new String[] {"Street"}, new String[] {"Station road"})));
        // The same photo also carries the user comment, but only the segment's value is returned.
        assertArrayEquals(new String[] {"Station road"}, memo.getMemoValues());
        // An empty GPS list leaves the photo without a location.
        assertFalse(memo.hasLocation());
    }

    @Test
    void memoSegmentPairsNamesWithValues() throws Exception {
        RMETAParser parser = new RMETAParser();
        Map<String, Object> map = parser.parse(TestPhotos.write(new File(dir, "r.jpg"), Color.RED,
                TestPhotos.rmeta(false, new String[] {"Street", "State"}, new String[] {"High street", "good", "extra"})));
        // Keys keep the segment's order. A value with no name is keyed "Value 3" by its one-based
        // position.
        assertEquals(Arrays.asList("Street", "State", "Value 3"), new ArrayList<>(map.keySet()));
        assertEquals("good", map.get("State"));
        assertEquals("extra", map.get("Value 3"));

        /* No JPEG, no segment, or a file cut short: nothing. */
        File text = new File(dir, "t.jpg");
        Files.write(text.toPath(), "not a photo".getBytes());
        // Text that is not a JPEG gives an empty map, not an exception.
        assertTrue(parser.parse(text).isEmpty());
        assertTrue(parser.parse(TestPhotos.write(new File(dir, "plain.jpg"), Color.RED)).isEmpty());
        File cut = new File(dir, "cut.jpg");
        // Only the first 12 bytes of the valid r.jpg are kept, which cuts it off inside its data.
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(new File(dir, "r.jpg").toPath()), 12));
        assertTrue(parser.parse(cut).isEmpty());
    }

    @Test
    void memoTextAnglesAndKml() throws Exception {
        // Lines split on \n, \r\n and a lone \r, and each is trimmed. " a ", "b", "", "c", " ", ""
        // become a, b, "", c, "", "". Trailing empty values are dropped, and the inner empty one
        // is kept.
        assertArrayEquals(new String[] {"a", "b", "", "c"}, TextMemo.getValues(" a \nb\r\n\rc\n \n"));
        // Text that is blank throughout gives null, not an empty array.
        assertNull(TextMemo.getValues("  "));
        TextMemo memo = new TextMemo(new String[] {"Street", "State"});
        // A value is found at the index of its name: State is index 1, so "b".
        assertEquals("b", memo.getValue("State", new String[] {"a", "b"}));
        // A name whose index lies past the values, or a name not in the memo, gives null.
        assertNull(memo.getValue("State", new String[] {"a"}));
        assertNull(memo.getValue("Other", new String[] {"a", "b"}));

        // Compass 0 (north) is orbit 90, and compass 180 is 270. This matches 90 - compass, taken
        // modulo 360.
        assertEquals(90.0, PhotoOrientation.exifToOrbit(0.0), 1e-9);
        assertEquals(270.0, PhotoOrientation.exifToOrbit(180.0), 1e-9);
        assertEquals(0.0, PhotoOrientation.orbitToExif(90.0), 1e-9);
        // The angle from (1, 1) to (0, 0) points south-west, which is 225 counting from east.
        assertEquals(225.0, PhotoOrientation.orbitAngle(1, 1, 0, 0), 1e-9);

        /* KML 2.2: the kml root in its namespace, the feature children in their order. */
        Placemark placemark = new Placemark(new Point(4.5, 51.25));
        // The fluent setters return the placemark, so the whole feature is built in one chain.
        placemark.name("p").snippet("").description("d").lookAt(new LookAt().lon(4.5).lat(51.25).heading(30).range(100));
        Folder folder = new Folder();
        folder.feature(placemark);
        KMLDocument document = new KMLDocument();
        document.feature(folder);
        Document doc = XMLDocuments.newDocument();
        // KMLFile writes the kml root into the empty document, and each feature nests its children
        // inside it.
        new KMLFile().feature(document).addToNode(doc);
        Element root = doc.getDocumentElement();
        assertEquals("http://www.opengis.net/kml/2.2", root.getNamespaceURI());
        Element mark = (Element) root.getElementsByTagName("Placemark").item(0);
        List<String> names = new ArrayList<>();
        for (Node n = mark.getFirstChild(); n != null; n = n.getNextSibling()) {
            names.add(n.getNodeName());
        }
        // The feature's own elements come first, and Placemark.addContent appends the geometry
        // last.
        assertEquals(Arrays.asList("name", "Snippet", "description", "LookAt", "Point"), names);
        // An empty snippet is written with maxLines 0.
        assertEquals("0", ((Element) mark.getElementsByTagName("Snippet").item(0)).getAttribute("maxLines"));
        // Whole numbers are written without a fraction, so heading 30 becomes "30".
        assertEquals("30", mark.getElementsByTagName("heading").item(0).getTextContent());
        assertEquals("4.5,51.25", mark.getElementsByTagName("coordinates").item(0).getTextContent());
    }

    @Test
    void photoListSelectsAndTellsItsListeners() throws Exception {
        // The cells are 40 x 30 pixels, plus the label height.
        PhotoList<Photo> list = new PhotoList<>(new DefaultThumbnailProvider(), 40, 30, 2);
        List<String> events = new ArrayList<>();
        list.addListener(new PhotoList.Listener<Photo>() {
            // Photo's text is its file name, so the events read "added a.jpg".
            public void photoAdded(PhotoList<Photo> l, Photo p) { events.add("added " + p); }
            public void photoRemoved(PhotoList<Photo> l, Photo p) { events.add("removed " + p); }
            public void photoChanged(PhotoList<Photo> l, Photo p) { }
            public void photosCleared(PhotoList<Photo> l) { events.add("cleared"); }
            public void photoSelectionChanged(PhotoList<Photo> l) { events.add("selected " + l.getSelectedPhoto()); }
            public void photoSelectionDoubleclicked(PhotoList<Photo> l) { }
            public void photoSelectionRightclicked(PhotoList<Photo> l) { }
            public void photoHovered(PhotoList<Photo> l) { }
        });
        Photo a = new Photo(TestPhotos.write(new File(dir, "a.jpg"), Color.RED));
        Photo b = new Photo(TestPhotos.write(new File(dir, "b.jpg"), Color.RED));
        list.addPhoto(a);
        list.addPhoto(b);
        list.select(b);
        // Selecting the photo that is already selected fires no second event.
        list.select(b);
        // A photo that is not in the list is ignored: the selection stays on b and no event is
        // fired.
        list.select(new Photo(new File(dir, "other.jpg"), 2, true));
        assertEquals(b, list.getSelectedPhoto());
        assertEquals(a, list.findPhoto("a.jpg"));
        assertNull(list.findPhoto("c.jpg"));
        list.removePhoto(b);
        // Removing the selected photo clears the selection, and "selected null" is fired before
        // "removed".
        assertNull(list.getSelectedPhoto());
        assertEquals(Arrays.asList("added a.jpg", "added b.jpg", "selected b.jpg", "selected null", "removed b.jpg"), events);

        /* Thumbnails load in place; the cells follow the width of the list. */
        list.loadAllThumbnails();
        // The thumbnail is loaded before this returns, so its width of 64 can be checked at once.
        assertEquals(64, a.getImageInfo().getWidth());
        // The width is 2 plus three 42-pixel steps, with 10 pixels left over, which is too few for
        // a fourth step.
        list.getComponent().setSize(2 + 3 * 42 + 10, 200);
        list.getComponent().doLayout();
        assertEquals(3, list.getColumnCount());
        // With 3 columns, index 4 is row 1, column 1, so x = 2 + 42 = 44.
        assertEquals(new java.awt.Rectangle(44, 50, 40, 30 + PhotoList.LABEL_HEIGHT), list.cellBounds(4));
    }
}
