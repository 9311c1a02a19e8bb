package com.torvibex.app.ext.mapping.util;

import com.torvibex.app.ext.mapping.logging.ProcessedLogObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The log of a mapping resource (metadata/log.xml): every write adds an entry to its kind and
 * keeps the earlier ones; a write without its first value adds nothing.
 */
class ResourceLogTest {

    @Test
    void eachWriteAddsAnEntryOfItsKind(@TempDir File resource) {
        assertNull(MappingUtil.readLogObject(resource));

        MappingUtil.writeImportLogObject(resource, "surveyor", "mobile_template", "28992", "4326");
        MappingUtil.writeProcessedLogObject(resource, "surveyor", "run1");
        MappingUtil.writeProcessedLogObject(resource, "surveyor", "run2");
        MappingUtil.writeOpenLogObject(resource, "surveyor");
        MappingUtil.writeAddLogObject(resource, null);

        assertEquals("mobile_template", MappingUtil.getImportLogObject(resource).getTemplate());
        assertEquals("28992", MappingUtil.getImportLogObject(resource).getCRS());
        ProcessedLogObject[] processed = MappingUtil.getProcessedLogObjects(resource);
        assertEquals(2, processed.length);
        assertEquals("run2", processed[1].getRun());
        assertEquals(4, MappingUtil.readLogObject(resource).getAllEntries().length);
    }
}
