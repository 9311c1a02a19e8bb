/**
 * Declares the spatial SQL driver module, the modules it needs, its two exported packages, and its
 * ResourceLoader service implementation.
 */
module driver.spatial.sql {
    requires java.desktop;
    requires java.sql;
    requires core.tool;
    requires core.orbit;
    requires core.jdsa;

    exports module_driver_spatial_sql;
    exports com.torvibex.orbitx.driver.spatialsql;

    provides com.torvibex.tool.resource.ResourceLoader with module_driver_spatial_sql.ModuleResources;
}
