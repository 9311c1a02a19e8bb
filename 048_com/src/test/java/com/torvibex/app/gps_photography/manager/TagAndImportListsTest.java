package com.torvibex.app.gps_photography.manager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tags the user manages and the folders photos were imported from are kept in XML files of the
 * module's folders, and come back when the module starts again.
 */
class TagAndImportListsTest {

    @TempDir
    Path dir;

    @Test
    void tagsKeptAcrossSessions() {
        TagManager tags = new TagManager(dir.toFile());
        tags.addTag("bench");
        tags.addTag("tree");
        tags.addTag("bench");
        tags.addTag("lamp");
        tags.updateTag("tree", "oak");
        tags.removeTag("lamp");
        tags.removeTag("unknown");

        /* The next session reads the same tags, in order, renamed in place. */
        TagManager next = new TagManager(dir.toFile());
        assertArrayEquals(new String[] {"bench", "oak"}, next.getTags());

        /* A photo's memo values pass the check only when none of them is a known tag. */
        assertTrue(next.checkMemoValues(null));
        assertTrue(next.checkMemoValues(new String[] {"Bench", "pole"}));
        assertFalse(next.checkMemoValues(new String[] {"pole", "oak"}));

        /* Without a data folder nothing is read or written. */
        TagManager none = new TagManager(null);
        none.addTag("x");
        assertNull(none.getTagsPath());
        assertEquals(1, none.getTags().length);
    }

    @Test
    void importFoldersKeptAcrossSessions() {
        ImportManager imports = new ImportManager(dir.toFile());
        imports.addDirectory("/photos/2021");
        imports.addDirectory("/photos/2022");
        imports.addDirectory("/photos/2021");
        imports.removeDirectory("/photos/2022");
        imports.addDirectory("/photos/2023");

        assertArrayEquals(new String[] {"/photos/2021", "/photos/2023"}, new ImportManager(dir.toFile()).getDirectories());
        assertEquals(0, new ImportManager(null).getDirectories().length);
    }
}
