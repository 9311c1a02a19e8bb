/*
 * Implements the viewer API by forwarding every call through one BridgeFunction. Each call packs
 * its arguments into an AList and passes them with a function name and a true or false flag, then
 * casts the result to the declared return type. Asynchronous operations get an Integer request id
 * back from the bridge and return a new Promise that carries only that id. In the other direction,
 * dispatchSignal takes an event name and optional JSON text, deserializes the text and fires the
 * matching inherited signal. The bridge function, given at construction, is the only state these
 * methods share.
 */
package dalratra.mapping3d.sdk.viewer;

import com.torvibex.tool.Strings;

/**
 * Viewer that forwards all calls through a bridge function.
 */
public class BridgeViewer extends Viewer3DM {
    /**
     * Set once by the constructor and used by every forwarding method. If it is null, the first
     * forwarded call throws NullPointerException.
     */
    private BridgeFunction bridgeFunction;

    /**
     * The id and startup options go to the superclass, and nothing is sent through the bridge
     * during construction.
     */
    public BridgeViewer(String id, AMap<Object> startupOptions, BridgeFunction function) {
        super(id, startupOptions);
        this.bridgeFunction = function;
    }

    @Override
    public void close() {
        // Every call starts its argument list the same way, by passing the "_o" tag to AList, and
        // then appends its parameters in declaration order. close appends none.
        AList args = new AList("_o");
        bridgeFunction.callFunction("close", args, false);
    }

    @Override
    public void setSize(double width, double height) {
        AList args = new AList("_o");
        args.add(width);
        args.add(height);
        bridgeFunction.callFunction("setSize", args, false);
    }

    @Override
    public Promise<AList<MapObject>> getFootprints2D(Bounds box, double screenResolution) {
        AList args = new AList("_o");
        args.add(box);
        args.add(screenResolution);
        // The bridge answers with an Integer request id, which goes into a fresh Promise. The
        // Promise holds only this id, and nothing in this class completes it.
        Integer id = (Integer)bridgeFunction.callFunction("getFootprints2D", args, true);
        Promise<AList<MapObject>> promise = new Promise<AList<MapObject>>();
        promise.setId(id);
        return promise;
    }

    @Override
    public AList<MapObject> getFieldOfViews2D() {
        AList args = new AList("_o");
        // The bridge result is cast directly. A result of another type throws ClassCastException
        // here, while null is returned as null.
        return (AList)bridgeFunction.callFunction("getFieldOfViews2D", args, true);
    }

    @Override
    public AList<MapObject> getGlobals() {
        AList args = new AList("_o");
        return (AList)bridgeFunction.callFunction("getGlobals", args, true);
    }

    @Override
    public MeasureState getMeasureState() {
        AList args = new AList("_o");
        return (MeasureState)bridgeFunction.callFunction("getMeasureState", args, true);
    }

    @Override
    public Coordinate getFocusPosition() {
        AList args = new AList("_o");
        return (Coordinate)bridgeFunction.callFunction("getFocusPosition", args, true);
    }

    @Override
    public CoordinatePart getViewVector() {
        AList args = new AList("_o");
        // The name sent to the bridge is getFocusViewVector, not the method's own name.
        return (CoordinatePart)bridgeFunction.callFunction("getFocusViewVector", args, true);
    }

    @Override
    public Promise<String[]> setFocusPosition(Coordinate position) {
        AList args = new AList("_o");
        args.add(position);
        // Like setFocusPositionWithOptions and closeSession, this passes false as the third
        // argument but still reads an Integer id from the result. addView, addViewWithOptions and
        // getFootprints2D pass true.
        Integer id = (Integer)bridgeFunction.callFunction("setFocusPosition", args, false);
        Promise<String[]> promise = new Promise<String[]>();
        promise.setId(id);
        return promise;
    }

    @Override
    public Promise<String[]> setFocusPositionWithOptions(Coordinate position, AMap<Object> options) {
        AList args = new AList("_o");
        args.add(position);
        args.add(options);
        Integer id = (Integer)bridgeFunction.callFunction("setFocusPositionWithOptions", args, false);
        Promise<String[]> promise = new Promise<String[]>();
        promise.setId(id);
        return promise;
    }

