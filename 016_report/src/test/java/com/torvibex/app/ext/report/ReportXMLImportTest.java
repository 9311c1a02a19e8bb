package com.torvibex.app.ext.report;

import com.torvibex.app.ext.report.importer.xml.XMLImporter;
import com.torvibex.app.ext.report.model.Block;
import com.torvibex.app.ext.report.model.Report;
import com.torvibex.app.ext.report.model.elements.ImageElement;
import com.torvibex.app.ext.report.model.elements.TableElement;
import com.torvibex.app.ext.report.model.elements.TableRowElement;
import com.torvibex.app.ext.report.model.elements.TextElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The XML importer reads the shipped sample report, and the rules of its tags.
 */
class ReportXMLImportTest {

    @TempDir
    Path dir;

    private static byte[] shipped(String name) throws Exception {
        try (InputStream in = ReportXMLImportTest.class.getResourceAsStream("/resources_ext_gen_report/sample/" + name)) {
            return in.readAllBytes();
        }
    }

    private Path write(String name, String xml) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The sample: title, summary lines, a block with text, a table with a header row and an image. */
    @Test
    void readsTheSampleReport() throws Exception {
        Path xml = dir.resolve("report.xml");
        Files.write(xml, shipped("report.xml"));
        Files.createDirectories(dir.resolve("img"));
        Files.write(dir.resolve("img/marker.png"), shipped("img/marker.png"));

        Report report = new XMLImporter().parse(xml.toFile());

        assertEquals("Survey of Main Street", report.getTitle());
        assertEquals("Project name: Main Street", ((TextElement) report.getSummary().getElements().get(0)).getText());
        assertEquals("Operator: alice", ((TextElement) report.getSummary().getElements().get(1)).getText());
        Block block = report.getBlocks().get(0);
        assertEquals("Measurements", block.getTitle());
        assertEquals("Two points were measured along the road.", ((TextElement) block.getElements().get(0)).getText());
        TableElement table = (TableElement) block.getElements().get(1);
        assertEquals(3, table.getRows().size());
        assertTrue(table.getRows().get(0).isHead());
        TableRowElement row = table.getRows().get(2);
        assertEquals("4.00", row.getCells().get(1).getText());
        ImageElement image = (ImageElement) block.getElements().get(2);
        assertArrayEquals(shipped("img/marker.png"), image.getData());
        assertEquals("Marker", image.getCaption());
    }

    /** An unknown tag drops its whole block only; an image without src is left out of its block. */
    @Test
    void unsupportedTagsAndImagesWithoutSource() throws Exception {
        Report report = new XMLImporter().parse(write("r.xml", "<report><title>T</title>"
                + "<block><title>bad</title><text>x</text><chart/></block>"
                + "<block><title>good</title><image/><text>kept</text></block></report>").toFile());

        assertEquals(1, report.getBlocks().size());
        Block block = report.getBlocks().get(0);
        assertEquals("good", block.getTitle());
        assertEquals(1, block.getElements().size());
        assertEquals("kept", ((TextElement) block.getElements().get(0)).getText());
        assertNull(report.getSummary());
    }

    /** An image path leading out of the report's folder is not read; one inside is. */
    @Test
    void imagesAreReadOnlyInsideTheReportFolder() throws Exception {
        Files.write(dir.resolve("secret.png"), new byte[] { 1, 2, 3 });
        Files.write(Files.createDirectories(dir.resolve("reports")).resolve("in.png"), new byte[] { 4, 5 });
        Report report = new XMLImporter().parse(write("reports/r.xml",
                "<report><block><image src=\"../secret.png\"/><image src=\"in.png\"/></block></report>").toFile());

        Block block = report.getBlocks().get(0);
        assertNull(((ImageElement) block.getElements().get(0)).getData());
        assertArrayEquals(new byte[] { 4, 5 }, ((ImageElement) block.getElements().get(1)).getData());
    }

    /** Another root element, a broken document and a missing file give no report. */
    @Test
    void notAReportGivesNull() throws Exception {
        assertNull(new XMLImporter().parse(write("a.xml", "<document><title>T</title></document>").toFile()));
        assertNull(new XMLImporter().parse(write("b.xml", "<report><title>T</report>").toFile()));
        assertNull(new XMLImporter().parse(dir.resolve("missing.xml").toFile()));
    }
}
