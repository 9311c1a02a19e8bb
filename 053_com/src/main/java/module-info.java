/**
 * The DETECTION module is used to create a Detection Inventory table used to inventory certain Detections within a
 * SpatialInformation. Detectors and calculations based on the data of the SpatialInformation and the data collected
 * by the Detectors are also performed here.
 */
module core.detection {
    requires java.desktop;
    requires java.sql;
    // The static modifier makes JNA required at compile time but optional at run time, so it is
    // only resolved when another module or the launch configuration brings it in.
    requires static com.sun.jna;
    requires core.tool;
    requires core.license;
    requires core.orbit;
    requires driver.photo;
    requires com.sun.jna.platform;

    // Registers ModuleResources as a ResourceLoader provider, so ServiceLoader lookups of that
    // interface find it; the class must be public with a public no-argument constructor or a
    // public static provider method.
    provides com.torvibex.tool.resource.ResourceLoader with torvizo.ModuleResources;

    // Exporting the provider's package also lets other modules reference it directly, not only
    // through the service lookup.
    exports torvizo;
    // API
    exports com.torvibex.detection.insight;
    // Exports cover one package, not its subpackages, so each subpackage must be listed on its own
    // to be visible.
    exports com.torvibex.detection.insight.detector;
    exports com.torvibex.detection.insight.model;
    exports com.torvibex.detection.insight.sdk;
    exports com.torvibex.detection.insight.service;
    exports com.torvibex.detection.multiset.publics;

    // ALL
    exports com.torvibex.detection;
    // A package left off this list stays unreadable to other modules even if its types are public,
    // so any new package callers need must be added here.
    exports com.torvibex.detection.creator;
    exports com.torvibex.detection.detector.annotations;
    exports com.torvibex.detection.detector.dataset;
    exports com.torvibex.detection.detector.depth;
    exports com.torvibex.detection.detector.function;
    exports com.torvibex.detection.detector.model;
    exports com.torvibex.detection.detector.pixels;
    exports com.torvibex.detection.detector.segmentation;
    exports com.torvibex.detection.insight.detector.model;
    exports com.torvibex.detection.insight.publics;
    exports com.torvibex.detection.insight.scene;
    exports com.torvibex.detection.insight.scene.model;
    exports com.torvibex.detection.listeners;
    exports com.torvibex.detection.model;
    exports com.torvibex.detection.multiset;
    exports com.torvibex.detection.util.attachment;
    exports com.torvibex.detection.util.attributes;
    exports com.torvibex.detection.util.clash;
    exports com.torvibex.detection.util.cross_section;
    exports com.torvibex.detection.util.dem;
    exports com.torvibex.detection.util.mask;
    exports com.torvibex.detection.util.parameters;
    exports com.torvibex.detection.util.point_cloud;
    exports com.torvibex.detection.util.shape;
    exports com.torvibex.detection.util.snapshots;
    exports com.torvibex.detection.util.template;
    exports com.torvibex.detection.util.test;
    exports com.torvibex.detection.util.trim;
    exports com.torvibex.detection.util.volume;
    exports com.torvibex.detection.write_options;
}