    @Override
    public Promise<String> addView(Coordinate focus, String url, boolean openInOtherContainer) {
        AList args = new AList("_o");
        args.add(focus);
        args.add(url);
        args.add(openInOtherContainer);
        Integer id = (Integer)bridgeFunction.callFunction("addView", args, true);
        Promise<String> promise = new Promise<String>();
        promise.setId(id);
        return promise;
    }

    @Override
    public Promise<String> addViewWithOptions(Coordinate focus, String url, boolean openInOtherContainer, AMap<Object> startupOptions) {
        AList args = new AList("_o");
        args.add(focus);
        args.add(url);
        args.add(openInOtherContainer);
        args.add(startupOptions);
        Integer id = (Integer)bridgeFunction.callFunction("addViewWithOptions", args, true);
        Promise<String> promise = new Promise<String>();
        promise.setId(id);
        return promise;
    }

    @Override
    public void setPickPosition(Coordinate pos) {
        AList args = new AList("_o");
        args.add(pos);
        bridgeFunction.callFunction("setPickPosition", args, false);
    }

    @Override
    public void addOverlayObjects(AList<MapObject> objects) {
        AList args = new AList("_o");
        args.add(objects);
        bridgeFunction.callFunction("addOverlayObjects", args, false);
    }

    @Override
    public void clearOverlayObjects() {
        AList args = new AList("_o");
        bridgeFunction.callFunction("clearOverlayObjects", args, false);
    }

    @Override
    public Coordinate transformCoordinate(Coordinate coor, String targetCrs) {
        AList args = new AList("_o");
        args.add(coor);
        args.add(targetCrs);
        // Only the coordinate and the target CRS string are forwarded. The conversion itself
        // happens behind the bridge, and this method just casts the answer.
        return (Coordinate)bridgeFunction.callFunction("transformCoordinate", args, true);
    }

    @Override
    public Object getProperty(String property) {
        AList args = new AList("_o");
        args.add(property);
        // The result is returned uncast, so callers such as getSDKVersion and getSDKDate do the
        // cast themselves.
        Object result = bridgeFunction.callFunction("getProperty", args, true);
        return result;
    }

    @Override
    public void setProperty(String property, Object value) {
        AList args = new AList("_o");
        args.add(property);
        args.add(value);
        bridgeFunction.callFunction("setProperty", args, false);
    }

    public String getSDKVersion() {
        // Reads the version reported through the bridge, not the value in Constants. A non-String
        // property throws ClassCastException at this cast.
        return (String)getProperty("JS_SDK_VERSION");
    }

    public String getSDKDate() {
        return (String)getProperty("JS_SDK_DATE");
    }

    @Override
    public Object doAction(String action, AList<Object> args) {
        // The action name and its argument list travel as two entries, so the caller's whole args
        // list becomes a single nested element.
        AList jargs = new AList("_o");
        jargs.add(action);
        jargs.add(args);
        Object result = bridgeFunction.callFunction("doAction", jargs, true);
        return result;
    }

