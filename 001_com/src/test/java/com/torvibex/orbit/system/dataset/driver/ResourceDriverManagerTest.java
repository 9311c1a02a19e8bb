/*
 * Tests the global driver registry: drivers are added and removed by class name, duplicate adds
 * are ignored, and a class that cannot be created is skipped. Lookups take the array from
 * getResourceDriverInfo and pick, for a resource name, the driver whose matching format has the
 * highest read or write quality. A format with quality zero does not count for that direction. The
 * registry is static, so each test removes every class it may have added.
 */
package com.torvibex.orbit.system.dataset.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.tool.status.StatusList;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The driver registry: drivers registered by class name, and the driver chosen for a resource by
 * the quality of the formats matching its name.
 */
class ResourceDriverManagerTest {

    /** Base of the drivers below: only the description matters to the registry. */
    abstract static class DescribedDriver implements ResourceDriver {
        public DataSet getContext() { return null; }
        public void setContext(DataSet context) { }
        public void openResource(ResourcePool pool, String name, Properties properties) { }
        public void closeResource() { }
        public void resetResource() { }
        public boolean hasDynamicReading() { return false; }
        public boolean canReadResource() { return true; }
        /**
         * The registry only looks at driver descriptions, so a read here would mean the test went
         * wrong.
         */
        public DataSet readResource(boolean background) { throw new UnsupportedOperationException("not read in this test"); }
        public boolean canWriteResource() { return true; }
        public void writeResource(DataSet dataSet, boolean checkOnly, StatusList statuses) { }
    }

    /** Reads "*.dat" well, writes it poorly, and handles CSV. */
    public static final class DatDriver extends DescribedDriver {
        /**
         * For "*.dat" it reads at 1.0 and writes at 0.5; CSV is 1.0 both ways.
         */
        public ResourceDriverInfo getDriverInfo() {
            return new ResourceDriverInfo(DatDriver.class.getName(), "Dat", "Test", "1", new ResourceFormat[] {
                new ResourceFormat("DAT", "Dat", "1", "*.dat", 1.0f, 0.5f, true, false, null),
                new ResourceFormat("CSV", "Comma separated", "1", "*.csv", 1.0f, 1.0f, true, false, null)});
        }
    }

    /** Reads "*.dat" better than DatDriver and cannot write it; its image format is never offered. */
    public static final class BetterDatDriver extends DescribedDriver {
        /**
         * For "*.dat" it reads at 2.0 and writes at 0.0; IMG reads at 0.0 and writes at 1.0.
         */
        public ResourceDriverInfo getDriverInfo() {
            return new ResourceDriverInfo(BetterDatDriver.class.getName(), "Better dat", "Test", "1", new ResourceFormat[] {
                new ResourceFormat("DAT2", "Dat", "1", "*.dat", 2.0f, 0.0f, true, false, null),
                new ResourceFormat("IMG", "Image", "1", "*.img", 0.0f, 1.0f, false, false, null)});
        }
    }

    @AfterEach
    void unregister() {
        // Removal runs for every name, including ones a test never added or that failed to load.
        ResourceDriverManager.removeDriver(DatDriver.class.getName());
        ResourceDriverManager.removeDriver(BetterDatDriver.class.getName());
        ResourceDriverManager.removeDriver("com.torvibex.test.MissingDriver");
    }

    @Test
    void choosesTheDriverOfBestQualityForAResource() {
        ResourceDriverManager.addDriver(DatDriver.class.getName());
        // The second add of the same class must not register it twice.
        ResourceDriverManager.addDriver(DatDriver.class.getName());
        ResourceDriverManager.addDriver(BetterDatDriver.class.getName());
        // A class that cannot be created is skipped, not fatal
        ResourceDriverManager.addDriver("com.torvibex.test.MissingDriver");

        ResourceDriverInfo[] infos = ResourceDriverManager.getResourceDriverInfo();
        // Two drivers remain: the duplicate is ignored and the missing class left nothing behind.
        assertEquals(2, infos.length);
        // Both drivers match "*.dat" for reading, and 2.0 beats 1.0.
        assertEquals(BetterDatDriver.class.getName(), ResourceDriverManager.findReadDriver(infos, "/data/roads.dat").getClassName());
        // For writing, 0.5 beats 0.0, so the lower-read driver wins.
        assertEquals(DatDriver.class.getName(), ResourceDriverManager.findWriteDriver(infos, "/data/roads.dat").getClassName());
        // Access properties after '|' do not take part in the match; case is ignored
        assertEquals(BetterDatDriver.class.getName(), ResourceDriverManager.findReadDriver(infos, "/data/ROADS.DAT|encoding=UTF-8").getClassName());
        // No format, or only a zero quality, matches
        assertNull(ResourceDriverManager.findReadDriver(infos, "/data/roads.shp"));
        // The only "*.img" format has read quality 0.0, so no read driver is found; its write
        // quality 1.0 makes it the write driver.
        assertNull(ResourceDriverManager.findReadDriver(infos, "/data/photo.img"));
        assertEquals(BetterDatDriver.class.getName(), ResourceDriverManager.findWriteDriver(infos, "/data/photo.img").getClassName());
    }

    @Test
    void listsTheFormatsForReadingAndWriting() {
        ResourceDriverManager.addDriver(DatDriver.class.getName());
        ResourceDriverManager.addDriver(BetterDatDriver.class.getName());
        ResourceDriverInfo[] infos = ResourceDriverManager.getResourceDriverInfo();

        // Of the four formats, the one with zero read quality is left out; for writing, the one
        // with zero write quality is left out, so each list has three.
        assertEquals(3, ResourceDriverManager.getReadFormats(infos).length);
        assertEquals(3, ResourceDriverManager.getWriteFormats(infos).length);
        // Two of the three writable formats are left once image and database based ones are
        // excluded.
        assertEquals(2, ResourceDriverManager.getWriteFormatsNoImageAndDatabaseBased().size());
        // The array follows registration order, so DatDriver comes first and its second format is
        // CSV.
        assertSame(infos[0].getFormats()[1], ResourceDriverManager.getCSVFormat(infos));
        assertTrue(ResourceDriverManager.isExtensionAvailable("dat2"));
        assertFalse(ResourceDriverManager.isExtensionAvailable("shp"));
        // Removing a driver also takes its formats out of the extension lookup.
        ResourceDriverManager.removeDriver(BetterDatDriver.class.getName());
        assertFalse(ResourceDriverManager.hasDriver(BetterDatDriver.class.getName()));
        assertFalse(ResourceDriverManager.isExtensionAvailable("dat2"));
    }
}
