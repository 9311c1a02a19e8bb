/**
 * Declares the telco extension module: it needs the desktop API and the tool, Orbit, UI, framework
 * and point cloud modules, exports the telco packages and galtelor, and provides
 * galtelor.ModuleResources as a ResourceLoader.
 */
module ext.ind.telco {

    requires java.desktop ;
    requires core.tool ;
    requires core.license ;
    requires core.orbit ;
    requires core.detection ;
    requires core.uif ;
    requires core.interactive ;
    requires core.appframework ;
    requires driver.pointcloud ;
    requires edl.framework ;

    exports galtelor;
    exports com.torvibex.app.ext.telco;
    exports com.torvibex.app.ext.telco.analyze;
    exports com.torvibex.app.ext.telco.control;
    exports com.torvibex.app.ext.telco.data;
    exports com.torvibex.app.ext.telco.datatype;
    exports com.torvibex.app.ext.telco.manager;
    exports com.torvibex.app.ext.telco.model ;

    provides com.torvibex.tool.resource.ResourceLoader with galtelor.ModuleResources ;
}
