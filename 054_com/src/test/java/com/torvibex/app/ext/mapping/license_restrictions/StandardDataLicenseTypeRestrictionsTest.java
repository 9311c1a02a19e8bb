package com.torvibex.app.ext.mapping.license_restrictions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The license check of a data file opened by name: only data files that carry a license type are
 * checked, and one whose license type can't be read is refused.
 */
class StandardDataLicenseTypeRestrictionsTest {

    @Test
    void unreadableLicensedFileIsRefusedOthersPass(@TempDir File dir) throws Exception {
        File cloud = new File(dir, "cloud.opc");
        Files.write(cloud.toPath(), "not a point cloud".getBytes("UTF-8"));
        File text = new File(dir, "notes.txt");
        Files.write(text.toPath(), "text".getBytes("UTF-8"));

        assertFalse(StandardDataLicenseTypeRestrictions.checkFileName(cloud.getPath()));
        assertTrue(StandardDataLicenseTypeRestrictions.checkFileName(text.getPath()));
        // A dataset name that is no local file (a server dataset) has nothing to check.
        assertTrue(StandardDataLicenseTypeRestrictions.checkFileName("themes/roads"));
    }
}
