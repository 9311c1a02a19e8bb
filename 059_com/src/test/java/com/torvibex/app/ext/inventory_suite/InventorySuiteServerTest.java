/*
 * Checks that the inventory server's file-copy request writes only inside its configured documents
 * folder. The test builds a server home holding properties.ini, loads the server from it, then
 * sends two copy requests for the same photo: one into a sub-folder of the documents folder, which
 * must copy the bytes, and one into a folder outside it, which must be rejected.
 */
package com.torvibex.app.ext.inventory_suite;

import com.torvibex.app.edl.module.ModuleRequest;
import com.torvibex.app.edl.util.DataObject;
import com.torvibex.tool.network.ServiceDeclaration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class InventorySuiteServerTest {

    @TempDir
    File dir;

    /**
     * Argument order is target then source, stored in fields 1 and 2 after the request code in
     * field 0.
     */
    private static ModuleRequest copyFile(File target, File source) {
        DataObject d = new DataObject(3);
        d.setInt(0, 13);
        d.setString(1, target.getPath());
        d.setString(2, source.getPath());
        return new ModuleRequest(d);
    }

    @Test
    void photosAreCopiedIntoTheDocumentsFolderOnly() throws Exception {
        File home = new File(dir, "InventorySuiteServer");
        home.mkdirs();
        File documents = new File(dir, "documents");
        Files.write(new File(home, "properties.ini").toPath(), List.of(
                "PATH.THEMES=" + new File(dir, "themes.xml").getPath(), "PATH.DOCUMENTS=" + documents.getPath()));
        InventorySuiteServer server = new InventorySuiteServer();
        server.load(null, new ServiceDeclaration("InventorySuiteServer", InventorySuiteServer.class.getName(), new String[0], null, home));
        File photo = new File(dir, "IMG_0001.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});

        // The object folder is created first, so the copy only writes the file and does not create
        // folders.
        File objectFolder = new File(documents, "TREES/17");
        objectFolder.mkdirs();
        server.process(copyFile(new File(objectFolder, "IMG_0001.jpg"), photo));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(objectFolder, "IMG_0001.jpg").toPath()));

        File other = new File(dir, "other");
        other.mkdirs();
        // A target outside PATH.DOCUMENTS must throw before anything is written, which the next
        // assertion checks.
        assertThrows(IllegalArgumentException.class, () -> server.process(copyFile(new File(other, "IMG_0001.jpg"), photo)));
        assertFalse(new File(other, "IMG_0001.jpg").exists());
    }
}
