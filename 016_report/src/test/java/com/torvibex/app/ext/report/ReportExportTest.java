/*
 * Checks three export paths: ReportClientApp turns the sample XML into one HTML page under the
 * temporary folder, ReportClient.exportTemp writes only for a matching format with a report and
 * format given, and PDFExporter wraps text, runs onto more pages and replaces characters. The
 * first test swaps java.io.tmpdir and restores it afterwards, while the second points the
 * <TEMPDIR> meta mapping at its own folder. All files land inside the JUnit folder.
 */
package com.torvibex.app.ext.report;

import com.torvibex.app.ext.report.exporter.PDFExporter;
import com.torvibex.app.ext.report.model.Block;
import com.torvibex.app.ext.report.model.Report;
import com.torvibex.app.ext.report.model.elements.TableDataElement;
import com.torvibex.app.ext.report.model.elements.TableElement;
import com.torvibex.app.ext.report.model.elements.TableRowElement;
import com.torvibex.app.ext.report.model.elements.TextElement;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ReportClientApp imports the sample report and exports it as HTML, and the rules of the PDF
 * export.
 */
class ReportExportTest {

    /**
     * JUnit makes a fresh folder for each test and removes it afterwards, so files from one test
     * never show up in another test's checks.
     */
    @TempDir
    Path dir;

    /** The README command: -import:report.xml -export:html writes an HTML page in the temporary folder. */
    @Test
    void reportClientAppExportsTheSampleAsHtml() throws Exception {
        Path xml = dir.resolve("report.xml");
        // The sample is copied from the classpath into a plain file, because the app is given a
        // file path in its -import argument.
        try (InputStream in = getClass().getResourceAsStream("/resources_ext_gen_report/sample/report.xml")) {
            Files.write(xml, in.readAllBytes());
        }
        Path temp = Files.createDirectories(dir.resolve("temp"));
        String before = System.getProperty("java.io.tmpdir");
        // The temporary folder is redirected so the export lands inside the test folder; the
        // finally block restores it even when main throws, so later tests see the usual value.
        System.setProperty("java.io.tmpdir", temp.toString());
        try {
            ReportClientApp.main(new String[] { "-systempath:" + dir, "-import:" + xml, "-export:html" });
        } finally {
            System.setProperty("java.io.tmpdir", before);
        }

        List<Path> pages;
        // walk descends into subfolders, since the page is expected inside a folder named orbit_
        // followed by digits and _html.
        try (Stream<Path> files = Files.walk(temp)) {
            pages = files.filter(p -> p.getFileName().toString().equals("tempExport.html")).toList();
        }
        assertEquals(1, pages.size());
        assertTrue(pages.get(0).getParent().getFileName().toString().matches("orbit_\\d+_html"));
        String html = Files.readString(pages.get(0), StandardCharsets.UTF_8);
        assertTrue(html.contains("<h1>Survey of Main Street</h1>"));
        assertTrue(html.contains("<p>Project name: Main Street</p>"));
        assertTrue(html.contains("<th>Point</th>") && html.contains("<td>4.00</td>"));
        // The image lies beside the shipped sample only, so here it is left out; its caption stays.
        assertTrue(html.contains("<figcaption>Marker</figcaption>"));
    }

    /** The format is matched without letter case; other formats, a null report or format write nothing. */
    @Test
    void exportTempFormats() throws Exception {
        Path temp = Files.createDirectories(dir.resolve("temp2"));
        com.torvibex.tool.setting.Settings.setMetaMapping("<TEMPDIR>", temp.toString());
        Report report = new Report();
        report.setTitle("T & <U>");
        ReportClient client = new ReportClient();
        // An unknown format, a null report and a null format must each write nothing, so the
        // folder is still empty when it is listed below.
        client.exportTemp(report, "rtf");
        client.exportTemp(null, "html");
        client.exportTemp(report, null);
        try (Stream<Path> files = Files.list(temp)) {
            assertEquals(0, files.count());
        }
        // Upper case "HTML" shows that the format is matched without letter case, and the title
        // shows that &, < and > are escaped in the page.
        client.exportTemp(report, "HTML");
        try (Stream<Path> files = Files.walk(temp)) {
            Path page = files.filter(Files::isRegularFile).findFirst().orElseThrow();
            assertTrue(Files.readString(page).contains("<h1>T &amp; &lt;U&gt;</h1>"));
        }
    }

    /** Long texts wrap, long tables run onto more pages, characters the font lacks become '?'. */
    @Test
    void pdfWrapsPagesAndReplacesCharacters() throws Exception {
        Report report = new Report();
        // ü can be shown by Helvetica, the check mark cannot, so printable turns only the check
        // mark into '?'.
        report.setTitle("Zürich \u2713");
        report.setAuthor("Acme");
        Block block = new Block();
        // 200 words are far wider than the 495-point text width (595 minus two 50-point margins),
        // so wrap must split them over many lines.
        block.addElement(new TextElement("word ".repeat(200), null));
        List<TableRowElement> rows = new ArrayList<>();
        // Each one-line row is 10 × 1.35 + 2 × 3 = 19.5 points high, so 80 rows need 1560 points,
        // more than the 742 points a page offers between its margins; need therefore starts new
        // pages.
        for (int i = 0; i < 80; i++) {
            rows.add(new TableRowElement(List.of(new TableDataElement("row" + i, null), new TableDataElement("value", null)), null));
        }
        block.addElement(new TableElement(rows, null));
        report.addBlock(block);
        // Neither sub nor folder exists yet, so write has to create them before saving.
        File out = dir.resolve("sub/folder/r.pdf").toFile();

        new PDFExporter().write(report, out);

        try (PDDocument document = Loader.loadPDF(out)) {
            assertTrue(document.getNumberOfPages() >= 2);
            assertEquals("Acme", document.getDocumentInformation().getAuthor());
            String text = new PDFTextStripper().getText(document);
            assertTrue(text.contains("Zürich ?"));
            assertTrue(text.contains("row79"));
            String firstLine = text.lines().filter(l -> l.startsWith("word")).findFirst().orElseThrow();
            // The first line of words must hold fewer than all 200, which shows the paragraph was
            // wrapped.
            assertFalse(firstLine.split(" ").length >= 200);
        }
    }
}
