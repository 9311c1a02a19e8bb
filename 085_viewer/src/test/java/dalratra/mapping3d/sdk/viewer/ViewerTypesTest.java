/*
 * Checks the rules the bridge types keep. A Promise settles once and runs late handlers at once. A
 * Signal dispatches from a snapshot in connect order. CoordinatePath.getBounds grows bounds point
 * by point, and MapObject.copy gives a deep copy. Failing handlers and listeners are expected to
 * be logged without stopping the ones after them.
 */
package dalratra.mapping3d.sdk.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * The rules the bridge rests on: promises, signals, bounds and map object copies.
 */
class ViewerTypesTest {

    @Test
    void promiseSettlesOnceAndLateHandlersRunAtOnce() {
        List<String> seen = new ArrayList<>();
        Promise<String> promise = new Promise<>();
        // This handler throws, yet the next one must still run when the promise resolves.
        promise.then(v -> { throw new IllegalStateException("handler fault"); }, null);
        promise.then(v -> seen.add("first " + v), e -> seen.add("error"));

        promise.resolve("done");
        // The second resolve and the reject are both ignored, so seen gets no "again" and no
        // "error". The late then runs at once with the first value "done".
        promise.resolve("again");
        promise.reject(new Error(Constants.ERROR_INVALID_ARGUMENT, null));
        promise.then(v -> seen.add("late " + v), e -> seen.add("late error"));

        /* The failing handler does not stop the next one. */
        assertEquals(List.of("first done", "late done"), seen);
    }

    @Test
    void rejectedPromiseRunsOnlyErrorHandlers() {
        List<String> seen = new ArrayList<>();
        Promise<String> promise = new Promise<>();
        promise.then(v -> seen.add("value"), e -> seen.add("error " + e.code));

        promise.reject(new Error(Constants.ADD_VIEW_ERROR_TOO_MANY_VIEWS, "max 4 views"));
        // Resolving after the reject is ignored; the late then runs only its error handler, at
        // once.
        promise.resolve("late");
        promise.then(v -> seen.add("late value"), e -> seen.add("late error"));

        assertEquals(List.of("error too_many_views", "late error"), seen);
    }

    @Test
    void signalDispatchesInConnectOrderAndDisconnectTakesEffectNextTime() {
        List<String> seen = new ArrayList<>();
        Signal<String> signal = new Signal<>();
        Consumer<String> second = v -> seen.add("b" + v);
        Consumer<String> first = new Consumer<>() {
            @Override
            public void accept(String v) {
                seen.add("a" + v);
                // Disconnecting second during a dispatch only affects later dispatches.
                signal.disconnect(second);
            }
        };
        signal.connect(first);
        signal.connect(v -> { throw new IllegalStateException("listener fault"); });
        signal.connect(second);

        // Trace: dispatch "1" adds a1, the throwing listener is logged, and second still adds b1
        // because the snapshot was taken before the disconnect. dispatchObject "2" then reaches
        // only first and the thrower.
        signal.dispatch("1");
        signal.dispatchObject("2");
        // The first disconnect returns true and the second false, so dispatch "3" reaches only the
        // throwing listener and adds nothing.
        assertTrue(signal.disconnect(first));
        assertFalse(signal.disconnect(first));
        signal.dispatch("3");

        assertEquals(List.of("a1", "b1", "a2"), seen);
    }

    @Test
    void boundsGrowWithPointsAndAnEmptyPathGivesInvalidBounds() {
        // An empty path has no points, so its bounds are marked invalid.
        assertFalse(new CoordinatePath().getBounds().valid);

        CoordinatePath path = new CoordinatePath();
        path.crs = "pixel";
        path.parts.add(CoordinatePart.createLine(Coordinate.fromXYZ(null, 3, -1, 5), Coordinate.fromXY(null, -2, 4)));
        // X values 3, -2, 1, 0 give -2..3, and Y values -1, 4, 1, 9 give -1..9. Only the three 3D
        // points feed Z: 5, -7, 2 give -7..5. The crs comes from the path, not from the points.
        path.parts.add(CoordinatePart.createLine(Coordinate.fromXYZ(null, 1, 1, -7), Coordinate.fromXYZ(null, 0, 9, 2)));
        Bounds bounds = path.getBounds();

        assertTrue(bounds.valid);
        assertEquals("pixel", bounds.crs);
        assertEquals(-2.0, bounds.minX);
        assertEquals(3.0, bounds.maxX);
        assertEquals(-1.0, bounds.minY);
        assertEquals(9.0, bounds.maxY);
        /* The 2D point leaves the Z range alone. */
        assertEquals(-7.0, bounds.minZ);
        assertEquals(5.0, bounds.maxZ);
    }

    @Test
    void mapObjectCopyIsIndependent() {
        MapObject object = new MapObject();
        object.fillColor = Color.fromRGBA(1, 2, 3, 4);
        object.spatialPoint = Coordinate.fromXY("4326", 1, 2);
        object.properties = new AMap<String>("_s");
        object.properties.setString("viewId", "v1");

        // Changing the copy's color, point and properties must leave the original untouched, and
        // the null spatialLine stays null in the copy.
        MapObject copy = object.copy();
        copy.fillColor.alpha = 0;
        copy.spatialPoint.x = 9;
        copy.properties.setString("viewId", "v2");

        assertEquals(4, object.fillColor.alpha);
        assertEquals(1.0, object.spatialPoint.x);
        assertEquals("v1", object.properties.get("viewId"));
        assertNull(copy.spatialLine);
    }
}
