/*
 * Checks AssetDocuments.renameDocumentsToPrefix on a document list file in a JUnit temporary
 * directory. One test registers a document in memory, renames it and reads back its id. The other
 * writes malformed XML and expects the file to be left unchanged.
 */
package com.torvibex.tool.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.tool.Files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Renaming the document links of a copied asset object.
 */
class AssetDocumentsTest {

    @Test
    void renameSwapsOnlyTheLeadingPrefix(@TempDir Path directory) {
        File file = new File(directory.toFile(), "5_documents.xml");
        AssetDocuments documents = new AssetDocuments();
        // The id contains '5_' again inside '15_', so only the leading occurrence may change.
        documents.addDocument(file, new AssetDocument("5_plan_15_a.pdf", null, null, null, null, null, ""));

        documents.renameDocumentsToPrefix(file, "5_", "7_");

        documents.updateDocuments(file);
        assertEquals("7_plan_15_a.pdf", documents.getDocuments().get(0).getDocumentId());
    }

    @Test
    void renameLeavesAnUnreadableFileAsItWas(@TempDir Path directory) throws IOException {
        File file = new File(directory.toFile(), "5_documents.xml");
        // The RECORDS element is never closed, so this text is not well-formed XML.
        String text = "<RECORDS><RECORD><DOCUMENT_ID>5_plan.pdf</DOCUMENT_ID></RECORD>";
        Files.writeText(file, text);

        new AssetDocuments().renameDocumentsToPrefix(file, "5_", "7_");

        // The file text read back must equal exactly what was written.
        assertEquals(text, Files.readText(file));
    }
}
