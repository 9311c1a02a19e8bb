/*
 * Checks BridgeViewer through a host stub that records each forwarded call and returns one preset
 * reply. The tests cover three things: synchronous calls passing their arguments in order and
 * returning the host's reply, asynchronous calls wrapping the reply as a promise id, and
 * dispatchSignal decoding a text payload for the named signal only. The last test checks that a
 * metadata reply comes back as a text map and that a null reply stays null.
 */
package dalratra.mapping3d.sdk.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The viewer bridge: calls forwarded to the host side, and host events handed to the signals.
 */
class BridgeViewerTest {

    /** A host that records each call and answers from a fixed reply. */
    private static final class RecordingHost implements BridgeFunction {
        /**
         * names and args run in parallel: entry i holds the function name and argument list of the
         * i-th forwarded call, so the indexes below count the calls made so far in a test.
         */
        final List<String> names = new ArrayList<>();
        final List<AList> args = new ArrayList<>();
        /**
         * Returned for every call whatever its name; a test changes it between calls to shape the
         * next result.
         */
        Object reply;

        @Override
        public Object callFunction(String name, AList list, boolean hasResult) {
            names.add(name);
            args.add(list);
            return reply;
        }
    }

    @Test
    void forwardsCallsWithArgumentsInOrderAndGivesTypedResults() {
        RecordingHost host = new RecordingHost();
        BridgeViewer viewer = new BridgeViewer("viewer1", new AMap<Object>("_o"), host);

        // The int sizes reach the argument list as Double values, hence the expected 640.0 and
        // 480.0.
        viewer.setSize(640, 480);
        assertEquals("setSize", host.names.get(0));
        assertEquals(640.0, host.args.get(0).get(0));
        assertEquals(480.0, host.args.get(0).get(1));

        Coordinate focus = Coordinate.fromXYZ(Constants.CRS_WGS84, 4.35, 50.85, 20);
        host.reply = focus;
        // assertSame shows the host's reply object is handed back as the result itself.
        assertSame(focus, viewer.getFocusPosition());

        /* An asynchronous call gives a promise carrying the host's id. */
        host.reply = 7;
        // Index 2 because getFocusPosition was the second call; the Integer reply 7 becomes the
        // promise id.
        Promise<String[]> promise = viewer.setFocusPosition(focus);
        assertEquals("setFocusPosition", host.names.get(2));
        assertSame(focus, host.args.get(2).get(0));
        assertEquals(7, promise.getId());
    }

    @Test
    void dispatchSignalDecodesThePayloadForTheNamedSignalOnly() {
        BridgeViewer viewer = new BridgeViewer("viewer1", new AMap<Object>("_o"), new RecordingHost());
        List<Coordinate> focus = new ArrayList<>();
        List<String> states = new ArrayList<>();
        viewer.onFocusPositionChanged.connect(focus::add);
        viewer.onAppStateChanged.connect(states::add);

        viewer.dispatchSignal("onFocusPositionChanged", SerializeUtil.serialize(Coordinate.fromXY("4326", 4.35, 50.85)));
        // Neither list grows from this call, as the size checks below show: a name with no
        // matching signal reaches no listener.
        viewer.dispatchSignal("onUnknown", SerializeUtil.serialize("x"));
        viewer.dispatchSignal("onAppStateChanged", "");

        assertEquals(1, focus.size());
        assertEquals("4326", focus.get(0).crs);
        assertEquals(50.85, focus.get(0).y);
        /* An empty payload reaches the listener as null. */
        assertEquals(1, states.size());
        assertNull(states.get(0));
    }

    @Test
    void resourceMetadataIsCopiedAsTextAndANullReplyStaysNull() {
        RecordingHost host = new RecordingHost();
        BridgeViewer viewer = new BridgeViewer("viewer1", new AMap<Object>("_o"), host);
        AMap<Object> reply = new AMap<Object>("_o");
        reply.set("name", "Street survey");
        reply.set("crs", "31370");
        host.reply = reply;

        // The reply map of type "_o" comes back as a map of type "_s", with its keys in the order
        // they were set.
        AMap<String> metadata = viewer.getResourceMetadata("res1");
        assertEquals("_s", metadata.getGenericType());
        assertEquals("[name, crs]", metadata.listKeys().toString());
        assertEquals("31370", metadata.get("crs"));

        host.reply = null;
        assertNull(viewer.getResourceMetadata("res2"));
    }
}
