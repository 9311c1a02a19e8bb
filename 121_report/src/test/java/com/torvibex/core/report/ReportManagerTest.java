/*
 * Checks that a panel registered with ReportManager through getReportButton is asked to fill a
 * ReportComponent, and that createReport writes the PDF the component describes. ProfilePanel
 * stands in for a panel: it fills only profile components addressed to itself, records each
 * location it is given, and supplies its own default location when none was passed. The first test
 * reads the written PDF back with PDFBox and checks its metadata, its text, a replaced parameter
 * value, the parameter order and the single image. The second test checks that createReport
 * returns false when no listener has the type or no location results, and that a panel of another
 * type fills nothing.
 */
package com.torvibex.core.report;

import com.torvibex.core.report.model.ReportComponent;
import com.torvibex.core.report.publics.IReportListener;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A panel takes its report button, fills the profile report the way the cross-section panel
 * does, and the PDF is read back; the rules of which listener fills a report and where it goes.
 */
class ReportManagerTest {

    /**
     * Report type key that the panel registers under and that reports are requested with; the
     * second test's other type strings must differ from it.
     */
    private static final String PROFILE = "report_type_profile";

    @TempDir
    Path dir;

    /** A panel like the cross-section panel: fills only its own profile reports. */
    static final class ProfilePanel implements IReportListener {
        /**
         * One entry per fill, holding the location as the manager passed it, or null when none was
         * passed; the second test's two calls with null leave two nulls here.
         */
        final List<String> filled = new ArrayList<>();
        String defaultLocation;

        @Override
        public void createReport(IReportListener reportListener, ReportComponent component) {
            // Returns at once for another listener or another report type, so a panel registered
            // under a different type never records or fills anything.
            if (reportListener != this || !component.isReportType(PROFILE)) {
                return;
            }
            filled.add(component.getReportLocation());
            // Only a missing location is replaced; a path the caller passed, as in the first test,
            // is kept.
            if (component.getReportLocation() == null) {
                component.setReportLocation(defaultLocation);
            }
            component.setAuthor("Acme Survey");
            component.setTitle("Profiles & Cross Sections");
            component.setCreator("alice");
            component.setSubject("This is a Acme Profile Report");
            component.setReportName("Profile");
            component.setReportModule("Profiles & Cross Sections");
            component.setReportDate(new Date(0));
            component.setResourceName("roads.laz");
            component.setResourceType("PointCloud");
            component.setInfoName("Slice");
            // Width is set twice: the first test expects 1.500 m to replace 1.000 m while Width
            // still comes before Height, so parameters are keyed by name and keep the order in
            // which they were first set.
            component.setInfoParameter("Width", "1.000 m");
            component.setInfoParameter("Height", "2.000 m");
            component.setInfoParameter("Width", "1.500 m");
            // This is the only image the panel sets; the first test expects exactly one XObject on
            // page 0.
            component.setOverviewImage(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB));
            component.setSubInfoName("Profile");
            component.setSubInfoParameter("Length", "5.000 m");
            // The first row is the table header and the rows after it are data; the first test
            // looks for the Z value 3.500 of the second point.
            component.setDetails(new String[][] { { "Point", "X", "Y", "Z" }, { "1", "1.00", "2.00", "3.000" }, { "2", "4.00", "6.00", "3.500" } });
        }
    }

    /** The export's report: written to the given file and read back. */
    @Test
    void profileReportIsWrittenAndReadBack() throws Exception {
        ReportManager manager = new ReportManager();
        ProfilePanel panel = new ProfilePanel();
        // This call also registers the panel for PROFILE; without it createReport would find no
        // listener and return false, as the second test shows for an unregistered type.
        JButton button = manager.getReportButton(PROFILE, panel);
        assertNotNull(button);
        File pdf = dir.resolve("report_1.pdf").toFile();

        // Returns true only once the PDF exists at the given path.
        assertTrue(manager.createReport(PROFILE, pdf.getPath(), false));

        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDDocumentInformation information = document.getDocumentInformation();
            assertEquals("Profiles & Cross Sections", information.getTitle());
            assertEquals("Acme Survey", information.getAuthor());
            assertEquals("alice", information.getCreator());
            String text = new PDFTextStripper().getText(document);
            assertTrue(text.contains("Report: Profile"));
            assertTrue(text.contains("PointCloud"));
            // The missing "1.000 m" shows that the second Width value replaced the first rather
            // than being added next to it.
            assertTrue(text.contains("Slice") && text.contains("1.500 m") && !text.contains("1.000 m"));
            assertTrue(text.contains("Length") && text.contains("5.000 m"));
            assertTrue(text.contains("3.500"));
            assertTrue(text.indexOf("Width") < text.indexOf("Height"));
            assertEquals(1, count(document.getPage(0).getResources().getXObjectNames()));
        }
    }

    /**
     * getXObjectNames gives an Iterable, not a collection, so the names are counted by walking
     * them.
     */
    private static int count(Iterable<COSName> names) {
        int n = 0;
        for (COSName ignored : names) n++;
        return n;
    }

    /** Other types are not filled; without a listener of the type or a location nothing is written. */
    @Test
    void onlyListenersOfTheTypeFillAndALocationIsNeeded() throws Exception {
        ReportManager manager = new ReportManager();
        ProfilePanel panel = new ProfilePanel();
        ProfilePanel other = new ProfilePanel();
        manager.getReportButton(PROFILE, panel);
        manager.getReportButton("report_type_slopes", other);
        File pdf = dir.resolve("x.pdf").toFile();

        // No listener is registered for the volume type, so nothing is filled, createReport
        // returns false and no file is written.
        assertFalse(manager.createReport("report_type_volume", pdf.getPath(), false));
        assertFalse(pdf.exists());
        // The panel keeps no default location: the report has nowhere to go.
        assertFalse(manager.createReport(PROFILE, null, false));
        // The slopes panel is skipped both times, because its own type check rejects the profile
        // component.
        assertTrue(other.filled.isEmpty());

        // A location the listener sets when none is given is used.
        panel.defaultLocation = dir.resolve("user/report/doc.pdf").toString();
        // The path lies in folders that do not yet exist under the fresh temporary directory, so
        // the file existing afterwards means the manager created the parent folders too.
        assertTrue(manager.createReport(PROFILE, null, false));
        assertTrue(new File(panel.defaultLocation).isFile());
        // One entry from the failed call and one from this call, both null because no location was
        // passed.
        assertEquals(2, panel.filled.size());
    }
}
