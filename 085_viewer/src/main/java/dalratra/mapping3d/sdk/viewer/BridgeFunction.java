package dalratra.mapping3d.sdk.viewer;

/**
 * The host side of a BridgeViewer: runs a named viewer function with its arguments in the viewer
 * (for instance in the web page that hosts it) and gives back its result.
 */
public interface BridgeFunction {

    /**
     * Calls a viewer function.
     *
     * @param name      the function name, such as "setSize" or "getFocusPosition"
     * @param args      the arguments in parameter order
     * @param hasResult whether the caller reads the result
     * @return the result (for asynchronous functions the id of the pending promise), or null
     */
    Object callFunction(String name, AList args, boolean hasResult);
}
