package com.torvibex.orbitx.uif.measure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvibex.orbitx.uif.MapWindow;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * Measuring on the map viewer: clicked points give the length, the enclosed area and the angle of
 * the polyline through them, in metres on the ground. The view shows UTM 31N near its central
 * meridian, where a grid metre is a ground metre within 0.04 %.
 */
class DistanceMeasureTest {

    @Test
    void clickedPointsGiveLengthAreaAndAngle() throws Exception {
        try (MapWindow map = new MapWindow("32631", 500000, 5600000)) {
            MeasureFunctionGroup group = new MeasureFunctionGroup(map.manager);
            map.manager.add(group);
            ArrayList<Double[]> measures = new ArrayList<Double[]>();
            group.getDistanceMeasureFunction().addMeasureListener(
                    (function, length, area, angle) -> measures.add(new Double[] {length, area, angle}));
            group.getDistanceMeasureFunction().getStartAction().doAction();

            /* (20, 20) east 100 m to (120, 20), north 50 m to (120, 70), then a double click. */
            map.click(20, 80, 1);
            map.click(120, 80, 1);
            map.click(120, 30, 1);
            map.click(120, 30, 2);
            Double[] last = measures.get(measures.size() - 1);
            assertEquals(150, last[0], 150e-3);
            assertEquals(2500, last[1], 2500e-3);
            assertEquals(90, last[2], 0.01);

            /* Two points after the end start a new line: a length only. */
            map.click(0, 100, 1);
            map.click(30, 60, 1);
            last = measures.get(measures.size() - 1);
            assertEquals(50, last[0], 50e-3);
            assertNull(last[1]);

            /* Stopping clears the measurement. */
            group.getStopAction().doAction();
            assertNull(measures.get(measures.size() - 1)[0]);
        }
    }
}
