/**
 * Declares the image pixel detection extension module: it needs the desktop, core, driver, mapping
 * and pixel creator modules, and exports its packages.
 */
module ext.ind.image.pixel.detection {
    requires java.desktop;

    requires core.appframework;
    requires core.orbit;
    requires core.detection;
    requires core.tool;
    requires core.uif;
    requires core.interactive;
    requires core.license;

    requires driver.pointcloud;
    requires driver.photo;

    requires edl.framework;

    requires ext.ind.mapping;
    requires ext.ind.mobile.mapping;
    requires ext.ind.image.pixel.creator;

    exports belvodor;
    exports com.torvibex.app.ext.image_pixel_detection;
    exports com.torvibex.app.ext.image_pixel_detection.analyze;
    exports com.torvibex.app.ext.image_pixel_detection.control;
    exports com.torvibex.app.ext.image_pixel_detection.datatype;
    exports com.torvibex.app.ext.image_pixel_detection.model;

    // Publishes ModuleResources as a ResourceLoader service, so ServiceLoader lookups for that
    // interface can find it.
    provides com.torvibex.tool.resource.ResourceLoader with belvodor.ModuleResources;
}
