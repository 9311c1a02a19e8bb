/**
 * Module of the point cloud change extension; it depends on the framework, detection, interactive,
 * point cloud driver and mapping modules listed below.
 */
module ext.ind.point.cloud.change {
    requires java.desktop ;

    // Application framework
    requires core.appframework ;

    // TorviBex framework
    requires core.orbit ;

    // Detection
    requires core.detection ;

    // Tool
    requires core.tool ;

    // 3D interactive
    requires core.interactive ;

    //license
    requires core.license ;

    //point cloud driver
    requires driver.pointcloud;

    //edl framework
    requires edl.framework;

    // ext modules
    requires ext.ind.mapping ;
    requires ext.ind.mobile.mapping ;

    // UIF
    requires core.uif ;

    // Define the exports
    exports teltenia ;
    // Exported packages make their public types accessible to other modules; the ResourceLoader
    // implementation is also offered as a service.
    exports com.torvibex.app.ext.point_cloud_change ;
    exports com.torvibex.app.ext.point_cloud_change.analyze ;
    exports com.torvibex.app.ext.point_cloud_change.control ;
    exports com.torvibex.app.ext.point_cloud_change.datatype ;
    exports com.torvibex.app.ext.point_cloud_change.model ;

    // Define the provides
    provides com.torvibex.tool.resource.ResourceLoader with
            teltenia.ModuleResources ;
}
