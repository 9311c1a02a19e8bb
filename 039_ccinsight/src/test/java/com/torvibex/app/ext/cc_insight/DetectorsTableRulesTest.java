/*
 * Checks three rules of the detector table. getDateTime cuts ISO date-times to the minute and
 * passes other text through. DetectorData.search matches a trimmed, case-insensitive text against
 * a row's fields. DetectorsTableModel holds, returns and clears its records.
 */
package com.torvibex.app.ext.cc_insight;

import com.torvibex.app.ext.cc_insight.model.DetectorData;
import com.torvibex.app.ext.cc_insight.model.DetectorsTableModel;

import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** How a model's date is shown, which rows a search keeps, and the rows of the table. */
class DetectorsTableRulesTest {

    @Test
    void datesAreShownToTheMinuteAndOtherTextsAsTheyAre() {
        // Seconds and zone are dropped, not converted: the +02:00 offset still shows 14:30.
        assertEquals("2023-04-05 14:30", DetectorsTableModel.getDateTime("2023-04-05T14:30:59Z"));
        assertEquals("2023-04-05 14:30", DetectorsTableModel.getDateTime("2023-04-05T14:30:00+02:00"));
        // Surrounding blanks are trimmed before parsing, and a value without seconds also parses.
        assertEquals("2023-04-05 14:30", DetectorsTableModel.getDateTime(" 2023-04-05T14:30 "));
        // Text that is not a date-time comes back unchanged, not as the dash.
        assertEquals("April 2023", DetectorsTableModel.getDateTime("April 2023"));
        // Null and blank-only input both give the placeholder " - ".
        assertEquals(" - ", DetectorsTableModel.getDateTime(null));
        assertEquals(" - ", DetectorsTableModel.getDateTime(" "));
    }

    @Test
    void aSearchKeepsTheRowsShowingItsTextAndTheTableHoldsThem() {
        DetectorData cars = new DetectorData(new File("cars"), "Cars", "cars", "Objects2D", "vehicles", " - ", "1.2", "true");
        // A null or blank query keeps the row.
        assertTrue(cars.search(null));
        assertTrue(cars.search("  "));
        // Matching ignores case and looks inside fields, so "VEHIC" finds "vehicles"; the padded "
        // 1.2 " finds the version after trimming.
        assertTrue(cars.search("VEHIC"));
        assertTrue(cars.search(" 1.2 "));
        assertFalse(cars.search("signs"));
        // isSupported follows the last constructor argument, "true" or "false".
        assertTrue(cars.isSupported());
        assertFalse(new DetectorData(new File("x"), "X", "x", " - ", " - ", " - ", " - ", "false").isSupported());

        DetectorsTableModel table = new DetectorsTableModel();
        // A row index on an empty table yields null instead of throwing.
        assertNull(table.getRecord(0));
        table.addDetectorData(cars);
        assertEquals(1, table.getRowCount());
        // The task type column shows the fourth constructor argument.
        assertEquals("Objects2D", table.getValueAt(0, DetectorsTableModel.INDEX_TASK_TYPE));
        assertEquals(cars, table.getRecord(0));
        assertFalse(table.isCellEditable(0, 0));
        table.clearTable();
        assertEquals(0, table.getRowCount());
    }
}
