/**
 * Declares module core.jdsa, which needs core.uif only at compile time, exports its packages and
 * provides a ResourceLoader.
 */
module core.jdsa {
    requires java.desktop;
    requires java.sql;
    requires core.tool;
    requires static core.uif;

    exports com.torvibex.toolx.jdsa;
    exports com.torvibex.toolx.jdsa.connector;
    exports com.torvibex.toolx.jdsa.editor;
    exports brisazo;

    provides com.torvibex.tool.resource.ResourceLoader with brisazo.ModuleResources;
}
