/**
 * Declares the core.script module, which reads the desktop, tool and license modules, exports its
 * script packages and offers a resource loader as a service.
 */
module core.script {
    requires java.desktop;
    requires core.tool;
    requires core.license;

    exports module_core_script;

    exports com.torvibex.script;
    exports com.torvibex.script.icode;
    exports com.torvibex.script.model;
    exports com.torvibex.script.natives;
    exports com.torvibex.script.natives.component;
    exports com.torvibex.script.natives.image;
    exports com.torvibex.script.natives.inputoutput;
    exports com.torvibex.script.natives.math;
    exports com.torvibex.script.natives.system;
    exports com.torvibex.script.runtime;
    exports com.torvibex.script.source;

    // ServiceLoader lookups of ResourceLoader from other modules find ModuleResources through this
    // line.
    provides com.torvibex.tool.resource.ResourceLoader with module_core_script.ModuleResources;
}