    public void dispatchSignal(String name, String jsonString) {
        Object obj = null;
        // Parsing happens before the name is checked, so the JSON is deserialized even for a name
        // that matches no signal. Null or empty text dispatches null.
        if (jsonString != null && Strings.getLength(jsonString) > 0)
            obj = SerializeUtil.deserialize(jsonString);

        // Each name is tested on its own, and because all names differ, at most one signal fires,
        // while an unknown name fires nothing. For example, ("onSettingChanged", "") dispatches
        // null to onSettingChanged.
        if (Strings.equals(name, "onAppStateChanged"))
            onAppStateChanged.dispatchObject(obj);
        if (Strings.equals(name, "onFootprintsChanged"))
            onFootprintsChanged.dispatchObject(obj);
        if (Strings.equals(name, "onFieldOfViewsChanged"))
            onFieldOfViewsChanged.dispatchObject(obj);
        if (Strings.equals(name, "onGlobalsChanged"))
            onGlobalsChanged.dispatchObject(obj);
        if (Strings.equals(name, "onMeasureStateChanged"))
            onMeasureStateChanged.dispatchObject(obj);
        if (Strings.equals(name, "onZoomToExtent"))
            onZoomToExtent.dispatchObject(obj);
        if (Strings.equals(name, "onFocusPositionChanged"))
            onFocusPositionChanged.dispatchObject(obj);
        if (Strings.equals(name, "onPickPositionRequested"))
            onPickPositionRequested.dispatchObject(obj);
        if (Strings.equals(name, "onPickPositionCancelled"))
            onPickPositionCancelled.dispatchObject(obj);
        if (Strings.equals(name, "onOverlayObjectChanged"))
            onOverlayObjectChanged.dispatchObject(obj);
        if (Strings.equals(name, "onOverlayObjectDeleted"))
            onOverlayObjectDeleted.dispatchObject(obj);
        if (Strings.equals(name, "onOverlayObjectCreated"))
            onOverlayObjectCreated.dispatchObject(obj);
        if (Strings.equals(name, "onOverlayObjectSelected"))
            onOverlayObjectSelected.dispatchObject(obj);
        if (Strings.equals(name, "onWorkspaceOpened"))
            onWorkspaceOpened.dispatchObject(obj);
        if (Strings.equals(name, "onWorkspaceClosed"))
            onWorkspaceClosed.dispatchObject(obj);
        if (Strings.equals(name, "onWorkspaceTimeFilterChanged"))
            onWorkspaceTimeFilterChanged.dispatchObject(obj);
        if (Strings.equals(name, "onSettingChanged"))
            onSettingChanged.dispatchObject(obj);
    }

    @Override
    public String getSetting(String key) {
        AList args = new AList("_o");
        args.add(key);
        // Settings are strings both ways. A non-String result throws ClassCastException at this
        // cast.
        return (String)bridgeFunction.callFunction("getSetting", args, true);
    }

    @Override
    public void setSetting(String key, String value) {
        AList args = new AList("_o");
        args.add(key);
        args.add(value);
        bridgeFunction.callFunction("setSetting", args, false);
    }

    @Override
    public TimeSpan getWorkspaceTimeFilter() {
        AList args = new AList("_o");
        return (TimeSpan)bridgeFunction.callFunction("getWorkspaceTimeFilter", args, true);
    }

    @Override
    public void setWorkspaceTimeFilter(TimeSpan span) {
        AList args = new AList("_o");
        args.add(span);
        bridgeFunction.callFunction("setWorkspaceTimeFilter", args, false);
    }

    @Override
    public AMap<String> getResourceMetadata(String resourceId) {
        AList args = new AList("_o");
        args.add(resourceId);
        AMap map = (AMap)bridgeFunction.callFunction("getResourceMetadata", args, true);
        // A null bridge result is passed on as null rather than as an empty map.
        if (map == null)
            return null;
        // copy into a map with string values
        AMap<String> metadata = new AMap<String>("_s");
        // Each key and value is cast to String. A non-String entry throws ClassCastException, and
        // the partial copy is never returned.
        AList keys = map.listKeys();
        for (int i = 0; i < keys.size(); i++) {
            String key = (String)keys.get(i);
            metadata.set(key, (String)map.get(key));
        }
        return metadata;
    }

    @Override
    public Promise<String> closeSession() {
        AList args = new AList("_o");
        // No arguments are sent. The call passes false yet still takes an Integer request id for
        // the returned Promise.
        Integer id = (Integer)bridgeFunction.callFunction("closeSession", args, false);
        Promise<String> promise = new Promise<String>();
        promise.setId(id);
        return promise;
    }

    @Override
    public Promise<String> getSnapshot(String type, AMap<Object> options) {
        return null;
    }

    @Override
    public Promise<String> openPhoto(MapObject photo) {
        return null;
    }

}
