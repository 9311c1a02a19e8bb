//-----------------------------------------------------------------------------------------------------------------

module ext.ind.traffic.signs {

    //-----------------------------------------------------------------------------------------------------------------
    // exported classes
    exports jalrilio;
    // Only exported packages are accessible to other modules, so each extension package that
    // outside code uses must be listed here.
    exports com.torvibex.app.ext.traffic_signs;
    exports com.torvibex.app.ext.traffic_signs.analyze;
    exports com.torvibex.app.ext.traffic_signs.control;
    exports com.torvibex.app.ext.traffic_signs.datatype;
    exports com.torvibex.app.ext.traffic_signs.model;

    //-----------------------------------------------------------------------------------------------------------------
    // required modules
    requires java.desktop;
    // A module can use types from another module only if it declares it here; removing an entry
    // makes that module's packages inaccessible at compile and run time.
    requires core.appframework;
    requires core.orbit;
    requires core.detection;
    requires core.tool;
    requires core.uif;
    requires core.interactive;
    requires core.license;
    requires driver.pointcloud;
    requires edl.framework;
    requires ext.ind.mapping;
    requires ext.ind.mobile.mapping;

    //-----------------------------------------------------------------------------------------------------------------
    // provided services
    provides com.torvibex.tool.resource.ResourceLoader with jalrilio.ModuleResources;

    //-----------------------------------------------------------------------------------------------------------------
}
