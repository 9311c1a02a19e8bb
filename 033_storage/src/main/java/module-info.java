/**
 * Declares the storage module, which reads the desktop, Azure storage, Jackson and tool modules,
 * exports its storage driver packages and supplies a ResourceLoader implementation.
 */
module driver.storage {
    // java requierements
    requires java.desktop;
    // azure modules
    requires azure.storage;

    requires com.fasterxml.jackson.core;
    requires com.fasterxml.jackson.databind;
    // A static requirement makes Kotlin needed at compile time but optional at run time.
    requires static kotlin.stdlib;

    //module requierements
    requires core.tool;
    requires core.toolx;

    // export
    exports module_driver_storage;
    exports com.torvibex.toolx.storage.amazon;
    exports com.torvibex.toolx.storage.azure;
    exports com.torvibex.toolx.storage.http;
    exports com.torvibex.toolx.storage.orbit;
    exports com.torvibex.toolx.storage.minio;

    // resources
    provides com.torvibex.tool.resource.ResourceLoader with module_driver_storage.ModuleResources;
}
