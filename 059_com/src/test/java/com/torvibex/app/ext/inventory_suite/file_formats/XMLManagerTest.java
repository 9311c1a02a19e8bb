package com.torvibex.app.ext.inventory_suite.file_formats;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.project.Document;
import com.torvibex.app.ext.inventory_suite.project.DocumentModel;
import com.torvibex.tool.table.RowFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The local file-format mode keeps the photos and documents of inventory objects in XML files in
 * the theme-files folder, found back through the row filters the client builds.
 */
class XMLManagerTest {

    @TempDir
    Path folder;

    @Test
    void photosAndDocumentsOfAnObjectAreKeptAndFoundInLocalMode() throws Exception {
        XMLManager manager = new XMLManager(null, folder.toString());

        /* A photo of object 7 of theme "bomen", as the client stores it. */
        manager.setPhotoCycloUitsnede("bomen", "7", "p1.jpg", "/data/p1.jpg", true, 45.0, 60.0, "north", "152000.5", "212000.25", "gps_foto");
        manager.setPhotoCycloUitsnede("bomen", "8", "p2.jpg", "/data/p2.jpg", false, 0, 60, "", "1", "2", "panorama");

        /* Found back by theme and object id, read back from the file by a new manager. */
        XMLManager reread = new XMLManager(null, folder.toString());
        RowFilter filter = new RowFilter();
        filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_THEME, new String[]{"bomen"});
        filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_OBJ_ID, new String[]{"7"});
        Object[][] photos = reread.findPhotosCyclos(filter);
        assertEquals(1, photos.length);
        assertArrayEquals(new Object[]{"p1.jpg", "45.0", "152000.5", "212000.25", "gps_foto", "/data/p1.jpg"}, photos[0]);
        assertTrue(reread.getPhotoCycloUitsnede("bomen", "7", "p1.jpg"));

        /* Position of one photo, with the second naming scheme of the columns. */
        RowFilter second = new RowFilter();
        second.addRestriction(RequiredAttributes.PHOTO_CYCLO_THEME_2, new String[]{"bomen"});
        second.addRestriction(RequiredAttributes.PHOTO_CYCLO_NAME_2, new String[]{"p2.jpg"});
        assertArrayEquals(new Object[]{"1", "2"}, reread.getPosition(second)[0]);

        /* A document of object 7: the theme path is kept by bare name, the id matches as number. */
        Document document = new Document(new DocumentModel(), new Object[]{"/themes/bomen.ovf", Integer.valueOf(7), Integer.valueOf(1),
            "1", "plan", "pdf", "/data/plan.pdf", ""});
        reread.addDocument(document.getObject());
        RowFilter docs = new RowFilter();
        docs.addRestriction(RequiredAttributes.DOCUMENTS_THEME, new String[]{"bomen"});
        docs.addRestriction(RequiredAttributes.DOCUMENTS_OBJ_ID, new Integer[]{Integer.valueOf(7)});
        Object[][] found = reread.findDocuments(docs);
        assertEquals(1, found.length);
        Document back = new Document(new DocumentModel(), found[0]);
        assertEquals("/data/plan.pdf", back.getField(DocumentModel.FILEPOINTER[1]));

        /* Removing a theme's data leaves other files alone and empties its records. */
        reread.deleteDocument("bomen", "7", "1");
        assertEquals(0, reread.findDocuments(docs).length);
        assertEquals(2, reread.removeAllData("/themes/bomen.ovf"));
        assertEquals(0, reread.findPhotosCyclos(null).length);
    }

    @Test
    void recordsAreReplacedAndRemovedByTheirKeys() throws Exception {
        XMLManager manager = new XMLManager(null, folder.toString());
        manager.setPhotoCycloUitsnede("t", "1", "a.jpg", "/a1", false, 0, 0, null, "0", "0", "gps_foto");
        /* Storing the same photo again replaces its record. */
        manager.setPhotoCycloUitsnede("t", "1", "a.jpg", "/a2", false, 0, 0, null, "5", "6", "gps_foto");
        Object[][] all = manager.findPhotosCyclos(null);
        assertEquals(1, all.length);
        assertEquals("/a2", all[0][5]);
        /* Removing another photo name keeps it; its own name removes it. */
        manager.removePhotoCycloUitsnede("t", "1", "b.jpg");
        assertTrue(manager.getPhotoCycloUitsnede("t", "1", "a.jpg"));
        manager.removePhotoCycloUitsnede("t", "1", "a.jpg");
        assertFalse(manager.getPhotoCycloUitsnede("t", "1", "a.jpg"));
        /* A filter on a column that photos do not have matches nothing. */
        manager.setPhotoCycloUitsnede("t", "1", "c.jpg", "/c", false, 0, 0, null, "0", "0", "gps_foto");
        assertEquals(0, manager.findPhotosCyclos(new RowFilter("UNKNOWN", new String[]{"x"})).length);
        /* Deleting all documents of an object with none is no error. */
        manager.deleteDocuments("t", "1");
    }

    @Test
    void folderDatabasesAndPhotoCopy() throws Exception {
        /* Without a folder argument the 'ODB.FILES' setting is used; with neither there is none. */
        DataObjectMap settings = new DataObjectMap();
        settings.setString(FileFormatsParameters.ODB_FILES, folder.toString());
        XMLManager manager = new XMLManager(settings, null);
        assertEquals(folder.toFile(), manager.getFolder());
        assertThrows(IllegalArgumentException.class, () -> new XMLManager(new DataObjectMap(), null));

        /* Databases are the sub-folders, sorted. */
        Files.createDirectory(folder.resolve("zuid"));
        Files.createDirectory(folder.resolve("noord"));
        Files.write(folder.resolve("x.odb"), new byte[]{1});
        assertArrayEquals(new String[]{"noord", "zuid"}, manager.getListDatabases());

        /* replacePhoto copies the first file over the second. */
        File source = folder.resolve("new.jpg").toFile();
        Files.write(source.toPath(), new byte[]{9, 8});
        File target = folder.resolve("sub/old.jpg").toFile();
        manager.replacePhoto(source.getPath(), target.getPath());
        assertArrayEquals(new byte[]{9, 8}, Files.readAllBytes(target.toPath()));
    }

    @Test
    void fileFormatModeAndSourceFormats() {
        /* The mode follows the forced setting, else whether a theme-files folder is set. */
        assertFalse(FileFormatsParameters.tablesOrFileFormats(null));
        DataObjectMap settings = new DataObjectMap();
        assertFalse(FileFormatsParameters.tablesOrFileFormats(settings));
        settings.setString(FileFormatsParameters.ODB_FILES, "/odb");
        assertTrue(FileFormatsParameters.tablesOrFileFormats(settings));
        settings.setString(FileFormatsParameters.USE_FILE_FORMATS, "false");
        assertFalse(FileFormatsParameters.tablesOrFileFormats(settings));

        /* Extensions match without case and with or without a dot. */
        assertTrue(FileFormatsParameters.checkExtension(FileFormatsParameters.getSourceFormats(), new File("/d/Bomen.OVF")));
        assertTrue(FileFormatsParameters.checkExtension(new String[]{".shp"}, new File("a.shp")));
        assertFalse(FileFormatsParameters.checkExtension(FileFormatsParameters.getSourceFormats(), new File("a.txt")));
        assertFalse(FileFormatsParameters.checkExtension(null, new File("a.ovf")));
    }
}
