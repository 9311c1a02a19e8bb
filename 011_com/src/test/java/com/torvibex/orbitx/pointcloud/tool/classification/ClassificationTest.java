/*
 * Checks the classification tools on a 5 x 4 x 3 test grid whose z layers carry classes 0, 1 and
 * 2. It lists and counts the classes, filters a provider down to one class, and combines x
 * thresholds through logical formulas. XBelow is a minimal boolean formula that needs only
 * geometry. The combined formulas are evaluated point by point by calling getFormulaValue
 * directly, with null block and tile.
 */
package com.torvibex.orbitx.pointcloud.tool.classification;

import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.formula.LogicalAnd;
import com.torvibex.orbitx.pointcloud.formula.LogicalNot;
import com.torvibex.orbitx.pointcloud.formula.LogicalOr;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The classes of a point cloud: listed and counted, split off one by one, and selected through
 * combined selection formulas.
 */
class ClassificationTest {

    /** A grid of 5 x 4 x 3 points; each layer is a class (0, 1, 2). */
    private static String grid(File dir) throws Exception {
        File file = new File(dir, "classes.testgrid");
        // Spacing 2 gives x = 0, 2, 4, 6, 8 and z = 0, 2, 4, with 5 x 4 = 20 points per layer.
        Files.write(file.toPath(), "count.x=5\ncount.y=4\ncount.z=3\nspacing=2\n".getBytes("UTF-8"));
        return file.getPath();
    }

    /** A selection of the points whose x is below a limit. */
    private static final class XBelow extends AttributeFormula {
        /**
         * Points are selected when their x is strictly below this value.
         */
        private final double limit;

        XBelow(double limit) { this.limit = limit; }

        /**
         * Declares the result as a Selection attribute whose default is FALSE, the same value as
         * getDefaultAttributeValue.
         */
        public PointAttribute getFormulaAttribute() { return new PointAttribute("Selection", "", 1, FALSE); }
        public AttributeValue getDefaultAttributeValue() { return FALSE; }
        public void prepareFor(PointCloudReaderMR reader, int level) { }
        /**
         * Only coordinates are read, so no stored attribute is requested.
         */
        public boolean needsGeometry() { return true; }
        public boolean needsAttribute(int index, PointAttribute attribute) { return false; }
        /**
         * All grid x values are at least 0, so a limit of 0 or less selects nothing, and every
         * block and tile is then wholly default.
         */
        public boolean isDefaultBlock(BlockIndex block) { return limit <= 0; }
        public boolean isDefaultTile(BlockIndex block, TileIndex tile) { return limit <= 0; }
        public void getFormulaValue(BlockIndex block, TileIndex tile, CloudPoint p, AttributeValue v) {
            // Strict comparison: a point at x = 4 is not below 4.
            v.setBoolean(p.getX() < limit);
        }
    }

    @Test
    void classesAreListedCountedAndSplit(@TempDir File dir) throws Exception {
        String file = grid(dir);
        // Classes come back in ascending order, one entry per layer.
        assertEquals(Arrays.asList(0, 1, 2), ListClassifications.listFileClassifications(file));
        TreeMap<String, Long> counts = ListClassifications.readClassCounts(file, null);
        assertEquals(3, counts.size());
        // Counts are keyed by class text; class 1 is one layer of 20 points.
        assertEquals(Long.valueOf(20), counts.get("1"));

        // Wraps a full provider so only class 1 points come through.
        PointCloudProvider layer = new ClassificationProvider(StandardReaders.getProvider(file, null), 1);
        int n = 0;
        for (CloudPoint p; (p = layer.nextPoint()) != null; n++) {
            // Class 1 is the middle layer, at z = 1 x spacing 2.
            assertEquals(2.0, p.getZ());
            assertEquals(1, p.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName()).asInt());
        }
        assertEquals(20, n);
        layer.close();
    }

    @Test
    void selectionsCombine(@TempDir File dir) throws Exception {
        // x < 4 holds x = 0, 2; x < 7 holds x = 0, 2, 4, 6.
        AttributeFormula and = new LogicalAnd(new XBelow(7), new LogicalNot(new XBelow(4)));
        // XBelow(0) selects nothing, so this OR selects exactly what XBelow(4) does: x = 0 and 2.
        AttributeFormula or = new LogicalOr(new XBelow(0), new XBelow(4));
        // An AND of boolean formulas is itself boolean.
        assertTrue(and.isBoolean());
        // An AND is default (unselected) when one side is; an OR only when both are.
        assertTrue(new LogicalAnd(new XBelow(0), new XBelow(4)).isDefaultBlock(null));
        // The XBelow(4) side has a limit above 0 and is not default, so the OR is not either.
        assertFalse(or.isDefaultBlock(null));

        PointCloudProvider points = StandardReaders.getProvider(grid(dir), null);
        // One value is reused for both formulas, and each getFormulaValue call overwrites it.
        AttributeValue value = new AttributeValue();
        int inAnd = 0;
        int inOr = 0;
        for (CloudPoint p; (p = points.nextPoint()) != null; ) {
            // Null block and tile are enough here, because XBelow ignores both.
            and.getFormulaValue(null, null, p, value);
            if (value.getBoolean()) {
                inAnd++;
                // x < 7 and not x < 4 leaves only x = 4 and x = 6.
                assertTrue(p.getX() == 4 || p.getX() == 6);
            }
            or.getFormulaValue(null, null, p, value);
            if (value.getBoolean()) inOr++;
        }
        // 2 of 5 columns, 4 rows, 3 layers each.
        assertEquals(24, inAnd);
        // x = 0 and 2 give 2 columns x 4 rows x 3 layers = 24, the same count as the AND.
        assertEquals(24, inOr);
        and.close();
    }
}
